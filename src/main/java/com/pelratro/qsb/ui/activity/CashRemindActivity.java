/*
 * Shows the result of a cash withdrawal from two intent extras, and closes when its layout is
 * tapped.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 提现成功页面
 */
public class CashRemindActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.rl_cash) private RelativeLayout rl_cash;
	@ViewInject(id = R.id.tv_cast_num) private BrandTextView tv_cast_num;
	@ViewInject(id = R.id.tv_cash_count) private BrandTextView tv_cash_count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_remind);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		// 接收intent传来的数值
		String num = getIntent().getStringExtra("cash_num");
		// -2 marks a missing "cash_count" extra and hides the count line; a count of 3 shows
		// "(今日剩余提取机会还有3次)".
		int count = getIntent().getIntExtra("cash_count", -2);
		if (count != -2) {
			tv_cash_count.setText("(今日剩余提取机会还有" + count + "次)");
		} else {
			tv_cash_count.setVisibility(View.GONE);
		}

		// An empty or missing "cash_num" leaves the layout's own text in tv_cast_num.
		if (!StringUtils.isEmpty(num)) {
			tv_cast_num.setText(num);
		}
		rl_cash.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// rl_cash is the only view registered here, so any tap on it closes the screen.
		switch (v.getId()) {
		case R.id.rl_cash:
			finish();
			break;
		}
	}
}
