/*
 * Shows the manual screen from activity_manual, binds its title and content views by annotation
 * injection and finishes the activity if injection throws.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ManualActivity extends BaseActivity {

	@ViewInject(id=R.id.tv_manual_title) private TextView tv_manual_title;
	@ViewInject(id=R.id.tv_manual_content) private TextView tv_manual_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		// Defaults to 0 when the starting intent has no manual_type extra.
		int manual_type = getIntent().getIntExtra("manual_type", 0);
		switch (manual_type) {
			default:
				break;
		}
	}

	
}
