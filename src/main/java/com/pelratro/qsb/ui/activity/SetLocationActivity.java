/*
 * Lets the user pick a city with a CityPicker and returns it under the LOCATION result code. The
 * city shown at start is kept in city, and the picker's listener records in flag whether a
 * selection was made. The confirm row then decides what goes into the "data" extra before
 * finishing.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.CityPicker;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SetLocationActivity extends BaseLocationActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.citypicker)
	private CityPicker cityPicker;

	@ViewInject(id = R.id.ll_confirm)
	private LinearLayout llConfirm;

	private Intent intent;
	private boolean flag = false;
	/**
	 * Snapshot of the picker's city when the screen opens, used to tell whether the confirmed city
	 * changed.
	 */
	private String city = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_location);

		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		returnData();
	}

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
		setResult(BmobConstants.LOCATION, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_confirm:
			showSelectedResult();
			break;
		default:
			break;
		}
	}

	private void showSelectedResult() {

		intent = new Intent();
		// There are three outcomes. A selection of a new city sends its name. A selection equal to
		// the starting city sends an Intent without "data". No selection sends the string "false".
		if (flag) {
			if (!city.equals(cityPicker.getCity_string())) {
				intent.putExtra("data", cityPicker.getCity_string());
			}
		} else {
			intent.putExtra("data", "false");
		}
		returnData();
	}

}
