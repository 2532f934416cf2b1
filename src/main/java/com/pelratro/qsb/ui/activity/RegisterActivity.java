/*
 * Signs up a new Bmob user with the phone number as username, then logs in with the same
 * credentials and opens MainActivity. onClick validates the three fields, and register builds the
 * User and signs it up. Only the sign-up success callback calls login. A successful login
 * broadcasts ACTION_REGISTER_SUCCESS_FINISH and finishes this screen. The progress dialog shown in
 * register is dismissed in every final callback.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandButtonText;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 注册界面：手机号为用户名
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.et_register_phone)
	private BrandEditText et_register_phone;
	@ViewInject(id = R.id.et_register_password)
	private BrandEditText et_register_password;
	@ViewInject(id = R.id.et_register_confirm)
	private BrandEditText et_register_confirm;
	@ViewInject(id = R.id.btn_register)
	private BrandButtonText btn_register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initTopBarForLeft("注册", getIntent().getStringExtra("title"), true);
		btn_register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the phone is trimmed; passwords are compared and stored exactly as typed, spaces
		// included.
		String phone = et_register_phone.getText().toString().trim();
		String password = et_register_password.getText().toString();
		String confirm = et_register_confirm.getText().toString();
		if (StringUtils.isEmpty(phone)) {
			showToast("请输入手机号");
		} else if (StringUtils.isEmpty(password)) {
			showToast("请输入密码");
		} else if (!password.equals(confirm)) {
			showToast("两次输入密码不一致");
		} else {
			register(phone, password);
		}
	}

	private void register(final String phone, final String password) {
		dialog.setTitle("正在注册");
		dialog.show();
		final User user = new User();
		user.setUsername(phone);
		user.setPassword(password);
		// New accounts start at NO_VIP_LEVEL; PayActivity's VIP purchase later sets VIP2_LEVEL.
		user.setUser_level(BmobConstants.NO_VIP_LEVEL);
		// 性别先记为 0（个人信息里可改）：订单、接单页按此显示性别图标
		user.setUser_sex(0);
		user.signUp(activity, new SaveListener() {

			@Override
			public void onSuccess() {
				login(phone, password);
			}

			@Override
			public void onFailure(int code, String msg) {
				dialog.dismiss();
				// 202: 用户名已被占用
				showToast(code == 202 ? "该手机号已注册" : "注册失败：" + msg);
			}
		});
	}

	/**
	 * When this login fails the account already exists, so pressing register again ends at sign-up
	 * with code 202.
	 */
	private void login(String phone, String password) {
		User user = new User();
		user.setUsername(phone);
		user.setPassword(password);
		userManager.login(user, new SaveListener() {

			@Override
			public void onSuccess() {
				dialog.dismiss();
				showToast("注册成功");
				sendBroadcast(BmobConstants.ACTION_REGISTER_SUCCESS_FINISH);
				startActivity(new Intent(activity, MainActivity.class));
				finish();
			}

			@Override
			public void onFailure(int code, String msg) {
				dialog.dismiss();
				showToast("登录失败：" + msg);
			}
		});
	}
}
