/*
 * Shows the result screen after an order is settled. It reads an order id from the launching
 * intent's extras and fetches that order from Bmob with its user and receive_user included. It
 * then fills the payment panel by order state: state 11 is a red packet, state 12 is a voucher,
 * and any other state is an ordinary order. At the same time it loads the current user's newest
 * DetailAccount record and rewrites the stored balance when it differs. A background thread waits
 * 700 ms and then posts message 1, whose handler removes the progress dialog and slides the panel
 * in. createIncomeAccount builds the ledger entries and user update for a received order and reads
 * game_order, which only the state 11 branch sets.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.fragment.MyOrderFragment;
import com.pelratro.qsb.fragment.SettingsFragment;
import com.pelratro.qsb.tools.MyUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 出票页
 */

public class OutTicketActivity extends BaseActivity {

	/**
	 * Reloaded on each startAnimation call; fill-after keeps rl_payInfo at the animation's end
	 * position.
	 */
	private Animation anim;
	
	@ViewInject(id=R.id.ll_total_benjin)
	private LinearLayout ll_total_benjin;
	
	@ViewInject(id=R.id.ll_total_jiangli)
	private LinearLayout ll_total_jiangli;
	
	@ViewInject(id=R.id.tv_total_banalce)
	private TextView tv_total_banalce;

	@ViewInject(id = R.id.rl_payInfo)
	private RelativeLayout rl_payInfo;
	
	@ViewInject(id = R.id.tv_total_benjin2)
	private TextView tv_total_benjin2;

	@ViewInject(id = R.id.tv_order_num2)
	private TextView tv_order_num2;

	@ViewInject(id = R.id.tv_payment2)
	private TextView tv_payment2;

	@ViewInject(id = R.id.tv_payment_date2)
	private TextView tv_payment_date2;

	@ViewInject(id = R.id.tv_total_jiangli)
	private TextView tv_total_jiangli;

	@ViewInject(id = R.id.tv_total_commission2)
	private TextView tv_total_commission2;

	@ViewInject(id = R.id.tv_hint_success)
	private TextView tv_hint_success;
	
	@ViewInject(id = R.id.tv_total_benjin)
	private TextView tv_total_benjin;
	
	@ViewInject(id = R.id.tv_total_commission)
	private TextView tv_total_commission;
	
	@ViewInject(id = R.id.tv_payment)
	private TextView tv_payment;
	
	@ViewInject(id = R.id.tv_payment_date)
	private TextView tv_payment_date;
	
	/**
	 * Built with the no-argument constructor while the activity is constructed, so messages posted
	 * from the delay thread are handled on the main thread, where views may be changed. Only what
	 * == 1 is acted on; other codes are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
			case 1:
				removeProgressDialog();
				startAnimation();
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Set by checkView from the value of the last entry of the passed map.
	 */
	private String order_id;

	private Bundle bundle;

