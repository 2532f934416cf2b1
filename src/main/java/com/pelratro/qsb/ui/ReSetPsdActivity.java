/*
 * Changes the signed-in user's password in three steps: the button handler reads the three fields,
 * checkInfo validates them, and after a confirmation dialog the typed current password is checked
 * by logging in again with the current user name. Only when that login succeeds does
 * updatePassword write the new password to the current user's record. The str_ fields carry the
 * typed values between these steps, so initDate must run before either the check or the update.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 
 * 修改密码
 */
public class ReSetPsdActivity extends BaseActivity{

	@ViewInject(id=R.id.et_now_password)private  EditText et_now_password;
	@ViewInject(id=R.id.et_new_password)private  EditText et_new_password;
	@ViewInject(id=R.id.et_sure_new_password)private  EditText et_sure_new_password;
	@ViewInject(id=R.id.btn_reset)private  Button btn_reset;
	private String str_now_password;
	private String str_new_password;
	private String str_sure_new_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		// dialogBuilder is the confirmation dialog shown by showDialog2; both login callbacks
		// dismiss it together with the progress dialog.
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		initview();
	}

	private void initview(){
		initTopBarForLeft("修改密码");
		btn_reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initDate();
				if(checkInfo()){
					showDialog2("修改密码", "确认修改密码吗?", new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Logging in again with the stored user name and the typed current
							// password is how the old password is verified; a failed login stops
							// here with a toast and no update is sent.
							userManager.login(userManager.getCurrentUserName(), str_now_password, new SaveListener() {
								
								@Override
								public void onSuccess() {
									dialog.dismiss();
									dialogBuilder.dismiss();
									updatePassword();
								}
								@Override
								public void onFailure(int errcode, String arg0) {
									showToast("当前密码错误");
									dialog.dismiss();
									dialogBuilder.dismiss();
								}
							});
						}
					}, activity);
				}
			}
		});
	}
	private void initDate() {
		str_now_password = et_now_password.getText().toString();
		str_new_password = et_new_password.getText().toString();
		str_sure_new_password = et_sure_new_password.getText().toString();
	}
	/**
	 * Checks run in a fixed order and stop at the first failure with its own toast: current empty,
	 * new empty, new equal to current, confirmation empty, confirmation different. For example,
	 * current "abc" and new "abc" is rejected as unchanged before the confirmation field is looked
	 * at.
	 */
	private boolean checkInfo() {
		boolean bo = false;
		if (TextUtils.isEmpty(str_now_password)) {
			showToast("请输入当前密码");
			return bo;
		} else if (TextUtils.isEmpty(str_new_password)) {
			showToast("请输入新密码");
			return bo;
		}  else if (str_now_password.equals(str_new_password)) {
			showToast("新密码不能与旧密码一样");
			return bo;
		} else if (TextUtils.isEmpty(str_sure_new_password)) {
			showToast("请确认新密码");
			return bo;
		} else if (!str_new_password.equals(str_sure_new_password)) {
			showToast("两次输入的新密码不一致");
			return bo;
		}
		return true;
	}

	private void updatePassword() {
		// A fresh User carrying only the new password is sent as an update to the current user's
		// object id; the screen closes only when that update succeeds.
		User user = new User();
		user.setPassword(str_new_password);
		user.update(activity, userManager.getCurrentUserObjectId(), new UpdateListener() {
			
			@Override
			public void onSuccess() {
				showToast("修改成功");
				dialog.dismiss();
				finish();
			}
			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.getInstance().insertErrorMsg(code, arg0);
				showToast("修改失败");
				dialog.dismiss();
			}
		});
	}
}
