/*
 * General settings screen whose rows lead to a toast, a confirmation dialog or another settings
 * screen, each opened with this screen's title as the "title" extra. Cache clearing calls
 * BmobQuery.clearAllCachedResults after the user confirms. Chat clearing runs removeAllMsg, which
 * deletes local conversations and messages on a background thread. At the same time, on the main
 * path, it marks this user's unread server messages as read in one batch update. shareInfo builds
 * a share payload and shows a share panel for seven platforms.
 */
package com.pelratro.qsb.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class SetPublicActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.layout_privacy)
	RelativeLayout layout_privacy;
	@ViewInject(id = R.id.layout_font_size)
	RelativeLayout layout_font_size;// 字体大小
	@ViewInject(id = R.id.ll_remove_msg)
	RelativeLayout ll_remove_msg;
	@ViewInject(id = R.id.rl_clearAllCachedResults)
	// 清除所有缓存
	RelativeLayout rl_clearAllCachedResults;
	@ViewInject(id = R.id.rl_font_type)
	RelativeLayout rl_font_type;// 字体类型

	private String title_name = "通用";
	
	public CustomApplication mApplication;
	@ViewInject(id = R.id.rl_notify_manage)
	RelativeLayout rl_notify_manage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_public);
		// 初始化注入(View,事件)
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
		
		ll_remove_msg.setOnClickListener(this);
		rl_clearAllCachedResults.setOnClickListener(this);
		rl_font_type.setOnClickListener(this);
		layout_font_size.setOnClickListener(this);
		layout_privacy.setOnClickListener(this);
		rl_notify_manage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One Intent carrying the title extra is built up front; only the privacy and notification
		// cases give it a target class and start it.
		Intent intent = new Intent();
		intent.putExtra("title", title_name);
		switch (v.getId()) {
		// Both font rows fall through to the same "paused" toast and open nothing.
		case R.id.layout_font_size:
		case R.id.rl_font_type:
			showToast("暂停此功能");
			break;
		case R.id.rl_clearAllCachedResults:
			showDialogs("是否清除牵手邦存储空间", "点击确认将清除所有缓存数据", "确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showToast("清除完毕");
							// Runs only from the dialog's confirm button; the toast is shown
							// before the cache is cleared.
							BmobQuery.clearAllCachedResults(activity);
						}
					}
			);
			break;
		case R.id.ll_remove_msg:
			showDialogs("是否清除聊天记录", "点击确认将清除所有关于您的聊天记录信息", "确认",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeAllMsg();
						}
					}
			);
			
			break;
		
		case R.id.layout_privacy:
			intent.setClass(activity, SetPrivacyActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_notify_manage:
			intent.setClass(activity, SetNotifyManageActivity.class);
			startActivity(intent);
			break;
		
		}
	}

	/**
	 * Fills a ShareData with title, description, text, target link and image, then attaches one
	 * shared listener to each of seven platforms. Because the listener is shared, its toasts do
	 * not say which platform reported the result.
	 */
	private void shareInfo() {
		ShareData shareData = new ShareData();
		shareData.setTitle("有需求的地方，就有牵手邦");
		shareData.setDescription("牵手邦来了，赚钱抢单吧");
		shareData.setText("一个基于生活需求从而解决O2O最核心价值问题并提供人人买家，人人卖家，人人服务的社交互动APP。懒人神器，挣钱渠道");
		shareData.setTarget_url("http://a.app.qq.com/o/simple.jsp?pkgname=com.pelratro.qsb");
		shareData.setImageUrl("http://file.bmob.cn/M01/4D/BB/oYYBAFVUZrCAb3DkAABE0BR6fho774.png");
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
			public void onError(ErrorInfo error) {
				showToast("分享失败" + error.getErrorMessage());
			}

			@Override
			public void onCancel() {
				showToast("取消分享");
			}
		};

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

	/** 删除所有会话消息 **/
	private void removeAllMsg() {
		// The database handle is captured as final so the background thread below can use it.
		final BmobDB manager = CustomApplication.getBmobDb();
		new Thread() {
			@Override
			public void run() {
				// For every recent conversation, the unread count is reset and the conversation
				// entry deleted, both keyed by the conversation's target id.
				List<BmobRecent> recentserList = manager.queryRecents();
				for (int i = 0; i < recentserList.size(); i++) {
					manager.resetUnread(recentserList.get(i).getTargetid());
					manager.deleteRecent(recentserList.get(i).getTargetid());
				}
				// Then stored messages are deleted for every contact in the application's contact
				// map, keyed by that contact's objectId.
				Iterator<Map.Entry<String, BmobChatUser>> iter = CustomApplication
						.getInstance().getContactList().entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, BmobChatUser> entry = iter.next();
					BmobChatUser user = entry.getValue();
					manager.deleteMessages(user.getObjectId());
				};
			}
		}.start();

		// Collects the fetched messages so they can all be sent in one updateBatch call rather
		// than one request each.
		List<BmobObject> bmobObjects = new ArrayList<BmobObject>();
		BmobQuery<BmobMsg> bmobQuery = new BmobQuery<BmobMsg>();
		// Matches messages owned by the current user's name that are still unread (isReaded 0), up
		// to 10000 results.
		bmobQuery.addWhereEqualTo("belongUsername",
				userManager.getCurrentUserName());
		bmobQuery.setLimit(10000);
		bmobQuery.addWhereEqualTo("isReaded", 0);
		bmobQuery.findObjects(activity, new FindListener<BmobMsg>() {
			@Override
			public void onSuccess(java.util.List<BmobMsg> data) {
				// Each unread message is set to isReaded 1 before being batched; an empty result
				// still leads to an updateBatch call with an empty list.
				for (BmobMsg bmobMsg : data) {
					bmobMsg.setIsReaded(1);
					bmobObjects.add(bmobMsg);
				}
				new BmobObject().updateBatch(activity, bmobObjects,
						new UpdateListener() {
							@Override
							public void onSuccess() {
								// The success toast and dismissal of the progress dialog happen
								// only when the batch update succeeds; onFailure leaves both
								// untouched.
								showToast("清除完毕");
								removeProgressDialog();
							}

							@Override
							public void onFailure(int code, String msg) {
							}
						});

			};

			// Increments the shared stade counter once per message and shows the count toast when
			// it equals data.size(). For 3 messages starting from 0, the toast fires in the third
			// iteration, before that message's delete call.
			private void deleteBatch(List<BmobMsg> data) {
				for (BmobMsg bmobMsg : data) {
					// Prints the value before the increment, because the postfix ++ increments
					// after the value is read.
					System.out.println(stade++);
					if (stade == data.size()) {
						showToast("成功清除聊天记录 " + stade + "条");
						removeProgressDialog();
					}
					bmobMsg.delete(activity);
				}
			}

			@Override
			public void onError(int code, String msg) {
				// A failed query only dismisses the progress dialog and shows no message.
				removeProgressDialog();
			}
		});
	}

	/**
	 * Counter read by deleteBatch; it is only ever incremented, so its value carries over between
	 * calls.
	 */
	int stade = 0;

}