	/**
	 * Amount credited by createIncomeAccount, kept as a field so its query callback can read it
	 * after assignment.
	 */
	Double money = 0.0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imitate_outticket);
		// If view injection throws, finish() is requested, but onCreate still goes on into the
		// calls below.
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		// Balance sync and order loading both start here and run asynchronously; neither waits for
		// the other.
		getUserBalance();
		
		initView();

	}

	/**
	 * 用于对用户的余额进行更新
	 */
	private void getUserBalance() {
		dialog.show();
		BmobQuery<DetailAccount> query=new BmobQuery<DetailAccount>();
		// Descending createdAt with a limit of 1 returns only the newest ledger entry, whose
		// tMoneyCount is the running total written by entries like those in createIncomeAccount.
		query.order("-createdAt");
		query.setLimit(1);
		query.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		query.include("user");
		query.findObjects(activity, new FindListener<DetailAccount>() {
			
			@Override
			public void onSuccess(List<DetailAccount> list) {
				// An empty result leaves the balance as it is, and query errors are ignored.
				if(list.size()>0){
					updateUserBalance(list.get(0));
				}
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				
			}
		});
	}
	
	/**
	 * 更新用户余额信息   服务器存储的余额信息账户不符
	 */
	private void updateUserBalance(DetailAccount account){
		// The ledger total is taken as authoritative over the balance cached on the current user.
		final Double moneyCount = account.gettMoneyCount();
		User temp = userManager.getCurrentUser(User.class);
		if(temp!=null){
			Double balance2=0d;
			// A null balance counts as 0.
			if(temp.getBalance()==null){
				balance2= 0d;
			}else{
				balance2 = temp.getBalance();
			}
			// When they differ, only the balance field is sent, on a fresh User updated by the
			// current user's object id, with the value passed through MyUtils.get2Double.
			if(moneyCount!=balance2){//不相等
				//更新余额
				User user = new User();
				user.setBalance(MyUtils.get2Double(moneyCount));
				user.update(activity, userManager.getCurrentUserObjectId(), new UpdateListener() {
					
					@Override
					public void onSuccess() {
						dialog.dismiss();
					}
					
					@Override
					public void onFailure(int arg0, String arg1) {
						dialog.dismiss();
					}
				});
			}
		}
	}
	
	/**
	 * 初始化界面数据
	 */
	public void initView() {
		showProgressDialog();
		bundle = getIntent().getExtras();
		// Without extras there is nothing to show, so the dialog is removed and the activity
		// closes.
		if (bundle!=null) {
			int type = bundle.getInt("type");
			SerializableMap serializableMap = (SerializableMap) bundle.get("orderinfo");
			if (serializableMap!=null) {
				checkView(serializableMap);
			}
			// type only relabels the commission line; the state 12 branch of checkOrderIsCollect
			// sets this label again.
			if (type==11) {
				tv_total_commission.setText("收到红包金额：");
			}else if (type==4) {
				tv_total_commission.setText("收款消费：");
			}else if (type==12) {
				tv_total_commission.setText("收到代金券：");
			}
			
		} else {
			removeProgressDialog();
			finish();
		}

		tv_hint_success.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * 开启线程，为了让动画成功显示，不至于瞬间弹出
	 */
	public void setListener() {
		newThread();
	}

	private void newThread() {
		new Thread(new Runnable() {
			public void run() {
				// The 700 ms sleep happens off the main thread so the dialog stays up briefly
				// before the panel slides in; an interruption just posts the message sooner.
				try {
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);

			}
		}).start();
	}
	
	/**
	 * 开启动画
	 */
	private void startAnimation(){
		
		anim = AnimationUtils.loadAnimation(this,R.anim.slide_down_in);
		// The 500 ms duration set here overrides the one in the animation resource.
		anim.setDuration(500);
		anim.setFillAfter(true);
		rl_payInfo.startAnimation(anim);
	}
	
	/**
	 * 进入不同的页面，填充界面
	 */
	private void checkView(SerializableMap serializableMap) {
		Map<User, String> orderMap = serializableMap.getMap();
		// Only the map's values are used. The loop keeps the last value, so with several entries
		// the id depends on the map's iteration order. With an empty map order_id keeps its
		// previous value (null at first) and is still passed on.
		for (Map.Entry<User, String> map : orderMap.entrySet()) {
			order_id = map.getValue();
		}
		
		getOrderInfo(order_id);
	}

	/**
	 * 根据OrderId获得order信息
	 * @param order_id
	 */
	private void getOrderInfo(String order_id) {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		// Including user and receive_user returns them as full objects, so the nick lookup and the
		// order count can read their fields.
		bmobQuery.include("user,receive_user");
		bmobQuery.getObject(activity, order_id, new GetListener<Order>() {
			
			@Override
			public void onSuccess(final Order temp) {
				if (temp != null) {
					checkOrderIsCollect(temp);
				}else{
					removeProgressDialog();
					finish();
				}
			}
			@Override
			public void onFailure(int code, String msg) {
				// The failure is logged through insertErrorMsg and shown as a toast, then the
				// screen closes.
				CustomApplication.getInstance().insertErrorMsg(code, msg);
				showToast("网络异常" + msg);
				removeProgressDialog();
				finish();
			}
		});
		
	}

	/**
	 * 根据订单状态填充界面
	 */
	private void checkOrderIsCollect(final Order order){
		//通知设置页面更新 收支情况
		SettingsFragment.UPDATE = true;
		
		// Each of the three branches calls setListener, so the panel animates in 700 ms after the
		// order arrives.
		if (order.getOrder_state()!=12&&order.getOrder_state()!=11) {
			setListener();
			//主要是价格等信息
			Double benjin = order.getOrder_benjin();//本金
			
			// A benjin of 0 or null shows "无本金" instead of an amount.
			if (benjin!=null&&benjin!=0) {
				tv_total_benjin2.setText(order.getOrder_benjin()+"元");
			}else{
				tv_total_benjin2.setText("无本金");
			}
			tv_order_num2.setText(order.getOrder_title());
			
			User user = order.getUser();
			tv_payment2.setText(MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()));
			tv_payment_date2.setText(order.getUpdatedAt());
			
			Double jiangli = order.getJiangli_money();
			// Any positive reward is shown as a fixed 2元, the same fixed 2 that
			// createIncomeAccount credits.
			if (jiangli!=null&&jiangli>0) {
				tv_total_jiangli.setText("2元");
			}else{
				tv_total_jiangli.setText("该订单无奖励");
			}
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(2);
			// The shown commission is 90% of the stored one, with at most two decimals. A
			// commission of 5 shows "4.5", and 3.33 gives 2.997, which formats as "3".
			tv_total_commission2.setText("小费:"+nf.format(order.getOrder_commission()*0.9) + "元(已扣除%10服务费)");
		}else if (order.getOrder_state()==11) {
			//红包
			setListener();
			tv_total_benjin.setText("牵手邦：");
			tv_total_benjin2.setText("祝邦果们，幸福快乐, 天天开心");
			tv_order_num2.setText(order.getOrder_title());
			
			User user = order.getUser();
			tv_payment2.setText(MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()));
			tv_payment_date2.setText(order.getUpdatedAt());
			// Red packets show the full commission with no 10% deduction.
			tv_total_commission2.setText(order.getOrder_commission()+"元");
			// Remembered so createIncomeAccount credits commission plus benjin without the
			// deduction.
			game_order = order;
		}else if (order.getOrder_state()==12) {
			//代金券，通知订单页面刷新
			setListener();
			// Sets the voucher mark and the order list's refresh flag, then broadcasts action
			// "order_manage_page" so a listening order page can reload.
			CustomApplication.getInstance().getSpUtil().setDaiJinJuanMark(true);
			MyOrderFragment.UPDATE = true;
			Intent intent2 = new Intent();
			intent2.setAction("order_manage_page");
			sendBroadcast(intent2);
			tv_total_benjin.setText("牵手邦：");
			tv_total_benjin2.setText("祝邦果们，幸福快乐, 天天开心");
			tv_total_commission.setText("代金券金额:");
			tv_total_commission2.setText(order.getOrder_commission()+"元");
			tv_payment.setText("代金券编码:");
			tv_order_num2.setText("赠送代金券");
			// The voucher code shown is the order's object id.
			tv_payment2.setText(order.getObjectId());
			tv_payment_date.setText("代金券使用期限:一个月内有效");
			// The dialog is removed at once here; the delayed handler message calls
			// removeProgressDialog again later.
			removeProgressDialog();
		}else{
			removeProgressDialog();
			finish();
		}
		
	}
	
	/**
	 * Assigned only in the state 11 branch of checkOrderIsCollect; it stays null for other states.
	 */
	private Order game_order;
	/**
	 * 创建收入账户信息，更新用户余额更新用户订单数
	 */
	private void createIncomeAccount(final Order order){
		final Double commission = order.getOrder_commission();//佣金
		Double benjin = order.getOrder_benjin();//本金
		
		//佣金入账
		if(game_order!=null&&game_order.getOrder_state()==11){
			// With benjin 10 and commission 5, a red packet credits 15, while any other order
			// credits 10 + 4.5 = 14.5.
			money = commission+benjin;
		}else{
			money = benjin + (commission*0.9);
		}
		
		// The old order count comes from receive_user, but the new balance and count are written
		// to the current user.
		final User userbean = order.getReceive_user();
		final DetailAccount account_income = new DetailAccount();
		final DetailAccount account_inJiangli = new DetailAccount();
		//查看收到订单总额
		getBmobQuery(userManager.getCurrentUserObjectId()).findObjects(activity,new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(final List<DetailAccount> bean) {
				Double balance;//查询到用户的余额
			
				// No entries means starting from 0; otherwise the first returned entry's
				// tMoneyCount is used. A balance of 20 plus money 14.5 gives last_money 34.5.
				if (bean.size()==0) {
					balance = 0d;
				}else{
					balance = bean.get(0).gettMoneyCount();
				}
				final Double last_money = balance + money;
				
				List<BmobObject> accounts = new ArrayList<BmobObject>();
				
				//入账1、订单获取佣金,账户余额结果=当前余额+佣金  入账
				account_income.setIncome(true);
				account_income.setUser(userManager.getCurrentUser(User.class));
				account_income.settMoney(money);
				account_income.settMoneyCount(last_money);
				accounts.add(account_income);
				
				//入账2、若该订单包含奖励，奖励入账
				if (order.getJiangli_money()!=null&&order.getJiangli_money()>0) {
					//表示中奖了
					account_inJiangli.setJiangli(true);
					account_inJiangli.settJiangli(2d);
					account_inJiangli.setUser(userManager.getCurrentUser(User.class));
					account_inJiangli.settMoney(2d);
					// The reward entry follows the income entry, so its running total adds 2 more,
					// for example 36.5.
					account_inJiangli.settMoneyCount(last_money+2d);
					accounts.add(account_inJiangli);
				}
				//入账3、余额更新  用户订单完成数+1
				BmobObject bmobObject = new BmobObject();
				// Both entries are saved in one batch, and the user update runs only after it
				// succeeds, so a failed batch leaves the balance and count unchanged.
				bmobObject.insertBatch(activity, accounts, new SaveListener() {
					private Integer count;
					
					@Override
					public void onSuccess() {
						//入账完成  更新用户余额，用户订单数
						User user = new User();
						// The stored balance adds the 2 reward only when the reward is nonzero.
						if (order.getJiangli_money()!=null&&order.getJiangli_money()!=0) {
							user.setBalance(last_money+2);
						}else{
							user.setBalance(last_money);
						}
						count = userbean.getReceiver_order_count();
						// A null count is treated as 0, so the first completed order stores 1.
						if (count == null) {
							count = 0;
						}
						user.setReceiver_order_count(count+1);
						user.update(activity, userManager.getCurrentUserObjectId(), new UpdateListener() {

							@Override
							public void onSuccess() {
								removeProgressDialog();
								
								// The displayed balance is last_money, without the reward added.
								tv_total_banalce.setText(String.valueOf(last_money)+"元");	
							}

							@Override
							public void onFailure(int arg0, String arg1) {
								CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
								removeProgressDialog();
								
							}
						});
					}
					
					@Override
					public void onFailure(int arg0, String arg1) {
						CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
						removeProgressDialog();
					}
				});
			}
			
			@Override
			public void onError(int arg0, String arg1) {
			}
		});
		
	}
}
