/*
 * Drives the information screens reached from MainActivity: the rich list, system messages,
 * feedback, about, share, notification and public settings, pushes and picture viewers. Tests seed
 * users and rows through AppTestCase and deliver pushes and chats with BmobServer.push and
 * BmobServer.chat. They walk the tabs with openFromCentre and openFromSettings. List contents are
 * read through the local rows, which skips header and footer positions. Work finished on worker
 * threads is awaited with waitFor, which idles the looper between polls. Shared state checked
 * across steps includes the CustomApplication singleton with its SpUtil switches, the local BmobDB
 * and the shadow notification manager.
 */
package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobServer;
import cn.bmob.v3.update.AppVersion;
import cn.bmob.v3.update.UpdateResponse;

import com.pelratro.qsb.bean.FeedBackBean;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SystemMsg;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.activity.AboutContactActivity;
import com.pelratro.qsb.ui.activity.AboutQsbActivity;
import com.pelratro.qsb.ui.activity.AddFriendActivity;
import com.pelratro.qsb.ui.activity.AddTimeActivity;
import com.pelratro.qsb.ui.activity.ChatActivity;
import com.pelratro.qsb.ui.activity.ChoiceAddTimeActivity;
import com.pelratro.qsb.ui.activity.ChoiceNumberActivity;
import com.pelratro.qsb.ui.activity.CommentFinishOrderActivitiy;
import com.pelratro.qsb.ui.activity.FeedBackActivity;
import com.pelratro.qsb.ui.activity.FontListActivity;
import com.pelratro.qsb.ui.activity.ImageShowerActivity;
import com.pelratro.qsb.ui.activity.ImageViewActivity;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.ManualActivity;
import com.pelratro.qsb.ui.activity.OrderStateActivity;
import com.pelratro.qsb.ui.activity.QsbFunctionIntroductionActivity;
import com.pelratro.qsb.ui.activity.ReceiverAuthenticationActivity;
import com.pelratro.qsb.ui.activity.SetAgeActivity;
import com.pelratro.qsb.ui.activity.SetNotifyManageActivity;
import com.pelratro.qsb.ui.activity.SetPrivacyActivity;
import com.pelratro.qsb.ui.activity.SetPublicActivity;
import com.pelratro.qsb.ui.activity.SetSexActivity;
import com.pelratro.qsb.ui.activity.SettingToolsActivity;
import com.pelratro.qsb.ui.activity.ShowRichListActivity;
import com.pelratro.qsb.ui.activity.SwitchViewActivity;
import com.pelratro.qsb.ui.activity.SystemMsgActivity;
import com.pelratro.qsb.ui.activity.SystemMsgDetailActivity;
import com.pelratro.qsb.ui.activity.TaskDetailedActivity;
import com.pelratro.qsb.ui.activity.TimeOutActivity;
import com.pelratro.qsb.ui.activity.ValidateReceiveActivity;
import com.pelratro.qsb.ui.view.DialogOrderPay;
import com.pelratro.qsb.ui.view.DialogRewardNotify;

/** Info jobs from Main: rich list, system messages, feedback, about and share, settings, pushes, viewers. */
public class InfoJobsTest extends AppTestCase {

	/**
	 * PHONE is the user who logs in; OTHER is a second user who chats with or pushes to it.
	 */
	private static final String PHONE = "13800000011";
	private static final String OTHER = "13800000012";

	@Test
	public void richListShowsUsersByBalanceHighestFirst() {
		// The balances are set out of sign-up order, so the list's order can only come from the
		// balance.
		User low = signUp("13800000021", "secret");
		User high = signUp("13800000022", "secret");
		User middle = signUp("13800000023", "secret");
		setBalance(low, 5.0);
		setBalance(high, 500.0);
		setBalance(middle, 50.0);
		loginAs("13800000021", "secret");
		ShowRichListActivity rich = openFromCentre(start(MainActivity.class), R.id.ll_ranking_list,
				ShowRichListActivity.class);
		List<String> names = new ArrayList<String>();
		// Starting from MAX_VALUE lets the first row pass; every later balance must be no greater,
		// with a null balance counted as 0.
		double previous = Double.MAX_VALUE;
		for (Object row : rows(rich, R.id.lv_data)) {
			User user = (User) row;
			double balance = user.getBalance() == null ? 0 : user.getBalance();
			assertTrue(balance <= previous);
			previous = balance;
			names.add(user.getUsername());
		}
		// The first three names must be the seeded users from the highest balance down: 500, 50,
		// then 5.
		assertEquals(Arrays.asList("13800000022", "13800000023", "13800000021"), names.subList(0, 3));
		ListView list = (ListView) rich.findViewById(R.id.lv_data);
		// The adapter counts the list's headers, so the first data row sits at
		// getHeaderViewsCount.
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// The 500.0 balance must show with no decimal part, followed by a space and the escaped
		// character.
		assertEquals("500 \u052a", ((TextView) first.findViewById(R.id.money)).getText().toString());
	}

