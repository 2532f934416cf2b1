/*
 * Alerts the user that an order's time is up: it vibrates and shows a message for the order passed
 * in under the "order" extra. From there the user can open BindingOrderActivity with the same
 * order, or close the alert.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.tools.VibratorUtil;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class TimeOutActivity extends BaseActivity implements View.OnClickListener
{
	@ViewInject(id=R.id.iv_timeout_cancel)
	private ImageView iv_timeout_cancel;
	
	@ViewInject(id=R.id.tv_select_order)
	private TextView tv_select_order;
	
	@ViewInject(id=R.id.tv_content)
	private TextView tv_content;
	
	@ViewInject(id=R.id.rl_time_out)
	private RelativeLayout rl_time_out;
	
	Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_timeout);
		//FinalAcitivity核心类
		try {
			FinalActivity.initInjectedView(this);//处处需要，这个不能丢
		} catch (Throwable t) {
			finish();
		}
		initView();
	}

	private void initView()
	{
		// Passes 1000 to the vibration helper once, when the screen opens.
		VibratorUtil.Vibrate(activity, 1000);
		tv_select_order.setOnClickListener(this);
		iv_timeout_cancel.setOnClickListener(this);
		
		order = (Order) getIntent().getSerializableExtra("order");
		
		// Time type 0 shows the 30-minute text and 1 the 60-minute text. Any other value keeps the
		// text from the layout.
		if(order.getOrder_timeType()==0)
		{
			tv_content.setText("订单时间30分钟已到");
		}
		else  if(order.getOrder_timeType()==1)
		{
			tv_content.setText("订单时间60分钟已到");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.tv_select_order:
			
			// Passes the same order on under the same "order" key. This screen stays open behind
			// the new one.
			Intent intent=new Intent(activity, BindingOrderActivity.class);
			Bundle bundle=new Bundle();
	        bundle.putSerializable("order", order);
	        intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.iv_timeout_cancel:
			finish();
			break;
		}
	}
}
