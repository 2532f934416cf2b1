/*
 * Shows a static introduction page about 牵手币, with a header built from a fixed label and the
 * caller's "title" extra. If binding the views or setting up the header throws, the activity
 * finishes.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import net.tsz.afinal.FinalActivity;

/**
 * 牵手币相关介绍页面
 * @ClassName: IntegrationIntroductionActivity
 */
public class IntegrationIntroductionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qsgold_introduce);
		try {
			FinalActivity.initInjectedView(this);
			initView();
		} catch (Throwable e) {
			finish();
		}
	}

	private void initView() {
		initTopBarForLeft("牵手币相关",getIntent().getStringExtra("title"),true);
		
	}
}
