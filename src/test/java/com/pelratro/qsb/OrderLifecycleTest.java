/*
 * Robolectric tests of order handling after a grab, with poster A and grabber B on one device: the
 * time-out alarm, cancelling with refunds, completing with payouts and rewards, my orders,
 * repaying an unpaid order, and vouchers. The @Before method clears a static
 * CompleteOrderLogicProcessing instance by reflection, then signs both users up and binds each to
 * a device install id through device(). order() saves an order of A with B as receiver from state
 * 2 on, and accepted() forges the accept push B would get. stored() reads an order back with its
 * user pointers filled, so assertions see the server's state.
 */
package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobServer;

import com.alipay.sdk.app.PayTask;
import com.pelratro.qsb.bean.DetailAccount;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.RewardLimitation;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.logic_processing.CancelOrderLogicProcessing;
import com.pelratro.qsb.logic_processing.CompleteOrderLogicProcessing;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.activity.BindingOrderActivity;
import com.pelratro.qsb.ui.activity.CancelOrderActivity;
import com.pelratro.qsb.ui.activity.CompleteListActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.MyOrderActivity;
import com.pelratro.qsb.ui.activity.MyVoucherActivity;
import com.pelratro.qsb.ui.activity.OrderFinishActivity;
import com.pelratro.qsb.ui.activity.OutTicketActivity;
import com.pelratro.qsb.ui.activity.PayActivity;
import com.pelratro.qsb.ui.activity.ShowOrderActivity;
import com.pelratro.qsb.ui.activity.TimeOutActivity;
import com.pelratro.qsb.ui.view.LoadingDialog;

/**
 * Order jobs after the grab, two users on one device: time-out alarm, cancel, complete and pay, my orders, vouchers.
 */
public class OrderLifecycleTest extends AppTestCase {

	private static final String A = "13800000021", B = "13800000022", PSD = "secret";
	/**
	 * One minute in milliseconds.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * Reassigned by device(), so a test can strip the grabber's install id partway through.
	 */
	private User poster, grabber;

	@Before
	public void twoUsers() throws Exception {
		Field single = CompleteOrderLogicProcessing.class.getDeclaredField("logicProcessing");
		single.setAccessible(true);
		single.set(null, null); // its sender-award switch outlives a run
		// device() sets the nick to the phone number from index 9 on, so A gets "21" and B gets
		// "22".
		poster = device(signUp(A, PSD), "device-a");
		grabber = device(signUp(B, PSD), "device-b");
	}

	// ---- the time-out alarm

	@Test
	public void acceptedTaskRingsTheTimeOutAlarmThatOpensTheTask() {
		long start = System.currentTimeMillis();
		Order order = order(2, 0, start);
		accepted(order);
		loginAs(B, PSD);
		// Opening the task screen from the accept notification is what schedules the alarm.
		start(BindingOrderActivity.class, notified(2, BindingOrderActivity.class));
		ScheduledAlarm alarm = alarm();
		// The start time is stored to the second, so the trigger is the start with its
		// milliseconds dropped, plus 30 minutes for time type 0.
		assertEquals(start / 1000 * 1000 + 30 * MINUTE, alarm.getTriggerAtMs());
		// Firing the alarm opens the time-out screen, which links back to the task.
		shadowOf(alarmManager()).fireAlarm(alarm);
		idle();
		TimeOutActivity timeOut = follow(TimeOutActivity.class);
		assertEquals("订单时间30分钟已到", text(timeOut, R.id.tv_content));
		click(timeOut, R.id.tv_select_order);
		assertEquals(order.getObjectId(),
				((Order) nextStarted(BindingOrderActivity.class).getSerializableExtra("order")).getObjectId());
	}

