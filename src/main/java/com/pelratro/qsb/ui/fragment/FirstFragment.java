/*
 * Shows a paged list of recent orders near the user, lets the user filter them by distance, and
 * handles grabbing an order. A location listener keeps CustomApplication.lastPoint up to date.
 * initNearByList builds a query around that point with the chosen radius and type, fetches 20 rows
 * per page, and posts the result to notifyAdapterHandler, which replaces the list on a refresh or
 * appends to it on load-more. Pull-to-refresh, load-more, the retry view and the filter popup all
 * go through that one path, tied together by isRefresh, page and the static QUERY_KILOMETERS.
 * Grabbing an order shows a confirm dialog, then acceptOrder pushes a JSON message to the order's
 * owner, throttled per order by the timestamps in hm.
 */
package com.pelratro.qsb.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.daimajia.swipe.SwipeLayout;
import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ShoutListAdapter;
import com.pelratro.qsb.adapter.UserOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.activity.ImageShowerActivity;
import com.pelratro.qsb.ui.activity.ImageViewActivity;
import com.pelratro.qsb.ui.activity.LocationActivity;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.MyGridView;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ValidFragment")
public class FirstFragment extends BaseFrament implements AMapLocationListener, View.OnClickListener {

	public static final String SER_KEY = "com.example.order";

	@ViewInject(id = R.id.common_actionbar)
	HeaderLayout common_actionbar;

	/**
	 * Static and set only by getInstance, so every instance shares the last container passed in.
	 * onResume, the scroll listener and the popup all dereference it.
	 */
	static MainActivity main;

	private LocationManagerProxy mLocationManagerProxy;

	private UserOrderAdapter adapter;

	// 筛选弹窗
	PopupWindow avatorPop;

	/**
	 * Last state reported by OnListScrollListener; isListViewFling reads it.
	 */
	private int mListScrollState;

	/**
	 * A value of 0 leaves order_type unfiltered. Any other value adds an equality constraint on
	 * order_type in initNearByList.
	 */
	private static int ORDER_TYPE_CODE = 0;

	// 根据时间戳来判断是否重复点击抢单
	private static HashMap<String, Long> hm = new HashMap<String, Long>();

	@ViewInject(id = R.id.listview)
	private SuperListView mListView;

	/**
	 * True means the next query starts again at page 0 and its result replaces the list. False
	 * means the result is appended. Each caller sets it just before calling initNearByList.
	 */
	private boolean isRefresh = true;

	/**
	 * 没有数据时显示的加载新数据的提示
	 */
	@ViewInject(id = R.id.ll_loading_new_data)
	private LinearLayout loading_new_data;

	/**
	 * Read by initNearByList; when it is null, the user is logged out instead of a query being
	 * run.
	 */
	private User user;

	/**
	 * 查询订单的半径距离
	 */
	private static double QUERY_KILOMETERS = 1000000;

	/**
	 * Static, so the chosen radius outlives the fragment. The default 1000000 is the same value as
	 * option 3 in setDistance.
	 */
	private static boolean temp = false;

	private boolean isOpen = false;
	private Drawable[] drawables;
	private boolean issjb = true;

	private static int CHOICE_CODE = 0;

	/**
	 * When set, onResume rebinds the adapter with SuperListView.flag cleared during the rebind,
	 * then clears this flag again.
	 */
	public static boolean fontChange = false;

	private String[] select;

	/**
	 * Any message sent to this handler reloads the list through initNearByList.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			initNearByList();
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached in mView and injected only once. On later calls it is
		// detached from its old parent before being returned, because a view can have only one
		// parent.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_first, container, false);
			FinalActivity.initInjectedView(this, mView);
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
	 * 上传本地位置
	 */
	public void updateUserLocation() {
		// 更新资料
		updateLocation(userManager.getCurrentUser(User.class));
	}

