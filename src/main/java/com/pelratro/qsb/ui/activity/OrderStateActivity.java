/*
 * Shows order detail views with two buttons, one for adding money and one for cancelling. Each
 * button only shows a long toast, and no order data is read or changed.
 */
package com.pelratro.qsb.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 订单处于什么界面
 * 
 *
 */

public class OrderStateActivity extends Activity {

	@ViewInject(id = R.id.tv_order_title)
	private TextView tv_order_title;
	@ViewInject(id = R.id.tv_order_description)
	private TextView tv_order_description;
	@ViewInject(id = R.id.tv_order_to_time)
	private TextView tv_order_to_time;
	@ViewInject(id = R.id.tv_order_commission)
	private TextView tv_order_commission;
	@ViewInject(id = R.id.tv_order_phone)
	private TextView tv_order_phone;
	@ViewInject(id = R.id.btn_add_money)
	private Button btn_add_money;
	@ViewInject(id = R.id.btn_cancleorder)
	private Button btn_cancleorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_state);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}

		// Pressing add money only shows a toast; no request is made.
		btn_add_money.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Toast.makeText(OrderStateActivity.this, "点击了加小费！",Toast.LENGTH_LONG).show();
				
			}
		});
		// Pressing cancel only shows a toast; the order itself is not touched.
		btn_cancleorder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Toast.makeText(OrderStateActivity.this, "您取消了订单！", Toast.LENGTH_LONG).show();
				
			}
		});
	}
}
