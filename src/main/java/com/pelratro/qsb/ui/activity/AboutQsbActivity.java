/*
 * Shows the app version and handles taps on five rows. The rating row opens the store page for
 * this package. The introduction, system message and feedback rows open their screens. The update
 * row fetches AppVersion records from Bmob and compares the first with the current user's version
 * code. onClick fills one shared intent carrying a "title" extra, and only the cases that break
 * out of the switch start it; the rating and update cases return early.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.update.AppVersion;
import cn.bmob.v3.update.BmobUpdateAgent;

import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AboutQsbActivity extends ActivityBase implements View.OnClickListener {

    private String title_name = "关于牵手邦";

    @ViewInject(id = R.id.ll_check_update)
    private LinearLayout ll_check_update;
    @ViewInject(id = R.id.ll_sys_msg)
    private LinearLayout ll_sys_msg;
    @ViewInject(id = R.id.ll_go_pingjia)
    private LinearLayout ll_go_pingjia;
    @ViewInject(id = R.id.ll_intrduce)
    private LinearLayout ll_intrduce;
    @ViewInject(id = R.id.ll_fk)
    private LinearLayout ll_fk;
    @ViewInject(id = R.id.tv_version)
    private BrandTextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_qsb);
        // If view injection fails, the activity is asked to finish.
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        // Shows the app name followed by the version name that MyUtils reads for this activity.
        tv_version.setText("牵手邦 " + MyUtils.getVersionName(activity));
        initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
        ll_go_pingjia.setOnClickListener(this);
        ll_check_update.setOnClickListener(this);
        ll_intrduce.setOnClickListener(this);
        ll_fk.setOnClickListener(this);
        ll_sys_msg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every screen opened through this shared intent gets this screen's title as its "title"
        // extra.
        Intent intent = new Intent();
        intent.putExtra("title", title_name);
        switch (v.getId()) {
            case R.id.ll_go_pingjia:
                try {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent_go_pj = new Intent(Intent.ACTION_VIEW, uri);
                    intent_go_pj.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_go_pj);
                } catch (Exception e) {
                    showToast("发生位置的错误");
                    e.printStackTrace();
                }
                // Return instead of break so the shared intent, which has no target class, is not
                // started.
                return;
            case R.id.ll_intrduce:
                intent.setClass(activity, QsbFunctionIntroductionActivity.class);
                break;
            case R.id.ll_sys_msg:
                intent.setClass(activity, SystemMsgActivity.class);
                break;
            case R.id.ll_fk:
                intent.setClass(activity, FeedBackActivity.class);
                break;
            case R.id.ll_check_update:
                // The query sets no conditions; only the first record returned is used.
                BmobQuery<AppVersion> query = new BmobQuery<AppVersion>();
                query.findObjects(getApplicationContext(), new FindListener<AppVersion>() {
                    @Override
                    public void onSuccess(List<AppVersion> appVersions) {
                        // An empty result ends the check silently, with no toast.
                        if (appVersions.size() > 0) {
                            String strVersion = appVersions.get(0).getVersion();
                            // A match with the version code stored on the current user means no
                            // update; a differing or empty server version starts the update
                            // instead.
                            if (!StringUtils.isEmpty(strVersion) && strVersion.equals(userManager
                                    .getCurrentUser(User.class).getVersion_code())) {
                                showToast("您已经是最新版本");
                            } else {
                                // Lets the update download over mobile data as well as Wi-Fi.
                                BmobUpdateAgent.setUpdateOnlyWifi(false);
                                BmobUpdateAgent.silentUpdate(getApplicationContext());
                            }

                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        showToast("检查版本失败");
                    }
                });

                // The check runs asynchronously and opens no screen, so the shared intent must not
                // be started.
                return;
        }
        // Reached only by the introduction, system message and feedback cases, each of which set a
        // target class.
        startActivity(intent);
    }

}
