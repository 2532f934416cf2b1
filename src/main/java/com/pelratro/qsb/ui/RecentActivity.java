/*
 * Shows the locally stored recent chat conversations and opens a chat when one is tapped. The list
 * adapter is rebuilt from BmobDB.queryRecents() on the refresh button, on each "cn.bmob.new_msg"
 * broadcast and on resuming after a pause. A scroll listener tracks the first visible row; when
 * scrolling stops past row 15 the title bar becomes a tap target that jumps back to the top. The
 * broadcast receiver is registered during setup and unregistered in onDestroy.
 */
package com.pelratro.qsb.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobRecent;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobQuery;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MessageRecentAdapter;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.MyListView;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class RecentActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	MyListView mListView; // 会话列表
	@ViewInject(id=R.id.shuaxin)private Button shuaxin;
	MessageRecentAdapter adapter;
	NewBroadcastReceiver newReceiver;
	public static boolean UPDATE = true;
	private String title_name = "会话";
	/**
	 * Only the back-to-top title text installs the header click listener; tapping the header
	 * selects row 0 and restores the normal title. Every call then sets the title text itself.
	 */
	private void initTitle(String titileName) {
		if(titileName.equals("点击我,返回至首条记录")){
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
		setContentView(R.layout.fragment_recent);

		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}

		initView();
	}
	private void initView() {
		initTopBarForLeft(title_name);
		mListView = (MyListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		adapter = new MessageRecentAdapter(activity, R.layout.item_recent_msg, BmobDB.create(activity).queryRecents());
		mListView.setAdapter(adapter);

		shuaxin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.show();
				// Cached query results are cleared before the adapter is rebuilt from the local
				// recents store.
				BmobQuery.clearAllCachedResults(activity);
				adapter = new MessageRecentAdapter(activity, R.layout.item_recent_msg, BmobDB.create(activity).queryRecents());
				mListView.setAdapter(adapter);
				dialog.dismiss();
			}
		});

		mListView.setOnScrollListener(new OnListScrollListener());
		// 注册接收消息广播
		initNewMessageBroadCast();
	}
	public int mListScrollState;
	public boolean IDLE;
	/**
	 * Scroll state 2 is AbsListView's SCROLL_STATE_FLING.
	 */
	public boolean isListViewFling() {
		return mListScrollState == 2;
	}
	private class OnListScrollListener implements AbsListView.OnScrollListener {
		int page_num = 0;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The first visible row index is kept so the idle handler can decide whether to offer
			// the back-to-top title.
			page_num = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mListScrollState = scrollState;
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					IDLE = true;
					// For example, stopping with row 20 at the top shows the back-to-top title,
					// while stopping with row 10 at the top restores the normal title.
					if(page_num > 15){
						initTitle("点击我,返回至首条记录");
					} else {
						initTitle(title_name);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					IDLE = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					IDLE = false;
					break;
				default:
					break;
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The unread count for this conversation is reset before opening it, and the chat partner
		// is passed as a BmobChatUser built from the stored avatar, nick, user name and target id.
		BmobRecent recent = adapter.getItem(position);
		// 重置未读消息
		BmobDB.create(activity).resetUnread(recent.getTargetid());
		// 组装聊天对象
		BmobChatUser user = new BmobChatUser();
		user.setAvatar(recent.getAvatar());
		user.setNick(recent.getNick());
		user.setUsername(recent.getUserName());
		user.setObjectId(recent.getTargetid());
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	/**
	 * 刷新界面
	 */
	public void refresh() {
		// 查询本地会话
		adapter = new MessageRecentAdapter(activity, R.layout.item_conversation, BmobDB.create(activity).queryRecents());
		mListView.setAdapter(adapter);
	}
	private boolean hidden = false;
	@Override
	protected void onPause() {
		// hidden becomes true only after a pause, so the first onResume following onCreate does
		// not rebuild the list a second time.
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
	/**
	 * 注册消息接受广播
	 */
	private void initNewMessageBroadCast() {
		// 注册接收消息广播
		newReceiver = new NewBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("cn.bmob.new_msg");
		registerReceiver(newReceiver, intentFilter);
		intentFilter.setPriority(3);
	}

	/**
	 * 新消息广播接收者
	 */
	private class NewBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新界面
			refresh();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Errors from unregistering are swallowed so destruction still completes.
			if (newReceiver != null)
				unregisterReceiver(newReceiver);
		} catch (Exception e) {
		}

	}
}
