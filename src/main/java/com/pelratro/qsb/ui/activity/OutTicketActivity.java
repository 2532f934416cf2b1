/*
 * Shows a payment-received page for one order and updates the current user's stored balance.
 * onCreate runs initView, which reads the "orderinfo" map and "type" extras and fetches the order.
 * Alongside that, getUserBalance reads an account record and writes its total to the user. When
 * the order arrives, checkOrderIsCollect fills the receipt for a red packet, a voucher or an
 * ordinary payment, then setListener waits 700 ms on a worker thread and posts message 1 to
 * handler. On the main thread, handler then hides the progress dialog and slides the receipt panel
 * in.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.fragment.MyOrderFragment;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 类描述：转账动画页面
 */
public class OutTicketActivity extends BaseActivity {
	@ViewInject(id = R.id.rl_payInfo)
	private RelativeLayout rl_payInfo;// 付款信息布局
	@ViewInject(id = R.id.ll_total_jiangli)
	private LinearLayout ll_total_jiangli;// 返利布局

	@ViewInject(id = R.id.ll_total_benjin)
	private LinearLayout ll_total_benjin;// 本金布局

	@ViewInject(id = R.id.tv_order_num2)
	private BrandTextView tv_order_num2;// 订单名称

	@ViewInject(id = R.id.tv_payment2)
	private BrandTextView tv_payment2;// 付款方

	@ViewInject(id = R.id.tv_payment_date2)
	private BrandTextView tv_payment_date2;// 付款日期

	@ViewInject(id = R.id.tv_total_jiangli)
	private BrandTextView tv_total_jiangli;// 奖励

	@ViewInject(id = R.id.tv_total_benjin2)
	private BrandTextView tv_total_benjin2;// 本金

	@ViewInject(id = R.id.tv_total_commission2)
	private BrandTextView tv_total_commission2;// 小费
	
	@ViewInject(id = R.id.tv_total_banalce)
	private BrandTextView tv_total_banalce;// 余额
	
	@ViewInject(id = R.id.tv_hint_success)
	private BrandTextView tv_hint_success;// 提示转账成功

	@ViewInject(id = R.id.tv_payment)
	private BrandTextView tv_payment;

	@ViewInject(id = R.id.tv_payment_date)
	private BrandTextView tv_payment_date;
	
	@ViewInject(id = R.id.tv_total_commission)
	private BrandTextView tv_total_commission;
	
	@ViewInject(id = R.id.tv_total_benjin)
	private BrandTextView tv_total_benjin;

