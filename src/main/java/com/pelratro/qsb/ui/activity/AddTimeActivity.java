/*
 * Shows a 180-second countdown for the order passed under "order", letting the user extend the
 * order's expiry or cancel the order. A Timer sends the seconds left to a main-thread Handler once
 * a second, and the value 0 cancels the order with state 6. Extending sets an alarm to
 * ReleaseAlarmReceiver keyed by the order's creation time. Cancelling chains server calls: read
 * the user's latest account record, save the new order state, save a refund record, then update
 * the balance. When either of the last two fails, deleteAccount restores the state and deletes the
 * record.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.fragment.MyOrderFragment;
import com.pelratro.qsb.receiver.ReleaseAlarmReceiver;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.SharePreferenceUtil;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.tools.VibratorUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 我的订单定时器展示订单取消接受
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class AddTimeActivity extends BaseActivity implements View.OnClickListener{
	//选择/增加时间的布局
	@ViewInject(id = R.id.tv_yes)
	private TextView tv_yes;
	@ViewInject(id = R.id.tv_no)
	private TextView tv_no;
	@ViewInject(id = R.id.order_title)
	private TextView order_title;
	@ViewInject(id = R.id.tv_addTime)
	private TextView tv_addTime;
	@ViewInject(id = R.id.textView2)
	private TextView textView2;

	private Order order;
	private SharePreferenceUtil  preferenceUtil;  
	final TimeUtil util =new TimeUtil();
	
	private Timer timer;
	// Seconds left. The timer sends the value before decrementing it, so the handler sees 180, 179
	// and so on down to 0.
	int jishi=180;
	// Created on the main thread, so timer ticks arrive where views may be changed. msg.what
	// carries the seconds left, and 0 starts the automatic cancel and stops the timer.
	private Handler time_handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what==0){
				EscOrderUpdateInfo(order, 6);
				tv_no.setEnabled(false);
				tv_yes.setEnabled(false);
				tv_no.setText("任务已自动取消");
				timer.cancel();
			}else{
			tv_no.setText("取消订单("+jishi+"秒后自动取消)");
			}
		};
	};
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_add_time);
	        // If injection throws, the activity is told to finish rather than let the exception
	        // escape here.
	        try {
				FinalActivity.initInjectedView(this);
			} catch (Throwable e) {
				finish();
			}
	        // Vibrates for 1000 ms as the screen opens.
	        VibratorUtil.Vibrate(activity, 1000);
	        initView();
	        timer();
	    }
	 
	 
	private void timer() {
		// Resets the count so each start gives a full 180 seconds. The first tick fires at once,
		// then one every 1000 ms.
		jishi=180;
		timer = new Timer();
		timer.schedule(new TimerTask() {
					@Override
					public void run() {
						time_handler.sendEmptyMessage(jishi--);
					}
				}, 0, 1000);
	}

	private void initView() {
		preferenceUtil=new SharePreferenceUtil(activity,userManager.getCurrentUserObjectId());
		dialogBuilder=NiftyDialogBuilder.getInstance(activity);		
		// The order has to be in the extras, because the title here and the later extend and
		// cancel steps all read it.
		order = (Order) getIntent().getExtras().getSerializable("order");
		order_title.setText("任务标题:"+order.getOrder_title());
		tv_yes.setOnClickListener(this);
		tv_no.setOnClickListener(this);
		tv_addTime.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 88 is the request code used to open ChoiceAddTimeActivity. The returned minutes replace
		// the default, or become 0 when the extra is missing.
		case 88:
			if(data!=null){
				choice_month = data.getIntExtra("choice_month",0);
				textView2.setText("订单将延长"+choice_month+"分钟");
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Minutes that initTimeOut adds to the expiry alarm, 30 unless a choice comes back.
	private int choice_month=30;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_addTime:
			startActivityForResult(new Intent(activity, ChoiceAddTimeActivity.class), 88);
			break;
		case R.id.tv_yes:
			// The countdown is stopped first so the automatic cancel cannot fire after the
			// extension.
			timer.cancel();
			initTimeOut(order,choice_month);
			finish();
			break;
		case R.id.tv_no:
			// The countdown stops while the confirmation dialog is shown, and the order is
			// cancelled only if the user confirms.
			timer.cancel();
			showDialog2("取消订单", "您确定取消订单吗?", new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialogBuilder.dismiss();
					EscOrderUpdateInfo(order,
							6);
				}
			}, activity);
			break;

		default:
			break;
		}
	}
	
	
	
	/**
	 * 取消订单更新订单info
	 * 
	 * @param order
	 * @param type
	 */
	protected void EscOrderUpdateInfo(final Order order, final int type) {
		// The dialog is shown only while the activity is not finishing, since a dialog on a
		// finishing activity can fail to attach.
		if (!isFinishing()) {
			dialog.show();
		}
		final double money;
		// The refund is commission plus principal. For example, 12.5 and 100.0 give 112.5, and a
		// null principal counts as 0.
		double order_commission = Double.valueOf(order.getOrder_commission());
		double order_principal = order.getOrder_benjin() != null ? order.getOrder_benjin() : 0.0;
		money = order_commission + order_principal;
		// Only the first record returned is used, and its running total is taken as the current
		// balance.
		BmobQuery<DetailAccount> bmobQuery = getBmobQuery(userManager.getCurrentUserObjectId());
		bmobQuery.findObjects(activity, new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(List<DetailAccount> list) {
				if (list.size() > 0) {
					updateUserBanalce(list.get(0).gettMoneyCount(), order, type, money);
				}
			}

			@Override
			public void onError(int code, String msg) {
				showToast("删除失败，请重试");
				dialog.dismiss();
			}
		});
	}

	// The order's state before cancelling, kept so deleteAccount can restore it.
	private Integer lastOrderState;

	private void updateUserBanalce(final Double balance, final Order order,
			final int type, final double money) {
		// New balance is the running total plus the refund. For example, 200 plus 112.5 gives
		// 312.5.
		final double lastMoney = balance + money;
		lastOrderState = order.getOrder_state();
		order.setOrder_state(type);
		order.update(activity, new UpdateListener() {
			@Override
			public void onSuccess() {
				// The order change is announced as soon as the state is saved, before the refund
				// record exists.
				MyOrderFragment.UPDATE=true;
				sendBroadcast("order_manage_page");
				createCancelOrderAccount(order.getUser(), order, type, money, lastMoney);
			}

			@Override
			public void onFailure(int code, String msg) {
				showToast("取消失败");
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 取消的时候，因为该order失败所以删除该account
	 * 
	 * @param account
	 */
	private void deleteAccount(final DetailAccount account,final Order order,final int type) {
		// Undoes the steps in order: restore the old state on the server, then delete the refund
		// record. The dialog closes whether or not the delete succeeds.
		order.setOrder_state(lastOrderState);
		order.update(activity, new UpdateListener() {
			@Override
			public void onSuccess() {
				account.delete(activity, new DeleteListener() {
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

			@Override
			public void onFailure(int code, String msg) {
				showToast("错误异常.." + msg);
				dialog.dismiss();
			}
		});
	}
	
	//取消订单超时时间设置
		private void cancelTimeOut(final Order order) {
			//首先取消订单时间
			long code = TimeUtil.stringToLong(order.getCreatedAt(),"yyyy-MM-dd HH:mm:ss");
			// This PendingIntent matches the one initTimeOut set, with the same receiver class and
			// the same request code from the creation time. Extras are not part of the match, so
			// the alarm for this order is cancelled.
			Intent intent = new Intent(activity, ReleaseAlarmReceiver.class);
			PendingIntent pi=PendingIntent.getBroadcast(activity, (int) code, intent, 0);
			AlarmManager alarm=(AlarmManager) activity.getSystemService(ALARM_SERVICE);
			alarm.cancel(pi);
			// Posts a notification that opens MainActivity.
			MyUtils.notifyView("订单时间已到时，已自动取消订单","订单已经取消",MainActivity.class,null,0,activity);
		}
				
	//超时设置
	private void initTimeOut(final Order order, int choice_month) {
			// Expiry is now plus choice_month minutes. For example, 14:00 with 30 gives 14:30.
			Date start_date=new Date();
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(start_date);//设置calendar 的时间 
			calendar.add(Calendar.MINUTE, choice_month);//订单延长后的到期时间
			Intent intent = new Intent(activity, ReleaseAlarmReceiver.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);
			intent.putExtras(bundle);
			long code = TimeUtil.stringToLong(order.getCreatedAt(),"yyyy-MM-dd HH:mm:ss");
			// The creation time in milliseconds, cast to int, is the request code, so extending
			// the same order again targets the same alarm. Flag 0 reuses an existing matching
			// PendingIntent and keeps its old extras.
			PendingIntent sender = PendingIntent.getBroadcast(activity, (int) code,	intent, 0);
			AlarmManager am = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP fires at wall-clock time even while the device sleeps, and set replaces
			// any alarm with the same PendingIntent.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
			showToast("订单时间已成功延长"+choice_month+"分钟");
		}
				
		/**
		 * 创建用户退款账单
		 * @param order_user
		 * @param order
		 * @param type
		 * @param money
		 * @param lastMoney
		 */
		private void createCancelOrderAccount(User order_user,final Order order,
				final int type, final double money, final double lastMoney) {
			 // The refund record is saved before the balance changes. money is the refund, and
			 // lastMoney is the new running total.
			 final DetailAccount detail = new DetailAccount();
				detail.setUser(userManager.getCurrentUser(User.class));
				detail.setReturn_money(true);
				detail.settMoney(money);
				detail.settMoneyCount(lastMoney);
				detail.save(activity, new SaveListener() {
					@Override
					public void onSuccess() {
						// A fresh User holding only the new balance is applied to the current
						// user's objectId.
						User user=new User();
						user.setBalance(lastMoney);
						user.update(activity, userManager.getCurrentUserObjectId(),new UpdateListener() {
							@Override
							public void onSuccess() {
								// Once the balance is saved, orders are marked as changed, the
								// expiry alarm is cancelled, and the dialog and screen close.
								preferenceUtil.setMyOrderMark(true);
								cancelTimeOut(order);
								dialog.dismiss();
								finish();
							}

							@Override
							public void onFailure(int code, String msg) {
								showToast("取消失败");
								// If the balance update fails, the order state is restored and the
								// saved record is deleted.
								deleteAccount(detail, order, type);
							}
						});
					}

					@Override
					public void onFailure(int code, String msg) {
						showToast("取消失败");
						// If the save fails, the same rollback runs, starting with the order
						// state.
						deleteAccount(detail, order, type);
					}
				});
		}
}
