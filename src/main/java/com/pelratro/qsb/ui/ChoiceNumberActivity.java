/*
 * Lists the numbers 0 to 99 and toasts the tapped row's position followed by "***". Each row is
 * backed by a one-entry map whose "key" value SimpleAdapter binds to tv_numbers in the
 * item_numbers layout.
 */
package com.pelratro.qsb.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ChoiceNumberActivity extends BaseActivity {
	@ViewInject(id = R.id.lv_numbers)
	private ListView lv_numbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_number);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}
		initview();

	}

	private void initview() {
		List<Map<String, Object>> mList=new ArrayList<>();
		// Each map holds the Integer i, which SimpleAdapter shows as text, so the sixth row reads
		// "5".
		for(int i =0;i<100;i++){
			Map<String, Object> map=new HashMap<>();
			map.put("key",i);
			mList.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(activity, mList,
				R.layout.item_numbers, new String[] {"key" },
				new int[] { R.id.tv_numbers });
		lv_numbers.setAdapter(adapter);
		lv_numbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position; no header view is added here, so it equals the shown
				// number: tapping "7" toasts "7***".
				showToast(arg2+"***");
			}
		});

	}
}
