/*
 * Shows a paged feed of shout posts loaded from Bmob, with pull-to-refresh, load-more, liking,
 * deleting, picture viewing, a detail screen and a popup for starting a new post. getWeiBoItemData
 * builds a 20-row query, and its callback drops rows without a user and posts the rest to
 * notifyAdapterHandler, which replaces or appends adapter rows depending on the shared refresh
 * flag. Separately, check asks for the current user's posts with isBrowse true and shows a
 * notification bar; it runs on every resume and whenever NewCommentReceiver fires, and the static
 * isupdate flag keeps it from running again once it has found results. The static main must be set
 * through getInstance before onResume, because the title bar is drawn through it.
 */
package com.pelratro.qsb.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ShoutListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.bean.WeiboListItem;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.ui.activity.ImageViewActivity;
import com.pelratro.qsb.ui.activity.Info3Activity;
import com.pelratro.qsb.ui.activity.LocalPicPathActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.SelectPicActivity;
import com.pelratro.qsb.ui.activity.SendWeiboActivity;
import com.pelratro.qsb.ui.activity.ShoutDetailedActivity;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ValidFragment")
public class ShoutFragment extends BaseFrament implements View.OnClickListener {

	public static final String Bundle_key = "com.sample.user";
	public static final String SER_KEY = "com.sample.shout";
	/**
	 * Static and shared by every instance: set true once check finds results, reset to false when
	 * a detail screen is opened; while true, check does nothing.
	 */
	public static boolean isupdate = false;
	/**
	 * Filled from the default display metrics in initView; static, so the last fragment to
	 * initialise wins.
	 */
	public static int width;
	public static int height;
	/**
	 * When true, the next onResume reattaches the adapter so every row is rebuilt, then clears the
	 * flag.
	 */
	public static boolean fontChange = false;
	List<User> friends = new ArrayList<User>();
	@ViewInject(id = R.id.lv_shout_data)
	public SuperListView mListView;
	@ViewInject(id = R.id.layout_all)
	private LinearLayout layout_all;
	/** 显示通知消息的线性布局 */
	@ViewInject(id = R.id.shout_notify)
	private LinearLayout shout_notify;
	@ViewInject(id = R.id.comment_head)
	private ImageView comment_head;
	@ViewInject(id = R.id.comment_count_msg)
	private BrandTextView comment_count_msg;
	private onRightImageButtonClickListenerImpl buttonClickListenerImpl;
	private ShoutListAdapter adapter;
	private String title_name = "吆喊";
	/**
	 * True for the first load and pull-to-refresh, false for load-more; the query builder, its
	 * error callback and the handler all read it, so it must be set before each getWeiBoItemData
	 * call.
	 */
	private boolean refresh = true;
	/**
	 * Zero-based page index; the query skips page * 20 rows and then increments it.
	 */
	private int page = 0;
	private NewCommentReceiver newCommentReceiver = new NewCommentReceiver();
	/**
	 * Set true at the start of a refresh and flipped on each successful callback; the handler
	 * reads the flipped value to decide whether to toast and stop the refresh indicator.
	 */
	private boolean isCachePolicy = true;
	/**
	 * Whether a cached result existed when the latest query was built.
	 */
	private boolean isCache;
	private PopupWindow avatorPop;
	private LinearLayout layout_wenzi;
	private LinearLayout layout_choose;
	private LinearLayout layout_photo;

