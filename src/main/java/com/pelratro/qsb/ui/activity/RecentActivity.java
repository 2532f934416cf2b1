/*
 * Shows the recent chat conversations kept in the local Bmob IM database and opens a chat when one
 * is tapped. The adapter is rebuilt from db.queryRecents when a new-message broadcast arrives and
 * on every resume after the first pause. A scroll listener records the scroll state and the first
 * visible row. When scrolling stops far down the list, the title switches to a prompt; tapping the
 * header then jumps back to the top and restores the normal title.
 */
package com.pelratro.qsb.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobRecent;
import cn.bmob.im.db.BmobDB;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MessageRecentAdapter;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.MyListView;

import net.tsz.afinal.FinalActivity;

public class RecentActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static boolean UPDATE = true;
    MyListView mListView;
    MessageRecentAdapter adapter;
    private BmobDB db;
    private String title_name = "会话";
    /**
     * Set on the first pause and never cleared, so every later onResume rebuilds the list.
     */
    private boolean hidden = false;

    private void initTitle(String titileName) {
        // Only the prompt title attaches a click listener to the header bar; the tap scrolls to
        // row 0 and switches back to title_name.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_recent);
        try {
            FinalActivity.initInjectedView(this);
        } catch (Throwable e) {
            finish();
        }
        initView();
    }

    private void initView() {
        initTopBarForLeft(title_name, getIntent().getStringExtra("title"), true);
        mListView = (MyListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        db = CustomApplication.getBmobDb();
        // The first adapter is filled from the database once; later updates come from refresh,
        // which replaces the adapter.
        adapter = new MessageRecentAdapter(activity, R.layout.item_recent_msg, db.queryRecents());
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(new OnListScrollListener());
        initNewMessageBroadCast();
    }

    public boolean isListViewFling() {
        // Reflects the last state stored by OnListScrollListener, so it is false before any
        // scrolling has been reported.
        return mListScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (MyUtils.isClickAllowed()) {
            BmobRecent recent = adapter.getItem(position);
            // The conversation's unread count is reset before the chat opens.
            db.resetUnread(recent.getTargetid());
            // The chat screen gets a BmobChatUser rebuilt from the recent entry's avatar, nick,
            // username and target id, not one loaded from the server.
            BmobChatUser user = new BmobChatUser();
            user.setAvatar(recent.getAvatar());
            user.setNick(recent.getNick());
            user.setUsername(recent.getUserName());
            user.setObjectId(recent.getTargetid());
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.putExtra("user", user);
            startActivity(intent);
        }

    }

    public void refresh() {
        // A fresh database query builds a new adapter, which replaces the old one instead of
        // updating it.
        adapter = new MessageRecentAdapter(activity, R.layout.item_conversation, CustomApplication.getBmobDb()
                .queryRecents());
        mListView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        hidden = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hidden) {
            refresh();
        }
    }

    private NewBroadcastReceiver newReceiver;

    /**
     * 注册新消息接收器,并设置接收的优先级
     */
    private void initNewMessageBroadCast() {
        // The receiver is registered here and only unregistered in onDestroy, so broadcasts also
        // refresh the list while the activity is paused.
        newReceiver = new NewBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("cn.bmob.new_msg");
        registerReceiver(newReceiver, intentFilter);
        intentFilter.setPriority(3);
    }

    /**
     * 新消息接收器
     *
     */
    private class NewBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is ignored so that teardown is not interrupted.
            if (newReceiver != null)
                unregisterReceiver(newReceiver);
        } catch (Exception e) {
        }
    }

    /** 消息列表滑动状态 */
    public int mListScrollState;
    /** 列表空闲状态 */
    public boolean IDLE;

    private class OnListScrollListener implements AbsListView.OnScrollListener {
        /**
         * Holds the first visible row from the latest onScroll call.
         */
        int page_num = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            page_num = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Stored for isListViewFling; IDLE is true only once the list has settled.
            mListScrollState = scrollState;
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    IDLE = true;
                    // Example: stopping with row 16 first shows the prompt title, while row 15 or
                    // less keeps title_name.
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
                default:
                    break;
            }
        }
    }
}
