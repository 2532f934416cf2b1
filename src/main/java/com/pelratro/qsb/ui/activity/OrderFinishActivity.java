/*
 * Shows a finished order: the two users' avatars and names, principal, commission, reward line,
 * completion time and description, plus call, message and close actions. The order arrives either
 * directly as the "finish_order" extra or as an id inside the "orderinfo" map, which triggers a
 * server fetch; both paths feed initUserData and setOrderInfo. setOrderInfo needs the shared
 * CustomApplication.rewardLimitation and loads it first when it is still null. The field order is
 * shared between these loads and the click listeners built in initView.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 活动页：订单完成
 */
@SuppressLint({ "NewApi", "ResourceAsColor" })
public class OrderFinishActivity extends BaseActivity{ 

	@ViewInject(id = R.id.ll_call)
	private LinearLayout ll_call;
	@ViewInject(id = R.id.ll_send_message)
	private LinearLayout ll_send_message;

	@ViewInject(id = R.id.img)
	// 凭证图片
	private View img;
	@ViewInject(id = R.id.orderfinish_tv_order_input_benjin)
	// 支出的本金
	private BrandTextView orderfinish_tv_order_input_benjin;
	@ViewInject(id = R.id.orderfinish_tv_order_input_money)
	// 赚到的报酬
	private BrandTextView orderfinish_tv_order_input_money;
	@ViewInject(id = R.id.orderfinish_tv_order_time)
	// 完成的时间
	private BrandTextView orderfinish_tv_order_time;
	@ViewInject(id = R.id.orderfinish_tv_details)
	// 描述
	private BrandTextView orderfinish_tv_details;

	@ViewInject(id = R.id.order_btn_finish)
	// 完成
	private Button order_btn_finish;
	// Filled from the intent extra and replaced by the server copy when getOrderInfo succeeds; the
	// call and message listeners read it only when clicked.
	private Order order;
	
	@ViewInject(id = R.id.tv_benjin) 
	private BrandTextView tv_benjin;
	@ViewInject(id = R.id.tv_commission) 
	private BrandTextView tv_commission;
	@ViewInject(id = R.id.tv_jiangli) 
	private BrandTextView tv_jiangli;
	@ViewInject(id = R.id.orderfinish_tv_jiangli) 
	// 奖励的金额
	private BrandTextView orderfinish_tv_jiangli;
	
	@ViewInject(id = R.id.ll_jiangli) 
	private LinearLayout ll_jiangli;
	@ViewInject(id = R.id.iv_line_jiangli) 
	private ImageView iv_line_jiangli;
	
	@ViewInject(id = R.id.order_btn_submit)//提交凭证
	private Button order_btn_submit;
	
	@ViewInject(id = R.id.ll_submit)
	private LinearLayout ll_submit;
	
	@ViewInject(id=R.id.order_iv_headimg_fadan)
	private ImageView order_iv_headimg_fadan;
	@ViewInject(id=R.id.order_iv_headimg_jiedan)
	private ImageView order_iv_headimg_jiedan;
	@ViewInject(id=R.id.order_iv_fadan_sex)
	private ImageView order_iv_fadan_sex;
	@ViewInject(id=R.id.order_iv_jiedan_sex)
	private ImageView order_iv_jiedan_sex;
	@ViewInject(id=R.id.order_tv_fadan_name)
	private BrandTextView order_tv_fadan_name;
	@ViewInject(id=R.id.order_tv_jiedan_name)
	private BrandTextView order_tv_jiedan_name;
	
	@ViewInject(id = R.id.iv_order_state)
	private ImageView iv_order_state;
	
