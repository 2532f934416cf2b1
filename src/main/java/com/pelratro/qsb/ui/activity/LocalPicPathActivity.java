/*
 * Shows the device's images in a grid and lets the user tick up to BmobConstants.SELECT_COUNT of
 * them. The selected paths live in listSelectPath in the order they were ticked, and the
 * checkboxes and the button's count are redrawn from it after each tap. The done button returns
 * them as the "listSelectPath" string-list extra with RESULT_OK; leaving any other way sets no
 * result here.
 */
package com.pelratro.qsb.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandCheckBox;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 本地图片多选界面：最多选 SELECT_COUNT 张，以 listSelectPath 返回所选的文件路径
 */
public class LocalPicPathActivity extends BaseActivity {

	@ViewInject(id = R.id.gv_local_pic)
	private GridView gv_local_pic;
	@ViewInject(id = R.id.btn_select_ok)
	private BrandButtonText btn_select_ok;
	private ArrayList<String> listSelectPath = new ArrayList<String>();
	private BaseListAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_local_pic);
		FinalActivity.initInjectedView(this);
		initTopBarForLeft("选择图片", getIntent().getStringExtra("title"), true);
		adapter = new PicAdapter(queryLocalPics());
		gv_local_pic.setAdapter(adapter);
		gv_local_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = adapter.getList().get(position);
				// A tap on a ticked picture unticks it, and a new one is added only below the
				// limit: with a limit of 9 and 9 ticked, the tenth is refused with a toast and the
				// list stays as it was.
				if (listSelectPath.contains(path)) {
					listSelectPath.remove(path);
				} else if (listSelectPath.size() < BmobConstants.SELECT_COUNT) {
					listSelectPath.add(path);
				} else {
					showToast("最多只能选择" + BmobConstants.SELECT_COUNT + "张图片");
				}
				showCount();
				// Every row is rebound so each checkbox matches the list again.
				adapter.notifyDataSetChanged();
			}
		});
		btn_select_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra("listSelectPath", listSelectPath);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		showCount();
	}

	private void showCount() {
		btn_select_ok.setText("完成(" + listSelectPath.size() + "/" + BmobConstants.SELECT_COUNT + ")");
	}

	/**
	 * 本机图片的文件路径，新的在前
	 */
	private List<String> queryLocalPics() {
		List<String> paths = new ArrayList<String>();
		// Only the file path column is read, sorted by DATE_ADDED descending; a null cursor leaves
		// the list empty.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		return paths;
	}

	private class PicAdapter extends BaseListAdapter<String> {

		PicAdapter(List<String> list) {
			super(LocalPicPathActivity.this, list);
		}

		@Override
		public View bindView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.item_local_pic, null);
			}
			String path = list.get(position);
			ImageView iv_local_pic = ViewHolder.get(view, R.id.iv_local_pic);
			BrandCheckBox cb_local_pic = ViewHolder.get(view, R.id.cb_local_pic);
			ImageLoaderUtil.displayImage("file://" + path, iv_local_pic);
			// The checkbox only mirrors listSelectPath; taps are handled by the grid's item
			// listener.
			cb_local_pic.setChecked(listSelectPath.contains(path));
			return view;
		}
	}
}
