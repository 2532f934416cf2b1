/*
 * Renders each DetailAccount entry of a points ledger into a reusable item_my_money row. bindView
 * picks a label, a sign and colours from the first true flag in a fixed chain. It then fills the
 * amount, the running total and the creation date. One NumberFormat is configured in the
 * constructor and reused for every row.
 */
package com.pelratro.qsb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.text.NumberFormat;
import java.util.List;

public class MyIntegralListAdapter extends BaseListAdapter<DetailAccount> {
	/**
	 * Shared by all rows; the constructor caps it at two fraction digits, so 3.14159 shows as
	 * "3.14", and trailing zeros are dropped, so 5.0 shows as "5".
	 */
	private NumberFormat nf  = NumberFormat.getNumberInstance() ;  
	public MyIntegralListAdapter(Context context, List<DetailAccount> list) {
		super(context, list);
		nf.setMaximumFractionDigits(2);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View bindView(final int position, View convertView, ViewGroup parent) {
		DetailAccount detailAccount = getList().get(position);
		View view = null;
		// A row is inflated only when the list offers no recycled view; otherwise the old view is
		// rebound, so every field set below overwrites stale content.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.item_my_money, null);
		} else {
			view = convertView;
		}
		BrandTextView my_money_count = ViewHolder.get(view, R.id.tv_my_money_count);
		BrandTextView my_money_time = ViewHolder.get(view, R.id.tv_my_money_time);
		BrandTextView money_count = ViewHolder.get(view, R.id.tv_money_count);
		BrandTextView my_money_type = ViewHolder.get(view, R.id.tv_my_money_type);
		BrandTextView tv_type = ViewHolder.get(view, R.id.tv_type);
		Double tIntegral = detailAccount.gettIntegral();
		Double tIntegralCount = detailAccount.gettIntegralCount();
		// Null amounts become 0.0 so that formatting and unboxing into double cannot throw a
		// NullPointerException.
		if (tIntegralCount == null) {
			tIntegralCount = 0.0;
		}
		if (tIntegral == null) {
			tIntegral = 0.0;
		}
		// Only the first true flag in this chain is used. If no flag is true, the label, sign and
		// amount keep whatever the recycled view last held.
		if (detailAccount.isRelease_order_jl()) {
			my_money_type.setText("奖励（发布订单）");
			tv_type.setTextColor(mContext.getResources().getColor(R.color.red));
			tv_type.setText("+");
			double money_count_info = tIntegral;
			money_count.setText(nf.format(money_count_info));
			money_count.setTextColor(mContext.getResources().getColor(R.color.red));
		} else if (detailAccount.isMonthly_bonus_points()) {
			my_money_type.setText("奖励（余额兑换）");
			tv_type.setTextColor(mContext.getResources().getColor(R.color.red));
			tv_type.setText("+");
			double money_count_info = tIntegral;
			money_count.setText(nf.format(money_count_info));
			money_count.setTextColor(mContext.getResources().getColor(R.color.red));
		} else if (detailAccount.isIntegral_exchange()) {
			my_money_type.setText("兑换商品");
			tv_type.setTextColor(mContext.getResources().getColor(R.color.red));
			tv_type.setText("-");
			double money_count_info = tIntegral;
			money_count.setText(nf.format(money_count_info));
			money_count.setTextColor(mContext.getResources().getColor(R.color.money_out));
		} else if (detailAccount.isReceive_order_jl()) {
			my_money_type.setText("奖励（接受订单）");
			tv_type.setTextColor(mContext.getResources().getColor(R.color.red));
			tv_type.setText("+");
			double money_count_info = tIntegral;
			money_count.setText(nf.format(money_count_info));
			money_count.setTextColor(mContext.getResources().getColor(R.color.money_out));
		} else if (detailAccount.isFirst_bonus_points()) {
			my_money_type.setText("奖励（首次兑换）");
			tv_type.setTextColor(mContext.getResources().getColor(R.color.red));
			tv_type.setText("+");
			double money_count_info = tIntegral;
			money_count.setText(nf.format(money_count_info));
			money_count.setTextColor(mContext.getResources().getColor(R.color.money_out));
		}
		// The running total always shows, as "牵手币:0" when the count was missing.
		my_money_count.setText("牵手币" + ":" + nf.format(tIntegralCount));
		// The creation timestamp is parsed with the full date-time pattern, then reformatted to
		// month and day only.
		my_money_time.setText(TimeUtil.getCurrentTime("MM月dd日", TimeUtil.stringToDate(detailAccount.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));
		return view;
	}
}