	/**
	 * 处理查询结果，刷新列表
	 */
	private Handler notifyAdapterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is always the user-filtered list built in getWeiBoItemData.
			List<WeiboListItem> weibos = (List<WeiboListItem>) msg.obj;
			if (weibos.size() > 0) {
				if (refresh) {
					// The old rows are cleared and announced before the new list is set, so the
					// list drops them first.
					adapter.getList().clear();
					adapter.notifyDataSetChanged();
					adapter.setList(weibos);
					// Example: refreshing with a cache present, the first success flips
					// isCachePolicy from true to false, so no toast is shown; a second success
					// flips it back to true and the toast appears. Without a cache the toast
					// always shows.
					if (!isCache || isCachePolicy) {
						showToast("数据更新成功");
						mListView.finishRefresh();
					}
					if (!act.isFinishing() && dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					adapter.addAll(weibos);
					mListView.finishLoadMore();
					if (!act.isFinishing() && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} else {
				// An empty page leaves the current rows in place, for refresh and load-more alike,
				// and only stops the indicators.
				showToast("没有数据");
				finishLoad();
			}
		}
	};

	/**
	 * False while the list is touch-scrolled or flung; item clicks are ignored until scrolling
	 * settles.
	 */
	protected boolean IDLE = true;
	private static MainActivity main;
	private int mListScrollState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and injected only once; on later calls the cached view is detached
		// from its old parent so the new container can take it.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_shout, container, false);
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

	@Override
	public void onResume() {
		super.onResume();
		if (fontChange) {
			// SuperListView.flag is cleared around the setAdapter call and restored right after
			// it.
			SuperListView.flag = false;
			mListView.setAdapter(adapter);
			SuperListView.flag = true;
			fontChange = false;
		}

		// A fresh listener is made on each resume; the scroll listener also passes it back to the
		// title bar.
		buttonClickListenerImpl = new onRightImageButtonClickListenerImpl();
		main.initTitle(title_name, "", false, mListView, R.drawable.base_action_bar_edit_bg_selector,
				buttonClickListenerImpl);
		new Thread() {
			public void run() {
				check(null);
			}
		}.start();
	}

	/**
	 * 接收广播消息
	 */
	public class NewCommentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			User user = (User) intent.getExtras().getSerializable("user");
			check(user);
		}

	}

	@Override
	public void onDestroy() {
		try {
			// Unregistering a receiver that was never registered throws, so failure here is
			// swallowed.
			act.unregisterReceiver(newCommentReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void check(final User user) {
		if (!isupdate) {
			BmobQuery<WeiboListItem> bmobQuery = new BmobQuery<WeiboListItem>();
			// Matches posts owned by the current user whose isBrowse field is true.
			bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
			bmobQuery.addWhereEqualTo("isBrowse", true);// 是否已经读取
			bmobQuery.include("user");
			bmobQuery.findObjects(act, new FindListener<WeiboListItem>() {

				@SuppressLint("NewApi")
				@Override
				public void onSuccess(List<WeiboListItem> weiboList) {
					int count = weiboList.size();
					if (count > 0) {
						updateMyShoutCount(weiboList);
						shout_notify.setVisibility(View.VISIBLE);
						// The avatar is only set when a broadcast supplied a user; from onResume
						// user is null and the head image stays as it was.
						if (user != null) {
							String avatar = user.getAvatar();
							if (!TextUtils.isEmpty(avatar)) {
								ImageLoaderUtil.displayImage(avatar, comment_head);
							} else {
								comment_head.setBackgroundResource(R.drawable.icon);
							}
						}
						// The bar opens the first returned post only.
						shout_notify.setOnClickListener(new OnSeeClickLisenerLmpl(weiboList));
					} else {
						shout_notify.setVisibility(View.GONE);
					}
				}

				// Copies comment_total from each returned post onto the adapter row with the same
				// objectId, comparing every pair.
				private void updateMyShoutCount(List<WeiboListItem> data) {
					// Setting isupdate here stops later check calls until a detail screen is
					// opened.
					isupdate = true;
					List<WeiboListItem> list = adapter.getList();
					for (int i = 0; i < data.size(); i++) {
						for (int j = 0; j < list.size(); j++) {
							if (data.get(i).getObjectId().equals(list.get(j).getObjectId())) {
								list.get(j).setComment_total(data.get(i).getComment_total());
							}
						}
					}
					adapter.notifyDataSetChanged();
				}

				// Errors are ignored; the notification bar keeps its last state.
				@Override
				public void onError(int code, String msg) {
				}

			});
		}
	}

	class OnSeeClickLisenerLmpl implements View.OnClickListener {
		WeiboListItem item;

		public OnSeeClickLisenerLmpl(List<WeiboListItem> arg0) {
			// Only built when the query returned at least one post, so index 0 exists.
			item = arg0.get(0);
		}

		@Override
		public void onClick(View v) {
			isupdate = false;
			Intent intent = new Intent(act, ShoutDetailedActivity.class);
			Bundle mBundle = new Bundle();
			// A total of 1 sends the single attachment from getOnly_pic; any other non-null total,
			// including 0, sends the getMore_pic list; a null total sends no picture extras.
			if (item.getTotal() != null) {
				if (item.getTotal() == 1) {
					mBundle.putSerializable("attachItem",
							(Serializable) adapter.getOnly_pic().get(item.getObjectId()));
				} else {
					intent.putStringArrayListExtra("moreItem", (ArrayList<String>) adapter.getMore_pic()
							.get(item.getObjectId()));
				}
			}
			mBundle.putSerializable("weiboitem", item);
			intent.putExtras(mBundle);
			startActivity(intent);
		}

	}

	/**
	 * 初始化布局
	 */
	public void initView() {
		// The loading dialog stays up until the first page arrives or the query fails.
		dialog.show();
		dialogBuilder = NiftyDialogBuilder.getInstance(act);
		// 注册广播,更新动态信息(头部)
		IntentFilter commentFilter = new IntentFilter();
		commentFilter.addAction("update_shout_manager");
		commentFilter = new IntentFilter();
		commentFilter.addAction("update_shout_notify");
		// Only the update_shout_notify action is registered; each such broadcast reruns check with
		// the sender's user.
		act.registerReceiver(newCommentReceiver, commentFilter);
		// 下拉刷新数据
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// refresh must be set before the query, because getWeiBoItemData and the handler
				// read it.
				refresh = true;
				getWeiBoItemData();
			}
		});

		// 加载更多
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// 加载更多
				refresh = false;
				getWeiBoItemData();
			}
		});
		// The adapter is made here; getWeiBoItemData only creates one when it is still null.
		adapter = new ShoutListAdapter(act, new LinkedList<WeiboListItem>());
		adapter.setmFragment(new ShoutFragment());
		adapter.setOnPictureClickListener(new ShoutListAdapter.OnPictureClickListener() {

			@Override
			public void onPictureClick(int position) {
				Intent intent = new Intent(act, ImageViewActivity.class);
				ArrayList<String> urls = new ArrayList<String>();
				// 这里只有一张图片
				String url = adapter.getPics().get(position);
				urls.add(url);
				intent.putStringArrayListExtra("urls", urls);
				startDefaultActivity(intent);
				act.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		adapter.setOnDianZanClickListener(new ShoutListAdapter.OnDianZanClickListener() {

			@Override
			public void onDianZanClick(int position, final BrandTextView v) {
				// Every path below removes the progress dialog, including an out-of-range
				// position.
				showProgressDialog();
				if (adapter.getList().size() > position) {
					final WeiboListItem item = adapter.getList().get(position);
					// The increment is sent with update; the local count and button change only on
					// success.
					item.increment("zan_total");
					item.update(act, new UpdateListener() {

						@Override
						public void onSuccess() {
							CustomApplication.getInstance().getSpUtil()
									.setDianZanEnable(item.getObjectId(), true, item.getUpdatedAt());
							// A null count is taken as zero. Example: zan_total 4 shows 5 and
							// stores 5; null shows 1.
							if (item.getZan_total() == null) {
								v.setText("1");
								item.setZan_total(1);
							} else {
								v.setText((item.getZan_total() + 1) + "");
								item.setZan_total(item.getZan_total() + 1);
							}
							Drawable drawable = getResources().getDrawable(R.drawable.shoucang_red);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							v.setCompoundDrawables(drawable, null, null, null);
							// The button is disabled so the same row cannot be liked again from
							// this view.
							v.setEnabled(false);
							removeProgressDialog();
						}

						@Override
						public void onFailure(int errorcode, String arg0) {
							removeProgressDialog();
							showToast("点赞失败");
							return;
						}
					});
				} else {
					removeProgressDialog();
				}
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
		adapter.setOnAvatarClickListener(new ShoutListAdapter.OnAvatarClickListener() {

			@Override
			public void onAvatarClick(int position) {
				if (adapter.getList().size() > position) {
					User user = adapter.getList().get(position).getUser();
					// Tapping one's own avatar opens Info3Activity marked "from me"; any other
					// user is passed to isFriends.
					if (user.getObjectId().equals(userManager.getCurrentUserObjectId())) {
						Bundle mBundle = new Bundle();
						Intent intent = new Intent();
						intent.setClass(act, Info3Activity.class);
						intent.putExtra("from", "me");
						mBundle.putSerializable("user", user);
						intent.putExtras(mBundle);
						startActivity(intent);
					} else {
						isFriends(user);
					}
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				if (IDLE) {
					isupdate = false;
					Intent intent = new Intent(act, ShoutDetailedActivity.class);
					Bundle mBundle = new Bundle();
					// Click positions are one ahead of adapter rows: position 3 reads row 2. The
					// raw position is sent on and comes back with request 3.
					WeiboListItem item = (WeiboListItem) adapter.getItem(position - 1);
					mBundle.putSerializable("weiboitem", item);
					if (item.getTotal() != null) {
						if (item.getTotal() == 1) {
							mBundle.putSerializable("attachItem",
									(Serializable) adapter.getOnly_pic().get(item.getObjectId()));
						} else if (item.getTotal() > 1) {
							intent.putStringArrayListExtra("moreItem",
									(ArrayList<String>) adapter.getMore_pic().get(item.getObjectId()));
						}
					}
					intent.putExtras(mBundle);
					intent.putExtra("position", position);
					// The result carries the post's new comment count, applied in onActivityResult
					// under request code 3.
					startActivityForResult(intent, 3);
				}
			}
		});
		adapter.setOnPictureClickListener1(new ShoutListAdapter.OnPictureClickListener() {

			@Override
			public void onPictureClick(final int position) {
				showDialog2("删除吆喊", "确定删除这条吆喊", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (adapter.getList().size() > position) {
							// The row is removed locally only after the server delete succeeds;
							// the confirm dialog closes either way.
							adapter.getList().get(position).delete(act, new DeleteListener() {

								@Override
								public void onSuccess() {
									showToast("删除成功");
									adapter.remove(position);
									dialogBuilder.dismiss();
								}

								@Override
								public void onFailure(int arg0, String arg1) {
									showToast("删除失败");
									dialogBuilder.dismiss();
								}
							});
						}
					}
				});
			}

		});

		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new OnListScrollListener());

		// Screen size is read before the first page is requested with refresh set.
		refresh = true;
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		getWeiBoItemData();
	}

	/**
	 * Builds a new bottom popup on each call, offering text only, pictures from local storage
	 * (request 1) or SelectPicActivity (request 2); each choice dismisses the popup.
	 */
	private void showSendPop() {
		View view = LayoutInflater.from(act).inflate(R.layout.pop_send_type, null);
		layout_wenzi = (LinearLayout) view.findViewById(R.id.layout_send_wenzi);
		layout_choose = (LinearLayout) view.findViewById(R.id.layout_send_choose);
		layout_photo = (LinearLayout) view.findViewById(R.id.layout_send_photo);
		ImageButton esc_send = (ImageButton) view.findViewById(R.id.esc_send);
		esc_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
		});

		layout_wenzi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, SendWeiboActivity.class);
				startActivity(intent);
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
		});
		layout_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent photoIntent = new Intent(act, LocalPicPathActivity.class);
				photoIntent.putExtra("title", title_name);
				startActivityForResult(photoIntent, 1);
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
		});
		layout_choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent cameraIntent = new Intent(act, SelectPicActivity.class);
				cameraIntent.putExtra("page", 1);
				startActivityForResult(cameraIntent, 2);
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
		});

		// The 450 by 600 size is replaced by match-parent width and wrap-content height below.
		avatorPop = new PopupWindow(view, 450, 600);

		avatorPop.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the popup dismisses it and is consumed.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if (avatorPop != null && avatorPop.isShowing()) {
						avatorPop.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		avatorPop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		avatorPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		avatorPop.setTouchable(true);
		avatorPop.setFocusable(true);
		avatorPop.setOutsideTouchable(true);
		avatorPop.setBackgroundDrawable(new BitmapDrawable());
		// 动画效果 从底部弹起
		avatorPop.setAnimationStyle(R.style.Animations_GrowFromBottom);
		avatorPop.showAtLocation(layout_all, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 如果是直接回退的，便不保存
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<String> listSelectPath = null;
			switch (requestCode) {
			// Request 1 returns a list of paths; request 2 returns one path, wrapped in a list, or
			// an empty list when the path is null.
			case 1:
				listSelectPath = data.getStringArrayListExtra("listSelectPath");
				break;
			case 2:
				String path = data.getStringExtra("filePath");
				listSelectPath = new ArrayList<String>();
				if (path != null)
					listSelectPath.add(path);
				break;
			case 3:
				// Request 3 updates the comment count of the row at position - 1 and returns
				// without opening the composer. Example: position 4 and count 7 set row 3 to 7.
				int position = data.getIntExtra("position", -1);
				int count = data.getIntExtra("count", -1);
				adapter.getList().get(position - 1).setComment_total(count);
				adapter.notifyDataSetChanged();
				return;
			}
			// Requests 1 and 2, and any other request code with RESULT_OK, open the composer; a
			// missing list becomes an empty one.
			Intent intent = new Intent(act, SendWeiboActivity.class);
			if (listSelectPath == null)
				listSelectPath = new ArrayList<String>();
			intent.putExtra("title", title_name);
			intent.putStringArrayListExtra("listSelectPath", listSelectPath);
			startActivity(intent);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 分页查询吆喊列表数据
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void getWeiBoItemData() {
		BmobQuery<WeiboListItem> bmobQuery = new BmobQuery<WeiboListItem>();
		if (refresh) {
			isCachePolicy = true;
			// Only reached when the adapter was never made; initView normally creates it first.
			if (adapter == null) {
				adapter = new ShoutListAdapter(act, new ArrayList<WeiboListItem>());
			}
			page = 0;
		}
		bmobQuery.include("user");
		// Only posts with isSuccess true, newest first.
		bmobQuery.addWhereEqualTo("isSuccess", true);
		bmobQuery.order("-createdAt");
		if (refresh) {
			// Only a refresh reads the cache before the network; load-more uses the query's
			// default policy.
			bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
		}
		// Example: page 0 gives skip 0 and page becomes 1; the next call skips 20. A refresh
		// resets page to 0 first.
		bmobQuery.setSkip(page++ * 20);
		bmobQuery.setLimit(20);
		bmobQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));
		isCache = bmobQuery.hasCachedResult(act, WeiboListItem.class);
		bmobQuery.findObjects(act, new FindListener<WeiboListItem>() {

			@Override
			public void onSuccess(List<WeiboListItem> weibos) {
				// The size check uses the unfiltered page, so rows dropped for a missing user do
				// not mark the list as full.
				if (weibos.size() < 20) {
					mListView.setIsLoadFull(true);
				} else {
					mListView.setIsLoadFull(false);
				}
				Message msg = new Message();
				msg.what = 0;
				msg.obj = weibos;
				isCachePolicy = isCachePolicy ? false : true;
				// Rows with no user are left out. The rest of the page is still delivered.
				List<WeiboListItem> valid = new ArrayList<WeiboListItem>();
				for (WeiboListItem weibo : weibos) {
					if (weibo.getUser() != null) {
						valid.add(weibo);
					}
				}
				msg.obj = valid;
				notifyAdapterHandler.sendMessage(msg);
			}

			@Override
			public void onError(int code, String msg) {
				// Error code 9009 is left silent, with no toast and no indicator change.
				if (code != 9009) {// 未缓存
					// A refresh keeps the rows shown, so only a failed load-more asks its page
					// again.
					if (!refresh) page--;
					// getString needs the fragment attached, so the toast is skipped after
					// detaching.
					if (isAdded()) {
						showToast(getString(R.string.xlistview_load_error));
					}
					dialog.dismiss();
					mListView.finishRefresh();
					mListView.finishLoadMore();
				}
			}
		});
	}

	private void finishLoad() {
		if (!act.isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
		mListView.finishRefresh();
		mListView.finishLoadMore();
	}

	/**
	 * True for touch scrolling as well as flinging; only the idle state gives false.
	 */
	public boolean isListViewFling() {
		return (mListScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private class OnListScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Holds the first visible row index, not a page number.
		 */
		int page_num = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.page_num = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				ImageDownloader.setPauseImageReadTask(false);
				// Past row 15 the title becomes a prompt to jump back to the first record, with
				// title_name as the second text.
				if (page_num > 15) {
					main.initTitle("点击我,返回至首条记录", title_name, false, mListView,
							R.drawable.base_action_bar_edit_bg_selector, buttonClickListenerImpl);
				} else {
					main.initTitle(title_name, "", false, mListView, R.drawable.base_action_bar_edit_bg_selector,
							buttonClickListenerImpl);
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				// Image reads are paused while flinging and resumed once the list is idle.
				ImageDownloader.setPauseImageReadTask(true);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * main is static, so every instance shares the container passed by the most recent call.
	 */
	public static ShoutFragment getInstance(MainActivity container) {
		ShoutFragment fragment = new ShoutFragment();
		main = container;
		return fragment;
	}

	public void RefreshData() {
		mListView.refresh();

	}

	/**
	 * The header's right button opens the send popup.
	 */
	public class onRightImageButtonClickListenerImpl implements HeaderLayout.onRightImageButtonClickListener {
		@Override
		public void onClick() {
			showSendPop();
		}
	}
}
