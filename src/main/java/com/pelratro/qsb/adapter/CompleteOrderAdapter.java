/*
 * Binds Order entries into item_complete_list rows, filling in the order title, its address and
 * its creation time.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

public class CompleteOrderAdapter extends BaseListAdapter<Order> {
	public CompleteOrderAdapter(Context context, List<Order> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		// The order is read before inflation; it does not depend on the view.
		Order order = getList().get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_complete_list, null);
		}
		BrandTextView tv_order_state = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_order_state);
		BrandTextView tv_complete_order_address = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_complete_order_address);
		BrandTextView tv_complete_order_date = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_complete_order_date);
		BrandTextView tv_complete_order_title = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_complete_order_title);
		tv_complete_order_title.setText(order.getOrder_title());
		// createdAt is parsed with the pattern "yyyy-MM-dd HH:mm:ss" and shown as month月day日
		// hour:minute, so the year and seconds are dropped.
		tv_complete_order_date.setText(TimeUtil.getCurrentTime("MM月dd日 HH:mm",
				TimeUtil.stringToDate(order.getCreatedAt(),
						"yyyy-MM-dd HH:mm:ss")));
		tv_complete_order_address.setText(order.getOrder_address());
		return convertView;
	}

}
