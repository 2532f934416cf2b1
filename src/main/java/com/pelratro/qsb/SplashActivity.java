/*
 * Shows the splash layout and fades in its root view, using that animation's callbacks to drive
 * start-up. When the fade starts it initialises the chat SDK, loads the avatar icons and reads a
 * stored launch marker along with the app's version code. When the fade ends, a marker that
 * differs from the version code sends the user to SwitchViewActivity. A matching marker posts
 * message 10000 to handler, which checks the current user and asks mHandler to open MainActivity
 * after 200 ms or LoginActivity after 1000 ms. mHandler then finishes the splash, so handler
 * decides the target and mHandler performs the switch.
 */
package com.pelratro.qsb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import cn.bmob.im.BmobChat;

import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.SwitchViewActivity;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("HandlerLeak")
public class SplashActivity extends BaseActivity {
	private static final int GO_HOME = 100;
	private static final int GO_LOGIN = 200;
	@ViewInject(id = R.id.ll_splash)
	private RelativeLayout ll_splash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		try {
			// Fills ll_splash from its @ViewInject annotation; initView needs that field to start
			// the fade.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Sent only from onAnimationEnd, once the stored marker matches the current version
			// code.
			case 10000:
				// 获取用户登陆状态，来跳转页面
				if (userManager.getCurrentUser() != null) {
					updateUserInfos();
					// A logged-in user refreshes their info, then moves on after a short 200 ms
					// delay; a user with no session waits 1000 ms before the login page.
					mHandler.sendEmptyMessageDelayed(GO_HOME, 200);
				} else {
					mHandler.sendEmptyMessageDelayed(GO_LOGIN, 1000);
				}
				break;
			default:
				break;
			}
		};
	};

	@SuppressLint("WorldWriteableFiles")
	public void initView() {
		ScaleAnimation sa = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(2500);
		sa.setFillAfter(true);

		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(1000);

		aa.setAnimationListener(new Animation.AnimationListener() {
			private int version;
			private int i;
			private SharedPreferences sp;

			@SuppressLint("WorldReadableFiles")
			@Override
			public void onAnimationStart(Animation animation) {
				// 初始化BmobSDK
				BmobChat.getInstance(activity).init(
						"YOUR_BMOB_APP_ID");

				// 得到头像
				CustomApplication.getInstance().getIcons();

				sp = getSharedPreferences("my.switchview",
						Context.MODE_PRIVATE);
				// A missing key reads as 0, so on a first launch the marker fails to match any
				// non-zero version code and the branch below takes the SwitchViewActivity path.
				i = sp.getInt("my.first", 0);// 再默认为和它不一样的肯定异常结果
				version = CommonUtils.getAppVersionCode(activity);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Example: a stored marker of 3 with version code 4 opens SwitchViewActivity; 4
				// with 4 goes on to the login check.
				if (i == version) {
					// 获取用户登陆状态，来跳转页面
					handler.sendEmptyMessage(10000);
				} else {
					redirectToPageFinish(SwitchViewActivity.class);
				}

			}
		});

		// Only the alpha animation is started, and its listener is what moves the app on to the
		// next screen.
		ll_splash.startAnimation(aa);
	}

	// 切换页面
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GO_HOME:
				startAnimActivity(MainActivity.class);
				finish();
				break;
			case GO_LOGIN:
				startAnimActivity(LoginActivity.class);
				finish();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
