/*
 * Shows a static introduction layout under a top bar with a fixed caption and the intent's "title"
 * extra.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

/**
 * 功能介绍
 */
public class QsbFunctionIntroductionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qsb_function_introduction);
		initTopBarForLeft("功能介绍", getIntent().getStringExtra("title"), true);
	}
}
