/*
 * Hosts the signed-in main screen, where five tab buttons swap fragments into fragment_container
 * and badge views flag unread chats, friend requests, order changes and system messages. onCreate
 * starts chat polling, broadcasts register.success.finish, pushes the app version to the current
 * user's record, registers four receivers, checks for updates, builds the tabs and loads order
 * types into CustomApplication.order_type. The receivers and onResume recompute the badges from
 * BmobDB state and the preference marks in CustomApplication's SpUtil. onDestroy unregisters the
 * receivers and stops polling.
 */
package com.pelratro.qsb.ui;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.im.BmobChat;
import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobNotifyManager;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.EventListener;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobRealTimeData;
import cn.bmob.v3.listener.BmobUpdateListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.update.BmobUpdateAgent;
import cn.bmob.v3.update.UpdateResponse;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.OrderType;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.fragment.ContactFragment;
import com.pelratro.qsb.fragment.FirstFragment;
import com.pelratro.qsb.fragment.MyOrderFragment;
import com.pelratro.qsb.fragment.SettingsFragment;
import com.pelratro.qsb.fragment.ShoutFragment;
import com.pelratro.qsb.tools.MyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("HandlerLeak")
public class MainActivity extends ActivityBase implements EventListener {

	@ViewInject(id=R.id.iv_add_friend) private ImageView iv_add_friend;
	@ViewInject(id=R.id.iv_contact_tips) private TextView iv_contact_tips;
	@ViewInject(id=R.id.iv_shout_tips) private ImageView iv_shout_tips;
	@ViewInject(id=R.id.iv_set_tips) private ImageView iv_set_tips;
	@ViewInject(id=R.id.btn_first) private Button btn_first;
	@ViewInject(id=R.id.btn_shout) private Button btn_shout;
	@ViewInject(id=R.id.btn_quick) private Button btn_quick;
	@ViewInject(id=R.id.btn_contract) private Button btn_contract;
	@ViewInject(id=R.id.btn_set) private Button btn_set;
	
	private FirstFragment firstFragment;
	private ShoutFragment shoutFragment;
	private ContactFragment contactFragment;
	private MyOrderFragment myorderFragment;
	private SettingsFragment settingFragment;
	/**
	 * Indexed in parallel with mTabs: position 0 first, 1 my-order, 2 shout, 3 contact, 4
	 * settings.
	 */
	private Fragment[] fragments;
	private Button[] mTabs;
	private int index;
	/**
	 * Position of the selected tab in both mTabs and fragments. It starts at 0 to match the button
	 * selected in initView and the fragment shown by initTab. refreshNewMsg and refreshInvite
	 * compare it with 3, the contact tab.
	 */
	private int currentTabIndex = 0;
	
