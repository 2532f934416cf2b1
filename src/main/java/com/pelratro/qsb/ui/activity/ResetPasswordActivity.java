/*
 * Changes the signed-in user's password. A click reads the three fields, validates them and asks
 * for confirmation. Once confirmed, the code logs in again with the current username and the
 * entered old password, and only if that succeeds does updatePassword write the new password to
 * the user record. The CircularProgressButton shows progress 50 while this runs and goes back to 0
 * on success or failure.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.dd.CircularProgressButton;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.view.BrandEditText;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 修改登录密码
 *
 */
@SuppressLint("WrongViewCast")
public class ResetPasswordActivity extends BaseActivity {
    @ViewInject(id = R.id.et_old_psd)
    private BrandEditText et_old_psd;
    @ViewInject(id = R.id.et_new_password)
    private BrandEditText et_new_password;
    @ViewInject(id = R.id.et_sure_new_password)
    private BrandEditText et_sure_new_password;

    @ViewInject(id = R.id.circularbtn)
    private CircularProgressButton circularbtn;

    private String str_now_password;
    private String str_new_password;
    private String str_sure_new_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initTopBarForLeft("修改密码", getIntent().getStringExtra("title"), true);

        circularbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The fields are read fresh on each click, so checkInfo always sees the current
                // text.
                initDate();
                if (checkInfo()) {
                    // The confirmation is shown only when every check passes.
                    showDialogs("修改密码", "确认修改密码吗?", "修改", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Progress is set to 50 only from 0, and the callbacks reset it to 0
                            // only from 50.
                            if (circularbtn.getProgress() == 0) {
                                circularbtn.setProgress(50);
                            }
                            // Logging in again with the typed old password is how the old password
                            // is checked; any login failure is reported as a wrong current
                            // password.
                            userManager.login(userManager.getCurrentUserName(), str_now_password, new SaveListener() {

                                @Override
                                public void onFailure(int arg0, String arg1) {
                                    if (circularbtn.getProgress() == 50) {
                                        circularbtn.setProgress(0);
                                    }
                                    showToast("当前密码错误");
                                    // This dismisses the inherited progress dialog; the
                                    // confirmation dialog was already dismissed before the login
                                    // started.
                                    dialog.dismiss();
                                }

                                @Override
                                public void onSuccess() {
                                    dialog.dismiss();
                                    updatePassword();
                                }
                            });
                        }


                    });
                }
            }
        });
    }

    private void initDate() {
        str_now_password = et_old_psd.getText().toString();
        str_new_password = et_new_password.getText().toString();
        str_sure_new_password = et_sure_new_password.getText().toString();
    }

    private boolean checkInfo() {
        // Checks run in a fixed order, and only the first failure's message is shown. Example: old
        // "a1", new "b2", confirm "b3" passes the first four checks and fails on the mismatch.
        boolean flag = false;
        if (TextUtils.isEmpty(str_now_password)) {
            showToast("请输入当前密码");
        } else if (TextUtils.isEmpty(str_new_password)) {
            showToast("请输入新密码");
        } else if (str_now_password.equals(str_new_password)) {
            showToast("新密码不能与旧密码一样");
        } else if (TextUtils.isEmpty(str_sure_new_password)) {
            showToast("请确认新密码");
        } else if (!str_new_password.equals(str_sure_new_password)) {
            showToast("两次输入的新密码不一致");
        } else {
            flag = true;
        }
        return flag;
    }

    private void updatePassword() {
        // Only the password is set on this new User, and it is sent as an update to the current
        // user's object id.
        User user = new User();
        user.setPassword(str_new_password);
        user.update(activity, userManager.getCurrentUserObjectId(), new UpdateListener() {

            @Override
            public void onSuccess() {
                if (circularbtn.getProgress() == 50) {
                    circularbtn.setProgress(0);
                }
                showToast("修改成功");
                dialog.dismiss();
                // The screen closes only after the server accepts the new password; on failure it
                // stays open for another try.
                finish();
            }

            @Override
            public void onFailure(int arg0, String arg1) {
                showToast("修改失败");
                if (circularbtn.getProgress() == 50) {
                    circularbtn.setProgress(0);
                }
                dialog.dismiss();
            }
        });
    }

}
