/*
 * Shows users near the current user's stored location in a paged list with pull-to-refresh,
 * fetching ten users at a time through BmobQuery. Pull-to-refresh and the refresh button clear the
 * list and restart paging at zero. Load-more appends the next page. The shared isRefresh flag
 * tells initNearByList which of these two to do. An AMap location proxy stores each new position
 * in the app-wide last point and reloads the list; the proxy is paused and resumed with the
 * activity. Scroll state blocks item clicks during scrolling and switches the title bar to a
 * scroll-back title once the list has moved far down.
 */
package com.pelratro.qsb.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.NearUserAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 附近的人
 * @ClassName: NearUserActivity
 */
public class NearUserActivity extends BaseActivity implements AMapLocationListener {
	/**
	 * Default title, restored when the scroll-back title is clicked or when the list stops near
	 * the top.
	 */
	private String title_name = "附近人";
	@ViewInject(id = R.id.sl_near_user)
	private SuperListView mListView;
	@ViewInject(id = R.id.shuaxin)
	private Button shuaxin;
	/**
	 * Read by initNearByList: true clears the adapter and resets page to zero before querying,
	 * false appends the next page; refresh and load-more set it just before calling.
	 */
	private boolean isRefresh = true;
	/**
	 * Passed unchanged as the radius argument of addWhereWithinRadians.
	 */
	private double QUERY_KILOMETERS = 10000;
	private NearUserAdapter adapter;
	/**
	 * Last scroll state reported by OnListScrollListener, read by isListViewFling.
	 */
	private int mListScrollState;
    private LocationManagerProxy mLocationManagerProxy;
	private void initTitle(String titileName) {
		
		// Only the scroll-back title installs a header click listener; clicking it jumps to the
		// first row and restores the normal title.
		if (titileName.equals("点击我,返回至首条记录")) {
			this.mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
			mHeaderLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListView.setSelection(0);
					initTitle(title_name);
				}
			});
		}
		

		initTopBarForLeft(titileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_user);
		// A failure to inject the annotated views finishes the activity.
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}
		init();
		initView();
	}

	private void initView() {
		initTopBarForLeft(title_name);
		dialog.show();
		// Starts empty; initNearByList fills it page by page and empties it on refresh.
		adapter = new NearUserAdapter(activity, new LinkedList<User>());
		mListView.setAdapter(adapter);
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				isRefresh = true;
				initNearByList();
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			
			@Override
			public void onLoadMore() {
				isRefresh = false;
				initNearByList();
			}
		});
		mListView.setOnScrollListener(new OnListScrollListener());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Clicks are ignored while the list is dragged or flung. List positions are one
				// ahead of adapter indexes, so list position 1 maps to adapter item 0.
				if (IDLE) {
					User user = (User) adapter.getItem(position - 1);
					isFriends(user);
				}
			}
		});
		shuaxin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.show();
				isRefresh = true;
				// Clears every cached BmobQuery result before reloading from page zero.
				BmobQuery.clearAllCachedResults(activity);
				initNearByList();
			}
		});

		initNearByList();
	}

	/**
	 * False while the list is touched or flung, true once it settles; set by OnListScrollListener.
	 */
	protected boolean IDLE = true;

	public boolean isListViewFling() {
		return (mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	}

	/**
	 * 查询附近的好友
	 * 
	 */
	private void initNearByList() {
		if(isRefresh){
			adapter.getList().clear();
			page = 0;
		}
		// The query runs only when both app-wide coordinate strings are non-empty; otherwise the
		// else branch first tries to fill them from the user's stored location.
		if (!CustomApplication.getInstance().getLatitude().equals("")
				&& !CustomApplication.getInstance().getLongtitude().equals("")){
			BmobQuery<User> query = new BmobQuery<User>();
			// The search centre is the current user's stored location, not the app-wide strings
			// checked above.
			query.addWhereWithinRadians("location",
					userManager.getCurrentUser(User.class).getLocation(), QUERY_KILOMETERS);
			// Skip is computed before page is incremented: with page 2 the query skips 20 users,
			// fetches up to 10 and leaves page at 3 for the next load-more.
			query.setSkip(page++ * 10);
			query.setLimit(10);
			//查询出来的的数据无法按照与自己距离先后排序
			query.findObjects(activity, new FindListener<User>() {
				@Override
				public void onSuccess(List<User> users) {
					// A page shorter than ten marks the list as fully loaded; a full page keeps
					// load-more available.
					if(users.size()<10){
						mListView.setIsLoadFull(true);
					}else {
						mListView.setIsLoadFull(false);
					}
					if (users.size() > 0) {
						adapter.addAll(users);
					}
					mListView.finishRefresh();
					mListView.finishLoadMore();
					dialog.dismiss();
				}

				@Override
				public void onError(int arg0, String arg1) {
					showToast(R.string.xlistview_load_error);
					mListView.finishRefresh();
					mListView.finishLoadMore();
					dialog.dismiss();
				}
			});
		} else {
			// Copies the stored location into the app-wide strings and retries once;
			// String.valueOf of a double is never empty, so the retry takes the query branch.
			if (null != userManager.getCurrentUser(User.class).getLocation()) {
				String lat = String.valueOf(userManager.getCurrentUser(User.class).getLocation()
						.getLatitude());
				CustomApplication.getInstance().setLatitude(lat);
				String lng = String.valueOf(userManager.getCurrentUser(User.class).getLocation()
						.getLongitude());
				CustomApplication.getInstance().setLongtitude(lng);
				mListView.finishRefresh();
				initNearByList();
			} else {
				// With no location anywhere, only the spinners and dialog are stopped; the list
				// keeps whatever is left after the refresh clearing above.
				mListView.finishRefresh();
				mListView.finishLoadMore();
				dialog.dismiss();
			}
		}
	}

	private class OnListScrollListener implements AbsListView.OnScrollListener {
		/**
		 * First visible row index from the latest onScroll, checked when scrolling stops.
		 */
		int page_num =0;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			page_num = firstVisibleItem;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			// 当不滚动
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				// When the first visible index is above 15, for example 16, the scroll-back title
				// is shown; otherwise the normal title comes back.
				if (page_num>15) {
					initTitle("点击我,返回至首条记录");
				} else {
					initTitle(title_name);
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;
			}
		}
	}
	

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override

	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation loc) {

		if (loc != null) {
			double latitude = loc.getLatitude();
			double longtitude = loc.getLongitude();

			// Only a position that differs from the last stored point triggers work, so repeated
			// identical fixes do not reload the list.
			if (CustomApplication.lastPoint == null
					|| CustomApplication.lastPoint.getLatitude() != loc.getLatitude() || CustomApplication.lastPoint
							.getLongitude() != loc.getLongitude()) {
				// BmobGeoPoint takes longitude first, then latitude.
				CustomApplication.lastPoint = new BmobGeoPoint(longtitude, latitude);
				CustomApplication.lastAddress = loc.getAddress();
				// Reloads with whatever isRefresh value the last refresh or load-more left, then
				// passes the new position to updateUserLocation.
				initNearByList();
				updateUserLocation();

			}

		}
	}
	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(activity);
		// GPS is turned off before location data is requested with this activity as the listener.
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, this);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Requests updates again because onPause removes this listener.
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, this);
	}
	@Override
	protected void onPause() {
		// The listener is removed on pause and requested again on resume.
		mLocationManagerProxy.removeUpdates(this);
		super.onPause();
	}
	@Override
	protected void onDestroy() {
	    // Releases the location proxy at the end of the activity's life.
	    mLocationManagerProxy.destroy();
		super.onDestroy();
	}
	
}