	@Test
	public void alarmTakesSixtyMinutesAndNoneIsSetOnceTheTimeIsUp() {
		long start = System.currentTimeMillis();
		loginAs(B, PSD);
		accepted(order(2, 1, start));
		start(BindingOrderActivity.class, notified(2, BindingOrderActivity.class));
		// Time type 1 gives a 60-minute limit.
		assertEquals(start / 1000 * 1000 + 60 * MINUTE, alarm().getTriggerAtMs());
		// A 30-minute order that started 40 minutes ago has no time left, so opening it adds no
		// alarm and only the first one stays scheduled.
		accepted(order(2, 0, start - 40 * MINUTE));
		start(BindingOrderActivity.class, notified(2, BindingOrderActivity.class));
		assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
	}

	// ---- cancel

	@Test
	public void posterCancelsAWaitingOrderWithARefundAndItLeavesMyOrders() {
		// State 1: waiting to be grabbed, so no receiver is set.
		Order order = order(1, 0, System.currentTimeMillis());
		ledger(poster, 100.0, 5.0);
		loginAs(A, PSD);
		MyOrderActivity myOrders = myOrders();
		ShowOrderActivity show = openRow(myOrders, 1);
		assertEquals("等待抢单", text(show, R.id.tv_order_state_info));
		click(show, R.id.order_btn_esc1);
		confirm();
		assertEquals("恭喜您，取消订单成功", dialogMessage());
		press(POSITIVE);
		assertTrue(show.isFinishing());
		assertEquals(6, stored(order).getOrder_state().intValue());
		DetailAccount refund = rows(DetailAccount.class, "return_money", true).get(0);
		assertEquals(poster.getObjectId(), refund.getUser().getObjectId());
		// The refund is the commission plus the principal, 20 + 10 = 30, and it raises the balance
		// from 100 to 130.
		assertEquals(30.0, refund.gettMoney(), 0.001);
		assertEquals(130.0, refund.gettMoneyCount(), 0.001);
		returnTo(myOrders, show);
		// After returning, the list is empty, so the cancelled order no longer shows there.
		assertEquals(0, listed(myOrders, R.id.lv_my_order_data));
	}

	@Test
	public void posterCancelsARunningOrderAfterItsTimeAndTheGrabberIsTold() {
		Order order = order(2, 0, System.currentTimeMillis() - 30 * MINUTE - 20000); // within the first minute after
		loginAs(A, PSD);
		ShowOrderActivity show = openRow(myOrders(), 1);
		assertEquals("任务执行中...", text(show, R.id.tv_order_state_info));
		click(show, R.id.order_btn_esc);
		confirm();
		assertEquals("恭喜您，取消订单成功", dialogMessage());
		assertEquals(6, stored(order).getOrder_state().intValue());
		// No earlier ledger row exists here, so the balance after the refund is 0 + 30.
		assertEquals(30.0, rows(DetailAccount.class, "return_money", true).get(0).gettMoneyCount(), 0.001);
		loginAs(B, PSD);
		// Cancelling a running order sends B a notification with id 2 that opens the cancel
		// notice.
		CancelOrderActivity cancelled = start(CancelOrderActivity.class, notified(2, CancelOrderActivity.class));
		click(cancelled, R.id.btn_show_order);
		Order shown = (Order) nextStarted(BindingOrderActivity.class).getSerializableExtra("order");
		assertEquals(order.getObjectId(), shown.getObjectId());
		assertEquals(poster.getNick(), shown.getUser().getNick()); // the task screen shows its poster
	}

	@Test
	public void runningOrderCancelsOnlyAfterItsThirtyOrSixtyMinutes() {
		long now = System.currentTimeMillis();
		// 10.5 of 30 minutes have passed, leaving 19.5, which is shown as 19 whole minutes.
		click(showOrder(order(2, 0, now - 10 * MINUTE - 30000)), R.id.order_btn_esc);
		assertEquals("19分钟之后才能取消订单", toast());
		// 40.5 of the 60 minutes of time type 1 have passed, again leaving 19 whole minutes.
		click(showOrder(order(2, 1, now - 40 * MINUTE - 30000)), R.id.order_btn_esc);
		assertEquals("19分钟之后才能取消订单", toast());
		// Under a minute left is shown in seconds.
		click(showOrder(order(2, 0, now - 29 * MINUTE - 30000)), R.id.order_btn_esc);
		assertTrue(toast(), toast().matches("\\d+秒之后才能取消订单"));
		// None of the refused cancels wrote a refund.
		assertEquals(0, rows(DetailAccount.class, "return_money", true).size());
	}

