/*
 * Robolectric tests that drive the app's screens as two users, poster A and grabber B, taking
 * turns on one device, with the server and payment handled inside the test run. The @Before method
 * registers both users through the real register screen. Each test then alternates logins through
 * mainAs or loginAs, saves Order rows built by order(), and taps through posting, paying,
 * browsing, filtering, grabbing, accepting or refusing, and running the task. The posting field
 * links post() to afterPay(). afterPay() must come after a post() so the pay result goes back to
 * the release screen that opened the pay screen.
 */
package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobServer;
import cn.bmob.v3.datatype.BmobGeoPoint;

import com.alipay.sdk.app.PayTask;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.ui.activity.BindingOrderActivity;
import com.pelratro.qsb.ui.activity.ChatActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.NaviStartActivity;
import com.pelratro.qsb.ui.activity.OrderFinishActivity;
import com.pelratro.qsb.ui.activity.PayActivity;
import com.pelratro.qsb.ui.activity.ReceiverOrderActivity;
import com.pelratro.qsb.ui.activity.RegisterActivity;
import com.pelratro.qsb.ui.activity.ReleaseIndentActivity;
import com.pelratro.qsb.ui.activity.ShowOrderActivity;
import com.pelratro.qsb.ui.activity.ShowReceiveUserListMsg;

/**
 * Order jobs between a poster A and a grabber B taking turns on one device: post and pay, browse and filter, grab,
 * accept or refuse, run the task.
 */
public class OrderJobsTest extends AppTestCase {

	/**
	 * The phone numbers serve as usernames, and both users share the password PSD.
	 */
	private static final String A = "13800000001", B = "13800000002", PSD = "secret";

	/**
	 * Set anew for every test from the rows that registering stores, so they carry server
	 * objectIds.
	 */
	private User a, b;

	@Before
	public void twoUsers() {
		// Each register() logs out at its end, so the second registration starts with nobody
		// logged in.
		a = register(A);
		b = register(B);
	}

	@Test
	public void postAnOrderGoesLiveOnlyWhenPaid() {
		// Before PayTask.setPaid(true), the pay step does not complete.
		MainActivity main = mainAs(A);
		click(main, R.id.btn_shout);
		post(main, "取快递", "5", "");
		assertEquals("订单未支付，发布失败", afterPay());
		assertTrue(ShadowToast.showedToast("支付未完成"));
		// The unpaid order is still saved, in state 3, and its ledger row is flagged pay_error.
		Order unpaid = rows(Order.class, "order_title", "取快递").get(0);
		assertEquals(3, unpaid.getOrder_state().intValue());
		assertTrue(ledger(unpaid).isPay_error());

		PayTask.setPaid(true);
		post(main, "买早饭", "5", "");
		assertEquals("订单发布成功", afterPay());
		Order live = rows(Order.class, "order_title", "买早饭").get(0);
		// Once paid, the order goes live in state 1 with a reward of 2.0 on a commission of 5.
		assertEquals(1, live.getOrder_state().intValue());
		assertEquals(2.0, live.getJiangli_money(), 0);
		assertEquals(false, ledger(live).isPay_error());
	}

	@Test
	public void theFourthOrderOfADayIsRewardedATenthOfTheCommissionAndThePaymentLeavesTheBalance() {
		// Sets A's balance at 100 and 牵手币 at 7, so the test can check that paying by PayTask
		// leaves both unchanged.
		DetailAccount balance = new DetailAccount();
		balance.setUser(a);
		balance.settMoneyCount(100d);
		balance.settIntegralCount(7d);
		save(balance);
		save(order(a, "一", 30.0, 1));
		save(order(a, "二", 30.0, 1));
		save(order(a, "取消的", 30.0, 6));
		// Moves this order back by 25 so that it falls on the previous day; it still counts among
		// the last three but is not of today.
		backdate(save(order(a, "昨天的", 30.0, 1)), 25);
		PayTask.setPaid(true);
		MainActivity main = mainAs(A);
		click(main, R.id.btn_shout);
		// of the last three that count (not unpaid, cancelled or deleted) one is of yesterday: the usual reward
		post(main, "三", "30", "10.555");
		afterPay();
		Order third = rows(Order.class, "order_title", "三").get(0);
		assertEquals(2.0, third.getJiangli_money(), 0);
		// The ledger amount is the commission plus the principal, rounded to two places: 30 +
		// 10.555 = 40.555, shown as 40.56.
		assertEquals(40.56, ledger(third).gettMoney(), 0);
		assertEquals(100.0, ledger(third).gettMoneyCount(), 0);
		assertEquals(7.0, ledger(third).gettIntegralCount(), 0);
		// The three latest counting orders are now 三, 二 and 一, all of today, so this fourth one
		// gets a tenth of the 30 commission, which is 3.0.
		post(main, "四", "30", "");
		afterPay();
		Order fourth = rows(Order.class, "order_title", "四").get(0);
		assertEquals(3.0, fourth.getJiangli_money(), 0);
		assertEquals(3.0, ledger(fourth).gettJiangli(), 0);
	}

