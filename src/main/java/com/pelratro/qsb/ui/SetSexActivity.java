/*
 * Activity that runs only the base creation step and sets no layout.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;

import com.pelratro.qsb.BaseActivity;

public class SetSexActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
