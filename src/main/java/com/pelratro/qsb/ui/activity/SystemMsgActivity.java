/*
 * Shows system messages in a pull-to-refresh list, fetched twenty at a time with the newest update
 * first, and opens a detail screen for a tapped row. Refresh and load-more both set isRefresh and
 * call getData, which builds the query from the shared page counter. Results pass through
 * notifyAdapterHandler, which replaces or appends rows and stops the list's indicators. Under the
 * cache-then-network policy, isCache and isCachePolicy decide which callback for a request updates
 * the list.
 */
package com.pelratro.qsb.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.SystemMsgAdapter;
import com.pelratro.qsb.bean.SystemMsg;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class SystemMsgActivity extends BaseActivity {

	@ViewInject(id = R.id.lv_system_msg)
	private SuperListView mListView;
	private SystemMsgAdapter adapter;
	/**
	 * True for a refresh, which resets the page counter and replaces the rows; false for
	 * load-more, which appends them.
	 */
	private boolean isRefresh = true;
	private boolean isCache;
	/**
	 * Flipped on each successful callback and reset to true only on refresh, so with a cache the
	 * first callback sees false and the second sees true.
	 */
	private boolean isCachePolicy = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		initview();
	}

	private void initview() {
		adapter = new SystemMsgAdapter(activity, new ArrayList<SystemMsg>());
		mListView.setAdapter(adapter);
		initTopBarForLeft("系统消息", getIntent().getStringExtra("title"), true);

		mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isRefresh = true;
				getData();
			}
		});
		mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				isRefresh = false;
				getData();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of adapter positions, so tapping position 1 opens
				// the first message.
				SystemMsg msg = adapter.getList().get(position - 1);
				Intent intent = new Intent(SystemMsgActivity.this, SystemMsgDetailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("msg", msg);
				intent.putExtras(mBundle);
				startAnimActivity(intent);
			}
		});
		getData();
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void getData() {
		BmobQuery<SystemMsg> query = new BmobQuery<SystemMsg>();
		if (isRefresh) {
			isCachePolicy = true;
			if (adapter == null)
				adapter = new SystemMsgAdapter(activity, new ArrayList<SystemMsg>());
			page = 0;
		}
		query.order("-updatedAt");

		query.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);// 先显示缓存并从网络中获取最新数据
		query.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));// 将缓存的有效期设置为1天
		// Skip grows by 20 per request: page 0 skips 0 and leaves page at 1, and the next
		// load-more skips 20.
		query.setSkip(page++ * 20);
		query.setLimit(20);

		// Read before findObjects, so the handler knows whether a cached callback comes ahead of
		// the network one.
		isCache = query.hasCachedResult(activity, SystemMsg.class);

		query.findObjects(this, new FindListener<SystemMsg>() {

			@Override
			public void onSuccess(List<SystemMsg> slist) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = slist;
				isCachePolicy = !isCachePolicy;
				notifyAdapterHandler.sendMessage(msg);
			}

			@Override
			public void onError(int code, String msg) {
				// Errors with code 9009 are ignored here: no toast, no page rollback, and no
				// indicator is stopped.
				if (code != 9009) {
					// A refresh keeps the rows shown and a cached page was shown already, so only
					// a failed load-more without a cache asks its page again.
					if (!isRefresh && !isCache) page--;
					showToast(getString(R.string.xlistview_load_error));
					finishLoad();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler notifyAdapterHandler = new Handler() {
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			List<SystemMsg> msgs = (List<SystemMsg>) msg.obj;
			if (msgs != null) {
				// A page shorter than 20 marks the list fully loaded: 12 rows stop load-more,
				// while exactly 20 keep it enabled.
				if (msgs.size() < 20) {
					mListView.setIsLoadFull(true);
				} else {
					mListView.setIsLoadFull(false);
				}
				if (msgs.size() > 0) {
					if (isRefresh) {
						adapter.getList().clear();
						adapter.notifyDataSetChanged();
						adapter.setList(msgs);
						showToast("数据更新成功");
						// With a cache, both callbacks replace the rows, but only the second, with
						// isCachePolicy true again, ends the refresh.
						if (!isCache || isCachePolicy)
							mListView.finishRefresh();
					} else {
						// With a cached result the same page arrives twice, so it is appended on
						// alternate callbacks only.
						if (!isCache || isCachePolicy) {
							adapter.addAll(msgs);
							mListView.finishLoadMore();
						}
					}
				} else {
					finishLoad();
				}
			} else {
				finishLoad();
			}
		}
	};

	/**
	 * Stops both indicators whichever one was active, for errors and for empty or null results.
	 */
	private void finishLoad() {
		mListView.finishRefresh();
		mListView.finishLoadMore();
	}
}