	@Test
	public void cancelRefusesOtherStatesAndRefundsWhenTheGrabberHasNoDevice() {
		ShowOrderActivity show = showOrder(order(1, 0, System.currentTimeMillis()));
		// Calls the cancel logic directly with a completed order (state 4), which it refuses with
		// a dialog.
		CancelOrderLogicProcessing.getInstance().cancelOrderLogicProcessing(show, stored(order(4, 0, 0)), new LoadingDialog(show));
		idle();
		assertEquals("抱歉! 取消失败，订单状态非待取消状态", dialogMessage());
		click(show, R.id.order_btn_esc1);
		confirm();
		assertEquals("恭喜您，取消订单成功", dialogMessage());
		// An empty install id stands for a grabber with no device.
		grabber = device(grabber, "");
		click(showOrder(order(2, 0, System.currentTimeMillis() - 31 * MINUTE)), R.id.order_btn_esc);
		confirm();
		// 31 minutes past a 30-minute limit, the cancel is allowed, but with no device the grabber
		// cannot be told, so a warning is shown first.
		assertEquals("您的信息异常，请重新登录刷新数据", dialogMessage());
		press(POSITIVE); // the order is cancelled by now, so its refund follows
		assertEquals("恭喜您，取消订单成功", dialogMessage());
		// One refund from the waiting order and one from this running one.
		assertEquals(2, rows(DetailAccount.class, "return_money", true).size());
		loginAs(B, PSD);
		// The grabber without a device got no cancel notification.
		assertNull(notifications().getNotification(2));
	}

	// ---- complete and pay

	@Test
	public void posterCompletesARunningOrderAndTheGrabberIsPaid() {
		Order order = order(2, 0, System.currentTimeMillis() - 10 * MINUTE);
		ledger(poster, 100.0, 5.0);
		ledger(grabber, 50.0, 1.0);
		loginAs(A, PSD);
		ShowOrderActivity show = openRow(myOrders(), 1);
		click(show, R.id.order_btn_complete);
		confirm();
		// The poster's reward is the order's jiangli_money of 3.0.
		assertEquals("系统奖励给您3.0牵手币", dialogMessage());
		Order done = stored(order);
		assertEquals(4, done.getOrder_state().intValue());
		assertTrue(done.isIs_collect_ok());
		DetailAccount reward = rows(DetailAccount.class, "release_order_jl", true).get(0);
		assertEquals(poster.getObjectId(), reward.getUser().getObjectId());
		assertEquals(3.0, reward.gettIntegral(), 0.001);
		// The 牵手币 go from 5 to 8, while the money balance stays at 100.
		assertEquals(8.0, reward.gettIntegralCount(), 0.001);
		assertEquals(100.0, reward.gettMoneyCount(), 0.001);
		DetailAccount income = rows(DetailAccount.class, "income", true).get(0);
		assertEquals(grabber.getObjectId(), income.getUser().getObjectId());
		// The grabber's income is the principal plus the commission less 20 percent: 10 + 20 × 0.8
		// = 26, which raises 50 to 76.
		assertEquals(26.0, income.gettMoney(), 0.001);
		assertEquals(76.0, income.gettMoneyCount(), 0.001);
		assertEquals(2.0, income.gettIntegral(), 0.001);
		assertTrue(income.isReceive_order_jl());

		loginAs(B, PSD);
		// Logging in as B delivers the payment push, which opens the receipt screen.
		OutTicketActivity ticket = follow(OutTicketActivity.class);
		assertEquals("收款成功", toast());
		assertEquals("收款消费：", text(ticket, R.id.tv_total_commission));
		// The tip is the 20 commission less 20 percent, which is 16.
		assertEquals("小费:16元(已扣除%20服务费)", text(ticket, R.id.tv_total_commission2));
		assertEquals("2.0牵手币", text(ticket, R.id.tv_total_jiangli));
		assertEquals(76.0, rows(User.class, "username", B).get(0).getBalance(), 0.001);
	}

