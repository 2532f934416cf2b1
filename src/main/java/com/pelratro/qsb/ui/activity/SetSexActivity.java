/*
 * Activity that only runs the base class's onCreate; it sets no layout and adds no behaviour.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;

import com.pelratro.qsb.BaseActivity;

public class SetSexActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

}
