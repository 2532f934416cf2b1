/*
 * Shows the signed-in user's profile page: name, nickname with a sex icon, avatar, level badge and
 * a system-message dot, plus seven rows that each open another activity. The view is inflated
 * once, afinal injects the annotated fields, and then initView wires the rows, registers the
 * message receiver and fills the fields through initData. Later onCreateView calls hand back the
 * cached view, detached from its old parent. Two static flags, fontChange and InfoUpate, are
 * checked in onResume to force a fresh inflation or a data reload, and a static MainActivity set
 * by getInstance receives the page title.
 */
package com.pelratro.qsb.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.ui.activity.IntegralMallActivity;
import com.pelratro.qsb.ui.activity.IntergralExchangeActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.SetInfoActivity;
import com.pelratro.qsb.ui.activity.SetMyMoneyActivity;
import com.pelratro.qsb.ui.activity.SettingToolsActivity;
import com.pelratro.qsb.ui.activity.ShowRichListActivity;
import com.pelratro.qsb.ui.activity.SystemMsgActivity;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置界面
 * 
 */
@SuppressLint("ValidFragment")
public class SettingsFragment extends BaseFrament implements View.OnClickListener {
	@ViewInject(id = R.id.tv_set_name)
	BrandTextView tv_set_name;
	@ViewInject(id = R.id.iv_userinfo_page)
	private ImageView iv_userinfo_page;
	@ViewInject(id = R.id.iv_sys_msg_page)
	private ImageView iv_sys_msg_page;
	@ViewInject(id = R.id.ll_set_info)
	LinearLayout ll_set_info;
	@ViewInject(id = R.id.ll_exchange_money)
	LinearLayout ll_exchange_money;
	@ViewInject(id = R.id.ll_my_money)
	LinearLayout ll_my_money;
	@ViewInject(id = R.id.ll_integral_mall)
	LinearLayout ll_integral_mall;
	@ViewInject(id = R.id.ll_system_msg)
	LinearLayout ll_system_msg;
	@ViewInject(id = R.id.ll_ranking_list)
	LinearLayout ll_ranking_list;
	@ViewInject(id = R.id.ll_set_tools)
	LinearLayout ll_set_tools;
	@ViewInject(id = R.id.tv_user_nick)
	BrandTextView tv_user_nick;
	@ViewInject(id = R.id.iv_vips)
	private ImageView iv_vips;
	@ViewInject(id = R.id.tv_integral_mall)
	BrandTextView tv_integral_mall;
	private Drawable drawable1;
	private Drawable drawable2;
	@ViewInject(id = R.id.iv_user_head)
	CircleImageView iv_user_head;

	SharePreferenceUtil mSharedUtil;
	private SharePreferenceUtil preferenceUtil;
	public static boolean InfoUpate = false;
	public static boolean fontChange = false;
	private SystemMsgReceiver msgReceiver;
	private String title_name = "个人中心";
	/**
	 * Static, so the last activity passed to getInstance is shared by every instance; onResume
	 * skips setting the title while it is null.
	 */
	private static MainActivity main;

