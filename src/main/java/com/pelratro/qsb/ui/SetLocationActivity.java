/*
 * Lets the user pick a city with a picker and hands the choice back to the caller as an activity
 * result with code 7. The city shown when the screen opens is kept, the picker's listener records
 * whether a selection was made, and the confirm row builds the result intent before returnData
 * finishes the screen.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelratro.qsb.R;
import com.pelratro.qsb.view.CityPicker;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 更改所属城市
 */
public class SetLocationActivity extends BaseLocationActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.citypicker)
	private CityPicker cityPicker;
	@ViewInject(id = R.id.ll_confirm)
	private LinearLayout llConfirm;
	
	/**
	 * Picker's city at start-up; a confirmed pick equal to it adds no data extra.
	 */
	private String city = "";
	/**
	 * Set by the picker's listener; when false, confirm sends the string "false" as data.
	 */
	private boolean flag = false;
	private Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_location);
		/** net.tsz.afinal依赖注入 **/
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		initView();
	}

	@Override
	public void onBackPressed() {
		// The intent passed on is whatever confirm last built, or null if confirm was never
		// pressed.
		super.onBackPressed();
		returnData();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		initTopBarForLeft("更改所属城市");
		llConfirm.setOnClickListener(this);
		city = cityPicker.getCity_string();
		cityPicker.setOnSelectingListener(new CityPicker.OnSelectingListener() {
			@Override
			public void selected(boolean selected) {
				flag = selected;
			}
		});

	}

	private void returnData() {
		setResult(7, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_confirm:
			showSelectedResult();
			break;
		}
	}

	/**
	 * 返回选中的地点信息
	 */
	private void showSelectedResult() {
		// A fresh intent each time, so a data extra from an earlier confirm does not carry over.
		intent= new Intent();
		if (flag) {
			if(!city.equals(cityPicker.getCity_string())){
				intent.putExtra("data", cityPicker.getCity_string());
			}
		}else{
			intent.putExtra("data", "false");
		}
		
		returnData();
	}
}
