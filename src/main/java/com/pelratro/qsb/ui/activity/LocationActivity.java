/*
 * Shows one target point and, when it is known, the device's last stored point on a map, together
 * with the straight-line distance between them. onCreate finds the views by id and then calls
 * initView, which subclasses may override. initView either fetches a user's location from Bmob or
 * reads coordinates from the intent, and both paths end in showPoint. showPoint reads
 * CustomApplication.lastPoint at call time, so the distance uses whatever point the app stored
 * most recently.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.GetListener;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandTextView;

/**
 * 位置界面：在地图上显示一个位置（订单、达人或接单人）和我的位置，以及两者的距离
 */
public class LocationActivity extends BaseActivity {

	protected MapView map_view;
	protected BrandTextView tv_location_title;
	protected BrandTextView tv_location_snippet;
	protected BrandTextView tv_location_distance;
	protected BrandButtonText btn_navi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		// 子类 NaviStartActivity 也用这些控件，afinal 只注入本类声明的字段，所以这里直接查找
		map_view = (MapView) findViewById(R.id.map_view);
		tv_location_title = (BrandTextView) findViewById(R.id.tv_location_title);
		tv_location_snippet = (BrandTextView) findViewById(R.id.tv_location_snippet);
		tv_location_distance = (BrandTextView) findViewById(R.id.tv_location_distance);
		btn_navi = (BrandButtonText) findViewById(R.id.btn_navi);
		// initView must run after the lookups above, because it and showPoint write to these
		// views.
		initView();
	}

	protected void initView() {
		initTopBarForLeft("位置");
		// Any other type, including a missing extra, takes the intent-coordinates branch.
		if ("recever_user_location".equals(getIntent().getStringExtra("type"))) {
			dialog.show();
			BmobQuery<User> query = new BmobQuery<User>();
			query.getObject(activity, getIntent().getStringExtra("userid"), new GetListener<User>() {

				@Override
				public void onSuccess(User user) {
					// The user's location is passed on unchecked, so a user with no stored
					// location reaches showPoint's null branch and gets a toast.
					dialog.dismiss();
					showPoint(user.getLocation(), MyUtils.getNick(activity, user, userManager.getCurrentUserObjectId()),
							user.getAddress());
				}

				@Override
				public void onFailure(int code, String msg) {
					dialog.dismiss();
					showToast("获取对方位置失败");
				}
			});
		} else {
			// "scan"：调用方给出经纬度（键名为 longtitude）
			showPoint(new BmobGeoPoint(getIntent().getDoubleExtra("longtitude", 0), getIntent().getDoubleExtra(
					"latitude", 0)), getIntent().getStringExtra("title"), getIntent().getStringExtra("snippet"));
		}
	}

	/**
	 * 显示位置、我的位置（CustomApplication.lastPoint）与距离；没有位置时返回 false
	 */
	protected boolean showPoint(BmobGeoPoint point, String title, String snippet) {
		// A null point leaves the title, snippet and map untouched, and the false result lets
		// callers such as NaviStartActivity keep dependent controls hidden.
		if (point == null) {
			showToast("暂无位置信息");
			return false;
		}
		tv_location_title.setText(title);
		tv_location_snippet.setText(snippet);
		// LatLng takes latitude first, while the BmobGeoPoint built in initView takes longitude
		// first.
		LatLng target = new LatLng(point.getLatitude(), point.getLongitude());
		map_view.addMarker(target, title);
		BmobGeoPoint myPoint = CustomApplication.lastPoint;
		if (myPoint == null) {
			tv_location_distance.setText("暂未获取到我的位置");
		} else {
			LatLng mine = new LatLng(myPoint.getLatitude(), myPoint.getLongitude());
			map_view.addMarker(mine, "我的位置");
			// calculateLineDistance gives metres, and dividing by 1000 turns them into kilometres:
			// 1534 m becomes 1.534 before MyUtils.get2Double formats it.
			tv_location_distance.setText("距离我 " + MyUtils.get2Double(AMapUtils.calculateLineDistance(mine, target) / 1000)
					+ " km");
		}
		return true;
	}
}