	private Bundle bundle;//跳转传递的信息
	private String order_id;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_orderfinish);
		try {
			// If injection fails, finish() only schedules closing; onCreate keeps running
			// afterwards.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();//这儿不抛异常了，直接finish
		}
		
		bundle = getIntent().getExtras();
		if(bundle!=null){
			// Both extras can be present; the direct order is drawn at once and the fetched one
			// redraws the same views when it arrives.
			SerializableMap serializableMap = (SerializableMap) bundle.get("orderinfo");
			order = (Order) getIntent().getSerializableExtra("finish_order");
			if(serializableMap!=null){
				checkView(serializableMap);
			}
			if(order!=null){
				initUserData(order.getReceive_user(), order_iv_headimg_jiedan, order_tv_jiedan_name);
				initUserData(order.getUser(), order_iv_headimg_fadan, order_tv_fadan_name);
				setOrderInfo(order);
			}
		}
		
		initView();
	}
	
	/**
	 * 获取订单id,并查询订单信息
	 * @param serializableMap
	 */
	private void checkView(SerializableMap serializableMap){
		// Only the value of the last entry visited is kept; with an empty map order_id stays null
		// and is still passed to getOrderInfo.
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
		// Including both pointers fills in the sender and receiver objects that initUserData and
		// the receiver-id check in setOrderInfo read.
		bmobQuery.include("user,receive_user");
		bmobQuery.getObject(activity, order_id, new GetListener<Order>() {
			@Override
			public void onSuccess(Order temp) {
				if(temp!=null){
					order = temp;
					initUserData(temp.getReceive_user(),order_iv_headimg_jiedan, order_tv_jiedan_name);
					initUserData(temp.getUser(), order_iv_headimg_fadan, order_tv_fadan_name);
					setOrderInfo(temp);
				}
			}
			@Override
			public void onFailure(int arg0, String arg1) {
			}
		});
	}
	
	
	/**
	 * 获取订单的详细信息，并判断是否显示图片
	 * @param order
	 */
	private void setOrderInfo(final Order order){
		// setOrderInfo runs in two passes: the first fetches the limits, stores the first row in
		// the shared static and calls itself again, and that second call then takes the display
		// path below.
		if (CustomApplication.rewardLimitation == null) {
			// 奖励规则未加载时先向服务器取，再显示订单
			new BmobQuery<RewardLimitation>().findObjects(activity, new FindListener<RewardLimitation>() {
				@Override
				public void onSuccess(List<RewardLimitation> list) {
					CustomApplication.rewardLimitation = list.get(0);
					setOrderInfo(order);
				}

				@Override
				public void onError(int code, String msg) {
					showToast("网络异常");
				}
			});
			return;
		}
		// 隐藏按钮
		ll_submit.setVisibility(View.GONE);
		Double jiangli = order.getJiangli_money();//金额的奖励
		// The receiving user's id is compared with the logged-in user's id to decide which reward
		// label and amount apply.
		if(order.getReceive_user().getObjectId().equals(userManager.getCurrentUserObjectId())){//当前用户为接单人
			tv_jiangli.setText(getResources().getString(R.string.jiedan_jiangli));
			if(CustomApplication.rewardLimitation.isB_RecipientAward()){//true--隐藏掉接单人的奖励
				ll_jiangli.setVisibility(View.GONE);
				iv_line_jiangli.setVisibility(View.GONE);
			} else {
				// For the receiver, the reward is 10% of the commission passed through
				// MyUtils.get2Double; a commission of 50 gives 5.0 coins.
				orderfinish_tv_jiangli.setText("("+MyUtils.get2Double(order.getOrder_commission()*0.1)+"个牵手币)");
			}
		} else {
			tv_jiangli.setText(getResources().getString(R.string.fandan_jiangli));
			if(CustomApplication.rewardLimitation.isB_RecipientAward()){//true--隐藏掉接单人的奖励
				ll_jiangli.setVisibility(View.GONE);
				iv_line_jiangli.setVisibility(View.GONE);
			} else {
				// The sender sees the stored reward amount as it is.
				orderfinish_tv_jiangli.setText("("+jiangli+"个牵手币)");
			}
		}
		// Allows at most two decimals and uses the default locale's separators, so 3.14159 is
		// shown as "3.14".
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		orderfinish_tv_order_input_money.setText(nf.format(order.getOrder_commission())+"元");
		orderfinish_tv_order_input_benjin.setText(order.getOrder_benjin()+"元");
		orderfinish_tv_order_time.setText(order.getUpdatedAt());
		img.setVisibility(View.VISIBLE);
		orderfinish_tv_details.setText(order.getOrder_description());
	}
	
	ActionBar actionBar;
	
	/**
	 * 加载用户数据
	 * @param user
	 * @param head
	 * @param name
	 */
	private void initUserData(User user,ImageView head,BrandTextView name){
		// A null user leaves that avatar and name untouched.
		if(user!=null){
			//头像
			String url = user.getAvatar();
			if (!StringUtils.isEmpty(url)) {
				ImageLoaderUtil.displayImage(url, head);
			} else {
				// With no avatar URL, a default icon is set as the background, and only when the
				// view exists.
				if(head!=null)
					head.setBackgroundResource(R.drawable.men_icon);
			}
			name.setText(MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()));
		}
	}

	
	class imageViewListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			
		}
	}
	
	private void initView() {
		initTopBarForLeft("订单已经完成", getIntent().getStringExtra("title"), true);
	
		ll_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dials the receiving user of whichever order is current at click time;
				// ACTION_CALL places the call directly instead of opening the dialer.
				String user_phone = order.getReceive_user().getUser_phone();
				Intent intent = new Intent(Intent.ACTION_CALL);
				 intent.setData(Uri.parse("tel:" + user_phone));
				 startActivity(intent);
			}
		});
		
		ll_send_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,ChatActivity.class);
				intent.putExtra("user", order.getReceive_user());
				startActivity(intent);
			}
		});
		
		order_btn_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//清空消息通知
				NotificationManager notificationManager =(NotificationManager)OrderFinishActivity.this.getSystemService(NOTIFICATION_SERVICE);
				// Clears the notification posted under id 2 before closing the page.
				notificationManager.cancel(2);
				finish();
			}
		});
	}
	
}
