/*
 * Starts a password reset: it checks on the server that the phone number is a registered username,
 * then opens UpdatePsdActivity with that number. The screen stays open behind the next one and
 * closes itself when the ACTION_FORGET_PSD_SUCCESS_FINISH broadcast arrives.
 */
package com.pelratro.qsb.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandButtonText;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 忘记密码：验证手机号已注册，再设置新密码
 */
public class ForgetPsdActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.et_forget_phone)
	private BrandEditText et_forget_phone;
	@ViewInject(id = R.id.btn_forget_next)
	private BrandButtonText btn_forget_next;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_psd);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initTopBarForLeft("忘记密码");
		btn_forget_next.setOnClickListener(this);
		// Registered for the whole life of the screen and unregistered in onDestroy, so a finished
		// reset closes this step even while it is in the background.
		registerReceiver(receiver, new IntentFilter(BmobConstants.ACTION_FORGET_PSD_SUCCESS_FINISH));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		final String phone = et_forget_phone.getText().toString().trim();
		if (StringUtils.isEmpty(phone)) {
			showToast("请输入手机号");
			return;
		}
		// The progress dialog stays up until the query answers either way.
		dialog.show();
		userManager.queryUser(phone, new FindListener<User>() {

			@Override
			public void onSuccess(List<User> users) {
				dialog.dismiss();
				// An empty result means no user has this number as username; otherwise the number
				// goes on as the "username" extra.
				if (users.size() == 0) {
					showToast("该手机号未注册");
					return;
				}
				Intent intent = new Intent(activity, UpdatePsdActivity.class);
				intent.putExtra("username", phone);
				startActivity(intent);
			}

			@Override
			public void onError(int code, String msg) {
				dialog.dismiss();
				showToast("网络超时...");
			}
		});
	}
}
