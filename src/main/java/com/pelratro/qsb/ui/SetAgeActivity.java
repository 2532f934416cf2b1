/*
 * A picker screen that lists ages 1 to 100 and hands the choice back to the calling activity. A
 * tapped row stores its age in the shared intent field as a "data" extra. Tapping a row, the
 * header's back button and the system back key all go through returnData, which sets result code 8
 * and finishes.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.view.HeaderLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ShowToast")
public class SetAgeActivity extends BaseActivity{
	@ViewInject(id = R.id.lv_age)
	private ListView lvAge;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_age);
		try{
			FinalActivity.initInjectedView(this);
		}catch(Throwable e){
			finish();
		}
		initView();
	}
	
	@Override
	public void initTopBarForLeft(String titleName) {
		// Replaces the base header so that its back button returns a result instead of only
		// closing the screen.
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
	
	// 设置年龄
	private void initView() {
		ArrayList<HashMap<String, Object>> listPelple=new ArrayList<HashMap<String,Object>>();
		// Each row map holds one Integer under "ages", which the adapter binds to the row's age
		// view.
		for(int i=1;i<=100;i++){
			HashMap<String, Object> maps=new HashMap<String, Object>();
			maps.put("ages", i);
			listPelple.add(maps);
		}
		SimpleAdapter adapter=new SimpleAdapter(this, 
				listPelple, 
				R.layout.item_age, 
				new String[]{"ages"}, 
				new int[]{R.id.age});
		lvAge.setAdapter(adapter);
		lvAge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				intent = new Intent();
				// Positions start at 0, so the row at position 3 returns the string "4".
				intent.putExtra("data", String.valueOf(position+1));
				returnData();
			}
		});
		initTopBarForLeft("更改年龄");
	}
	
	private void returnData(){
		// The intent stays null until a row is tapped, so leaving without a choice returns code 8
		// with no data.
		setResult(8, intent);
		finish();
	}
}