	private void initLocation() {

		mLocationManagerProxy = LocationManagerProxy.getInstance(act);
		// GPS is turned off before the request, so updates come from the "lbs" provider. The
		// interval here is -1, while onRefreshData re-requests at about 60 s.
		mLocationManagerProxy.setGpsEnable(false);
		// 单位ms
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);

	}

	@Override
	public void onResume() {
		// The adapter is set again so the rows are rebuilt, for example after the font setting
		// changed.
		if (fontChange) {
			SuperListView.flag = false;
			mListView.setAdapter(adapter);
			SuperListView.flag = true;
			fontChange = false;
		}
		// The header is set again on every resume, and popClick is installed as its right-button
		// handler.
		main.initTitle("first", "first", false, mListView, R.drawable.base_action_bar_select_bg_selector, popClick);
		// onPause destroys the location proxy and sets it to null, so each resume creates it again
		// here.
		if (mLocationManagerProxy == null) {
			initLocation();
		}
		user = userManager.getCurrentUser(User.class);
		// With no current user, the screen goes to login and this activity finishes;
		// super.onResume still runs afterwards.
		if (user == null) {
			showToast("您的账号已在其他设备上登录!");
			startActivity(new Intent(act, LoginActivity.class));
			finish();
		}
		super.onResume();
	}

	/**
	 * Wires every adapter callback to this fragment, then either shows the empty view or starts
	 * the list's refresh.
	 */
	public void initView() {
		initLocation();
		user = userManager.getCurrentUser(User.class);

		adapter = new UserOrderAdapter(act, new LinkedList<Order>());
		adapter.setmFragment(this);
		adapter.setOnLocationClickListener(new UserOrderAdapter.OnLocationClickListener() {

			@Override
			public void onLocationClick(int position) {
				Order order = adapter.getItem(position);
				if (order != null) {
					BmobGeoPoint point = order.getLocation();

					Intent intent = new Intent(act, LocationActivity.class);
					intent.putExtra("type", "scan");
					intent.putExtra("latitude", point.getLatitude());
					intent.putExtra("longtitude", point.getLongitude());
					intent.putExtra("snippet", order.getOrder_address());
					intent.putExtra("title", order.getOrder_title());

					startActivity(intent);
				}

			}
		});
		adapter.setOnReceiveClickListener(new UserOrderAdapter.OnReceiveClickListener() {

			@Override
			public void onReceiveClick(int position, SwipeLayout swipeLayout) {

				Order order = adapter.getList().get(position);
				// An order the current user published cannot be grabbed by that user. Any other
				// order opens a confirm dialog whose positive button runs
				// AgreeAcceptTheTaskClickImpl.
				if (!StringUtils.isEquals(order.getUser().getObjectId(), userManager.getCurrentUserObjectId())) {
					act.showDialogs(order.getOrder_title(), "您是否能完成订单：" + order.getOrder_description(), "坚决完成任务",
							"放弃", new AgreeAcceptTheTaskClickImpl(order, swipeLayout, position),
							new GiveUpReceivingTaskClickImpl(swipeLayout, position));
				} else {
					showToast("抱歉，你不能自己抢自己发布的订单");
				}
			}
		});
		adapter.setOnOpenListener(new UserOrderAdapter.OnOpenListener() {

			@Override
			public void onOpenClick(SwipeLayout swipeLayout) {
				// Tapping toggles the row's swipe state between open and closed.
				if (swipeLayout.getOpenStatus() == SwipeLayout.Status.Open) {
					swipeLayout.close();
				} else {
					swipeLayout.open();
				}
			}
		});
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new OnListScrollListener());

		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Location updates restart on a background thread. The query runs at once with
				// whatever lastPoint already holds, so it does not wait for a new fix.
				isRefresh = true;
				new Thread() {

					public void run() {
						onRefreshData();
					}
				}.start();
				initNearByList();

			}
		});

		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Load-more keeps the page counter, so the next query skips the rows already
				// loaded.
				isRefresh = false;
				initNearByList();

			}
		});

		adapter.setOnMultiPictureClickListener(new ShoutListAdapter.OnMultiPictureClickListener() {

			@Override
			public void onMultiPictureClick(ArrayList<String> photos, int picIndex) {
				Intent intent = new Intent(act, ImageViewActivity.class);
				intent.putStringArrayListExtra("urls", photos);
				intent.putExtra("position", picIndex);
				startDefaultActivity(intent);
				act.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		adapter.setOnPictureClickListener(new UserOrderAdapter.OnPictureClickListener() {

			@Override
			public void onPictureClick(int position) {
				Intent intent = new Intent();
				intent.putExtra("avatar", adapter.getList().get(position).getUser().getAvatar());
				intent.putExtra("position", position);

				intent.setClass(act, ImageShowerActivity.class);
				startDefaultActivity(intent);
				act.overridePendingTransition(R.anim.zoom_enter, 0);

			}
		});
		loading_new_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The retry view hides itself, fetches the user manager and current user again,
				// and reloads from page 0 behind the loading dialog.
				dialog.setTitle("数据加载");
				dialog.show();
				mListView.setVisibility(View.VISIBLE);
				loading_new_data.setVisibility(View.GONE);
				userManager = BmobUserManager.getInstance(act);
				isRefresh = true;
				user = userManager.getCurrentUser(User.class);
				initNearByList();
			}
		});
		if (userManager == null) {
			EmptyData();
		} else {
			mListView.refresh();
		}

	}

	/**
	 * 接单，货抢单
	 * 
	 * @param order
	 * @param position
	 */
	private void acceptOrder(final Order order, int position) {
		// 获求浏览当前listview列表的那条item
		System.out.println("position:" + position);

		// The push payload holds two one-element lists: "user" with the current user and "order"
		// with the grabbed order. It is serialised to JSON.
		Map<String, Object> orders_user = new HashMap<String, Object>();
		List<User> users = new ArrayList<User>();
		users.add(userManager.getCurrentUser(User.class));
		List<Order> orders = new ArrayList<Order>();
		orders.add(order);
		orders_user.put("user", users);
		orders_user.put("order", orders);
		final String gsonStr = GsonUtils.parseObject2Gson(orders_user);

		final User user = order.getUser();
		// The push is addressed by the owner's objectId, so an owner without an installId or
		// objectId gets only a toast.
		if (user != null && !StringUtils.isEmpty(user.getInstallId()) && !StringUtils.isEmpty(user.getObjectId())) {
			Long lastTime = hm.get(order.getObjectId());
			// On the first grab, the time is recorded before sending. The entry stays even if the
			// push fails, so a retry soon after is refused.
			if (lastTime == null) {
				// 第一次点击抢单
				long currentTimeMillis = System.currentTimeMillis();
				hm.put(order.getObjectId(), currentTimeMillis);
				manager.sendJsonMessage(gsonStr, user.getObjectId(), new PushListener() {
					@Override
					public void onSuccess() {
						dialog.dismiss();
						showToast("抢单成功");

					}

					@Override
					public void onFailure(int arg0, String arg1) {
						dialog.dismiss();
						showToast("抢单失败" + arg1);
					}
				});

			} else {
				long now = System.currentTimeMillis();
				// Elapsed milliseconds since the recorded grab of this order.
				long chazhi = now - (hm.get(order.getObjectId())).longValue();
				Log.e("TAG", chazhi + "");
				Log.e("TAG", order.getObjectId());
				// 5 * 60 * 60 = 18000, so within 18000 ms a repeat grab is refused. After that,
				// the entry is removed without sending, and the next tap sends again. At exactly
				// 18000 neither branch runs and the dialog stays open.
				if (chazhi < (5 * 60 * 60)) {
					showToast("请不要重复抢单哦");
					dialog.dismiss();
				} else if (chazhi > (5 * 60 * 60)) {
					// 删除该条数据
					hm.remove(order.getObjectId());
					dialog.dismiss();
				}

			}

		} else {
			dialog.dismiss();
			showToast("对方订单信息不完整，请看看其他的订单");
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 0 returns the row position to remove. A missing extra reads as -2 and is
		// ignored, as is any position at or past the list size.
		switch (requestCode) {
		case 0:
			if (data != null) {
				int position = data.getIntExtra("position", -2);
				if (position != -2 && adapter.getList().size() > position) {
					adapter.getList().remove(position);
					adapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 没有数据
	 */
	@SuppressLint("HandlerLeak")
	private void EmptyData() {
		// Swaps the list for the "load new data" view, whose click starts a fresh reload.
		mListView.setVisibility(View.GONE);
		loading_new_data.setVisibility(View.VISIBLE);
		dialog.dismiss();
	}

	/**
	 * Stops the current updates and requests again at 60000 ms plus a random 0–999 ms. For
	 * example, nextInt 437 gives an interval of 60437 ms.
	 */
	private void onRefreshData() {
		mLocationManagerProxy.removeUpdates(this);
		Random random = new Random();
		int nextInt = random.nextInt(1000);

		mLocationManagerProxy.requestLocationData("lbs", (60 * 1000) + nextInt, 15, this);
		mLocationManagerProxy.setGpsEnable(false);

	}

	@Override
	public void onPause() {
		// The proxy is destroyed and nulled here; onResume recreates it.
		dialog.dismiss();
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destroy();
		mLocationManagerProxy = null;
		super.onPause();
	}

	public boolean isListViewFling() {
		return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void initNearByList() {
		// Builds and runs one page query. Results reach the list only through notifyAdapterHandler
		// or finishLoad.
		BmobQuery<Order> query = new BmobQuery<Order>();

		// A refresh resets page to 0 and isCachePolicy to true before the query is built.
		if (isRefresh) {
			isCachePolicy = true;
			if (adapter == null) {
				adapter = new UserOrderAdapter(act, new ArrayList<Order>());
			}
			page = 0;
		}
		if (user != null) {
			if (ORDER_TYPE_CODE != 0) {
				query.addWhereEqualTo("order_type", ORDER_TYPE_CODE);
			}
			// 查询限定时间前24小时内的数据
			String date = TimeUtil.ADayAgo();
			// The date string from a day ago is parsed back into a BmobDate, which is the lower
			// bound for createdAt.
			BmobDate bmobDate = new BmobDate(TimeUtil.stringToDate(date, "yyyy-MM-dd HH:mm:ss"));
			// 查询之前选择的距离
			query.addWhereWithinKilometers("location", CustomApplication.lastPoint, QUERY_KILOMETERS);
			// Only the listed order_state values are fetched, and order_type 100 is excluded.
			// include("user") fills in each order's user, which the rows and acceptOrder read.
			Integer[] names = new Integer[] { 9, 8, 1, 7 };

			query.addWhereGreaterThanOrEqualTo("createdAt", bmobDate);
			query.addWhereContainedIn("order_state", Arrays.asList(names));
			query.addWhereNotEqualTo("order_type", 100);
			query.include("user");
			// Cache-then-network is used only on a refresh. isCachePolicy flips on every success,
			// so after the reset to true, a first success leaves it false and a second leaves it
			// true.
			if (isRefresh) {
				query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
			}
			// page 0 gives skip 0 and moves page to 1; the next load-more then skips 20. page is
			// advanced before the result arrives, which is why onError steps it back.
			query.setSkip(page++ * 20);
			query.setLimit(20);
			query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
			// Records whether a cached result existed before the fetch. The handler uses it to
			// decide whether to play the sound and show the toast.
			isCache = query.hasCachedResult(act, Order.class);
			query.findObjects(act, new FindListener<Order>() {
				@Override
				public void onSuccess(List<Order> orders) {

					// A short page of fewer than 20 rows tells the list there are no further
					// pages.
					if (orders.size() < 20) {
						mListView.setIsLoadFull(true);
					} else {
						mListView.setIsLoadFull(false);
					}

					Message msg = new Message();
					msg.what = 0;
					msg.obj = orders;
					isCachePolicy = !isCachePolicy;
					// One order without a user drops the whole batch. Nothing is posted to the
					// handler, so the list stays as it was; the loading views finish.
					for (Order order : orders) {
						User user = order.getUser();
						if (user == null) {
							finishLoad();
							return;
						}
					}

					notifyAdapterHandler.sendMessage(msg);

				}

				@Override
				public void onError(int arg0, String arg1) {
					// Error 9009 is ignored entirely: no page rollback and no finishLoad. Error
					// 100 shows the empty view instead of a toast.
					if (arg0 != 9009) {
						// A refresh keeps the rows shown, so only a failed load-more asks its page
						// again.
						if (!isRefresh) page--;
						if (arg0 == 100) {
							EmptyData();
						} else {
							if (isAdded()) {
								showToast(getString(R.string.xlistview_load_error));
							}
							finishLoad();
						}
					}
				}
			});
		} else {
			CustomApplication.getInstance().logout();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler notifyAdapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<Order> orders = (List<Order>) msg.obj;
			if (orders != null) {
				if (orders.size() > 0) {

					// A refresh replaces the whole list, while load-more appends to it. An empty
					// result clears the list only on a refresh.
					if (isRefresh) {
						adapter.getList().clear();
						adapter.notifyDataSetChanged();
						adapter.setList(orders);

						// A refresh served from cache and then from the network passes this check
						// only on the second success, because isCachePolicy is true again by then.
						// With no cache there is a single success, and it passes because isCache
						// is false.
						if (!isCache || isCachePolicy) {
							// 如果是第一次，并且不是从缓存中获取的数据，而是时间到了服务器里面去获取新数据
							// 加载声音
							boolean isAllow = CustomApplication.getInstance().getSpUtil().isAllowVoice();
							if (isAllow) {
								CustomApplication.getInstance().getSuperListMediaPlayerStop().start();
							}
							// 返回成功
							mListView.finishRefresh();

							// 返回加载成功OK
							showToast("数据已加载成功");
						}

						if (!act.isFinishing() && dialog.isShowing()) {
							dialog.dismiss();
						}

					} else {

						// Load-more appends the page and ends only the load-more indicator.
						adapter.addAll(orders);
						mListView.finishLoadMore();
					}
				} else {
					// An empty page ends both indicators. Only a refresh empties the rows;
					// load-more keeps them.
					finishLoad();
					showToast("没有数据了");
					if (isRefresh) {
						adapter.setList(orders);
					}
				}
			} else {
				// A null result is set on the adapter as the list.
				adapter.setList(orders);
				showToast("没有数据了");
				finishLoad();
			}

		}
	};

	/**
	 * Ends both the refresh and load-more indicators, whichever one was running. The dialog is
	 * dismissed only while the activity is alive and the dialog is showing.
	 */
	private void finishLoad() {

		if (!act.isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
		mListView.finishRefresh();

		mListView.finishLoadMore();

	}

	/**
	 * Overload from the plain Android listener; it does nothing. Only the AMapLocation overload
	 * acts.
	 */
	@Override
	public void onLocationChanged(Location arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	private boolean isCache;
	/**
	 * Index of the next page to fetch, 20 rows each. It is reset to 0 on a refresh.
	 */
	private int page;

	/**
	 * True while the list is idle; false during a fling or touch scroll.
	 */
	protected boolean IDLE = true;

	private class OnListScrollListener implements AbsListView.OnScrollListener {
		/**
		 * First visible row from the last onScroll, checked when scrolling stops.
		 */
		int page_num = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			page_num = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				// With more than 15 rows above the top, the header shows the tap-to-return text;
				// otherwise it shows the default title.
				if (page_num > 15) {
					main.initTitle("点击我,返回至首条记录", "first", false, mListView, R.drawable.select, popClick);
				} else {
					main.initTitle("first", "first", false, mListView, R.drawable.select, popClick);
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only a fix whose error code is 0 counts. Anything else dismisses the dialog and shows a
		// failure toast.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			// 获取位置信息
			// 获取纬度和经度
			double latitude = amapLocation.getLatitude();
			double longtitude = amapLocation.getLongitude();
			// The stored point and address are replaced, and the location uploaded, only when the
			// coordinates differ. The new BmobGeoPoint takes longitude first.
			if (CustomApplication.lastPoint == null || CustomApplication.lastPoint.getLatitude() != amapLocation.getLatitude()
					|| CustomApplication.lastPoint.getLongitude() != amapLocation.getLongitude()) {
				CustomApplication.lastPoint = new BmobGeoPoint(longtitude, latitude);
				CustomApplication.lastAddress = amapLocation.getAddress();
				updateUserLocation();
			}
		} else {
			dialog.dismiss();
			showToast("定位失败");
		}

	}

	/**
	 * 设置筛选条件
	 * 
	 * @param select_page
	 */
	private void setDistance(int select_page) {

		// 正在筛选
		dialog.setTitle("正在筛选");
		dialog.show();

		// Options 0–3 map to 5, 10, 30 and 1000000 km. Any other value keeps the current radius
		// but still reloads.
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

		default:
			break;
		}
		// Rows are cleared before the query so results from the old radius disappear. The popup is
		// closed after the query has started.
		isRefresh = true;
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		initNearByList();

		avatorPop.dismiss();

	}

	/**
	 * Must run before the fragment resumes, since onResume calls the static main it sets.
	 */
	public static FirstFragment getInstance(MainActivity container) {
		FirstFragment firstFragment = new FirstFragment();
		main = container;
		return firstFragment;
	}

	/**
	 * Starts the list's own refresh from outside the fragment.
	 */
	public void RefreshData() {
		mListView.refresh();
	}

	DisplayMetrics screenMetrics = new DisplayMetrics();
	int sbar;
	private MyGridView category_clothes;
	ImageView iv_individual;
	RelativeLayout layout_individual;
	ImageView iv_merchant;
	RelativeLayout layout_merchant;

	/**
	 * Flipped on every query success and reset to true by a refresh; read in notifyAdapterHandler.
	 */
	private boolean isCachePolicy = true;

	// 筛选的弹窗事件
	private void showAvatarPop() {
		// Builds a new popup on each call and stores it in avatorPop. All four rows route to this
		// fragment's onClick.
		View view = LayoutInflater.from(act).inflate(R.layout.pop_first_choice, null);

		LinearLayout position_a = (LinearLayout) view.findViewById(R.id.position_a);
		LinearLayout position_b = (LinearLayout) view.findViewById(R.id.position_b);
		LinearLayout position_c = (LinearLayout) view.findViewById(R.id.position_c);
		LinearLayout position_d = (LinearLayout) view.findViewById(R.id.position_d);

		position_a.setOnClickListener(this);
		position_b.setOnClickListener(this);
		position_c.setOnClickListener(this);
		position_d.setOnClickListener(this);

		avatorPop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A touch outside the popup closes it and is consumed; other touches pass through.
		avatorPop.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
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

		avatorPop.setAnimationStyle(R.style.First_Animation);
		// Anchored at the top right below the header, with y = height + height / 2 + 5. For
		// example, a 48 px header gives 48 + 24 + 5 = 77 px.
		avatorPop.showAtLocation(main.title, Gravity.TOP | Gravity.RIGHT, 1, main.title.getHeight() + (main.title.getHeight() / 2) + 5);
	}

	private int selectedPosition = 0;

	/**
	 * Passed to initTitle as the header's right-button handler, so it opens the filter popup.
	 */
	HeaderLayout.onRightImageButtonClickListener popClick = new HeaderLayout.onRightImageButtonClickListener() {
		@Override
		public void onClick() {
			showAvatarPop();
		}
	};

	@Override
	public void onClick(View v) {
		// Starts at 0, so a click from any other view id selects the 5 km filter.
		int type = 0;
		switch (v.getId()) {
		case R.id.position_a:
			type = 0;
			break;
		case R.id.position_b:
			type = 1;
			break;

		case R.id.position_c:
			type = 2;
			break;
		case R.id.position_d:
			type = 3;
			break;
		default:
			break;
		}
		setDistance(type);
	}

	/**
	 * Keeps the order, row and position chosen in the confirm dialog. On confirm, it shows the
	 * fragment's progress dialog, which acceptOrder or its push callbacks then dismiss.
	 */
	private class AgreeAcceptTheTaskClickImpl implements DialogInterface.OnClickListener {

		Order order;
		SwipeLayout swipeLayout;
		int position;

		public AgreeAcceptTheTaskClickImpl(Order temp, SwipeLayout tempLayout, int tempPosition) {
			order = temp;
			swipeLayout = tempLayout;
			position = tempPosition;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			FirstFragment.this.dialog.show();
			swipeLayout.close();
			acceptOrder(order, position);
		}

	}

	/**
	 * Declining only closes the prompt and swipes the row shut; no order or timestamp changes.
	 */
	public class GiveUpReceivingTaskClickImpl implements DialogInterface.OnClickListener {

		SwipeLayout swipeLayout;

		public GiveUpReceivingTaskClickImpl(SwipeLayout tempLayout, int position) {
			swipeLayout = tempLayout;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			swipeLayout.close();

		}

	}

}
