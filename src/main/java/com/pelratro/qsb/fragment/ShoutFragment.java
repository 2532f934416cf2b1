/*
 * Shows a paged, newest-first list of shouts (WeiboListItem) loaded from Bmob ten at a time, and
 * lets the user refresh, load more, like, delete, open details or pictures, and start a new post
 * from a bottom popup. getWeiBoItemData does all list loading, and the refresh flag decides
 * whether it restarts at page 0 and replaces the list or appends the next page. check looks for
 * the current user's items marked isBrowse, copies their comment totals into the loaded list and
 * shows a notice bar; it runs on every resume and on each "update_shout_notify" broadcast. The
 * static isupdate flag stops further checks after one succeeds, until a detail screen is opened.
 * Scroll state gates item clicks, toggles ImageDownloader's pause flag and swaps the title for a
 * back-to-top prompt.
 */
package com.pelratro.qsb.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ShoutListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.bean.WeiboListItem;
import com.pelratro.qsb.concurrency.ImageDownloader;
import com.pelratro.qsb.tools.ImageLoaderUtil;
import com.pelratro.qsb.ui.ImageViewActivity;
import com.pelratro.qsb.ui.Info3Activity;
import com.pelratro.qsb.ui.LocalPicPathActivity;
import com.pelratro.qsb.ui.SelectPicActivity;
import com.pelratro.qsb.ui.SendWeiboActivity;
import com.pelratro.qsb.ui.ShoutDetailedActivity;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 呐喊
 * 
 */
@SuppressWarnings("deprecation")
public class ShoutFragment extends BaseFrament implements View.OnClickListener {

	@ViewInject(id = R.id.lv_shout_data)
	public  SuperListView mListView;
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:");
	/**
	 * Static, so it is shared by every instance: set true once check has copied comment totals,
	 * and reset to false when a detail screen is opened, so check skips its query in between.
	 */
	public static boolean isupdate = false;
	/**
	 * Screen size in pixels, written from the display metrics in initView.
	 */
	public static int height;
	public static int width;
	List<User> friends = new ArrayList<User>();
	public final static String SER_KEY = "com.andy.shout";
	public final static String Bundle_key = "com.andy.user";
	private String title_name = "呐喊";
	/**
	 * True makes the next getWeiBoItemData clear the list and start from page 0; false makes it
	 * append the next page.
	 */
	private boolean refresh = true;
	/**
	 * Zero-based page index, post-incremented by every query, so the skip is page*10 before the
	 * increment.
	 */
	private int page=0;
	private String firstId;
	private NewCommentReceiver newCommentReceiver = new NewCommentReceiver();
	/**
	 * False while the list is touch-scrolled or flung; item clicks are ignored then, so a scroll
	 * that ends on a row does not open it.
	 */
	protected boolean IDLE = true;
	@ViewInject(id = R.id.comment_count_msg)
	private TextView comment_count_msg;
	@ViewInject(id = R.id.comment_head)
	private ImageView comment_head;
	@ViewInject(id = R.id.layout_all)
	private LinearLayout layout_all;
	private LinearLayout layout_wenzi;
	private LinearLayout layout_choose;
	private LinearLayout layout_photo;
	@ViewInject(id = R.id.shout_notify)
	private LinearLayout shout_notify;
	@ViewInject(id = R.id.shuaxin)
	private Button shuaxin;
	private ShoutListAdapter adapter;
	private PopupWindow avatorPop;


