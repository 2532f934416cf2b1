/*
 * Shows users ranked by balance, highest first, in pages of 20 fetched from Bmob with a
 * cache-then-network policy. Pull-to-refresh and load-more both call getRickUserList, which uses
 * isRefresh to choose between replacing the list and appending to it. Results go through
 * notifyAdapterHandler, which updates the adapter and ends the list's loading state. Because a
 * cached query can deliver two results, the query and the handler share the isCache and
 * isCachePolicy flags to act on only one of them. A scroll listener swaps the title for a
 * back-to-top prompt once the first visible row passes 15.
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
import com.pelratro.qsb.adapter.RickListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ShowRichListActivity extends BaseActivity {

    RickListAdapter adapter;
    @ViewInject(id = R.id.lv_data)
    SuperListView mListView;
    /**
     * True while the current load is a refresh and false for load-more; the list listeners set it
     * before each query.
     */
    private boolean isRefresh = true;
    /**
     * Whether the running query had a cached result when it started.
     */
    private boolean isCache;
    private String title_name = "财富榜";
    public boolean IDLE = true;
    public int mListScrollState;
    /**
     * Flipped on every successful callback, so the two callbacks of one cached query see opposite
     * values.
     */
    private boolean isCachePolicy = true;

    private Handler notifyAdapterHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            List<User> users = (List<User>) msg.obj;
            if (users != null) {
                // A page shorter than 20 rows is taken as the last, so load-more stops.
                if (users.size() < 20) {
                    mListView.setIsLoadFull(true);
                } else {
                    mListView.setIsLoadFull(false);
                }
                if (users.size() > 0) {
                    if (isRefresh) {// 刷新状态
                        adapter.setList(users);
                        // In refresh mode the list is replaced on every callback, but the toast
                        // and the end of the refresh run only with no cache or with the flag true;
                        // e.g. starting from true, a cached query's first callback flips it to
                        // false and is skipped, the second flips it back and passes.
                        if (!isCache || isCachePolicy) {
                            showToast("数据更新成功");
                            mListView.finishRefresh();
                        }
                        if (!activity.isFinishing()
                                && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {// 加载状态
                        // With a cached result the same page arrives twice, so it is appended on
                        // alternate callbacks only.
                        if (!isCache || isCachePolicy) {
                            adapter.addAll(users);
                            mListView.finishLoadMore();
                        }
                        if (!activity.isFinishing()
                                && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                } else {
                    // An empty or null page ends both loading states.
                    showToast("没有数据了");
                    finishLoad();
                }
            } else {
                showToast("没有数据了");
                finishLoad();
            }
        }

    };

    /**
     * Only the back-to-top title makes the header clickable; a tap scrolls to the first row, sets
     * temp to true and restores the normal title.
     */
    private void initTitle(String titileName, boolean isAnim) {
        if (titileName.equals("点击我,返回至首条记录")){
            mHeaderLayout = (HeaderLayout) findViewById(R.id.common_actionbar);
            mHeaderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    temp = true;
                    mListView.setSelection(0);
                    initTitle(title_name, false);
                }
            });
        }
        initTopBarForLeft(titileName,getIntent().getStringExtra("title"),isAnim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        initTopBarForLeft(title_name,getIntent().getStringExtra("title"),true);
        adapter = new RickListAdapter(activity,
                new LinkedList<User>());
        // Refresh sets isRefresh so getRickUserList clears the list and restarts at page 0, while
        // load-more continues from the current page.
        mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefresh = true;
                getRickUserList();

            }
        });
        mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                isRefresh = false;
                getRickUserList();
            }
        });
        mListView.setOnScrollListener(new OnListScrollListener());
        mListView.setAdapter(adapter);
        mListView.refresh();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void getRickUserList() {
        BmobQuery<User> bmobQuery = new BmobQuery<>();
        if (isRefresh) {
            adapter.setList(new LinkedList<User>());
            page = 0;
        }
        bmobQuery.order("-balance");
        // page is read and then incremented, so skip runs 0, 20, 40 and so on. The cap below stops
        // once page reaches 9: the call that would skip 160 rows fetches nothing, so at most 8
        // pages (160 users) load.
        bmobQuery.setSkip(page++ * 20);
        if (page >= 9) {
            mListView.setIsLoadFull(false);
            finishLoad();
        } else {
            bmobQuery.setCachePolicy(BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
            bmobQuery.setLimit(20);
            bmobQuery.setMaxCacheAge(TimeUnit.DAYS.toMillis(1));

            // Checked before the query so the callbacks know whether a cached result comes first.
            isCache = bmobQuery.hasCachedResult(activity, User.class);
            bmobQuery.findObjects(activity, new FindListener<User>() {
                @Override
                public void onSuccess(List<User> users) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = users;
                    // The flag flips before the message is posted, so the handler sees the value
                    // meant for this callback.
                    isCachePolicy = !isCachePolicy;
                    notifyAdapterHandler.sendMessage(msg);
                }

                @Override
                public void onError(int code, String msg) {
                    // Errors with code 9009 are ignored here and leave the loading state as it is.
                    if (code != 9009) {
                        // A page already shown from the cache is not asked again.
                        if (!isCache) page--;
                        showToast(getString(R.string.xlistview_load_error));
                        finishLoad();
                    }
                }
            });
        }

    }
    /**
     * Ends both the refresh and the load-more state, whichever was running.
     */
    private void finishLoad() {
        dialog.dismiss();
        mListView.finishRefresh();
        mListView.finishLoadMore();

    }

    /**
     * True while the normal title is shown and false while the back-to-top prompt is; it starts
     * false, so the first idle stop near the top sets the normal title.
     */
    private boolean temp = false;

    private class OnListScrollListener implements AbsListView.OnScrollListener {
        /**
         * First visible row from the latest onScroll, read when scrolling stops.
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
                // 滚动停止IDLE
                case SCROLL_STATE_IDLE:
                    // Past row 15 the prompt replaces the title and near the top the normal title
                    // returns; temp makes each switch happen once, e.g. stopping at row 20 twice
                    // calls initTitle only the first time.
                    if (page_num > 15) {
                        if (temp) {
                            initTitle("点击我,返回至首条记录", false);
                        }
                        temp = false;
                    } else {
                        if (!temp) {
                            initTitle(title_name, false);
                        }
                        temp = true;
                    }
                    break;
                // 开始滚动TOUCH_SCROLL
                case SCROLL_STATE_TOUCH_SCROLL:
                    IDLE = false;
                    break;
                // 惯性滚动FLING
                case SCROLL_STATE_FLING:
                    IDLE = false;
                    break;
            }
        }

    }
}
