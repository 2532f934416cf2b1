/*
 * Runs a one-to-one text chat with one user, with face codes drawn as images. The other user comes
 * as a serialized "user" extra or, when only a "username" extra is given, from a server query, and
 * nothing is loaded until one of these sets targetUser. The list is always rebuilt from the local
 * message store: on resume, after each send, and when the push receiver passes in a message from
 * this user. Each rebuild clears that user's unread count. The screen gets incoming messages only
 * while resumed, by being in MyMessageReceiver's listener list.
 */
package com.pelratro.qsb.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.EventListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;

import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.base.BaseListAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.receiver.MyMessageReceiver;
import com.pelratro.qsb.tools.FaceTextUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.ViewHolder;
import com.pelratro.qsb.ui.view.BrandButtonText;
import com.pelratro.qsb.ui.view.BrandEditText;
import com.pelratro.qsb.ui.view.BrandTextView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 聊天界面：与一个用户一对一的文字聊天（文字中可带表情）
 */
public class ChatActivity extends BaseActivity implements EventListener, View.OnClickListener {

	@ViewInject(id = R.id.lv_chat)
	private ListView lv_chat;
	@ViewInject(id = R.id.et_chat_content)
	private BrandEditText et_chat_content;
	@ViewInject(id = R.id.btn_chat_send)
	private BrandButtonText btn_chat_send;
	/** 聊天对象，从通知栏进入时按用户名查询 */
	private BmobChatUser targetUser;
	private BaseListAdapter<BmobMsg> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		FinalActivity.initInjectedView(this);
		adapter = new MessageAdapter(new ArrayList<BmobMsg>());
		lv_chat.setAdapter(adapter);
		btn_chat_send.setOnClickListener(this);
		targetUser = (BmobChatUser) getIntent().getSerializableExtra("user");
		if (targetUser != null) {
			initChat();
		} else {
			// Only the first user found is used; an empty result or a failed query closes the
			// screen, since every later step needs targetUser.
			userManager.queryUser(getIntent().getStringExtra("username"), new FindListener<User>() {

				@Override
				public void onSuccess(List<User> users) {
					if (users.size() > 0) {
						targetUser = users.get(0);
						initChat();
					} else {
						showToast("该用户不存在");
						finish();
					}
				}

				@Override
				public void onError(int code, String msg) {
					showToast("获取用户信息失败");
					finish();
				}
			});
		}
	}

	private void initChat() {
		String nick = MyUtils.getNick(activity, targetUser, userManager.getCurrentUserObjectId());
		// Falls back to the username when there is neither a remark nor a nick.
		initTopBarForLeft(TextUtils.isEmpty(nick) ? targetUser.getUsername() : nick);
		refreshMessages();
	}

	/**
	 * 从本地消息库读出与对方的全部聊天记录，并把未读数清零
	 */
	private void refreshMessages() {
		BmobDB db = BmobDB.create(activity);
		db.resetUnread(targetUser.getObjectId());
		adapter.setList(db.queryMessages(targetUser.getObjectId()));
		// Scrolls to the last row, the newest message.
		lv_chat.setSelection(adapter.getCount() - 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyMessageReceiver.ehList.add(this);
		// targetUser is still null while the username query runs; initChat refreshes once it
		// returns.
		if (targetUser != null) {
			refreshMessages();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Taken off the listener list here so messages are not handed to a paused screen.
		MyMessageReceiver.ehList.remove(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_chat_send && targetUser != null) {
			String content = et_chat_content.getText().toString();
			if (TextUtils.isEmpty(content.trim())) {
				showToast("请输入发送内容");
				return;
			}
			// The input box is cleared as soon as the send starts; the list is refreshed whether
			// the send succeeds or fails, so it shows what the local store holds afterwards.
			manager.sendTextMessage(targetUser, content, new PushListener() {

				@Override
				public void onSuccess() {
					refreshMessages();
				}

				@Override
				public void onFailure(int code, String msg) {
					showToast("发送失败");
					refreshMessages();
				}
			});
			et_chat_content.setText("");
		}
	}

	/**
	 * 收到的消息已存入本地消息库；是当前对方发来的就刷新列表
	 */
	@Override
	public void onMessage(BmobMsg message) {
		// Messages that belong to any other conversation are ignored; they are matched by the
		// sender's object id.
		if (targetUser != null && targetUser.getObjectId().equals(message.getBelongId())) {
			refreshMessages();
		}
	}

	@Override
	public void onReaded(String conversionId, String msgTime) {
	}

	@Override
	public void onNetChange(boolean isNetConnected) {
	}

	@Override
	public void onAddUser(BmobInvitation message) {
	}

	@Override
	public void onOffline() {
		showOfflineDialog(this);
	}

	/**
	 * 消息列表：自己的消息靠右，对方的靠左
	 */
	private class MessageAdapter extends BaseListAdapter<BmobMsg> {

		MessageAdapter(List<BmobMsg> list) {
			super(ChatActivity.this, list);
		}

		@Override
		public View bindView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.item_chat_message, null);
			}
			BmobMsg msg = list.get(position);
			BrandTextView tv_chat_nick = ViewHolder.get(view, R.id.tv_chat_nick);
			BrandTextView tv_chat_text = ViewHolder.get(view, R.id.tv_chat_text);
			// A row is mine when its sender's username is the current user's; the row layout's
			// root must be a LinearLayout for the gravity cast below.
			boolean mine = userManager.getCurrentUserName().equals(msg.getBelongUsername());
			((LinearLayout) view).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			String nick = TextUtils.isEmpty(msg.getBelongNick()) ? msg.getBelongUsername() : msg.getBelongNick();
			tv_chat_nick.setText(mine ? "我" : nick);
			tv_chat_text.setText(FaceTextUtils.toSpannableString(mContext, msg.getContent()));
			return view;
		}
	}
}
