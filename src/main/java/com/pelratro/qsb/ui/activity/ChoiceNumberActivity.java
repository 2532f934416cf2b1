/*
 * Shows a list of the numbers 0 to 99. Tapping a row only shows a toast with the row's position;
 * nothing is returned to the caller.
 */
package com.pelratro.qsb.ui.activity;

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

/**选择人数的页面
*/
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
			finish();
		}
		
		initview();
	}
    
	private void initview() {
		
		List<Map<String ,Object>> mList = new ArrayList<Map<String,Object>>();
		// Builds 100 rows, each a map holding a single integer under "key". SimpleAdapter binds
		// that value as text into tv_numbers.
		for(int i=0;i<100;i++){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("key", i);
			mList.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(activity, mList, R.layout.item_numbers,
				new String[]{"key"}, new int[]{R.id.tv_numbers});
		lv_numbers.setAdapter(adapter );
		lv_numbers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row i holds the number i, so the position equals the number shown; tapping "5"
				// toasts "5***".
				showToast(position+"***");
				
			}
		});
		

	}
   
}
