/*
 * Shows the signed-in user's profile card and balance, opens related screens, and handles the
 * refresh, version check and logout actions. onCreateView inflates the layout once and calls
 * initView. initView wires the click handlers, registers a broadcast receiver for the
 * system-message badge and starts the first balance query. getUserBalance feeds initData, either
 * directly or through updateUserBalance, and initData renders the card and dismisses the progress
 * dialog. Flag is false only while a user-triggered refresh is running, so load errors are
 * reported only for that case.
 */
package com.pelratro.qsb.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.update.AppVersion;
import cn.bmob.v3.update.BmobUpdateAgent;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.ui.AboutContactActivity;
import com.pelratro.qsb.ui.LoginActivity;
import com.pelratro.qsb.ui.SetInfoActivity;
import com.pelratro.qsb.ui.SetMyMoneyActivity;
import com.pelratro.qsb.ui.SettingToolsActivity;
import com.pelratro.qsb.ui.ShowRichListActivity;
import com.pelratro.qsb.ui.SystemMsgActivity;
import com.pelratro.qsb.ui.ValidateReceiveActivity;
import com.pelratro.qsb.ui.VipActivity;

import java.text.NumberFormat;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingsFragment extends BaseFrament implements View.OnClickListener {
	@ViewInject(id = R.id.layout_validate_receive)
	RelativeLayout layout_validate_receive;
	@ViewInject(id = R.id.layout_info)
	RelativeLayout layout_info;
	@ViewInject(id = R.id.layout_my_money)
	RelativeLayout layout_my_money;
	@ViewInject(id = R.id.layout_richlist)
	RelativeLayout layout_richlist;
	@ViewInject(id = R.id.rl_system_msg)
	RelativeLayout layout_system_msg;
	@ViewInject(id = R.id.rl_about)
	RelativeLayout rl_about;
	@ViewInject(id = R.id.btn_logout)
	Button btn_logout;
	@ViewInject(id = R.id.tv_balance)
	TextView tv_balance;
	@ViewInject(id = R.id.iv_user_head)
	ImageView iv_user_head;
	@ViewInject(id = R.id.tv_set_name)
	TextView tv_set_name;
	@ViewInject(id = R.id.tv_user_nick)
	TextView tv_user_nick;
	@ViewInject(id = R.id.iv_vips)
	private ImageView iv_vips;
	@ViewInject(id = R.id.iv_sys_msg_page)
	ImageView iv_sys_msg_page;
	@ViewInject(id = R.id.rl_check_version)
	RelativeLayout rl_check_version;
	@ViewInject(id = R.id.rl_vip)
	RelativeLayout rl_vip;
	@ViewInject(id = R.id.rl_set_tools)
	RelativeLayout rl_set_tools;
	@ViewInject(id = R.id.shuaxin)
	TextView shuaxin;
	private SystemMsgReceiver msgReceiver;

	/**
	 * Keyed by the current user's object id. It is built in initView, so onResume and the receiver
	 * can use it only after the view exists.
	 */
	private SharePreferenceUtil preferenceUtil;
	/**
	 * While true, the next onResume re-reads the system-message badge and then clears the flag, so
	 * the badge is not re-read on later resumes until the flag is set true again.
	 */
	public static boolean UPDATE=true;
	ImageView iv_close_vibrate;
	SharePreferenceUtil mSharedUtil;

	boolean Flag=true;
	int stade=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSharedUtil = mApplication.getSpUtil();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, so initView, and with it receiver
		// registration, runs once per fragment instance.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_set, container, false);
			FinalActivity.initInjectedView(this, mView);
			initView();
		} else if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		return mView;
	}

	private void initSystemMsgBroadCast() {
		msgReceiver = new SystemMsgReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"com.systemmsg");
		// The priority only affects ordered broadcasts, placing this receiver relative to others
		// on the same action.
		intentFilter.setPriority(3);
		act.registerReceiver(msgReceiver, intentFilter);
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

	@Override
	public void onResume() {
		if(UPDATE){
			if (preferenceUtil.getSystemMagMark()) {
				iv_sys_msg_page.setVisibility(View.VISIBLE);
			} else {
				iv_sys_msg_page.setVisibility(View.GONE);
			}
			UPDATE=false;
		}
		// The balance is queried again on every resume, not only when the view is first built.
		getUserBalance();
		super.onResume();
	}
	private void getUserBalance() {

		BmobQuery<DetailAccount> query = new BmobQuery<DetailAccount>();
		// Descending createdAt with a limit of 1 fetches only the newest account record for the
		// current user. That record's total becomes the displayed balance.
		query.order("-createdAt");
		query.setLimit(1);
		query.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		query.include("user");// 同时查询关联的用户信息
		// Cached results are served first and then network results, so the listener below can run
		// more than once per query.
		query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findObjects(act, new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(List<DetailAccount> object) {
				// Any success ends a manual refresh, so a later error callback from the same query
				// shows no toast.
				Flag=true;
				if (object.size() > 0) {
					updateUserBalance(object.get(0));
				}else{
					try {
						SettingsFragment.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								User current = userManager.getCurrentUser(User.class);
								initData(current != null ? current.getBalance() : null);
							}
						});
					}catch(Exception e){}

				}
			}

			@Override
			public void onError(int code, String msg) {
				// Errors are toasted only during a manual refresh (Flag false). Background loads
				// fail silently.
				if (!Flag) {
					Flag=true;
					if (!act.isFinishing() && dialog.isShowing()) {
						dialog.dismiss();
					}
					showToast("刷新失败");
				}
			}
		});
	}
	private void updateUserBalance(final DetailAccount account) {
		final Double money = account.gettMoneyCount();
		try {
			SettingsFragment.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initData(money);
				}
			});
		}catch(Exception e){}

		// Besides updating the display, a fetched total that does not match the user's stored
		// balance is written back to the user record, rounded by MyUtils.get2Double. Both outcomes
		// dismiss the progress dialog.
		if (money != userManager.getCurrentUser(User.class).getBalance()) {
			User user = new User();
			user.setBalance(MyUtils.get2Double(money));
			user.update(act, userManager.getCurrentUserObjectId(),
					new UpdateListener() {
						@Override
						public void onSuccess() {
							dialog.dismiss();
						}
						@Override
						public void onFailure(int code, String msg) {
							dialog.dismiss();
						}
					});
		}

	}
	public void initView() {
		initTopBarForOnlyTitle("个人中心");
		getUserBalance();
		preferenceUtil = new SharePreferenceUtil(act,
				userManager.getCurrentUserObjectId());
		initSystemMsgBroadCast();
		dialogBuilder=NiftyDialogBuilder.getInstance(act);
		shuaxin.setOnClickListener(this);
		layout_info.setOnClickListener(this);
		rl_vip.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
		layout_validate_receive.setOnClickListener(this);
		layout_my_money.setOnClickListener(this);
		layout_richlist.setOnClickListener(this);
		layout_system_msg.setOnClickListener(this);
		rl_set_tools.setOnClickListener(this);
		rl_check_version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BmobQuery<AppVersion> query = new BmobQuery<AppVersion>();
				query.findObjects(act, new FindListener<AppVersion>() {
					@Override
					public void onSuccess(List<AppVersion> object) {
						if (object.size() > 0) {
							String strVersion=object.get(0).getVersion();
							// An update is started when the first AppVersion row has an empty
							// version or a version other than the user's version_code. Otherwise
							// the user is told they are current.
							if (strVersion == null || strVersion.equals("")||!strVersion
									.equals(userManager.getCurrentUser(User.class).getVersion_code())) {
								// Allows the silent update to download over mobile data as well as
								// Wi-Fi.
								BmobUpdateAgent.setUpdateOnlyWifi(false);
								BmobUpdateAgent.silentUpdate(act);
							}else{
								showToast("您已经是最新版本");
							}

						}
					}

					@Override
					public void onError(int code, String msg) {
						showToast("检查版本失败");
					}
				});
			}
		});
		rl_about.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.shuaxin://刷新
				dialog.show();
				// The refresh and logout cases return early so that the shared startActivity call
				// at the end never receives an intent without a target class.
				shauxinUserBlance();
				return;
		case R.id.layout_info:// 个人资料
			intent.setClass(act, SetInfoActivity.class);
			break;
		case R.id.layout_validate_receive:// 审核规则
			intent.setClass(act, ValidateReceiveActivity.class);
			break;
		case R.id.layout_my_money:// 我的财产
			intent.setClass(act, SetMyMoneyActivity.class);
			break;
		case R.id.layout_richlist:// 富豪榜
			intent.setClass(act, ShowRichListActivity.class);
			break;
		case R.id.rl_vip://vip

			intent.setClass(act, VipActivity.class);
			break;
		case R.id.rl_set_tools://设置
			intent.setClass(act, SettingToolsActivity.class);
			break;
		case R.id.rl_about:// 关于
			intent.setClass(act, AboutContactActivity.class);
			break;
		case R.id.rl_system_msg:// 系统消息
			intent.setClass(act, SystemMsgActivity.class);
			break;
		case R.id.btn_logout:// 注销
			showDialog2("退出登录", "您确定退出登录吗?", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.show();
					dialogBuilder.dismiss();
					btn_logout.setClickable(false);
					// Clicks on logout are disabled before the server call, so a second tap cannot
					// start a second logout.
					removeInstallId();
				}
			});
			return;
		}
		startActivity(intent);
	}
	/*
	* 刷新RMB
	* */
	private void shauxinUserBlance(){

		dialog.show();
		Flag=false;
		// Clearing cached results forces the cache-then-network query to use fresh server data for
		// this refresh.
		BmobQuery.clearAllCachedResults(act);
		getUserBalance();

	}

	/*
	 * 
	 * 退出登录时 移除user的 installid
	 */
	private void removeInstallId() {
		final User user = new User();
		// Blanking the install id on the server stops this device being linked to the account. If
		// the update fails, the app process is killed instead of logging out.
		user.setInstallId("");
		user.update(act, userManager.getCurrentUserObjectId(),
				new UpdateListener() {
					@Override
					public void onSuccess() {
						CustomApplication.getInstance().logout();
						dialog.dismiss();
					}
					@Override
					public void onFailure(int code, String msg) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
	}

	private void initData(Double balance) {
		final User user = userManager.getCurrentUser(User.class);
		// A missing current user is treated as a login from another device: the dialog logs out,
		// opens the login screen and finishes.
		if (user == null) {
			showDialog("提示", "您的账号已在其他设备上登录!", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CustomApplication.getInstance().logout();
					startActivity(new Intent(act, LoginActivity.class));
					SettingsFragment.this.finish();
					dialog.dismiss();
				}
			});
			return;
		}
		tv_set_name.setText(user.getUsername());
		String head = user.getAvatar();
		if (head != null && !head.equals("")) {
			ImageLoaderUtil.displayImage(head, iv_user_head);
		} else {
			iv_user_head.setImageResource(R.drawable.men_icon);
		}
		tv_user_nick.setText(user.getNick());
		Integer lever = user.getUser_lever();
		// No level clears the badge background. Level 1 and level 2 pick their icons, and any
		// other value leaves the previous background in place.
		if (lever == null) {
			iv_vips.setBackgroundResource(0);
		} else {
			switch (lever) {
			case 1:
				iv_vips.setBackgroundResource(R.drawable.vip1_x);
				break;

			case 2:
				iv_vips.setBackgroundResource(R.drawable.super_vip_x);
				break;
			}
		}
		updateUserBlance(balance);
	}

	private void updateUserBlance(Double balance) {
		if (balance != null) {
			if (balance != null) {
				NumberFormat nf = NumberFormat.getNumberInstance();
				// The default-locale formatter keeps up to two decimals and drops trailing zeros,
				// so in an English locale 1234.5 is shown as "1,234.5 元".
				nf.setMaximumFractionDigits(2);
				tv_balance.setText(nf.format(balance) + " 元");
			} else {
				tv_balance.setText("0.00 元");
			}
		}
		// Any showing progress dialog is closed here, which ends a manual refresh by resetting
		// Flag.
		if (!act.isFinishing() && dialog.isShowing()) {
			Flag=true;
			dialog.dismiss();}
	}

	private class SystemMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The same preference mark drives the badge as in onResume, so each broadcast re-syncs
			// it immediately.
			if (preferenceUtil.getSystemMagMark()) {
				iv_sys_msg_page.setVisibility(View.VISIBLE);
			} else {
				iv_sys_msg_page.setVisibility(View.INVISIBLE);
			}
		}
	}
}
