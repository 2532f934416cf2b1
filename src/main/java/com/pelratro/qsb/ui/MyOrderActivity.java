/*
 * Lists the current user's orders in states 1 and 2 from a Bmob table, ten per page and newest
 * first, in a pull-to-refresh, load-more list. initView clears a stored order mark, sends a
 * broadcast, wires the list listeners to getData and loads the first page; the Refresh flag
 * decides whether getData starts over from page 0. Tapping an order opens ShowOrderActivity, after
 * first fetching the receiving user when one is set. onActivityResult then applies the returned
 * state to that row by its position. A scroll listener swaps the header title for a tap-to-top
 * prompt once the first visible row passes 15.
 */
package com.pelratro.qsb.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyListOrderAdapter;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @description: 我的任务
 */
@SuppressLint("NewApi")
public class MyOrderActivity extends BaseActivity{
    @ViewInject(id = R.id.lv_my_order_data)
    private SuperListView mListView;
    @ViewInject(id = R.id.shuaxin)
    private Button shuaxin;
    private MyListOrderAdapter listOrderAdapter;
    private User user;
    private String title_name = "我的订单";
    /**
     * Last scroll state from OnListScrollListener; isListViewFling reads it.
     */
    private int mListScrollState;
    /**
     * True only while the list is neither flinging nor being dragged.
     */
    protected boolean IDLE = true;
    /**
     * True for the first load and for pull-to-refresh, false for load-more; getData reads it to
     * decide whether to start over.
     */
    private boolean Refresh = true;

    //此title可以是title名称，也可以是点击回到顶部文字
    private void initTitle(String titileName) {
        // Only the back-to-top prompt title gets a header click handler; tapping the bar jumps to
        // the first row and restores the normal title.
        if (titileName.equals("点击我,返回至首条记录")){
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
        setContentView(R.layout.activity_my_order);
        try {
            // Fills the @ViewInject fields, which initView uses.
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initTopBarForLeft(title_name);
        initView();
    }
    private void initView(){
        // Clears the stored order mark before the list loads, then sends a broadcast with the
        // order_manage_page action.
        CustomApplication.getInstance().getSpUtil().setMyOrderMark(false);
        sendBroadcast("order_manage_page");
        // Dismissed by getData's callbacks, except when the query fails with error 9009.
        dialog.show();
        listOrderAdapter = new MyListOrderAdapter(activity, new LinkedList<Order>());
        mListView.setAdapter(listOrderAdapter);
        mListView.setOnRefreshListener(new SuperListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Refresh = true;
                getData();
            }
        });
        mListView.setOnLoadMoreListener(new SuperListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Refresh = false;
                getData();
            }
        });

        mListView.setOnScrollListener(new OnListScrollListener());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row position is shifted by one to index the adapter's list. The same index
                // is sent as the position extra so onActivityResult can find the row again.
                final Order order = listOrderAdapter.getList().get(position - 1);
                final Intent intent = new Intent(activity, ShowOrderActivity.class);
                final Bundle mBundle = new Bundle();
                mBundle.putSerializable("order", order);
                mBundle.putInt("position", position - 1);
                // When the order has a receiving user, that user is looked up by username and the
                // first match goes into the bundle before the screen opens; if the lookup reports
                // an error, nothing opens.
                if (order.getReceive_user() != null) {
                    userManager.queryUser(order.getReceive_user().getUsername(),
                            new FindListener<User>() {
                                @Override
                                public void onSuccess(List<User> list) {
                                    user = list.get(0);
                                    mBundle.putSerializable("receive_user", user);
                                    intent.putExtras(mBundle);
                                    // Request code 0 is the one onActivityResult handles.
                                    startActivityForResult(intent, 0);
                                }

                                @Override
                                public void onError(int i, String s) {
                                }
                            });
                } else {
                    intent.putExtras(mBundle);
                    startActivityForResult(intent, 0);
                }
            }
        });
        shuaxin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
                // Drops all cached Bmob query results so the reload goes to the server; getData
                // then runs with whatever Refresh was last set to.
                BmobQuery.clearAllCachedResults(activity);
                getData();
            }
        });
        getData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled, and the result code is not checked. A missing state or
        // position extra defaults to -1, and then the row is left alone.
        switch (requestCode) {
            case 0:
                    if (data != null){
                        int type = data.getIntExtra("state",-1);
                        int position = data.getIntExtra("position",-1);
                        if (type != -1 && position != -1) {
                            if (position < listOrderAdapter.getList().size()) {
                                // State 10 removes the row, and any other state is written into
                                // the order in place. An out-of-range position skips the change,
                                // but the list is still redrawn.
                                if (type == 10) {
                                    listOrderAdapter.getList().remove(position);
                                } else {
                                    listOrderAdapter.getList().get(position).setOrder_state(type);
                                }
                            }
                            listOrderAdapter.notifyDataSetChanged();
                        }
                    }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isListViewFling() {
        return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }
    private class OnListScrollListener implements AbsListView.OnScrollListener{
        int page_num = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            page_num = firstVisibleItem;
        }
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mListScrollState = scrollState;
            switch(scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    IDLE = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    IDLE = true;
                    if (page_num>15){
                        initTitle("点击我,返回至首条记录");
                    }else {
                        initTitle(title_name);
                    }
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    IDLE = false;
                    break;
            }
        }
    }

    /**
     * On refresh, empties the list and restarts at page 0 before the query is sent, which lets the
     * success callback always append.
     */
    protected void getData() {
        BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
        if (Refresh){
            listOrderAdapter.getList().clear();
            page = 0;
        }
        Integer[] state = {1, 2};
        // Restricts results to orders in state 1 or 2 whose user is the current user.
        bmobQuery.addWhereContainedIn("order_state", Arrays.asList(state));
        bmobQuery.addWhereEqualTo("user", userManager.getCurrentUserObjectId());
        // Skips page * 10 rows, then advances: page 0 skips 0 rows and page 1 skips 10.
        bmobQuery.setSkip(page++ * 10);
        bmobQuery.setLimit(10);
        bmobQuery.order("-createdAt");
        // Loads the user and receive_user objects with each order, so the click handler can read
        // the receiving user's username.
        bmobQuery.include("user,receive_user");
        bmobQuery.findObjects(this, new FindListener<Order>() {

            @Override
            public void onError(int arg0, String msg) {
                // Error 9009 leaves the dialog and the list indicators as they are; any other
                // error closes them.
                if (arg0!=9009) {
                    dialog.dismiss();
                    mListView.finishRefresh();
                    mListView.finishLoadMore();
                }
            }

            @Override
            public void onSuccess(List<Order> list) {
                int pcsnum = list.size();
                // Fewer than 10 rows means this is the last page, so load-more is turned off.
                if (pcsnum<10){
                    mListView.setIsLoadFull(true);
                }else{
                    mListView.setIsLoadFull(false);
                }
                if (pcsnum>0){
                    listOrderAdapter.addAll(list);
                }else {
                    showToast(R.string.superlistview_header_hint_nomoremsg);
                }
                dialog.dismiss();
                mListView.finishRefresh();
                mListView.finishLoadMore();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
