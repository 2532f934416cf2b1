/*
 * Displays another user's profile and offers the friendship actions that fit how the screen was
 * reached. The "from" intent extra selects a mode that sets button visibility and stores a code in
 * the static type field. onClick later reads that code to decide what the main button does: open a
 * chat, send a friend request or accept one. Profile details shown first come from the passed
 * User; getUserInfo then fetches age, signature and city from Bmob asynchronously. Each network
 * action shows a ProgressDialog that its callbacks dismiss, and several success paths broadcast an
 * intent so other screens can update before this one finishes.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.dialogtest.widget.NiftyDialogBuilder;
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
 * 对方的资料
 * 
 */
@SuppressLint("SimpleDateFormat")
@TargetApi(14)
public class Info3Activity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.iv_head)
	private ImageView ivHead;

	@ViewInject(id = R.id.tv_username)
	private TextView tvUsername;

	@ViewInject(id = R.id.tv_qsnumber)
	private TextView tvQsnumber;

	@ViewInject(id = R.id.iv_usersex)
	private ImageView ivUsersex;

	@ViewInject(id = R.id.iv_vips)
	private ImageView iv_vips;

	@ViewInject(id = R.id.tv_age)
	private TextView tvAge;

	@ViewInject(id = R.id.tv_info_city)
	private TextView tvCity;

	@ViewInject(id = R.id.tv_signature)
	private TextView tvSignature;

	@ViewInject(id = R.id.btn_send_message)
	private Button btn_send_message;

	@ViewInject(id = R.id.btn_refuse)
	private Button btn_refuse;

	@ViewInject(id = R.id.btn_call_phone)
	private Button btn_call_phone;

	@ViewInject(id = R.id.btn_set_blackuser)
	private Button btn_set_blackuser;

	@ViewInject(id = R.id.btn_delete_friend)
	private Button btn_delete_friend;

	private User user;
	private String username;

	// 0-添加、1-好友、2-待验证
	private static int type;
	private static final int ADD = 0;
	private static final int OTHER = 1;
	private static final int RECEIVER_ADD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		try {
			// Binds every @ViewInject field to its view by id; it has to follow setContentView
			// because the views come from that layout.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		initTopBarForLeft("详细资料");
		Intent intent = getIntent();
		// This local String shadows the static int field, which is why the branches below write it
		// through this.type.
		String type = intent.getStringExtra("from");
		username = intent.getStringExtra("username");
		// Without a "from" mode there is no way to pick buttons or find the user, so the screen
		// closes before any field is used.
		if (StringUtils.isEmpty(type)) {
			finish();
			return;
		}
		if (type.equals("other")) {// 设置该用户为好友
			this.type = Info3Activity.OTHER;
			btn_send_message.setText("发送信息");
			btn_delete_friend.setVisibility(View.VISIBLE);// 删除好友
			btn_call_phone.setVisibility(View.VISIBLE);
			btn_set_blackuser.setVisibility(View.VISIBLE);
			// Friends arrive with the user under the "com.andy.user" key, while every other mode
			// reads "user".
			user = (User) getIntent().getSerializableExtra("com.andy.user");
		} else if (type.equals("add")) {// 直接添加好友
			this.type = Info3Activity.ADD;
			user = (User) getIntent().getSerializableExtra("user");
			btn_send_message.setText("发送好友请求");
			btn_set_blackuser.setVisibility(View.INVISIBLE);// 加入黑名单
			btn_call_phone.setVisibility(View.GONE);// 拨打电话
		} else if (type.equals("receiver_add")) {// 等待接受好友验证
			this.type = Info3Activity.RECEIVER_ADD;
			btn_send_message.setText("同意添加");
			user = (User) getIntent().getSerializableExtra("user");
			btn_set_blackuser.setVisibility(View.INVISIBLE);
			btn_refuse.setVisibility(View.VISIBLE);
			btn_call_phone.setVisibility(View.GONE);
		} else if (type.equals("success_add")) {// 添加成功
			this.type = Info3Activity.OTHER;
			final ProgressDialog progress = new ProgressDialog(activity);
			progress.setMessage("正在读取...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();
			btn_delete_friend.setVisibility(View.VISIBLE);
			btn_send_message.setText("发送信息");
			btn_call_phone.setVisibility(View.VISIBLE);
			btn_set_blackuser.setVisibility(View.VISIBLE);
			user = (User) getIntent().getSerializableExtra("user");
			// Only accepts the invitation when the cached contact list, keyed by username, has no
			// entry for this user yet, so reopening the screen for an existing contact sends no
			// second acceptance.
			if (CustomApplication.getInstance()
					.getContactList()
					.get(user.getUsername()) == null) {
				try {
					BmobUserManager.getInstance(activity)
							.agreeAddContact(
									getBmobInvitation(user),
									new UpdateListener() {
										@Override
										public void onSuccess() {
											progress.dismiss();
											CustomApplication
													.getInstance()
													.getContactList()
													.putAll(CollectionUtils
															.list2map(BmobDB
																	.create(activity)
																	.getContactList()));
										}

										@Override
										public void onFailure(int errorCode,
												String msg) {
											progress.dismiss();
											showToast("添加失败: " + msg);
										}
									});
				} catch (Exception e) {
					progress.dismiss();
					showToast("添加失败: " + e.getMessage());
				}
			}
			// The dialog is also dismissed here, right after the request starts, so it can close
			// before the agreeAddContact callback arrives.
			progress.dismiss();
		} else if (type.equals("me")) {
			btn_send_message.setVisibility(View.GONE);
			btn_set_blackuser.setVisibility(View.GONE);
			btn_call_phone.setVisibility(View.GONE);
			user = (User) getIntent().getSerializableExtra("user");
		}
		getUserInfo();
		// The username is masked as its first three characters, "****", then everything from index
		// 7. For example, "13812345678" becomes "138****5678". A username shorter than 7
		// characters makes substring throw.
		setTvVlaue(
				new TextView[] { tvUsername, tvQsnumber },
				new String[] {
						MyUtils.getNick(
								activity,
								user,
								userManager
										.getCurrentUserObjectId()),
						user.getUsername().substring(0, 3) + "****"
								+ user.getUsername().substring(7) });
		// A sex of 0 shows the female icon and 1 the male icon; null or any other value leaves the
		// layout's default image.
		if (user.getUser_sex() != null) {
			if (user.getUser_sex() == 0) {
				ivUsersex.setImageResource(R.drawable.sex_woman);
			} else if (user.getUser_sex() == 1) {
				ivUsersex.setImageResource(R.drawable.sex_manle);
			}
		}
		CustomApplication.initVip(user, iv_vips);
		refreshAvatar(user.getAvatar());

		btn_send_message.setOnClickListener(this);
		btn_call_phone.setOnClickListener(this);
		btn_set_blackuser.setOnClickListener(this);
		btn_refuse.setOnClickListener(this);
		btn_delete_friend.setOnClickListener(this);

	}

	/**
	 * Refetches the user by objectId so age, signature and city reflect the server copy rather
	 * than the serialized extra. The birthday is parsed as yyyy-MM-dd. An age of -1 from
	 * MyUtils.getAge is shown as 0, and a missing birthday shows "未填写". The finally block removes
	 * the progress dialog whether parsing succeeds or throws.
	 */
	private void getUserInfo() {
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		BmobQuery<User> bmobQuery = new BmobQuery<User>();
		bmobQuery.getObject(activity, user.getObjectId(),
				new GetListener<User>() {
					@Override
					public void onSuccess(User user) {
						try {
							if (user.getUser_birthday() != null) {
								int age = MyUtils.getAge(simpleDateFormat
										.parse(user.getUser_birthday()));
								tvAge.setText(String.valueOf(age == -1 ? 0
										: age));
							} else {
								tvAge.setText("未填写");
							}
							setTvVlaue(
									new TextView[] { tvSignature, tvCity },
									new String[] {
											user.getUser_individuality_signature(),
											user.getUser_city() });
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							removeProgressDialog();
						}
					}

					@Override
					public void onFailure(int arg0, String arg1) {
						CustomApplication.getInstance().insertErrorMsg(arg0,
								arg1);
						removeProgressDialog();
					}
				});
	}

	/**
	 * Pairs each TextView with the string at the same index, writing "未填写" for null. uInfo must be
	 * at least as long as tv, or the loop throws.
	 */
	private void setTvVlaue(TextView[] tv, String[] uInfo) {
		for (int i = 0; i < tv.length; i++) {
			if (null != uInfo[i]) {
				tv[i].setText(uInfo[i]);
			} else {
				tv[i].setText("未填写");
			}
		}
	}

	// 设置头像
	private void refreshAvatar(final String avatar) {
		// An empty avatar URL falls back to the bundled default icon instead of asking ImageLoader
		// to load nothing.
		if (!StringUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, ivHead,
					ImageLoadOptions.getOptions());
		} else {
			this.ivHead.setImageResource(R.drawable.men_icon);
		}
		ivHead.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only a real avatar opens the viewer. It is passed as a one-element list, so
				// ImageViewActivity hides its position counter. zoom_enter here pairs with the
				// zoom_exit that ImageViewActivity plays on back.
				if (!StringUtils.isEmpty(avatar)) {
					ArrayList<String> urls = new ArrayList<>();
					urls.add(avatar);
					Intent intent = new Intent();
					intent.putStringArrayListExtra("urls", urls);
					intent.setClass(activity, ImageViewActivity.class);
					startDefaultActivity(intent);
					activity.overridePendingTransition(R.anim.zoom_enter, 0);
				}
			}
		});
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean fe = false;
		// Same back handling as the image viewer: consume the key and finish with the zoom_exit
		// animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			defaultFinish();
			overridePendingTransition(0, R.anim.zoom_exit);
			fe = true;
		} else {
			fe = super.onKeyDown(keyCode, event);
		}
		return fe;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_message:// 发送信息
			// What the main button does depends on the mode stored in initView. Friends get a chat
			// screen, "add" sends a request, and "receiver_add" accepts the pending one.
			if (this.type == Info3Activity.OTHER) {
				Intent message = new Intent(this, ChatActivity.class);
				message.putExtra("user", user);
				startActivity(message);
			} else if (this.type == Info3Activity.ADD) {
				addFriend(user);
			} else if (this.type == Info3Activity.RECEIVER_ADD) {
				agressAdd(btn_send_message, getBmobInvitation(user));
			}
			break;
		case R.id.btn_refuse:// 拒绝
			// Refusal only broadcasts the user on "cn.abel.action.broadcast" and closes; nothing
			// in this class contacts the server for it.
			Intent intent = new Intent();
			intent.setAction("cn.abel.action.broadcast");
			Bundle bundle = new Bundle();
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			sendBroadcast(intent);
			showToast("拒绝成功");
			finish();
			break;
		case R.id.btn_call_phone:// 拨打电话
			// The username doubles as the phone number dialled. ACTION_CALL places the call
			// directly rather than opening the dialer.
			Intent phone = new Intent(Intent.ACTION_CALL,
					Uri.parse(("tel:" + user.getUsername())));
			startActivity(phone);
			break;
		case R.id.btn_set_blackuser:// 加入黑名单
			showBlackDialog(user.getUsername());
			break;
		case R.id.btn_delete_friend:
			showDeleteDialog(user);
			break;
		}
	}

	// 广播通知删除好友请求记录
	private void deleteAddMsg() {
		// Tells listeners to drop the stored friend-request record once the request has been
		// accepted, then closes this screen.
		Intent intent = new Intent();
		intent.setAction("com.delete.add.msg");
		sendBroadcast(intent);
		showToast("同意成功");
		finish();
	}

	/**
	 * 删除联系人
	 */
	public void showDeleteDialog(final User user) {
		// Deletion happens only after confirmation; the dialog is dismissed first so it does not
		// stay above the progress dialog.
		showDialog2("删除联系人", "确定删除联系人吗?", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();
				deleteContact(user);
			}

		}, activity);
	}

	private void deleteContact(final User user) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在删除...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		// 删除好友
		userManager.deleteContact(user.getObjectId(), new UpdateListener() {
			@Override
			public void onSuccess() {
				showToast("删除成功");
				progress.dismiss();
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
				CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
				showToast("删除失败：" + arg1);
				progress.dismiss();
			}
		});
	}

	/**
	 * 根据用户生成好友请求：objectId,username,avatar,nick,time,status
	 */
	private BmobInvitation getBmobInvitation(User user) {
		// Rebuilds an invitation from the profile user, stamped with the current time and status
		// 0. agreeAddContact accepts it as if it were the received request.
		BmobInvitation msg = new BmobInvitation(user.getObjectId(),
				user.getUsername(), user.getAvatar(), MyUtils
						.getNick(activity, user,
								userManager.getCurrentUserObjectId()),
				TimeUtil.dateToLong(new Date()),
				0);
		return msg;
	}

	/**
	 * 同意添加好友
	 */
	private void agressAdd(final Button btn_add, final BmobInvitation msg) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在添加...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		// 同意添加好友
		try {
			BmobUserManager.getInstance(activity).agreeAddContact(msg,
					new UpdateListener() {
						@Override
						public void onSuccess() {
							if (null != user
									&& !StringUtils.isEmpty(user.getObjectId())
									&& !StringUtils.isEmpty(user
											.getInstallId())) {
								BmobChatManager
										.getInstance(activity)
										.sendJsonMessage(
												initPushData("adds_user"),
												user.getObjectId(),
												new PushListener() {

													@Override
													public void onSuccess() {
														progress.dismiss();
														btn_add.setText("已同意");
														btn_add.setEnabled(false);
														CustomApplication
																.getInstance()
																.getContactList()
																.putAll(CollectionUtils
																		.list2map(BmobDB
																				.create(activity)
																				.getContactList()));
														deleteAddMsg();
													}

													@Override
													public void onFailure(
															int arg0, String arg1) {
														progress.dismiss();
														showToast("系统异常");
														ShowLog("发送请求失败:"
																+ arg1);
													}
												});
							} else {
								// Without an objectId or installId the push step is skipped and
								// notifyFinish handles the rest.
								notifyFinish();
							}
						}

						@Override
						public void onFailure(int errorCode, String msg) {
							progress.dismiss();
							showToast("添加失败: " + msg);
						}
					});
		} catch (Exception e) {
			progress.dismiss();
			showToast("添加失败: " + e.getMessage());
		}
	}

	/**
	 * Wraps the current user in a one-element list under the given key and serializes it with
	 * Gson. With "add_user" this gives JSON shaped like {"add_user":[{...current user...}]}, which
	 * the receiving side reads by that key.
	 */
	private String initPushData(String user_page) {
		Map<String, Object> orders_user = new HashMap<>();
		List<User> users = new ArrayList<User>();
		User u = userManager.getCurrentUser(User.class);
		users.add(u);
		orders_user.put(user_page, users);
		return GsonUtils.parseObject2Gson(orders_user);
	}

	private void showBlackDialog(final String username) {
		showDialog2("加入黑名单", "确认加入黑名单吗?", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogBuilder.dismiss();
				final ProgressDialog progress = new ProgressDialog(activity);
				progress.setMessage("正在移除好友...");
				progress.setCanceledOnTouchOutside(false);
				progress.show();
				// 移入黑名单
				userManager.addBlack(username, new UpdateListener() {
					@Override
					public void onSuccess() {
						CustomApplication.getInstance().getContactList()
								.remove(username);
						showToast("黑名单添加成功!");
						progress.dismiss();
						finish();
					}

					@Override
					public void onFailure(int arg0, String arg1) {
						CustomApplication.getInstance().insertErrorMsg(arg0,
								arg1);
						showToast("黑名单添加失败!");
						progress.dismiss();
					}
				});
			}
		}, this);
	}

	/**
	 * 直接添加好友
	 * 
	 * @param user
	 */
	private void addFriend(final User user) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("正在添加...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		if (null != user
				&& !StringUtils.isEmpty(user.getObjectId())
				&& !StringUtils.isEmpty(user.getInstallId())) {
			// 发送tag请求
			BmobChatManager.getInstance(activity).sendTagMessage(
					"add", user.getObjectId(),
					new PushListener() {

						@Override
						public void onSuccess() {
							// 请求添加好友
							BmobChatManager
									.getInstance(activity)
									.sendJsonMessage(initPushData("add_user"),
											user.getObjectId(),
											new PushListener() {

												@Override
												public void onSuccess() {
													progress.dismiss();
													showToast("发送请求成功，等待对方验证!");
													finish();
												}

												@Override
												public void onFailure(int arg0,
														String arg1) {
													progress.dismiss();
													showToast("发送请求失败，请重新添加!");
													ShowLog("发送请求失败:" + arg1);
												}
											});
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							progress.dismiss();
							showToast("发送请求失败，请重新添加!");
							ShowLog("发送请求失败:" + arg1);
						}
					});
		} else {
			// A user lacking objectId or installId cannot receive pushes, so no request is
			// attempted.
			notifyFinish();
		}
	}

	public interface OnPictureClickListener {
		public void onPictureClick(int position);
	}

}
