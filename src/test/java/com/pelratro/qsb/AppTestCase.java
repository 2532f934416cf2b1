package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobServer;
import cn.bmob.v3.ServerRows;
import cn.bmob.v3.listener.SaveListener;

import com.alipay.sdk.app.PayTask;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.receiver.MyMessageReceiver;
import com.pelratro.qsb.tools.MyUtils;

/**
 * Base of the job tests: a fresh Bmob stand-in and app state per test, users, the looper, screens, toasts, dialogs
 * and location fixes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected Application app;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BmobServer.bind(app);
		BmobServer.reset();
		CustomApplication.reveive_user_list.clear();
		CustomApplication.pass_user_list.clear();
		CustomApplication.lastPoint = null;
		CustomApplication.lastAddress = "";
		CustomApplication.rewardLimitation = null;
		CustomApplication.authentication = null;
		CustomApplication.balance = null;
		CustomApplication.order_type = null;
		MyMessageReceiver.ehList.clear();
		PayTask.setPaid(false);
		// The host has no media decoder: the app's sounds get an empty clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// The double-tap guard keeps its last tap across tests, while the clock starts anew in each.
		Field lastClick = MyUtils.class.getDeclaredField("lastClickTime");
		lastClick.setAccessible(true);
		lastClick.setLong(null, -1000);
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Runs what is due on the main looper. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets that much time pass on the main looper. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Signs a user up on the server as RegisterActivity does (which makes it current), then logs it out again. */
	protected User signUp(String phone, String password) {
		User user = new User();
		user.setUsername(phone);
		user.setPassword(password);
		user.setUser_level(BmobConstants.NO_VIP_LEVEL);
		user.setUser_sex(0);
		final boolean[] done = new boolean[1];
		user.signUp(app, new SaveListener() {
			@Override
			public void onSuccess() {
				done[0] = true;
			}

			@Override
			public void onFailure(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		idle();
		assertEquals(true, done[0]);
		User saved = BmobUserManager.getInstance(app).getCurrentUser(User.class);
		BmobUserManager.getInstance(app).logout();
		return saved;
	}

	/** Saves a row on the server at once, as another device or the operators would have. */
	protected <T extends BmobObject> T save(T object) {
		object.save(app, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		idle();
		return object;
	}

	/** Makes that user current, as a log-in does, and delivers its waiting pushes. */
	protected User loginAs(String phone, String password) {
		BmobUserManager.getInstance(app).login(phone, password, new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		idle();
		return BmobUserManager.getInstance(app).getCurrentUser(User.class);
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app, type));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
		idle();
		return activity;
	}

	/** The next screen the app started, which must be of that class, now opened. */
	protected <T extends Activity> T follow(Class<T> type) {
		Intent intent = nextStarted(type);
		return start(type, intent);
	}

	/** The next screen the app started, which must be of that class. */
	protected Intent nextStarted(Class<? extends Activity> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no screen started, expected " + type.getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses a button of the latest alert dialog. */
	protected void press(int whichButton) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(whichButton).performClick();
		idle();
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Reads rows of the server at once. */
	protected <T> List<T> rows(Class<T> type, BmobQuery<T> query) {
		query.setLimit(1000);
		return ServerRows.find(type, query);
	}

	protected <T> List<T> rows(Class<T> type, String key, Object value) {
		BmobQuery<T> query = new BmobQuery<T>();
		query.addWhereEqualTo(key, value);
		return rows(type, query);
	}

	/** The server's stored row, to change what no screen can (a date, a switch of the operators). */
	protected JsonObject stored(String table, String objectId) {
		return ServerRows.row(table, objectId);
	}

	/** Moves a stored row's creation that many hours back, as if it had been saved then. */
	protected void backdate(BmobObject object, long hours) {
		stored(object.getClass().getSimpleName(), object.getObjectId()).addProperty("createdAt",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - hours * 3600000L)));
	}

	/** Presses 确定 on the latest confirm box (NiftyDialogBuilder). */
	protected void confirm() {
		latestDialog().findViewById(R.id.nifty_dialog_confirm).performClick();
		idle();
	}

	/** The title and the message of the latest alert dialog. */
	protected String dialogTitle() {
		return String.valueOf(shadowOf((AlertDialog) latestDialog()).getTitle());
	}

	protected String dialogMessage() {
		return String.valueOf(shadowOf((AlertDialog) latestDialog()).getMessage());
	}

	/** Hands the result of a finished screen back to the screen that started it for a result. */
	protected void returnTo(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	protected ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** What notification id opens, which must be a screen of that class. */
	protected Intent notified(int id, Class<? extends Activity> screen) {
		Notification notification = notifications().getNotification(id);
		assertNotNull("no notification " + id, notification);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Runs a step that ends the process (CustomApplication.exit): System.exit throws instead, so the test's JVM
	 * lives on. Gives the exit status, or null when the step did not exit.
	 */
	protected Integer exitStatusOf(Runnable step) {
		final Integer[] status = new Integer[1];
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			step.run();
		} catch (SecurityException exited) {
			if (status[0] == null) {
				throw exited;
			}
		} finally {
			System.setSecurityManager(previous);
		}
		return status[0];
	}

	/** A network fix at that point, as the location provider would report it. */
	protected void feedLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();
	}

	protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
	protected static final int NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
}