	@Test
	public void completedOrdersOpenTheirDetailsAndDeleteOnLongPress() {
		Order order = order(4, 0, System.currentTimeMillis());
		// A running order, which must not appear among the completed ones.
		order(2, 0, System.currentTimeMillis());
		loginAs(B, PSD);
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_shout);
		click(main, R.id.ll_complete_order);
		CompleteListActivity list = follow(CompleteListActivity.class);
		assertEquals(1, listed(list, R.id.lv_complete_data));
		tapRow(list, R.id.lv_complete_data, 1);
		OrderFinishActivity finish = follow(OrderFinishActivity.class);
		// The amount shown is the order's commission of 20.
		assertEquals("20元", text(finish, R.id.orderfinish_tv_order_input_money));
		assertEquals(app.getString(R.string.jiedan_jiangli), text(finish, R.id.tv_jiangli));
		ListView rows = (ListView) list.findViewById(R.id.lv_complete_data);
		// Long-press on the first data row (index 1, after the header) asks to delete it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
		confirm();
		assertEquals("删除成功", toast());
		// Deleting sets state 10, and the order leaves the list.
		assertEquals(10, stored(order).getOrder_state().intValue());
		assertEquals(0, listed(list, R.id.lv_complete_data));
	}

	@Test
	public void completeRefusesOtherStatesAndAGrabberWithoutDevice() {
		ShowOrderActivity show = showOrder(order(1, 0, System.currentTimeMillis()));
		// The complete logic refuses a cancelled order (state 6).
		CompleteOrderLogicProcessing.getInstance().complateOrderLogicProcessing(show, stored(order(6, 0, 0)), new LoadingDialog(show));
		idle();
		assertEquals("抱歉! 完成失败，订单状态非待完成状态", dialogMessage());
		grabber = device(grabber, "");
		click(showOrder(order(2, 0, System.currentTimeMillis())), R.id.order_btn_complete);
		confirm();
		// Completing needs the grabber's install id; without it the app shows a dialog and stops.
		assertEquals("数据异常，对方信息不完整", dialogMessage());
		loginAs(B, PSD);
		// The grabber is never sent to the receipt screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withTheRewardsOffOnlyTheGrabberGetsARowAndOrderFinishShowsTheReward() {
		RewardLimitation limitation = rows(RewardLimitation.class, new BmobQuery<RewardLimitation>()).get(0);
		limitation.setB_SenderAward(false);
		limitation.setB_RecipientAward(false);
		// Writes both award flags off to the stored reward rules before completing.
		limitation.update(app, null);
		idle();
		Order running = order(2, 0, System.currentTimeMillis());
		click(showOrder(running), R.id.order_btn_complete);
		confirm();
		// With the sender award off, the poster gets no reward row, so the grabber's income is the
		// order's only ledger row.
		assertEquals(1, rows(DetailAccount.class, "order", running.getObjectId()).size());
		DetailAccount income = rows(DetailAccount.class, "income", true).get(0);
		assertEquals(grabber.getObjectId(), income.getUser().getObjectId());
		assertEquals(0.0, income.gettIntegral(), 0.001);
		// The income with no earlier balance is 0 + 26.
		assertEquals(26.0, income.gettMoneyCount(), 0.001);
		loginAs(B, PSD);
		OrderFinishActivity finish = start(OrderFinishActivity.class, new Intent().putExtra("finish_order", stored(running)));
		// The finish screen still shows 2.0 牵手币, whatever the award flags.
		assertEquals("(2.0个牵手币)", text(finish, R.id.orderfinish_tv_jiangli));
	}

	// ---- my orders

	@Test
	public void myOrdersListTheOpenOnesAndACancelledOneDeletesWithItsRow() {
		order(4, 0, System.currentTimeMillis());
		order(1, 0, System.currentTimeMillis());
		Order cancelled = order(6, 0, System.currentTimeMillis());
		loginAs(A, PSD);
		MyOrderActivity myOrders = myOrders();
		// Of the completed, waiting and cancelled orders, only the last two are listed.
		assertEquals(2, listed(myOrders, R.id.lv_my_order_data));
		ShowOrderActivity show = openRow(myOrders, 1);
		// Row 1 is the cancelled order; on it the esc1 button deletes instead of cancelling.
		assertEquals("订单已经取消", text(show, R.id.tv_order_state_info));
		click(show, R.id.order_btn_esc1);
		confirm();
		assertEquals("删除成功", toast());
		assertEquals(10, stored(cancelled).getOrder_state().intValue());
		returnTo(myOrders, show);
		assertEquals(1, listed(myOrders, R.id.lv_my_order_data));
	}

	@Test
	public void unpaidOrderPaysFromMyOrdersAndComingBackUnpaidSaysSo() {
		Order order = order(3, 0, System.currentTimeMillis());
		// A ledger row flagged pay_error, like the one an unpaid post leaves, which a successful
		// payment must clear.
		DetailAccount placeholder = new DetailAccount();
		placeholder.setUser(poster);
		placeholder.setOrder(order);
		placeholder.settMoney(30.0);
		placeholder.setPay_error(true);
		save(placeholder);
		loginAs(A, PSD);
		ShowOrderActivity show = openRow(myOrders(), 1);
		assertEquals("订单未付款", text(show, R.id.tv_order_state_info));
		click(show, R.id.order_btn_esc1);
		Intent paying = nextStarted(PayActivity.class);
		// A repayment from the order screen opens the pay screen with a count of -3.
		assertEquals(-3, paying.getIntExtra("count", 0));
		PayActivity pay = start(PayActivity.class, paying);
		click(pay, R.id.btn_pay);
		assertEquals("支付未完成", toast());
		returnTo(show, pay);
		assertEquals("订单未支付，发布失败", toast());
		// Coming back unpaid leaves the order in state 3.
		assertEquals(3, stored(order).getOrder_state().intValue());

		PayTask.setPaid(true);
		click(show, R.id.order_btn_esc1);
		pay = follow(PayActivity.class);
		click(pay, R.id.btn_pay);
		assertEquals("付款成功", toast());
		returnTo(show, pay);
		assertTrue(show.isFinishing()); // no second 付款 for the paid order
		// The order screen closes with state 1 in its result, so the list can update the row.
		assertEquals(1, shadowOf(show).getResultIntent().getIntExtra("state", 0));
		assertEquals(1, stored(order).getOrder_state().intValue());
		assertFalse(rows(DetailAccount.class, "order", order.getObjectId()).get(0).isPay_error());
	}

	// ---- vouchers

	@Test
	public void vouchersListTheGrabbersStateTwelveOrdersAndOpenTheirDetails() {
		// State 12 marks a voucher; since 12 > 3, B is set as its receiver.
		Order voucher = order(12, 0, System.currentTimeMillis());
		order(4, 0, System.currentTimeMillis());
		loginAs(B, PSD);
		CustomApplication.getInstance().getSpUtil().setDaiJinJuanMark(true);
		MyVoucherActivity vouchers = start(MyVoucherActivity.class);
		// Opening the voucher screen clears the voucher mark.
		assertFalse(CustomApplication.getInstance().getSpUtil().getDaiJinJuanMark());
		assertEquals(1, listed(vouchers, R.id.lv_complete_data));
		tapRow(vouchers, R.id.lv_complete_data, 1);
		OrderFinishActivity finish = follow(OrderFinishActivity.class);
		assertEquals(voucher.getOrder_description(), text(finish, R.id.orderfinish_tv_details));
		assertEquals("20元", text(finish, R.id.orderfinish_tv_order_input_money));
		for (int i = 0; i < 10; i++) {
			order(12, 0, System.currentTimeMillis());
		}
		assertEquals(11, listed(start(MyVoucherActivity.class), R.id.lv_complete_data)); // more than a query's default 10
	}

	// ---- helpers

	/** Binds the user to a device, as logging in there does. */
	private User device(User user, String installId) {
		// A fresh User carrying only the changed fields is sent to the server; the same values are
		// then copied onto the given object so it matches the server.
		User update = new User();
		update.setInstallId(installId);
		// The phone number from index 9 on: "13800000021" gives "21".
		update.setNick(user.getUsername().substring(9));
		update.setUser_sex(1);
		update.update(app, user.getObjectId(), null);
		idle();
		user.setInstallId(installId);
		user.setNick(update.getNick());
		user.setUser_sex(1);
		return user;
	}

	/** A's order in that state, with B as its grabber from state 2 on, started at that time. */
	private Order order(int state, int timeType, long startMillis) {
		Order order = new Order();
		order.setOrder_title("取快递");
		order.setOrder_description("帮我取一个快递");
		order.setOrder_address("北门");
		order.setOrder_type(1);
		order.setOrder_commission(20.0);
		order.setOrder_benjin(10.0);
		order.setJiangli_money(3.0);
		order.setOrder_state(state);
		order.setOrder_timeType(timeType);
		order.setUser(poster);
		// States 2 and above 3 get B as receiver; 1 (waiting) and 3 (unpaid) have none.
		if (state == 2 || state > 3) {
			order.setReceive_user(grabber);
		}
		// Stored as text to the second, so the alarm and countdown tests round the start down to
		// whole seconds.
		order.setOrder_start_time(TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss", new Date(startMillis)));
		return save(order);
	}

	/** A's accept push to B, as ShowOrderActivity builds it. */
	private void accepted(Order order) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Each key holds a one-element list, in the form the task screen reads from the push.
		map.put("receiver_user", Arrays.asList(order.getUser()));
		map.put("receiver_order", Arrays.asList(order));
		// Sent to B's objectId, so it arrives when B is the logged-in user.
		BmobServer.push(grabber.getObjectId(), GsonUtils.parseObject2Gson(map));
		idle();
	}

	/** A ledger row that leaves the user with that balance and those 牵手币. */
	private void ledger(User user, double money, double integral) {
		// Only the running totals are set, and the code under test reads them as the user's
		// current balance.
		DetailAccount account = new DetailAccount();
		account.setUser(user);
		account.settMoneyCount(money);
		account.settIntegralCount(integral);
		save(account);
	}

	/** The order as the server holds it now. */
	private Order stored(Order order) {
		BmobQuery<Order> query = new BmobQuery<Order>();
		query.addWhereEqualTo("objectId", order.getObjectId());
		// Includes the poster and receiver pointers so that their fields come back filled in.
		query.include("user,receive_user");
		return rows(Order.class, query).get(0);
	}

	/** 我的订单 from Main's order tab. */
	private MyOrderActivity myOrders() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_shout);
		click(main, R.id.ll_see_my_order);
		return follow(MyOrderActivity.class);
	}

	/** Opens that row of 我的订单 (row 0 is the list's header). */
	private ShowOrderActivity openRow(MyOrderActivity myOrders, int row) {
		tapRow(myOrders, R.id.lv_my_order_data, row);
		return follow(ShowOrderActivity.class);
	}

	/** The order screen as 我的订单 opens it. */
	private ShowOrderActivity showOrder(Order order) {
		// Logs in as A first, because only the poster uses this screen.
		loginAs(A, PSD);
		// The same extras the my orders list passes: the stored order, its list position and its
		// receiver.
		return start(ShowOrderActivity.class, new Intent().putExtra("order", stored(order)).putExtra("position", 0)
				.putExtra("receive_user", order.getReceive_user()));
	}

	private void tapRow(Activity activity, int listId, int row) {
		ListView list = (ListView) activity.findViewById(listId);
		// Builds the list's child views so that a click at a given position reaches a real row.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		idle();
	}

	/** The rows a list shows, less its header and footer. */
	private int listed(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		// Adapter count minus header and footer views, so an empty list gives 0.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private ScheduledAlarm alarm() {
		// The earliest alarm still scheduled; the test fails if there is none.
		ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		assertNotNull("no alarm", alarm);
		return alarm;
	}
}
