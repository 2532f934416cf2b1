/*
 * Shows a list of ages from 1 to 100 and hands the chosen one back to the calling screen under the
 * AGE result code. Tapping a row builds the result Intent and finishes at once. The header back
 * button and the system back key reach the same returnData path, but then the Intent field is
 * still null unless a row was tapped, so the result carries no age.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.view.HeaderLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ShowToast") 
public class SetAgeActivity extends BaseActivity {

	@ViewInject(id = R.id.lv_age)
	private ListView lvAge;

	/**
	 * Created only when a row is tapped. It stays null if the user leaves by going back, so
	 * returnData then sends the AGE code with no data.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_age);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		initView();
	}

	public void initTopBarForLeft(String titleName) {
		mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);

		mHeaderLayout.init(HeaderLayout.HeaderStyle.TITLE_DOUBLE_IMAGEBUTTON);
		mHeaderLayout.setTitleAndLeftImageButton(titleName,
				R.drawable.base_action_bar_back_bg_selector,
				new HeaderLayout.onLeftImageButtonClickListener() {

					@Override
					public void onClick() {
						returnData();
					}
				});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		returnData();
	}

	private void initView() {
		// Each row is a map with one key. SimpleAdapter binds its "ages" value into the R.id.age
		// view of item_age.
		ArrayList<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
		for (int i = 1; i <= 100; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ages", i);
			lists.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, lists,
				R.layout.item_age,

				new String[] { "ages" },

				new int[] { R.id.age });
		lvAge.setAdapter(adapter);
		lvAge.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				intent = new Intent();
				// List positions start at 0 while ages start at 1, so row 0 returns "1" and row 99
				// returns "100". The age is sent as a string.
				intent.putExtra("data", String.valueOf(position + 1));
				
				returnData();
			}
		});
		
		initTopBarForLeft("更改年龄");
	}

	private void returnData() {
		setResult(BmobConstants.AGE, intent);
		finish();
	}
}