	@Test
	public void browseListsOthersLiveOrdersOfADayAndTheFilterRequeries() {
		// Orders are built at latitude 30.0 on the 120 meridian, the same point that mainAs feeds
		// as the device location.
		Order near = order(a, "近", 30.0, 1);
		near.setOrder_benjin(20d);
		save(near);
		save(order(a, "红包", 30.0, 8));
		// 0.2 degrees of latitude north is roughly 22 km, hence the name.
		liveOrder(a, "二十公里外", 30.2);
		Order master = order(a, "达人", 30.0, 1);
		master.setOrder_type(100);
		save(master);
		save(order(a, "未付款", 30.0, 3));
		save(order(a, "已接走", 30.0, 2));
		// Live, but a day old.
		backdate(liveOrder(a, "昨天的", 30.0), 25);
		MainActivity main = mainAs(B);
		// B sees only three of A's seven orders; the unpaid, taken and day-old ones are among
		// those left out.
		assertEquals(3, orders(main).getCount());
		// The 近 row's view is passed back as the reused view for the next rows, which checks that
		// a recycled row is reset for the order it shows.
		View row = row(main, "近", null);
		assertEquals(View.GONE, row(main, "红包", row).findViewById(R.id.rl_content_money).getVisibility());
		assertNull(row(main, "近", row).findViewById(R.id.ll_order_state).getBackground());
		// Each filter option issues a new query, so the count changes after the popup is tapped.
		filter(main, R.id.position_a);
		assertEquals(2, orders(main).getCount());
		assertEquals("近", ((Order) orders(main).getItem(0)).getOrder_title());
		filter(main, R.id.position_c);
		assertEquals(3, orders(main).getCount());
	}

	@Test
	public void grabPushesTheGrabberToThePoster() {
		Order order = liveOrder(a, "取快递", 30.0);
		grab(mainAs(B), "取快递");
		assertEquals("抢单成功", toast());
		loginAs(A, PSD);
		// The grab arrives as a push when A logs in and lands in reveive_user_list as a one-entry
		// map from the grabber to the order's objectId.
		assertEquals(1, CustomApplication.reveive_user_list.size());
		java.util.Map.Entry<User, String> grab = CustomApplication.reveive_user_list.get(0).getMap().entrySet().iterator().next();
		assertEquals(b.getObjectId(), grab.getKey().getObjectId());
		assertEquals(order.getObjectId(), grab.getValue());
	}

	@Test
	public void grabRefusesOwnOrdersRepeatsWithin18SecondsAndPostersWithoutInstallId() {
		liveOrder(a, "取快递", 30.0);
		MainActivity main = mainAs(A);
		grabMenu(main, "取快递");
		// On A's own order, the menu tap alone is refused, with no confirm dialog.
		assertEquals("抱歉，你不能自己抢自己发布的订单", toast());
		main = mainAs(B);
		grab(main, "取快递");
		// A second grab right after the first is refused as a repeat.
		grab(main, "取快递");
		assertEquals("请不要重复抢单哦", toast());
		// Drops installId from A's stored user record, so grabbing A's next order finds the poster
		// incomplete.
		stored("_User", a.getObjectId()).remove("installId");
		liveOrder(a, "买早饭", 30.0);
		main = mainAs(B);
		grab(main, "买早饭");
		assertEquals("对方订单信息不完整，请看看其他的订单", toast());
		loginAs(A, PSD);
		// Only the first grab reached A; the repeat and the refused one pushed nothing.
		assertEquals(1, CustomApplication.reveive_user_list.size());
	}

