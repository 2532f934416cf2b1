/*
 * Shows a confirmation screen after a withdrawal. It reads the amount and the remaining-attempts
 * count from the launching Intent, fills two text views, and closes when the rl_cash area is
 * tapped. Before returning from onCreate it sets the static SettingsFragment.UPDATE flag to true,
 * so code that reads that flag sees a change.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.fragment.SettingsFragment;
import com.pelratro.qsb.tools.StringUtils;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 提现成功后给予用户的提示界面
 */
public class CashRemindActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.rl_cash)
	private RelativeLayout rl_cash;
	@ViewInject(id = R.id.tv_cash_count)
	private TextView tv_cash_count;
	@ViewInject(id = R.id.tv_cast_num)
	private TextView tv_cast_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash_remind);
		  try {
	            FinalActivity.initInjectedView(this);
	        } catch (Throwable e) {
	            this.finish();
	        }
		 String num=getIntent().getStringExtra("cash_num");
		 // -2 means the extra was not supplied: a count of 3 shows "(今日剩余提取机会还有3次)", while a
		 // missing extra hides the line.
		 int count=getIntent().getIntExtra("cash_count", -2);
		 if(count!=-2){
			 tv_cash_count.setText("(今日剩余提取机会还有"+count+"次)");
		 }else{
			 tv_cash_count.setVisibility(View.GONE);
		 }
		 // When StringUtils.isEmpty reports the amount empty, tv_cast_num keeps the text set by
		 // the layout.
		 if(!StringUtils.isEmpty(num)){
			 tv_cast_num.setText(num);
		 }
		 rl_cash.setOnClickListener(this);
		 SettingsFragment.UPDATE=true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_cash:
			this.finish();
			break;

		default:
			break;
		}
	}

}
