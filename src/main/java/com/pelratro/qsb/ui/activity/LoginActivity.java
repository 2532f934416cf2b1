/*
 * Shows the login form, checks the typed credentials, signs in through userManager and, on
 * success, opens MainActivity. Credentials saved in a SharePreferenceUtil store prefill the
 * fields, and goMain writes them back after a successful sign-in. A submit click runs checkLogin,
 * which copies the field text into str_username and str_password, then qsbLogin. The success
 * callback of qsbLogin compares the device's ANDROID_ID with the one stored on the user before
 * calling goMain. goMain posts a Handler message that starts MainActivity and closes this screen;
 * a broadcast with action register.success.finish also closes it.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ShowToast") public class LoginActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.et_login_uname)
	private BrandEditText et_uName;
	@ViewInject(id = R.id.et_login_upass)
	private BrandEditText et_uPassword;
	@ViewInject(id = R.id.btn_login_submit)
	private BrandTextView btnLogin;

	@ViewInject(id = R.id.tv_forgotpassword)
	private BrandTextView tv_forgotpassword;
	@ViewInject(id = R.id.tv_register)
	private BrandTextView tv_register;

	@ViewInject(id = R.id.remove_username)
	private ImageView remove_username;
	/**
	 * Backed by the "login_page" store; it is read in initView, written in goMain, and blanked
	 * when the clear icon is tapped.
	 */
	private SharePreferenceUtil preferenceUtil;

	/**
	 * Set only by getViewText, so checkLogin must run before qsbLogin and goMain read these copies
	 * instead of the live fields.
	 */
	private String str_username, str_password;
	List<String> nsername;
	private ConnectivityManager cwjManager;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		try {
			// Binds the @ViewInject fields to views in activity_login, so it has to follow
			// setContentView for the ids to resolve.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		sendBroadcast("forget_psd_boardcast");
		preferenceUtil = new SharePreferenceUtil(activity, "login_page");
		initView();
	}

	protected static final int THIRD_TRUE = 0;
	protected static final int THIRD_FALSE = 1;

	private void initView() {

		et_uName.setText(preferenceUtil.getUsername());
		et_uPassword.setText(preferenceUtil.getPsd());

		btnLogin.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_forgotpassword.setOnClickListener(this);
		remove_username.setOnClickListener(this);
		remove_username.setFocusable(true);
		remove_username.setFocusableInTouchMode(true);
		// Giving focus to the clear icon keeps it off both text fields when the screen opens.
		remove_username.requestFocus();
		IntentFilter filter = new IntentFilter();
		filter.addAction("register.success.finish");
		// Registered here and unregistered in onDestroy; the receiver closes this screen when
		// another screen broadcasts that registration finished.
		registerReceiver(receiver, filter);

		cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			if ("register.success.finish".equals(intent.getAction())) {
				LoginActivity.this.finish();
			}
		}
	}

	private MyBroadcastReceiver receiver = new MyBroadcastReceiver();

	/**
	 * Sends phone and state as JSON to the cloud endpoint updateLevel; a failure callback does
	 * nothing.
	 */
	private void demo(String username, String state) {
		JSONObject params = new JSONObject();
		try {
			params.put("phone", username);
			params.put("state", state);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		AsyncCustomEndpoints cloudCode = new AsyncCustomEndpoints();
		cloudCode.callEndpoint(getApplicationContext(), "updateLevel", params,
				new CloudCodeListener() {

					@Override public void onSuccess(Object object) {
						System.out.println(username);
					}

					@Override public void onFailure(int code, String msg) {

					}
				});
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.remove_username:
				// Both stored values are overwritten with empty strings, so the next launch also
				// starts with blank fields.
				preferenceUtil.setUsername("", "");
				et_uName.setText("");
				et_uPassword.setText("");
				break;
			case R.id.tv_forgotpassword:
				forgetPsd();
				break;
			case R.id.btn_login_submit:
				try {
					// With no active network getActiveNetworkInfo returns null, and the exception
					// it causes lands in the catch, which shows the network toast.
					if (cwjManager.getActiveNetworkInfo().isAvailable()) {
						if (checkLogin()) {
							qsbLogin();
						}
					}
				} catch (Exception e) {
					showToast("请检查网络");
				}

				break;
			case R.id.tv_register:
				registerUser();
				break;
			default:
				break;
		}
	}

	private void registerUser() {
		Intent intent = new Intent(activity, RegisterActivity.class);
		intent.putExtra("title", "登录");
		startActivity(intent);
	}

	public void qsbLogin() {
		dialog.setTitle("正在登录");
		dialog.show();
		final User user = new User();

		user.setUsername(str_username);
		user.setPassword(str_password);

		userManager.login(user, new SaveListener() {

			@Override @SuppressLint("NewApi") public void onSuccess() {
				if (userManager.getCurrentUser() != null) {
					// The account is bound to the first device it logs in from
					String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					User user = userManager.getCurrentUser(User.class);

					// Example: a stored ANDROID_ID that is empty gets this device's id saved and
					// the user proceeds; a stored id equal to this device's proceeds; any other id
					// logs the user out and leaves the login screen open.
					if (StringUtils.isEmpty(user.getANDROID_ID())) {
						user.setANDROID_ID(androidId);
						user.update(activity);
						goMain();
					} else if (user.getANDROID_ID().equals(androidId)) {
						goMain();
					} else {
						userManager.logout();
						showToast("抱歉，不能在其他手机登陆");
						dialog.dismiss();
					}
				}

			}

			@Override public void onFailure(int key, String msg) {

				// Each known BmobConstants code gets its own toast, any other code gets the
				// default one, and the dialog is dismissed in every case.
				switch (key) {
					case BmobConstants.USERNAME_PSD_ERROR:
						showToast("用户名或者密码错误。");
						break;
					case BmobConstants.TIME_OUT:
						showToast("网络超时。");
						break;
					case BmobConstants.NETWORK_IS_NOT_AVAILABLE:
						showToast("无网络连接，请检查您的手机网络。");
						break;

					default:
						showToast("服务器正在维护..");
						break;
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reacts the same way to any message, whatever its what value; goMain sends message 0.
	 */
	Handler handler = new Handler() {

		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			showToast("登录成功");
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			LoginActivity.this.finish();
		}

	};

	private void goMain() {

		dialog.dismiss();
		// Saving here lets initView prefill both fields on the next launch.
		preferenceUtil.setUsername(str_username, str_password);
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before the screen changes, using the decor view's window
			// token.
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		runOnUiThread(new Runnable() {

			@Override public void run() {
				dialog.setTitle("获取好友");
				dialog.show();
			}
		});
		updateUserInfos();
		dialog.dismiss();
		// Navigation goes through the handler, which was created with this activity on the main
		// thread, so the toast and startActivity run there.
		handler.sendEmptyMessage(0);
	}

	private void getViewText() {
		str_username = et_uName.getText().toString();

		str_password = et_uPassword.getText().toString();
	}

	private boolean checkLogin() {

		boolean flag = false;
		getViewText();
		// The username is checked first, so when both are empty only the username toast appears.
		if (StringUtils.isEmpty(str_username)) {
			showToast(getResources().getString(R.string.login_username_null));
		} else if (StringUtils.isEmpty(str_password)) {
			showToast(getResources().getString(R.string.login_password_null));
		} else {
			flag = true;
		}
		return flag;
	}

	private void forgetPsd() {
		startActivity(ForgetPsdActivity.class);
	}

	User temp = null;
}
