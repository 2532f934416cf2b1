/*
 * Shows the friend invitations stored in the local Bmob database, one row per sender. initView
 * loads every invitation into data, keeps one per sender id for the adapter, and wires the click
 * handlers. Refusing a row, or confirming its long-press dialog, removes the row and deletes every
 * stored invitation from that sender. Tapping a picture opens ImageShowerActivity for a known
 * contact, or fetches the user and opens Info3Activity. DeleteMsgReceiver deletes all stored
 * invitations from the user sent in its broadcast intent.
 */
package com.pelratro.qsb.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.NewFriendAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.view.DialogTips;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;

/**
 * 好友请求
 */
public class NewFriendActivity extends ActivityBase implements
		AdapterView.OnItemLongClickListener {
	ListView listview;
	/**
	 * Null when the intent has no "from" extra. The list then scrolls to its end, and closing the
	 * screen opens MainActivity.
	 */
	String from="";
	private List<BmobInvitation> data;
	static NewFriendAdapter adapter;
	/**
	 * Static so DeleteMsgReceiver, a static class, can use it. It is set in initView.
	 */
	private static BmobDB db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend);
		try { FinalActivity.initInjectedView(this); } catch (Throwable e) { finish(); }
		from = getIntent().getStringExtra("from");
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.sample.action.broadcast");
		DeleteMsgReceiver receiver = new DeleteMsgReceiver();
		initView();
		// Registered after initView so the static db is already set when a broadcast arrives.
		registerReceiver(receiver, filter);
	}

	private void initView() {
		initTopBarForLeft("新朋友", getIntent().getStringExtra("title"),true);
		listview = (ListView) findViewById(R.id.list_newfriend);
		listview.setOnItemLongClickListener(this);
		// 设置adapter
		adapter = new NewFriendAdapter(this, new LinkedList<BmobInvitation>());
		listview.setAdapter(adapter);
		adapter.setOnPicClickListener(new NewFriendAdapter.OnPicClickListener() {
			@Override
			public void onPicClick(int position) {
				final Intent intent=new Intent(activity, Info3Activity.class);
				// This position is an adapter index with no offset, unlike the item-click
				// positions in the other screens.
				BmobInvitation invitation=adapter.getList().get(position);
				Map<String, BmobChatUser> user=CustomApplication.getInstance().getContactList();
				// The contact map is looked up by the sender's name. A missing entry means the
				// sender is not a contact, so the profile is fetched instead.
				BmobChatUser chatUser=user.get(invitation.getFromname());
				if(chatUser!=null){
					Intent showerIntent=new Intent();
					showerIntent.putExtra("avatar", chatUser.getAvatar());
					showerIntent.putExtra("position", position);
					showerIntent.setClass(activity, ImageShowerActivity.class);
					startActivity(showerIntent);
				}else{
					BmobQuery<User> query=new BmobQuery<>();
					query.getObject(activity, invitation.getFromid(), new GetListener<User>() {

						@Override
						public void onSuccess(User foundUser) {
							// Info3Activity receives the fetched user in a bundle along with this
							// "from" marker.
							intent.putExtra("from", "receiver_add");
							Bundle bundle=new Bundle();
							bundle.putSerializable("user", foundUser);
							intent.putExtras(bundle);
							startDefaultActivity(intent);
							activity.overridePendingTransition(R.anim.zoom_enter, 0);
						}

						@Override
						public void onFailure(int code, String msg) {
						}
					});

				}
			}
		});
		db = CustomApplication.getBmobDb();
		data = db.queryBmobInviteList();

		// Keeps only the first invitation per sender id. For example, three from one sender and
		// one from another give two rows, in HashMap key order.
		Map<String, BmobInvitation> clearMap = new HashMap<>();
		for (int i = 0; i < data.size(); i++) {
			String id = data.get(i).getFromid();
			if (clearMap.containsKey(id) == false) {
				clearMap.put(id, data.get(i));
			}
		}
		List<BmobInvitation> newData = new LinkedList<>();
		for (String key : clearMap.keySet()) {
			newData.add(clearMap.get(key));
		}
		adapter.setList(newData);

		if (from == null) {
			// Scrolls to the last row, since setSelection gets the row count.
			listview.setSelection(adapter.getCount());
		}
		adapter.setOnRefuseClickListener(new NewFriendAdapter.OnRefuseClickListener() {
			@Override
			public void onRefuseClick(int position) {
				BmobInvitation invite = (BmobInvitation) adapter
						.getItem(position);
				List<BmobInvitation> newInvite = new LinkedList<BmobInvitation>();
				// 删除同一id中的所有朋友请求通知
				for (int i = 0; i < data.size(); i++) {
					BmobInvitation object = data.get(i);
					if (object.getFromid().equals(invite.getFromid())) {
						System.out.println(invite.getFromid());
						newInvite.add(object);
					}
				}
				deleteInvite(position, newInvite);
				showToast("操作成功");
			}
		});

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		BmobInvitation invite = (BmobInvitation) adapter.getItem(position);
		List<BmobInvitation> newInvite = new LinkedList<BmobInvitation>();
		// 删除同一id中的所有朋友请求通知
		for (int i = 0; i < data.size(); i++) {
			BmobInvitation object = data.get(i);
			if (object.getFromid().equals(invite.getFromid())) {
				newInvite.add(object);
			}
		}
		showDeleteDialog(position, newInvite);
		return true;
	}

	public void showDeleteDialog(int position, List<BmobInvitation> invite) {
		// The list has at least one entry because the row's own invitation comes from data, so
		// get(0) gives the sender's name for the title.
		DialogTips dialog = new DialogTips(this, invite.get(0).getFromname(),
				"是否删除好友请求通知", "确定", true, true);
		// 设置成功事件
		dialog.SetOnSuccessListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				deleteInvite(position, invite);
			}
		});
		// 显示确认对话框
		dialog.show();
	}

	private void deleteInvite(int position, List<BmobInvitation> invite) {
		// The data field is not updated, so it still holds the deleted invitations.
		adapter.remove(position);
		for (BmobInvitation invitation : invite) {
			// Each stored invitation is deleted by its sender id and its time turned into a
			// string.
			db.deleteInviteMsg(invitation.getFromid(), Long.toString(invitation.getTime()));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (from == null) {
			startAnimActivity(MainActivity.class);
		}
	}

	public static class DeleteMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			List<BmobInvitation> data = CustomApplication.getBmobDb()
					.queryBmobInviteList();
			// The intent must carry a serialized User. Its objectId is matched against each
			// invitation's sender id.
			User user = (User) intent.getSerializableExtra("user");
			// 删除同一id中的所有朋友请求通知
			List<BmobInvitation> newInvite = new LinkedList<BmobInvitation>();
			for (int i = 0; i < data.size(); i++) {
				BmobInvitation object = data.get(i);
				if (object.getFromid().equals(user.getObjectId())) {
					newInvite.add(object);
				}
			}
			for (BmobInvitation invitation : newInvite) {

				// Uses the static db set by initView, not the database instance fetched above.
				db.deleteInviteMsg(invitation.getFromid(), Long.toString(invitation.getTime()));
			}
		};
	}
}
