/*
 * A list of the users who grabbed orders, taken from the static
 * CustomApplication.reveive_user_list. When that list is empty, only a title bar is set up.
 * Otherwise a delete button, an adapter, refresh and load-more handlers, and item, location and
 * picture click handlers are wired. Both pull-to-refresh and load-more call getData, which points
 * the adapter at the shared list and ends both loading indicators.
 */
package com.pelratro.qsb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.example.dialogtest.widget.NiftyDialogBuilder;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.MyOrderReceiveUserMsg;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.view.HeaderLayout;
import com.pelratro.qsb.view.SuperListView;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ShowReceiveUserListMsg extends BaseActivity {
	@ViewInject(id = R.id.lv_receiver_data)
	private SuperListView mListView;
	MyOrderReceiveUserMsg adapter;

	/**
	 * Set true by refresh and false by load-more. getData does not read it.
	 */
	protected boolean Refresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_receiver_list);
		try {
			FinalActivity.initInjectedView(this);
		} catch (Throwable e) {
			finish();
		}
		initView();
	}

	private void initView() {
		dialogBuilder = NiftyDialogBuilder.getInstance(activity); // 初始化dialog
		// With an empty list no adapter is created, so adapter stays null, and onResume checks for
		// that.
		if (CustomApplication.reveive_user_list.size() == 0) {
			initTopBarForLeft("抢单记录");
		} else {
			initTopBarForBoth("抢单记录", R.drawable.delete_icon_normal, "",
					new HeaderLayout.onRightImageButtonClickListener() {
						@Override
						public void onClick() {
							showDialog2("删除抢单人列表", "确定要删除记录吗?",
									new View.OnClickListener() {

										@Override
										public void onClick(View arg0) {
											dialogBuilder.dismiss();
											// Clears the application-wide static list, so other
											// screens that read it also see it empty. The refresh
											// then reloads the now empty list.
											CustomApplication.reveive_user_list.clear();
											mListView.refresh();
											showToast("删除成功");
										}
									}, ShowReceiveUserListMsg.this);
						}

						
					});
			// The receive-user-list mark is cleared each time the screen opens with a non-empty
			// list.
			CustomApplication.getInstance().getSpUtil().setReceiveUserListMark(false);
			adapter = new MyOrderReceiveUserMsg(activity,
					new LinkedList<SerializableMap>());
			mListView.setAdapter(adapter);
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
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					intent.setClass(activity, ShowOrderActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putSerializable("user",
							userManager.getCurrentUser(User.class));
					mBundle.putSerializable("orderinfo",
							(Serializable) adapter.getList().get(position - 1));
					mBundle.putString("type", "receive_order");
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			});

			mListView.refresh();
			adapter.setOnLocationClickListener(new MyOrderReceiveUserMsg.OnLocationClickListener() {

				@Override
				public void onLocationClick(int position) {
					User user = null;
					// The location and picture callbacks index the adapter list with position
					// directly, without the -1 offset.
					SerializableMap myMap = adapter.getList().get(position);
					Map<User, String> userMap = myMap.getMap();
					// The loop keeps the last key it sees, which is the only user when the map has
					// one entry.
					for (Map.Entry<User, String> entry : userMap.entrySet()) {
						user = entry.getKey();
					}
					String str_x = user.getX();
					String str_y = user.getY();
					String str_address = user.getAddress();

					Intent intent = new Intent(activity, LocationActivity.class);
					intent.putExtra("type", "scan");
					// Coordinates are added only when non-empty: getX goes under "latitude" and
					// getY under "longtitude".
					if (!StringUtils.isEmpty(str_x)) {
						intent.putExtra("latitude",
								Double.valueOf(user.getX()));
					}
					if (!StringUtils.isEmpty(str_y)) {
						intent.putExtra("longtitude",
								Double.valueOf(user.getY()));
					}
					if (!StringUtils.isEmpty(str_address)) {
						intent.putExtra("snippet", user.getAddress());
					}
					intent.putExtra("title", "");
					startActivity(intent);
				}
			});

			adapter.setOnPictureClickListener(new MyOrderReceiveUserMsg.OnPictureClickListener() {

				private Activity act = ShowReceiveUserListMsg.this;

				@Override
				public void onPictureClick(int position) {
					User user = null;
					SerializableMap myMap = adapter.getList().get(position);
					Map<User, String> userMap = myMap.getMap();

					for (Map.Entry<User, String> entry : userMap.entrySet()) {
						user = entry.getKey();
					}
					// Tapping your own picture opens Info3Activity with from=me and a zoom
					// animation. Any other user is passed to isFriends.
					if (user.getObjectId().equals(
							userManager.getCurrentUserObjectId())) {
						Bundle mBundle = new Bundle();
						Intent intent = new Intent();
						intent.setClass(act, Info3Activity.class);
						intent.putExtra("from", "me");
						mBundle.putSerializable("user", user);
						intent.putExtras(mBundle);
						startDefaultActivity(intent);
						act.overridePendingTransition(R.anim.zoom_enter, 0);

					} else {
						isFriends(user);
					}
				}

			});
		}

	}

	@Override
	protected void onResume() {
		// Empties the adapter's list and redraws it on each resume. adapter is null when the
		// screen opened with no users.
		if (adapter != null) {
			adapter.getList().clear();
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	private void getData() {
		// Ends both the refresh and the load-more indicators, so whichever one triggered the call
		// stops.
		adapter.setList(CustomApplication.reveive_user_list);
		mListView.finishRefresh();
		mListView.finishLoadMore();
	}
}
