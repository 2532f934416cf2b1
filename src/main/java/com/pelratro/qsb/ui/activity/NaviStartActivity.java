/*
 * Reuses the location screen for a serialized Order. LocationActivity.onCreate calls this initView
 * after the views are found. It shows the order's point, and only when that point exists does it
 * reveal a button that hands the coordinates to any app that handles geo: URIs.
 */
package com.pelratro.qsb.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.bmob.v3.datatype.BmobGeoPoint;

import com.pelratro.qsb.bean.Order;

/**
 * 导航界面：显示订单位置与我的位置，导航交给系统中能打开 geo: 地址的应用
 */
public class NaviStartActivity extends LocationActivity {

	@Override
	protected void initView() {
		initTopBarForLeft("导航");
		Order order = (Order) getIntent().getSerializableExtra(BindingOrderActivity.SER_KEY);
		final BmobGeoPoint point = order.getLocation();
		if (showPoint(point, order.getOrder_title(), order.getOrder_address())) {
			btn_navi.setVisibility(View.VISIBLE);
			btn_navi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Latitude comes first: a point at 30.5, 114.3 gives
					// "geo:30.5,114.3?q=30.5,114.3", with the same pair repeated as the q query.
					String latLng = point.getLatitude() + "," + point.getLongitude();
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng)));
					} catch (ActivityNotFoundException e) {
						showToast("没有可以导航的应用");
					}
				}
			});
		}
	}
}
