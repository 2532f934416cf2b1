/*
 * Tells the user who took an order that it was cancelled, and lets them open that order. initView
 * reads the "orderinfo" map, and checkView fetches the order by its id with the poster included.
 * The button passes whatever order is held at that moment to BindingOrderActivity under "order".
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;

import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 接收任务者的任务被取消后的消息
 */
public class CancelOrderActivity extends BaseActivity {
	
	@ViewInject(id = R.id.btn_show_order) private Button btn_show_order;
	private Order order;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_order);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		initTopBarForLeft("订单被取消");
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras no fetch runs and the loading dialog is never shown.
		if (bundle != null) {
			dialog.show();
			SerializableMap serializableMap = (SerializableMap) bundle.get("orderinfo");
			checkView(serializableMap);
		}
		
		// If this is tapped before the fetch succeeds, or after it fails, order is null and
		// BindingOrderActivity closes at once, since it needs an order with its user. If the
		// order's state is 5, that screen shows the cancelled text instead of a countdown.
		btn_show_order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(activity, BindingOrderActivity.class);
				intent.putExtra("order", order);
				startActivity(intent);
			}
		});
	}

	private void checkView(SerializableMap serializableMap) {
		String order_id = null;
		// When the map has several entries, the last one read gives the id; an empty map leaves
		// order_id null.
		for (Map.Entry<User, String> map : serializableMap.getMap().entrySet()) {
			order_id = map.getValue();
		}
		// 查询订单信息
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		bmobQuery.include("user"); // BindingOrderActivity shows the order's poster
		bmobQuery.getObject(activity, order_id, new GetListener<Order>() {

			@Override
			public void onFailure(int arg0, String arg1) {
				dialog.dismiss();
			}

			@Override
			public void onSuccess(Order object) {
				dialog.dismiss();
				order = object;
			}
		});
	}
	
}
