/*
 * Searches users by name and lets the current user send them a friend request. The search button
 * clears the results and queries page 0. Load-more first asks for the total match count and
 * fetches the next page only while that count exceeds the rows already held, with curPage tracking
 * the page. A request is two pushes in order: a tag message "add" to the user's objectId, then,
 * only after that succeeds, a JSON message carrying the current user under "add_user". Tapping a
 * row looks the username up again and opens Info3Activity with the full User.
 */
package com.pelratro.qsb.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.task.BRequest;
import cn.bmob.im.util.BmobLog;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.PushListener;

import com.pelratro.qsb.ActivityBase;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.AddFriendAdapter;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.ui.view.SuperListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 根据用户名查找好友
 */
public class AddFriendActivity extends ActivityBase implements View.OnClickListener,
		SuperListView.OnRefreshListener, SuperListView.OnLoadMoreListener, AdapterView.OnItemClickListener {

	EditText et_find_name;
	Button btn_search;
	ProgressDialog progress;
	private User user;

	// 查询结果展示列表的变量
	SuperListView mListView;
	AddFriendAdapter adapter;
	/**
	 * This list is handed to the adapter when it is built. The callbacks clear it directly, while
	 * new rows go in through adapter.addAll.
	 */
	List<BmobChatUser> users = new ArrayList<BmobChatUser>();
	/**
	 * Reset to 0 after each first-page search and incremented just before each load-more query.
	 */
	int curPage = 0;// 当前页，从0开始
	// 搜索的条件
	String searchName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		initView();
	}

	private void initView() {
		initTopBarForLeft("查找好友");
		et_find_name = (EditText) findViewById(R.id.et_find_name);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		initXListView();
	}

	private void initXListView() {
		mListView = (SuperListView) findViewById(R.id.list_search);
		// 设置监听器
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadMoreListener(this);
		adapter = new AddFriendAdapter(this, users);
		mListView.setAdapter(adapter);
		// 首先不允许加载更多（setAdapter会重置它，故放在其后）
		mListView.setIsLoadFull(true);
		mListView.setOnItemClickListener(this);
		adapter.setOnAddUserClickListener(new AddFriendAdapter.OnAddUserClickListener() {
			public void OnAddUserClick(final int position, final View v) {
				// Each click creates its own dialog, which hides the progress field. It is
				// dismissed when the tag push fails or in sendJsonMsg.
				final ProgressDialog progress = new ProgressDialog(activity);
				progress.setMessage("正在添加...");
				progress.setCanceledOnTouchOutside(false);
				progress.show();
				// 发送tag请求
				final BmobChatUser user = adapter.getList().get(position);
				// 需要用户的objectId和installId
				if (user == null || StringUtils.isEmpty(user.getObjectId())
						|| StringUtils.isEmpty(user.getInstallId())) {
					// A row without an objectId or installId cannot be pushed to, so the button is
					// re-enabled and the request is dropped.
					v.setEnabled(true);
					notifyFinish();
					return;
				}
				// The first push is addressed by objectId. The JSON message is sent only from its
				// success callback, so a failure here ends the request with a toast.
				BmobChatManager.getInstance(activity).sendTagMessage(
								"add", user.getObjectId(),
								new PushListener() {
									@Override
									public void onSuccess() {
										v.setEnabled(true);
										// 发送点对点消息，包含自己的用户信息
										sendJsonMsg(progress, user);
									}

									@Override
									public void onFailure(int code, String arg0) {
										progress.dismiss();
										showToast("添加失败");
										v.setEnabled(true);
									}
								});
			}
		});
	}

	/**
	 * 发送json消息
	 */
	private void sendJsonMsg(final ProgressDialog progress, BmobChatUser user) {
		// 需要用户的objectId和installId
		if (user == null || StringUtils.isEmpty(user.getObjectId())
				|| StringUtils.isEmpty(user.getInstallId())) {
			// The same guard as in the click handler, since this is where the second push starts.
			notifyFinish();
			return;
		}
		// On success the activity finishes, so one request returns the user to the previous
		// screen. On failure the screen stays open for another try.
		BmobChatManager.getInstance(activity).sendJsonMessage(initPushData("add_user"), user.getObjectId(), new PushListener() {
					@Override
					public void onSuccess() {
						progress.dismiss();
						showToast("发送请求成功，等待对方验证!");
						finish();
					}

					@Override
					public void onFailure(int code, String msg) {
						progress.dismiss();
						showToast("发送请求失败，请重新添加!");
						ShowLog("发送请求失败:" + msg);
					}
				});
	}
	
	/**
	 * 把当前用户放在给定的键下，转成json
	 * 
	 * @param user_page
	 *            json的键
	 * @return json字符串
	 */
	private String initPushData(String user_page) {
		// For example, the key "add_user" gives {"add_user": [current user]}, a one-element list
		// that GsonUtils turns into JSON text.
		Map<String,Object> orders_user=new HashMap<String,Object >();
		List<User> users=new ArrayList<User>();
		users.add(userManager.getCurrentUser(User.class));
		orders_user.put(user_page, users);
		return GsonUtils.parseObject2Gson(orders_user);
	}

	// 查询较新的条数数据
	private void initSearchList(final boolean isUpdate) {
		// The blocking dialog is shown only when isUpdate is false, and it is dismissed under the
		// same condition in both callbacks.
		if (!isUpdate) {
			dialog.setTitle("正在搜索");
			dialog.show();
		}
		// Always asks for page 0. Later pages come only through queryMoreSearchList.
		userManager.queryUserByPage(isUpdate, 0, searchName,
				new FindListener<BmobChatUser>() {
					@Override
					public void onError(int code, String msg) {
						BmobLog.i("查询错误:" + msg);
						// An error counts as no match: the rows are cleared, load-more is turned
						// off and paging starts over.
						if (users != null) {
							users.clear();
						}
						showToast("用户不存在");
						mListView.setIsLoadFull(true);
						if (!isUpdate) {
							dialog.dismiss();
						}
						refreshPull();
						curPage = 0;
					}

					@Override
					public void onSuccess(List<BmobChatUser> list) {
						if (CollectionUtils.isNotNull(list)) {
							// 是否执行过刷新操作
							if (isUpdate) {
								// An update replaces the old rows instead of adding to them.
								users.clear();
							}
							adapter.addAll(list);
							// A full page may mean more matches exist, so load-more is turned on.
							// A short page marks the list as fully loaded.
							if (list.size() < BRequest.QUERY_LIMIT_COUNT) {// 不足一页
								// 代表没有较新
								mListView.setIsLoadFull(true);
								showToast("用户搜索完成!");
							} else {
								mListView.setIsLoadFull(false);
							}
						} else {
							BmobLog.i("查询成功:无返回值");
							if (users != null) {
								users.clear();
							}
							showToast("用户不存在");
						}
						// 是否执行过刷新操作
						if (!isUpdate) {
							dialog.dismiss();
						} else {
							refreshPull();
						}
						// Restarting the counter makes the next load-more fetch page 1.
						curPage = 0;
					}
				});

	}

	/**
	 * Adds the given page's rows. An error turns off further loading, and the load-more footer is
	 * closed in both cases.
	 */
	private void queryMoreSearchList(final int page) {
		userManager.queryUserByPage(true, page, searchName,
				new FindListener<BmobChatUser>() {
					@Override
					public void onSuccess(List<BmobChatUser> list) {
						if (CollectionUtils.isNotNull(list)) {
							adapter.addAll(list);
						}
						refreshLoad();
					}

					@Override
					public void onError(int code, String msg) {
						mListView.setIsLoadFull(true);
						refreshLoad();
					}
				});
	}

	// 不允许下拉：下拉后立即收起
	@Override
	public void onRefresh() {
		refreshPull();
	}

	@Override
	public void onLoadMore() {
		// Compares the server's total with the rows held before fetching. For example, a count of
		// 25 with 20 rows held moves curPage from 0 to 1 and queries page 1, while a count of 20
		// marks the list full.
		userManager.querySearchTotalCount(searchName,
				new CountListener() {

					@Override
					public void onFailure(int code, String msg) {
						// A failure is logged through the application, leaves curPage as it was
						// and only closes the footer.
						CustomApplication.getInstance().insertErrorMsg(code,
								msg);
						refreshLoad();
					}

					@Override
					public void onSuccess(int count) {
						if (count > users.size()) {
							curPage++;
							queryMoreSearchList(curPage);
						} else {
							showToast("数据加载完成");
							mListView.setIsLoadFull(true);
							refreshLoad();
						}
					}
				});
	}

	private void refreshLoad() {
		mListView.finishLoadMore();
	}

	private void refreshPull() {
		mListView.finishRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of adapter positions, so a click on position 1 reads
		// adapter item 0.
		BmobChatUser charUser = (BmobChatUser) adapter
				.getItem(position - 1);
		// Looks the username up again to get a full User, since a row holds only a BmobChatUser.
		// The first match is opened.
		userManager.queryUser(charUser.getUsername(),
				new FindListener<User>() {

					@Override
					public void onSuccess(List<User> list) {
						User user = list.get(0);
						if (user != null) {
							Intent intent = new Intent(AddFriendActivity.this,	Info3Activity.class);
							Bundle mBundle = new Bundle();
							// Info3Activity gets "from" set to "add" and the User under "user".
							intent.putExtra("from", "add");
							mBundle.putSerializable("user", user);
							intent.putExtras(mBundle);
							AddFriendActivity.this.startDefaultActivity(intent);
							activity.overridePendingTransition( R.anim.zoom_enter, 0);
						}
					}

					@Override
					public void onError(int code, String msg) {
						System.out.println("*" + msg);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// Cleared before the name is checked, so even an empty name empties the results.
			users.clear();
			searchName = et_find_name.getText().toString();
			if (searchName == null || searchName.equals("")) {
				showToast("请输入用户名");
			} else {
				initSearchList(false);
			}
			break;

		default:
			break;
		}
	}

}
