/*
 * Shows the current user's completed orders (order_state 4), whether the user created or received
 * them, in a paged list with pull-to-refresh. The refresh, load-more and button handlers set the
 * refresh flag and then call getData, which fetches one page of 10 and either replaces or appends
 * the adapter's data. Long-pressing a row marks the order as state 10 on the server and removes it
 * locally; tapping a row opens OrderFinishActivity. A scroll listener swaps the title for a
 * tap-to-top prompt after the list has been scrolled far down.
 */
package com.pelratro.qsb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.CompleteOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.view.AlwaysMarqueeTextView;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class CompleteListActivity extends BaseActivity {
	@ViewInject(id = R.id.lv_complete_data)
	private SuperListView mListView;

	@ViewInject(id = R.id.shuaxin)
	private Button shuaxin;

	@ViewInject(id = R.id.paomateng)
	private AlwaysMarqueeTextView paomateng;

	private CompleteOrderAdapter completeOrderAdapter;

	private String title_name = "已完成记录";

	/**
	 * Updated by OnListScrollListener: IDLE is true only while the list is at rest.
	 */
	public int mListScrollState;
	public boolean IDLE = true;

	/** 是否是通过刷新 **/
	private boolean refresh = true;

	/**
	 * For the prompt text it also makes the header clickable, so a tap jumps to row 0 and restores
	 * the normal title. For any other title only the text changes, and a click listener set
	 * earlier stays attached.
	 */
	private void initTitle(String titileName) {
		if (titileName.equals("点击我,返回至首条记录")) {
			mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
			mHeaderLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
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
		super.setContentView(R.layout.activity_lists);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}
		initView();

	}

	private void initView() {
		initTopBarForLeft(title_name);

		paomateng.setVisibility(View.GONE);

		dialogBuilder = NiftyDialogBuilder.getInstance(activity);
		completeOrderAdapter = new CompleteOrderAdapter(activity,
				new LinkedList<Order>());

		CustomApplication.getInstance().getSpUtil().setCompleteMark(false);

		mListView.setAdapter(completeOrderAdapter);
		mListView
				.setOnRefreshListener(new SuperListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						refresh = true;
						getData();
					}
				});
		mListView
				.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
					@Override
					public void onLoadMore() {
						refresh = false;
						getData();
					}
				});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				showDialog2("删除任务", "确定删除这条任务吗?",
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// List positions count one row ahead of the adapter's list, so
								// position 1 maps to the first order; the same offset is used on
								// removal.
								Order order = (Order) completeOrderAdapter.getList()
										.get(position - 1);
								// State 10 takes the order out of this screen's results, since
								// getData only matches state 4.
								order.setOrder_state(10);

								order.update(activity,
										new UpdateListener() {

											@Override
											public void onSuccess() {
												showToast("删除成功");
												completeOrderAdapter
														.remove(position - 1);
												dialogBuilder.dismiss();
											}

											@Override
											public void onFailure(int arg0,
													String arg1) {
												showToast("删除失败");
												dialogBuilder.dismiss();
											}
										});
							}
						}, activity);
				return true;
			}
		});

		mListView.setOnScrollListener(new OnListScrollListener());

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(activity, OrderFinishActivity.class);
				intent.putExtra("finish_order", (Serializable) completeOrderAdapter.getList().get(arg2-1));
				startActivity(intent);
			}
		});

		shuaxin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.show();
				refresh = true;
				// Clears the cached query results before reloading page 0, so the button fetches
				// the list again from the server.
				BmobQuery.clearAllCachedResults(activity);
				getData();
			}
		});

		dialog.show();
		getData();
	}

	private void getData() {
		BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
		if (refresh) {
			// On refresh the adapter's list is emptied at once and paging restarts from 0.
			completeOrderAdapter.getList().clear();
			page = 0;
		}
		BmobQuery<Order> eq1 = new BmobQuery<Order>();
		eq1.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		BmobQuery<Order> eq2 = new BmobQuery<Order>();
		eq2.addWhereEqualTo("receive_user", userManager.getCurrentUserObjectId());
		List<BmobQuery<Order>> queries = new ArrayList<BmobQuery<Order>>();
		queries.add(eq1);
		queries.add(eq2);
		// The two equality queries are joined with or, so an order matches if the current user is
		// its user or its receive_user; the state filter below applies on top of that.
		bmobQuery.or(queries);
		bmobQuery.addWhereEqualTo("order_state", 4);
		// page is read and then incremented, so successive calls skip 0, 10, 20 and so on, until a
		// refresh resets page to 0.
		bmobQuery.setSkip(page++ * 10);
		bmobQuery.setLimit(10);
		bmobQuery.order("-updatedAt");
		bmobQuery.include("user,receive_user");

		bmobQuery.findObjects(this, new FindListener<Order>() {
			@Override
			public void onSuccess(List<Order> orders) {
				int length = orders.size();
				// A page with fewer than 10 results marks the list fully loaded; e.g. 7 results
				// stop further load-more, while exactly 10 leaves load-more on even if nothing
				// follows.
				if (length < 10) {
					mListView.setIsLoadFull(true);
				} else {
					mListView.setIsLoadFull(false);
				}
				if (length > 0) {
					// A refresh replaces the whole list with this page, and a load-more appends to
					// it; an empty result leaves the list unchanged and shows the no-more-data
					// hint.
					if (refresh) {
						completeOrderAdapter.setList(orders);
					} else {
						completeOrderAdapter.addAll(orders);
					}
				} else {
					showToast(R.string.superlistview_header_hint_nomoremsg);
				}
				dialog.dismiss();
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}

			@Override
			public void onError(final int code, String msg) {
				// Error code 9009 leaves the dialog and both list indicators untouched; every
				// other code closes them and shows the load error.
				if (code != 9009) {
					dialog.dismiss();
					showToast(getString(R.string.xlistview_load_error));
					mListView.finishRefresh();
					mListView.finishLoadMore();
				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows already held on returning to this screen, without fetching again.
		if(completeOrderAdapter != null){
			completeOrderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * @title 滚动监听
	 * @describe 过滤滑动时事件，优化显示
	 */
	private class OnListScrollListener implements AbsListView.OnScrollListener {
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
			case SCROLL_STATE_IDLE:
				IDLE = true;
				// When scrolling stops with the first visible row past 15 the prompt title
				// appears; e.g. stopping at row 20 shows it, stopping at row 10 restores the
				// normal title.
				if (page_num > 15) {
					initTitle("点击我,返回至首条记录");
				} else {
					initTitle(title_name);
				}
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			case SCROLL_STATE_FLING:
				IDLE = false;
				break;
			}
		}
	}
}
