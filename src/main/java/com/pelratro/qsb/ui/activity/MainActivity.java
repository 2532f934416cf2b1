package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bmob.im.BmobChat;
import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobNotifyManager;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.EventListener;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.BmobUpdateListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.update.BmobUpdateAgent;
import cn.bmob.v3.update.UpdateResponse;

import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.OrderType;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.fragment.ContactFragment;
import com.pelratro.qsb.ui.fragment.FirstFragment;
import com.pelratro.qsb.ui.fragment.MasterFragment;
import com.pelratro.qsb.ui.fragment.MyOrderFragment;
import com.pelratro.qsb.ui.fragment.SettingsFragment;
import com.pelratro.qsb.ui.fragment.ShoutFragment;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.CircleImageView;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Main screen hosting the five bottom tabs. It starts the chat poll service in onCreate and stops
 * it in onDestroy, keeps four broadcast receivers registered for its lifetime, and sends the back
 * key to the home screen instead of finishing.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends ActivityBase implements
		EventListener, View.OnClickListener {
	// 消息的广播接受者
	NewBroadcastReceiver newReceiver;
	// 添加好友的广播接受者
	TagBroadcastReceiver userReceiver;
	private OrderManageBroadcastReceiver orderReceiver;
	// 数据库
	private BmobDB bmobDb;
	// 首页
	@ViewInject(id = R.id.btn_first)
	private BrandTextView btn_first;
	// 抢单
	@ViewInject(id = R.id.btn_shout)
	private BrandTextView btn_shout;
	// 快单
	@ViewInject(id = R.id.btn_quick)
	private BrandTextView btn_quick;
	// 联系人
	@ViewInject(id = R.id.btn_contract)
	private BrandTextView btn_contract;
	// 设置
	@ViewInject(id = R.id.btn_set)
	private BrandTextView btn_set;
	// 抢单提示
	@ViewInject(id = R.id.iv_shout_tips)
	private ImageView iv_shout_tips;
	// 设置提示
	@ViewInject(id = R.id.iv_set_tips)
	private ImageView iv_set_tips;
	// 消息冒泡
	@ViewInject(id = R.id.iv_contact_tips)
	private BrandTextView iv_contact_tips;
	// 好友请求
	@ViewInject(id = R.id.iv_add_friend)
	private ImageView iv_add_friend;
	@ViewInject(id = R.id.head_icon)
	private CircleImageView head_icon;
	@ViewInject(id = R.id.tv_nick)
	private BrandTextView tv_nick;
	@ViewInject(id = R.id.tv_username)
	private BrandTextView tv_username;
	private BrandTextView[] mTabs;
	private ContactFragment contactFragment;
	private ShoutFragment shoutFragment;
	private SettingsFragment settingFragment;
	private FirstFragment firstFragment;
	private MyOrderFragment myorderFragment;
	private MasterFragment masterFragment;
	@ViewInject(id = R.id.iv_switchsjb)
	private ImageView iv_switchbgb;
	@ViewInject(id = R.id.iv_switchbgb)
	private ImageView iv_switchsjb;
	@ViewInject(id = R.id.tv_switchbgb)
	private BrandTextView tv_switchbgb;
	@ViewInject(id = R.id.tv_switchsjb)
	private BrandTextView tv_switchsjb;
	@ViewInject(id = R.id.first_fragment_title)
	private LinearLayout first_fragment_title;

	/**
	 * Indexes mTabs. Value 3 is the contacts tab, where new messages and invites refresh the list
	 * instead of raising a notification.
	 */
	private int currentTabIndex = 0;

	private int index;
	/**
	 * Filled in initTab in a different order from mTabs. Index 1 (btn_shout) shows myorderFragment
	 * and index 2 (btn_quick) shows shoutFragment, which is the fragment RefreshData is called on
	 * for index 2.
	 */
	private Fragment[] fragments;
    /**
     * Static, so it outlives this activity instance. True means tab 0 shows firstFragment, false
     * means it shows masterFragment.
     */
    private static boolean select = true;

	@ViewInject(id=R.id.main_title)
	public RelativeLayout title;
	/**
	 * Writes the current version name into the logged-in user's version_code field. Success and
	 * failure are both ignored.
	 */
	private void updateUserVersion() {
		User user = new User();
		user.setVersion_code(MyUtils.getVersionName(activity));
		user.update(activity, userManager.getCurrentUserObjectId(),
				new UpdateListener() {
					@Override
					public void onSuccess() {

					}

					@Override
					public void onFailure(int code, String msg) {

					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// If view injection throws, the activity is finished, but the rest of onCreate still runs
		// in this call.
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		//启动后台长轮询服务
	 	BmobChat.getInstance(this).startPollService(30);
	 	bmobDb = CustomApplication.getBmobDb();
		sendBroadcast("register.success.finish");
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		updateUserVersion();
		// 开启广播接收器
		initNewMessageBroadCast();
		initTagMessageBroadCast();
		initOrderManageBroadCast();
		initSystemMsgBroadCast();
		// 检测更新
		checkVerison();
		initView();
		initTab();
		// Needs activity and the injected views from above, so it stays after the initView and
		// initTab calls.
		initOrderType();
	}

	// 初始化菜单类型
	private void initOrderType() {
		BmobQuery<OrderType> query=new BmobQuery<OrderType>();
		query.findObjects(activity, new FindListener<OrderType>() {
			
			@Override
			public void onSuccess(List<OrderType> orderTypes) {
				// Replaced only on success as a fresh copy; on error the previous
				// CustomApplication.order_type is kept.
				CustomApplication.order_type = new ArrayList<OrderType>(orderTypes);
			}
			
			@Override
			public void onError(int code, String msg) {
				
			}
		});
		
	}

	UpdateResponse ur;
	/**
	 * 检测新版本
	 */
	private void checkVerison() {
		try {
			// Checks for updates on any network, not only Wi-Fi.
			BmobUpdateAgent.setUpdateOnlyWifi(false);
			BmobUpdateAgent.update(this);
			String path = "sdcard/牵手邦1.7.2.apk";
			File file = new File(path);
			long l = file.length();
			Log.i("smile", "应用的target_size的大小 = " + l);
			BmobUpdateAgent.setUpdateListener(new BmobUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// Status 0 keeps the response in ur. Status 3 tells the user this version was
					// ignored. Any other status is dropped.
					if (updateStatus == 0) {
						ur = updateInfo;
					} else if (updateStatus == 3) {
						Toast.makeText(MainActivity.this, "该版本已经被忽略更新", 0)
								.show();
					}
				}
			});
		} catch (NullPointerException e) {

		}
	}
	/**
	 * 
	 * @param titileName
	 *            要显示的标题，"first"表示首页标题
	 * @param title
	 *            点击标题栏返回首条记录后恢复的标题
	 * @param drawable
	 *            右边按钮的样式
	 * @param popClick
	 *            右边按钮点击的回调事件
	 */
	public void initTitle(final String titileName, final String title,
			boolean only, final SuperListView mListView, final int drawable,
			final HeaderLayout.onRightImageButtonClickListener popClick) {
		// Called by fragments to set up the header. titileName must not be null. mListView and
		// title are used only when the header becomes the back-to-top button.
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
		// Reset on every call, so only the back-to-top text below leaves the header clickable.
		mHeaderLayout.setClickable(false);
		if (titileName.equals("first")) {
			first_fragment_title.setVisibility(LinearLayout.VISIBLE);
			initTopBarForRight("", drawable, "", popClick, false);
		} else {
			first_fragment_title.setVisibility(LinearLayout.GONE);
			if (only) {
				initTopBarForOnlyTitle(titileName);
			} else {
				// Only this exact text turns the header into a button that scrolls mListView to
				// row 0 and restores title. If title is "first", it restores the first-page bar
				// instead.
				if (titileName.equals("点击我,返回至首条记录")) {
					mHeaderLayout.setClickable(true);
					mHeaderLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mListView.setSelection(0);
							if (title.equals("first")) {
								first_fragment_title.setVisibility(LinearLayout.VISIBLE);
								initTopBarForRight("", drawable, "", popClick,
										false);
							} else {
								initTopBarForRight(title, drawable, "", popClick,
										false);
							}

						}
					});
				}
				// Also runs after the listener is attached, so the back-to-top text shows until
				// the header is clicked.
				initTopBarForRight(titileName, drawable, "", popClick, false);
			}

		}
	}

	
	// 默认选中首页
	private void initTab() {
		firstFragment = FirstFragment.getInstance(this);
		shoutFragment = ShoutFragment.getInstance(this);
		contactFragment = ContactFragment.getInstance(this);
		myorderFragment = MyOrderFragment.getInstance(this);
		settingFragment = SettingsFragment.getInstance(this);
		masterFragment = new MasterFragment(this);
		fragments = new Fragment[] { firstFragment, myorderFragment, shoutFragment,
				contactFragment, settingFragment };
		tv_switchbgb.setOnClickListener(this);
		tv_switchsjb.setOnClickListener(this);
		//加载首页fragment
		changeFragment(firstFragment);
	}

	/**
	 * Swaps only the fragment. select and the tab highlight are updated by the caller in onClick.
	 */
	public void SwitchTitleBtn(boolean flag) {
		if(flag){
			changeFragment(firstFragment);
		}else{
			changeFragment(masterFragment);
		}

	}
	//初始化view
	private void initView() {
		btn_first.setOnClickListener(this);
		btn_shout.setOnClickListener(this);
		btn_set.setOnClickListener(this);
		btn_quick.setOnClickListener(this);
		btn_contract.setOnClickListener(this);
		// Slot order must match the index values assigned in onClick: 0 first, 1 shout, 2 quick, 3
		// contract, 4 set.
		mTabs = new BrandTextView[5];
		mTabs[0] = btn_first;
		mTabs[1] = btn_shout;
		mTabs[2] = btn_quick;
		mTabs[3] = btn_contract;
		mTabs[4] = btn_set;
		// 第一次置为选中状态
		mTabs[0].setSelected(true);
	}

	// 切换Fragment
	public void changeFragment(Fragment targetFragment) {
		// Skipped once the activity is finishing. commitAllowingStateLoss avoids the
		// IllegalStateException that commit throws after the state has been saved.
		if(!isFinishing()){
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// Every page uses the same tag and replaces whatever fragment is in the container.
		fragmentTransaction.replace(R.id.fragment_container, targetFragment,
				"fragment");
		fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * A null message, as sent by NewBroadcastReceiver, only refreshes the badge and the contacts
	 * list. A non-null one from onMessage is also stored.
	 */
	private void refreshNewMsg(BmobMsg message) {
		showNewMsgPage();
		// 存储收到的消息
		if (message != null) {
			BmobChatManager.getInstance(this).saveReceiveMessage(true, message);
		}
		if (currentTabIndex == 3 && contactFragment != null) {
			contactFragment.refresh();
		}
	}

	/**
	 * 显示未读消息数
	 */
	private void showNewMsgPage() {
		// 更新提示
		int num = bmobDb.getAllUnReadCount();
		// A zero count hides the badge; otherwise the count is shown as text, for example 5
		// becomes "5".
		if (num == 0) {
			iv_contact_tips.setVisibility(View.GONE);
			
		} else {
			iv_contact_tips.setVisibility(View.VISIBLE);
			iv_contact_tips.setText(num + "");
		}
	}

	/**
	 * 
	 * @Title: initNewMessageBroadCast
	 * @Description: 消息接收广播
	 */
	private void initNewMessageBroadCast() {
		// 注册接收消息广播
		newReceiver = new NewBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("cn.bmob.new_msg");
		// The same priority, 3, is used for all four receivers here; it only affects ordered
		// broadcasts.
		intentFilter.setPriority(3);
		registerReceiver(newReceiver, intentFilter);

	}

	/**
	 * 初始化好友请求接收广播
	 */
	private void initTagMessageBroadCast() {
		// 注册接收好友请求广播
		userReceiver = new TagBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"cn.bmob.add_user_msg");
		intentFilter.setPriority(3);
		registerReceiver(userReceiver, intentFilter);

	}

	/**
	 * 初始化抢单状态栏消息提示
	 */
	private void initOrderManageBroadCast() {
		// 注册接收消息广播
		orderReceiver = new OrderManageBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("order_manage_page");
		filter.setPriority(3);
		registerReceiver(orderReceiver, filter);
	}

	private SystemMsgReceiver msgReceiver;
	/**初始化系统提示消息
	 */
	private void initSystemMsgBroadCast() {
		// 注册接收消息广播
		msgReceiver = new SystemMsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.systemmsg");
		filter.setPriority(3);
		registerReceiver(msgReceiver, filter);
	}

	/**
	 * 
	 * @ClassName: NewBroadcastReceiver
	 * @Description: 新消息广播接收者
	 */
	private class NewBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新界面
			refreshNewMsg(null);
		}
	}

	private class SystemMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新界面
			if(CustomApplication.getInstance().getSpUtil().getSystemMagMark()){
				iv_set_tips.setVisibility(View.VISIBLE);
			}else{
              // INVISIBLE keeps the dot's layout space, unlike the GONE used for the other tips.
              iv_set_tips.setVisibility(View.INVISIBLE);
			}
		}
	}
	private class OrderManageBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent inte) {
			showOrderManagePage();
			if(CustomApplication.getInstance().getSpUtil().getSystemMagMark()){
				iv_set_tips.setVisibility(View.VISIBLE);
			}else{
				iv_set_tips.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	/**
	 * Takes the invitation from the "invite" extra. abortBroadcast then stops an ordered broadcast
	 * from reaching lower-priority receivers.
	 */
	private class TagBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新好友请求
			BmobInvitation message = (BmobInvitation) intent
					.getSerializableExtra("invite");
			// 显示好友请求
			refreshInvite(message);
			// 记得把广播给终结掉
			abortBroadcast();
		}
	}

	@Override
	public void onNetChange(boolean isNetConnected) {
		// Only a reconnect shows a toast; losing the network is ignored.
		if (isNetConnected) {
			showToast(R.string.network_tips);
		}
	}

	@Override
	public void onAddUser(BmobInvitation message) {
		refreshInvite(message);
	}

	@Override
	public void onReaded(String conversionId, String msgTime) {
	}

	@Override
	public void onOffline() {
		showOfflineDialog(this);
	}

	@Override
	public void onMessage(BmobMsg message) {
		refreshNewMsg(message);
	}

	/**
	 * 显示我的订单信息提示
	 */
	private void showOrderManagePage() {
	    // The shout-tab dot shows if any one of the five marks is set.
	    if(CustomApplication.getInstance().getSpUtil().getMyOrderMark()||CustomApplication.getInstance().getSpUtil().getCompleteMark()||
			CustomApplication.getInstance().getSpUtil().getDaiJinJuanMark()||CustomApplication.getInstance().getSpUtil().getReceiveOrderMark()
			||CustomApplication.getInstance().getSpUtil().getReceiveUserListMark()){
	    	iv_shout_tips.setVisibility(View.VISIBLE);
	    }else{
		  iv_shout_tips.setVisibility(View.GONE);
	    }
     }
	/**
	 * 刷新好友请求
	 * 
	 * @param message
	 */
	private void refreshInvite(BmobInvitation message) {
		boolean isAllow = CustomApplication.getInstance().getSpUtil().isAllowVoice();
		showNewMsgPage();
		// On the contacts tab the list is refreshed and no notification is posted. Otherwise
		// message must be non-null, because its sender name builds the ticker text.
		if (currentTabIndex == 3) {
			if (contactFragment != null) {
				contactFragment.refresh();
			}
		} else {
			String tickerText = message.getFromname()+"请求添加好友";
			boolean isAllowVibrate = CustomApplication.getInstance()
					.getSpUtil().isAllowVibrate();
			BmobNotifyManager.getInstance(this).showNotify(isAllow,
					isAllowVibrate, R.drawable.icon1, tickerText,
					message.getFromname(), tickerText.toString(),NewFriendActivity.class);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bmobDb == null) {
			bmobDb = CustomApplication.getBmobDb();
		}
		// Both badges are hidden first and then re-shown only from what bmobDb reports now.
		iv_contact_tips.setVisibility(View.GONE);
		iv_add_friend.setVisibility(View.GONE);
    	if (bmobDb.hasUnReadMsg()) {
			
			showNewMsgPage();
		}
		if (bmobDb.hasNewInvite()) {
			iv_add_friend.setVisibility(View.VISIBLE);
		}
		// Clears the stale mark when the list is empty, so showOrderManagePage below, which must
		// run after this, doesn't show the dot.
		if(CustomApplication.reveive_user_list.size()==0){
		   CustomApplication.getInstance().getSpUtil().setReceiveUserListMark(false);
		}
		showOrderManagePage();
	}

	@Override
	protected void onDestroy() {
		// Each receiver is unregistered in its own try, so one failure doesn't skip the rest.
		try {
			unregisterReceiver(newReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(userReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(orderReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}
		// 停止后台长轮询服务
		BmobChat.getInstance(this).stopPollService();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// 返回键回到桌面而不退出
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Moves the task to the home screen; this activity stays alive with its receivers.
			Intent backHome = new Intent(Intent.ACTION_MAIN);
			backHome.addCategory(Intent.CATEGORY_HOME);
			backHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			this.startActivity(backHome);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	int num = 0;
	private Intent menuIntent = new Intent();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two switch cases return early, so the tab selection below is left unchanged.
		case R.id.tv_switchbgb:
			CustomApplication.getInstance().getSuperListMediaPlayerStop().start();
			tv_switchsjb.setBackgroundResource(R.drawable.shape7);
			tv_switchsjb.setTextColor(getResources().getColor(R.color.white));
			iv_switchbgb.setVisibility(View.VISIBLE);
			iv_switchsjb.setVisibility(View.GONE);
			tv_switchbgb.setBackgroundResource(R.drawable.shape5);
			tv_switchbgb.setTextColor(getResources().getColor(R.color.btn_text_color));
			SwitchTitleBtn(true);
			select = true;
			return;
		case R.id.tv_switchsjb:
			CustomApplication.getInstance().getSuperListMediaPlayerStop().start();
			tv_switchsjb.setBackgroundResource(R.drawable.shape6);
			tv_switchsjb.setTextColor(getResources().getColor(R.color.btn_text_color));
			iv_switchbgb.setVisibility(View.GONE);
			iv_switchsjb.setVisibility(View.VISIBLE);
			tv_switchbgb.setBackgroundResource(R.drawable.shape);
			tv_switchbgb.setTextColor(getResources().getColor(R.color.white));
			SwitchTitleBtn(false);
			select = false;
			return;
		case R.id.btn_first:

			index = 0;
			break;
		case R.id.btn_shout:
			index = 1;
			break;
		case R.id.btn_quick:
			index = 2;
			break;
		case R.id.btn_contract:
			index = 3;
			break;
		case R.id.btn_set:
			index = 4;
			break;
		}
		// Clicking the current tab refreshes only tabs 0 and 2; other tabs do nothing. Tab 0 picks
		// its fragment by select.
		if (currentTabIndex != index) {
			if (index == 0) {
				if (select) {
					changeFragment(firstFragment);
				} else {
				changeFragment(masterFragment);
				}
			} else {
				changeFragment(fragments[index]);
			}
		} else if (currentTabIndex == 0) {
			firstFragment.RefreshData();
		}
		else if(currentTabIndex == 2){
			shoutFragment.RefreshData();
		}

		// An unmatched view id leaves index at its last value, so the highlight stays where it
		// was.
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}
}
