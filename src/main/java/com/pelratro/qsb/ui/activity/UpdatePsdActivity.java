/*
 * Sets a new password for the phone number passed in the "username" extra. A click runs checkInfo,
 * which reads both fields, and only on success calls the "updatePwd" cloud endpoint with phone and
 * password. Success returns the user to the login screen.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.StringUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新密码界面
 */
public class UpdatePsdActivity extends BaseActivity {
	@ViewInject(id = R.id.et_update_password)
	private EditText et_update_password;
	@ViewInject(id = R.id.et_confirm_password)
	private EditText et_confirm_password;
	@ViewInject(id = R.id.btn_update)
	private Button btn_update;
	/**
	 * Written by checkInfo and read by the click handler right after, so checkInfo must run first.
	 */
	private String str_confirm_psd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_psd);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		initTopBarForLeft("修改密码");
		// Captured once when the view is set up and sent as the "phone" value on every attempt.
		final String username = getIntent().getStringExtra("username");

		btn_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkInfo()) {
					updatePsd(username, str_confirm_psd);
				}

			}
		});
	}

	private void updatePsd(String username, String newPwd) {
		JSONObject params = new JSONObject();
		try {
			params.put("phone", username);
			params.put("password", newPwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncCustomEndpoints cloudCode = new AsyncCustomEndpoints();
		cloudCode.callEndpoint(getApplicationContext(), "updatePwd", params, new CloudCodeListener() {

			@Override
			public void onSuccess(Object object) {
				showToast("密码修改成功");
				startActivity(LoginActivity.class);
				finish();
			}

			// On failure nothing happens: the screen stays open and no message is shown.
			@Override
			public void onFailure(int code, String msg) {
			}
		});
	}

	private boolean checkInfo() {
		boolean result = false;
		String str_update_psd = et_update_password.getText().toString().trim();
		str_confirm_psd = et_confirm_password.getText().toString().trim();
		// Checks run in order (empty new, empty confirm, mismatch) on trimmed text, so " abc " and
		// "abc" count as equal.
		if (StringUtils.isEmpty(str_update_psd)) {
			showToast("请填写新密码");
			return result;
		}
		if (StringUtils.isEmpty(str_confirm_psd)) {
			showToast("请填写确认密码");
			return result;
		}
		if (!str_confirm_psd.equals(str_update_psd)) {
			showToast("两次输入密码不一致");
			return result;
		}
		return true;
	}

}
