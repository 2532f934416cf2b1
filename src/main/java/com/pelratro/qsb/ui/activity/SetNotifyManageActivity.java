/*
 * Shows three on/off switches for push notifications, sound and vibration, and saves each change
 * through the app's SharePreferenceUtil. initView reads the stored flags to decide which image of
 * each open/close pair is visible. onClick then treats the visible image as the current state,
 * flipping both images and writing the opposite value. The images and the stored flags stay in
 * step because both start from the same stored values.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.SharePreferenceUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetNotifyManageActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.rl_switch_notification)
	RelativeLayout rl_switch_notification;
	@ViewInject(id = R.id.rl_switch_voice)
	RelativeLayout rl_switch_voice;
	@ViewInject(id = R.id.rl_switch_vibrate)
	RelativeLayout rl_switch_vibrate;

	/**
	 * Each setting uses a pair of images, one VISIBLE and the other INVISIBLE. This pairing is
	 * what onClick reads back.
	 */
	@ViewInject(id = R.id.iv_open_notification)
	ImageView iv_open_notification;
	@ViewInject(id = R.id.iv_close_notification)
	ImageView iv_close_notification;

	@ViewInject(id = R.id.iv_open_voice)
	ImageView iv_open_voice;
	@ViewInject(id = R.id.iv_close_voice)
	ImageView iv_close_voice;

	@ViewInject(id = R.id.iv_open_vibrate)
	ImageView iv_open_vibrate;
	@ViewInject(id = R.id.iv_close_vibrate)
	ImageView iv_close_vibrate;

	/**
	 * Obtained from mApplication in initView. It must be set before any click, because onClick
	 * writes through it.
	 */
	SharePreferenceUtil mSharedUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_manage);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			SetNotifyManageActivity.this.finish();
		}
		initView();
	}

	private void initView() {

		initTopBarForLeft("新消息通知",
				getIntent().getStringExtra("title"), true);
		mSharedUtil = mApplication.getSpUtil();
		// Each flag is read once at setup, and the screen does not re-read them afterward.
		boolean isAllowNotify = mSharedUtil.isAllowPushNotify();
		rl_switch_notification.setOnClickListener(this);
		rl_switch_voice.setOnClickListener(this);
		rl_switch_vibrate.setOnClickListener(this);

		if (isAllowNotify) {
			iv_open_notification.setVisibility(View.VISIBLE);
			iv_close_notification.setVisibility(View.INVISIBLE);
		} else {
			iv_open_notification.setVisibility(View.INVISIBLE);
			iv_close_notification.setVisibility(View.VISIBLE);
		}

		boolean isAllowVoice = mSharedUtil.isAllowVoice();
		if (isAllowVoice) {
			iv_open_voice.setVisibility(View.VISIBLE);
			iv_close_voice.setVisibility(View.INVISIBLE);
		} else {
			iv_open_voice.setVisibility(View.INVISIBLE);
			iv_close_voice.setVisibility(View.VISIBLE);
		}
		boolean isAllowVibrate = mSharedUtil.isAllowVibrate();
		if (isAllowVibrate) {
			iv_open_vibrate.setVisibility(View.VISIBLE);
			iv_close_vibrate.setVisibility(View.INVISIBLE);
		} else {
			iv_open_vibrate.setVisibility(View.INVISIBLE);
			iv_close_vibrate.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_switch_notification:
			// If the open image shows, the setting is on, so this click turns it off and stores
			// false. Otherwise it turns it on and stores true.
			if (iv_open_notification.getVisibility() == View.VISIBLE) {
				iv_open_notification.setVisibility(View.INVISIBLE);
				iv_close_notification.setVisibility(View.VISIBLE);
				mSharedUtil.setPushNotifyEnable(false);
			} else {
				iv_open_notification.setVisibility(View.VISIBLE);
				iv_close_notification.setVisibility(View.INVISIBLE);
				mSharedUtil.setPushNotifyEnable(true);
			}
			break;
		case R.id.rl_switch_voice:
			// Same flip as above for the sound setting, stored with setAllowVoiceEnable.
			if (iv_open_voice.getVisibility() == View.VISIBLE) {
				iv_open_voice.setVisibility(View.INVISIBLE);
				iv_close_voice.setVisibility(View.VISIBLE);
				mSharedUtil.setAllowVoiceEnable(false);
			} else {
				iv_open_voice.setVisibility(View.VISIBLE);
				iv_close_voice.setVisibility(View.INVISIBLE);
				mSharedUtil.setAllowVoiceEnable(true);
			}
			break;

		case R.id.rl_switch_vibrate:
			// Same flip for vibration, stored with setAllowVibrateEnable.
			if (iv_open_vibrate.getVisibility() == View.VISIBLE) {
				iv_open_vibrate.setVisibility(View.INVISIBLE);
				iv_close_vibrate.setVisibility(View.VISIBLE);
				mSharedUtil.setAllowVibrateEnable(false);
			} else {
				iv_open_vibrate.setVisibility(View.VISIBLE);
				iv_close_vibrate.setVisibility(View.INVISIBLE);
				mSharedUtil.setAllowVibrateEnable(true);
			}

			break;
		default:
			break;
		}
	}

}