	private BmobDB bmobDb;
	NewBroadcastReceiver newReceiver;
	TagBroadcastReceiver userReceiver;
	private OrderManageBroadcastReceiver orderReceiver;
	private SystemMsgReceiver msgReceiver;
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void updateUserVersion(){
		// Only version_code is set, so the update targets that field of the record named by the
		// current user's objectId. Success is ignored; failures go to insertErrorMsg.
		User user = new User();
		user.setVersion_code(MyUtils.getVersionName(activity));
		user.update(activity, userManager.getCurrentUserObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {}

			@Override
			public void onFailure(int arg0, String arg1) {
				CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		//开启定时检查服务（单位为秒）-在这里检查后台是否有新消息，有的话就通知
		BmobChat.getInstance(this).startPollService(30);
		bmobDb = BmobDB.create(activity);
		
		// LoginActivity's receiver finishes on this same action, so reaching this screen closes
		// the login screen.
		sendBroadcast("register.success.finish");
		
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);

		//每次打开首页，更新用户当前的版本号
		updateUserVersion();
		//新消息接收广播
		initNewMessageBroadCast();
		
		//标签消息接收广播 
		initTagMessageBroadCast();
		
		//订单状态变化广播
		initOrderManageBroadCast();
		
		//系统消息变化的广播
		initSystemMsgBroadCast();
		//检测app版本
		checkVerison();
				
		//得到视图
		initView();
		//初始化tab
		initTab();
		
		//获取订单类型
		initOrderType();
	}
	
	private void initOrderType() {
		BmobQuery<OrderType> query = new BmobQuery<OrderType>();
		query.findObjects(activity, new FindListener<OrderType>() {
			
			@Override
			public void onSuccess(List<OrderType> orderTypes) {
				// Copies the result into a new list that replaces the shared value; on error the
				// previous value stays.
				CustomApplication.order_type = new ArrayList<OrderType>(orderTypes);
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				//错误后，没关系，这里不提示。
			}
		});
	}
	
	private BmobRealTimeData rtd;

	Timer tExit = new Timer();
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	TimerTask task = new TimerTask() {
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};
	
	UpdateResponse ur;

	/**
	 * 检测app版本
	 */
	private void checkVerison() {
		try {
			BmobUpdateAgent.setUpdateOnlyWifi(false); // 非wifi下也提示更新
			BmobUpdateAgent.update(this); // 提示更新
			Log.i("smile","应用的target_size的大小 = "+ new File("sdcard/牵手邦100.apk").length());
			BmobUpdateAgent.setUpdateListener(new BmobUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
					// Statuses other than 0 and 3 are ignored; ur keeps the last response that
					// reported an update.
					if (updateStatus == 0) { // 有版本更新的回调
						ur = updateInfo;
					} else if (updateStatus == 3) { // 该版本已被忽略
						 Toast.makeText(MainActivity.this, "该版本已经被忽略更新", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (NullPointerException e) {
		}
		
	}

	/**
	 * 初始化Tab
	 */
	private void initTab() {
		firstFragment = new FirstFragment();
		shoutFragment = new ShoutFragment();
		contactFragment = new ContactFragment();
		myorderFragment = new MyOrderFragment();
		settingFragment = new SettingsFragment();
		// The order differs from the button names: btn_shout sets index 1 and so shows
		// myorderFragment, and btn_quick sets index 2 and shows shoutFragment.
		fragments = new Fragment[] { firstFragment,myorderFragment, shoutFragment, contactFragment , settingFragment};
		// 添加显示第一个fragment
		changeFragment(firstFragment);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mTabs = new Button[5];
		mTabs[0] = btn_first;
		mTabs[1] = btn_shout;
		mTabs[2] = btn_quick;
		mTabs[3] = btn_contract;
		mTabs[4] = btn_set;
		mTabs[0].setSelected(true);
	}

	/**
	 * button点击事件
	 * 
	 * @param view
	 */
	public void onTabSelect(View view) {
		// An unlisted id leaves index at its previous value, which then equals currentTabIndex and
		// changes nothing.
		switch (view.getId()) {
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
		// Reselecting the current tab skips the replace, so its fragment is not rebuilt.
		if (currentTabIndex != index) {
			changeFragment(fragments[index]);
		}
		// Deselecting the old tab before selecting the new one matters when both are the same; the
		// reverse order would leave the current tab unselected.
		mTabs[currentTabIndex].setSelected(false);
		// 把当前tab设为选中状态
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}

	/**
	 * 切换fragment
	 * 
	 * @param targetFragment
	 */
	public void changeFragment(Fragment targetFragment) {
		// Skipped while the activity is finishing. commitAllowingStateLoss lets the replace go
		// through even after state has been saved, though the change can be lost if the activity
		// is restored.
		if (!isFinishing()) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, targetFragment, "fragment");
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * 创建广播接收者
	 */
	private class NewBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新界面
			refreshNewMsg(null);
		}
	}
	
	/**
	 * 刷新界面
	 * 
	 * @param message
	 */
	private void refreshNewMsg(BmobMsg message) {
		// 刷新bottom bar消息未读数
		showNewMsgPage();
		// 刷新界面
		if (message != null) {
			BmobChatManager.getInstance(this).saveReceiveMessage(true, message);
		}
		// Index 3 is the contact tab, so the list refreshes only while it is displayed.
		if (currentTabIndex == 3) {
			if (contactFragment != null) {
				contactFragment.refresh();
			}
		}	

	}
	
	/**
	 * 设置被显示的消息数
	 */
	private void showNewMsgPage(){
		int num = bmobDb.getAllUnReadCount();
		// A count of 0 hides the badge; for example, 4 unread messages show it with the text "4".
		if(num==0){
			iv_contact_tips.setVisibility(View.GONE);
		}else{
			iv_contact_tips.setVisibility(View.VISIBLE);
			iv_contact_tips.setText(num+"");
		}
	}
	
	/**
	 * 注册新消息广播接收者
	 */
	private void initNewMessageBroadCast() {
		// 注册接收消息广播
		newReceiver = new NewBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("cn.bmob.new_msg");
		// Priority 3 ranks this receiver against others for ordered broadcasts of the same action.
		intentFilter.setPriority(3);
		registerReceiver(newReceiver, intentFilter);
	}
	
	/**
	 * 注册标签消息广播接收者
	 */
	private void initTagMessageBroadCast() {
		// 注册接收消息广播
		userReceiver = new TagBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("cn.bmob.add_user_msg");
		intentFilter.setPriority(3);
		registerReceiver(userReceiver, intentFilter);
	}
	
	/**
	 * 标签消息广播接收
	 */
	private class TagBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BmobInvitation message = (BmobInvitation) intent.getSerializableExtra("invite");
			refreshInvite(message);
			//记得把广播给终结掉
			abortBroadcast();
		};
	}
	
	/**
	 * 注册订单状态更新广播接收者
	 */
	private void initOrderManageBroadCast() {
		orderReceiver = new OrderManageBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("order_manage_page");
		filter.setPriority(3);
		registerReceiver(orderReceiver, filter);
	}
	
	/**
	 * 创建系统消息广播接收者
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
	 * 系统消息的广播接收者
	 */
	private class SystemMsgReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(CustomApplication.getInstance().getSpUtil().getSystemMagMark()){
				iv_set_tips.setVisibility(View.VISIBLE);
				// These receivers only ever set this static flag to true; nothing in this class
				// clears it.
				SettingsFragment.UPDATE = true;
			}else{
				iv_set_tips.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * 订单状态更新的广播接收者
	 */
	private class OrderManageBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recomputes the order badge first; the settings badge then follows the same
			// system-message mark that SystemMsgReceiver reads.
			showOrderManagePage();
			if(CustomApplication.getInstance().getSpUtil().getSystemMagMark()){
				iv_set_tips.setVisibility(View.VISIBLE);
				SettingsFragment.UPDATE = true;
			}else{
				iv_set_tips.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * 刷新订单消息盒子页面
	 */
	private void showOrderManagePage(){
		//各种mark都是false，说明订单没有新的变化消息，消息盒子无需提示
		if(!(CustomApplication.getInstance().getSpUtil().getMyOrderMark()) && !(CustomApplication.getInstance().getSpUtil().getCompleteMark()) 
			&& !(CustomApplication.getInstance().getSpUtil().getDaiJinJuanMark()) && !(CustomApplication.getInstance().getSpUtil().getReceiveOrderMark()) && !(CustomApplication.getInstance().getSpUtil().getReceiveUserListMark())){
			// The badge hides only when all five marks are false; any single true mark shows it.
			iv_shout_tips.setVisibility(View.GONE);
		}else{
			iv_shout_tips.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 处理添加好友请求
	 */
	private void refreshInvite(BmobInvitation message){
		//声音提示
		boolean isAllow = CustomApplication.getInstance().getSpUtil().isAllowVoice();
		// The sound and vibration settings apply only to the notification. While the contact tab
		// is showing, the list refreshes and no notification is posted.
		showNewMsgPage();
		//刷新界面
		if (currentTabIndex == 3) {
			if (contactFragment != null) {
				contactFragment.refresh();
			}
		} else {
			String tickerText = message.getFromname() + "请求添加好友";
			boolean isAllowVibrate = CustomApplication.getInstance().getSpUtil().isAllowVibrate();
			BmobNotifyManager.getInstance(this).showNotify(isAllow,isAllowVibrate,R.drawable.icon1, tickerText, message.getFromname(),
					tickerText.toString(), NewFriendActivity.class);
		}
	}
	
	@Override
	public void onAddUser(BmobInvitation message) {
		refreshInvite(message);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both indicators are hidden first and shown again only if the database still reports
		// unread messages or pending invites, so stale badges clear on return.
		iv_contact_tips.setVisibility(View.GONE);
		iv_add_friend.setVisibility(View.GONE);
		//是否有未读消息
		if(bmobDb.hasUnReadMsg()){
			showNewMsgPage();
		}
		//是否有好友请求
		if(bmobDb.hasNewInvite()){
			iv_add_friend.setVisibility(View.VISIBLE);
		}
		if (CustomApplication.reveive_user_list.size() == 0) {
			// An empty received-user list clears its mark before showOrderManagePage reads the
			// marks, so that mark alone cannot keep the order badge visible.
			CustomApplication.getInstance().getSpUtil().setReceiveUserListMark(false);
		}
		showOrderManagePage();
	}

	@Override
	public void onOffline() {
		showOfflineDialog(this);
	}
	
	@Override
	public void onReaded(String conversionId, String msgTime) {
		// 此接口消息已读状态
	}
	
	@Override
	public void onNetChange(boolean isNetConnected) {
		// Only a reconnection shows a toast; losing the network shows nothing here.
		if(isNetConnected){
			showToast(R.string.network_tips);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each unregister has its own try, so an exception from one, such as the
		// IllegalArgumentException for a receiver never registered, does not skip the others or
		// stopPollService.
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
		BmobChat.getInstance(this).stopPollService();
	}

	int num = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
         if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Any back press shows the confirmation dialog; confirming calls System.exit(0), which
			// ends the whole process rather than just this activity.
			showDialog2("退出登录", "您确定退出登录吗?", new View.OnClickListener() {
				public void onClick(View v) {
					System.exit(0);
				}
			}, activity);
		}
		// Returns false for every key, back included.
		return false;

	}
	
}