	@Test
	public void richListLoadsTwentyAPageAndTheNextFromTheFooter() {
		// i runs from 10 to 30, giving 21 users, one more than a page of 20.
		for (int i = 10; i < 31; i++) {
			signUp("139000000" + i, "secret");
		}
		loginAs("13900000010", "secret");
		ShowRichListActivity rich = start(ShowRichListActivity.class);
		assertEquals(20, rows(rich, R.id.lv_data).size());
		ListView list = (ListView) rich.findViewById(R.id.lv_data);
		// The adapter's last position is the footer; tapping it must load the next page, and the
		// test expects 22 rows from rows afterwards.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		idle();
		assertEquals(22, rows(rich, R.id.lv_data).size());
	}

	@Test
	public void systemMessagePushMarksTheTabAndOpensTheDetail() {
		User me = signUp(PHONE, "secret");
		save(systemMsg("通知一", "内容一"));
		save(systemMsg("通知二", "内容二"));
		loginAs(PHONE, "secret");
		MainActivity main = start(MainActivity.class);
		// The push goes to the user's objectId and is delivered once the looper idles.
		BmobServer.push(me.getObjectId(), "{\"alert\":\"新的系统消息\"}");
		idle();
		// The receiver must set the system-message flag and show the tip on the settings tab.
		assertTrue(CustomApplication.getInstance().getSpUtil().getSystemMagMark());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_set_tips).getVisibility());
		// The system-message notification uses id 0, and touching it opens SystemMsgActivity.
		Notification notification = notifications().getNotification(0);
		assertEquals("新的系统消息", shadowOf(notification).getContentTitle());
		Intent touched = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SystemMsgActivity.class.getName(), touched.getComponent().getClassName());

		click(main, R.id.btn_set);
		click(main, R.id.ll_system_msg);
		// The row must start SystemMsgActivity; the list is then opened with the notification's
		// intent, which proves that intent opens the same list.
		nextStarted(SystemMsgActivity.class);
		SystemMsgActivity list = start(SystemMsgActivity.class, touched);
		List<Object> shown = rows(list, R.id.lv_system_msg);
		assertEquals(2, shown.size());
		clickRow(list, R.id.lv_system_msg, 0);
		SystemMsgDetailActivity detail = follow(SystemMsgDetailActivity.class);
		assertEquals(((SystemMsg) shown.get(0)).getSystem_msg_title(), text(detail, R.id.tv_system_msg_title));
		// Opening a detail clears the flag and hides the tip on Main, which is still alive behind
		// it.
		assertFalse(CustomApplication.getInstance().getSpUtil().getSystemMagMark());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_set_tips).getVisibility());
		// After switching tabs and back, a second push must still show the in-page marker.
		click(main, R.id.btn_shout); // 个人中心 comes back from another tab and still marks a new message
		click(main, R.id.btn_set);
		BmobServer.push(me.getObjectId(), "{\"alert\":\"又一条\"}");
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_sys_msg_page).getVisibility());
	}

	@Test
	public void feedbackRefusesEmptyTextAndSavesARow() {
		User me = signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		AboutQsbActivity about = openFromSettings(start(MainActivity.class), R.id.rl_about_qsb,
				AboutQsbActivity.class);
		click(about, R.id.ll_fk);
		FeedBackActivity feedback = follow(FeedBackActivity.class);
		click(feedback, R.id.btn_sure);
		assertEquals("内容不能为空!", toast());
		// An empty query counts every FeedBackBean row, so zero means the empty text saved
		// nothing.
		assertEquals(0, rows(FeedBackBean.class, new BmobQuery<FeedBackBean>()).size());
		EditText field = (EditText) feedback.findViewById(R.id.et_feedback);
		// 500 null characters replaced by one character give text exactly at the limit.
		field.setText(new String(new char[500]).replace('\0', '字'));
		field.setSelection(500);
		// Typing one more character at the end must be refused with a toast, leaving the length at
		// 500.
		field.getText().insert(500, "多");
		assertEquals("你输入的字数已经超过了限制！", toast());
		assertEquals(500, field.length());
		type(feedback, R.id.et_feedback, "希望增加夜间模式");
		// The counter shows the text's 8 characters against the 500 limit.
		assertEquals("8/500", text(feedback, R.id.show_num));
		click(feedback, R.id.btn_sure);
		assertEquals("反馈成功!感谢您!", toast());
		assertTrue(feedback.isFinishing());
		// The saved row refers to the user by objectId.
		List<FeedBackBean> saved = rows(FeedBackBean.class, "user", me.getObjectId());
		assertEquals(1, saved.size());
		assertEquals("希望增加夜间模式", saved.get(0).getFeedback_contect());
	}

	@Test
	public void aboutShowsTheVersionChecksUpdatesRatesAndIntroduces() {
		signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		MainActivity main = start(MainActivity.class);
		AboutQsbActivity about = openFromSettings(main, R.id.rl_about_qsb, AboutQsbActivity.class);
		assertEquals("牵手邦 1.7.2", text(about, R.id.tv_version));
		click(about, R.id.ll_check_update);
		// The first check finds nothing newer and must post no notification.
		assertEquals("您已经是最新版本", toast());
		assertEquals(0, notifications().size());
		AppVersion offered = rows(AppVersion.class, new BmobQuery<AppVersion>()).get(0);
		// Raising the stored AppVersion row to 1.8.0 makes the next check find an update.
		stored("AppVersion", offered.getObjectId()).addProperty("version", "1.8.0");
		click(about, R.id.ll_check_update);
		// The update response is kept in MainActivity's "ur" field, read here by reflection; the
		// notification text must carry the new version.
		UpdateResponse response = ReflectionHelpers.getField(main, "ur");
		assertEquals("1.8.0", ReflectionHelpers.getField(response, "version"));
		Notification told = notifications().getAllNotifications().get(0);
		assertTrue(told.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("1.8.0"));

		click(about, R.id.ll_go_pingjia);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.pelratro.qsb", market.getDataString());
		// With checkActivities on, Robolectric fails startActivity when nothing resolves, so the
		// second tap reaches the app's error branch and its toast.
		shadowOf(app).checkActivities(true);
		click(about, R.id.ll_go_pingjia);
		assertEquals("发生位置的错误", toast());
		shadowOf(app).checkActivities(false);

		click(about, R.id.ll_intrduce);
		follow(QsbFunctionIntroductionActivity.class);
		click(about, R.id.ll_sys_msg);
		nextStarted(SystemMsgActivity.class);
	}

	@Test
	public void shareFromTheSettingsRunsThroughTheSharePanel() {
		signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		SettingToolsActivity tools = start(SettingToolsActivity.class);
		click(tools, R.id.rl_share);
		// Item 0 of the share dialog must toast and start a chooser that wraps an ACTION_SEND
		// whose text names the package.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		idle();
		assertEquals("分享成功", toast());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("pkgname=com.pelratro.qsb"));
		click(tools, R.id.rl_share);
		// The negative button cancels with its own toast.
		press(NEGATIVE);
		assertEquals("取消分享", toast());
	}

	@Test
	public void notifySwitchesAreStoredAndHonouredByTheReceiver() {
		User me = signUp(PHONE, "secret");
		User other = signUp(OTHER, "secret");
		loginAs(PHONE, "secret");
		SetNotifyManageActivity notify = openFromSettings(start(MainActivity.class), R.id.rl_notify_manage,
				SetNotifyManageActivity.class);
		// Each tap flips a switch, so notification and voice end off while vibrate keeps its
		// default on.
		click(notify, R.id.rl_switch_notification);
		click(notify, R.id.rl_switch_voice);
		assertFalse(CustomApplication.getInstance().getSpUtil().isAllowPushNotify());
		assertFalse(CustomApplication.getInstance().getSpUtil().isAllowVoice());
		assertTrue(CustomApplication.getInstance().getSpUtil().isAllowVibrate());
		// With notifications off, a chat posts nothing but still lands as one unread message in
		// the local BmobDB.
		BmobServer.chat(other.getObjectId(), me.getObjectId(), "你好");
		idle();
		assertEquals(0, notifications().size());
		assertEquals(1, BmobDB.create(app).getAllUnReadCount());

		// Notifications back on: the chat notification's defaults must be vibrate only, because
		// voice is still off.
		click(notify, R.id.rl_switch_notification);
		BmobServer.chat(other.getObjectId(), me.getObjectId(), "在吗");
		idle();
		Notification chat = notifications().getAllNotifications().get(0);
		assertEquals(Notification.DEFAULT_VIBRATE, chat.defaults);
		// The authentication push, posted under id 11, follows the same switches.
		BmobServer.push(me.getObjectId(), "{\"authentication_user_success\":[{}]}");
		idle();
		assertEquals(Notification.DEFAULT_VIBRATE, notifications().getNotification(11).defaults);
		// A new screen must read the switches back from storage.
		SetNotifyManageActivity again = start(SetNotifyManageActivity.class);
		assertEquals(View.VISIBLE, again.findViewById(R.id.iv_open_notification).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.iv_close_voice).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.iv_open_vibrate).getVisibility());
	}

	@Test
	public void publicSettingsClearTheCacheAndTheChats() throws Exception {
		User me = signUp(PHONE, "secret");
		User other = signUp(OTHER, "secret");
		loginAs(PHONE, "secret");
		// Only the incoming message counts as unread.
		BmobServer.chat(other.getObjectId(), me.getObjectId(), "你好");
		BmobServer.chat(me.getObjectId(), other.getObjectId(), "收到");
		idle();
		assertEquals(1, BmobDB.create(app).getAllUnReadCount());
		SetPublicActivity set = openFromSettings(start(MainActivity.class), R.id.layout_public,
				SetPublicActivity.class);
		click(set, R.id.rl_clearAllCachedResults);
		press(POSITIVE);
		assertEquals("清除完毕", toast());

		// Clearing the toasts means the second "清除完毕" can only come from clearing the messages.
		ShadowToast.reset();
		click(set, R.id.ll_remove_msg);
		press(POSITIVE);
		// Clearing the chats runs off the main thread, so the test polls until no recent chats
		// remain.
		waitFor(() -> BmobDB.create(app).queryRecents().isEmpty());
		assertEquals("清除完毕", toast());
		assertEquals(0, BmobDB.create(app).getAllUnReadCount());
		assertEquals(0, BmobDB.create(app).queryRecents().size());
		// On the server, the one message under PHONE's belongUsername must be marked read, while
		// the one under OTHER's stays unread.
		List<BmobMsg> mine = rows(BmobMsg.class, "belongUsername", PHONE);
		assertEquals(1, mine.size());
		assertEquals(Integer.valueOf(1), mine.get(0).getIsReaded());
		assertEquals(Integer.valueOf(0), rows(BmobMsg.class, "belongUsername", OTHER).get(0).getIsReaded());
		click(set, R.id.layout_privacy);
		nextStarted(SetPrivacyActivity.class);
		click(set, R.id.rl_notify_manage);
		nextStarted(SetNotifyManageActivity.class);
	}

	@Test
	public void authenticationResultsNotifyWithTheReviewScreen() {
		User me = signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		// The error push's reason comes with notification 11, whose content opens
		// ReceiverAuthenticationActivity.
		BmobServer.push(me.getObjectId(), "{\"authentication_user_error\":[{\"reason\":\"照片模糊\"}]}");
		idle();
		Notification error = notifications().getNotification(11);
		assertEquals("实名认证审核失败", shadowOf(error).getContentTitle());
		assertEquals(ReceiverAuthenticationActivity.class.getName(),
				shadowOf(error.contentIntent).getSavedIntent().getComponent().getClassName());
		// The success push reuses id 11 and replaces the error, so only one notification is left.
		BmobServer.push(me.getObjectId(), "{\"authentication_user_success\":[{}]}");
		idle();
		assertEquals("恭喜你,审核已经通过", shadowOf(notifications().getNotification(11)).getContentTitle());
		assertEquals(1, notifications().size());
	}

	@Test
	public void offlineTagLogsOutOrAsksAnOpenChat() {
		User me = signUp(PHONE, "secret");
		signUp(OTHER, "secret");
		loginAs(PHONE, "secret");
		// With no chat open, the offline tag must end the process with status 0 and leave no
		// current user.
		assertEquals("the offline tag ends the process", Integer.valueOf(0), exitStatusOf(() -> {
			BmobServer.push(me.getObjectId(), "{\"tag\":\"offline\"}");
			idle();
		}));
		assertNull(BmobUserManager.getInstance(app).getCurrentUser());

		loginAs(PHONE, "secret");
		// With a chat open, the same tag must ask in a dialog instead; accepting it logs out,
		// opens login and finishes the chat.
		ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("username", OTHER));
		BmobServer.push(me.getObjectId(), "{\"tag\":\"offline\"}");
		idle();
		assertEquals("您的账号已在其他设备上登录!",
				shadowOf((AlertDialog) latestDialog()).getMessage().toString());
		press(POSITIVE);
		nextStarted(LoginActivity.class);
		assertNull(BmobUserManager.getInstance(app).getCurrentUser());
		assertTrue(chat.isFinishing());
	}

	@Test
	public void imageViewerPagesThroughTheGivenUrls() throws Exception {
		// Pictures of widths 4, 5 and 6 let each page be told apart by width.
		ArrayList<String> urls = new ArrayList<String>(Arrays.asList(png(4), png(5), png(6)));
		ImageViewActivity viewer = start(ImageViewActivity.class,
				new Intent().putStringArrayListExtra("urls", urls).putExtra("position", 1));
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		// Item 1 is shown as the 1-based "2" out of "3".
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2", text(viewer, R.id.position));
		assertEquals("3", text(viewer, R.id.sum));
		pager.setCurrentItem(2);
		idle();
		assertEquals("3", text(viewer, R.id.position));
		// Pictures decode off the main thread; the test waits until every page child shows a
		// bitmap. On the last item the pager keeps that page and the one before it, so widths 5
		// and 6 remain.
		waitFor(() -> pageWidths(pager).size() == pager.getChildCount());
		assertEquals(Arrays.asList(5, 6), pageWidths(pager));
		ImageViewActivity single = start(ImageViewActivity.class,
				new Intent().putStringArrayListExtra("urls", new ArrayList<String>(urls.subList(0, 1))));
		// A single URL hides the position counter.
		assertEquals(View.GONE, single.findViewById(R.id.position_layout).getVisibility());
	}

	@Test
	public void imageShowerShowsTheAvatarOrAnIcon() throws Exception {
		ImageShowerActivity shower = start(ImageShowerActivity.class, new Intent().putExtra("avatar", png(8)));
		final ImageView head = (ImageView) shower.findViewById(R.id.iv_show_head);
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
		assertEquals(8, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
		// Any touch, even a null event, must finish the shower.
		shower.onTouchEvent(null);
		assertTrue(shower.isFinishing());

		// Without an avatar, position 13 must show the fourth entry of getIcons().
		shower = start(ImageShowerActivity.class, new Intent().putExtra("position", 13));
		Drawable icon = ((ImageView) shower.findViewById(R.id.iv_show_head)).getDrawable();
		assertEquals(CustomApplication.getInstance().getIcons()[3], shadowOf(icon).getCreatedFromResId());
	}

	@Test
	public void screensOpenedFromNowhereOpenWithTheirLayouts() {
		User me = signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		// The order's user gets a phone and sex first, then the order is read back with
		// include("user") so its user row comes filled in.
		Order order = new Order();
		order.setOrder_title("代取快递");
		order.setOrder_timeType(0);
		order.setOrder_state(1);
		order.setOrder_commission(5.0);
		User poster = new User();
		poster.setUser_phone("13912345678");
		poster.setUser_sex(1);
		poster.update(app, me.getObjectId(), null);
		order.setUser(me);
		save(order);
		BmobQuery<Order> query = new BmobQuery<Order>();
		query.include("user");
		order = rows(Order.class, query).get(0);
		// LinkedHashMap keeps the listed order; a value of 0 checks only that the screen does not
		// finish.
		Map<Class<? extends Activity>, Integer> screens = new LinkedHashMap<Class<? extends Activity>, Integer>();
		screens.put(AboutContactActivity.class, R.id.about_my_phone);
		screens.put(ManualActivity.class, R.id.tv_manual_title);
		screens.put(ChoiceNumberActivity.class, R.id.lv_numbers);
		screens.put(ChoiceAddTimeActivity.class, R.id.seek);
		screens.put(SetAgeActivity.class, R.id.lv_age);
		screens.put(SetSexActivity.class, 0);
		screens.put(ValidateReceiveActivity.class, 0);
		screens.put(DialogOrderPay.class, R.id.selected);
		screens.put(DialogRewardNotify.class, R.id.tv_reward);
		screens.put(SwitchViewActivity.class, R.id.ScrollLayout);
		screens.put(AddFriendActivity.class, R.id.list_search);
		screens.put(TimeOutActivity.class, R.id.tv_content);
		screens.put(AddTimeActivity.class, R.id.order_title);
		screens.put(TaskDetailedActivity.class, R.id.tv_order_commission);
		screens.put(OrderStateActivity.class, R.id.tv_order_title);
		screens.put(CommentFinishOrderActivitiy.class, R.id.order_tv_fadan_name);
		for (Map.Entry<Class<? extends Activity>, Integer> screen : screens.entrySet()) {
			// The order goes under both extra keys, as the screens may read either one.
			Intent intent = new Intent().putExtra("order", order).putExtra("com.andy.order", order);
			Activity activity = start(screen.getKey(), intent);
			assertFalse(screen.getKey().getSimpleName(), activity.isFinishing());
			if (screen.getValue() != 0) {
				assertNotNull(screen.getKey().getSimpleName(), activity.findViewById(screen.getValue()));
			}
		}
		Activity choice = start(ChoiceAddTimeActivity.class);
		// The "finish_choice" broadcast must close ChoiceAddTimeActivity.
		app.sendBroadcast(new Intent("finish_choice"));
		idle();
		assertTrue(choice.isFinishing());

		FontListActivity fonts = start(FontListActivity.class);
		// Font row 0 must set type 1 and row 28 type 29, one above the row index, and a typeface
		// must then be loaded.
		clickRow(fonts, R.id.lv_data, 0);
		assertEquals("更换成功", toast());
		assertEquals(Integer.valueOf(1), ReflectionHelpers.getField(CustomApplication.getInstance(), "type"));
		clickRow(fonts, R.id.lv_data, 28);
		assertEquals(Integer.valueOf(29), ReflectionHelpers.getField(CustomApplication.getInstance(), "type"));
		assertNotNull(CustomApplication.getInstance().getTypeface());
	}

	// ---- helpers

	/** The file:// URL of a new square picture of that size. */
	private String png(int size) throws Exception {
		File file = new File(app.getFilesDir(), "picture" + size + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "file://" + file.getPath();
	}

	/**
	 * A User holding only the balance updates just that field; idle runs the update.
	 */
	private void setBalance(User user, double balance) {
		User update = new User();
		update.setBalance(balance);
		update.update(app, user.getObjectId(), null);
		idle();
	}

	private SystemMsg systemMsg(String title, String content) {
		SystemMsg msg = new SystemMsg();
		msg.setSystem_msg_title(title);
		msg.setSystem_msg_content(content);
		return msg;
	}

	/** Main → 个人中心 → that row. */
	private <T extends Activity> T openFromCentre(MainActivity main, int row, Class<T> type) {
		click(main, R.id.btn_set);
		click(main, row);
		return follow(type);
	}

	/** Main → 个人中心 → 设置 → that row. */
	private <T extends Activity> T openFromSettings(MainActivity main, int row, Class<T> type) {
		// Opens the settings screen from the centre tab, then taps the row there.
		click(openFromCentre(main, R.id.ll_set_tools, SettingToolsActivity.class), row);
		return follow(type);
	}

	/** Waits, up to two seconds, for what worker threads hand to the main looper. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// 100 polls of 20 ms make two seconds; on timeout it returns quietly and the caller's
		// asserts report.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** The widths of the pictures that the pager's pages show. */
	private List<Integer> pageWidths(ViewPager pager) {
		List<Integer> widths = new ArrayList<Integer>();
		// Only pages already showing a bitmap count; sorting makes the result independent of child
		// order.
		for (int page = 0; page < pager.getChildCount(); page++) {
			Drawable shown = ((ImageView) pager.getChildAt(page)).getDrawable();
			if (shown instanceof BitmapDrawable) {
				widths.add(((BitmapDrawable) shown).getBitmap().getWidth());
			}
		}
		Collections.sort(widths);
		return widths;
	}

	/** The rows of a list screen, without the list's header and footer. */
	private List<Object> rows(Activity activity, int listId) {
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// ListView's header and footer positions report a negative view type, so only data
			// rows are kept.
			if (adapter.getItemViewType(i) >= 0) {
				rows.add(adapter.getItem(i));
			}
		}
		return rows;
	}

	/** Taps the row of that index (the header row is the list's position 0). */
	private void clickRow(Activity activity, int listId, int index) {
		ListView list = (ListView) activity.findViewById(listId);
		// The header shifts positions by its count, and the position doubles as the item id passed
		// to the click.
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}
}
