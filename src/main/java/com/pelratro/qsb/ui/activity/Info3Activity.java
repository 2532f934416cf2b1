/*
 * Shows one contact's profile and offers the actions that fit how the screen was opened. initView
 * reads the "from" extra, sets the static type field (1 view or chat, 0 send a request, 2 accept a
 * request) and fills the header from the User passed in the intent, while getUserInfo fetches the
 * stored copy to fill age, signature and city. The send button is routed by type in onClick: to
 * ChatActivity, to addFriend and then sendJsonMsg, or to agressAdd and then deleteAddMsg. The menu
 * popup offers blacklist and delete, each behind a confirm dialog, and results reach other screens
 * through broadcasts.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.ImageLoadOptions;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 通讯录点击item....后的界面
 */
@SuppressLint("SimpleDateFormat")
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Info3Activity extends BaseActivity implements OnClickListener {
	/**
	 * These fields are bound by FinalActivity.initInjectedView in onCreate and are null until that
	 * runs.
	 */
	@ViewInject(id = R.id.iv_head)private ImageView ivHead;
	@ViewInject(id = R.id.btn_send_message)private BrandButtonText btn_send_message;
	@ViewInject(id = R.id.tv_username)private BrandTextView tvUsername;
	@ViewInject(id = R.id.tv_qsnumber)private BrandTextView tvQsnumber;
	@ViewInject(id = R.id.ll_back)private LinearLayout ll_back;
	@ViewInject(id = R.id.ll_menu)private LinearLayout ll_menu;
	@ViewInject(id = R.id.tv_age)private BrandTextView tvAge;  //年龄
	@ViewInject(id = R.id.iv_usersex)private ImageView ivUsersex;
	@ViewInject(id = R.id.tv_info_city)private BrandTextView tvCity;
	@ViewInject(id = R.id.tv_signature)private BrandTextView tvSignature;
	@ViewInject(id = R.id.rl_head)private RelativeLayout rl_head;
	@ViewInject(id = R.id.btn_call_phone)private BrandButtonText btn_call_phone;
	@ViewInject(id = R.id.btn_refuse)private BrandButtonText btn_refuse;
	@ViewInject(id = R.id.iv_vips)private ImageView iv_vips;
	/**
	 * Rebuilt by initPopuptWindow on every menu tap, so it only ever holds the most recent popup.
	 */
	private PopupWindow pop;
	/**
	 * Static, so one value is shared by every instance of this screen. initView sets it to 1 for
	 * "other" and "success_add", 0 for "add" and 2 for "receiver_add", the same values as the
	 * constants below, and onClick reads it to decide what the send button does.
	 */
	private static int type;//进入界面的方式
	// 详细信息的获取，增加，同意分别用
	private final static int OTHER = 1; // 直接查看
	private final static int ADD = 0;  // 添加
	private final static int RECEIVER_ADD = 2; //同意添加
	//个人基本信息
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because the injection below looks up the annotated ids in
		// the inflated view tree.
		setContentView(R.layout.activity_contact_detal_info);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		ll_back.setOnClickListener(this);
		ll_menu.setOnClickListener(this);
		// Shared by the showDialog2 confirmations below; their confirm handlers dismiss it before
		// doing any work.
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);//提示框
		// This local shadows the static field, which is why the branches assign through this.type.
		// A missing or empty extra closes the screen before any user is read.
		String type = getIntent().getStringExtra("from");//获取从页面穿过来的参数
		if (StringUtils.isEmpty(type)) {
			finish();
			return;
		}
		// Only this branch reads the user from the "com.sample.user" key; every other branch uses
		// "user".
		if (type.equals("other")) { // 直接查看
			this.type = 1;
			btn_send_message.setText("发送信息");
			btn_call_phone.setVisibility(View.VISIBLE);
			user = (User) getIntent().getSerializableExtra("com.sample.user");
		} 
		else if (type.equals("add")) { // 表示从添加好友进入
			this.type = 0;
			user = (User) getIntent().getSerializableExtra("user");
			btn_send_message.setText("发送好友请求");
			btn_call_phone.setVisibility(View.GONE);
		} 
		else if (type.equals("receiver_add")) { // 表示从对方添加好友进入
			this.type = 2;
			btn_send_message.setText("同意添加");
			user = (User) getIntent().getSerializableExtra("user");
			btn_refuse.setVisibility(View.VISIBLE);
			btn_call_phone.setVisibility(View.GONE);
		} 
		else if (type.equals("success_add")) { 
			this.type = 1;
			final ProgressDialog progress = new ProgressDialog(activity);
			progress.setMessage("正在读取...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
			btn_send_message.setText("发送信息");
			btn_call_phone.setVisibility(View.VISIBLE);
			user = (User) getIntent().getSerializableExtra("user");
			if (CustomApplication.getInstance().getContactList().get(user.getUsername()) == null) { //自己的联系人列表没有该联系人
				try {
					BmobUserManager.getInstance(activity).agreeAddContact(getBmobInvitation(user), new UpdateListener() {
						@Override
						public void onSuccess() {
							progress.dismiss();
							// 保存到application中方便比较
							CustomApplication.getInstance().getContactList().putAll(CollectionUtils.list2map(CustomApplication.getBmobDb().getContactList()));
						}
						@Override
						public void onFailure(int arg0, String arg1) {
							progress.dismiss();
							showToast("添加失败: " + arg1);
						}
					});
				} catch (Exception e) {
					progress.dismiss();
					showToast("添加失败: " + e.getMessage());
				}
			}
			// The dialog is also closed here as soon as the call returns, whether or not a request
			// was started.
			progress.dismiss();
		} else if (type.equals("me")) {
			btn_send_message.setVisibility(View.GONE);
			btn_call_phone.setVisibility(View.GONE);
			user = (User) getIntent().getSerializableExtra("user");
		}
		// The fetch is asynchronous; the lines below fill the header from the intent copy straight
		// away.
		getUserInfo();
		// The number is masked by keeping the first three characters and everything from index 7,
		// so "13812345678" becomes "138****5678"; the username needs at least seven characters.
		setTvVlaue(new TextView[] { tvUsername, tvQsnumber },
				new String[] { MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()),
						user.getUsername().substring(0, 3) +"****"+ user.getUsername().substring(7) });
		// 0 shows the female icon and 1 the male one. Null or any other value leaves the image as
		// laid out.
		if (user.getUser_sex() != null) {
			if (user.getUser_sex() == 0) {
				ivUsersex.setImageResource(R.drawable.nv);
			} else if (user.getUser_sex() == 1) {
				ivUsersex.setImageResource(R.drawable.nan);
			}
		}
		//装载会员等级对应的符号
		CustomApplication.initVip(user,iv_vips);
		// 加载头像
		refreshAvatar(user.getAvatar());
		// Click listeners are attached only after the user and the views are set up.
		btn_send_message.setOnClickListener(this);
		btn_call_phone.setOnClickListener(this);
		btn_refuse.setOnClickListener(this);
	}

	/**
	 * @MethodName: getUserInfo
	 * @Description: 获取该用户的相关信息
	 */
	private void getUserInfo() {
		// Birthdays must look like "1990-05-01". Any other form throws ParseException, which is
		// caught, and the age keeps its layout text.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		BmobQuery<User> bmobQuery = new BmobQuery<User>();
		bmobQuery.getObject(activity, user.getObjectId(), new GetListener<User>() {
			@Override
			public void onSuccess(User user) {
				try {
					if (user.getUser_birthday() != null) {
						int age = MyUtils.getAge(simpleDateFormat.parse(user.getUser_birthday()));
						// A result of -1 from getAge is shown as 0.
						tvAge.setText(String.valueOf(age == -1 ? 0 : age));
					} else {
						tvAge.setText("未填写");
					}
					setTvVlaue(new TextView[] { tvSignature, tvCity },
							new String[] { user.getUser_individuality_signature(), user.getUser_city() });
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// In finally, so the progress dialog is removed after a successful parse, a
					// parse error or any other exception; onFailure removes it too.
					removeProgressDialog();
				}
			}
			@Override
			public void onFailure(int arg0, String arg1) {
				removeProgressDialog();
			}
		});
	}

	/**
	 * @MethodName: setTvVlaue
	 * @param tv
	 * @param uInfo
	 * @Description: 设置相关的值
	 */
	private void setTvVlaue(TextView[] tv, String[] uInfo) {
		// The two arrays are read in parallel up to tv.length, so uInfo must be at least that
		// long. A null entry shows the "未填写" placeholder instead.
		for (int i = 0; i < tv.length; i++) {
			if (uInfo[i] != null) {
				tv[i].setText(uInfo[i]);
			} else {
				tv[i].setText("未填写");
			}
		}
	}

	/**
	 * @MethodName: refreshAvatar
	 * @param avatar
	 * @Description: 刷新头像
	 */
	private void refreshAvatar(final String avatar) {
		// An empty URL shows the bundled default avatar. The click handler below is still attached
		// but does nothing in that case.
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, ivHead, ImageLoadOptions.getOptions());
		} else {
			ivHead.setImageResource(R.drawable.umeng_socialize_default_avatar);
		}
		//对头像设置事件
		ivHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!StringUtils.isEmpty(avatar)) {
				// ImageViewActivity receives a one-element "urls" list and opens with the
				// zoom_enter animation.
				ArrayList<String> urls=new ArrayList<String>();
				urls.add(avatar);
				Intent intent=new Intent();
				intent.putStringArrayListExtra("urls", urls);
				intent.setClass(activity, ImageViewActivity.class);
				startDefaultActivity(intent);
				activity.overridePendingTransition(R.anim.zoom_enter, 0);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes through defaultFinish with the zoom_exit animation and consumes
		// the event. ll_back calls plain finish instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			overridePendingTransition(0,R.anim.zoom_exit);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_back:
			this.finish();
			break;
		case R.id.ll_menu:
			initPopuptWindow();
			// The popup sits below the header at one and a half times its height plus 8 px; a 100
			// px header gives a y offset of 158.
			pop.showAtLocation(ll_menu, Gravity.TOP | Gravity.RIGHT, 0, (rl_head.getHeight() + rl_head.getHeight()/2 + 8));
			break;
		case R.id.btn_send_message:
			// Chooses the action by the mode stored in initView.
			if (this.type == 1) {// 跳到发送页面
				Intent message = new Intent(this, ChatActivity.class);
				message.putExtra("user", user);
				startActivity(message);
			} else if (this.type == 0) {// 为添加联系人 发送好友请求
				addFriend(user);
			} else if (this.type == 2) {// 为同意好友请求
				agressAdd(btn_send_message, getBmobInvitation(user));
			}
			break;
		// Refusing makes no server call here. It broadcasts the user under the
		// "cn.sample.action.broadcast" action for a receiver to handle, then closes.
		case R.id.btn_refuse:// 拒绝添加
			Intent intent = new Intent();
			intent.setAction("cn.sample.action.broadcast");
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			sendBroadcast(intent);
			showToast("拒绝成功");
			finish();
			break;
		case R.id.btn_call_phone:// 拨打电话
			// The username is dialled directly as the phone number. ACTION_CALL places the call at
			// once and needs the CALL_PHONE permission.
			Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + user.getUsername()));
			startActivity(phone);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化PopuptWindow
	 */
	private void initPopuptWindow() {
		// A new view and popup are built on each tap. Passing true makes the popup focusable, and
		// the PaintDrawable background lets a touch outside or the back key dismiss it.
		View popupWindow_view = getLayoutInflater().inflate(R.layout.contact_menu, null, false);
		pop = new PopupWindow(popupWindow_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		RelativeLayout btn_set_blackuser = (RelativeLayout) popupWindow_view.findViewById(R.id.btn_set_blackuser);
		RelativeLayout btn_delete_friend = (RelativeLayout) popupWindow_view.findViewById(R.id.btn_delete_friend);
		btn_set_blackuser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBlackDialog(Info3Activity.this.user.getUsername());
			}
		});
		btn_delete_friend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog(user);
			}
		});
		pop.setAnimationStyle(R.style.First_Animation);
		pop.setBackgroundDrawable(new PaintDrawable());
	}

	/**
	 * 同意添加好友后，删除之前的添加信息
	 */
	private void deleteAddMsg() {
		// Runs only after the accept push succeeds in agressAdd. It broadcasts
		// "com.delete.add.msg" with no extras so the pending request can be removed, then closes
		// the screen.
		Intent intent = new Intent();
		intent.setAction("com.delete.add.msg");
		sendBroadcast(intent); // 执行广播
		showToast("同意成功");
		this.finish();
	}
	
	 /**
	  * @MethodName: showDeleteDialog
	  * @param user
	  * @Description: 显示删除的提示框
	  */
	 public void showDeleteDialog(final User user){
			// Deletion happens only from the confirm button.
			showDialog2("删除联系人","确定删除联系人吗?",new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogBuilder.dismiss();
					deleteContact(user);
				}
			},activity);
	 }
	 
	 /**
	  * @MethodName: deleteContact
	  * @param user
	  * @Description: 删除联系人
	  */
	 private void deleteContact(final User user){
		 	final ProgressDialog progress = new ProgressDialog(activity);
			progress.setMessage("正在删除...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
			// The delete is keyed by objectId. On success a "removeContect" broadcast carries the
			// user so the contact list can drop it, and the screen closes; on failure it stays
			// open.
			userManager.deleteContact(user.getObjectId(), new UpdateListener() {
				@Override
				public void onSuccess() {
					showToast("删除成功");
					progress.dismiss();
					//通知通讯录
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", user);
					intent.putExtras(bundle);
					intent.setAction("removeContect");
					sendBroadcast(intent);
					finish();
				}
				@Override
				public void onFailure(int arg0, String arg1) {
					showToast("删除失败：" + arg1);
					progress.dismiss();
				}
			});
	}
	 
	/**
	 * @MethodName: getBmobInvitation
	 * @param user
	 * @return
	 * @Description: 获取Bmob的验证消息的类
	 */
	private BmobInvitation getBmobInvitation(User user) {
		// Builds the invitation from the viewed user's id, username, avatar and display nick,
		// stamped with the current time.
		BmobInvitation msg = new BmobInvitation(user.getObjectId(),
				user.getUsername(), user.getAvatar(),
				MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()),
				TimeUtil.dateToLong(new Date()), 0);
		return msg;
	}

	/**
	 * 同意验证申请
	 * @MethodName: agressAdd
	 * @param btn_add
	 * @param msg
	 */
	private void agressAdd(final Button btn_add, final BmobInvitation msg) {
		// Flow: agree to the contact on the server, push an "adds_user" JSON message to the
		// requester, then refresh the contact map and close through deleteAddMsg.
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在添加...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		
		try {
			BmobUserManager.getInstance(activity).agreeAddContact(msg, new UpdateListener() {
				@Override
				public void onSuccess() {
					// The push needs both an objectId and an installId; without them the push is
					// skipped and notifyFinish runs instead.
					if (user != null
							&& !StringUtils.isEmpty(user
									.getObjectId())
							&& !StringUtils.isEmpty(user
									.getInstallId())) {
						// 准备发送push信息
						BmobChatManager.getInstance(activity).sendJsonMessage(
								initPushData("adds_user"),
								user.getObjectId(),
								new PushListener() {
									@Override
									public void onSuccess() {
										progress.dismiss();
										// The button is disabled so the same request cannot be
										// accepted a second time before the screen closes.
										btn_add.setText("已同意");
										btn_add.setEnabled(false);
										// 保存到application中方便比较
										CustomApplication
												.getInstance()
												.getContactList()
												.putAll(CollectionUtils
														.list2map(CustomApplication
																.getBmobDb()
																.getContactList()));
										// 发送同意信息成功时
										// 删除为同意记录
										deleteAddMsg();
									}

									@Override
									public void onFailure(int code, String msg) {
										progress.dismiss();
										showToast("系统异常");
										ShowLog("发送请求失败:"+ msg);
									}
								});
					} else {
						notifyFinish();
					}
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					progress.dismiss();
					showToast("添加失败: " + arg1);
				}
			});
		} catch (Exception e) {
			progress.dismiss();
			showToast("添加失败: " + e.getMessage());
		}
	}
	
	/**
	 * @MethodName: initPushData
	 * @param user_page
	 * @return
	 * @Description: 初始化推送时用的数据
	 */
	private String initPushData(String user_page) {
		// Wraps the current user in a one-element list under the given key, so "add_user" yields
		// JSON shaped like {"add_user":[{...current user...}]}.
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> users = new ArrayList<User>();
		users.add(userManager.getCurrentUser(User.class));
		orders_user.put(user_page, users);
		return GsonUtils.parseObject2Gson(orders_user);
	}
	
	/**
	 * 将用户加入黑名单
	 * @Title: showBlackDialog
	 */
	private void showBlackDialog(final String username) {
		showDialog2("加入黑名单", "确认加入黑名单吗?", new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialogBuilder.dismiss();
				final ProgressDialog progress = new ProgressDialog(activity);
				progress.setMessage("正在移除好友...");
				progress.setCanceledOnTouchOutside(false);
				progress.show();
				// The blacklist is keyed by username, and on success the same key is removed from
				// the in-memory contact map that success_add checks.
				userManager.addBlack(username, new UpdateListener() {
					@Override
					public void onSuccess() {
						CustomApplication.getInstance().getContactList().remove(username);
						showToast("黑名单添加成功!");
						progress.dismiss();
						finish();
					}
					@Override
					public void onFailure(int arg0, String arg1) {
						showToast("黑名单添加失败!");
						progress.dismiss();
					}
				});
			}
		}, this);
	}
	
	/**
	 * @MethodName: addFriend
	 * @param user
	 * @Description: (申请添加好友, 最后的发送json消息（请求）走的是接口回调)
	 */
	private void addFriend(final User user) {
		// Flow: fetch the target's stored record, check its allow flag, send an "add" tag message,
		// then send the JSON request in sendJsonMsg.
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在添加...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		BmobQuery<User> query = new BmobQuery<User>();
		query.getObject(activity, user.getObjectId(), new GetListener<User>() {
			@Override
			public void onSuccess(User object) {
				boolean wheather_allow_add = object.isWheather_allow_add();
				// The request goes ahead only when the fetched flag is false; when it is true the
				// user is told that the other side blocks friend requests.
				if (!wheather_allow_add) {
					// The ids for the push come from the passed-in user, not from the fetched
					// object.
					if (user != null&&!StringUtils.isEmpty(user.getObjectId())&&!StringUtils.isEmpty(user.getInstallId())) {
						// 添加tag
						BmobChatManager.getInstance(activity).sendTagMessage("add", user.getObjectId(),new PushListener() {
							
							@Override
							public void onSuccess() {
								sendJsonMsg(progress,user);
							}
							
							@Override
							public void onFailure(int arg0, String arg1) {
								progress.dismiss();
								showToast("添加失败");
							}
						});
					} else {
						notifyFinish();
					}
				} else {
					progress.dismiss();
					showToast("对方禁止添加好友");
				}
			}
			@Override
			public void onFailure(int arg0, String arg1) {
			}
		});
	}

	/**
	 * A User is accepted here as a BmobChatUser. On success the requester is told to wait for
	 * verification and the screen closes; on failure it stays open so the request can be sent
	 * again.
	 */
	private void sendJsonMsg(final ProgressDialog progress,final BmobChatUser user) {
		if(user != null&&!StringUtils.isEmpty(user.getObjectId())&&!StringUtils.isEmpty(user.getInstallId())){
			// 发送json消息
			BmobChatManager.getInstance(activity).sendJsonMessage(initPushData("add_user"),user.getObjectId(), new PushListener() {
				@Override
				public void onSuccess() {
					progress.dismiss();
					showToast("发送请求成功，等待对方验证!");
					finish();
				}
				@Override
				public void onFailure(int arg0, String arg1) {
					progress.dismiss();
					showToast("发送请求失败，请重新添加!");
					ShowLog("发送请求失败:" + arg1);
				}
			});
		}else{
			notifyFinish();
		}
	}

	public interface OnPictureClickListener {
		void onPictureClick(int position);
	}
}
