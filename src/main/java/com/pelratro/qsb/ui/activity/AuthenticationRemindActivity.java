/*
 * Shows the real-name verification notice, and its one button moves the user on to
 * ReceiverAuthenticationActivity; the top bar's second text comes from the caller's "title" extra.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandButtonText;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 实名认证说明，尚未认证的用户由此进入认证
 */
public class AuthenticationRemindActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.btn_go_authentication)
	private BrandButtonText btn_go_authentication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authentication_remind);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initTopBarForLeft("实名认证", getIntent().getStringExtra("title"), true);
		btn_go_authentication.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Finishing after starting the verification screen takes this notice out of the back
		// stack, so going back from verification skips it.
		Intent intent = new Intent(activity, ReceiverAuthenticationActivity.class);
		intent.putExtra("title", "实名认证");
		startActivity(intent);
		finish();
	}
}
