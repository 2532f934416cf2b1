/*
 * Shows the current user's contacts with a search box, header shortcuts and an alphabet sidebar,
 * and handles blacklisting, deleting and adding remarks to contacts. Loading runs queryMyfriends1
 * on a worker thread, which posts a username-to-user map to handler. handler turns the map into
 * sorted User rows through filledData and fills the static userAdapter. Typing in the search box
 * re-filters friends through filterData, and the sidebar jumps to the first row with the touched
 * letter. The long-click menu stores the chosen row in contact_postion so that onActivityResult
 * and updateContactName later apply a remark to that same row.
 */
package com.pelratro.qsb.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.BaseFrament;
import com.pelratro.qsb.BmobConstants;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.adapter.UserFriendAdapter;
import com.pelratro.qsb.bean.ContactsNote;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CharacterParser;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.PinyinComparator;
import com.pelratro.qsb.ui.activity.AddFriendActivity;
import com.pelratro.qsb.ui.activity.ChatActivity;
import com.pelratro.qsb.ui.activity.EditRemarksActivity;
import com.pelratro.qsb.ui.activity.Info3Activity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.NearUserActivity;
import com.pelratro.qsb.ui.activity.NewFriendActivity;
import com.pelratro.qsb.ui.activity.RecentActivity;
import com.pelratro.qsb.ui.view.BrandTextView;
import com.pelratro.qsb.ui.view.ClearEditText;
import com.pelratro.qsb.ui.view.HeaderLayout;
import com.pelratro.qsb.ui.view.MyLetterView;
import com.pelratro.qsb.ui.view.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint({ "DefaultLocale", "ValidFragment" })
public class ContactFragment extends BaseFrament implements OnItemClickListener,
		OnItemLongClickListener {

	// Set by getInstance; it is static, so every instance shares the container passed in most
	// recently.
	private static MainActivity main;

	@ViewInject(id = R.id.layout_all)
	private LinearLayout layout_all;
	@ViewInject(id = R.id.list_friends)
	private ListView list_friends;
	// Extra key under which onItemClick passes another user's User to Info3Activity.
	public static final String Bundle_key = "com.sample.user";
	// Static, so handler and the other methods reach the same adapter; initListView creates it
	// over friends, and handler creates one only if it is still null.
	public static UserFriendAdapter userAdapter;
	// Full sorted contact rows; filledData clears and refills it, and filterData reads it as the
	// unfiltered source.
	private List<User> friends = new ArrayList<User>();
	// Built in initView and handed to MainActivity.initTitle in onResume; it opens
	// AddFriendActivity.
	private static HeaderLayout.onRightImageButtonClickListener onRightImageButtonClickListener;// 标题栏右侧按钮的点击事件
	private String title_name = "联系人";
	// Set true in onResume and false in onPause.
	private boolean falg = false;
	private View mTimeView1;
	private ClearEditText mClearEditText;
	protected int mScreenWidth;

	private CharacterParser characterParser;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	// Fetched in onActivityCreated; the list's touch listener uses it to hide the keyboard.
	private InputMethodManager inputMethodManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in mView and reused, so initView and the first background load
		// run only on the first call.
		if (mView == null) {
			mView = mInflater.inflate(R.layout.fragment_contacts, container,
					false);
			FinalActivity.initInjectedView(this, mView);
			initView();

		} else {
			// A reused view may still be attached to the previous container, and Android refuses
			// to add a view that already has a parent, so it is detached first.
			ViewGroup p = (ViewGroup) mView.getParent();
			if (p != null) {
				p.removeView(mView);
			}
		}
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inputMethodManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	// Both are looked up in a separate, freshly inflated activity_main layout (mTimeView1), not in
	// mView; checkMsg toggles their visibility.
	private BrandTextView iv_contact_tips;
	private ImageView iv_add_friend;

	private void initView() {
		mTimeView1 = mInflater.inflate(R.layout.activity_main, null);

		iv_contact_tips = (BrandTextView) mTimeView1
				.findViewById(R.id.iv_contact_tips);
		iv_add_friend = (ImageView) mTimeView1.findViewById(R.id.iv_add_friend);

		DisplayMetrics metric = new DisplayMetrics();
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("removeContect");
		// 注册自定义动作(receiver
		// action)
		removeReceiver = new removeContectReceiver();
		// Unregistered in onDestroy; the receiver removes the user passed in the broadcast's
		// "user" extra.
		act.registerReceiver(removeReceiver, intentFilter);

		mScreenWidth = metric.widthPixels;
		dialogBuilder = NiftyDialogBuilder.getInstance(act);
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();
		onRightImageButtonClickListener = new HeaderLayout.onRightImageButtonClickListener() {

			@Override
			public void onClick() {
				startAnimActivity(AddFriendActivity.class);
			}
		};
		initListView();

		initRightLetterView();
	}

	// Wires up the search box found in the list header so that each text change re-runs
	// filterData.
	private void initEditText(View view) {
		mClearEditText = (ClearEditText) view.findViewById(R.id.et_msg_search);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 过滤数据
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<User> filterDateList = new ArrayList<User>();

		// With empty input, filterDateList becomes friends itself, so the sort below reorders
		// friends in place and the full list is shown.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = friends;
		} else {
			filterDateList.clear();
			for (User sortModel : friends) {
				String name = MyUtils.getNick(act, sortModel,
						userManager.getCurrentUserObjectId());
				if (name != null) {
					// A row matches if its display name contains the query anywhere, or if its
					// spelled form from getSelling starts with the query; both tests are
					// case-sensitive. For example, the name "Alice" matches the query "lic"
					// through indexOf.
					if (name.indexOf(filterStr.toString()) != -1
							|| characterParser.getSelling(name).startsWith(
									filterStr.toString())) {
						filterDateList.add(sortModel);
					}
				}

			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		// For a non-empty query only the adapter's list changes, and friends keeps the full set
		// for the next query.
		userAdapter.setList(filterDateList);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is swallowed, for example when the receiver is not
		// registered.
		try {
			if (removeReceiver != null) {
				act.unregisterReceiver(removeReceiver);
			}
		} catch (Exception e) {
		}
	}

	// Builds one User row for each BmobChatUser, using the display name from MyUtils.getNick. It
	// then assigns the section letter that the sort and the letter sidebar rely on.
	private void filledData(List<BmobChatUser> datas) {
		friends.clear();
		int total = datas.size();
		for (int i = 0; i < total; i++) {
			BmobChatUser user = datas.get(i);
			String nick = MyUtils.getNick(act, user,
					userManager.getCurrentUserObjectId());
			User sortModel = new User();
			sortModel.setAvatar(user.getAvatar());
			sortModel.setNick(nick);
			sortModel.setUsername(user.getUsername());
			sortModel.setObjectId(user.getObjectId());
			sortModel.setContacts(user.getContacts());
			// The section letter is the first character of the spelled nick, upper-cased, if it is
			// A–Z; otherwise it is "#". For example, a nick spelled "wang" gives "W" and one
			// starting with "3" gives "#". An empty nick or an empty spelling also gives "#".
			if (!StringUtils.isEmpty(nick)) {

				String pinyin = characterParser.getSelling(nick);
				if (pinyin.length() == 0) {
					sortModel.setSortLetters("#");
				} else {
					String sortString = pinyin.substring(0, 1).toUpperCase();
					// 正则表达式，判断首字母是否是英文字母
					if (sortString.matches("[A-Z]")) {
						sortModel.setSortLetters(sortString.toUpperCase());
					} else {
						sortModel.setSortLetters("#");
					}
				}
			} else {
				sortModel.setSortLetters("#");
			}
			friends.add(sortModel);
		}

		// 根据a-z进行排序源数据
		Collections.sort(friends, pinyinComparator);
		// Rows are sorted before being handed to the adapter, so the adapter sees them in letter
		// order.
		userAdapter.setList(friends);
	}

	ImageView iv_msg_tips;
	private ImageView iv_new_msg;
	LinearLayout layout_new, layout_near;
	LinearLayout layout_recent_msg;
	BrandTextView tv_new_name;

	// Shows a non-cancelable progress dialog, which handler dismisses once the first load arrives.
	private void initListView() {
		dialog.show();
		dialog.setCancelable(false);
		RelativeLayout headView = (RelativeLayout) mInflater.inflate(
				R.layout.include_new_friend, null);
		initEditText(headView);
		iv_msg_tips = (ImageView) headView.findViewById(R.id.iv_msg_tips);
		layout_new = (LinearLayout) headView.findViewById(R.id.layout_new);
		iv_new_msg = (ImageView) headView.findViewById(R.id.iv_new_msg);
		layout_near = (LinearLayout) headView.findViewById(R.id.layout_near);
		layout_recent_msg = (LinearLayout) headView
				.findViewById(R.id.layout_recent_msg);
		layout_new.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, NewFriendActivity.class);
				intent.putExtra("from", "contact");
				intent.putExtra("title", title_name);
				startAnimActivity(intent);
			}
		});
		layout_near.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(act, NearUserActivity.class);
				intent.putExtra("title", title_name);
				startAnimActivity(intent);
			}
		});
		layout_recent_msg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(act, RecentActivity.class);
				intent.putExtra("title", title_name);
				startAnimActivity(intent);
			}
		});
		// The header takes list position 0, so item clicks, long clicks and the letter sidebar all
		// shift positions by the header count.
		list_friends.addHeaderView(headView);
		userAdapter = new UserFriendAdapter(act, friends);
		list_friends.setAdapter(userAdapter);
		list_friends.setOnItemClickListener(this);
		list_friends.setOnItemLongClickListener(this);
		// Hides the soft keyboard on any touch of the list unless the window's input mode is
		// already the hidden state. Returning false lets the list still scroll and handle clicks.
		list_friends.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏键盘
				if (act.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
					if (act.getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow(act
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return false;
			}
		});
		// Returning false leaves long presses to onItemLongClick.
		list_friends.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		// The contact map is read off the UI thread; queryMyfriends1 posts the result to handler.
		new Thread() {
			public void run() {
				queryMyfriends1();
			};
		}.start();
	}

	@ViewInject(id = R.id.dialog)
	private BrandTextView tv_dialog;
	@ViewInject(id = R.id.right_letter)
	private MyLetterView right_letter;

	private void initRightLetterView() {
		right_letter.setTextView(tv_dialog);
		right_letter
				.setOnTouchingLetterChangedListener(new LetterListViewListener());

	}

	private class LetterListViewListener implements
			MyLetterView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// getPositionForSection gives an index into the adapter's rows, or -1 when no row has
			// that letter. The header count is added because setSelection also counts the header;
			// for example, if "C" first appears at index 4, the list selects position 5.
			int position = userAdapter.getPositionForSection(s.charAt(0));
			if (position != -1) {
				list_friends.setSelection(position + list_friends.getHeaderViewsCount());

			}

		}

	}

	// Receives the map posted by queryMyfriends1 and handles it on the handler's thread, so the
	// list and adapter are updated there. It dismisses the initial progress dialog if it is still
	// showing.
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			@SuppressWarnings("unchecked")
			Map<String, BmobChatUser> users = (Map<String, BmobChatUser>) msg.obj;
			filledData(CollectionUtils.map2list(users));
			if (userAdapter == null) {
				userAdapter = new UserFriendAdapter(getActivity(), friends);
				list_friends.setAdapter(userAdapter);
			} else {
				userAdapter.notifyDataSetChanged();
			}
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		};
	};

	@Override
	public void onPause() {
		falg = false;
		super.onPause();
	}

	// Merges the contacts held by BmobDb into the map returned by the application's
	// getContactList, then posts that map to handler. It runs on a worker thread started by
	// initListView or setUserVisibleHint.
	private void queryMyfriends1() {
		Map<String, BmobChatUser> users = CustomApplication.getInstance()
				.getContactList();
		users.putAll(CollectionUtils.list2map(CustomApplication.getBmobDb()
				.getContactList()));
		Message message = Message.obtain();
		message.obj = users;
		handler.sendMessage(message);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Reloads contacts each time the fragment becomes visible to the user; becoming invisible
		// does nothing.
		if (isVisibleToUser) {
			new Thread() {
				public void run() {
					queryMyfriends1();
				};
			}.start();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	// Last value seen in onHiddenChanged; onResume skips the badge refresh while it is true.
	private boolean hidden;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if (!hidden) {
			new Thread() {
				public void run() {
					refresh();
				};
			}.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getActivity()).initTitle(title_name, "", false, null,
				R.drawable.base_action_bar_add_bg_selector,
				onRightImageButtonClickListener);
		falg = true;
		if (!hidden) {
			new Thread() {
				public void run() {
					refresh();
				};
			}.start();
		}

	}

	// Changes view visibility, so it must run on the UI thread, and refresh posts it there. New
	// invites drive the invite badges, and unread messages drive the message badges.
	private void checkMsg() {
		BmobDB db = CustomApplication.getBmobDb();
		if (db.hasNewInvite()) {
			iv_msg_tips.setVisibility(View.VISIBLE);
			iv_contact_tips.setVisibility(View.VISIBLE);

		} else {
			iv_msg_tips.setVisibility(View.GONE);
			iv_contact_tips.setVisibility(View.GONE);
		}
		if (db.hasUnReadMsg()) {
			iv_new_msg.setVisibility(View.VISIBLE);
			iv_add_friend.setVisibility(View.VISIBLE);

		} else {
			iv_new_msg.setVisibility(View.GONE);
			iv_add_friend.setVisibility(View.GONE);
		}
	}

	// Callable from a worker thread, because it posts checkMsg to the activity's UI thread; any
	// exception while posting is only printed.
	public void refresh() {
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					// 刷新新邀请和未读消息的提示
					checkMsg();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Creates a fragment and records container in the static main field.
	public static ContactFragment getInstance(MainActivity container) {
		ContactFragment fileViewFragment = new ContactFragment();
		main = container;
		return fileViewFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Position 0 is the header, so the row index is position - 1; tapping position 3 opens the
		// user at index 2. Your own row opens Info3Activity in "me" mode, and a contact with
		// unread messages opens ChatActivity. Any other contact opens Info3Activity in "other"
		// mode.
		if (position != 0) {
			User user = (User) userAdapter.getItem(position - 1);
			Bundle mBundle = new Bundle();
			Intent intent;
			if (user.getObjectId().equals(
					userManager.getCurrentUserObjectId())) { // 点击了自己的item
				intent = new Intent(act, Info3Activity.class);
				intent.putExtra("from", "me");

				// The keys differ: your own entry goes under "user", and another user's entry goes
				// under Bundle_key.
				mBundle.putSerializable("user", user);
				intent.putExtras(mBundle);
			} else {
				if (CustomApplication.getBmobDb().getUnreadCount(
						user.getObjectId()) > 0) {
					intent = new Intent(act, ChatActivity.class);
					intent.putExtra("user", user);
				} else {
					intent = new Intent(act, Info3Activity.class);
					intent.putExtra("from", "other");
					mBundle.putSerializable(Bundle_key, user);
					intent.putExtras(mBundle);
				}
			}
			startDefaultActivity(intent);
			act.overridePendingTransition(R.anim.zoom_enter, 0);
		}
	}

	// Adapter index of the row chosen for the remark action. onActivityResult and
	// updateContactName read it after EditRemarksActivity returns, so it must still point at the
	// same row then.
	private int contact_postion;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (position != 0) {
			// Skips a long press on a position past the current rows, for example after the list
			// was filtered or shrank.
			if (userAdapter.getList().size() > position - 1) {
				final User user = (User) userAdapter.getItem(position - 1);
				if (position != 0) {
					CharSequence[] items = { "加入黑名单", "删除联系人", "添加备注" };
					AlertDialog.Builder builder = new AlertDialog.Builder(act);
					builder.setTitle("操作");
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							// Item indices follow the items array: 0 adds to the blacklist, 1
							// deletes the contact and 2 edits the remark.
							switch (item) {
							case 0:
								showBlackDialog(user, position - 1);
								break;

							case 1:
								showDeleteDialog(user);
								break;
							case 2:
								Intent intent = new Intent();
								contact_postion = position - 1;
								intent.setClass(act, EditRemarksActivity.class);
								intent.putExtra("nick", user.getNick());
								// The current nick is passed in, and the new one comes back as the
								// "data" extra handled in onActivityResult.
								startActivityForResult(intent, BmobConstants.EDIT_REMARKS);
								break;
							}
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			}
		}
		return false;
	}

	// After confirmation, this adds the user to the blacklist through userManager.addBlack. The
	// user is removed locally through removeContect only on success, and removeContect also
	// dismisses the progress dialog.
	private void showBlackDialog(final User user, final int position) {
		showDialog2("加入黑名单", "确认加入黑名单吗?", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();

				final ProgressDialog progress = new ProgressDialog(act);
				progress.setMessage("正在移除好友...");
				progress.setCanceledOnTouchOutside(false);
				progress.show();
				userManager.addBlack(user.getUsername(), new UpdateListener() {

					@Override
					public void onFailure(int arg0, String arg1) {
						showToast("黑名单添加失败!");
						progress.dismiss();
					}

					@Override
					public void onSuccess() {
						showToast("黑名单添加成功!");
						removeContect(user, progress);

					}
				});
			}
		});
	}

	public void showDeleteDialog(final User user) {
		showDialog2("删除联系人", "确定删除联系人吗?", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogBuilder.dismiss();
				deleteContact(user);
			}
		});
	}

	// Shared by blacklisting and deleting: removes the user by username from the application
	// contact map. It then dismisses the progress dialog and removes the row from the adapter on
	// the UI thread.
	private void removeContect(final User user, final ProgressDialog progress) {
		CustomApplication.getInstance().getContactList()
				.remove(user.getUsername());

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progress.dismiss();
				// 更新界面
				userAdapter.remove(user);
			}
		});
	}

	// Deletes the contact by objectId through userManager. On failure, the listener's message is
	// shown and the list stays unchanged.
	private void deleteContact(final User user) {
		final ProgressDialog progress = new ProgressDialog(act);
		progress.setMessage("正在删除...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
		userManager.deleteContact(user.getObjectId(), new UpdateListener() {

			@Override
			public void onSuccess() {
				showToast("删除成功");
				removeContect(user, progress);
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				showToast("删除失败：" + arg1);
				progress.dismiss();
			}
		});
	}

	// Registered in initView and unregistered in onDestroy.
	private removeContectReceiver removeReceiver;

	class removeContectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Expects a User under the "user" extra and removes it the same way removeContect
			// does, but without a progress dialog.
			final User user = (User) intent.getExtras().getSerializable("user");
			CustomApplication.getInstance().getContactList()
					.remove(user.getUsername());
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 更新界面
					userAdapter.remove(user);
				}
			});

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case BmobConstants.EDIT_REMARKS:
			if (data != null) {
				final String notename = data.getStringExtra("data");
				// Uses the row that the long-click menu saved in contact_postion.
				final User user = userAdapter.getList().get(contact_postion);
				final String username_key = user.getUsername();
				final ContactsNote contactsNote1 = CustomApplication
						.getInstance().getSpUtil()
						.getContactsNoteBean(username_key, userManager
								.getCurrentUserObjectId());
				// If a note with a non-empty name already exists for this contact and the current
				// user, it is updated, and a failed update shows nothing. Otherwise a new
				// ContactsNote is saved with from_id set to the current user.
				if (!StringUtils.isEmpty(contactsNote1
						.getContact_notename())) {
					contactsNote1.setContact_notename(notename);
					contactsNote1.update(act, new UpdateListener() {

						@Override
						public void onFailure(int arg0, String arg1) {
						}

						@Override
						public void onSuccess() {
							updateContactName(notename,contactsNote1.getObjectId());
						}

					});

				} else {
					final ContactsNote contactsNote = new ContactsNote(
							username_key, notename);
					contactsNote.setFrom_id(userManager
							.getCurrentUserObjectId());
					contactsNote.save(act, new SaveListener() {
						@Override
						public void onFailure(int code, String msg) {
							showToast("添加备注失败");
						}

						@Override
						public void onSuccess() {
							updateContactName(notename,contactsNote.getObjectId());
						}
					});
				}
			}
			break;

		default:
			break;
		}

	}

	// Called only after the note is saved or updated successfully. It stores the note locally
	// through SpUtil, keyed by the contact's username and the current user id, then renames the
	// row in the adapter and redraws the list.
	private void updateContactName(String notename,String objectId) {
		showToast("添加备注成功");
		CustomApplication
				.getInstance()
				.getSpUtil()
				.setConstactNote(userAdapter.getList().get(contact_postion).getUsername(),
						userManager.getCurrentUserObjectId(), notename,objectId);
		userAdapter.getList().get(contact_postion).setNick(notename);
		userAdapter.notifyDataSetChanged();

	}

}
