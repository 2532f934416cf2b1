/*
 * Drives the app's social screens end to end under Robolectric. Two or more registered users share
 * one device and take turns by logging in. Tests seed users, relations, rows and pushes through
 * BmobServer and the user, befriend, shout and locate helpers. They then walk the screens by
 * clicking views and calling idle() so posted work shows up. Results are checked through toasts,
 * view text, rows read back with rows(), server relations, local invitations, notifications and
 * broadcast pushes. A screen started for a result does not run by itself: the test starts it with
 * the captured intent, acts on it, then feeds its result code and intent back to the caller,
 * always in that order.
 */
package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobServer;
import cn.bmob.v3.datatype.BmobGeoPoint;

import com.pelratro.qsb.bean.Authentication;
import com.pelratro.qsb.bean.ContactsNote;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.bean.WeiboListItem;
import com.pelratro.qsb.ui.activity.AccountManagementActivity;
import com.pelratro.qsb.ui.activity.AddFriendActivity;
import com.pelratro.qsb.ui.activity.AuthenticationRemindActivity;
import com.pelratro.qsb.ui.activity.BlackListActivity;
import com.pelratro.qsb.ui.activity.ChatActivity;
import com.pelratro.qsb.ui.activity.EditRemarksActivity;
import com.pelratro.qsb.ui.activity.Info3Activity;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.LocalPicPathActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.NearUserActivity;
import com.pelratro.qsb.ui.activity.NewFriendActivity;
import com.pelratro.qsb.ui.activity.ReceiverAuthenticationActivity;
import com.pelratro.qsb.ui.activity.RecentActivity;
import com.pelratro.qsb.ui.activity.SelectPicActivity;
import com.pelratro.qsb.ui.activity.RegisterActivity;
import com.pelratro.qsb.ui.activity.SendWeiboActivity;
import com.pelratro.qsb.ui.activity.SetInfoActivity;
import com.pelratro.qsb.ui.activity.SetLocationActivity;
import com.pelratro.qsb.ui.activity.SetNicknameActivity;
import com.pelratro.qsb.ui.activity.SetPhoneActivity;
import com.pelratro.qsb.ui.activity.SetPrivacyActivity;
import com.pelratro.qsb.ui.activity.SetSignatureActivity;
import com.pelratro.qsb.ui.activity.SettingToolsActivity;
import com.pelratro.qsb.ui.activity.ShoutDetailedActivity;
import com.pelratro.qsb.ui.fragment.ShoutFragment;

/** Social jobs of two users on one device: authentication, profile, friends, near users, chat and shouts. */
public class SocialJobsTest extends AppTestCase {

	/**
	 * Used both as the phone number typed at sign-up and as the username later looked up in
	 * rows(User.class, "username", ...), so the two must stay equal.
	 */
	private static final String ME = "13800000001";
	private static final String OTHER = "13800000002";

	/** Before and after each test: the static mark of the shout tab, so no other test inherits it. */
	@Before
	@After
	public void resetStatics() {
		ShoutFragment.isupdate = false;
	}

