/*
 * Shows the poster, details and deadline countdown of an order the current user has taken, with
 * buttons to navigate, call and chat. The order arrives either as a serialized Order under
 * "order", shown at once, or as an "orderinfo" map of poster to order id, which is fetched from
 * Bmob; both paths end in initOrderInfo. initOrderInfo makes sure the reward rules are loaded and
 * fills the texts. order_time then works out the time left, sets a wake-up alarm for
 * ReceiverAlarmReceiver and stores minutes and seconds in the static fields. initTime starts a
 * Timer whose ticks go through handler, which counts down and redraws timeView, and onDestroy
 * stops it.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.receiver.ReceiverAlarmReceiver;
import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 有订单情况下 默认的地图导航地址
 */
@SuppressLint("HandlerLeak") public class BindingOrderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * minute and second are static, so every instance of this screen shares them; -1 in both means
	 * unset, which initTime turns into 30 minutes, and onDestroy puts them back to -1 so a later
	 * screen does not inherit an old countdown.
	 */
	static int second = -1;
	static int minute = -1;
	
	@ViewInject(id = R.id.binding_user_head_icon) private ImageView binding_user_head_icon;
	@ViewInject(id = R.id.binding_user_nick) private BrandTextView binding_user_nick;
	@ViewInject(id = R.id.binding_user_sex) private ImageView binding_user_sex;
	@ViewInject(id = R.id.binding_user_individuality_signature) private BrandTextView binding_user_individuality_signature;
	@ViewInject(id = R.id.iv_vips) private ImageView iv_vips;

	@ViewInject(id = R.id.binding_order_title) private BrandTextView binding_order_title;
	@ViewInject(id = R.id.binding_order_description) private BrandTextView binding_order_description;
	@ViewInject(id = R.id.binding_order_address) private BrandTextView binding_order_address;
	@ViewInject(id = R.id.binding_order_commission) private BrandTextView binding_order_commission;
	@ViewInject(id = R.id.btn_location_notify) private Button btn_location_notify;
	@ViewInject(id=R.id.btn_esc) private Button btn_esc;
	@ViewInject(id = R.id.iv_call_phone) private ImageView iv_call_phone;
	@ViewInject(id = R.id.iv_send_message) private ImageView iv_send_message;
	
	@ViewInject(id = R.id.order_ll_order_jiangli) private LinearLayout order_ll_order_jiangli;
	@ViewInject(id = R.id.order_tv_order_input_jiangli) private BrandTextView order_tv_order_input_jiangli;
	@ViewInject(id = R.id.view_jiangli) private View view_jiangli;
	
	@ViewInject(id = R.id.order_tv_order_input_benjin) private BrandTextView order_tv_order_input_benjin;

	@ViewInject(id = R.id.tv_time_time) BrandTextView timeView;
	
	@ViewInject(id = R.id.order_tv_order_reward) private BrandTextView order_tv_order_reward;
	@ViewInject(id = R.id.ll_reward) private LinearLayout ll_reward;
	/**
	 * user and order_id are filled by checkView from the "orderinfo" map; orders is the order on
	 * screen, and the call, message and map buttons read it, so they need it set first.
	 */
	private User user;
	private String order_id;
	private Order orders;
	
	/**
	 * Key under which orders is handed to NaviStartActivity by the map button.
	 */
	public static final String SER_KEY = "com.order_location";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_order);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	/**
	 * initTime cancels any earlier timer before making a new one, so only one ticks at a time; the
	 * timeout branch of handler and onDestroy both stop it.
	 */
	Timer timer;
	
	TimerTask timerTask;
	
	@SuppressLint("NewApi") private void setAvatar(User user, ImageView iv_head) {
		String user_avatar = user.getAvatar();
		if (!StringUtils.isEmpty(user_avatar)) { // 加载头像
			iv_head.setImageBitmap(null);
			ImageLoaderUtil.displayImage(user_avatar, iv_head);
		} else { // 显示默认头像
			iv_head.setImageBitmap(null);
			iv_head.setBackgroundResource(R.drawable.umeng_socialize_default_avatar);
		}
	}

	private void setSex(boolean isFemale, ImageView iv_sex) {
		if (isFemale) {
			iv_sex.setBackgroundResource(R.drawable.nv);
		} else {
			iv_sex.setBackgroundResource(R.drawable.nan);
		}
	}

	/**
	 * A null user, as checkView passes when the map holds none, shows a dialog whose button closes
	 * the screen instead of filling the poster's fields.
	 */
	private void initData(User user){
		if(user!=null){
			setAvatar(user, binding_user_head_icon);
			binding_user_nick.setText(MyUtils.getNick(activity, user,userManager.getCurrentUserObjectId()));
			// user_sex 0 passes true and picks R.drawable.nv; any other value picks
			// R.drawable.nan.
			setSex(user.getUser_sex() == 0 ? true : false,binding_user_sex);
			binding_user_individuality_signature.setText(user.getUser_individuality_signature());
			CustomApplication.initVip(user, iv_vips);// 用户徽章
		}else{
			showDialogs("提示", "网络不给力", "关闭", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}
	
	/**
	 * When CustomApplication.rewardLimitation is absent, this fetches it and calls itself again,
	 * so the texts, the countdown and the dismissal of the loading dialog all wait for that round
	 * trip.
	 */
	private void initOrderInfo(final Order order){
		if (CustomApplication.rewardLimitation == null) {
			// 奖励规则未加载时（如从通知直接打开）先向服务器取，再显示订单
			new BmobQuery<RewardLimitation>().findObjects(activity, new FindListener<RewardLimitation>() {
				@Override
				public void onSuccess(List<RewardLimitation> list) {
					CustomApplication.rewardLimitation = list.get(0);
					initOrderInfo(order);
				}

				@Override
				public void onError(int code, String msg) {
					dialog.dismiss();
					showToast("网络异常");
				}
			});
			return;
		}
		binding_order_title.setText(order.getOrder_title());				// 订单标题
		binding_order_description.setText(order.getOrder_description());	// 订单描述
		binding_order_address.setText(order.getOrder_address());			// 订单地址
		binding_order_commission.setText(order.getOrder_commission() + "元");// 订单佣金
		// benjin is a boxed Double, so an order without it shows "无" instead of failing on
		// unboxing.
		Double benjin = order.getOrder_benjin();
		if (benjin != null) {
			order_tv_order_input_benjin.setText(benjin + "元");
		} else {
			order_tv_order_input_benjin.setText("无");
		}
		order_time(order);
		if (!CustomApplication.rewardLimitation.isB_RecipientAward()) {
			view_jiangli.setVisibility(View.GONE);
			order_ll_order_jiangli.setVisibility(View.GONE);
		} else {
			// The reward is commission times ratio; for example, commission 10 and ratio 0.1 give
			// 1.0 before get2Double formats it.
			order_tv_order_input_jiangli.setText("("
					+ MyUtils.get2Double(order.getOrder_commission() * CustomApplication.rewardLimitation.getD_RecipientAwardRatio()) + "牵手币"
					+ ")");
		}
		// Clears the notification posted under id 2 and dismisses the loading dialog that initView
		// showed.
		NotificationManager notification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification.cancel(2);
		
		dialog.dismiss();
	}
	
	/**
	 * include("user") makes the order come back with its user filled in. If the result is null,
	 * orders keeps its earlier value; if the query fails, the screen closes.
	 */
	protected void setOrderInfo(String order_id) {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		bmobQuery.include("user");
		bmobQuery.getObject(activity, order_id, new GetListener<Order>() {

			@Override
			public void onSuccess(final Order order) {
				if (order != null) {
					initOrderInfo(order);
					orders = order;
				}
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				dialog.dismiss();
				showToast("网络异常");
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Stops the per-second ticks so handler no longer posts updates after the screen is gone.
		if(timerTask!=null){
			timerTask=null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;	
		}
		minute = -1;
		second = -1;
		super.onDestroy();
	}
	
	
	/**
	 * The deadline is the start time plus 30 minutes for timeType 0 or 60 for timeType 1, and
	 * state 5 shows the cancelled text with no timer. Any other timeType leaves calendar at the
	 * current time, so the time left is about zero and the countdown stays at 0.
	 */
	private void order_time(Order order){
		Date order_last_date = TimeUtil.stringToDate(order.getOrder_start_time(), "yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		if (order.getOrder_state()==5) {
			timeView.setText("已被取消订单");
		} else {
			if(order.getOrder_timeType()==0){
				calendar.setTime(order_last_date);
				calendar.add(Calendar.MINUTE, 30);
			}else if(order.getOrder_timeType()==1){
				calendar.setTime(order_last_date);
				calendar.add(Calendar.MINUTE, 60);
			}
			// The whole remaining time is kept as minutes and seconds, e.g. 75 min left gives
			// min = 75.
			long l = calendar.getTime().getTime() - new Date().getTime();
			// The alarm is set only while the deadline lies ahead. Its request code comes from the
			// order's objectId, and AlarmManager.set replaces an alarm with an equal
			// PendingIntent, so reopening the same order moves that alarm instead of adding one,
			// while FLAG_UPDATE_CURRENT refreshes the order extra.
			if (l > 0) { // 到时由 ReceiverAlarmReceiver 提醒（TimeOutActivity）
				PendingIntent alarm = PendingIntent.getBroadcast(activity, order.getObjectId().hashCode(),
						new Intent(activity, ReceiverAlarmReceiver.class).putExtra("order", order), PendingIntent.FLAG_UPDATE_CURRENT);
				((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarm);
			}
			// Example: start 10:00, timeType 0, now 10:05:20 gives l = 1,480,000 ms, so min = 24
			// and sec = 40. Past the deadline, l = -90,000 gives min -1 and sec -30, and both are
			// clamped to 0.
			long min = l / (60 * 1000);
			long sec = (l / 1000) % 60;
			if(min<0){
				min = 0;
			}
			minute = (int) min;
			second = (int) Math.max(sec, 0);
			initTime();
		}
	}
	
	/**
	 * Without any extras neither the "order" path nor checkView runs, so the loading dialog stays
	 * up and no timer starts.
	 */
	private void initView() {
		dialog.show();
		
		iv_call_phone.setOnClickListener(this);
		iv_send_message.setOnClickListener(this);
		
		initTopBarForLeft("任务开始进行中");
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			SerializableMap serializableMap = (SerializableMap) bundle
					.get("orderinfo");
			
			if(serializableMap==null){
				Order order = (Order)intent.getSerializableExtra("order");
				// An order without its user cannot fill the poster's fields, so the screen closes.
				if(order!=null&&order.getUser()!=null){
					orders = order;
					// 在界面线程上显示：另起线程会与下面的 initTime 争用同一个计时器
					initOrderInfo(order);
					initData(order.getUser());
				}else{
					finish();
					return;
				}
				
			}else{
				checkView(serializableMap);
			}
			// On the "order" path, order_time has already started a timer; initTime cancels it and
			// restarts from the same minute and second. On the "orderinfo" path, minute and second
			// are -1 here unless already set, so the 30-minute default shows until the fetched
			// order's order_time replaces it.
			initTime();
		}

		btn_esc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 跳转到地图进行导航或者其他操作
		btn_location_notify.setOnClickListener(new View.OnClickListener() { // 打开地图页面
					@Override
					public void onClick(View v) {
						// With location on, orders goes to NaviStartActivity under SER_KEY.
						// Otherwise a dialog opens the location settings, falls back to the
						// general settings if no activity handles that, and ignores a failure
						// there too.
						if (CommonUtils.isOPen(activity)) {
							Intent intent = new Intent(activity,
									NaviStartActivity.class);
							intent.addFlags(131072); // 已存在则移到前台
							Bundle mBundle = new Bundle();
							mBundle.putSerializable(SER_KEY, orders);
							intent.putExtras(mBundle);
							startActivity(intent);
						} else {
							showDialog("GPS设置","导航需开启GPS定位来实时进行导航",
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setAction(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										intent.setAction( Settings.ACTION_SETTINGS);
										try {
											startActivity(intent);
										} catch (Exception e1) {
										}
									}
								}
							});
						}
					}
				});
	}

	/**
	 * With minute 0 no timer starts. Otherwise the task has no delay and a 1000 ms period, and it
	 * only posts a message, because the Timer thread must not touch views.
	 */
	private void initTime(){
		if(minute==-1&&second==-1){
			minute = 30;
			second = 0;
		}
		if (minute == 0) {
			timeView.setText("0秒");
		} else {
			timeView.setText("" + minute + "分钟" + second + "秒");
			timerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			};
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(timerTask, 0, 1000);	
		}
	}
	
	/**
	 * handler is created with the activity on the main thread, so handleMessage runs there and may
	 * update timeView. Each message removes one second: 12:00 becomes 11:59, 0:01 becomes 00分钟00秒,
	 * and the next tick at 0:00 shows "Time out !" and stops the timer. Values under 10 get a
	 * leading "0".
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (minute <= 0) {
				if (second <= 0) {
					timeView.setText("Time out !");
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					if (timerTask != null) {
						timerTask = null;
					}
				} else {
					second--;
					if (second >= 10) {
						timeView.setText("0" + minute + "分钟" + second + "秒");
					} else {
						timeView.setText("0" + minute + "分钟" + "0" + second
								+ "秒");
					}
				}
			} else {
				if (second <= 0) {
					second = 59;
					minute--;
					if (minute >= 10) {
						timeView.setText(minute + "分钟" + second + "秒");
					} else {
						timeView.setText("0" + minute + "分钟" + second + "秒");
					}
				} else {
					second--;
					if (second >= 10) {
						if (minute >= 10) {
							timeView.setText(minute + "分钟" + second + "秒");
						} else {
							timeView.setText("0" + minute + "分钟" + second
									+ "秒");
						}
					} else {
						if (minute >= 10) {
							timeView.setText(minute + "分钟" + "0" + second
									+ "秒");
						} else {
							timeView.setText("0" + minute + "分钟" + "0"
									+ second + "秒");
						}
					}
				}
			}
		};
	};

	/**
	 * When the map has several entries, the last one read wins. With an empty map, user and
	 * order_id keep their values, null on a fresh screen, so initData shows the closing dialog.
	 * The fetch starts on a new thread while initData fills the poster from the map's user at
	 * once.
	 */
	private void checkView(SerializableMap serializableMap) {
		for (Map.Entry<User, String> map : serializableMap.getMap().entrySet()) {
			user = map.getKey();
			order_id = map.getValue();
		}
		
		new Thread() {
			public void run() {
				setOrderInfo(order_id);
				super.run();
			}
		}.start();
		
		// 初始化头像和姓名
		initData(user);
	}
	
	/**
	 * Only the call and message icons use this listener; the other buttons have their own.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_call_phone:
			callPhone();
			break;
		case R.id.iv_send_message:
			sendMessage();
			break;
		}
	}

	/**
	 * This reads orders, so the order must already be on screen. ACTION_CALL dials at once; the
	 * number is user_phone, or the username when the phone is empty.
	 */
	private void callPhone(){
		callPhone(orders.getUser());
	}
	
	private void callPhone(User user) {
		Intent intent;
		if (!StringUtils.isEmpty(user.getUser_phone())) {
			intent = new Intent(Intent.ACTION_CALL ,Uri.parse("tel:"+user.getUser_phone()));
		}else{
			intent = new Intent(Intent.ACTION_CALL ,Uri.parse("tel:"+user.getUsername()));
		}
		startActivity(intent);
	}
	
	/**
	 * Opens ChatActivity with a User from orders under "user", so orders must already be set.
	 */
	private void sendMessage(){
		Intent intent = new Intent(this, ChatActivity.class);
		if(orders.getReceive_user()==null){
			intent.putExtra("user", orders.getReceive_user());
		}else{
			intent.putExtra("user", orders.getUser());
		}
		startActivity(intent);
	}
}
