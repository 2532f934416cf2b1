/*
 * Lists pending friend-request invitations stored in the local BmobDB, one row per sender id. The
 * user can open a sender's avatar or profile, or delete that sender's requests. The data field
 * holds the full stored list while the adapter holds the deduplicated rows. Refuse and long-press
 * scan data, and the receiver runs a fresh query, so each of them deletes every stored invitation
 * from the same sender. The refresh button reads the store again into both data and the adapter.
 * When the screen is opened without a from extra, the list scrolls to its last row and closing it
 * starts MainActivity.
 */
package com.pelratro.qsb.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.pelratro.qsb.view.DialogTips;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 验证消息
 * 
 */
public class NewFriendActivity extends ActivityBase implements AdapterView.OnItemLongClickListener {
	ListView listview;
	/**
	 * Static, so it is shared by every instance of this activity; initView replaces it on each
	 * creation.
	 */
	static NewFriendAdapter adapter;
	/**
	 * Taken from the launching intent; null when the extra is absent, which triggers the scroll to
	 * the end and the MainActivity launch in onDestroy.
	 */
	String from = "";
	/**
	 * Every stored invitation, including repeats from one sender; the adapter shows only one per
	 * sender.
	 */
	private List<BmobInvitation> data;
	@ViewInject(id = R.id.shuaxin)
	private Button shuaxin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			this.finish();
		}
		from = getIntent().getStringExtra("from");
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.abel.action.broadcast");
		DeleteMsgReceiver receiver = new DeleteMsgReceiver();
		initView();
	}

	private void initView() {
		initTopBarForLeft("新朋友");
		listview = (ListView) findViewById(R.id.list_newfriend);
		listview.setOnItemLongClickListener(this);
		adapter = new NewFriendAdapter(this, new LinkedList<BmobInvitation>());
		listview.setAdapter(adapter);
		adapter.setOnPicClickListener(new NewFriendAdapter.OnPicClickListener() {

			@Override
			public void onPicClick(int position) {
				final Intent intent = new Intent(activity,
						Info3Activity.class);
				BmobInvitation invitation = (BmobInvitation) adapter.getList().get(
						position);
				// A sender already in the contact list, looked up by sender name, opens the avatar
				// viewer; any other sender is fetched by id and shown in Info3Activity.
				Map<String, BmobChatUser> users = CustomApplication.getInstance()
						.getContactList();
				final BmobChatUser user =users.get(invitation.getFromname());
				if(null!=user){
					Intent intent2 = new Intent();
					intent2.putExtra("avatar",user.getAvatar());
					intent2.setClass(activity, ImageShowerActivity.class);
					startActivity(intent2);
				}else {
					BmobQuery<User> userBmobQuery = new BmobQuery<User>();
					userBmobQuery.getObject(activity, invitation.getFromid(), new GetListener<User>() {
						@Override
						public void onSuccess(User user) {
								// Info3Activity receives the fetched user together with the
								// receiver_add marker.
								intent.putExtra("from", "receiver_add");
								Bundle b=new Bundle();
							b.putSerializable("user", user);
							intent.putExtras(b);
							startDefaultActivity(intent);
							activity.overridePendingTransition(R.anim.zoom_enter, 0);
						}
						@Override
						public void onFailure(int arg0, String arg1) {
							// A fetch error is only recorded through insertErrorMsg, and no screen
							// opens.
							CustomApplication.getInstance().insertErrorMsg(arg0,arg1);
						}
					});
				}
			}
		});
		//同一人的多条请求只显示一条
		data = BmobDB.create(this).queryBmobInviteList();
		// The first invitation seen for each sender id is kept: stored A1, B1, A2 gives {A: A1, B:
		// B1}. The row order then follows HashMap iteration, not the stored order.
		Map<String, BmobInvitation> clearMap = new HashMap<String, BmobInvitation>();
		for(int i=0;i<data.size();i++){
			String from = data.get(i).getFromid();
			if(!clearMap.containsKey(from)){
				clearMap.put(from, data.get(i));
			}
		}
		List<BmobInvitation> newData = new LinkedList<BmobInvitation>();
		Iterator<String> it = clearMap.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			newData.add(clearMap.get(key));
		}
		adapter.setList(newData);
		// Without a from extra the list jumps to its end.
		if (from == null) {
			listview.setSelection(adapter.getCount());
		}
		adapter.setOnRefuseClickListener(new NewFriendAdapter.OnRefuseClickListener() {

			@Override
			public void onRefuseClick(int position) {
				NewFriendActivity.this.positions = position;

				// Every stored invitation from this row's sender is deleted, not just the one
				// shown.
				BmobInvitation user = (BmobInvitation) adapter.getItem(position);
				List<BmobInvitation> newInvite = new LinkedList<BmobInvitation>();
				for (int i = 0; i < data.size(); i++) {
					BmobInvitation object = data.get(i);
					if (object.getFromid().equals(user.getFromid())) {
						System.out.println(user.getFromid());
						newInvite.add(object);
					}
				}
				deleteInvite(position, newInvite);
				showToast("操作成功");
			}
		});
		shuaxin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.show();
				BmobQuery.clearAllCachedResults(activity);
				// The stored invitations are read again, one per sender id, into the same adapter.
				data = BmobDB.create(NewFriendActivity.this).queryBmobInviteList();
				Map<String, BmobInvitation> clearMap = new HashMap<String, BmobInvitation>();
				for (BmobInvitation invitation : data) {
					if (!clearMap.containsKey(invitation.getFromid())) {
						clearMap.put(invitation.getFromid(), invitation);
					}
				}
				// The new rows replace the old ones, so positions from before the refresh no
				// longer apply.
				adapter.setList(new LinkedList<BmobInvitation>(clearMap.values()));
				dialog.dismiss();
			}
		});
	}

	private int positions;

	/**
	 * Deletes every stored invitation whose sender id matches the objectId of the User carried in
	 * the user extra; the visible list and the data field are left unchanged.
	 */
	public static class DeleteMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			List<BmobInvitation> data;
			data = BmobDB.create(context).queryBmobInviteList();
			User user = (User) intent.getSerializableExtra("user");
			List<BmobInvitation> newInvite = new LinkedList<BmobInvitation>();
			for (int i = 0; i < data.size(); i++) {
				BmobInvitation object = data.get(i);
				if (object.getFromid().equals(user.getObjectId())) {
					newInvite.add(object);
				}
			}
			for (BmobInvitation invite : newInvite) {
				BmobDB.create(context).deleteInviteMsg(invite.getFromid(),
						Long.toString(invite.getTime()));
			}

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// Returning true below consumes the long press, so no item click follows.
		BmobInvitation user = (BmobInvitation) adapter.getItem(position);
		List<BmobInvitation> newInvite = new LinkedList<BmobInvitation>();
		for (int i = 0; i < data.size(); i++) {
			BmobInvitation object = data.get(i);
			if (object.getFromid().equals(user.getFromid())) {
				newInvite.add(object);
			}
		}
		showDeleteDialog(position, newInvite);

		return true;
	}

	public void showDeleteDialog(final int position, final List<BmobInvitation> invite) {
		// The dialog title is the first invitation's sender name, so the list must not be empty;
		// callers build it from data, which holds the clicked row's invitation as long as both
		// were loaded together.
		DialogTips dialog = new DialogTips(this, invite.get(0).getFromname(), "是否删除好友请求通知", "确定",
				true, true);
		// 设置成功事件
		dialog.SetOnSuccessListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int userId) {
				deleteInvite(position, invite);
			}
		});
		// 显示确认对话框
		dialog.show();
	}

	/**
	 * Removes the row by position first, then deletes each stored message by sender id and its
	 * time written as a decimal string.
	 */
	private void deleteInvite(int position, List<BmobInvitation> invite) {
		adapter.remove(position);
		for (BmobInvitation msg : invite) {
			BmobDB.create(this).deleteInviteMsg(msg.getFromid(),
					Long.toString(msg.getTime()));
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// MainActivity is started on close only when no from extra was passed.
		if (from == null) {
			startAnimActivity(MainActivity.class);
		}
	}
}
