/*
 * Shows one order and lets the user act on it, in one of three modes that initView picks from the
 * intent extras. With no extras it shows an empty placeholder. With a map of a user to an order
 * id, it loads that order and offers accept and reject buttons that push messages to that user.
 * With an order object, its state drives the handler, which applies the matching layout.
 * Completing (state 4) and cancelling (states 5 and 6) run as chains of server calls:
 * updateOrderState re-reads the order, switchManage resumes at the first step whose
 * CustomApplication error flag is still true, each step clears its flag on success, and
 * ComplateError offers a retry. Paying goes OnPayClick → checkWeek → checkUser → toPay, and
 * PayActivity's result opens the reward dialog before results return through returnData.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.fragment.MyOrderFragment;
import com.pelratro.qsb.receiver.ReleaseAlarmReceiver;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.view.DialogRewardNotify;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint({ "NewApi", "HandlerLeak", "SimpleDateFormat" })
public class ShowOrderActivity extends BaseActivity implements View.OnClickListener {

	// The annotated view fields below are bound by id in FinalActivity.initInjectedView, called
	// from onCreate, so they are null before that call.
	@ViewInject(id = R.id.user_receiver_count)
	private LinearLayout user_receiver_count;

	@ViewInject(id = R.id.tv_user_receiver_count)
	private TextView tv_user_receiver_count;

	@ViewInject(id = R.id.tv_recent_unread)
	private TextView tv_recent_unread;

	@ViewInject(id = R.id.ll_order_state_recever)
	private LinearLayout ll_order_state_recever;

	@ViewInject(id = R.id.ll_order_state_wait_recever)
	private LinearLayout ll_order_state_wait_recever;

	@ViewInject(id = R.id.tv_order_location)
	private TextView tv_order_location;

	// 设置ImageView
	@ViewInject(id = R.id.order_iv_headimg_fadan)
	private ImageView order_iv_headimg_fadan;

	@ViewInject(id = R.id.order_iv_headimg_jiedan)
	private ImageView order_iv_headimg_jiedan;

	@ViewInject(id = R.id.order_iv_fadan_sex)
	private ImageView order_iv_fadan_sex;

	@ViewInject(id = R.id.order_iv_jiedan_sex)
	private ImageView order_iv_jiedan_sex;

	@ViewInject(id = R.id.iv_send_message)
	private ImageView iv_send_message;

	@ViewInject(id = R.id.iv_call_phone)
	private ImageView iv_call_phone;

	@ViewInject(id = R.id.iv_count)
	private ImageView iv_count;

	@ViewInject(id = R.id.iv_jiangli)
	private ImageView iv_jiangli;

	// 设置TextView
	@ViewInject(id = R.id.order_tv_fadan_name)
	private TextView order_tv_fadan_name;

	@ViewInject(id = R.id.order_tv_jiedan_name)
	private TextView order_tv_jiedan_name;

	@ViewInject(id = R.id.order_tv_order_input_address)
	private TextView order_tv_order_input_address;

	@ViewInject(id = R.id.order_tv_order_input_time)
	private TextView order_tv_order_input_time;

	@ViewInject(id = R.id.order_tv_order_reward)
	private TextView order_tv_order_reward;

	@ViewInject(id = R.id.order_tv_order_input_benjin)
	private TextView order_tv_order_input_benjin;

	@ViewInject(id = R.id.order_tv_order_title)
	private TextView order_tv_order_title;

	@ViewInject(id = R.id.order_tv_order_input_money)
	private TextView order_tv_order_input_money;

	@ViewInject(id = R.id.order_tv_order_input_jiangli)
	private TextView order_tv_order_input_jiangli;

	@ViewInject(id = R.id.order_tv_details)
	private TextView order_tv_details;

	@ViewInject(id = R.id.order_rl_contactme)
	private LinearLayout order_rl_contactme;

	@ViewInject(id = R.id.order_ll_order_jiangli)
	private LinearLayout order_ll_order_jiangli;

	@ViewInject(id = R.id.tv_order_state_info)
	private TextView tv_order_state_info;

	// 设置Button
	@ViewInject(id = R.id.order_btn_submit)
	private Button order_btn_submit;

	@ViewInject(id = R.id.order_btn_esc)
	private Button order_btn_esc;

	@ViewInject(id = R.id.order_btn_esc1)
	private Button order_btn_esc1;

	@ViewInject(id = R.id.order_btn_finish)
	private Button order_btn_finish;

	@ViewInject(id = R.id.order_btn_pass)
	private Button order_btn_pass;

	@ViewInject(id = R.id.order_btn_complete)
	private Button order_btn_complete;

	@ViewInject(id = R.id.order_show_location)
	private Button order_show_location;

	// 设置布局
	@ViewInject(id = R.id.ll_my_order_info)
	private LinearLayout ll_my_order;

	@ViewInject(id = R.id.ll_my_order_empty)
	private LinearLayout ll_my_order_empty;

	@ViewInject(id = R.id.ll_finish)
	private LinearLayout ll_finish;

	@ViewInject(id = R.id.ll_reward)
	private LinearLayout ll_reward;

	// The order that every button handler acts on; only initOrderInfo assigns it, so it stays null
	// until an order has been shown, which the submit branch of onClick checks.
	private Order orderbean = null;
	// The other party: the key of the map entry in the map mode, or the "receive_user" extra in
	// the order mode; accept and reject pushes go to it, and accepting stores it as the order's
	// receive_user.
	private User receiver_user;
	// The receive_user included by setOrderInfo's query; when it is set, callPhone and sendMessage
	// prefer it over receiver_user.
	private User receiver_order_user;

	protected final static int RECEIVER_MSG = 0x1;
	protected final static int UNRECEIVER_MSG = 0x0;

	// Written on the background thread in initView before the state message is sent, so it is set
	// by the time the handler installs the pay and delete listeners that read it.
	private Order the_order;

	// Order id taken from the map entry in checkView and passed to setOrderInfo.
	private String order_id;

	// Both the daily publishing limit and the result limit of checkWeek's query; OnPayClick raises
	// it to 10 for level 1 and it keeps that value for the rest of this activity.
	private int ORDER_CHECK_COUNT = 5;

	// List position handed back by returnData; it stays -1 unless the order mode reads it from the
	// extras, where Bundle.getInt yields 0 if the key is missing.
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before injection so that the annotated ids can be found in it.
		setContentView(R.layout.activity_order);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	// Applies the layout for the order state that initView posts as msg.what: 1 waiting for a
	// taker, 2 in progress with the taker's panel, 3 unpaid with pay and delete buttons, 5 and 6
	// cancelled with a delete button; any other state leaves the layout unchanged. Because the
	// handler is created during construction on the main thread, these view updates run there.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				tv_order_state_info.setText("等待抢单");
				initTopBarForLeft("等待抢单");
				ll_finish.setVisibility(View.VISIBLE);
				// In the waiting state both buttons go to the onClick of activity, where the esc1
				// id asks to cancel with state 6 and the finish id closes the screen.
				order_btn_esc1.setOnClickListener((View.OnClickListener) activity);
				order_btn_finish
						.setOnClickListener((View.OnClickListener) activity);
				break;
			case 2:
				// Fills the taker panel only when a "receive_user" extra was passed; a null user
				// is ignored by initOtherData.
				initOtherData(receiver_user);
				tv_order_state_info.setText("任务执行中...");
				initTopBarForLeft("任务执行中");
				ll_order_state_recever.setVisibility(View.VISIBLE);
				break;
			case 3:
				tv_order_state_info.setText("订单未付款");
				initTopBarForLeft("订单未付款");
				order_rl_contactme.setVisibility(View.GONE);
				ll_finish.setVisibility(View.VISIBLE);
				order_btn_finish.setText("删除该订单");
				// In the unpaid state the finish button deletes the order and esc1 starts payment
				// through OnPayClick.
				order_btn_finish.setOnClickListener(new OnDeleteOrderClick());
				order_btn_esc1.setText("付款");
				order_btn_esc1.setOnClickListener(new OnPayClick());
				break;
			case 5:
			case 6:
				tv_order_state_info.setText("订单已经取消");
				initTopBarForLeft("订单已经取消");
				order_rl_contactme.setVisibility(View.GONE);
				order_btn_esc1.setVisibility(View.VISIBLE);
				order_btn_esc1.setText("删除该订单");
				ll_finish.setVisibility(View.VISIBLE);
				// For a cancelled order esc1 becomes the delete action, while the finish button
				// still only closes the screen.
				order_btn_esc1.setOnClickListener(new OnDeleteOrderClick());
				order_btn_finish.setOnClickListener((View.OnClickListener) activity);
				break;
			default:
				break;
			}
		};
	};

	// Decides whether today's publishing limit is used up. orders holds the ORDER_CHECK_COUNT
	// newest orders, newest first; the first one not created on the server's current day gives how
	// many were made today, and toPay receives the count still left. Example: limit 5, orders 0
	// and 1 from today and order 2 older → i is 2 → toPay(3). If every order is from today, the
	// limit dialog is shown instead.
	private void checkUser(final List<Order> orders) {
		Bmob.getServerTime(activity, new GetServerTimeListener() {

			@Override
			public void onSuccess(long time) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				// The loop reads ORDER_CHECK_COUNT entries, so it relies on checkWeek calling this
				// only when the result has exactly that many.
				for (int i = 0; i < ORDER_CHECK_COUNT; i++) {
					Date date = TimeUtil.stringToDate(
							orders.get(i).getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
					// The server time is in seconds, hence the multiplication by 1000 before it
					// becomes a Date; it is formatted as a day string to compare with each
					// creation date.
					String time1 = formatter.format(new Date(time * 1000L));
					if (!TimeUtil.isSameDay(date, time1)) {
						toPay(ORDER_CHECK_COUNT - i);
						return;
					}
				}
				// Reached only when every checked order was created today, so the publish button
				// text is changed and the VIP dialog offered; its button opens VipActivity and
				// closes this screen.
				dialog.dismiss();
				order_btn_esc1.setText("今日发布订单次数已用完");
				showDialog(
						"发布机会已用完",
						"每日只能发布"
								+ ORDER_CHECK_COUNT
								+ "次，（是否开通会员，享受无限制次数等特权服务）",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(activity,
										VipActivity.class));
								finish();
							}
						});
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
	}

	// Opens PayActivity with request code 0 for the_order. count is the number of publishes left
	// today, or -3 when no daily limit was checked (level 2, or fewer matching orders than the
	// limit).
	private void toPay(int count) {
		BmobQuery<DetailAccount> bmobQuery = new BmobQuery<>();
		bmobQuery.addWhereEqualTo("order", the_order.getObjectId());
		Bundle bundle = new Bundle();
		Intent intent = new Intent(activity, PayActivity.class);
		bundle.putSerializable("order", the_order);
		bundle.putString("type", "release_order");
		bundle.putInt("count", count);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	// Only request code 0 from toPay is handled. A null data intent leaves this screen open;
	// otherwise the reward dialog gets the returned "jiangli" (default 0) and "count" (default
	// -2), and this activity finishes.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (data != null) {
				Double jiangli = data.getDoubleExtra("jiangli", 0);
				int count = data.getIntExtra("count", -2);
				RewardDialog(jiangli, count);
				finish();
			}
			break;

		default:
			break;
		}
	}

	// Starts DialogRewardNotify with the reward amount and remaining count as extras, entering
	// with the zoom animation.
	private void RewardDialog(Double reward_money, int count) {
		Intent intent = new Intent();
		intent.setClass(activity, DialogRewardNotify.class);
		intent.putExtra("reward", reward_money);
		intent.putExtra("count", count);
		startDefaultActivity(intent);
		activity.overridePendingTransition(R.anim.zoom_enter, 0);
	}

	// Hands the new state and the list position back to the caller with result code 0, then closes
	// the screen.
	private void returnData(int type) {
		Intent it = new Intent();
		it.putExtra("state", type);
		it.putExtra("position", position);
		setResult(0, it);
		finish();
	}

	// Picks the mode from the extras: none → the empty placeholder; an "orderinfo" map → a request
	// for an order that is loaded by id; otherwise an "order" object whose state is sent to the
	// handler. The progress dialog shown first is closed by whichever path fills the screen.
	private void initView() {
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		dialog.show();
		iv_send_message.setOnClickListener(this);
		iv_call_phone.setOnClickListener(this);
		order_btn_submit.setOnClickListener(this);
		order_btn_pass.setOnClickListener(this);
		order_show_location.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		// Runs in every mode, so the publisher panel always shows the current user even when the
		// order is missing.
		initMyData();
		if (bundle == null) {
			initTopBarForLeft("未发单");
			OrderIsEmpty(true);
		} else {
			SerializableMap serializableMap = (SerializableMap) bundle
					.get("orderinfo");
			if (serializableMap != null) {  
				// 接单方查看
				OrderIsEmpty(false);
				ll_order_state_wait_recever.setVisibility(View.VISIBLE);
				checkView(serializableMap);
			} else {
				// 发单方查看
				Order order = (Order) bundle.getSerializable("order");
				receiver_user = (User) bundle
						.getSerializable("receive_user");
				position = bundle.getInt("position");
				if (order != null) {
					OrderIsEmpty(false);
					// The state message goes through the handler, so the state layout is applied
					// in a later main-thread pass, after initOrderInfo below has filled the order
					// fields.
					new Thread() {
						public void run() {
							the_order = order;
							Message msg = new Message();
							msg.what = order.getOrder_state();
							msg.obj = order;
							handler.sendMessage(msg);
						};
					}.start();
					initOrderInfo(order);
				}
			}
		}
	}

	// true shows the empty placeholder; false swaps in the order layout.
	private void OrderIsEmpty(boolean flag) {
		if (flag) {
			orderIsEmptyToVisbilityView();
		} else {
			ll_my_order_empty.setVisibility(View.GONE);
			ll_my_order.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 订单为空的时候隐藏某些控件
	 */
	private void orderIsEmptyToVisbilityView() {
		ll_my_order_empty.setVisibility(View.VISIBLE);
		ll_my_order.setVisibility(View.GONE);
		order_btn_esc1.setVisibility(View.GONE);
		ll_finish.setVisibility(View.VISIBLE);
		// With no order the finish button still works and only closes the screen; the progress
		// dialog from initView is closed here because no query follows.
		order_btn_finish
				.setOnClickListener((View.OnClickListener) ShowOrderActivity.this);
		dialog.dismiss();
	}

	/**
	 * 初始化自身信息
	 */
	private void initMyData() {
		// A missing current user is handled in setMyInfo by a dialog that closes this screen.
		User user = userManager.getCurrentUser(User.class);
		setMyInfo(user);
	}

	/** 设置我的信息 */
	private void setMyInfo(User user) {
		// A null current user is treated as a session taken over by another device; the dialog's
		// only button closes the screen.
		if (user == null) {
			showDialogs("提示", "您的账号已在其他设备上登录!", "确认",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		} else {
			setAvatar(user, order_iv_headimg_fadan);
			order_tv_fadan_name.setText(MyUtils.getNick(activity, user,
					userManager.getCurrentUserObjectId()));
			// A sex value of 0 selects the woman icon; any other value selects the man icon.
			setSex(user.getUser_sex() == 0, order_iv_fadan_sex);
		}
	}

	/**
	 * 初始化其他的data
	 */
	private void initOtherData(final User user) {
		// Does nothing for a null user, so the taker panel stays empty and the complete and cancel
		// buttons get no listener.
		if (user != null) {
			setAvatar(user, order_iv_headimg_jiedan);
			order_tv_jiedan_name.setText(MyUtils.getNick(activity, user,
					userManager.getCurrentUserObjectId()));
			setSex(user.getUser_sex() == 0, order_iv_jiedan_sex);
			// Unread chat count for this user from the local store; the badge is hidden when it is
			// zero.
			int num = BmobDB.create(activity).getUnreadCount(user.getObjectId());
			if (num > 0) {
				tv_recent_unread.setVisibility(View.VISIBLE);
				tv_recent_unread.setText(num + "");
			} else {
				tv_recent_unread.setVisibility(View.GONE);
			}

			// 设置距离
			String currentLat = CustomApplication.getInstance().getLatitude();
			String currentLong = CustomApplication.getInstance().getLongtitude();
			String X = user.getX();
			String Y = user.getY();
			if (StringUtils.isEmpty(X) || StringUtils.isEmpty(Y)
					|| StringUtils.isEmpty(currentLat)
					|| StringUtils.isEmpty(currentLong)) {
				tv_order_location.setVisibility(View.INVISIBLE);
			} else {
				tv_order_location.setVisibility(View.VISIBLE);
				double distance = AMapUtils.calculateLineDistance(
						new LatLng(Double.parseDouble(currentLat), Double
								.parseDouble(currentLong)), new LatLng(Double
								.parseDouble(X), Double.parseDouble(Y)));
				// Above 1000 m the distance is shown in km, cut (not rounded) to two decimals:
				// 2345.6 m → "2.3456" → "2.34". When the string has fewer than two decimals, as in
				// "1.5", substring throws and the string is shown as it is.
				if (distance > 1000) {
					String str = String.valueOf((double) distance / 1000);
					try {
						str = str.substring(0, str.indexOf(".") + 3);
					} catch (Exception e) {
					}
					tv_order_location.setText("距离" + str + " K M");
				} else {
					// Up to 1000 m the value is passed through MyUtils.get2Double and shown in
					// metres.
					String str = String.valueOf(MyUtils.get2Double(Double.valueOf(distance)));
					tv_order_location.setText("距离" + str + " M");
				}
			}
			order_btn_complete.setOnClickListener(this);
			order_btn_esc.setOnClickListener(this);
			// Tapping the taker's avatar hands that user to isFriends.
			order_iv_headimg_jiedan
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isFriends(user);
						}
					});
		}
	}

	/** 切换初始化订单信息（等待确定执行） */
	private void setOrderInfo(String order_id) {
		// Loads the order by objectId with receive_user included so that the person who took it
		// can be called or messaged; an empty result means the order was deleted. On success
		// initOrderInfo sets orderbean, which the accept and reject buttons need.
		BmobQuery<Order> bmobQuery = new BmobQuery<>();
		// 设置二级查询
		bmobQuery.include("receive_user");
		bmobQuery.addWhereEqualTo("objectId", order_id);
		bmobQuery.findObjects(activity, new FindListener<Order>() {

			@Override
			public void onError(int arg0, String arg1) {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(List<Order> orders) {
				if (orders.size() != 0) {
					Order order = orders.get(0);
					receiver_order_user = order.getReceive_user();
					showRewardTotal(order);
					tv_order_state_info.setText("你已被抢单");
					initTopBarForLeft("等待的确认...");
					initOrderInfo(order);
				} else {
					showToast("该订单已删除");
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 如果用户有奖励，则显示奖励
	 * 
	 * @param order
	 */
	private void showRewardTotal(Order order) {
		// The reward views are shown only for a non-null reward above 0; otherwise their
		// visibility is left as it is.
		if (order.getJiangli_money() != null && order.getJiangli_money() > 0) {
			order_ll_order_jiangli.setVisibility(View.VISIBLE);
			iv_jiangli.setVisibility(View.VISIBLE);
			order_tv_order_input_jiangli.setText("("
					+ order.getJiangli_money() + "元)");
		}
	}

	/**  初始化订单信息*/
	private void initOrderInfo(Order order) {
		// Records the order as orderbean for the button handlers, fills the fields, and closes the
		// progress dialog; a null principal is shown as 无.
		orderbean = order;
		order_tv_order_title.setText(order.getOrder_title());
		order_tv_details.setText(order.getOrder_description());
		order_tv_order_input_address.setText(order.getOrder_address());
		Double benjin = order.getOrder_benjin();
		if (benjin != null)
			order_tv_order_input_benjin.setText(benjin + "元");
		else
			order_tv_order_input_benjin.setText("无");
		order_tv_order_input_money.setText(order.getOrder_commission() + "元");
		showRewardTotal(order);
		dialog.dismiss();
	}

	/** 处理接单 */
	private void receiveOrder(final Order order) {
		// Before accepting, the order is re-read from the server, and only one still in state 1 is
		// taken; any other state cancels notification 2 and closes the screen as out of date. The
		// submit button is disabled while the request runs.
		dialog.show();
		dialog.setCancelable(false);
		order_btn_submit.setEnabled(false);
		if (order == null) {
			showToast("订单已接受过了");
			return;
		}
		BmobQuery<Order> bmobQuery = new BmobQuery<>();
		bmobQuery.getObject(activity, order.getObjectId(),
				new GetListener<Order>() {

					@Override
					public void onSuccess(Order order) {
						if (order.getOrder_state() == 1) {
							SuccessReceiveOrder(order);
						} else {
							NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
							manager.cancel(2);
							showToast("订单已过时");
							dialog.dismiss();
							finish();
						}
						order_btn_submit.setEnabled(true);
					}

					@Override
					public void onFailure(int code, String arg0) {
						showToast("网络异常...");
						dialog.dismiss();
						order_btn_submit.setEnabled(true);
					}
				});
	}

	/** 抢单成功 */
	private void SuccessReceiveOrder(final Order order) {
		// Sets receiver_user as taker, state 2 and the start time in yyyy-MM-dd HH:mm:ss, the
		// format the cancel countdown in onClick parses. The push is sent only after the update
		// succeeds; a failed update re-enables the button.
		order.setReceive_user(receiver_user);
		order.setOrder_state(2);
		order.setOrder_start_time(TimeUtil.getCurrentTime(
				"yyyy-MM-dd HH:mm:ss", new Date()));
		order.update(this, order.getObjectId(), new UpdateListener() {
			@Override
			public void onSuccess() {
				sendSubmitMsg(order);
			}

			@Override
			public void onFailure(int code, String msg) {
				order_btn_submit.setEnabled(true);
				dialog.dismiss();
				CustomApplication.getInstance().insertErrorMsg(code, msg);
				showToast("订单异常,请重试：");
			}
		});
	}

	/** 处理接单的提交消息，给对方发推送 */
	private void sendSubmitMsg(final Order order) {
		// A push needs a user with both an objectId and an installId; without them notifyFinish is
		// called and nothing is sent.
		if (receiver_user == null || order == null
				|| StringUtils.isEmpty(receiver_user.getObjectId())
				|| StringUtils.isEmpty(receiver_user.getInstallId())) {
			notifyFinish();
			return;
		}
		// initPushData puts the order's publisher, not receiver_user, in the user list;
		// receiver_user is only the push target.
		String json = initPushData("receiver_user",
				"receiver_order", order);
		manager.sendJsonMessage(json, receiver_user.getObjectId(),
				new PushListener() {
					@Override
					public void onSuccess() {
						// After the push, the shared taker list is cleared, the my-order mark set,
						// the order page broadcast, and notification 2 cancelled before the screen
						// closes.
						order_btn_submit.setText("接受成功");
						CustomApplication.reveive_user_list.clear();
						showToast("订单已接受");
						CustomApplication.getInstance().getSpUtil()
								.setMyOrderMark(true);
						sendBroadcast("order_manage_page");
						NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						manager.cancel(2);
						dialog.dismiss();
						finish();
					}

					@Override
					public void onFailure(int code, String msg) {
						order_btn_submit.setEnabled(true);
						CustomApplication.getInstance().insertErrorMsg(code,
								msg);
						dialog.dismiss();
						Log.e(TAG, msg);
						// The order is already stored as taken, so the push is offered again.
						showDialog("网络超时", "请尝试重新连接数据", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								dialog.show();
								sendSubmitMsg(order);
							}
						});
					}
				});
	}

	// Rejecting changes nothing on the server; it only pushes a "pass_user" message to
	// receiver_user. On failure the progress dialog closes and the screen stays open for another
	// try.
	private void passOrder(final Order order) {
		if (receiver_user == null
				|| StringUtils.isEmpty(receiver_user.getObjectId())
				|| StringUtils.isEmpty(receiver_user.getInstallId())) {
			notifyFinish();
			return;
		}
		String json = initPushData("pass_user", "receiver_order", order);
		manager.sendJsonMessage(json, receiver_user.getObjectId(),
				new PushListener() {
					@Override
					public void onSuccess() {
						CustomApplication.reveive_user_list.clear();
						showToast("拒绝成功");
						NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						manager.cancel(2);
						removeProgressDialog();
						finish();
					}

					@Override
					public void onFailure(int code, String msg) {
						CustomApplication.getInstance().insertErrorMsg(code,
								msg);
						removeProgressDialog();
						Log.e(TAG, msg);
					}
				});
	}

	/**
	 * 设置用户性别
	 */
	private void setSex(boolean sex, ImageView iv) {
		// true selects the woman icon, false the man icon.
		if (sex) {
			iv.setBackgroundResource(R.drawable.sex_woman);
		} else {
			iv.setBackgroundResource(R.drawable.sex_manle);
		}
	}

	/**
	 * 设置头像
	 */
	private void setAvatar(User user, ImageView iv) {
		// With an avatar URL, the current bitmap is cleared and ImageLoader loads the image into
		// the view; without one, the default icon is set as background.
		String avatar = user.getAvatar();
		if (!StringUtils.isEmpty(avatar)) {
			iv.setImageBitmap(null);
			ImageLoader.getInstance().displayImage(avatar, iv);
		} else {
			iv.setBackgroundResource(R.drawable.men_icon);
		}
	}

	/**
	 * 校验和显示数据
	 * */
	private void checkView(SerializableMap serializableMap) {
		// 获取订单中的receiver_user
		Map<User, String> userMap = serializableMap.getMap();
		// Every entry overwrites the previous one, so only the last entry the iterator returns is
		// used; the map is expected to hold a single user-to-order-id pair.
		Iterator<Map.Entry<User, String>> iterator = userMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<User, String> entry = iterator.next();
			receiver_user = entry.getKey();
			order_id = entry.getValue();
		}
		initOtherData(receiver_user);
		initReceiverCount(receiver_user);
		setOrderInfo(order_id);
	}

	/**
	 * 显示当前用户在这接单次数
	 * */
	private void initReceiverCount(User user) {
		// Counts the orders on the server whose receive_user is this user and shows 无 for none; a
		// query error leaves the label unchanged.
		user_receiver_count.setVisibility(View.VISIBLE);
		iv_count.setVisibility(View.VISIBLE);
		BmobQuery<Order> bmobQuery = new BmobQuery<>();
		bmobQuery.addWhereEqualTo("receive_user", user.getObjectId());
		bmobQuery.findObjects(activity, new FindListener<Order>() {

			@Override
			public void onError(int arg0, String arg1) {

			}

			@Override
			public void onSuccess(List<Order> orders) {
				if (orders.size() > 0)
					tv_user_receiver_count.setText(orders.size() + "次");
				else
					tv_user_receiver_count.setText("无");
			}
		});
	}

	// Builds the push JSON from a map of two one-element lists: user_page → [order.getUser()] and
	// order_page → [order]. Example: ("cancel_user", "cancel_order", o) gives a map of cancel_user
	// → [publisher of o] and cancel_order → [o].
	private String initPushData(String user_page, String order_page,
			Order order) {
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> users = new ArrayList<User>();
		users.add(order.getUser());
		List<Order> orders = new ArrayList<Order>();
		orders.add(order);
		orders_user.put(user_page, users);
		orders_user.put(order_page, orders);
		return GsonUtils.parseObject2Gson(orders_user);
	}

	/** 拨打电话 */
	private void callPhone() {
		// Prefers the receive_user loaded by setOrderInfo and falls back to receiver_user.
		if (receiver_order_user == null)
			callPhone(receiver_user);
		else
			callPhone(receiver_order_user);
	}

	// Uses the username as the number when no phone is stored. ACTION_CALL dials directly and
	// needs the CALL_PHONE permission.
	private void callPhone(User user) {
		Intent intent = null;
		if (!StringUtils.isEmpty(user.getUser_phone()))
			intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + user.getUser_phone()));
		else
			intent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + user.getUsername()));
		startActivity(intent);
	}

	/**
	 * 发送消息
	 * */
	private void sendMessage() {
		// Opens the chat with the same person callPhone would dial.
		Intent intent = new Intent(this, ChatActivity.class);
		if (receiver_order_user == null)
			intent.putExtra("user", receiver_user);
		else
			intent.putExtra("user", receiver_order_user);
		startActivity(intent);
	}

	/** 更新订单状态并通知接单方 */
	private void managerGameOrder(final int state) {
		// Reached from the submit button for states 8 and 7, which become 11 and 12. Writes
		// receiver_user and the new state, then pushes a finish message to the stored
		// receive_user; for 11 and 12 a successful push sets the completion mark, broadcasts and
		// closes. A failed update is only recorded with insertErrorMsg.
		orderbean.setReceive_user(receiver_user);
		orderbean.setOrder_state(state);
		orderbean.update(activity, new UpdateListener() {
			@Override
			public void onSuccess() {
				User user = orderbean.getReceive_user();
				if (user == null || StringUtils.isEmpty(user.getObjectId())
						|| StringUtils.isEmpty(user.getInstallId())) {
					notifyFinish();
					return;
				}
				if (state == 11 || state == 12) {
					String json = initPushData("finish_user", "finish_order",
							orderbean);
					manager.sendJsonMessage(json, user.getObjectId(),
							new PushListener() {
								@Override
								public void onSuccess() {
									CustomApplication.getInstance()
											.getSpUtil().setCompleteMark(true);
									MyOrderFragment.UPDATE = true;
									sendBroadcast("order_manage_page");
									finish();
								}

								@Override
								public void onFailure(int code, String msg) {
									CustomApplication.getInstance()
											.insertErrorMsg(code, msg);
									Log.e(TAG, msg);
								}
							});
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				CustomApplication.getInstance().insertErrorMsg(code, msg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_call_phone:
			// Both contact actions need a known other party; either of the two user fields is
			// enough.
			if ((receiver_user == null) && (receiver_order_user == null)) {
				showToast("请耐心等待他人抢单...");
			} else {
				callPhone();
			}
			break;
		case R.id.iv_send_message:
			if ((receiver_user == null) && (receiver_order_user == null)) {
				showToast("请耐心等待他人抢单...");
			} else {
				sendMessage();
			}
			break;
		case R.id.order_btn_submit:
			// 接单
			if (orderbean == null) {
				showToast("数据获取失败,请重新刷新数据");
				return;
			}

			// After confirmation, state 8 maps to 11, state 7 to 12, and every other state goes
			// through the normal accept path in receiveOrder.
			showDialog2("接受", "您确定接受吗?", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogBuilder.dismiss();
					// v is the dialog's confirm button; disabling it blocks a second tap while the
					// request runs.
					v.setEnabled(false);
					if (orderbean.getOrder_state() == 8) {
						managerGameOrder(11);
					} else if (orderbean.getOrder_state() == 7) {
						managerGameOrder(12);
					} else {
						receiveOrder(orderbean);
					}
				}
			}, activity);
			break;
		case R.id.order_btn_pass:
			// 拒绝
			showDialog2("拒绝", "防止骚扰，无情拒绝", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogBuilder.dismiss();
					if (orderbean != null) {
						showProgressDialog();
						passOrder(orderbean);
					}
				}
			}, activity);
			break;
		case R.id.order_show_location:
			Intent intent = new Intent(activity, LocationActivity.class);
			intent.putExtra("type", "recever_user_location");
			// Opens the map for receiver_user's location, identified by its objectId.
			intent.putExtra("userid", receiver_user.getObjectId());
			startActivity(intent);
			break;
		case R.id.order_btn_complete:
			showDialog2("订单已完成", "您确定订单已完成吗?", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					updateOrderState(4);
					dialogBuilder.dismiss();
				}
			}, activity);
			break;
		case R.id.order_btn_esc:
			// Cancelling is allowed once 30 minutes (time type 0) or 60 minutes (type 1) have
			// passed since the stored start time; l is the time in ms still left until then.
			Date order_start_date = TimeUtil.stringToDate(
					orderbean.getOrder_start_time(), "yyyy-MM-dd HH:mm:ss");
			Calendar calendar = Calendar.getInstance();
			if (orderbean.getOrder_timeType() == 0) {
				calendar.setTime(order_start_date);
				calendar.add(Calendar.MINUTE, 30);
			} else if (orderbean.getOrder_timeType() == 1) {
				calendar.setTime(order_start_date);
				calendar.add(Calendar.MINUTE, 60);
			}
			long l = calendar.getTime().getTime() - new Date().getTime();
			// 大于0，未到可取消时间；小于0，可以取消
			long day = l / (24 * 60 * 60 * 1000);
			long hour = (l / (60 * 60 * 1000) - day * 24);
			long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
			long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
			if (min > 0) {
				showToast(min + "分钟之后才能取消订单");
			} else if (min == 0 && s > 0) {
				showToast(s + "秒之后才能取消订单");
			} else if (min < 0) {
				showDialog2("取消订单", "您确定取消订单吗?", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBuilder.dismiss();
						v.setEnabled(false);
						// Cancelling with state 5 is sent only while the order is in progress
						// (state 2).
						if (orderbean.getOrder_state() == 2)
							updateOrderState(5);
					}
				}, activity);
			}
			break;
		case R.id.order_btn_esc1:
			// esc1 cancels with state 6 after confirmation, with no state check here.
			showDialog2("取消订单", "您确定取消订单吗?", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogBuilder.dismiss();
					v.setEnabled(false);
					updateOrderState(6);
				}
			}, activity);
			break;
		case R.id.order_btn_finish:
			finish();
			break;
		default:
			break;
		}
	}

	// Refund to the publisher on cancel and the balance after it, both set by EscOrderUpdateInfo;
	// switchManage passes these fields when it resumes a cancel at a later step, so they are 0.0
	// until EscOrderUpdateInfo has run in this activity.
	private double money;
	private double lastMoney;

	// Refund = commission + principal, each passed through get2Double, with a null principal
	// counted as 0. The new balance adds this to the tMoneyCount of the first record that
	// getBmobQuery returns for the current user, or to 0 with no records. Example: commission 5,
	// principal 20, balance 100 → money 25, lastMoney 125; updateOrder then applies the state.
	protected void EscOrderUpdateInfo(final int type, final Order order) {
		double order_commission = MyUtils.get2Double(order
				.getOrder_commission().doubleValue());
		double order_principal = MyUtils.get2Double(order.getOrder_benjin() != null ? order
				.getOrder_benjin().doubleValue() : 0.0);
		// 发单方需要支付的总金额
		money = MyUtils.get2Double(order_commission + order_principal);
		BmobQuery<DetailAccount> detailQuery = getBmobQuery(userManager
				.getCurrentUserObjectId());
		detailQuery.findObjects(activity, new FindListener<DetailAccount>() {

			@Override
			public void onSuccess(List<DetailAccount> bean) {
				Double balance;
				if (bean.size() == 0) {
					balance = 0.0;
				} else {
					balance = bean.get(0)
							.gettMoneyCount();
				}
				lastMoney = MyUtils.get2Double(balance
						+ money);
				NotificationManager manager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				manager.cancel(2);
				updateOrder(type, order, money, lastMoney);
			}

			@Override
			public void onError(int arg0, String arg1) {
				// The flag marks the order update as the failed step, so a retry through
				// switchManage restarts the cancel here.
				CustomApplication.CANCEL_ORDER_UPDATE_ORDER_ERROR = true;
				ComplateError(type);
			}
		});
	}

	// Sets the cancel state and is_collect_ok. After a successful update, type 5 first pushes to
	// the taker, which then saves the refund record; any other type broadcasts and saves the
	// refund record directly.
	private void updateOrder(final int type, final Order order,
			final double money, final double lastMoney) {
		order.setOrder_state(type);
		order.setIs_collect_ok(true);
		order.update(activity, new UpdateListener() {
			@Override
			public void onSuccess() {
				CustomApplication.CANCEL_ORDER_UPDATE_ORDER_ERROR = false;
				if (type == 5) {
					// 通知对方，订单取消了
					sendPush_EscOrder(type, order, money, lastMoney);
				} else {
					sendBroadcast("order_manage_page");
					createCancelOrderAccount(order, type, money, lastMoney);
				}
			}

			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.CANCEL_ORDER_UPDATE_ORDER_ERROR = true;
				ComplateError(type);
			}
		});
	}

	private void createCancelOrderAccount(final Order order, final int type,
			final double money, final double lastMoney) {
		// Saves a return_money record for the publisher with the refund as tMoney and the new
		// balance as tMoneyCount. On success it cancels the release alarm and sets all three
		// cancel flags back to true so the next cancel starts from the order update, then returns
		// state 10 to the caller.
		DetailAccount account = new DetailAccount();
		account.setUser(order.getUser());
		account.setReturn_money(true);
		account.settMoney(money);
		account.settMoneyCount(lastMoney);
		account.save(activity, new SaveListener() {

			@Override
			public void onSuccess() {
				CustomApplication.getInstance().getSpUtil().setMyOrderMark(true);
				// 取消定时
				cancelTimeOut(order);
				showToast("取消成功");
				CustomApplication.CANCEL_ORDER_PUSH_ERROR = true;
				CustomApplication.CANCEL_ORDER_SAVE_DETAIL_ERROR = true;
				CustomApplication.CANCEL_ORDER_UPDATE_ORDER_ERROR = true;
				returnData(10);
				if (!activity.isFinishing() && dialog.isShowing())
					dialog.dismiss();
			}

			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.CANCEL_ORDER_SAVE_DETAIL_ERROR = true;
				ComplateError(type);
			}
		});
	}

	private void getOrderInfo(final int state) {
		// Re-reads the order with user and receive_user included, so each later step works on the
		// server's current state and has the ids needed for pushes and records.
		BmobQuery<Order> bmobQuery = new BmobQuery<>();
		bmobQuery.include("user,receive_user");// 添加user的级联查询
		bmobQuery.getObject(activity, orderbean.getObjectId(),
				new GetListener<Order>() {

					@Override
					public void onSuccess(Order order) {
						switchManage(state, order);
					}

					@Override
					public void onFailure(int code, String arg0) {
						dialog.dismiss();
						showToast("网路超时,请检查网络");
					}
				});
	}

	// Resumes a chain at the first step whose flag is true. Complete (4): detail records → order
	// update → push. Cancel (5): order update → push → refund record. Cancel (6): order update →
	// refund record. Each step clears its own flag on success, and completeOrder and
	// createCancelOrderAccount set all flags back to true at the end.
	private void switchManage(int state, Order order) {
		switch (state) {
		case 4:
			if (CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR)
				initDetaiAccouts(order, order.getJiangli_money());
			else if (CustomApplication.COMPLATE_ORDER_UPDATE_ORDER_ERROR)
				upadteOrder(4, order);
			else if (CustomApplication.COMPLATE_ORDER_PUSH_ERROR) {
				sendPushComplateOrderMsg(order);
			}
			break;
		case 5:
			if (CustomApplication.CANCEL_ORDER_UPDATE_ORDER_ERROR)
				EscOrderUpdateInfo(state, order);
			else if (CustomApplication.CANCEL_ORDER_PUSH_ERROR) {
				sendPush_EscOrder(state, order, money, lastMoney);
			} else if (CustomApplication.CANCEL_ORDER_SAVE_DETAIL_ERROR)
				createCancelOrderAccount(order, state, money, lastMoney);
			break;
		case 6:
			if (CustomApplication.CANCEL_ORDER_UPDATE_ORDER_ERROR)
				EscOrderUpdateInfo(state, order);
			else if (CustomApplication.CANCEL_ORDER_SAVE_DETAIL_ERROR) {
				createCancelOrderAccount(order, state, money, lastMoney);
			}
			break;
		}
	}

	/** 1更新订单信息 */
	private void upadteOrder(final int state, final Order order) {
		// Moves only an order that is still in state 2 and has a taker; because the order was just
		// re-read by getOrderInfo, a retry after completion already reached the server lands in
		// the else branch, which closes the screen.
		if (order.getOrder_state() == 2
				&& order.getReceive_user() != null) {
			order.setOrder_state(state);
			order.update(activity, new UpdateListener() {
				@Override
				public void onSuccess() {
					CustomApplication.COMPLATE_ORDER_UPDATE_ORDER_ERROR = false;
					sendPushComplateOrderMsg(order);
				}

				@Override
				public void onFailure(int code, String arg0) {
					CustomApplication.COMPLATE_ORDER_UPDATE_ORDER_ERROR = true;
					ComplateError(4);
				}
			});
		} else {
			showToast("订单已经完成过了");
			if (!activity.isFinishing() && dialog.isShowing())
				dialog.dismiss();
			finish();
		}
	}

	/**
	 * 订单取消的时候通知对方取消订单
	 */
	private void sendPush_EscOrder(final int type, final Order order,
			final double money, final double lastMoney) {
		// Missing taker ids count as a failed push: the flag is set and the retry dialog shown, so
		// the refund record is not saved until the push succeeds.
		User user = order.getReceive_user();
		if (user == null || StringUtils.isEmpty(user.getObjectId())
				|| StringUtils.isEmpty(user.getInstallId())) {
			CustomApplication.CANCEL_ORDER_PUSH_ERROR = true;
			ComplateError(type);
			return;
		}
		String json = initPushData("cancel_user", "cancel_order", order);
		manager.sendJsonMessage(json, user.getObjectId(), new PushListener() {

			@Override
			public void onSuccess() {
				CustomApplication.CANCEL_ORDER_PUSH_ERROR = false;
				createCancelOrderAccount(order, type, money, lastMoney);

			}

			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.CANCEL_ORDER_PUSH_ERROR = true;
				ComplateError(type);
			}
		});
	}

	// Same rule for completion: without both ids the push step is marked failed; a successful push
	// finishes the chain through completeOrder.
	private void sendPushComplateOrderMsg(final Order order) {
		User user = order.getReceive_user();
		if (user == null || StringUtils.isEmpty(user.getObjectId())
				|| StringUtils.isEmpty(user.getInstallId())) {
			CustomApplication.COMPLATE_ORDER_PUSH_ERROR = true;
			ComplateError(4);
			return;
		}
		String json = initPushData("finish_user", "finish_order", order);
		manager.sendJsonMessage(json, user.getObjectId(), new PushListener() {

			@Override
			public void onSuccess() {
				CustomApplication.COMPLATE_ORDER_PUSH_ERROR = false;
				completeOrder();

			}

			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.COMPLATE_ORDER_PUSH_ERROR = true;
				ComplateError(4);
			}
		});
	}

	/** 2 初始化明细表 */
	private DetailAccount dA_JIEDAN1, dA_JIEDAN2;

	// Builds the balance records for completion, kept in dA_JIEDAN1 (the taker's order income) and
	// dA_JIEDAN2 (a fixed 2.00 bonus), both recreated on each call. The call is skipped with a
	// toast when the server copy is already in state 4. With a reward, the publisher record's
	// total is their balance + JL_NUM (50 + 3 → 53) and jiangLiCreateDa batch-saves all three
	// records; without one, only the taker's income record is saved.
	private void initDetaiAccouts(final Order order, final Double JL_NUM) {
		final List<BmobObject> DA_LIST = new LinkedList<>();
		dA_JIEDAN1 = new DetailAccount();
		dA_JIEDAN2 = new DetailAccount();
		final User fd_user = userManager.getCurrentUser(User.class);
		final User jd_user = order.getReceive_user();
		if (order.getOrder_state() != 4) {
			BmobQuery<DetailAccount> queryFandan = getBmobQuery(userManager
					.getCurrentUserObjectId());
			queryFandan.findObjects(activity, new FindListener<DetailAccount>() {
				@Override
				public void onSuccess(List<DetailAccount> accounts) {
					DetailAccount DA_FANDAN = new DetailAccount();
					Double money;
					if (accounts.size() == 0) {
						money = 0.0;
					} else {
						money = accounts.get(0).gettMoneyCount();
					}
					Double FD_MONEY = MyUtils.get2Double((money + (JL_NUM != null ? JL_NUM : 0.0)));
					DA_FANDAN.setJiangli(true);
					DA_FANDAN.settJiangli(JL_NUM);
					DA_FANDAN.setRelease_order_jl(true);
					DA_FANDAN = getDetailAccount(DA_FANDAN, fd_user, FD_MONEY,
							JL_NUM, order);
					DA_LIST.add(DA_FANDAN);
					// JL_NUM is unboxed for the comparison with 0.00, which the null check before
					// it allows.
					if (null != JL_NUM && JL_NUM != 0.00) {// 如果该订单有奖励
						jiangLiCreateDa(order, DA_LIST, jd_user, FD_MONEY);
					} else {// 否，则新建明细表
						unJiangliCreateDa(order, jd_user);
					}
				}

				@Override
				public void onError(int code, String arg0) {
					CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR = true;
					ComplateError(4);
				}
			});
		} else {
			showToast("该订单已经完成");
		}
	}

	private void jiangLiCreateDa(final Order order,
			final List<BmobObject> DA_LIST, final User jd_user,
			final Double FD_MONEY) {
		dA_JIEDAN1.setIncome(true);
		// Taker income = commission × 0.9f + principal, with the principal passed through in full.
		// Example: commission 10 and principal 20 give just under 29 because of the float factor,
		// before get2Double is applied.
		final Double tMoney = MyUtils.get2Double(((order.getOrder_commission() * 0.9f) + (order
				.getOrder_benjin() != null ? order.getOrder_benjin() : 0.0)));
		BmobQuery<DetailAccount> queryJiedan = getBmobQuery(jd_user
				.getObjectId());
		queryJiedan.findObjects(activity, new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(List<DetailAccount> bean) {
				Double money;
				if (bean.size() == 0) {
					money = 0.0;
				} else {
					money = bean.get(0).gettMoneyCount();
				}
				Double tMoneyCount = MyUtils.get2Double(money + tMoney);
				dA_JIEDAN1 = getDetailAccount(dA_JIEDAN1,
						order.getReceive_user(), tMoneyCount, tMoney, order);
				DA_LIST.add(dA_JIEDAN1);
				// The bonus record adds 2.00 on top of the income total, so with a taker balance
				// of 40 and income 29 the totals are 69 and then 71.
				Double JD_LAST_MONEY = MyUtils.get2Double(tMoneyCount + 2.00);
				dA_JIEDAN2.setJiangli(true);
				dA_JIEDAN2.settJiangli(2.00);
				dA_JIEDAN2 = getDetailAccount(dA_JIEDAN2,
						order.getReceive_user(), JD_LAST_MONEY, 2.00, order);
				DA_LIST.add(dA_JIEDAN2);
				saveDetaiAccouts(DA_LIST, FD_MONEY, JD_LAST_MONEY, order);
			}

			@Override
			public void onError(int code, String arg0) {
				ComplateError(4);
			}
		});
	}

	private void unJiangliCreateDa(final Order order, final User jd_user) {
		dA_JIEDAN1.setIncome(true);
		// Same income formula as jiangLiCreateDa, but only this one record is saved, through
		// SaveDA_unJL.
		final Double tMoney = MyUtils.get2Double(((order.getOrder_commission() * 0.9f) + (order
				.getOrder_benjin() != null ? order.getOrder_benjin() : 0.0)));
		BmobQuery<DetailAccount> queryJiedan = getBmobQuery(jd_user
				.getObjectId());
		queryJiedan.findObjects(activity, new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(List<DetailAccount> bean) {
				Double money;
				if (bean.size() == 0) {
					money = 0.0;
				} else {
					money = bean.get(0).gettMoneyCount();
				}
				Double tMoneyCount = MyUtils.get2Double(money + tMoney);
				dA_JIEDAN1 = getDetailAccount(dA_JIEDAN1,
						order.getReceive_user(), tMoneyCount, tMoney, order);
				SaveDA_unJL(dA_JIEDAN1, tMoneyCount, order);
			}

			@Override
			public void onError(int code, String arg0) {
				ComplateError(4);
			}
		});
	}

	private void SaveDA_unJL(DetailAccount DA_JIEDAN, Double JD_Balance,
			final Order order) {
		// After the single record is saved, the order is marked collected and moved to state 4 by
		// upadteOrder.
		DA_JIEDAN.save(activity, new SaveListener() {
			@Override
			public void onSuccess() {
				CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR = false;
				order.setIs_collect_ok(true);
				upadteOrder(4, order);
			}

			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR = true;
				ComplateError(4);
			}
		});
	}

	private DetailAccount getDetailAccount(DetailAccount temp, User user,
			Double tMoneyCount, Double tMoney, Order order) {
		// Fills the given record in place and returns the same object, so the fields holding the
		// taker records keep their earlier setIncome or setJiangli values.
		temp.setUser(user);
		temp.settMoneyCount(tMoneyCount);
		temp.settMoney(tMoney);
		temp.setOrder(order);
		return temp;
	}

	/** 3 初始化明细表 */
	private void saveDetaiAccouts(List<BmobObject> ls, Double FD_balance,
			Double JD_balance, final Order order) {
		// All records go in one insertBatch call; only after it succeeds is the order marked
		// collected and moved to state 4.
		new BmobObject().insertBatch(activity, ls, new SaveListener() {
			@Override
			public void onSuccess() {
				CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR = false;
				order.setIs_collect_ok(true);
				upadteOrder(4, order);
			}

			@Override
			public void onFailure(int code, String arg0) {
				CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR = true;
				ComplateError(4);
			}
		});
	}

	private void ComplateError(final int type) {
		// Retry entry for both chains: the dialog's button calls updateOrderState with the same
		// type, which re-reads the order and resumes in switchManage at the step whose flag is
		// still true.
		if (!activity.isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
		showPayDialogs("提示", "网络不给力，请重试..", "重试",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateOrderState(type);
					}
				});
	}

	/** 调用完成订单，认证身份订单安全性 */
	private void updateOrderState(final int state) {
		// The progress dialog is made non-cancelable while the chain runs; it is dismissed by the
		// chain's last step or by ComplateError.
		dialog.show();
		dialog.setCancelable(false);
		getOrderInfo(state);
	}

	private void completeOrder() {
		// Last step of completion: it sets the marks and broadcast, returns state 10, and sets all
		// three completion flags back to true so the next completion starts with the detail
		// records.
		CustomApplication.getInstance()
				.getSpUtil().setCompleteMark(true);
		MyOrderFragment.UPDATE = true;
		sendBroadcast("order_manage_page");
		showToast("订单已完成");
		returnData(10);
		CustomApplication.COMPLATE_ORDER_PUSH_ERROR = true;
		CustomApplication.COMPLATE_ORDER_SAVE_DETAIL_ERROR = true;
		CustomApplication.COMPLATE_ORDER_UPDATE_ORDER_ERROR = true;
		if (!activity.isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 取消定时
	 * */
	private void cancelTimeOut(Order order) {
		// The request code is the order's creation time in milliseconds, truncated to int.
		// AlarmManager.cancel removes only an alarm whose PendingIntent matches this one, with the
		// same receiver intent and the same request code.
		long code = TimeUtil.stringToLong(order.getCreatedAt(),
				"yyyy-MM-dd HH:mm:ss");
		Intent intent = new Intent(activity, ReleaseAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(activity, (int) code,
				intent, 0);
		AlarmManager alarm = (AlarmManager) activity
				.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pi);
	}

	/** 付款 */
	class OnPayClick implements View.OnClickListener {
		/**
		 * Chooses the limit from the current user's level: null or an unlisted level checks with
		 * the current limit, level 1 raises it to 10 and then checks, and level 2 pays at once
		 * with count -3.
		 */
		@Override
		public void onClick(View v) {
			Integer level = userManager.getCurrentUser(User.class)
					.getUser_lever();
			if (level == null) {
				checkWeek();
				return;
			}
			switch (level.intValue()) {
			default:
				checkWeek();
				break;
			case 1:
				ORDER_CHECK_COUNT = 10;
				checkWeek();
				break;
			case 2:
				toPay(-3);
				break;
			}
		}

		/**
		 * Fetches up to ORDER_CHECK_COUNT of the user's newest orders, with only createdAt and
		 * excluding states 3 and 6. With fewer than the limit the limit cannot be reached today,
		 * so payment opens with -3; with exactly the limit, checkUser counts how many were created
		 * today.
		 */
		private void checkWeek() {
			BmobQuery<Order> bmobQuery = new BmobQuery<>();
			bmobQuery.addQueryKeys("createdAt");
			bmobQuery.order("-createdAt");
			bmobQuery.setLimit(ORDER_CHECK_COUNT);
			Integer[] state = { 3, 6 };
			bmobQuery
					.addWhereNotContainedIn("order_state", Arrays.asList(state));
			bmobQuery.addWhereEqualTo("user",
					userManager.getCurrentUserObjectId());
			bmobQuery.findObjects(activity, new FindListener<Order>() {

				@Override
				public void onError(int arg0, String arg1) {
				}

				@Override
				public void onSuccess(List<Order> orders) {
					if (orders.size() == ORDER_CHECK_COUNT) {
						checkUser(orders);
					} else
						toPay(-3);
				}
			});
		}
	}

	// Deleting sets the_order's state to 10 rather than removing the object; on success the caller
	// receives state 10 and the screen closes, and a failure only shows a toast.
	class OnDeleteOrderClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showDialog2("删除已取消过的订单", "您确定删除订单吗?",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogBuilder.dismiss();
							the_order.setOrder_state(10);
							the_order.update(activity, new UpdateListener() {
								@Override
								public void onSuccess() {
									showToast("删除成功");
									returnData(10);
								}

								@Override
								public void onFailure(int arg0, String arg1) {
									showToast("删除失败");
								}
							});
						}
					}, activity);
		}
	}
}
