/*
 * Binds exchange records into item_coverte_goods rows. The goods title and point cost come from
 * the nested IntergralBean. The exchange time and the shipping state come from the
 * ExchangeMoneyBean record itself.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.ExchangeMoneyBean;
import com.pelratro.qsb.bean.IntergralBean;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.List;

public class ConvertedGoodsAdapter extends BaseListAdapter<ExchangeMoneyBean> {
	public ConvertedGoodsAdapter(Context context,
			List<ExchangeMoneyBean> list) {
		super(context, list);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		ExchangeMoneyBean exchangeMoneyBean = getList()
				.get(position);
		// The nested bean carries the goods details; this adapter assumes it is present for every
		// record.
		IntergralBean bean = exchangeMoneyBean.getBean();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_coverte_goods, null);
		}
		BrandTextView tv_coverte_goods_title = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_coverte_goods_title);
		BrandTextView tv_coverte_goods_date = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_coverte_goods_date);
		BrandTextView tv_coverte_goods_exchange_intergral = com.pelratro.qsb.tools.ViewHolder.get(
				convertView, R.id.tv_coverte_goods_exchange_intergral);
		BrandTextView tv_order_state = com.pelratro.qsb.tools.ViewHolder.get(convertView,
				R.id.tv_order_state);
		tv_coverte_goods_title.setText(bean.getIntergralGoodsTitle());
		// Example: a goods value of 50 shows as "已消费50牵手币"; the text uses the value's own string
		// form.
		tv_coverte_goods_exchange_intergral.setText("已消费"
				+ bean.getIntergralGoodsValue() + "牵手币");
		// The record's createdAt is expected in "yyyy-MM-dd HH:mm:ss" and shown as month月day日
		// hour:minute.
		tv_coverte_goods_date.setText(TimeUtil.getCurrentTime("MM月dd日 HH:mm",
				TimeUtil.stringToDate(exchangeMoneyBean.getCreatedAt(),
						"yyyy-MM-dd HH:mm:ss")));
		// A true flag shows the item as shipped (已经发货); anything else shows it as waiting to ship
		// (待发货).
		if (exchangeMoneyBean.getSuccessfully_arrived()) {
			tv_order_state.setText("已经发货");
		} else {
			tv_order_state.setText("待发货");
		}
		return convertView;
	}
}
