/*
 * Renders balance ledger rows into item_my_money. Two flag chains set the label and in_out. The
 * second chain, covering payment errors, rewards and failed withdrawals, overrides the first when
 * it matches. in_out then picks the sign and colours. The amount and the balance line are written
 * only when the amount is positive.
 */
package com.pelratro.qsb.adapter;

import android.annotation.SuppressLint;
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

@SuppressLint("InflateParams")
public class MyMoneyListAdapter extends BaseListAdapter<DetailAccount> {
	private NumberFormat nf  = NumberFormat.getNumberInstance() ; 
	
	public MyMoneyListAdapter(Context context, List<DetailAccount> list) {
		super(context, list);
		nf.setMaximumFractionDigits(2);
	}

	@Override
	public View bindView(int position, View convertView, ViewGroup parent) {
		DetailAccount detailAccount = getList().get(position);
		View view = null;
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
		// Stays 0 (incoming) when no flag matches.
		int in_out = 0;// 0 = 存入 1 = 支出 2 = 失败
		if (detailAccount.isIncome()) {
			my_money_type.setText("赚取金额");
			in_out = 0;
		} else if (detailAccount.isCash()) {
			my_money_type.setText("提取现金");
			in_out = 1;
		} else if (detailAccount.isFailure_pay()) {
			my_money_type.setText("退款（发布订单失败）");
			in_out = 0;
		} else if (detailAccount.isReturn_money()) {
			my_money_type.setText("退款（取消订单）");
			in_out = 0;
		} else if (detailAccount.isRecharge()) {
			my_money_type.setText("存钱");
			in_out = 0;
		} else if (detailAccount.isExpenditure()) {
			if (detailAccount.isOpenMaster()) {
				my_money_type.setText("（支付宝支付）保证金");
			} else {
				my_money_type.setText("支付宝支出");
			}
			in_out = 1;
		} else if (detailAccount.isReturn_bzj()) {
			my_money_type.setText("退还保证金");
			in_out = 0;
		} else if (detailAccount.isVip()) {
			my_money_type.setText("开通会员费（支付宝支出）");
			in_out = 1;
		} else if (detailAccount.isIntegral_exchange()) {
			my_money_type.setText("牵手币兑换余额");
			in_out = 0;
		}

		// This chain runs after the first, so, for example, an expenditure row that also has
		// isPay_error ends with a failure label and in_out 2 instead of 1.
		if (detailAccount.isPay_error() || detailAccount.isOpen_vip_error()) {
			if (detailAccount.isOpenMaster()) {
				my_money_type.setText("未支付保证金");
			} else {
				my_money_type.setText("支付失败");
			}
			in_out = 2;
		} else if (detailAccount.isJiangli()) {
			if (detailAccount.isRelease_order_jl()) {
				my_money_type.setText("奖励（发布订单）");
			} else {
				my_money_type.setText("奖励（接单）");
			}
			in_out = 0;
		} else if (detailAccount.isCash_error()) {
			my_money_type.setText("提现失败");
			in_out = 0;
		}
		double money_count_info = detailAccount.gettMoney();

		// Outgoing rows get "-" only for positive amounts; zero or negative amounts leave the sign
		// text as the recycled view had it.
		if (in_out == 1) {
			if (money_count_info > 0) {
				tv_type.setText("-");
			}
			tv_type.setTextColor(mContext.getResources().getColor(R.color.money_out));
			money_count.setText(nf.format(money_count_info));
			money_count.setTextColor(mContext.getResources().getColor(R.color.money_out));
		} else if (in_out == 0) {
			tv_type.setTextColor(mContext.getResources().getColor(R.color.red));
			if (detailAccount.isJiangli()) {
				// Reward rows fall back to tJiangli when tMoney is 0: tMoney 0 and tJiangli 2.5
				// display "+" and "2.5".
				if (money_count_info == 0) {
					money_count_info = detailAccount.gettJiangli();
				}
				if (money_count_info > 0) {
					money_count.setText(nf.format(money_count_info));
				}
			} else {
				// Non-positive amounts leave money_count's text unchanged.
				if (money_count_info > 0) {
					money_count.setText(nf.format(money_count_info));
				}
			}
			if (money_count_info > 0) {
				tv_type.setText("+");
			}
			money_count.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			// Failed rows clear the sign and use the neutral button colour for both sign and
			// amount.
			tv_type.setTextColor(mContext.getResources().getColor(R.color.btn_text_color));
			tv_type.setText("");
			if (money_count_info > 0) {
				money_count.setText(nf.format(money_count_info));
			}
			money_count.setTextColor(mContext.getResources().getColor(R.color.btn_text_color));
		}

		// This uses money_count_info after the reward fallback, so a reward row with tMoney 0 but
		// a positive tJiangli still shows its balance.
		if (money_count_info > 0) {
			my_money_count.setText("余额" + ":" + nf.format(detailAccount.gettMoneyCount()));
		}
		my_money_time.setText(TimeUtil.getCurrentTime("MM月dd日", TimeUtil.stringToDate(detailAccount.getCreatedAt(), "yyyy-MM-dd HH:mm:ss")));
		return view;
	}
}