	@Test
	public void posterAcceptsTheGrabberFromTheNotification() {
		Order order = grabbed("取快递");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_shout);
		// The order tab's badge shows the one pending grab.
		assertEquals("1", text(main, R.id.receive_order_msg_count));
		// The grab push posted a notification with id 2 that opens ShowOrderActivity.
		ShowOrderActivity show = start(ShowOrderActivity.class, notified(2, ShowOrderActivity.class));
		click(show, R.id.order_btn_submit);
		confirm();
		assertEquals("订单已接受", toast());
		Order taken = rows(Order.class, "objectId", order.getObjectId()).get(0);
		// Accepting moves the order to state 2, sets B as receiver, stamps a start time and
		// empties the pending grab list.
		assertEquals(2, taken.getOrder_state().intValue());
		assertEquals(b.getObjectId(), taken.getReceive_user().getObjectId());
		assertNotNull(taken.getOrder_start_time());
		assertEquals(0, CustomApplication.reveive_user_list.size());
		loginAs(B, PSD);
		// B receives the accept push as its own notification 2, which opens the task screen.
		notified(2, BindingOrderActivity.class);
	}

	@Test
	public void refusingPushesPassUserAndAStaleOrderIsRefused() {
		grabbed("取快递");
		ShowOrderActivity show = start(ShowOrderActivity.class, notified(2, ShowOrderActivity.class));
		click(show, R.id.order_btn_pass);
		confirm();
		assertEquals("拒绝成功", toast());
		// Refusing leaves the order live, so the only saved order is still in state 1.
		assertEquals(1, rows(Order.class, "order_state", 1).size());
		loginAs(B, PSD);
		// B's pass list records the poster who refused.
		assertEquals(a.getObjectId(), CustomApplication.pass_user_list.get(0));

		Order order = grabbed("买早饭");
		// The notification intent and the list screen are captured before the order goes stale, so
		// both accept paths see an order that has changed under them.
		Intent fromNotification = notified(2, ShowOrderActivity.class);
		ShowReceiveUserListMsg list = start(ShowReceiveUserListMsg.class);
		Order gone = new Order();
		gone.setOrder_state(6);
		// Marks the order cancelled (6) on the server behind both screens.
		gone.update(app, order.getObjectId(), null);
		idle();
		show = start(ShowOrderActivity.class, fromNotification);
		click(show, R.id.order_btn_submit);
		confirm();
		assertEquals("订单已过时", toast());
		acceptFromList(list);
		assertEquals("订单已过时", toast());
		// Accepting a stale order does not overwrite its state.
		assertEquals(6, rows(Order.class, "objectId", order.getObjectId()).get(0).getOrder_state().intValue());
	}

	@Test
	public void grabberRunsTheAcceptedTask() throws InterruptedException {
		Order order = grabbed("取快递");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_shout);
		click(main, R.id.ll_receive_list);
		acceptFromList(follow(ShowReceiveUserListMsg.class));
		assertEquals("订单已接受", toast());
		assertEquals(2, rows(Order.class, "objectId", order.getObjectId()).get(0).getOrder_state().intValue());

		stored("_User", b.getObjectId()).addProperty("receiver_order_count", 3); // B took three orders before
		loginAs(B, PSD);
		// Logging in delivers the accept push, which raises B's count of taken orders from 3 to 4.
		assertEquals(4, BmobServer.user(b.getObjectId(), User.class).getReceiver_order_count().intValue());
		// The intent is kept so the task can be reopened later, after the order is deleted.
		Intent notice = notified(2, BindingOrderActivity.class);
		BindingOrderActivity task = start(BindingOrderActivity.class, notified(2, BindingOrderActivity.class));
		assertEquals("取快递", text(task, R.id.binding_order_title));
		assertEquals("(0.5牵手币)", text(task, R.id.order_tv_order_input_jiangli));
		// A 30-minute task that has just started shows 29 whole minutes left.
		assertTrue(text(task, R.id.tv_time_time), text(task, R.id.tv_time_time).startsWith("29分钟"));
		// A one-element array, because the anonymous watcher cannot assign to a local variable.
		int[] ticks = new int[1]; // the screen's own clock, whatever other screens' timers do
		((TextView) task.findViewById(R.id.tv_time_time)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ticks[0]++;
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The countdown runs on real time, so the test sleeps; idle() then runs the updates it
		// posted. About one change per second gives 2 to 4 in 3 s.
		Thread.sleep(3000);
		idle();
		assertTrue(ticks[0] + " ticks in 3 s", ticks[0] >= 2 && ticks[0] <= 4);
		main = start(MainActivity.class);
		click(main, R.id.btn_shout);
		click(main, R.id.ll_receiver_order);
		ReceiverOrderActivity received = follow(ReceiverOrderActivity.class);
		ListView list = (ListView) received.findViewById(R.id.lv_receiver_data);
		// The list has a header, so the one order is counted on the wrapped adapter and is clicked
		// at position 1.
		assertEquals(1, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		shadowOf(list).performItemClick(1);
		task = follow(BindingOrderActivity.class);
		click(task, R.id.iv_call_phone);
		// The call button dials the poster's phone, A.
		assertEquals("tel:" + A, shadowOf(app).getNextStartedActivity().getDataString());
		click(task, R.id.iv_send_message);
		assertEquals(a.getObjectId(), ((User) nextStarted(ChatActivity.class).getSerializableExtra("user")).getObjectId());
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// With GPS off, the navigate button shows a dialog instead of navigating; with it on, it
		// opens NaviStartActivity.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(task, R.id.btn_location_notify);
		assertEquals("导航需开启GPS定位来实时进行导航", shadowOf((AlertDialog) latestDialog()).getMessage());
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(task, R.id.btn_location_notify);
		follow(NaviStartActivity.class);
		order.delete(app); // gone from the server when the notice is opened again
		idle();
		task = start(BindingOrderActivity.class, notice);
		// Reopening the task for a deleted order fails to load it, shows a network error and
		// closes the screen.
		assertEquals("网络异常", toast());
		assertTrue(task.isFinishing());
	}

	@Test
	public void orderFinishLoadsTheRewardRulesItShows() {
		String rules = rows(RewardLimitation.class, new BmobQuery<RewardLimitation>()).get(0).getObjectId();
		// Edits the stored reward rules to turn off the recipient award before the screen reads
		// them.
		stored("RewardLimitation", rules).addProperty("b_RecipientAward", false);
		// A completed order (state 4) with B as receiver, which B then opens.
		Order done = order(a, "取快递", 30.0, 4);
		done.setReceive_user(b);
		save(done);
		loginAs(B, PSD);
		OrderFinishActivity finished = start(OrderFinishActivity.class,
				new Intent().putExtra("finish_order", rows(Order.class, "objectId", done.getObjectId()).get(0)));
		// Even with the recipient award off, the screen shows the reward label and 0.5 牵手币.
		assertEquals(app.getString(R.string.jiedan_jiangli), text(finished, R.id.tv_jiangli));
		assertEquals("(0.5个牵手币)", text(finished, R.id.orderfinish_tv_jiangli));
	}

	// ---- helpers

	/** Registers on the app's own screen, which logs the new user in; then logs out. */
	private User register(String phone) {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.et_register_phone, phone);
		type(register, R.id.et_register_password, PSD);
		type(register, R.id.et_register_confirm, PSD);
		click(register, R.id.btn_register);
		// Waiting for MainActivity to be launched confirms the registration went through.
		nextStarted(MainActivity.class);
		BmobUserManager.getInstance(app).logout();
		// Read back from the server so that the returned user carries its objectId.
		return rows(User.class, "username", phone).get(0);
	}

	private MainActivity mainAs(String phone) {
		loginAs(phone, PSD);
		MainActivity main = start(MainActivity.class);
		// The location is fed after the screen starts, so its listener gets a fix at 30 N, 120 E.
		feedLocation(30.0, 120.0);
		return main;
	}

	/** On 订单管理: 发布订单, fills the form and sends it, which saves the order and opens the pay screen. */
	private void post(MainActivity main, String title, String commission, String principal) {
		click(main, R.id.ll_release_orders);
		ReleaseIndentActivity release = follow(ReleaseIndentActivity.class);
		type(release, R.id.et_order_title, title);
		type(release, R.id.et_order_description, "帮我" + title);
		type(release, R.id.et_order_address, "东门");
		type(release, R.id.et_order_phone, A);
		type(release, R.id.et_order_commission, commission);
		type(release, R.id.et_order_benjin, principal);
		click(release, R.id.btn_release_order);
		// Kept so that afterPay() can hand the pay result to this screen.
		posting = release;
	}

	/**
	 * The release screen of the last post(); null until post() runs.
	 */
	private ReleaseIndentActivity posting;

	/** Pays on the pay screen the posting opened and hands its answer back; gives what the poster is told. */
	private String afterPay() {
		Intent intent = nextStarted(PayActivity.class);
		PayActivity pay = start(PayActivity.class, intent);
		click(pay, R.id.btn_pay);
		// The pay screen's result code is delivered to the release screen as if returning to it;
		// the toast that follows is what the poster sees.
		shadowOf(posting).receiveResult(intent, shadowOf(pay).getResultCode(), null);
		idle();
		return toast();
	}

	private DetailAccount ledger(Order order) {
		// The first ledger row whose order pointer is this order.
		return rows(DetailAccount.class, "order", order.getObjectId()).get(0);
	}

	/** A's order grabbed by B, with A current again and the grab push delivered. */
	private Order grabbed(String title) {
		// After grab(), A logs in so the grab push is delivered to the poster.
		Order order = liveOrder(a, title, 30.0);
		grab(mainAs(B), title);
		loginAs(A, PSD);
		return order;
	}

	private Order liveOrder(User poster, String title, double latitude) {
		// State 1 is a live order that is waiting to be grabbed.
		return save(order(poster, title, latitude, 1));
	}

	/** An order of that poster at that latitude on the 120th meridian, not yet saved. */
	private Order order(User poster, String title, double latitude, int state) {
		Order order = new Order();
		order.setOrder_title(title);
		order.setOrder_description("帮我" + title);
		order.setOrder_address("东门");
		order.setOrder_commission(5d);
		order.setOrder_benjin(0d);
		order.setOrder_timeType(0);
		order.setOrder_type(1);
		order.setOrder_state(state);
		// BmobGeoPoint takes longitude first, so every order lies on the 120 meridian at the given
		// latitude.
		order.setLocation(new BmobGeoPoint(120.0, latitude));
		order.setUser(poster);
		return order;
	}

	private ListAdapter orders(MainActivity main) {
		// The list carries header views, so the order rows are read from the wrapped adapter.
		return ((HeaderViewListAdapter) ((ListView) main.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter();
	}

	/** The list's row of the order with that title, filled into a reused row when one is given. */
	private View row(MainActivity main, String title, View reused) {
		// Fails the test if no listed order has that title.
		for (int i = 0; i < orders(main).getCount(); i++) {
			if (title.equals(((Order) orders(main).getItem(i)).getOrder_title())) {
				return orders(main).getView(i, reused, (ListView) main.findViewById(R.id.listview));
			}
		}
		throw new AssertionError("no row " + title);
	}

	private void filter(MainActivity main, int position) {
		click(main, R.id.header_right);
		// The filter options sit in the popup that the header button opens; idle() lets the new
		// query fill the list.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(position).performClick();
		idle();
	}

	/** The menu of the order's row as a swipe reveals it. */
	private void grabMenu(MainActivity main, String title) {
		// Clicks the menu view directly instead of swiping the row.
		row(main, title, null).findViewById(R.id.ll_menu).performClick();
		idle();
	}

	/** Swipes the row, taps its menu and answers 坚决完成任务. */
	private void grab(MainActivity main, String title) {
		grabMenu(main, title);
		// POSITIVE is the confirming button of the grab dialog.
		press(POSITIVE);
	}

	/** 接单人列表: 我愿意 on the first grabber. */
	private void acceptFromList(ShowReceiveUserListMsg list) {
		ListView rows = (ListView) list.findViewById(R.id.lv_receiver_data);
		// Builds the first receiver row and taps its accept button, then confirms the dialog.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_receiver).performClick();
		press(POSITIVE);
	}

	/** Confirms the app's own confirm dialog. */
}
