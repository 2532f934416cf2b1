/*
 * Shows the current user's balance and opens screens for moving money out, moving it in, or
 * listing records. The balance is read again on every resume, so it reflects changes made on those
 * screens. Money out and money in both open the same password screen and are told apart only by
 * the "type" extra.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;

import java.text.NumberFormat;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetMyMoneyActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.ll_my_in_money)
	LinearLayout ll_my_in_money;
	@ViewInject(id = R.id.ll_my_out_money)
	LinearLayout ll_my_out_money;
	@ViewInject(id = R.id.ll_my_money_list)
	LinearLayout ll_my_money_list;
	@ViewInject(id = R.id.tv_mymoney)
	private TextView tv_mymoney;
	/**
	 * Set up in initView with at most two fraction digits; onResume uses it, so initView must run
	 * first, which onCreate ensures.
	 */
	private NumberFormat nf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_my_money);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();

	}

	private void initView() {
		initTopBarForLeft("个人账户");
		nf = NumberFormat.getNumberInstance();//格式化，最多保留两位小数
		nf.setMaximumFractionDigits(2);
		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		ll_my_out_money.setOnClickListener(this);
		ll_my_in_money.setOnClickListener(this);
		ll_my_money_list.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		// A missing balance counts as zero; e.g. 1234.567 shows as "1,234.57 元" in a locale that
		// groups thousands.
		Double m = userManager.getCurrentUser(User.class).getBalance();
		if (m == null) {
			m = (double) 0;
		}
		tv_mymoney.setText(nf.format(m)+" 元");
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Each of the three rows registered in initView sets a target class; the money list gets
		// no extras.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.ll_my_out_money:
			bundle.putString("type", "out_money");
			intent.putExtras(bundle);
			intent.setClass(activity, EditPasswordNumberActivity.class);
			break;
		case R.id.ll_my_in_money:
			bundle.putString("type", "in_money");
			intent.putExtras(bundle);
			intent.setClass(activity, EditPasswordNumberActivity.class);
			break;
		case R.id.ll_my_money_list:
			intent.setClass(activity, MyMoneyListActivity.class);
			break;
		}
		startActivity(intent);

	}
}
