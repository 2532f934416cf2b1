/*
 * Account screen with three rows: password reset, VIP application and release authority. Each row
 * opens another screen and passes this screen's title as the "title" extra. The authority row
 * first looks for the user's Authentication record, kept in the static
 * CustomApplication.authentication. With nothing cached, it queries Bmob for the current user's
 * record: if there is none, the user goes to a reminder screen; otherwise the first record is
 * cached and the authentication screen opens. Later taps find the cached record and skip the
 * query.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Authentication;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AccountManagementActivity extends ActivityBase implements View.OnClickListener {

    @ViewInject(id = R.id.rl_release_authority)
    private RelativeLayout rl_release_authority;
    @ViewInject(id = R.id.rl_change_password)
    private RelativeLayout rl_change_password;
    @ViewInject(id = R.id.rl_vip_apply)
    private RelativeLayout rl_vip_apply;

    private String title_name = "账户管理";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manage);
        // If view injection fails, the activity is asked to finish.
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
        initView();
    }

    private void initView() {

        rl_change_password.setOnClickListener(this);
        rl_vip_apply.setOnClickListener(this);
        rl_release_authority.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_change_password:
                Intent intent_change_password = new Intent(this, ResetPasswordActivity.class);
                intent_change_password.putExtra("title", title_name);
                startActivity(intent_change_password);
                break;
            case R.id.rl_vip_apply:
                Intent intent_vip_apply = new Intent(getApplicationContext(), RegVipAndInfoActivity.class);
                // Sends the type value "super_vips" together with the title extra.
                intent_vip_apply.putExtra("type", "super_vips");
                intent_vip_apply.putExtra("title", title_name);
                startActivity(intent_vip_apply);
                break;
            case R.id.rl_release_authority:
                checkAuthentication();
                break;
            default:
                break;
        }
    }

    private void checkAuthentication() {
        // The cache is static and shared across the app, so once filled it is reused without
        // querying again.
        if (CustomApplication.authentication == null) {
            BmobQuery<Authentication> bmobQuery = new BmobQuery<Authentication>();
            // Matches records whose "user" field equals the current user's object id.
            bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
            bmobQuery.findObjects(activity, new FindListener<Authentication>() {

                @Override
                public void onSuccess(List<Authentication> authentications) {
                    // No record for this user sends them to the reminder screen instead of the
                    // authentication screen.
                    if (authentications.size() == 0) {
                        Intent intent = new Intent(activity, AuthenticationRemindActivity.class);
                        intent.putExtra("title", title_name);
                        startActivity(intent);
                    } else {
                        // Only the first record is kept; any further matches are ignored.
                        CustomApplication.authentication = authentications.get(0);
                        startActivity(new Intent(activity, ReceiverAuthenticationActivity.class));
                    }
                }

                // Query errors are ignored, so the tap then has no visible effect.
                @Override
                public void onError(int arg0, String arg1) {
                }
            });
        } else {
            // A record was already cached, so the authentication screen opens directly without a
            // query.
            Intent intent = new Intent(activity, ReceiverAuthenticationActivity.class);
            intent.putExtra("title", title_name);
            startActivity(intent);
        }
    }
}
