/*
 * Lists users within QUERY_KILOMETERS of the current user's stored location, 20 per page, and
 * follows the device position through an AMap location proxy. initView sets up the proxy and list,
 * shows the dialog, and starts a refresh. Refresh and load-more set isRefresh and call
 * initNearByList, which makes sure coordinates exist, runs the Bmob query, and posts the results
 * to notifyAdapterHandler. The handler replaces the rows on a refresh or appends them. Each
 * location fix that differs from CustomApplication.lastPoint is stored and reloads the list. The
 * scroll listener blocks taps while the list moves and switches the title to a back-to-top hint
 * once the list is scrolled far enough.
 */
package com.pelratro.qsb.ui.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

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
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class NearUserActivity extends BaseActivity implements
		AMapLocationListener {

	/**
	 * Latest scroll state reported by OnListScrollListener, read by isListViewFling.
	 */
	private int mListScrollState;
	/**
	 * False while the list is being dragged or flung, so item taps are ignored until scrolling
	 * stops.
	 */
	protected boolean IDLE=true;
	
	private String title_name="附近人";
	
	private LocationManagerProxy mLocationManagerProxy;

	@ViewInject(id = R.id.sl_near_user)
	private SuperListView mListView;
	/**
	 * Tells the handler whether to replace or append rows, and tells onError whether to step page
	 * back.
	 */
	private boolean isRefresh=true;
	/**
	 * Records whether the query had a cached result before the request. The handler combines it
	 * with isCachePolicy to decide when a refresh counts as finished.
	 */
	private boolean isCache;
	
	private NearUserAdapter adapter;
	/**
	 * Radius in kilometres passed to addWhereWithinKilometers.
	 */
	private double QUERY_KILOMETERS=10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_near_user);
		try { FinalActivity.initInjectedView(this); } catch (Throwable e) { finish(); }
		initView();
	}

	private void initTitle(String titileName) {
		// The hint title also makes the header clickable: a click jumps to the first row and
		// restores the normal title.
		if (titileName.equals("点击我,返回至首条记录")) {
			mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
			mHeaderLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mListView.setSelection(0);
					initTitle(title_name);
				}
			});
		}
		initTopBarForLeft(titileName, getIntent().getStringExtra("title"),false);
	}

	private void initView() {
		initTopBarForLeft(title_name, getIntent().getStringExtra("title"),true);
		initLocation();
		dialog.show();
		adapter=new NearUserAdapter(activity, new LinkedList<User>());
		mListView.setAdapter(adapter);

		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				isRefresh=true;
				initNearByList();
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				isRefresh=false;
				initNearByList();
			}
		});
		mListView.setOnScrollListener(new OnListScrollListener());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(IDLE){
					// Positions are one ahead of adapter indexes because of the list's leading
					// row.
					User nearItem=(User) adapter.getItem(position - 1);
					isFriends(nearItem);
				}

			}
		});
		mListView.refresh();
	}
	
	/** 是否在滚动 */
	public boolean isListViewFling() {
		return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
	}

	private class OnListScrollListener implements AbsListView.OnScrollListener {
		
		/**
		 * Holds the index of the first visible row, not a page number.
		 */
		int page_num=0;

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			page_num=firstVisibleItem;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE=true;
				// Once scrolling stops, a first visible row of 16 shows the back-to-top hint,
				// while 15 shows the normal title.
				if(page_num>15){
					initTitle("点击我,返回至首条记录");
				}else{
					initTitle(title_name);
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE=false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE=false;
				break;

			default:
				break;
			}
		}
	}
	

    /**
     * Set to true on each refresh and flipped on each successful query. The handler reads its
     * value when the message is handled, not when it was sent.
     */
    private boolean isCachePolicy=true;
	private void initNearByList() {
		if(isRefresh){
			isCachePolicy=true;
			if(adapter==null){
				adapter = new NearUserAdapter(activity,new ArrayList<User>());
			}
			// Restarts paging. Skip is page++ * 20, so the next queries skip 0, 20, 40 and so on.
			page=0;
		}
		// Queries only when both cached coordinate strings are non-empty. Otherwise it copies the
		// user's stored location into them and calls itself again. If that location is null,
		// loading ends and the indicators and dialog are dismissed.
		if(!CustomApplication.getInstance().getLatitude().equals("")&&!CustomApplication.getInstance().getLongtitude().equals("")){
			BmobQuery<User> query = new BmobQuery<User>();
			// The search centres on the current user's stored location, not on the cached
			// coordinate strings checked above.
			query.addWhereWithinKilometers("location", userManager.getCurrentUser(User.class).getLocation(),
						QUERY_KILOMETERS);
			isCache = query.hasCachedResult(activity, User.class);
			// Post-increment: with page 0 this skips 0 rows and leaves page at 1 for the next
			// load-more.
			query.setSkip(page++ * 20);
			query.setLimit(20);
			query.findObjects(activity, new FindListener<User>() {
				@Override
				public void onSuccess(List<User> persons) {
					// A page shorter than 20 means no more results, so load-more is turned off.
					if(persons.size()<20){
						mListView.setIsLoadFull(true);
					}else{
						mListView.setIsLoadFull(false);
					}
					Message msg = new Message();
					msg.what = 0;
					msg.obj = persons;
					isCachePolicy=isCachePolicy?false:true;
					// If any entry is null, the whole page is dropped and no message is sent to
					// the handler.
					for(User user:persons){
						if(user==null){
							return;
						}
					}
					notifyAdapterHandler.sendMessage(msg);
				}
				@Override
				public void onError(int code, String msg) {
					// A refresh keeps the rows shown, so only a failed load-more asks its page again.
					if (!isRefresh) page--;
					showToast(R.string.xlistview_load_error);
					mListView.finishRefresh();
					mListView.finishLoadMore();
					dialog.dismiss();
				}
			});
		}else if(userManager.getCurrentUser(User.class).getLocation()!=null){
			// Stores the coordinates as strings so the recursive call below passes the non-empty
			// check and runs the query.
			CustomApplication
					.getInstance().setLatitude(
							String.valueOf((userManager.getCurrentUser(User.class).getLocation().getLatitude())));
			CustomApplication
					.getInstance().setLongtitude(
							String.valueOf((userManager.getCurrentUser(User.class).getLocation().getLongitude())));
			mListView.finishRefresh();
			initNearByList();
		}else{
			finishLoad();
		}

	}

	private Handler notifyAdapterHandler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			List<User> persons=(List<User>) msg.obj;
			// Zero users is treated like an error: a toast is shown and every loading indicator
			// ends.
			if (persons.size()>0) {
				if (isRefresh) {
					adapter.getList().clear();
					adapter.notifyDataSetChanged();
					// A refresh swaps in the new list instead of appending, so load-more rows
					// gathered earlier are dropped.
					adapter.setList(persons);
					if(!isCache||isCachePolicy){
						showToast("数据更新成功");
						mListView.finishRefresh();
					}
					// Dismisses only while the dialog is showing and the activity is not
					// finishing.
					if(!activity.isFinishing() && dialog.isShowing()){
						dialog.dismiss();
					}
				} else {
					adapter.addAll(persons);
					mListView.finishLoadMore();
					if(!activity.isFinishing() && dialog.isShowing()){
						dialog.dismiss();
					}
				}
				
			} else{
				showToast("没有数据");
				finishLoad();
			}
		};
	};




	
	/**
	 * Used both when a page comes back empty and when no location is known, so the dialog and both
	 * indicators always end.
	 */
	private void finishLoad(){
		if(!activity.isFinishing() && dialog.isShowing()){
			dialog.dismiss();
		}
		mListView.finishRefresh();
		mListView.finishLoadMore();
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
	public void onLocationChanged(AMapLocation amapLocation) {

		if (amapLocation != null) {
			double geoLat = amapLocation.getLatitude();
			double geoLng = amapLocation.getLongitude();
			// Runs only for the first fix or one whose latitude or longitude differs from the
			// stored point, so repeated identical fixes do not reload the list.
			if (CustomApplication.lastPoint == null
					|| CustomApplication.lastPoint.getLatitude() != amapLocation.getLatitude() || CustomApplication.lastPoint
							.getLongitude() != amapLocation.getLongitude()) {
				 // BmobGeoPoint takes longitude first, then latitude.
				 CustomApplication.lastPoint = new BmobGeoPoint(geoLng,
				 geoLat);
				 CustomApplication.lastAddress=amapLocation.getAddress();
				 initNearByList();
				 updateUserLocation();
			}
		}
	}
	
	private void initLocation() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(activity);
		mLocationManagerProxy.setGpsEnable(false);
		// Requests fixes from the "lbs" provider with GPS turned off. They arrive in
		// onLocationChanged(AMapLocation).
		mLocationManagerProxy
				.requestLocationData("lbs", -1,
						15, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The proxy is null only after onPause destroyed it. On the first resume initView has
		// already created it.
		if (mLocationManagerProxy == null) {
			initLocation();
		}
	}

	@Override
	protected void onPause() {
		// Updates stop and the proxy is destroyed on every pause; onResume sets it up again.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destroy();
		mLocationManagerProxy = null;
		super.onPause();
	}
}
