/*
 * Lists orders a user has taken. Each row shows the title, update time, address, description, the
 * poster's nick and VIP badge, and a countdown. The countdown is worked out from the order's start
 * time and its time type. A tap on the address is passed to a listener set from outside, together
 * with the row position.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.bmob.im.BmobUserManager;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReceiverOrderAdapter extends BaseListAdapter<Order> {

	public ReceiverOrderAdapter(Context context, List<Order> list) {
		super(context, list);
	}

	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		
		final Order order = getList().get(position);

		if (convertView == null) {
			// Rows are inflated only when the list has no recycled view to reuse. All fields are
			// set again on every bind.
			convertView = mInflater.inflate(R.layout.item_receive_orders, null);
		}
		BrandTextView tv_complete_order_address  =ViewHolder.get(convertView, R.id.tv_complete_order_address);
		BrandTextView tv_receive_order_date  = ViewHolder.get(convertView, R.id.tv_receive_order_date);
		BrandTextView tv_complete_order_title  = ViewHolder.get(convertView, R.id.tv_complete_order_title);
		
		//发单人
		BrandTextView tv_receive_user_nick = ViewHolder.get(convertView, R.id.tv_receive_user_nick);
		//剩余时间
		BrandTextView tv_order_surplus_time = ViewHolder.get(convertView, R.id.tv_order_surplus_time);
		//下面数据
		BrandTextView tv_complete_order_description = ViewHolder.get(convertView, R.id.tv_complete_order_description);
		
		ImageView iv_vips = ViewHolder.get(convertView, R.id.iv_vips);
		
		if (order != null) {
			tv_complete_order_title.setText(order.getOrder_title());
			// updatedAt is parsed as "yyyy-MM-dd HH:mm:ss" and shown again as "MM月dd日 HH:mm:ss".
			tv_receive_order_date.setText(TimeUtil.getCurrentTime("MM月dd日 HH:mm:ss",TimeUtil.stringToDate(order.getUpdatedAt(),"yyyy-MM-dd HH:mm:ss")));
			tv_complete_order_address.setText(order.getOrder_address());
			
			tv_complete_order_description.setText(order.getOrder_description());
			
			//获取这条订单的用户
			User user = order.getUser();
			if (user!=null) {
				//初始化用户的会员类型
				CustomApplication.initVip(user, iv_vips);
				
				// MyUtils.getNick gets the current user's object id so it can pick the name shown
				// for this poster.
				tv_receive_user_nick.setText("发单人："+MyUtils.getNick(mContext, user,BmobUserManager.getInstance(mContext).getCurrentUserObjectId()));
				
				//开始时间
				Date order_last_date = TimeUtil.stringToDate(order.getOrder_start_time(), "yyyy-MM-dd HH:mm:ss");
				// The Calendar starts at the current time. Only time types 0 and 1 move it to the
				// start time plus 30 or 60 minutes.
				Calendar calendar =Calendar.getInstance(); 
				//5=订单已取消
				if (order.getOrder_state()==5) {
					tv_order_surplus_time.setText("订单已被取消");
					// The colour is set in both branches, so a recycled row's red from a cancelled
					// order never shows on an active one.
					tv_order_surplus_time.setTextColor(mContext.getResources().getColor(R.color.red));
				}else{
					tv_order_surplus_time.setTextColor(mContext.getResources().getColor(R.color.order_edit));
					// For example, type 0 with a start of 10:00 gives a deadline of 10:30, and
					// type 1 gives 11:00. Any other type leaves the Calendar at the current time,
					// so the countdown shows 0 minutes.
					if (order.getOrder_timeType()==0) {
						calendar.setTime(order_last_date); 
						calendar.add(Calendar.MINUTE, 30);
					}else if (order.getOrder_timeType()==1) {
						calendar.setTime(order_last_date); 
						calendar.add(Calendar.MINUTE, 60);
					}
					
					long time = calendar.getTime().getTime()-new Date().getTime();	
					// For example, 45 minutes left is time = 2,700,000 ms, giving min 45 and
					// "剩余45分钟"; 90 minutes left gives "剩余90分钟".
					long min=time/(60*1000); 
					if (time>=0) {
						tv_order_surplus_time.setText("剩余"+min+"分钟");
					}
					// An overdue order is shown as 0 minutes left.
					if (time<0) {
						 tv_order_surplus_time.setText("剩余0分钟");
					}
				}
			}
					
	
			tv_complete_order_address.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mOnLocationClickListener != null){
						// The position is captured at bind time. No call is made while no listener
						// is set.
						mOnLocationClickListener.onLocationClick(position);
					}
				}
			});

		}
	
		return convertView;
	}
	
	/**
	 * 位置按钮点击事件
	 */
	public interface OnLocationClickListener{
		
		public void onLocationClick(int position);
	}
	
	/**
	 * This stays null until setOnLocationClickListener is called.
	 */
	private OnLocationClickListener mOnLocationClickListener;
	
	/**
	 * 位置点击监听器
	 */
	public void setOnLocationClickListener(OnLocationClickListener listener){
		this.mOnLocationClickListener = listener;
	}
}