	private Animation anim;
	private Bundle bundle;// 跳转传递的信息
	private String order_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imitate_outticket);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();//这儿不抛异常了，直接finish
		}
		
		initView();
		// Runs independently of the order lookup started in initView; the two server calls may
		// finish in either order.
		getUserBalance();
	}
	
	
	/**
	 * 
	 * 方法描述：获取用户余额  
	 */
	private void getUserBalance() {
		// The dialog is made non-cancelable so the user cannot dismiss it while the balance is
		// being written.
		if(!activity.isFinishing()&&!dialog.isShowing()){
			dialog.show();
			dialog.setCancelable(false);//进度条是否可取消
		}
		BmobQuery<DetailAccount> bmobQuery = getBmobQuery(userManager.getCurrentUserObjectId());
		bmobQuery.findObjects(activity, new FindListener<DetailAccount>() {
			@Override
			public void onSuccess(List<DetailAccount> list) {
				// No account record means a balance of 0; otherwise the first record's total is
				// used.
				Double money = 0.0;
				if (list.size() == 0) {//初始化为0
					money = 0.0;
				} else {
					money = list.get(0).gettMoneyCount();
				}
				updateUserBalance(money);
			}
			@Override
			public void onError(int arg0, String arg1) {
			}
		});
	}
	
	/**
	 * 
	 * 方法描述：更新用户的余额
	 * @param userBalance
	 */
	private void updateUserBalance(Double userBalance) {
		// A null current user is treated as a session lost to another device, so the page sends
		// the user to login and closes.
		User temp = userManager.getCurrentUser(User.class);
		if (temp == null) {
			showToast("您的账号已在其他设备上登录!");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			Double balance = 0.0;
			if(temp.getBalance()==null){
				balance = 0.0;
			} else {
				balance = temp.getBalance();
			}
			if(balance!=userBalance){
				User user = new User();
				// The account total, passed through MyUtils.get2Double, becomes the user's stored
				// balance, and the dialog is dismissed on both success and failure.
				user.setBalance(MyUtils.get2Double(userBalance));
				user.update(activity, userManager.getCurrentUserObjectId(), new UpdateListener() {
					@Override
					public void onSuccess() {
						showToast("收款成功");
						if(!activity.isFinishing()&&dialog!=null&&dialog.isShowing()){
							dialog.dismiss();
						}
					}
					@Override
					public void onFailure(int arg0, String arg1) {
						if(!activity.isFinishing()&&dialog!=null&&dialog.isShowing()){
							dialog.dismiss();
						}
					}
				});
			}
		}
	}
	
	
	public void initView(){
		
		showProgressDialog();
		bundle = getIntent().getExtras();
		if(bundle!=null){
			// getInt returns 0 when "type" is missing, so none of the labels below changes.
			int type = bundle.getInt("type");
			SerializableMap serializableMap = (SerializableMap) bundle.get("orderinfo");
			if(serializableMap!=null){
				checkView(serializableMap);
			}
			if(type==11){//11: 收到红包
				tv_total_commission.setText("收到红包金额：");
			} else if(type==4){//4:收款消费
				tv_total_commission.setText("收款消费：");
			} else if(type==12){//12：收到代金卷
				tv_total_commission.setText("收到代金券：");
			}
				
		} else {
			// Without extras there is nothing to show, so the dialog is removed and the page
			// closes.
			removeProgressDialog();
			finish();
		}
		tv_hint_success.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Created on the main thread with the activity, so handleMessage can touch views; message 1
	 * ends the wait started by newThread.
	 */
	private Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				removeProgressDialog();
				startAnimation();
				break;
			default:
				break;
			}
		}
	};
	Double money = 0.0;
	public void setListener() {
		newThread();
	}

	/**
	 * 方法描述：延时后开始动画  
	 */
	private void newThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The 700 ms pause delays the slide-in after the receipt is filled; an
					// interrupt only cuts the wait short, and the message is still sent.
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

	private void startAnimation() {
		anim = AnimationUtils.loadAnimation(OutTicketActivity.this,
				R.anim.slide_down_in);
		anim.setDuration(500);
		// Fill-after keeps the panel at the animation's end position instead of snapping back.
		anim.setFillAfter(true);
		rl_payInfo.startAnimation(anim);
	}

	/**
	 * 获取订单id,并查询订单信息
	 * @param serializableMap
	 */
	private void checkView(SerializableMap serializableMap){
		// As in the finish page, only the last entry's value is used as the order id.
		for (Map.Entry<User, String> item : serializableMap.getMap().entrySet()) {
			order_id = item.getValue();
		}
		getOrderInfo(order_id); 
	}
	
	
	/**
	 * 1、根据order_id查询订单信息（包括发单人和接单人）
	 * @param order_id
	 */
	private void getOrderInfo(String order_id){
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		bmobQuery.include("user,receive_user");
		bmobQuery.getObject(activity, order_id, new GetListener<Order>() {
			@Override
			public void onSuccess(Order temp) {
				if(temp!=null){
					checkOrderIsCollect(temp);
				} else {
					removeProgressDialog();
					finish();
				}
			}
			@Override
			public void onFailure(int arg0, String msg) {
				// On failure or a missing order, the page closes, so there is no empty receipt.
				showToast("网络异常"+msg);
				removeProgressDialog();
				finish();
			}
		});
	}

	
	/**
	 * 根据订单中的order_state来判断，订单是否已经执行付款操作
	 * @param order
	 */
	private void checkOrderIsCollect(Order order){
		// order_state picks the receipt layout; each branch calls setListener so the dialog is
		// removed and the panel animates in.
		if(order.getOrder_state().intValue()==11){//11：收到红包
			//一定要执行
			setListener();
			tv_total_benjin.setText("牵手邦：");
			tv_total_benjin2.setText("祝邦果们，幸福快乐, 天天开心");
			tv_order_num2.setText(order.getOrder_title());//订单名称，标题
			User user = order.getUser();
			tv_payment2.setText(MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()));
			tv_payment_date2.setText(order.getUpdatedAt());//转账的日期
			// Red packets show the full commission, unlike the 80% shown for payments below.
			tv_total_commission2.setText(order.getOrder_commission()+"元");//转账金额--备注：红包是显示全额的；而其他的转账是显示80%
		} else if(order.getOrder_state().intValue()==12){//12：收到代金券
			//一定要执行
			setListener();
			// Sets the voucher flag in shared preferences and the static refresh flag, then
			// broadcasts "order_manage_page" so the order list reloads.
			CustomApplication.getInstance().getSpUtil().setDaiJinJuanMark(true);//设置标示位
			MyOrderFragment.UPDATE = true;
			//更新我的订单界面
			Intent intent = new Intent();  
            intent.setAction("order_manage_page");
            sendBroadcast(intent); 
			tv_total_benjin.setText("牵手邦：");
			tv_total_benjin2.setText("祝邦果们，幸福快乐, 天天开心");
			tv_total_commission.setText("代金券金额:");//显示为代金券金额
			tv_total_commission2.setText(order.getOrder_commission()+"元");//代金券金额
			tv_payment.setText("代金券编码:");
			tv_order_num2.setText("赠送代金券");//标题
			// The order's object id is shown as the voucher code.
			tv_payment2.setText(order.getObjectId());
			tv_payment_date.setText("代金券使用期限:一个月内有效");
			
			// Removes the dialog at once; the handler's later removal runs again after the 700 ms
			// wait.
			removeProgressDialog();
		} else if(order.getOrder_state().intValue()!=12&&order.getOrder_state().intValue()!=11){//收款消费
			//一定要执行
			setListener();
			
			Double benjin = order.getOrder_benjin();
			// A principal that is null or 0.0 shows "无本金" instead of an amount.
			if(benjin!=null && benjin!=0.0){
				tv_total_benjin2.setText(order.getOrder_benjin()+"元");
			} else {
				tv_total_benjin2.setText("无本金");
			}
			tv_order_num2.setText(order.getOrder_title());//订单名称，标题
			User user = order.getUser();
			tv_payment2.setText(MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()));
			tv_payment_date2.setText(order.getUpdatedAt());//转账的日期
			Double jiangli = order.getJiangli_money();
			// The reward amount only decides whether a reward is shown; the figure itself is 10%
			// of the commission, so a commission of 50 gives 5.0 coins.
			if(jiangli!=null && jiangli>0){//奖励大于0
				tv_total_jiangli.setText(MyUtils.get2Double(order.getOrder_commission()*0.1)+"牵手币");
			} else {
				tv_total_jiangli.setText("该订单无奖励");
			}
			NumberFormat nf = NumberFormat.getNumberInstance(); 
			nf.setMaximumFractionDigits(2);
			// The tip is 80% of the commission, at most two decimals; a commission of 50 shows
			// "小费:40元".
			tv_total_commission2.setText("小费:"+nf.format(order.getOrder_commission()*0.8)+"元(已扣除%20服务费)");
		} else {
			removeProgressDialog();
			finish();
		}
	}
}
