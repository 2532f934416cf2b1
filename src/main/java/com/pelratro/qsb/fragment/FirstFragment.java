/*
 * Shows a paged list of nearby orders fetched from Bmob, filtered by order type, order state and a
 * radius around the shared CustomApplication.lastPoint, which the AMap location callback keeps
 * current. The fragment's view is inflated and wired once, then reused; the first load runs one
 * second after setup through mHandler. isRefresh and page decide whether a query replaces the list
 * from page 0 or appends the next 10 rows. A side popup menu, opened by the menu button or a
 * rightward fling, changes the static type and distance filters and reloads, dimming the window
 * while it shows. Scroll state gates item clicks and swaps the title for a back-to-top prompt.
 */
package com.pelratro.qsb.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobQuery.CachePolicy;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.UserOrderAdapter;
import com.pelratro.qsb.bean.GameBean;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.Info3Activity;
import com.pelratro.qsb.ui.LocationActivity;
import com.pelratro.qsb.ui.ReleaseIndentActivity;
import com.pelratro.qsb.ui.TaskDetailedActivity;
import com.pelratro.qsb.view.AlwaysMarqueeTextView;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class FirstFragment extends BaseFrament implements AMapLocationListener, OnClickListener{
	/**
	 * Bundle key under which a tapped Order is passed to TaskDetailedActivity.
	 */
	public static final String SER_KEY = "com.andy.order";

	private UserOrderAdapter adapter;
	@ViewInject(id = R.id.listview)
	private SuperListView  mListView;
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * Set in onPause; onResume then requests focus on the marquee view again.
	 */
	private boolean is_focus = false;
	@ViewInject(id = R.id.paomateng)
	private AlwaysMarqueeTextView paomateng;
	@ViewInject(id = R.id.rl_title)
	private RelativeLayout rl_title;
	@ViewInject(id = R.id.shuaxin)
	private Button shuaxin;
	private String title_name = "订单列表";
	private PopupWindow popupWindow;
	@ViewInject(id = R.id.img_btn_menu)
	private ImageButton img_btn_menu;
	@ViewInject(id = R.id.ll_loading_new_data)
	private LinearLayout loading_new_data;
	/**
	 * True makes the next initNearByList empty the adapter and restart at page 0; false appends
	 * the next page.
	 */
	private boolean isRefresh = true;

	/* 筛选类型条件 */
	private static int ORDER_TYPE_CODE =0 ;
	/**
	 * Search radius in kilometers around lastPoint; 1000000 is the value the menu's "all" entry
	 * restores.
	 */
	private static  double QUERY_KILOMETERS=1000000;
	
	/**
	 * Any message triggers a list load; used for the delayed first load in initView.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			initNearByList();
			super.handleMessage(msg);
		}
	};
	@ViewInject(id=R.id.common_actionbar)
	HeaderLayout common_actionbar;

	/**
	 * Only the back-to-top title gets a header click listener, which jumps to row 0 and restores
	 * title_name; every call also sets the right button to open ReleaseIndentActivity.
	 */
	private void initTitle(String titileName) {
		if(titileName.equals("点击我,返回至首条记录")){
			mHeaderLayout=(HeaderLayout)findViewById(R.id.common_actionbar);
			mHeaderLayout.setOnClickListener(new OnClickListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View arg0) {
			mListView.setSelection(0);
			   initTitle(title_name);
				}
			});
		}
		initTopBarForRight(titileName, R.drawable.base_action_bar_edit_bg_selector, new HeaderLayout.onRightImageButtonClickListener(){

			@Override
			public void onClick() {
				Intent intent = new Intent();
				intent.setClass(act, ReleaseIndentActivity.class);
				startDefaultActivity(intent);

				// 发布动画
				act.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
	}

	public FirstFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across calls; if it is still attached to an earlier parent it is
		// detached first, because a view can have only one parent.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_first, container, false);
			// Injection must run before init and initView, which use the injected fields.
			FinalActivity.initInjectedView(this, mView);
			init();
			initView();
		} else if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		
		return mView;
	}
	//刷新用户定位
	public void updateUserLocation() {
		updateLocation(userManager.getCurrentUser(User.class));
	}

	private void init() {
		mLocationManagerProxy = LocationManagerProxy.getInstance(act);
		// 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗， 注意设置合适的定位时间的间隔，并且在合适时间调用removeUpdates()方法来取消定位请求
		// 在定位结束后，在合适的生命周期调用destroy()方法
		mLocationManagerProxy.setGpsEnable(false);
		// Network ("lbs") location only, GPS off, with this fragment as listener; onRefreshData
		// later replaces this request with a periodic one.
		mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
	}

	public void onResume() {
		// onPause destroys and nulls the proxy, so it is rebuilt here.
		if (mLocationManagerProxy == null) {
			init();
		}
		if(is_focus){
			paomateng.setFocusable(true);
			paomateng.setFocusableInTouchMode(true);
			paomateng.requestFocus();
		}
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	public void  initView(){
		// Dismissed by finishLoad, EmptyData or a failed location fix.
		dialog.show();
		initPopuptWindow();
		initGameTitle();
		initTitle(title_name);//初始化TitleBar
		img_btn_menu.setOnClickListener(popClick);
		adapter = new UserOrderAdapter(act,new LinkedList<Order>());
		adapter.setmFragment(new FirstFragment());
		adapter.setOnPictureClickListener(new UserOrderAdapter.OnPictureClickListener() {
			@Override
			public void onPictureClick(int position) {
				// Bounds check guards against a stale position; the current user's own picture
				// opens Info3Activity with from=me, anyone else goes through isFriends.
				if(adapter.getList().size()>position){
					User user = adapter.getList().get(position).getUser();
					if(user.getObjectId().equals(userManager.getCurrentUserObjectId())){
						Bundle mBundle = new Bundle();
						Intent intent = new Intent();
						intent.setClass(act, Info3Activity.class);
						intent.putExtra("from","me");
						mBundle.putSerializable("user", user);
						intent.putExtras(mBundle);
						startActivity(intent);
					}else{
						isFriends(user);
					}
				}


			}
		});
		shuaxin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				isRefresh=true;
		       // Drops Bmob's cached query results before reloading from page 0.
		       BmobQuery.clearAllCachedResults(act);
				initNearByList();
			}
		});

		adapter.setOnLocationClickListener(new UserOrderAdapter.OnLocationClickListener() {
			@Override
			public void onLocationClick(int position) {
				if(adapter.getList().size()>position){
					Order order = adapter.getList().get(position);
					BmobGeoPoint point = order.getLocation();
					Intent intent = new Intent(act, LocationActivity.class);
					intent.putExtra("type", "scan");//表明是扫描跳转至LocationActivity，将显示地图界面，查看用户地址和我的当前地址
					intent.putExtra("latitude", point.getLatitude());
					intent.putExtra("longtitude", point.getLongitude());
					intent.putExtra("snippet", order.getOrder_address());
					intent.putExtra("title", order.getOrder_title());
					startActivity(intent);
				}

			}
		});
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new OnListScrollListener());
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				// Pull-to-refresh also reschedules location updates before reloading.
				isRefresh=true;
				onRefreshData();
				initNearByList();
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener(){
			@Override
			public void onLoadMore() {
				// Keeps page as is, so the query skips the rows already shown.
				isRefresh=false;
				initNearByList();
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Clicks are ignored while the list is scrolling; the item at position-1 is sent,
				// so row 1 maps to adapter index 0.
				if(IDLE){
					Intent mIntent = new Intent(act,
							TaskDetailedActivity.class);

					Bundle mBundle = new Bundle();
					mBundle.putSerializable(SER_KEY,
							(java.io.Serializable) adapter.getList().get(position-1));
					mBundle.putInt("position",position);
					mIntent.putExtras(mBundle);
					startActivity(mIntent);
				}
			}
		});
		loading_new_data.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.setTitle("数据加载");
				dialog.show();
				mListView.setVisibility(View.VISIBLE);
				loading_new_data.setVisibility(View.GONE);
				// Fetches the user manager again before retrying the load.
				userManager = BmobUserManager.getInstance(act);
				initNearByList();
			}
		});
		// Without a user manager the retry placeholder is shown; otherwise the list loads after a
		// 1000 ms delay.
		if(userManager==null){
			EmptyData();
		}else {
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}

	}


	@SuppressLint("HandlerLeak")
	private void EmptyData() {
		mListView.setVisibility(View.GONE);
		loading_new_data.setVisibility(View.VISIBLE);
		dialog.dismiss();
	}
	//刷新时间间隔
	private void onRefreshData() {
		// Replaces the current request with a periodic one every 60000 ms plus 0 to 999 ms, e.g.
		// 60000 + 437 = 60437 ms.
		mLocationManagerProxy.removeUpdates(this);
		Random rand = new Random();
		int randomTime = rand.nextInt(1000);
		mLocationManagerProxy.requestLocationData("lbs", 60000+randomTime, 15, this);
		mLocationManagerProxy.setGpsEnable(false);
	}

	@Override
	public void onPause() {
		is_focus = true;
		dialog.dismiss();
		mLocationManagerProxy.removeUpdates(this);
		// Destroying and nulling the proxy here is what makes onResume call init again.
		mLocationManagerProxy.destroy();
		mLocationManagerProxy = null;
		super.onPause();
	}
	//初始化游戏名字
	private void initGameTitle() {
		// Uses the title cached in CustomApplication; otherwise queries GameBean, storing the
		// first result's title for this screen and the second's for ShowRichListActivity. An empty
		// result or an error shows BmobConstants.PAOMADENG_INFO.
		if( !StringUtils.isEmpty(CustomApplication.FristFragment_PmdTitle))
			paomateng.setText(CustomApplication.FristFragment_PmdTitle);
		else {
			BmobQuery<GameBean> query = new BmobQuery<GameBean>();
			query.setCachePolicy(CachePolicy.CACHE_THEN_NETWORK);
			query.findObjects(act, new FindListener<GameBean>() {
				@Override
				public void onSuccess(List<GameBean> arg0) {
					if(arg0.size()==0){
						paomateng.setText(BmobConstants.PAOMADENG_INFO);
					}else{
						CustomApplication.FristFragment_PmdTitle = arg0
								.get(0).getGame_title();
						if (arg0.size() > 1)
							CustomApplication.ShowRichListActivity_PmdTitle = arg0
									.get(1).getGame_title();
						paomateng.setText(CustomApplication.FristFragment_PmdTitle);
					}
				}

				@Override
				public void onError(int arg0, String arg1) {
					paomateng.setText(BmobConstants.PAOMADENG_INFO);
				}
			});
		}
	}

	/**
	 * True only on release 4.4.4 whose INCREMENTAL contains "Flyme_OS_4", or, when INCREMENTAL is
	 * empty, whose DISPLAY contains "Flyme OS 4"; popClick then subtracts the bar height twice.
	 */
	private boolean isFlymeOs4x() {
		String sysVersion = Build.VERSION.RELEASE;
		if ("4.4.4".equals(sysVersion)) {
			String sysIncrement = Build.VERSION.INCREMENTAL;
			String displayId = Build.DISPLAY;
			if (!TextUtils.isEmpty(sysIncrement)) {
				return sysIncrement.contains("Flyme_OS_4");
			} else {
				return displayId.contains("Flyme OS 4");
			}
		} else {
			return false;
		}
	}

	public boolean isListViewFling() {
		return (mListScrollState == OnScrollListener.SCROLL_STATE_FLING);
	}
	private void initNearByList() {
		BmobQuery<Order> query = new BmobQuery<Order>();
		// A refresh empties the adapter and resets paging before the query is built.
		if(isRefresh){
			adapter.setList(new ArrayList<Order>());
			page = 0;
		}
		// With no logged-in user no query is made and the app logs out.
		if(userManager.getCurrentUser(User.class)!=null){
			if (ORDER_TYPE_CODE != 0){
				query.addWhereEqualTo("order_type", ORDER_TYPE_CODE);
			}//以订单类型筛选
			// lastPoint, set in onLocationChanged, is the center of the radius search.
			query.addWhereWithinKilometers("location", CustomApplication.lastPoint, QUERY_KILOMETERS);//以当前位置为圆点筛选范围
			// Only orders whose order_state is 9, 8, 1 or 7 are listed.
			Integer[]  names = new Integer[]{9,8,1,7};
			query.addWhereContainedIn("order_state", Arrays.asList(names));
			// Skip is page*10 and page then increments: calls skip 0, 10, 20 and so on; the
			// increment happens even if the query later fails.
			query.setSkip(page++*10);

			query.include("user");
			query.setLimit(10);
			query.findObjects(act, new FindListener<Order>() {
				@Override
				public void onSuccess(List<Order> order) {
					// Fewer than 10 rows means the last page, so the footer stops offering more.
					if (order.size() < 10) {
						//不显示底部“正在加载”布局
						mListView.setIsLoadFull(true);
					} else {
						//显示底部“正在加载”布局
						mListView.setIsLoadFull(false);
					}
						// An empty result leaves the adapter unchanged; on refresh it was already
						// emptied above.
						if (order.size() > 0) {
							if(isRefresh){
								adapter.setList(order);
							}else{
								adapter.addAll(order);
							}
						}

					finishLoad();
				}

				@Override
				public void onError(int code, String msg) {
					// 9009 returns with nothing changed, 100 switches to the retry placeholder,
					// and any other code ends loading, with a toast only while the fragment is
					// attached, since getString needs it.
					if(code==9009){
					}else if(code==100){
						EmptyData();
					}else{
						if (isAdded()) {
							showToast(getString(R.string.xlistview_load_error));
						}
						finishLoad();
					}
				}

			});
		}else
			CustomApplication.getInstance().logout();
	}
	/**
	 * Hides the dialog and stops both the pull-to-refresh and the load-more indicators.
	 */
	private void finishLoad(){
		dialog.dismiss();
		mListView.finishRefresh();
		mListView.finishLoadMore();
	}
	private int mListScrollState;
	private GestureDetector gestureDetector;
	/**
	 * A fling with positive horizontal travel opens the menu (RIGHT), negative travel restores
	 * brightness (LEFT), zero does neither; the fling is always consumed.
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();
			if (x > 0) {
				doResult(RIGHT);
			} else if (x < 0) {
				doResult(LEFT);
			}
			return true;
		}
	};
	@Override
	public void onLocationChanged(Location location) {
	}
	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}
	@Override
	public void onProviderEnabled(String s) {
	}
	@Override
	public void onProviderDisabled(String s) {
	}
	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Only error code 0 counts as a fix; the shared point and address change only when
		// latitude or longitude differ exactly from the stored point.
		if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
			//获取位置信息
			double latitude = amapLocation.getLatitude();
			double longtitude = amapLocation.getLongitude();
			if(CustomApplication.lastPoint == null||(CustomApplication.lastPoint.getLatitude()!=amapLocation.getLatitude()
					||CustomApplication.lastPoint.getLongitude()!=amapLocation.getLongitude())){
				// BmobGeoPoint takes longitude first, then latitude.
				CustomApplication.lastPoint = new BmobGeoPoint(longtitude,latitude);
				CustomApplication.lastAddress = amapLocation.getAddress();
				updateUserLocation();//刷新用户位置
			}

		} else {
			// A failed fix also ends the loading dialog.
			dialog.dismiss();
			showToast("定位失败");
		}

	}

	 protected void initPopuptWindow() {
		LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupWindow_view = layoutInflater.inflate(R.layout.layout_menu, null, false);
		initPopuView(popupWindow_view);
		gestureDetector=new GestureDetector(act,onGestureListener);
		// The constructor width is later overridden: on a 1080 px screen it is 1080 - 270 = 810,
		// then setWidth makes it 1080 - 540 + 20 = 560.
		int width = act.getWindowManager().getDefaultDisplay().getWidth(); // 手机屏幕的宽度
		popupWindow = new PopupWindow(popupWindow_view, width
				- (width / 4), LayoutParams.MATCH_PARENT, true);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		popupWindow.setWidth(width-(width/2)+20);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Semi-transparent black background behind the menu.
		ColorDrawable dw = new ColorDrawable(0x90000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dismissing the menu hands brightness back to the system setting.
				setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
			}
		});
	}
	/**
	 * Closes an existing menu or builds one if none exists, so popupWindow is non-null afterwards.
	 */
	private void getPopupWindow(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}else{
			initPopuptWindow();
		}
	}
	/**
	 * Reads MainActivity's public field main_bottom by reflection on a new instance and uses it as
	 * a dimension resource id; any exception falls back to the top of the window's visible frame.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.pelratro.qsb.ui.MainActivity");
			Object obj = c.newInstance();
			Field field = c.getField("main_bottom");
			int x = (Integer) field.get(obj);
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
			Rect frame = new Rect();
			act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			result = frame.top;
		}
		return result;
	}
	DisplayMetrics screenMetrics = new DisplayMetrics();
	OnClickListener popClick = new OnClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			getPopupWindow();
			//自适应宽高
		  int popupWindowHeight = getStatusBarHeight();
			act.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
			if (isFlymeOs4x()) {
				popupWindow.setHeight(screenMetrics.heightPixels - 2
						* popupWindowHeight);
			} else {
				popupWindow.setHeight(screenMetrics.heightPixels - popupWindowHeight);
			}

			popupWindow.showAsDropDown(rl_title);
			// Dims the window while the menu is shown; onDismiss restores it.
			setScreenBrightness(0.2f);    //此处设置的是背景的明暗
		}
	};
	final int RIGHT = 0;
	final int LEFT = 1;
	//根据手势跳转
	public void doResult(int action) {
		switch (action) {
			case RIGHT://right:弹出菜单
				getPopupWindow();
				popupWindow.showAsDropDown(rl_title);
				setScreenBrightness(0.2f);
				break;
			case LEFT://left:恢复亮度
				System.out.println("go right");
				// LEFT sets the window brightness to 10.
				setScreenBrightness(10);
				break;
		}
	}
	//设置屏幕的亮度(大于0.2f背景较亮)
	private void setScreenBrightness(float num) {
		WindowManager.LayoutParams lp = act.getWindow().getAttributes();
		lp.screenBrightness =num;         //设置屏幕明暗度
		act.getWindow().setAttributes(lp);
	}
	/**
	 * gestureDetector is created in initPopuptWindow, so this relies on initView having run.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean consume= gestureDetector.onTouchEvent(event);
		return consume;
	}
	// 初始化菜单
	private void initPopuView(View v) {
		LinearLayout ll_type_1 = (LinearLayout)v.findViewById(R.id.ll_type_1);
		LinearLayout ll_type_2 = (LinearLayout)v.findViewById(R.id.ll_type_2);
		LinearLayout ll_type_3 = (LinearLayout)v.findViewById(R.id.ll_type_3);
		LinearLayout ll_type_4 = (LinearLayout)v.findViewById(R.id.ll_type_4);
		LinearLayout ll_type_5 = (LinearLayout)v.findViewById(R.id.ll_type_5);
		LinearLayout ll_type_6 = (LinearLayout)v.findViewById(R.id.ll_type_6);
		LinearLayout ll_type_all = (LinearLayout)v.findViewById(R.id.ll_type_all);
		LinearLayout ll_distance_1 = (LinearLayout)v.findViewById(R.id.ll_distance_1);
		LinearLayout ll_distance_2 = (LinearLayout)v.findViewById(R.id.ll_distance_2);
		LinearLayout ll_distance_3 = (LinearLayout)v.findViewById(R.id.ll_distance_3);
		ll_type_1.setOnClickListener(this);
		ll_type_2.setOnClickListener(this);
		ll_type_3.setOnClickListener(this);
		ll_type_4.setOnClickListener(this);
		ll_type_5.setOnClickListener(this);
		ll_type_6.setOnClickListener(this);
		ll_type_all.setOnClickListener(this);
		ll_distance_1.setOnClickListener(this);
		ll_distance_2.setOnClickListener(this);
		ll_distance_3.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_type_all://筛选所有类型
				setOrderType(0);
				break;
			case R.id.ll_type_1:
				setOrderType(1);
				break;
			case R.id.ll_type_2:
				setOrderType(2);
				break;
			case R.id.ll_type_3:
				setOrderType(3);
				break;
			case R.id.ll_type_4:
				setOrderType(4);
				break;
			case R.id.ll_type_5:
				setOrderType(5);
				break;
			case R.id.ll_type_6:
				setOrderType(6);
				break;
			case  R.id.ll_distance_1://10
				setDistance(0);
				break;
			case  R.id.ll_distance_2://30
				setDistance(1);
				break;
			case   R.id.ll_distance_3://全部
				setDistance(2);
				break;
		}
		showToast("筛选完毕");

	}
	/**
	 * 筛选类型
	 * @param order_type 订单类型, 0为所有类型
	 */
	private void setOrderType(int order_type){
		dialog.setTitle("正在筛选");
		dialog.show();
		isRefresh=true;
		ORDER_TYPE_CODE = order_type;
		initNearByList();
		popupWindow.dismiss();
	}
	/* 筛选距离
	* @param select_page*/
	private void setDistance(int select_page) {
		dialog.setTitle("正在筛选");
		dialog.show();
		switch (select_page) {
			case 0://10km
				QUERY_KILOMETERS=10;
				break;
			case 1://30km
				QUERY_KILOMETERS=30;
				break;
			case 2://所有
				QUERY_KILOMETERS=1000000;
				break;
		}
		isRefresh=true;
		initNearByList();
		popupWindow.dismiss();
	}

	/**
	 * True only while the list is idle; item clicks are ignored otherwise.
	 */
	protected  boolean IDLE = true;
	private class OnListScrollListener implements OnScrollListener {
		/**
		 * First visible row, updated on every scroll callback.
		 */
		int  page_num=0;
		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			page_num=firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState){
			case OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				// Each time scrolling stops, more than 15 rows down shows the back-to-top title,
				// otherwise the normal one.
				if(page_num>15)
					initTitle("点击我,返回至首条记录");
				else
			        initTitle(title_name);
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;
		  }
		}
	}

	/**
	 * Index of the next page to fetch; initNearByList resets it on refresh and increments it per
	 * query.
	 */
	private int page =0;
}
