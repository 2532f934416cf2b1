/*
 * Shows a completed order, either taken whole from the "finish_order" intent extra or fetched from
 * Bmob by an id carried in the "orderinfo" map extra. From that order it fills the title,
 * description, money and time fields and the two user headers. When both extras are present, the
 * passed order is drawn first. When the fetch callback arrives, the fetched order redraws the same
 * views and replaces the shared order field. setOrderInfo picks a voucher layout or a normal order
 * layout from the order state. The submit button marks the order held in that field as a used
 * voucher and saves it back.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint({ "NewApi", "ResourceAsColor" })
public class OrderFinishActivity extends BaseActivity {


	ActionBar actionBar;

	@ViewInject(id = R.id.orderfinish_tv_order_title)
	private TextView orderfinish_tv_order_title;
	@ViewInject(id = R.id.orderfinish_tv_details)
	private TextView orderfinish_tv_details;
	@ViewInject(id = R.id.orderfinish_tv_order_input_money)
	private TextView orderfinish_tv_order_input_money;
	@ViewInject(id = R.id.orderfinish_tv_order_input_benjin)
	private TextView orderfinish_tv_order_input_benjin;
	@ViewInject(id = R.id.orderfinish_tv_order_input_time)
	private TextView orderfinish_tv_order_input_time;

	// bottom的参数
	@ViewInject(id = R.id.order_iv_headimg_jiedan)
	private ImageView order_iv_headimg_jiedan;
	@ViewInject(id = R.id.order_iv_jiedan_sex)
	private ImageView order_iv_jiedan_sex;
	@ViewInject(id = R.id.order_tv_jiedan_name)
	private TextView order_tv_jiedan_name;
	@ViewInject(id = R.id.order_iv_headimg_fadan)
	private ImageView order_iv_headimg_fadan;
	@ViewInject(id = R.id.order_iv_fadan_sex)
	private ImageView order_iv_fadan_sex;
	@ViewInject(id = R.id.order_tv_fadan_name)
	private TextView order_tv_fadan_name;
	@ViewInject(id = R.id.iv_order_state)
	private ImageView iv_order_state;

	@ViewInject(id = R.id.orderfinish_tv_jiangli)
	private TextView orderfinish_tv_jiangli;
	@ViewInject(id = R.id.order_btn_finish)
	private Button order_btn_finish;
	@ViewInject(id = R.id.order_btn_submit)
	private Button order_btn_submit;
	@ViewInject(id = R.id.img)
	private ImageView img;
	@ViewInject(id = R.id.ll_date)
	private LinearLayout ll_date;
	@ViewInject(id = R.id.ll_jiangli)
	private LinearLayout ll_jiangli;
	@ViewInject(id = R.id.tv_benjin)
	private TextView tv_benjin;
	@ViewInject(id = R.id.tv_jiangli)
	private TextView tv_jiangli;
	@ViewInject(id = R.id.tv_commission)
	private TextView tv_commission;
	@ViewInject(id = R.id.tv_order_time)
	private TextView order_time;
	@ViewInject(id = R.id.ll_submit)
	private LinearLayout ll_submit;
	@ViewInject(id = R.id.iv_line_jiangli)
	private ImageView iv_line_jiangli;


	private Bundle bundle;
	
	// Set by checkView from the map extra; it stays null when no map was passed.
	private String order_id;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_orderfinish);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}
		

		// Without extras nothing is loaded, so the views keep their layout defaults; initView
		// still wires both buttons below.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			SerializableMap serializableMap = (SerializableMap) bundle
					.get("orderinfo");
			// This extra sets the field used by the voucher submit button; the order fetched by
			// id is also stored there when it arrives.
			order = (Order) getIntent().getSerializableExtra("finish_order");

			if (serializableMap != null) {
				checkView(serializableMap);
			}
			if(order!=null){
				initUserData(order.getReceive_user(), order_iv_headimg_jiedan,
						order_tv_jiedan_name);
			
				initUserData(order.getUser(), order_iv_headimg_fadan,
						order_tv_fadan_name);
				
				setOrderInfo(order);

			}
		
		}

		initView();
	}

	// Each entry overwrites order_id, so only the last value visited is kept. With several
	// entries, which id is used depends on the map's iteration order. With an empty map,
	// getOrderInfo is still called with a null id.
	private void checkView(SerializableMap serializableMap) {
		
		for(Map.Entry<User,String> entry: serializableMap.getMap().entrySet()){
			order_id=entry.getValue();
		}
		
		getOrderInfo(order_id);
		
		
	}

	// 查询数据
	private void getOrderInfo(String order_id) {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		// include returns the user and receive_user pointers filled in, which initUserData needs
		// for the avatar and nickname.
		bmobQuery.include("user,receive_user");
		bmobQuery.getObject(activity, order_id, new GetListener<Order>() {

			@Override
			public void onSuccess(Order temp) {
				// A null result is ignored, leaving whatever the intent extra already drew.
				if(temp!=null){
					order = temp;
					initUserData(temp.getReceive_user(), order_iv_headimg_jiedan,
							order_tv_jiedan_name);
				
					initUserData(temp.getUser(), order_iv_headimg_fadan,
							order_tv_fadan_name);
					
					setOrderInfo(temp);

				}
		
				
			}

		

			@Override
			public void onFailure(int errorCode, String errorMsg) {
				// A failure is only recorded through the application object; the screen keeps its
				// current content.
				CustomApplication.getInstance().insertErrorMsg(errorCode, errorMsg);
				
			}
		});
		
	
	}

	// State 12 switches the screen to the voucher layout: commission becomes the voucher amount,
	// the time row becomes a validity range and the benjin row shows a code. Any other state shows
	// reward, commission, benjin and time-type rows.
	private void setOrderInfo(Order order) {
		if(order.getOrder_state()==12){
			ll_submit.setVisibility(View.VISIBLE);
			tv_commission.setText("代金券金额:");
			order_time.setText("有效期:");
			// Validity starts on the creation day and ends 30 days later, both printed as
			// yyyy-MM-dd, so the range always spans thirty days.
			Date date=TimeUtil.stringToDate(order.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
			orderfinish_tv_order_input_time
			.setText(TimeUtil.getCurrentTime("yyyy-MM-dd", date)+"至"+TimeUtil.getCurrentTime("yyyy-MM-dd",TimeUtil.getDateBeforeOrAfter(date, 30 ))); 
			orderfinish_tv_order_input_money.setText(order.getOrder_commission()
					.toString()+"元");
			
			tv_benjin.setText("代金券编码");
			// The order's object id itself is shown as the voucher code, enlarged to 18 and
			// coloured red.
			orderfinish_tv_order_input_benjin.setText(order.getObjectId());
			
			orderfinish_tv_order_input_benjin.setTextSize(18);
			orderfinish_tv_order_input_benjin.setTextColor(getResources().getColor(R.color.red));
			
			// The voucher_submit flag decides the status image and whether the submit button can
			// still be pressed.
			if(order.isVoucher_submit()){
				iv_order_state.setBackgroundResource(R.drawable.finish);
				
				order_btn_submit.setText("已经使用");
				order_btn_submit.setEnabled(false);
				
			}else{
				iv_order_state.setBackgroundResource(R.drawable.waiting);
				order_btn_submit.setText("使用（注意:点击后就不可再使用了!!）");
				order_btn_submit.setEnabled(true);
			}
		}else{
			ll_submit.setVisibility(View.GONE);
			
			
			Double jiangli=order.getJiangli_money();
			
			
			// The reward label depends on whether the current user is the order's receiver or its
			// publisher.
			if(order.getReceive_user().getObjectId().equals(userManager.getCurrentUserObjectId())){
				tv_jiangli.setText(getResources().getString(R.string.jiedan_jiangli));
				// The null check must come first because jiangli != 0 unboxes the Double. A null
				// or zero reward hides both the reward row and its divider line.
				if(jiangli!=null&&jiangli!=0){
					orderfinish_tv_jiangli.setText("2元");
					
				}else{
					ll_jiangli.setVisibility(View.GONE);
					iv_line_jiangli.setVisibility(View.GONE);
				}
			}else{
				tv_jiangli.setText(getResources().getString(R.string.fandan_jiangli));
				if(jiangli!=null&&jiangli!=0){
					orderfinish_tv_jiangli.setText(jiangli+"元");
					
				}else{
					ll_jiangli.setVisibility(View.GONE);
					iv_line_jiangli.setVisibility(View.GONE);
				}
			}
			// At most two fraction digits are kept, and trailing zeros are dropped. For example,
			// 3.456 shows as 3.46 and 5.0 shows as 5, with separators following the default
			// locale.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(2);
			orderfinish_tv_order_input_money.setText(nf.format(order.getOrder_commission())+"元");
			
			orderfinish_tv_order_input_benjin.setText(order.getOrder_benjin()+"元");
			// Time type 0 shows 30 minutes; any other value shows 60 minutes.
			orderfinish_tv_order_input_time.setText(order.getOrder_timeType()==0?"30分钟":"60分钟");
			img.setVisibility(View.VISIBLE);
			ll_date.setVisibility(View.VISIBLE);

		}
		
		// The title and description are set the same way in both layouts.
		orderfinish_tv_order_title.setText(order.getOrder_title());
		orderfinish_tv_details.setText(order.getOrder_description());
	}

	private void initUserData(User user, ImageView headView,
			TextView nickName) {
		// A null user leaves the avatar and name views unchanged.
		if(user!=null){

		String url = user.getAvatar();
		// An empty or null avatar URL falls back to the default icon as the background.
		if (!StringUtils.isEmpty(url)) {
			ImageLoaderUtil.displayImage(url, headView);
		} else {
			headView.setBackgroundResource(R.drawable.men_icon);
		}

		// getNick receives the current user's id along with the user, so the shown name can depend
		// on who is viewing.
		nickName.setText(MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()));
		}
	}

	
	private void initView() {

		initTopBarForLeft("订单已经完成");


		// The finish button cancels notification 2 before closing this screen.
		order_btn_finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
				OrderFinishActivity.this.finish();

			}
		});
		
		order_btn_submit.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without an order, a press does nothing; the progress dialog appears only once an
				// update is actually sent.
				if(order!=null){
					showProgressDialog();
					// The flag is set on the local object before update, so the saved record
					// carries voucher_submit as true.
					order.setVoucher_submit(true);
					order.update(activity, new UpdateListener() {
						
						@Override
						public void onSuccess() {
							order_btn_submit.setText("已使用（谢谢！）");
							order_btn_submit.setEnabled(false);
							showToast("成功使用，祝您愉快");
							iv_order_state.setBackgroundResource(R.drawable.finish);
							removeProgressDialog();
						}
						
						@Override
						public void onFailure(int errorCode, String errorMsg) {
							// On failure the error is recorded and the button stays enabled; the
							// progress dialog is removed on both paths.
							CustomApplication.getInstance().insertErrorMsg(errorCode, errorMsg);
							removeProgressDialog();
						}
					});
					
				}
				
				
			}
		});
	}

	class imageViewListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
		}
		
	}


}