	@Test
	public void authenticationSavesAPendingRowAndTellsTheAdmin() {
		User me = signUp(ME, "secret");
		loginAs(ME, "secret");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// External storage is marked mounted first because the picture and crop path writes
		// temp.jpg to the card.
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_set_tools);
		click(follow(SettingToolsActivity.class), R.id.rl_accout_manage);
		click(follow(AccountManagementActivity.class), R.id.rl_release_authority);
		click(follow(AuthenticationRemindActivity.class), R.id.btn_go_authentication);
		ReceiverAuthenticationActivity auth = follow(ReceiverAuthenticationActivity.class);
		type(auth, R.id.et_id_card_number, "110101199001011234");
		click(auth, R.id.btn_sure);
		// Sure is pressed before any photo is picked, so this checks that the screen refuses to
		// save with only the number filled in.
		assertEquals("请上传身份证正面照片", toast());
		pickPicture(auth, R.id.iv_id_card_positive);
		click(auth, R.id.btn_sure);
		// The save goes through a confirm dialog, and the row only exists after its confirm button
		// is clicked.
		confirmNifty();
		assertEquals("保存成功,请耐心等待审核", toast());
		List<Authentication> rows = rows(Authentication.class, "user", me.getObjectId());
		assertEquals(1, rows.size());
		// State 0 is the pending value: the rejection test later sets 2 with a failure reason and
		// 1 for a pass.
		assertEquals(0, (int) rows.get(0).getAuthentication_state());
		assertEquals("正在审核，无法操作", text(auth, R.id.btn_sure));
		// Broadcasts from the save are dropped here so that lastPush only sees what arrives for
		// the admin session that logs in next.
		shadowOf(app).clearBroadcastIntents();
		loginAs("admin", "admin123");
		assertTrue(lastPush().contains("authentication_user"));
	}

	@Test
	public void authenticationShowsRejectionAndPassAndRefusesAnEmptyNumber() {
		User me = user(ME, "我");
		Authentication row = new Authentication();
		row.setUser(me);
		row.setId_card_number("110101199001011234");
		row.setId_card_positive("file:///card.png");
		// Seeds a rejected request (state 2) with a reason, so the screen opens showing the reason
		// in tv_error.
		row.setAuthentication_state(2);
		row.setFailure_Reason("照片模糊");
		save(row);
		loginAs(ME, "secret");
		// A push naming this user under authentication_user_error should raise a notification;
		// notified() below fails if none was posted or if it opens another screen.
		BmobServer.push(me.getObjectId(), "{\"authentication_user_error\":[\"" + me.getObjectId() + "\"]}");
		idle();
		ReceiverAuthenticationActivity auth = start(ReceiverAuthenticationActivity.class,
				notified(ReceiverAuthenticationActivity.class));
		// Opening the screen from the notification must clear it, so no notification is left once
		// the screen is up.
		assertTrue(notifications().getAllNotifications().isEmpty());
		assertEquals("审核未通过，原因是:照片模糊", text(auth, R.id.tv_error));
		// An empty number is refused even though the stored row already has a number and a photo.
		type(auth, R.id.et_id_card_number, "");
		click(auth, R.id.btn_sure);
		assertEquals("请填写正确的身份证号码", toast());
		type(auth, R.id.et_id_card_number, "110101199001015678");
		click(auth, R.id.btn_sure);
		confirmNifty();
		assertEquals("正在重新审核，无法操作", text(auth, R.id.btn_sure));
		Authentication saved = rows(Authentication.class, "objectId", row.getObjectId()).get(0);
		// The resubmitted row is reset to pending (0) and keeps the new number, on the same
		// objectId rather than a new row.
		assertEquals(0, (int) saved.getAuthentication_state());
		assertEquals("110101199001015678", saved.getId_card_number());

		Authentication passed = new Authentication();
		passed.setAuthentication_state(1);
		// A partial object holding only the state is written onto the existing row by objectId,
		// with no listener; idle() then lets the update finish.
		passed.update(app, row.getObjectId(), null);
		idle();
		// A fresh screen reads state 1 and shows the pass text, and the sure button is hidden so
		// no further submit is possible.
		ReceiverAuthenticationActivity again = start(ReceiverAuthenticationActivity.class);
		assertEquals("恭喜您，审核已经通过", text(again, R.id.tv_error));
		assertEquals(View.GONE, again.findViewById(R.id.btn_sure).getVisibility());
	}

	@Test
	public void profileFieldsLandOnTheUserAndShowInTheSettings() {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_register_phone, ME);
		type(register, R.id.et_register_password, "secret");
		type(register, R.id.et_register_confirm, "secret");
		click(register, R.id.btn_register);
		// Registration must go straight to MainActivity; the next started intent is only checked,
		// not run.
		nextStarted(MainActivity.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MainActivity is built through a controller, not start(), so that it can be paused and
		// resumed at the end to make it reload the profile.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		idle();
		click(main, R.id.btn_set);
		click(main, R.id.ll_set_info);
		SetInfoActivity info = follow(SetInfoActivity.class);
		edit(info, R.id.ll_nick, SetNicknameActivity.class, R.id.et_nickname, "小明");
		assertEquals(app.getString(R.string.update_success), toast());
		edit(info, R.id.ll_signature, SetSignatureActivity.class, R.id.et_signature, "你好");
		edit(info, R.id.ll_phone, SetPhoneActivity.class, R.id.et_phone, "13900000000");
		click(info, R.id.ll_sex);
		// Item 1 of the sex dialog is what is later stored as user_sex 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		click(info, R.id.ll_age);
		((NumberPicker) latestDialog().findViewById(R.id.year)).setValue(1990);
		((NumberPicker) latestDialog().findViewById(R.id.month)).setValue(5);
		((NumberPicker) latestDialog().findViewById(R.id.day)).setValue(20);
		// The date is only written when the dialog's positive button is pressed.
		press(POSITIVE);

		click(info, R.id.ll_city);
		ShadowActivity.IntentForResult forCity = shadowOf(info).getNextStartedActivityForResult();
		SetLocationActivity location = start(SetLocationActivity.class, forCity.intent);
		// The province wheel is taken as the first child of the city picker view, by position
		// rather than by id.
		NumberPicker province = (NumberPicker) ((ViewGroup) location.findViewById(R.id.citypicker)).getChildAt(0);
		// spin() moves the wheel with change notification on, so the picker's listener updates the
		// dependent wheels the way a fling would. Plain setValue would not notify.
		spin(province, 1);
		click(location, R.id.ll_confirm);
		// Whatever city the picker returns is read from the result's "data" extra and later
		// compared with the saved user_city, so the test does not depend on the province list.
		String city = shadowOf(location).getResultIntent().getStringExtra("data");
		shadowOf(info).receiveResult(forCity.intent, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
		idle();

		click(info, R.id.layout_head);
		popup(R.id.layout_choose);
		ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
		// gallery() must run before the result is handed back, because the screen resolves the
		// content URI through the Gallery provider it registers.
		gallery();
		// The content URI points at authority "media", which Gallery answers with the path of
		// picked.png.
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The screen then asks for a crop, and crop() supplies the cropped file and an OK result.
		crop(info);

		User saved = rows(User.class, "username", ME).get(0);
		assertEquals("小明", saved.getNick());
		assertEquals("你好", saved.getUser_individuality_signature());
		assertEquals("13900000000", saved.getUser_phone());
		assertEquals(1, (int) saved.getUser_sex());
		assertEquals("1990-05-20", saved.getUser_birthday());
		assertEquals(city, saved.getUser_city());
		// The avatar is stored as a URI whose path must be a real file, which shows the cropped
		// image was written and its location saved.
		assertTrue(new File(Uri.parse(saved.getAvatar()).getPath()).isFile());
		// Pause then resume makes MainActivity refresh its header, so the new nick appears and
		// iv_userinfo_page is hidden.
		controller.pause().resume();
		idle();
		assertEquals("小明", text(main, R.id.tv_user_nick));
		assertEquals(View.GONE, main.findViewById(R.id.iv_userinfo_page).getVisibility());
	}

	@Test
	public void profileRefusesAnEmptyNickAndKeepsTheCityWhenNoneIsPicked() {
		User me = user(ME, "小明");
		User change = new User();
		// The city is seeded on the server before login so that SetInfoActivity opens already
		// showing it.
		change.setUser_city("北京");
		change.update(app, me.getObjectId(), null);
		loginAs(ME, "secret");
		SetInfoActivity info = start(SetInfoActivity.class);
		// A nick of only spaces is refused like an empty one, and the saved nick stays "小明".
		edit(info, R.id.ll_nick, SetNicknameActivity.class, R.id.et_nickname, "   ");
		assertEquals("昵称不能为空", toast());
		click(info, R.id.ll_city);
		ShadowActivity.IntentForResult forCity = shadowOf(info).getNextStartedActivityForResult();
		SetLocationActivity location = start(SetLocationActivity.class, forCity.intent);
		// Confirming without turning any wheel must not overwrite the existing city; both the
		// label and the stored user_city stay "北京".
		click(location, R.id.ll_confirm);
		shadowOf(info).receiveResult(forCity.intent, shadowOf(location).getResultCode(),
				shadowOf(location).getResultIntent());
		idle();
		assertEquals("北京", text(info, R.id.tv_set_city));
		User saved = rows(User.class, "username", ME).get(0);
		assertEquals("小明", saved.getNick());
		assertEquals("北京", saved.getUser_city());
	}

	@Test
	public void searchAndAddAFriendSendsTheRequest() {
		signUp(OTHER, "secret");
		signUp(ME, "secret");
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_contract);
		click(main, R.id.header_right);
		AddFriendActivity add = follow(AddFriendActivity.class);
		type(add, R.id.et_find_name, OTHER);
		click(add, R.id.btn_search);
		// Row 1 is the first search result, because position 0 is taken by a header.
		clickRow((ListView) add.findViewById(R.id.list_search), 1);
		Info3Activity info = follow(Info3Activity.class);
		click(info, R.id.btn_send_message);
		assertEquals("发送请求成功，等待对方验证!", toast());
		// The request is checked from the receiver's side: after logging in as OTHER, the local
		// invite table holds one invitation from ME, and a push carrying add_user was broadcast.
		loginAs(OTHER, "secret");
		List<BmobInvitation> invites = BmobDB.create(app).queryBmobInviteList();
		assertEquals(1, invites.size());
		assertEquals(ME, invites.get(0).getFromname());
		assertTrue(lastPush().contains("add_user"));
	}

	@Test
	public void addFriendSearchRefusesAnEmptyNameFindsNoneAndAddsFromTheRow() {
		signUp(OTHER, "secret");
		signUp(ME, "secret");
		loginAs(ME, "secret");
		AddFriendActivity add = start(AddFriendActivity.class);
		type(add, R.id.et_find_name, "");
		click(add, R.id.btn_search);
		assertEquals("请输入用户名", toast());
		// "139" matches no registered username, so the search reports that the user does not
		// exist.
		type(add, R.id.et_find_name, "139");
		click(add, R.id.btn_search);
		assertEquals("用户不存在", toast());
		type(add, R.id.et_find_name, OTHER);
		click(add, R.id.btn_search);
		ListView list = (ListView) add.findViewById(R.id.list_search);
		// Here the add button inside the result row is clicked instead of opening the profile, and
		// it sends the same request.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_add).performClick();
		idle();
		assertEquals("发送请求成功，等待对方验证!", toast());
		loginAs(OTHER, "secret");
		assertEquals(ME, BmobDB.create(app).queryBmobInviteList().get(0).getFromname());
	}

	@Test
	public void acceptingARequestMakesBothContacts() {
		User me = signUp(ME, "secret");
		User other = signUp(OTHER, "secret");
		request(ME, other);
		loginAs(OTHER, "secret");
		// The request's notification must open Info3Activity; the intent it carries puts the
		// screen in accept mode, so the main button reads "同意添加".
		Info3Activity info = start(Info3Activity.class, notified(Info3Activity.class));
		assertEquals("同意添加", text(info, R.id.btn_send_message));
		click(info, R.id.btn_send_message);
		assertEquals("同意成功", toast());
		// Accepting creates the contacts relation in both directions, checked once from each
		// user's session.
		assertTrue(BmobServer.isRelated(other.getObjectId(), "contacts", me.getObjectId()));
		loginAs(ME, "secret");
		assertTrue(BmobServer.isRelated(me.getObjectId(), "contacts", other.getObjectId()));
	}

	@Test
	public void newFriendsAcceptsRefusesAndDeletesRequests() {
		User me = signUp(ME, "secret");
		// Four requesters, one for each action below: accept, refuse in the row, delete by long
		// press, and refuse from the requester's profile.
		String[] from = { "13800000003", "13800000004", "13800000005", "13800000006" };
		for (String phone : from) {
			signUp(phone, "secret");
			request(phone, me);
		}
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		contacts(main, 0);
		// The new-request dot is set from background work, so the test waits for it and then
		// checks that it sits inside layout_new.
		await(() -> main.findViewById(R.id.iv_msg_tips).getVisibility() == View.VISIBLE);
		assertEquals(main.findViewById(R.id.layout_new), main.findViewById(R.id.iv_msg_tips).getParent());
		click(main, R.id.layout_new);
		NewFriendActivity news = follow(NewFriendActivity.class);
		ListView list = (ListView) news.findViewById(R.id.list_newfriend);
		assertEquals(4, list.getAdapter().getCount());
		TextView accept = (TextView) rowView(list, from[0]).findViewById(R.id.btn_add);
		accept.performClick();
		idle();
		assertEquals("已同意", accept.getText().toString());
		// Passing the accepted row's button parent as convertView checks that the adapter
		// re-enables the button for a waiting request, rather than keeping the disabled state of
		// the recycled view.
		View reused = list.getAdapter().getView(indexOf(list, from[3]), (View) accept.getParent(), list); // scrolled to a waiting one
		assertTrue(reused.findViewById(R.id.btn_add).isEnabled());
		assertTrue(BmobServer.isRelated(me.getObjectId(), "contacts", BmobServer.userId(from[0])));
		rowView(list, from[1]).findViewById(R.id.btn_refuse).performClick();
		assertEquals("操作成功", toast());
		int row = indexOf(list, from[2]);
		// The long-press listener is called with a null view, so the row is found only by
		// position; the POSITIVE press confirms the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		press(POSITIVE);
		rowView(list, from[3]).findViewById(R.id.avatar).performClick();
		idle();
		Info3Activity info = follow(Info3Activity.class);
		// The avatar of the last waiting request opens that requester's profile, and refusing
		// there removes the request too.
		click(info, R.id.btn_refuse);
		assertEquals("拒绝成功", toast());
		List<BmobInvitation> left = BmobDB.create(app).queryBmobInviteList();
		// Of the four invitations only the accepted one is kept; refusing and deleting both remove
		// their rows.
		assertEquals(1, left.size());
		assertEquals(from[0], left.get(0).getFromname());
	}

	@Test
	public void contactsListIndexesSearchesAndOpensAContact() {
		User me = user(ME, "我");
		User amy = user("13800000003", "Amy");
		User other = user(OTHER, "张三");
		befriend(me, amy);
		befriend(me, other);
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		ListView list = contacts(main, 2);
		// Row 0 is the header; contacts follow in letter order, so Amy comes before 张三.
		assertEquals("Amy", ((User) list.getAdapter().getItem(1)).getNick());
		View letters = main.findViewById(R.id.right_letter);
		// 25.5/27 of the bar height is the middle of zero-based slot 25 of 27 equal slots. The
		// test expects that slot to be Z, shown in the dialog view.
		float z = 25.5f / 27 * letters.getHeight();
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, z, 0));
		assertEquals("Z", text(main, R.id.dialog));
		// Touching Z selects row 2, where 张三 sits, so the contact is indexed under Z by the
		// letters of its nick's reading.
		assertEquals(2, list.getSelectedItemPosition());
		type(main, R.id.et_msg_search, "zh");
		// "zh" leaves the header and one contact, 张三, matched through its reading rather than its
		// characters.
		assertEquals(2, list.getAdapter().getCount());
		type(main, R.id.et_msg_search, "");
		clickRow(list, 2);
		Info3Activity info = follow(Info3Activity.class);
		assertEquals("张三", text(info, R.id.tv_username));
		// The number shown is OTHER with its middle four digits masked: "13800000002" keeps "138"
		// and "0002".
		assertEquals("138****0002", text(info, R.id.tv_qsnumber));
	}

	@Test
	public void longPressRemarksBlacklistsAndDeletesContacts() {
		User me = user(ME, "我");
		User amy = user("13800000003", "Amy");
		User other = user(OTHER, "张三");
		befriend(me, amy);
		befriend(me, other);
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		start(LoginActivity.class); // a later Login screen of this process (a session notice opens one) keeps its own file
		ListView list = contacts(main, 2);
		type(main, R.id.et_msg_search, "zh"); // the remark is given to a search result, in row 1
		// remark() returns the text the editor first shows, which is the contact's nick. The
		// trailing space in "老张 " is dropped before saving.
		assertEquals("张三", remark(main, list, 1, "老张 "));
		assertEquals("添加备注成功", toast());
		type(main, R.id.et_msg_search, "");
		assertEquals("Amy", ((User) list.getAdapter().getItem(1)).getNick());
		assertEquals("老张", rows(ContactsNote.class, "contact_id", OTHER).get(0).getContact_notename());
		// Once the search is cleared, the list shows the remark in place of the nick for that
		// contact.
		assertEquals("老张", ((User) list.getAdapter().getItem(2)).getNick());
		remark(main, list, 2, "张哥");
		List<ContactsNote> notes = rows(ContactsNote.class, "contact_id", OTHER);
		assertEquals(1, notes.size()); // the second remark updates the first
		assertEquals("张哥", notes.get(0).getContact_notename());
		remark(main, list, 2, "一二三四五六七八九十一二三四五六七八九十一二三四五"); // one past the limit
		// The 25-character text (twenty plus five) is stored cut to 24 characters.
		assertEquals(24, rows(ContactsNote.class, "contact_id", OTHER).get(0).getContact_notename().length());

		// Menu item 0 is blacklist, item 1 is delete and item 2 (used by remark) is remarks; each
		// of the first two needs the confirm dialog.
		longPressRow(list, 2, 0);
		confirmNifty();
		assertEquals("黑名单添加成功!", toast());
		assertTrue(BmobServer.isRelated(me.getObjectId(), "blacklist", other.getObjectId()));
		// Blacklisting also removes the contact relation, so the list shrinks to the header and
		// Amy, now at row 1.
		assertFalse(BmobServer.isRelated(me.getObjectId(), "contacts", other.getObjectId()));
		longPressRow(list, 1, 1);
		confirmNifty();
		assertEquals("删除成功", toast());
		assertFalse(BmobServer.isRelated(me.getObjectId(), "contacts", amy.getObjectId()));
		// With both contacts gone, the only adapter entry left is the header.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void privacyForbidsAddingAndTheBlacklistReleasesAUser() throws Exception {
		User me = user(ME, "我");
		User other = user(OTHER, "张三");
		// The blacklist relation is seeded directly, so the privacy screen's blacklist has one
		// entry at row 1.
		BmobServer.relateUsers(me.getObjectId(), "blacklist", other.getObjectId(), true);
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_set_tools);
		click(follow(SettingToolsActivity.class), R.id.layout_privacy);
		SetPrivacyActivity privacy = follow(SetPrivacyActivity.class);
		assertEquals(View.VISIBLE, privacy.findViewById(R.id.iv_close_notification).getVisibility());
		// The switch flips the indicator from iv_close_notification to iv_open_notification and
		// writes the user's allow flag as true. With that flag set, OTHER's request below is
		// refused.
		click(privacy, R.id.rl_switch_add_me_for＿friend);
		assertEquals(View.VISIBLE, privacy.findViewById(R.id.iv_open_notification).getVisibility());
		assertTrue(rows(User.class, "username", ME).get(0).isWheather_allow_add());

		click(privacy, R.id.rl_see_blackuser);
		BlackListActivity black = follow(BlackListActivity.class);
		// Tapping the blacklisted user and confirming removes the relation on the server.
		clickRow((ListView) black.findViewById(R.id.lv_data), 1);
		confirmNifty();
		assertEquals("移除成功", toast());
		assertFalse(BmobServer.isRelated(me.getObjectId(), "blacklist", other.getObjectId()));

		loginAs(OTHER, "secret");
		// OTHER opens ME's profile in add mode with the User object passed in the intent, as the
		// search screen would.
		Intent intent = new Intent().putExtra("from", "add").putExtra("user", me);
		click(start(Info3Activity.class, intent), R.id.btn_send_message);
		assertEquals("对方禁止添加好友", toast());
		loginAs(ME, "secret");
		// The refused request leaves no invitation on ME's side.
		assertTrue(BmobDB.create(app).queryBmobInviteList().isEmpty());
	}

	@Test
	public void nearUsersStoresMyLocationAndListsUsersNearIt() {
		user(ME, "我");
		locate(user(OTHER, "张三"), 39.91, 116.41);
		locate(user("13800000003", "Far"), 40.71, -74.01); // New York, 11000 km off
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		// feedLocation delivers a fix while MainActivity is up, and it is stored right away as
		// ME's location.
		feedLocation(39.90, 116.40);
		assertEquals(39.90, rows(User.class, "username", ME).get(0).getLocation().getLatitude(), 1e-9);
		// This second fix is only picked up once the near screen opens; the assertion after the
		// list shows it was stored then.
		feedLocation(39.95, 116.45); // the phone moves on while no screen listens
		contacts(main, 0);
		click(main, R.id.layout_near);
		NearUserActivity nearby = follow(NearUserActivity.class);
		// The near screen reports a successful data update when it opens.
		assertEquals("数据更新成功", toast());
		ListView list = (ListView) nearby.findViewById(R.id.sl_near_user);
		List<String> listed = new java.util.ArrayList<String>();
		// Only positions 1 through count-2 are read as users, leaving out the first and last
		// adapter positions.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			listed.add(((User) list.getAdapter().getItem(i)).getNick());
		}
		// ME and 张三 are listed and "Far" is not, so users farther off are filtered out. ME is
		// shown first.
		assertEquals(java.util.Arrays.asList("我", "张三"), listed);
		assertEquals(39.95, rows(User.class, "username", ME).get(0).getLocation().getLatitude(), 1e-9);
		// Position 2 is 张三, who is not a contact yet, so the profile offers to send a friend
		// request.
		clickRow(list, 2);
		Info3Activity info = follow(Info3Activity.class);
		assertEquals("发送好友请求", text(info, R.id.btn_send_message));
		ImageView sex = (ImageView) info.findViewById(R.id.iv_usersex);
		assertEquals(R.drawable.nv, shadowOf(sex.getDrawable()).getCreatedFromResId()); // 张三's sex 0 is 女
	}

	@Test
	public void chatReachesTheContactWhoReadsIt() {
		User me = user(ME, "我");
		User other = user(OTHER, "张三");
		befriend(me, other);
		loginAs(ME, "secret");
		// One contact is expected; row 1 is that contact and opens the profile, whose send button
		// starts the chat for a friend.
		ListView contacts = contacts(start(MainActivity.class), 1);
		clickRow(contacts, 1);
		click(follow(Info3Activity.class), R.id.btn_send_message);
		// The chat is built from the intent it was started with, through a controller, so it can
		// be torn down fully before the user switch.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				nextStarted(ChatActivity.class)).setup();
		type(chat.get(), R.id.et_chat_content, "你好");
		click(chat.get(), R.id.btn_chat_send);
		assertEquals(1, ((ListView) chat.get().findViewById(R.id.lv_chat)).getAdapter().getCount());
		// The chat must be destroyed before logging in as OTHER so that only the receiver's
		// screens handle the message.
		chat.pause().stop().destroy();

		loginAs(OTHER, "secret");
		// Receiving the message raised a notification that opens ChatActivity.
		notified(ChatActivity.class);
		MainActivity main = start(MainActivity.class);
		// The contacts tab badge shows one unread message.
		assertEquals("1", text(main, R.id.iv_contact_tips));
		click(main, R.id.btn_contract);
		click(main, R.id.layout_recent_msg);
		RecentActivity recent = follow(RecentActivity.class);
		ListView list = (ListView) recent.findViewById(R.id.list);
		// The recent list's first row shows the last message text.
		assertEquals("你好", text(list.getAdapter().getView(0, null, list), R.id.tv_recent_msg));
		clickRow(list, 0);
		ChatActivity read = follow(ChatActivity.class);
		ListView messages = (ListView) read.findViewById(R.id.lv_chat);
		assertEquals("你好", text(messages.getAdapter().getView(0, null, messages), R.id.tv_chat_text));
		// Opening the chat from the recent list marks the sender's messages as read.
		assertEquals(0, BmobDB.create(app).getUnreadCount(me.getObjectId()));
	}

	@Test
	public void chatRefusesEmptyTextShowsLiveMessagesAndDropsBlacklistedSenders() throws Exception {
		User me = user(ME, "我");
		User other = user(OTHER, "张三");
		befriend(me, other);
		loginAs(ME, "secret");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app, ChatActivity.class).putExtra("username", OTHER)).setup();
		idle();
		// Sending with nothing typed is refused.
		click(chat.get(), R.id.btn_chat_send);
		assertEquals("请输入发送内容", toast());
		BmobServer.chat(other.getObjectId(), me.getObjectId(), "在吗");
		idle();
		assertEquals(1, ((ListView) chat.get().findViewById(R.id.lv_chat)).getAdapter().getCount());
		// A message that arrives while the chat is on screen is shown at once and is not left
		// unread.
		assertEquals(0, BmobDB.create(app).getUnreadCount(other.getObjectId()));
		// After pause the screen no longer shows live messages. The blacklist set next must cause
		// the following message to be dropped.
		chat.pause();
		BmobServer.relateUsers(me.getObjectId(), "blacklist", other.getObjectId(), true);
		BmobServer.chat(other.getObjectId(), me.getObjectId(), "再见");
		idle();
		// Only the first message is stored and no notification is posted, so a message from a
		// blacklisted sender is dropped entirely.
		assertEquals(1, BmobDB.create(app).queryMessages(other.getObjectId()).size());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void shoutIsPostedLikedAndCommentedAndTheAuthorIsTold() {
		User me = user(ME, "我");
		user(OTHER, "张三");
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_quick);
		click(main, R.id.header_right);
		popup(R.id.layout_send_photo);
		ShadowActivity.IntentForResult forPics = shadowOf(main).getNextStartedActivityForResult();
		// gallery() writes the picture and registers the provider before the local picture screen
		// runs its query.
		gallery();
		LocalPicPathActivity pics = start(LocalPicPathActivity.class, forPics.intent);
		GridView grid = (GridView) pics.findViewById(R.id.gv_local_pic);
		// The first grid item is selected with a null view, by position only.
		grid.performItemClick(null, 0, 0);
		click(pics, R.id.btn_select_ok);
		shadowOf(main).receiveResult(forPics.intent, shadowOf(pics).getResultCode(), shadowOf(pics).getResultIntent());
		idle();
		SendWeiboActivity send = follow(SendWeiboActivity.class);
		type(send, R.id.et_weibo_content, "有人一起跑步吗");
		click(send, R.id.btn_send_weibo);
		assertEquals("发送成功", toast());
		WeiboListItem shout = rows(WeiboListItem.class, "content", "有人一起跑步吗").get(0);
		// Total is the picture count: one picked picture gives 1, while the text-only shout in the
		// compose test gives 0.
		assertEquals(1, (int) shout.getTotal());

		loginAs(OTHER, "secret");
		MainActivity other = start(MainActivity.class);
		click(other, R.id.btn_quick);
		ListView list = (ListView) other.findViewById(R.id.lv_shout_data);
		// The adapter holds two entries besides the shouts, so one shout gives a count of 3.
		assertEquals(1, list.getAdapter().getCount() - 2);
		TextView like = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_dianzan_count);
		like.performClick();
		idle();
		assertEquals("1", like.getText().toString());
		// After one like the count reads 1 and the like view is disabled, so the same user cannot
		// like again.
		assertFalse(like.isEnabled());
		clickRow(list, 1);
		ShadowActivity.IntentForResult forDetail = shadowOf(other).getNextStartedActivityForResult();
		ShoutDetailedActivity detail = start(ShoutDetailedActivity.class, forDetail.intent);
		type(detail, R.id.et_comment, "我来");
		click(detail, R.id.btn_comment);
		assertEquals("评论 1", text(detail, R.id.tv_comment_count));
		// The detail screen's result carries the new comment count, and handing it back updates
		// the list row without a reload.
		shadowOf(other).receiveResult(forDetail.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
		assertEquals("1", text(list.getAdapter().getView(1, null, list), R.id.tv_pinglun_count));
		WeiboListItem saved = rows(WeiboListItem.class, "content", "有人一起跑步吗").get(0);
		assertEquals(1, (int) saved.getZan_total());
		assertEquals(1, (int) saved.getComment_total());

		// Broadcasts are cleared so that the only push found comes from the like and comment,
		// delivered when ME logs back in.
		shadowOf(app).clearBroadcastIntents();
		loginAs(ME, "secret");
		// The push is JSON whose first key is weiboID, listing the shout's objectId.
		assertTrue(lastPush().startsWith("{\"weiboID\":[\"" + shout.getObjectId()));
		// The main screen started for ME at the top of the test shows the shout notice once the
		// push is handled; the wait covers the app's own threads.
		await(() -> main.findViewById(R.id.shout_notify).getVisibility() == View.VISIBLE);
		click(main, R.id.shout_notify);
		follow(ShoutDetailedActivity.class);
		// Opening the detail from the notice leaves the shout's browse flag false.
		assertFalse(rows(WeiboListItem.class, "content", "有人一起跑步吗").get(0).isBrowse());
	}

	@Test
	public void shoutDeletesOnlyOwnPostsAndLikesOnce() {
		User me = user(ME, "我");
		User other = user(OTHER, "张三");
		shout(other, "别人的");
		shout(me, "我的");
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_quick);
		ListView list = (ListView) main.findViewById(R.id.lv_shout_data);
		// The shout saved second, ME's own, appears at position 1 and the other user's at 2.
		View mine = list.getAdapter().getView(1, null, list);
		View others = list.getAdapter().getView(2, null, list);
		assertEquals("我的", text(mine, R.id.text));
		// The delete control is hidden on another user's shout.
		assertEquals(View.GONE, others.findViewById(R.id.ll_delete).getVisibility());
		others.findViewById(R.id.tv_dianzan_count).performClick();
		idle();
		// A freshly built view of the liked row is still disabled, so the like state lives in the
		// data, not only in the old view.
		assertFalse(list.getAdapter().getView(2, null, list).findViewById(R.id.tv_dianzan_count).isEnabled());
		mine.findViewById(R.id.ll_delete).performClick();
		confirmNifty();
		assertEquals("删除成功", toast());
		assertTrue(rows(WeiboListItem.class, "content", "我的").isEmpty());
		// Deleting ME's own shout leaves the other shout and its single like untouched.
		assertEquals(1, (int) rows(WeiboListItem.class, "content", "别人的").get(0).getZan_total());
	}

	@Test
	public void shoutComposesTextOrAPickedPictureAndRefusesEmptyPostsAndComments() {
		User me = user(ME, "我");
		loginAs(ME, "secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_quick);
		click(main, R.id.header_right);
		popup(R.id.layout_send_wenzi);
		SendWeiboActivity text = follow(SendWeiboActivity.class);
		click(text, R.id.btn_send_weibo);
		// An empty text-only shout is refused.
		assertEquals("请输入吆喊内容", toast());
		type(text, R.id.et_weibo_content, "只有文字");
		click(text, R.id.btn_send_weibo);
		assertEquals(0, (int) rows(WeiboListItem.class, "content", "只有文字").get(0).getTotal());

		click(main, R.id.header_right);
		// layout_send_choose goes through SelectPicActivity, and its result opens the compose
		// screen with the picked picture.
		popup(R.id.layout_send_choose);
		ShadowActivity.IntentForResult forPicker = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(forPicker.intent, Activity.RESULT_OK, pick(forPicker.intent));
		idle();
		SendWeiboActivity photo = follow(SendWeiboActivity.class);
		assertEquals(1, ((ViewGroup) photo.findViewById(R.id.ll_weibo_pics)).getChildCount());
		click(photo, R.id.btn_send_weibo);
		// A shout with a picture and no text is accepted and stored with empty content.
		WeiboListItem shout = rows(WeiboListItem.class, "content", "").get(0);
		assertEquals(1, (int) shout.getTotal());

		ShoutDetailedActivity detail = start(ShoutDetailedActivity.class,
				new Intent().putExtra("weiboitem", shout).putExtra("position", 1));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.ll_shout_pics)).getChildCount());
		click(detail, R.id.btn_comment);
		assertEquals("请输入评论内容", toast());
		type(detail, R.id.et_comment, "自己评论");
		click(detail, R.id.btn_comment);
		WeiboListItem saved = rows(WeiboListItem.class, "objectId", shout.getObjectId()).get(0);
		assertEquals(1, (int) saved.getComment_total());
		// Commenting on one's own shout keeps its browse flag false.
		assertFalse(saved.isBrowse());
		// The result intent returns the new comment count under "count".
		assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("count", 0));
	}

	// ---- helpers

	/** That user (logged in for it) sends a friend request to another through Info3Activity(add). */
	private void request(String phone, User to) {
		// Logs in as the requester, then opens the receiver's profile in add mode. The receiver is
		// fetched again from the server so the intent carries its current fields.
		loginAs(phone, "secret");
		Intent intent = new Intent().putExtra("from", "add").putExtra("user", BmobServer.user(to.getObjectId(), User.class));
		click(start(Info3Activity.class, intent), R.id.btn_send_message);
		assertEquals("发送请求成功，等待对方验证!", toast());
	}

	/** The intent of the latest notification, which must open that screen. */
	private Intent notified(Class<? extends Activity> type) {
		// The latest notification's content intent is read back through its pending intent and
		// must target the given screen.
		List<Notification> all = notifications().getAllNotifications();
		assertFalse("no notification", all.isEmpty());
		Intent intent = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps that item of the popup the screen shows. */
	private void popup(int id) {
		// Only the most recent popup window is searched, so the tap must come right after the
		// click that opened it.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}

	/** Taps that row (a list position, headers counted). */
	private void clickRow(ListView list, int position) {
		// A fresh row view is built with no convertView and passed to performItemClick with the
		// adapter's id, so position 0 means the header wherever the list has one.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Opens the contacts tab and waits for its list (a header and that many contacts). */
	private ListView contacts(MainActivity main, int count) {
		click(main, R.id.btn_contract);
		ListView list = (ListView) main.findViewById(R.id.list_friends);
		// The list fills from background work, so the count is polled until it equals the contacts
		// plus the one header row.
		await(() -> list.getAdapter().getCount() == count + 1);
		return list;
	}

	/** Long-presses that row and picks that item of its menu. */
	private void longPressRow(ListView list, int position, int item) {
		// The listener is called directly with a built row view. The menu it opens is the latest
		// alert dialog, whose item is then clicked.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Signs up a user with that nick and the sex registration gives. */
	private User user(String phone, String nick) {
		User user = signUp(phone, "secret");
		User change = new User();
		change.setNick(nick);
		// The sex is written explicitly as 0 along with the nick. The user is then read back from
		// the server so the caller gets the updated fields.
		change.setUser_sex(0);
		change.update(app, user.getObjectId(), null);
		idle();
		return BmobServer.user(user.getObjectId(), User.class);
	}

	/** Makes the two users each other's contacts, as an accepted request does. */
	private void befriend(User one, User two) {
		try {
			// Both directions are written because each user's contacts list reads its own
			// relation; a server failure becomes a test failure.
			BmobServer.relateUsers(one.getObjectId(), "contacts", two.getObjectId(), true);
			BmobServer.relateUsers(two.getObjectId(), "contacts", one.getObjectId(), true);
		} catch (BmobServer.Failure e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the looper until the work of the app's own threads shows. */
	private void await(Callable<Boolean> done) {
		try {
			// Up to 200 tries, each sleeping 10 ms and then idling, so about two seconds of wall
			// time before the final check fails the test.
			for (int i = 0; i < 200 && !done.call(); i++) {
				Thread.sleep(10);
				idle();
			}
			// The condition is checked once more after the loop, so a condition that turns true on
			// the last idle still passes.
			assertTrue("timed out", done.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A shout of that user, saved as its device would. */
	private void shout(User user, String content) {
		WeiboListItem shout = new WeiboListItem();
		shout.setUser(user);
		shout.setContent(content);
		// The shout is marked successful with a picture total of 0, so the list shows it like any
		// posted text shout.
		shout.setSuccess(true);
		shout.setTotal(0);
		save(shout);
	}

	private String text(View view, int id) {
		// Any view works as the root; the id must point to a TextView or the cast fails.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Stores that user's location, as its own device would. */
	private void locate(User user, double latitude, double longitude) {
		User change = new User();
		// BmobGeoPoint takes longitude first, so the arguments are swapped against this method's
		// latitude, longitude order.
		change.setLocation(new BmobGeoPoint(longitude, latitude));
		change.update(app, user.getObjectId(), null);
		idle();
	}

	/** Opens that row's editor screen, types the text, confirms and hands the result back. */
	private void edit(Activity info, int row, Class<? extends Activity> editor, int field, String text) {
		click(info, row);
		ShadowActivity.IntentForResult forEditor = shadowOf(info).getNextStartedActivityForResult();
		// The editor is started with the captured intent so it gets the extras the info screen
		// set.
		Activity screen = start(editor, forEditor.intent);
		type(screen, field, text);
		click(screen, R.id.btn_sure);
		// The editor's own result code and intent are passed back unchanged, so a refused edit
		// (such as a blank nick) hands back whatever the editor set.
		shadowOf(info).receiveResult(forEditor.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		idle();
	}

	/** Remarks the contact in that row through its long-press menu, hands the result back, and gives the text the editor first showed. */
	private String remark(MainActivity main, ListView list, int row, String name) {
		// Item 2 of the contact menu opens the remarks editor for a result.
		longPressRow(list, row, 2);
		ShadowActivity.IntentForResult forRemark = shadowOf(main).getNextStartedActivityForResult();
		EditRemarksActivity remark = start(EditRemarksActivity.class, forRemark.intent);
		// The shown text is read before typing, so it is what the editor was opened with.
		String shown = text(remark, R.id.et_remarks);
		type(remark, R.id.et_remarks, name);
		click(remark, R.id.btn_remarks_sure);
		shadowOf(main).receiveResult(forRemark.intent, shadowOf(remark).getResultCode(),
				shadowOf(remark).getResultIntent());
		idle();
		return shown;
	}

	private int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are cast to BmobInvitation, so this only works on the new-friend list; it
			// matches on the sender's name.
			if (name.equals(((BmobInvitation) list.getAdapter().getItem(i)).getFromname())) {
				return i;
			}
		}
		// A name not in the list fails the test instead of returning -1.
		throw new AssertionError("no row " + name);
	}

	private View rowView(ListView list, String name) {
		// Builds a fresh view for the named row without a convertView.
		return list.getAdapter().getView(indexOf(list, name), null, list);
	}

	/** Opens the photo popup of that view, takes 相册 in the in-app picker and crops, as the user's apps would. */
	private void pickPicture(Activity screen, int id) {
		click(screen, id);
		popup(R.id.layout_photo);
		ShadowActivity.IntentForResult forPicker = shadowOf(screen).getNextStartedActivityForResult();
		// The photo item of the popup must open the in-app SelectPicActivity, not an outside
		// picker.
		assertEquals(SelectPicActivity.class.getName(), forPicker.intent.getComponent().getClassName());
		Intent picked = pick(forPicker.intent);
		shadowOf(screen).receiveResult(forPicker.intent, Activity.RESULT_OK, picked);
		idle();
		crop(screen);
	}

	/**
	 * The crop app writes its result where the screen asked, temp.jpg on the card. The screen reads it back from the
	 * card it finds now; here each test has its own card while the screens keep the path of the first, so both get it.
	 */
	private void crop(Activity screen) {
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		// The screen must ask for the standard crop action, with the output location in
		// MediaStore.EXTRA_OUTPUT.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		picture(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		// The crop result carries no data; the screen has to read the file from disk.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		idle();
	}

	/** The phone's gallery holds one real picture. */
	private void gallery() {
		// The file is written first so the provider's single row points at a real PNG.
		Gallery.path = picture(new File(app.getFilesDir(), "picked.png")).getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
	}

	/** The gallery's provider: each picture it hands out is the file at path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the provider instance created by Robolectric sees the value set in gallery();
		 * it is never reset between tests.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Every query, whatever its URI, selection or order, returns exactly one row whose
			// DATA column is path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Turns the wheel to that value, as the user's fling ends. */
	private void spin(NumberPicker picker, int value) {
		try {
			// setValueInternal is private, so it is reached by reflection. Its second argument,
			// true, makes the picker notify its value-change listener.
			java.lang.reflect.Method set = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
			set.setAccessible(true);
			set.invoke(picker, value, true);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs SelectPicActivity's pick path with a real picture file; gives the picker's result. */
	private Intent pick(Intent intent) {
		SelectPicActivity picker = start(SelectPicActivity.class, intent);
		// The pick button makes the picker start the gallery for a result; that request is
		// answered with a file URI to a freshly written picture.
		click(picker, R.id.btn_pick_photo);
		ShadowActivity.IntentForResult gallery = shadowOf(picker).getNextStartedActivityForResult();
		File file = picture(new File(app.getFilesDir(), "picked.png"));
		shadowOf(picker).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		idle();
		// The picker must finish itself once it has a picture, and its result intent is what the
		// calling screen receives.
		assertTrue(picker.isFinishing());
		return shadowOf(picker).getResultIntent();
	}

	private File picture(File file) {
		// An 8×8 bitmap filled with one color is enough for a decodable image file.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try {
			// The parent directory is created first because the crop output and the card's
			// temp.jpg may point into folders that do not exist yet.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	private void confirmNifty() {
		// Clicks the confirm button of the latest dialog by its nifty_dialog_confirm id; the
		// dialog must still be open.
		latestDialog().findViewById(R.id.nifty_dialog_confirm).performClick();
		idle();
	}

	/** The latest push message broadcast to the receiver. */
	private String lastPush() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks the broadcasts from newest to oldest and returns the msg extra of the first one
		// with the push action, skipping any other broadcasts sent after it.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (BmobServer.ACTION_MESSAGE.equals(sent.get(i).getAction())) {
				return sent.get(i).getStringExtra("msg");
			}
		}
		throw new AssertionError("no push delivered");
	}
}