	public static SettingsFragment getInstance(MainActivity main_) {
		SettingsFragment fileViewFragment = new SettingsFragment();
		main = main_;
		return fileViewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedUtil = mApplication.getSpUtil();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation, injection and receiver registration happen only when mView is null, as on
		// first creation or after onResume cleared it for a font change.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_set, container, false);
			FinalActivity.initInjectedView(this, mView);
			initView();
		} else {
			// A view can have only one parent, so the cached view is detached from its previous
			// container before it is returned for reuse.
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
		}
		return mView;
	}

	private void initSystemMsgBroadCast() {
		if (msgReceiver != null) {
			act.unregisterReceiver(msgReceiver);
		}
		msgReceiver = new SystemMsgReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.systemmsg");
		// Priority only orders receivers when this action is sent as an ordered broadcast.
		intentFilter.setPriority(3);
		act.registerReceiver(msgReceiver, intentFilter);
	}

	@Override
	public void onResume() {
		// Clearing mView here takes effect only at the next onCreateView, which then inflates a
		// new layout; the view already on screen stays as it is.
		if (fontChange) {
			mView = null;
			fontChange = false;
		}
		// The user's fields are reloaded once per raised flag, and the reset keeps later resumes
		// from reloading again.
		if (InfoUpate) {
			initData();
			InfoUpate = false;
		}
		if (main != null)
			main.initTitle("个人中心", "", true, null, 0, null);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// A tab switch destroys the fragment but keeps it, view and receiver included, for its
		// return; the receiver goes only with the host activity.
		if (msgReceiver != null && !isRemoving()) {
			act.unregisterReceiver(msgReceiver);
			msgReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Runs once per inflation and registers a new receiver every time, replacing the previous one.
	 */
	public void initView() {
		// Preferences are keyed by the current user's object id, so the message-dot flag read by
		// SystemMsgReceiver belongs to that user.
		preferenceUtil = new SharePreferenceUtil(act, userManager.getCurrentUserObjectId());
		// setCompoundDrawables draws with the drawable's existing bounds, so both sex icons are
		// sized from their minimum dimensions here, before initData attaches one.
		drawable1 = getResources().getDrawable(R.drawable.nan);
		drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
				drawable1.getMinimumHeight());
		drawable2 = getResources().getDrawable(R.drawable.nv);
		drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
				drawable2.getMinimumHeight());
		dialogBuilder = NiftyDialogBuilder.getInstance(act);
		ll_system_msg.setOnClickListener(this);
		ll_my_money.setOnClickListener(this);
		ll_set_tools.setOnClickListener(this);
		ll_integral_mall.setOnClickListener(this);
		ll_ranking_list.setOnClickListener(this);
		ll_set_info.setOnClickListener(this);
		ll_exchange_money.setOnClickListener(this);

		initSystemMsgBroadCast();
		initData();
	}
	@Override
	public void onClick(View v) {
		// Every target activity gets the same "title" extra; only the seven rows registered in
		// initView send clicks to this listener.
		Intent intent = new Intent();
		intent.putExtra("title", title_name);
		switch (v.getId()) {
		case R.id.ll_set_info:
			intent.setClass(act,SetInfoActivity.class);
			break;
		case R.id.ll_exchange_money:
			intent.setClass(act,IntergralExchangeActivity.class);
			break;
		case R.id.ll_my_money:
			intent.setClass(act,SetMyMoneyActivity.class);
			break;
		case R.id.ll_integral_mall:
			intent.setClass(act,IntegralMallActivity.class);
			break;
		case R.id.ll_system_msg:
			intent.setClass(act,SystemMsgActivity.class);
			break;
		case R.id.ll_ranking_list:
			intent.setClass(act,ShowRichListActivity.class);
			break;
		case R.id.ll_set_tools:
			intent.setClass(act,SettingToolsActivity.class);
			break;

		default:
			break;
		}
		startActivity(intent);
	}


	private void initData() {
		User user = userManager.getCurrentUser(User.class);
		// With no current user the app logs out instead of filling the page.
		if (user == null) {
			CustomApplication.getInstance().logout();
		} else {
			tv_set_name.setText(user.getUsername());
			String avatar = user.getAvatar();
			// A missing or empty avatar leaves the placeholder showing; otherwise the background
			// is cleared, the image is loaded into the round head view and the placeholder is
			// hidden.
			if (avatar == null || avatar.equals("")) {
				iv_userinfo_page.setVisibility(View.VISIBLE);
			} else {
				iv_user_head.setBackgroundResource(0);
				ImageLoaderUtil.displayImage(avatar, iv_user_head);
				iv_userinfo_page.setVisibility(View.GONE);
			}

			tv_user_nick.setText(user.getNick());
			Integer user_sex = user.getUser_sex();
			// Only sex 1 gets the drawable1 icon; 0, any other value or null falls to drawable2.
			if (user_sex != null && user_sex == 1) {
				tv_user_nick.setCompoundDrawables(null, null, drawable1, null);
			} else {
				tv_user_nick.setCompoundDrawables(null, null, drawable2, null);
			}
			String lever = user.getUser_level();
			// Level "0" or null clears the badge, "1" and "2" each pick a badge drawable, and any
			// other string leaves whatever badge was set before.
			if (lever!=null) {
				switch (lever) {
				case "0":
					iv_vips.setBackgroundResource(0);
					break;
				case "1":
					iv_vips.setBackgroundResource(R.drawable.vip1_x);
					break;
				case "2":
					iv_vips.setBackgroundResource(R.drawable.super_vip_x);
					break;
				default:
					break;
				}	
			}else{
				iv_vips.setBackgroundResource(0);
			}
			 
		}
	}

	private class SystemMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast rereads the stored flag rather than anything in the intent; INVISIBLE
			// hides the dot but keeps its space in the layout.
			if (preferenceUtil.getSystemMagMark()) {
				iv_sys_msg_page.setVisibility(View.VISIBLE);
			} else {
				iv_sys_msg_page.setVisibility(View.INVISIBLE);
			}
		}
	}

}