	/**
	 * Only the back-to-top prompt string makes the header clickable; clicking it jumps to row 0
	 * and restores the normal title. In every case the right button opens the send popup.
	 */
	private void initTitle(String titileName) {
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
		initTopBarForRight(titileName,
				R.drawable.base_action_bar_edit_bg_selector,
				new HeaderLayout.onRightImageButtonClickListener() {
					@Override
					public void onClick() {
						showSendPop();
					}
				});
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and reused; if it is still attached to an old parent it is
		// detached first, because Android refuses to add a view that already has a parent.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_shout, container, false);
			FinalActivity.initInjectedView(this, mView);
			initView();
		} else if (mView.getParent() != null) {
			((ViewGroup) mView.getParent()).removeView(mView);
		}
		return mView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs check on every resume with no user, so the notice count and click target are
		// refreshed but the avatar is left as it was.
		new Thread() {
			public void run() {
				check(null);
			}
		}.start();
	}
	@Override
	public void onDestroy() {
		try {
			// The receiver is registered only in initView; if it is not registered,
			// unregisterReceiver throws, and that exception is swallowed so onDestroy still
			// completes.
			act.unregisterReceiver(newCommentReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	/**
	 * 检测新的回复
	 */
	private void check(final User user) {
		if (!isupdate) {
			BmobQuery<WeiboListItem> bmobQuery = new BmobQuery<WeiboListItem>();
			// Matches items whose user field contains the current user's id and whose isBrowse
			// flag is true; include("user") fetches the linked user with each item.
			bmobQuery.addWhereContains("user", userManager.getCurrentUserObjectId());
			bmobQuery.addWhereEqualTo("isBrowse", true);
			bmobQuery.include("user");
			bmobQuery.findObjects(act, new FindListener<WeiboListItem>() {
				@SuppressLint("NewApi")
				@Override
				public void onSuccess(List<WeiboListItem> items) {
					// For example, three matching items give the text "有3条新消息" and make the bar
					// visible; zero hides it.
					int count = items.size();
					if (count > 0) {
						updateMyShoutCount(items);
						//更新完呐喊的评论数,再显示最新的评论消息
						comment_count_msg.setText("有" + count + "条新消息");
						shout_notify.setVisibility(View.VISIBLE);
						// The user comes only from the broadcast; the resume path passes null, so
						// the avatar is not touched then.
						if (user != null) {
							// 显示最新的评论界面
							String avatar = user.getAvatar();
							if (!TextUtils.isEmpty(avatar)) {
								ImageLoaderUtil.displayImage(avatar, comment_head);
							} else {
								comment_head.setBackgroundResource(R.drawable.icon);
							}
						}
						// The listener keeps only the first returned item, so tapping the bar
						// opens that one.
						shout_notify.setOnClickListener(new OnSeeClickLisenerLmpl(items));
					} else {
						shout_notify.setVisibility(View.GONE);
					}
				}

				// Sets isupdate first, then copies comment_total from each returned item onto
				// every loaded item with the same objectId, comparing each pair in nested loops,
				// and redraws once at the end.
				private void updateMyShoutCount(List<WeiboListItem> data) {
					isupdate=true;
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

				@Override
				public void onError(int code, String msg) {
				}
			});
		}
	}


	public void initView() {
		// The loading dialog is dismissed by the callbacks of getWeiBoItemData.
		dialog.show();
		dialogBuilder = NiftyDialogBuilder.getInstance(act);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("update_shout_manager");

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("update_shout_notify");
		// Only the "update_shout_notify" action is registered; its receiver calls check with the
		// user sent in the broadcast.
		act.registerReceiver(newCommentReceiver, intentFilter2);

		initTitle(title_name);
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh = true;
				getWeiBoItemData();
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				refresh = false;
				getWeiBoItemData();
			}
		});
		adapter = new ShoutListAdapter(act, new LinkedList<WeiboListItem>());
		ShoutFragment fragmentshout=new ShoutFragment();
		adapter.setmFragment(fragmentshout);
		// 设置图片点击
		adapter.setOnPictureClickListener(new ShoutListAdapter.OnPictureClickListener() {
			@Override
			public void onPictureClick(int position) {
				Intent intent = new Intent(act, ImageViewActivity.class);
				ArrayList<String> urls = new ArrayList<String>();
				// A single picture opens the viewer with a one-element url list taken from the
				// adapter's pics at that position.
				String url = adapter.getPics().get(position);
				urls.add(url);
				intent.putStringArrayListExtra("urls", urls);
				startDefaultActivity(intent);
				act.overridePendingTransition(R.anim.zoom_enter, 0);
			}
		});
		// 设置点赞点击事件
		adapter.setOnDianZanClickListener(new ShoutListAdapter.OnDianZanClickListener() {
			@Override
			public void onDianZanClick(int position, final TextView v) {
				// The size check skips positions beyond the current list, for example after a
				// refresh has shrunk it.
				if (adapter.getList().size() > position) {
					showProgressDialog();
					final WeiboListItem item = adapter.getList().get(position);
					// 此处进行赞的增量操作
					item.increment("zan_total");
					item.update(act, new UpdateListener() {
						@Override
						public void onSuccess() {
							// 发表成功后,点赞不可用
							CustomApplication.getInstance().getSpUtil().setDianZanEnable(item.getObjectId(),
									true,item.getUpdatedAt());
							if (item.getZan_total() == null) {
								v.setText("1");
								item.setZan_total(1);
							} else {
								v.setText(item.getZan_total() + 1 + "");
								item.setZan_total(item.getZan_total() + 1);
							}
							Drawable drawable = getResources().getDrawable(
									R.drawable.shoucang_red);
							drawable.setBounds(0, 0,
									drawable.getMinimumWidth(),
									drawable.getMinimumHeight());
							v.setCompoundDrawables(drawable, null, null, null);
							// After a successful like the view shows the red icon and is disabled;
							// on failure the error is recorded and the view stays as it was.
							v.setEnabled(false);
							removeProgressDialog();
						}

						@Override
						public void onFailure(int code, String msg) {
							CustomApplication.getInstance().insertErrorMsg(code,msg);
							removeProgressDialog();
						}
					});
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
					final User user = adapter.getList().get(position).getUser();
					// Tapping one's own avatar opens Info3Activity with from=me and the user; any
					// other avatar goes to isFriends.
					if (user.getObjectId().equals(userManager.getCurrentUserObjectId())) {
						Bundle mBundle = new Bundle();
						Intent intent = new Intent();
						intent.setClass(act, Info3Activity.class);
						intent.putExtra("from", "me");
						mBundle.putSerializable("user", user);
						intent.putExtras(mBundle);
						startDefaultActivity(intent);
						act.overridePendingTransition(R.anim.zoom_enter, 0);
					} else {
						isFriends(user);
					}
				}
			}
		});

		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (IDLE) {
					isupdate=false;
					Intent intent = new Intent(act, ShoutDetailedActivity.class);
					Bundle mBundle = new Bundle();
					// The click position is one ahead of the adapter index, so position - 1
					// selects the item; the unadjusted position is sent as an extra and
					// onActivityResult subtracts 1 again.
					WeiboListItem item = (WeiboListItem) adapter.getItem(position - 1);
					mBundle.putSerializable("weiboitem", item);
					// 单图传附件,多图传图片地址列表
					if (item.getTotal() != null
							&& (item.getTotal().intValue()) == 1) {
						mBundle.putSerializable("attachItem",(Serializable) adapter.getOnly_pic().get(item.getObjectId()));
					} else if (item.getTotal() != null&& item.getTotal() > 1) {
						intent.putStringArrayListExtra("moreItem",(ArrayList) adapter.getMore_pic().get(item.getObjectId()));
					}
					intent.putExtras(mBundle);
					intent.putExtra("position", position);
					// Request code 3 brings back the position and the new comment count, handled
					// in onActivityResult.
					startActivityForResult(intent, 3);
				}
			}
		});

		
		// 删除呐喊
		adapter.setOnPictureClickListener1(new ShoutListAdapter.OnPictureClickListener() {
			@Override
			public void onPictureClick(final int position) {
				// Deletion runs only after confirmation; the row leaves the adapter only when the
				// server delete succeeds, and the dialog closes either way.
				showDialog2("删除呐喊", "确定删除这条呐喊吗?", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (adapter.getList().size() > position) {
							WeiboListItem weiboListItem = adapter.getList().get(position);
							weiboListItem.delete(act, new DeleteListener() {
								@Override
								public void onSuccess() {
									showToast("删除成功");
									adapter.remove(position);
									dialogBuilder.dismiss();
								}
								@Override
								public void onFailure(int arg0, String arg1) {
									CustomApplication.getInstance().insertErrorMsg(arg0, arg1);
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
		refresh = true;
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
		shuaxin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
				refresh = true;
				// Clears every cached Bmob query result before reloading from page 0, so the
				// button always fetches fresh data.
				BmobQuery.clearAllCachedResults(act);//清除所有缓存的查询结果
				getWeiBoItemData();
			}
		});
		// The first load uses refresh set to true just above, so it starts at page 0.
		getWeiBoItemData();
	}

	/**
	 * Builds a new popup on each call with three choices: text opens SendWeiboActivity, photo
	 * opens LocalPicPathActivity with request 1, and choose opens SelectPicActivity with page 1
	 * and request 2. Each choice closes the popup.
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
			public void onClick(View arg0) {
				Intent photoIntent = new Intent(act,LocalPicPathActivity.class);
				startActivityForResult(photoIntent, 1);
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}
		});
		layout_choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent cameraIntent = new Intent(act,
						SelectPicActivity.class);
				cameraIntent.putExtra("page", 1);
				startActivityForResult(cameraIntent, 2);
				if (avatorPop != null && avatorPop.isShowing()) {
					avatorPop.dismiss();
				}
			}

		});
		// The 450 by 600 size is replaced right after by full width and wrapped height.
		avatorPop = new PopupWindow(view, 450, 600);
		avatorPop.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside closes the popup and is consumed; all other touches pass
				// through.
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
		// An empty background drawable is set because PopupWindow needs a background on older
		// platform versions to close on outside touches and the back key.
		avatorPop.setBackgroundDrawable(new BitmapDrawable());
		avatorPop.setAnimationStyle(R.style.Animations_GrowFromBottom);
		avatorPop.showAtLocation(layout_all, Gravity.BOTTOM, 0, 0);
	}

	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<String> listSelectPath = null;
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				listSelectPath = data
						.getStringArrayListExtra("listSelectPath");
				break;
			case 2:
				String path = data.getStringExtra("filePath");
				listSelectPath = new ArrayList<String>();
				// A missing file path leaves the list empty rather than holding null.
				if (path != null) {
					listSelectPath.add(path);
				}
				break;
			case 3://传过来当前点击了哪个条目
				// The position is the list-view position sent from the item click, which is why 1
				// is subtracted before indexing the adapter.
				int position = data.getIntExtra("position", -1);
				int count = data.getIntExtra("count", -1);//评论消息的总数
				adapter.getList().get(position - 1).setComment_total(count);
				adapter.notifyDataSetChanged();
				return;

			default:
				break;
			}

			Intent intent = new Intent(act, SendWeiboActivity.class);
			if (listSelectPath == null) {
				listSelectPath = new ArrayList<String>();
			}
			intent.putStringArrayListExtra("listSelectPath", listSelectPath);
			startActivity(intent);
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * 获取呐喊
	 */
	private void getWeiBoItemData() {
		// For example, with page 2 and no refresh the query skips 20 items and takes 10 with
		// isSuccess true, newest first, and page becomes 3. With refresh, the cache is cleared,
		// the list is emptied and page is reset before the query.
		BmobQuery<WeiboListItem> bmobQuery = new BmobQuery<WeiboListItem>();
		if(refresh){
			bmobQuery.clearCachedResult(act);
			adapter.getList().clear();
			page=0;
		}
		bmobQuery.include("user");
		bmobQuery.addWhereEqualTo("isSuccess", true);
		bmobQuery.order("-createdAt");
		bmobQuery.setSkip(page++*10);
		bmobQuery.setLimit(10);
		bmobQuery.findObjects(act, new FindListener<WeiboListItem>() {
			@Override
			public void onSuccess(List<WeiboListItem> data) {
				// A short page, for example 7 items, marks the list as fully loaded so load-more
				// stops; exactly 10 items keep it enabled.
				if(data.size()<10){
					mListView.setIsLoadFull(true);
				}else{
					mListView.setIsLoadFull(false);
				}
				// An empty result leaves the adapter unchanged; after a refresh the list was
				// already cleared above.
				if (data.size() > 0) {
					if (refresh) {
						adapter.setList(data);
					} else {
						adapter.addAll(data);
					}
				}
				dialog.dismiss();
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}

			@Override
			public void onError(int code, String msg) {
				// For code 9009 nothing is done, so the dialog and the refresh and load-more
				// indicators are left as they are.
				if(code!=9009){
					// getString needs the fragment to be attached, so the toast is skipped after
					// it has been detached.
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
	
	
	@Override
	public void onClick(View v) {

	}

	/**
	 * 更新评论信息广播接收器
	 * 
	 */
	public class NewCommentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects a serializable "user" extra and passes it to check, which shows that user's
			// avatar on the notice bar.
			User user = (User) intent.getExtras().getSerializable("user");
			check(user);
		}

	}
	/**
	 * Compares the last state recorded by OnListScrollListener.
	 */
	public boolean isListViewFling() {
		return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
	}

	private int mListScrollState;

	/**
	 * Tracks the first visible row. When scrolling stops beyond row 15, for example at row 20, the
	 * title becomes the back-to-top prompt, and otherwise it is reset to the normal title.
	 */
	private class OnListScrollListener implements AbsListView.OnScrollListener {
		int page_num=0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			page_num=firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				ImageDownloader.setPauseImageReadTask(false);
				if (page_num>15) {
					initTitle("点击我,返回至首条记录");
				} else {
					initTitle(title_name);
				}
				break;
			// 时触摸滚动
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			// 滚动，并且离开listview而已经放开手指一段时间的情况（即为扔动）Fling
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				ImageDownloader.setPauseImageReadTask(true);
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Opens the detail screen for the first item returned by check and resets isupdate so the next
	 * check queries again. A total of 1 sends the attachment, any other non-null total, including
	 * 0, sends the url list, and a null total sends neither.
	 */
	class OnSeeClickLisenerLmpl implements View.OnClickListener{
		WeiboListItem item;
		public OnSeeClickLisenerLmpl(List<WeiboListItem> items) {
			item=items.get(0);
		}
		@Override
		public void onClick(View v) {
			isupdate=false;
			Intent intent = new Intent(act, ShoutDetailedActivity.class);
			Bundle mBundle = new Bundle();
			if(item.getTotal()!=null){
				if(item.getTotal().intValue()==1){
					mBundle.putSerializable("attachItem",(Serializable) adapter.getOnly_pic().get(item.getObjectId()));
				}else{
					intent.putStringArrayListExtra("moreItem",(ArrayList) adapter.getMore_pic().get(item.getObjectId()));
				}
			}
			mBundle.putSerializable("weiboitem", item);
			intent.putExtras(mBundle);
			startActivity(intent);
		}
	}
}
