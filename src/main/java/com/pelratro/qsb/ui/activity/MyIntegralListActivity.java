/*
 * Shows the current user's coin account records in a pull-to-refresh list, twenty per page, newest
 * first. getMyMoneyInfoList builds an OR query matching this user's records that either carry
 * isQsMoneyType true or were created before a fixed cutoff date. Its success callback posts the
 * list to notifyAdapterHandler, which replaces the adapter contents on refresh or appends them on
 * load-more. The isRefresh flag, set by the refresh and load-more listeners before each fetch,
 * decides both whether paging restarts and how the handler merges results. A scroll listener swaps
 * the title to a tap-to-return-to-top prompt once the list is scrolled past row 15.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyIntegralListAdapter;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class MyIntegralListActivity extends BaseActivity {
	@ViewInject(id = R.id.superlist_my_money_list)
	private SuperListView mListView;
	private MyIntegralListAdapter adapter;
	private String title_name = "牵手币明细";
	private boolean isRefresh = true;
	/**
	 * Static, so its value outlives a single instance; it records which side of the row-15
	 * threshold the last idle check landed on (true for near the top), so the title is rebuilt
	 * only when that side changes.
	 */
	private static boolean temp=false;
	/**
	 * Last scroll state reported by OnListScrollListener, read by isListViewFling.
	 */
	public int mListScrollState;
	public boolean IDLE = true;
	private NumberFormat nf;
	boolean refreshOutAndInMoney;
	
	@SuppressLint("HandlerLeak")
	private Handler notifyAdapterHandler = new Handler() {
		// isRefresh is read when the message is handled, so it reflects the most recently started
		// fetch.
		public void handleMessage(android.os.Message msg) {
			@SuppressWarnings("unchecked")
			List<DetailAccount> details = (List<DetailAccount>) msg.obj;
			// A null or empty list ends both the refresh and load-more indicators, since either
			// kind of fetch may have been running.
			if (details != null && details.size() > 0) {
				if (isRefresh) {
					// Old rows are cleared and the view notified before setList installs the new
					// page.
					adapter.getList().clear();
					adapter.notifyDataSetChanged();
					adapter.setList(details);
					showToast("数据已加载成功");
					mListView.finishRefresh();
					// The loading dialog is dismissed only while the activity is not finishing and
					// the dialog is visible.
					if (!activity.isFinishing()&&dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					adapter.addAll(details);
					mListView.finishLoadMore();
					if (!activity.isFinishing()&&dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			} else {
				showToast("没有数据了");
				mListView.finishRefresh();
				mListView.finishLoadMore();
			}
		}
	};
	
	/**
	 * Passing the return prompt also attaches a header click listener that scrolls to the first
	 * row and restores the normal title.
	 */
	private void initTitle(String titileName){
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
		initTopBarForLeft(titileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_my_money_list);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		
		// Caps output at two fraction digits, e.g. 3.14159 formats as "3.14".
		nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);
		initView();

	}

	private void initView() {
		initTopBarForLeft(title_name);
		User user = userManager.getCurrentUser(User.class);

		// No current user means the session is gone, so the user goes to the login screen and the
		// list is never set up.
		if (user == null) {
			showToast("您的账号已在其他设备上登录!");
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {

			adapter = new MyIntegralListAdapter(activity, new LinkedList<DetailAccount>());
			mListView.setAdapter(adapter);

			mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					isRefresh = true;
					getMyMoneyInfoList();
				}

			});

			// 加载数据
			mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {

				@Override
				public void onLoadMore() {
					isRefresh = false;
					getMyMoneyInfoList();
				}
			});

			mListView.setOnScrollListener(new OnListScrollListener());
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(activity, IntegralDetailAccountActivity.class);
					Bundle bundle = new Bundle();
					if (MyUtils.isClickAllowed()) {
						// The adapter index is position minus one, so position 1 opens element 0;
						// when that index is beyond the list a network error toast is shown
						// instead.
						if (adapter.getList().size() > position - 1) {
							bundle.putSerializable("detailAccount", (Serializable) adapter.getList().get(position - 1));
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							showToast("网络异常..");
						}
					}
				}

			});
			getMyMoneyInfoList();
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void getMyMoneyInfoList() {
		// A refresh restarts paging at offset 0 and empties the adapter before the query is sent.
		if (isRefresh) {
			page = 0;
			adapter.getList().clear();
			adapter.notifyDataSetChanged();
		}

		BmobQuery<DetailAccount> query = new BmobQuery<DetailAccount>();
		if (isRefresh) {
			page = 0;
			adapter.getList().clear();
		}
		
		
		BmobQuery<DetailAccount> oldDetailAccount = new BmobQuery<DetailAccount>();
		String currentdate = "2015-07-14";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(currentdate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Second branch of the OR: this user's records created before the cutoff, whatever their
		// isQsMoneyType.
		oldDetailAccount.addWhereLessThan("createdAt",new BmobDate(date));
		
		query.addWhereEqualTo("isQsMoneyType", true);
		query.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		oldDetailAccount.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
		
		List<BmobQuery<DetailAccount>> betweens = new ArrayList<BmobQuery<DetailAccount>>();
		
		betweens.add(query);
		betweens.add(oldDetailAccount);
		
		BmobQuery<DetailAccount> mainQuery = new BmobQuery<DetailAccount>();
		mainQuery.or(betweens);
		mainQuery.order("-createdAt");
		// page is used, then incremented: page 0 skips 0 rows and leaves page at 1, so the next
		// load-more skips 20.
		mainQuery.setSkip(page++ * 20);
		mainQuery.setLimit(20);
		mainQuery.findObjects(activity, new FindListener<DetailAccount>() {

				@Override
				public void onSuccess(List<DetailAccount> details) {
					// Fewer than 20 rows means this was the last page, so the list is marked fully
					// loaded.
					if (details.size() < 20) {
						mListView.setIsLoadFull(true);
					} else {
						mListView.setIsLoadFull(false);
					}
					
					Message msg = new Message();
					msg.what = 0;
					msg.obj = details;
					notifyAdapterHandler.sendMessage(msg);

				}

				@Override
				public void onError(int code, String message) {
					// Rolling page back undoes the increment made when the query was built, so the
					// next attempt asks for the same page; error code 9009 skips the rollback and
					// leaves the indicators running.
					if (code != 9009) {
						page--;
						mListView.finishLoadMore();
						mListView.finishRefresh();
					}

				}
			});

	}

	// 滚动条的监听(用于触发事件,来创建不同的title)

		private class OnListScrollListener implements AbsListView.OnScrollListener {
			int page_num = 0;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				page_num = firstVisibleItem;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mListScrollState = scrollState;

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					IDLE = true;
					// Past row 15 the title becomes the return prompt; temp makes each switch
					// happen once per crossing, e.g. after an idle stop at row 3, a stop at row 20
					// sets the prompt and a later stop at row 30 changes nothing.
					if (page_num > 15) {
						if (temp) {
							initTitle("点击我,返回至首条记录");
						}
						temp = false;
					} else {
						if (!temp) {
							initTitle(title_name);
						}
						temp = true;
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
		 * True only while the last reported scroll state was a fling.
		 */
		public boolean isListViewFling() {
			return (mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		}
	

}
