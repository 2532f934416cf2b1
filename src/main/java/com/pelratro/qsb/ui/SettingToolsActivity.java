/*
 * A settings screen with three switches (push notification, voice, vibrate), links to other
 * screens, an authentication check, app sharing and a clear-chat action. onCreate sets the layout,
 * injects the annotated views and gets the application object, then calls initView, which reads
 * the stored switch flags and registers the click listeners. Each switch is stored in
 * SharePreferenceUtil and shown by a pair of open/close images, and onClick reads those images to
 * decide which way to flip. The clear action deletes local chat data on a background thread while,
 * in parallel, it marks the user's unread server messages as read in one batch.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.bean.BmobRecent;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Authentication;
import com.pelratro.qsb.tools.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.xyj.qsb.social.share.core.BMShareListener;
import lib.xyj.qsb.social.share.core.ErrorInfo;
import lib.xyj.qsb.social.share.core.data.BMPlatform;
import lib.xyj.qsb.social.share.core.data.ShareData;
import lib.xyj.qsb.social.share.view.BMShare;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SettingToolsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * In each open/close pair exactly one image is VISIBLE, and onClick reads which one it is as
	 * the switch's current state.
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
	 * Hidden and shown together with the voice and vibrate rows when the notification switch is
	 * flipped.
	 */
	@ViewInject(id = R.id.view1)
	View view1;
	@ViewInject(id = R.id.view2)
	View view2;
	@ViewInject(id = R.id.rl_switch_notification)
	RelativeLayout rl_switch_notification;
	@ViewInject(id = R.id.rl_switch_vibrate)
	RelativeLayout rl_switch_vibrate;
	@ViewInject(id = R.id.rl_switch_voice)
	RelativeLayout rl_switch_voice;
	@ViewInject(id = R.id.rl_feedback)
	RelativeLayout layout_feedback;
	@ViewInject(id = R.id.layout_blacklist)
	RelativeLayout layout_blacklist;
	@ViewInject(id = R.id.layout_reset_password)
	RelativeLayout layout_reset_password;
	@ViewInject(id = R.id.layout_remove_all_msg)
	RelativeLayout layout_remove_all_msg;
	@ViewInject(id = R.id.rl_shareinfo)
	RelativeLayout rl_shareinfo;
	/**
	 * Assigned in onCreate before initView runs, because initView reads getSpUtil from it.
	 */
	public CustomApplication mApplication;
	/**
	 * Assigned in initView and used by onClick to save each switch change.
	 */
	SharePreferenceUtil mSharedUtil;
	
	/**
	 * This row has its own anonymous listener instead of going through the id switch in onClick.
	 */
	@ViewInject(id = R.id.ll_receiver_authentication)
	private RelativeLayout ll_receiver_authentication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_tools);
		// If view injection throws, the activity is asked to finish.
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		mApplication = CustomApplication.getInstance();

		initView();
	}
	/**
	 * @Title: initView
	 */
	private void initView() {
		initTopBarForLeft("个人设置及工具");

		rl_switch_notification.setOnClickListener(this);
		rl_switch_voice.setOnClickListener(this);
		rl_switch_vibrate.setOnClickListener(this);

		layout_reset_password.setOnClickListener(this);
		rl_shareinfo.setOnClickListener(this);
		layout_remove_all_msg.setOnClickListener(this);
		layout_blacklist.setOnClickListener(this);
		layout_feedback.setOnClickListener(this);
		// The initial image pairs are set from the stored flags, so the screen shows the last
		// saved state.
		mSharedUtil = mApplication.getSpUtil();
		boolean isAllowNotify = mSharedUtil.isAllowPushNotify();
		if (isAllowNotify) {

			iv_open_notification.setVisibility(View.VISIBLE);
			iv_close_notification.setVisibility(View.INVISIBLE);
		} else {// 状态位不存在或者false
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
		
		// CustomApplication.authentication acts as a cache. When it is null, the current user's
		// Authentication records are looked up by objectId. An empty result opens
		// AuthenticationRemindActivity. Otherwise the first record is cached and
		// ReceiverAuthenticationActivity opens. On a query error nothing opens.
		ll_receiver_authentication.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(CustomApplication.authentication==null){
					BmobQuery<Authentication> bmobQuery = new BmobQuery<Authentication>();
					bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
					bmobQuery.findObjects(activity,new FindListener<Authentication>() {
				
						@Override
						public void onSuccess(List<Authentication> authentications) {
							if(authentications.size()==0){
								startActivity(new Intent(activity,AuthenticationRemindActivity.class));
							}else{
								// Caching the record lets later taps skip the server query and
								// open the receiver screen directly.
								CustomApplication.authentication = authentications.get(0);
								startActivity(new Intent(activity,ReceiverAuthenticationActivity.class));
							}
						}
						
						@Override
						public void onError(int arg0, String arg1) {
							
						}
					});
				}else{
					startActivity(new Intent(activity,ReceiverAuthenticationActivity.class));
				}
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id. Only the views registered with this listener in
		// initView can reach these cases.
		switch (v.getId()) {
		case R.id.rl_switch_notification:// 消息提醒
			// Turning notifications off saves false and also hides the voice and vibrate rows and
			// view1/view2. Turning them on saves true and shows all four again.
			if (iv_open_notification.getVisibility() == View.VISIBLE) {
				iv_open_notification.setVisibility(View.INVISIBLE);
				iv_close_notification.setVisibility(View.VISIBLE);
				mSharedUtil.setPushNotifyEnable(false);
				rl_switch_vibrate.setVisibility(View.GONE);
				rl_switch_voice.setVisibility(View.GONE);
				view1.setVisibility(View.GONE);
				view2.setVisibility(View.GONE);
			} else {
				iv_open_notification.setVisibility(View.VISIBLE);
				iv_close_notification.setVisibility(View.INVISIBLE);

				mSharedUtil.setPushNotifyEnable(true);
				rl_switch_vibrate.setVisibility(View.VISIBLE);
				rl_switch_voice.setVisibility(View.VISIBLE);
				view1.setVisibility(View.VISIBLE);
				view2.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_switch_voice: // 声音
			// The same visibility-as-state rule as the notification switch, but only the voice
			// flag is saved.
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
		case R.id.rl_switch_vibrate:// 震动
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
		case R.id.layout_reset_password:
			Intent intent1 = new Intent();
			intent1.setClass(activity, ReSetPsdActivity.class);
			startActivity(intent1);
			break;
		case R.id.layout_blacklist: // 黑名单
			Intent intent = new Intent();
			intent.setClass(activity, BlackListActivity.class);
			startActivity(intent);
			break;
			
		case R.id.layout_remove_all_msg: // 清除所有聊天信息
			// The progress dialog opened here is closed by removeAllMsg's server callbacks: on
			// update success, update failure or query error.
			showProgressDialog("加载中");
			removeAllMsg();
			break;
		case R.id.rl_shareinfo:
			shareInfo();// 分享一下
			break;
		case R.id.rl_feedback:
			Intent intent3 = new Intent();
			intent3.setClass(activity, FeedBackActivity.class);
			startActivity(intent3);
			break;
		default:
			break;
		}
	}

	/**
	 * @Title: shareInfo
	 * @Description: 分享app
	 */
	private void shareInfo() {
		// Title, description, text, link and image for the share panel.
		ShareData shareData = new ShareData();
		shareData.setTitle("有需求的地方，就有牵手邦");
		shareData.setDescription("牵手邦来了，赚钱抢单吧");
		shareData
				.setText("一个基于生活需求从而解决O2O最核心价值问题并提供人人买家，人人卖家，人人服务的社交互动APP。懒人神器，挣钱渠道");
		shareData.setTarget_url("http://a.app.qq.com/o/simple.jsp?pkgname=com.pelratro.qsb");
		shareData.setImageUrl("http://file.bmob.cn/M01/4D/BB/oYYBAFVUZrCAb3DkAABE0BR6fho774.png"); // 分享一张网络图片
		// One listener instance is registered for all seven platforms below, so every platform
		// shows the same toast at each stage.
		BMShareListener whiteViewListener = new BMShareListener() {
			@Override
			public void onSuccess() {
				showToast("分享成功");

			}

			@Override
			public void onPreShare() {
				showToast("开始分享");
			}

			@Override
			public void onError(final ErrorInfo error) {

				showToast("分享失败" + error.getErrorMessage());

			}

			@Override
			public void onCancel() {

				showToast("取消分享");
			}
		};

		// The share data must be set and the listeners added before show() opens the share panel.
		BMShare share = new BMShare(activity);
		share.setShareData(shareData);
		share.addListener(BMPlatform.PLATFORM_WECHAT, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_WECHATMOMENTS, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_SINAWEIBO, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_RENN, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_TENCENTWEIBO, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_QQ, whiteViewListener);
		share.addListener(BMPlatform.PLATFORM_QZONE, whiteViewListener);
		share.show(); 
		Log.d("FaceHelp", "分享end");
	}
	
	
	/**
	 * @Title: removeAllMsg
	 * @Description: 删除所有聊天
	 */
	private void removeAllMsg() {

		// Created on the UI thread and captured by the worker thread for the delete calls.
		final BmobDB bmobDB = BmobDB.create(activity);
		// The local deletes run off the UI thread at the same time as the server query below.
		// Nothing waits for this thread, so the dialog may close before the local cleanup ends.
		new Thread() {
			@Override
			public void run() {
				List<BmobRecent> recentLists = BmobDB.create(activity).queryRecents();
				// For each recent conversation, its unread count is reset first and then the
				// conversation is deleted, both keyed by target id.
				for (int j = 0; j < recentLists.size(); j++) {
					bmobDB.resetUnread(recentLists.get(j).getTargetid());
					bmobDB.deleteRecent(recentLists.get(j).getTargetid());
				}
				// Messages are deleted per contact objectId in the application's contact map.
				Map<String, BmobChatUser> contactlist = CustomApplication.getInstance()
						.getContactList();
				Iterator<Map.Entry<String, BmobChatUser>> iter = contactlist
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, BmobChatUser> entry = iter.next();
					BmobChatUser chatUser = entry.getValue();
					bmobDB.deleteMessages(chatUser.getObjectId());
				}
			}
		}.start();
		// 将服务器上未读的消息标记为已读
		List<BmobObject> bmobObjects = new ArrayList<BmobObject>();
		// Selects messages that belong to the current user name and have isReaded 0, with a cap of
		// 10000 per query.
		BmobQuery<BmobMsg> bmobQuery = new BmobQuery<BmobMsg>();
		bmobQuery.addWhereEqualTo("belongUsername", userManager.getCurrentUserName());
		bmobQuery.setLimit(10000);
		bmobQuery.addWhereEqualTo("isReaded", 0);
		bmobQuery.findObjects(activity, new FindListener<BmobMsg>() {
			@Override
			public void onSuccess(List<BmobMsg> data) {
				// Each message is set to isReaded 1 and collected, so that a single updateBatch
				// call writes them all.
				for (BmobMsg bmobMsg : data) {
					bmobMsg.setIsReaded(1);
					bmobObjects.add(bmobMsg);
				}
				BmobObject bmobObject = new BmobObject();
				bmobObject.updateBatch(activity, bmobObjects,
						new UpdateListener() {
							@Override
							public void onSuccess() {
								showToast("清除完毕");
								removeProgressDialog();
							}

							@Override
							public void onFailure(int code, String msg) {
								// The error code and message are handed to the application's
								// insertErrorMsg, and the dialog is closed without a toast.
								CustomApplication.getInstance()
										.insertErrorMsg(code, msg);
								removeProgressDialog();
							}
						});
			}

			private void deleteBatch(List<BmobMsg> data) {
				for (BmobMsg bmobMsg : data) {
					System.out.println(stade++);
					if (stade == data.size()) {
						showToast("成功清除聊天记录 " + stade + "条");
						removeProgressDialog();
					}
					bmobMsg.delete(activity);
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				// A query error only closes the dialog. No message is marked as read.
				removeProgressDialog();
			}
		});
	}
	int stade = 0;
}
