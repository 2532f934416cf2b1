/*
 * Shows a fixed list of font names. When one is tapped, its list position goes to the
 * application's setTypeface, the list is redrawn and static fontChange flags are raised on
 * FirstFragment and ShoutFragment.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.ui.fragment.FirstFragment;
import com.pelratro.qsb.ui.fragment.ShoutFragment;
import com.pelratro.qsb.ui.view.SuperListView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class FontListActivity extends BaseActivity {

	@ViewInject(id = R.id.lv_data)
	SuperListView listview;
	private String title_name = "修改字体";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_list);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
		// The order of these names matters, because the tapped row's position, not its name, is
		// what gets passed on.
		String[] data = { "pop字体", "方正粗圆", "方正古隶", "方正华隶", "方正静蕾简体",
				"方正卡通简体", "方正流行体简体", "方正胖头鱼", "方正启体简体", "方正小篆", "方正硬笔行书",
				"方正正圆", "方正准圆", "华康少女字体", "华康娃娃体", "华康中黑字体", "华文彩云", "华文行楷",
				"华文新宋", "华文新魏", "楷体", "隶书", "明兰", "诺基亚古印", "苹果丽黑", "瘦金体", "微软雅黑14M",
				"文泉驿微米黑", "幼圆" };
		// Each string is placed in the tv_item_str view of an item_array row.
		final ArrayAdapter adapter = new ArrayAdapter(FontListActivity.this,
				R.layout.item_array, R.id.tv_item_str, data);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Typeface numbers start at 1 and the list's header row is position 0, so tapping the
				// first entry passes 1.
				CustomApplication.getInstance().setTypeface(position);
				// Setting the same adapter again makes the list rebuild its rows after the
				// typeface change.
				listview.setAdapter(adapter);
				showToast("更换成功");
				// These static flags tell the two fragments that the font was changed.
				FirstFragment.fontChange = true;
				ShoutFragment.fontChange = true;
			}
		});
	}

}
