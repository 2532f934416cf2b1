package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import cn.bmob.v3.BmobServer;

import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.activity.BindingOrderActivity;
import com.pelratro.qsb.ui.activity.TimeOutActivity;

/**
 * Order jobs after the grab, two users on one device: time-out alarm, cancel, complete and pay, my orders, vouchers.
 */
public class OrderLifecycleTest extends AppTestCase {

	private static final String A = "13800000021", B = "13800000022", PSD = "secret";
	private static final long MINUTE = 60 * 1000L;

	private User poster, grabber;

	@Before
	public void twoUsers() {
		poster = device(signUp(A, PSD), "device-a");
		grabber = device(signUp(B, PSD), "device-b");
	}

	// ---- J40: the time-out alarm

	@Test
	public void acceptedTaskRingsTheTimeOutAlarmThatOpensTheTask() {
		long start = System.currentTimeMillis();
		Order order = order(2, 0, start);
		push(grabber, "receiver_user", "receiver_order", order);
		loginAs(B, PSD);
		start(BindingOrderActivity.class, notified(2));
		ScheduledAlarm alarm = alarm();
		assertEquals(start / 1000 * 1000 + 30 * MINUTE, alarm.getTriggerAtMs());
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
		start(BindingOrderActivity.class, new Intent().putExtra("order", order(2, 1, start)));
		idle();
		assertEquals(start / 1000 * 1000 + 60 * MINUTE, alarm().getTriggerAtMs());
		start(BindingOrderActivity.class, new Intent().putExtra("order", order(2, 0, start - 40 * MINUTE)));
		idle();
		assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
	}

	// ---- helpers

	/** Binds the user to a device, as logging in there does. */
	private User device(User user, String installId) {
		User update = new User();
		update.setInstallId(installId);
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
		order.setJiangli_money(2.0);
		order.setOrder_state(state);
		order.setOrder_timeType(timeType);
		order.setUser(poster);
		if (state == 2 || state > 3) {
			order.setReceive_user(grabber);
		}
		order.setOrder_start_time(TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss", new Date(startMillis)));
		return save(order);
	}

	/** A push from A's device to that user, as the app's screens build it. */
	private void push(User to, String userKey, String orderKey, Order order) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(userKey, Arrays.asList(order.getUser()));
		map.put(orderKey, Arrays.asList(order));
		BmobServer.push(to.getObjectId(), GsonUtils.parseObject2Gson(map));
	}

	/** The screen that notification opens. */
	private Intent notified(int id) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull("no notification " + id, shadowOf(manager).getNotification(id));
		return shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	private ScheduledAlarm alarm() {
		ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		assertNotNull("no alarm", alarm);
		return alarm;
	}
}
