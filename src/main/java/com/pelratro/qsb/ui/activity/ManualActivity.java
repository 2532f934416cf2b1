package com.pelratro.qsb.ui.activity;

import android.os.Bundle;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.BrandTextView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Shows a manual page with a title and a content text.
 */
public class ManualActivity extends BaseActivity{
	@ViewInject(id=R.id.tv_manual_title)
	private BrandTextView tv_manual_title;
	@ViewInject(id=R.id.tv_manual_content)
	private BrandTextView tv_manual_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		// If view injection fails, the activity is finished, but initView still runs.
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}
	private void initView() {
		// manual_type defaults to 0 when absent; every value falls to the default branch.
		int manual_type=getIntent().getIntExtra("manual_type", 0);
		switch (manual_type) {
		default:
			break;
		}
		
	}
}
