/*
 * Signs a user in and hands off to the main screen. A submit tap checks the active network, then
 * checkLogin copies both fields into str_username and str_password, and only then does qsbLogin
 * send those two strings to userManager.login. On success the pair is saved to the login_page
 * preferences, user data is refreshed, and an empty message to handler opens MainActivity and
 * closes this screen. On failure the error code picks a toast. A registered receiver also closes
 * this screen when a register.success.finish broadcast arrives.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.tools.StringUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ShowToast")
public class LoginActivity extends BaseActivity implements View.OnClickListener{
	protected static final int THIRD_TRUE = 0;
	protected static final int THIRD_FALSE = 1;
	@ViewInject(id=R.id.et_login_uname) private EditText et_uName;
	@ViewInject(id=R.id.et_login_upass) private EditText et_uPassword;
	@ViewInject(id=R.id.remove_username) private ImageView remove_username;
	@ViewInject(id=R.id.btn_login_submit) private Button btnLogin;
	@ViewInject(id=R.id.tv_register) private Button tv_register;
	@ViewInject(id=R.id.tv_forgotpassword) private Button tv_forgotpassword;
	private SharePreferenceUtil preferenceUtil;
	private String str_username,str_password;
	private MyBroadcastReceiver receiver = new MyBroadcastReceiver();
	private ConnectivityManager cwjManager;
	User temp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		sendBroadcast("forget_psd_boardcast");
		
		preferenceUtil = new SharePreferenceUtil(activity,"login_page");
		
		initView();
	}

	private void initView() {
		// Prefills both fields with the pair setUsername last stored; after the clear button that
		// pair is empty.
		et_uName.setText(preferenceUtil.getUsername());
		et_uPassword.setText(preferenceUtil.getPsd());
		btnLogin.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_forgotpassword.setOnClickListener(this);
	    remove_username.setOnClickListener(this);
	    // Making the clear icon focusable and requesting focus puts the initial focus on it
	    // instead of either text field.
	    remove_username.setFocusable(true);
	    remove_username.setFocusableInTouchMode(true);
	    remove_username.requestFocus();
	    
		IntentFilter filter = new IntentFilter();
		// MainActivity passes this same action string to sendBroadcast in its onCreate, so
		// reaching the main screen closes this one.
		filter.addAction("register.success.finish");
		registerReceiver(receiver, filter);
		
		cwjManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	};
	
	public class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "register.success.finish".equals(intent.getAction())) {
				finish();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.remove_username:
				// Clears the stored pair as well as the fields, so the next launch also starts
				// with empty fields.
				preferenceUtil.setUsername("", "");
				et_uName.setText("");
				et_uPassword.setText("");
				break;
							
			case R.id.btn_login_submit:
				try {
					// getActiveNetworkInfo returns null when there is no active network. The
					// resulting NullPointerException lands in the catch and shows the network
					// toast, as does any exception thrown from checkLogin or qsbLogin.
					if (cwjManager.getActiveNetworkInfo().isAvailable() && checkLogin()) {
						qsbLogin();
					}
				} catch (Exception e) {
					showToast("请检查网络");
				}		
				break;
			
			case R.id.tv_forgotpassword:
				forgetPsd();
				break;
	
			case R.id.tv_register:
				registerUser();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there. It ignores what the message holds
	 * and always shows the success toast, starts MainActivity and finishes this activity.
	 */
	Handler handler = new Handler() {  
    	@Override
    	@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
	           // process incoming messages here
    		showToast("登录成功");
    		Intent intent = new Intent(LoginActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
    	}
    };
	
	private void registerUser() {		
		startActivity(RegisterActivity.class);	
	}
	
	public void qsbLogin(){
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage("正在登录...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();

		// 传入参数
		User user = new User();
		user.setUsername(str_username);
		user.setPassword(str_password);
		// The credentials come from the fields captured by the preceding checkLogin call. Calling
		// qsbLogin without that call sends whatever was last read, or null on first use.
		userManager.login(user, new SaveListener() {

			@Override
			public void onSuccess() {
				//保存用户名和密码
				preferenceUtil.setUsername(str_username, str_password);
				
				//隐藏键盘
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				
				//保存用户信息到本地
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setMessage("正在获取好友列表...");
					}
				});
				
				updateUserInfos();
				progress.dismiss();
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onFailure(int key, String arg1) {
				// Only codes 101, 9010 and 9016 get specific messages; every other code shows the
				// maintenance message.
				switch (key) {
				case 101:
					showToast("用户名或者密码错误。");
					break;
				case 9010 :
					showToast("网络超时。");
					break;
					
				case 9016:
					showToast("无网络连接，请检查您的手机网络。");
					break;
					
				default:
					showToast("服务器正在维护..");
					break;
				}
				progress.dismiss();
			}
		});
	}
	
	private void getViewText() {
		str_username = et_uName.getText().toString();
		str_password = et_uPassword.getText().toString();
	}
	
	/**
	 * Returns true only when both fields are non-empty by StringUtils.isEmpty. The username is
	 * checked first, so with both fields empty only the username prompt appears.
	 */
	private boolean checkLogin() {
		getViewText();
		boolean flag = false;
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
}
