/*
 * Shows the current user's exchange records in a pull-to-refresh, load-more list, fetched from
 * Bmob 20 at a time with the most recently updated first. The refresh and load-more listeners set
 * the refresh flag and call getData. The query callback hands the result to a Handler, which
 * replaces or appends the adapter contents and ends the list's refresh and load states. The
 * refresh flag and the inherited page counter are shared between the request and the Handler. A
 * scroll listener tracks the first visible row; when scrolling stops past row 15, it swaps the
 * title for a tappable prompt that jumps back to the top.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.ConvertedGoodsAdapter;
import com.pelratro.qsb.bean.ExchangeMoneyBean;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 兑换的商品
 */
public class ConvertedGoodsActivity extends BaseActivity {

	/**
	 * True when scrolling has stopped, false while touch-scrolling or flinging; mListScrollState
	 * keeps the raw state value. Neither is read in this class.
	 */
	public boolean IDLE;
	public int mListScrollState;

	@ViewInject(id = R.id.lv_complete_data)
	private SuperListView mListView;

	private ConvertedGoodsAdapter convertedGoodsAdapter;

	/**
	 * Normal title; initTitle compares titles against the back-to-top prompt text to decide
	 * whether to attach the click handler.
	 */
	private String title_name = "兑换的商品";

	/**
	 * True means the next result replaces the list and paging restarts; false means it is
	 * appended. The Handler reads it only when a response arrives, so a request started in between
	 * changes how an earlier response is applied.
	 */
	private boolean refresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lists);
		try {
			// On injection failure the activity finishes, but initView still runs right after.
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initTitle(String titileName) {
		// Only the back-to-top prompt installs the header click handler; tapping it selects row 0
		// and restores the normal title. Any other title only updates the bar.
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
		initTopBarForLeft(titileName, getIntent().getStringExtra("title"), false);
	}

	private void initView() {
		initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
		convertedGoodsAdapter = new ConvertedGoodsAdapter(activity, new LinkedList<ExchangeMoneyBean>());
		mListView.setAdapter(convertedGoodsAdapter);
		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refresh = true;
				getData();
			}

		});

		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() { // 加载更多
				refresh = false;
				getData();
			}
		});
		mListView.setOnScrollListener(new OnListScrollListener());
		mListView.refresh();
	}

	protected void getData() {
		BmobQuery<ExchangeMoneyBean> bmobQuery = new BmobQuery<ExchangeMoneyBean>();
		// A refresh empties the adapter immediately and restarts paging from page 0.
		if (refresh) {
			convertedGoodsAdapter.getList().clear();
			convertedGoodsAdapter.notifyDataSetChanged();
			page = 0;
		}
		bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		// Records whose intergralBean is either of these two fixed ids are excluded.
		String[] id = { "cSQg000r", "tYagKKKM" };
		bmobQuery.addWhereNotContainedIn("intergralBean", Arrays.asList(id));
		// Skip uses the current page and then increments it. From page 0: skip 0, page becomes 1;
		// the next load-more skips 20. For error codes other than 9009, onError decrements page so
		// the same page is requested again.
		bmobQuery.setSkip(page++ * 20);
		bmobQuery.setLimit(20);
		bmobQuery.order("-updatedAt");
		// Fetches the referenced intergralBean object along with each record.
		bmobQuery.include("intergralBean");
		bmobQuery.findObjects(this, new FindListener<ExchangeMoneyBean>() {

			@Override
			public void onSuccess(List<ExchangeMoneyBean> orders) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = orders;
				notifyAdapterHandler.sendMessage(msg);
			}

			@Override
			public void onError(int code, String msg) {
				// Error code 9009 leaves the page counter, dialog and list indicators untouched.
				if (code != 9009) {
					page--;
					dialog.dismiss();
					showToast(getString(R.string.xlistview_load_error));
					mListView.finishRefresh();
					mListView.finishLoadMore();
				}

			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler notifyAdapterHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<ExchangeMoneyBean> orders = (List<ExchangeMoneyBean>) msg.obj;
			if (orders != null) {
				int length = orders.size();
				// Fewer than 20 rows marks the last page. For example, 7 rows sets load-full;
				// exactly 20 leaves load-more available.
				if (length < 20) {
					mListView.setIsLoadFull(true);
				} else {
					mListView.setIsLoadFull(false);
				}
				if (length > 0) {
					// A refresh replaces the list, and a load-more appends to it. An empty result
					// leaves the adapter unchanged and shows the no-more hint.
					if (refresh) {
						showToast("数据更新成功");
						convertedGoodsAdapter.setList(orders);
					} else {
						convertedGoodsAdapter.addAll(orders);
					}
				} else {
					showToast(R.string.superlistview_header_hint_nomoremsg);
				}
				dialog.dismiss();
				mListView.finishRefresh();
				mListView.finishLoadMore();
			} else {
				// A null list shows a no-data toast and only ends the list's refresh and load
				// indicators.
				showToast("没有数据了");
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}

		};

	};

	private class OnListScrollListener implements AbsListView.OnScrollListener {
		int page_num = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Index of the first visible row, checked when scrolling goes idle.
			page_num = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				IDLE = false;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				IDLE = true;
				// Stopping with row 16 at the top shows the back-to-top prompt; row 15 or earlier
				// restores the normal title.
				if (page_num > 15) {
					initTitle("点击我,返回至首条记录");
				} else {
					initTitle(title_name);
				}

				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				IDLE = false;
				break;
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
