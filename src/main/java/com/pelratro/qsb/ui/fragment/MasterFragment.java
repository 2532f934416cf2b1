/*
 * Shows nearby orders from other users as a paged, pull-to-refresh list and lets the user narrow
 * them by distance. A location request through LocationManagerProxy stores the device position in
 * CustomApplication.lastPoint, and initNearByList queries orders within QUERY_KILOMETERS of that
 * point, 20 per page. The query callback passes each page to notifyAdapterHandler, which replaces
 * or extends the adapter's list and ends the list's loading indicators. isRefresh, page, isCache
 * and isCachePolicy are shared between the query, its callback and the handler, so each query must
 * set isRefresh before it runs. The title bar's right button opens a popup whose four rows choose
 * the radius and start a fresh query.
 */
package com.pelratro.qsb.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MasterAdapter;
import com.pelratro.qsb.adapter.ShoutListAdapter;
import com.pelratro.qsb.bean.MasterBean;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.activity.ContactDarenActivity;
import com.pelratro.qsb.ui.activity.ImageViewActivity;
import com.pelratro.qsb.ui.activity.LocationActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 
 * <类概述：寻找达人模块>
 */
@SuppressLint("ValidFragment")
public class MasterFragment extends BaseFrament implements AMapLocationListener,
		View.OnClickListener {

	@ViewInject(id = R.id.listview)
	private SuperListView mListView;

	// 加载中布局
	@ViewInject(id = R.id.ll_loading_new_data)
	private LinearLayout loading_new_data;

	// 是否刷新数据
	private boolean isRefresh = true;

	/**
	 * Distance popup; rebuilt on each showAvatarPop and dismissed by setDistance or by a touch
	 * outside it.
	 */
	private PopupWindow avatorPop;

	/**
	 * Created by initLocation and nulled in onDestroy, so onResume can tell whether location
	 * updates must be requested again.
	 */
	private LocationManagerProxy mLocationManagerProxy;

	private MasterAdapter adapter;

	// 记录滑动时的listview状态
	private int mListScrollState;

	// 滚动标记
	private boolean IDLE;

	/**
	 * Index of the next page to ask for; each query uses it for the skip and then increments it,
	 * and a refresh resets it to 0.
	 */
	private int page = 0;

	/**
	 * isCache records whether a cached result existed when the query was built; isCachePolicy is
	 * toggled on each successful delivery so the handler can tell which pass of a refresh it is
	 * handling.
	 */
	private boolean isCache, isCachePolicy;

	/**
	 * Holds the instance that last inflated its view in onCreateView.
	 */
	public static MasterFragment masterFragment;

	/**
	 * Sent as the "title" extra when an order is opened.
	 */
	private String title_name = "达人列表";

	/**
	 * Starts at 1000000 (全部) until a distance is picked in the popup. Whatever value it holds is passed as
	 * the radius of the nearby query.
	 */
	private float QUERY_KILOMETERS = 1000000;
	MainActivity main;
	HeaderLayout.onRightImageButtonClickListener popClick = new HeaderLayout.onRightImageButtonClickListener() {
		public void onClick() {
			showAvatarPop();
		}
	};

	public MasterFragment() {

	}

	/**
	 * main normally comes through this constructor. onResume, the popup and the scroll listener
	 * all dereference it; after the no-argument constructor, onResume takes it from the host
	 * activity.
	 */
	public MasterFragment(MainActivity context) {
		this.main = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across calls; on reuse it is detached from its old parent so
		// the container can add it again without an "already has a parent" error.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_master, container,
					false);
			FinalActivity.initInjectedView(this, mView);
			masterFragment = this;
			initView();
		} else {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}
		return mView;
	}

	/**
	 * 请求刷新
	 */
	private void onRefreshData() {
		// Drops the running request first so that repeated refreshes do not stack listeners.
		mLocationManagerProxy.removeUpdates(this);
		int random = new Random().nextInt(1000);
		// Interval is one minute plus up to 999 ms of jitter (random 420 gives 60420 ms), with a
		// 15 m minimum distance, using the "lbs" provider.
		mLocationManagerProxy.requestLocationData(
				"lbs", 60 * 1000 + random, 15,
				this);
		mLocationManagerProxy.setGpsEnable(false);
	}

	@Override
	public void onResume() {
		// Covers instances built with the no-argument constructor, where main was never set.
		if (main == null) {
			main = (MainActivity) getActivity();
		}
		// onDestroy nulls the proxy, so updates are requested again here when the fragment comes
		// back.
		if (mLocationManagerProxy == null) {
			initLocation();
		}
		main.initTitle("first", "first", false, mListView, R.drawable.select,
				popClick);
		super.onResume();
	}

	private void showAvatarPop() {
		View view = LayoutInflater.from(act).inflate(R.layout.pop_first_choice,
				null);

		// 获取自定义布局中的控件
		LinearLayout position_a = (LinearLayout) view
				.findViewById(R.id.position_a);
		LinearLayout position_b = (LinearLayout) view
				.findViewById(R.id.position_b);
		LinearLayout position_c = (LinearLayout) view
				.findViewById(R.id.position_c);
		LinearLayout position_d = (LinearLayout) view
				.findViewById(R.id.position_d);

		position_a.setOnClickListener(this);
		position_b.setOnClickListener(this);
		position_c.setOnClickListener(this);
		position_d.setOnClickListener(this);

		// The focusable flag and the non-null background drawable are what let the popup receive
		// the outside touches handled below.
		avatorPop = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, true);
		avatorPop.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch outside the popup closes it and is consumed, so it does not reach the
				// views underneath.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (avatorPop != null && avatorPop.isShowing()) {
						avatorPop.dismiss();
					}
					return true;
				}
				return false;
			}
		});

		avatorPop.setTouchable(true);
		avatorPop.setFocusable(true);
		avatorPop.setOutsideTouchable(true);
		avatorPop.setBackgroundDrawable(new BitmapDrawable());
		// 设置pop的动画样式
		avatorPop.setAnimationStyle(R.style.First_Animation);
		// x , y 是相对于父控件的显示位置 偏移量

		avatorPop.showAtLocation(main.title, Gravity.RIGHT | Gravity.TOP, 1,
				main.title.getHeight() + main.title.getHeight() / 2 + 5);
	}

	@Override
	public void onClick(View v) {
		// An id that matches none of the cases keeps index 0, which selects the 5 km radius.
		int select_page = 0;
		switch (v.getId()) {
		case R.id.position_a:
			select_page = 0;
			break;
		case R.id.position_b:
			select_page = 1;
			break;
		case R.id.position_c:
			select_page = 2;
			break;
		case R.id.position_d:
			select_page = 3;
			break;
		}
		setDistance(select_page);
	}

	/**
	 * Maps the popup index to a radius (0→5 km, 1→10 km, 2→30 km, 3→1000000 km) and reloads from
	 * the first page; the progress dialog is closed later by the handler or by finishLoad.
	 */
	private void setDistance(int select_page) {
		dialog.setTitle("正在筛选");
		dialog.show();
		switch (select_page) {
		case 0:
			QUERY_KILOMETERS = 5;
			break;
		case 1:
			QUERY_KILOMETERS = 10;
			break;
		case 2:
			QUERY_KILOMETERS = 30;
			break;
		case 3:
			QUERY_KILOMETERS = 1000000;
			break;
		}
		isRefresh = true;
		initNearByList();
		avatorPop.dismiss();
	}

	/**
	 * @Title: initView
	 * @return void
	 */
	private void initView() {
		// Requests location before the list is set up, so lastPoint may already be filled when the
		// first query runs.
		initLocation();
		adapter = new MasterAdapter(act, new ArrayList<Order>());
		adapter.setmFragment(this);
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new OnListScrollListener());
		// 设置SuperListView的刷新和加载更多监听器
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Location is re-requested on a separate thread while the query runs at once with
				// whatever lastPoint holds.
				isRefresh = true;
				new Thread() {
					public void run() {
						onRefreshData();
					};
				}.start();
				initNearByList();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(act, ContactDarenActivity.class);
				Bundle bundle = new Bundle();
				// The list's position is one ahead of the adapter index, so position 1 opens the
				// first order.
				bundle.putSerializable("masterbean",
						(Serializable) adapter.getList().get(position - 1));
				it.putExtra("title", title_name);
				it.putExtras(bundle);
				startActivity(it);
			}
		});

		adapter.setOnPictureClickListener(new MasterAdapter.OnPictureClickListener() {
			public void onPictureClick(int position) {
				ArrayList<String> images = new ArrayList<String>();
				images.add(adapter.getList().get(position).getUser().getAvatar());
				Intent intent = new Intent(act, ImageViewActivity.class);
				intent.putStringArrayListExtra("urls", images);
				intent.putExtra("position", position);
				startDefaultActivity(intent);
				act.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Load-more keeps page as it is, so the query skips the rows already loaded.
				isRefresh = false;
				initNearByList();
			}
		});

		adapter.setOnLocationClickListener(new MasterAdapter.OnLocationClickListener() {

			@Override
			public void onLocationClick(int position) {
				// The order's stored point, address and poster's nick are passed to the map screen
				// in "scan" mode.
				Order currentOrder = (Order) adapter.getItem(position);
				if (currentOrder != null) {
					BmobGeoPoint lastPoint = currentOrder.getLocation();
					Intent mapIntent = new Intent(act,
							LocationActivity.class);
					mapIntent.putExtra("type", "scan");
					mapIntent.putExtra("latitude", lastPoint.getLatitude());
					mapIntent.putExtra("longtitude", lastPoint.getLongitude());
					mapIntent.putExtra("snippet",
							currentOrder.getOrder_address());
					mapIntent
							.putExtra("title", currentOrder.getUser().getNick());
					startActivity(mapIntent);
				}
			}
		});
		adapter.setOnMultiPictureClickListener(new ShoutListAdapter.OnMultiPictureClickListener() {

			public void onMultiPictureClick(ArrayList<String> photos,
					int picIndex) {
				Intent intent = new Intent(act, ImageViewActivity.class);
				intent.putStringArrayListExtra("urls", photos);
				intent.putExtra("position", picIndex);
				startDefaultActivity(intent);
				act.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		mListView.refresh();
	}

	/**
	 * True only while the last reported scroll state is a fling.
	 */
	public boolean isListViewFling() {
		return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
	}

	/**
	 * 获取附近的达人订单
	 * 
	 * @Title: initNearByList
	 * @return void
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void initNearByList() {
		// With no signed-in user, no query is sent and the session is logged out instead.
		final User curUser = userManager.getCurrentUser(User.class);
		BmobQuery<Order> query = new BmobQuery<Order>();
		// A refresh starts from page 0 and arms isCachePolicy so that the first successful
		// delivery toggles it to false.
		if (isRefresh) {
			isCachePolicy = true;
			if (adapter == null) {
				adapter = new MasterAdapter(act, new ArrayList<Order>());
			}
			page = 0;
		}
		if (curUser != null) {
			// Filters orders within QUERY_KILOMETERS of the last stored location, with order_state
			// 1 and order_type 100, and includes the user so rows can show the poster.
			query.addWhereWithinKilometers("location", CustomApplication.lastPoint,
					QUERY_KILOMETERS);
			query.addWhereEqualTo("order_state",1);
			query.addWhereEqualTo("order_type",100);
			query.include("user");
			if (isRefresh) {
				query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
			}
			// Page 0 skips 0 rows, page 1 skips 20; the post-increment moves page forward before
			// the result is known.
			query.setSkip(page++ * 20);
			query.setLimit(20);
			query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
			// Read before findObjects, so it reflects the cache state before this query.
			isCache = query.hasCachedResult(act, Order.class);
			query.findObjects(act, new FindListener<Order>() {
				@Override
				public void onSuccess(List<Order> locations) {
					// A page shorter than 20 rows marks the list as fully loaded, which stops
					// further load-more.
					if (locations.size() < 20) {
						mListView.setIsLoadFull(true);
					} else{
						mListView.setIsLoadFull(false);
					}
					Message msg = new Message();
					msg.what = 0;
					msg.obj = locations;
					// Flips the flag: on a refresh the first success sets it to false and a second
					// success sets it back to true.
					isCachePolicy = !isCachePolicy ? true : false;
					// 存在未关联用户的订单时不刷新列表
					for (Order locationInfo : locations) {
						if (locationInfo.getUser() == null) {
							finishLoad();
							return;
						}
					}
					// List updates go through the handler so adapter and view changes run on the
					// handler's thread rather than in the callback.
					notifyAdapterHandler.sendMessage(msg);
				}

				@Override
				public void onError(int arg0, String arg1) {
					// Codes 9009 and 100 are ignored here and leave the indicators as they are.
					if (arg0 != 9009
							&& arg0 != 100) {
						// A refresh keeps the rows shown, so only a failed load-more asks its page
						// again.
						if (!isRefresh) page--;
						if (isAdded()) {
							showToast(getString(R.string.xlistview_load_error));
						}
						finishLoad();
					}
				}
			});
		} else {
			CustomApplication.getInstance().logout();
		}
	}

	/**
	 * 刷新数据 Handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler notifyAdapterHandler = new Handler() {

		// Dispatches on isRefresh: a refresh replaces the adapter's list, a load-more appends to
		// it.
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			List<Order> locations = (List<Order>) msg.obj;
			if (locations != null) {
				if (locations.size() > 0) {
					if (isRefresh) {
						adapter.setList(locations);
						// With no earlier cache the first delivery ends the refresh; with a cache,
						// only the delivery that flips isCachePolicy back to true does.
						if (!isCache || isCachePolicy) {
							mListView.finishRefresh();
							showToast("数据已加载成功");
						}
						if (!act.isFinishing() && dialog.isShowing())
							dialog.dismiss();
					} else {
						System.out.println("数目2："
								+ adapter.getList().size());
						adapter.addAll(locations);
						mListView.finishLoadMore();
					}
				} else {
					// An empty result on refresh replaces the list with nothing; on load-more the
					// rows already shown stay.
					if (isRefresh) {
						adapter.setList(locations);
					}
					finishLoad();
					showToast("没有数据了");
				}
			} else {
				showToast("没有数据了");
				finishLoad();
			}
		};
	};

	/**
	 * 完成刷新
	 * 
	 * @Title: finishLoad
	 * @return void
	 */
	private void finishLoad() {
		// The dialog is touched only while the activity is alive; both list indicators are ended
		// because either kind of load may be the one finishing.
		if (!act.isFinishing() && dialog.isShowing())
			dialog.dismiss();
		mListView.finishRefresh();
		mListView.finishLoadMore();
	}

	private class OnListScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Index of the first visible row, updated on every scroll.
		 */
		int page_num = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			page_num = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;

			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				// Once scrolling stops below row 15, the title changes to a hint inviting a tap to
				// return to the top; otherwise the normal title is restored.
				if (page_num > 15) {
					main.initTitle("点击我,返回至首条记录", "first", false, mListView,
							R.drawable.select, popClick);
				} else {
					main.initTitle("first", "first", false, mListView,
							R.drawable.select, popClick);
				}
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			}
		}
	}

	/**
	 * Required by the listener interface; only the AMapLocation callback is used.
	 */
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
		// Error code 0 is treated as a successful fix; any other result closes the dialog and
		// shows a failure toast.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// 定位成功回调信息，设置相关消息
			double latitude = amapLocation.getLatitude();
			double longtitude = amapLocation.getLongitude();

			// The stored point is replaced and the user's location updated only on the first fix
			// or when either coordinate differs exactly from the stored one.
			if (CustomApplication.lastPoint == null
					|| !(CustomApplication.lastPoint.getLatitude() == amapLocation
							.getLatitude() && CustomApplication.lastPoint
							.getLongitude() == amapLocation.getLongitude())) {// 第一次定位|位置有改变
				// The point is built with longitude first and latitude second.
				CustomApplication.lastPoint = new BmobGeoPoint(longtitude,
						latitude);
				CustomApplication.lastAddress = amapLocation.getAddress();
				updateUserLocation();
			}
		} else {
			dialog.dismiss();
			showToast("定位失败");
		}
	}

	/**
	 * 更新用户的经纬度坐标
	 * */
	public void updateUserLocation() {
		// Passes the current user to updateLocation, which receives the new lastPoint.
		User currentUser = userManager.getCurrentUser(User.class);
		updateLocation(currentUser);
	}

	private void initLocation() {
		// Network-only request ("lbs", GPS off) with an interval of -1 and a 15 m minimum
		// distance.
		mLocationManagerProxy = LocationManagerProxy.getInstance(act);
		mLocationManagerProxy.setGpsEnable(false);
		mLocationManagerProxy.requestLocationData(
				"lbs", -1, 15, this);
	}

	@Override
	public void onDestroy() {
		// Removes updates and releases the proxy before nulling it, so onResume will create a
		// fresh one.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
			mLocationManagerProxy = null;
		}
		super.onDestroy();
	}

}
