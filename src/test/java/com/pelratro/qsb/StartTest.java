/*
 * Starts SplashActivity under Robolectric and checks which activity it opens, first with nothing
 * stored and then with the current version code stored under my.first. The long test signs up,
 * taps the guide until some activity is started, then types and submits the login. On MainActivity
 * it touches each tab, and touchOpens checks that every listed row opens a screen that its
 * header_left closes. Every tap goes through touch(View), which sends real down and up events to
 * the control's visible centre and fails when the control cannot be reached that way.
 */
package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.ui.activity.AddFriendActivity;
import com.pelratro.qsb.ui.activity.ForgetPsdActivity;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.RegisterActivity;
import com.pelratro.qsb.ui.activity.SendWeiboActivity;
import com.pelratro.qsb.ui.activity.SwitchViewActivity;

/**
 * The start through the real SplashActivity: the guide on a new install, Login once the guide was seen, and the walk
 * from the start by touch on a phone of 360 by 740 dp.
 */
public class StartTest extends AppTestCase {

	@Test
	public void newInstallOpensTheGuide() {
		start(SplashActivity.class);
		idleFor(1500);
		nextStarted(SwitchViewActivity.class);
	}

	@Test
	public void guideSeenOpensLogin() {
		// commit writes synchronously, so the value is stored before SplashActivity is created.
		app.getSharedPreferences("my.switchview", Context.MODE_PRIVATE).edit()
				.putInt("my.first", CommonUtils.getAppVersionCode(app)).commit();
		start(SplashActivity.class);
		idleFor(2500);
		nextStarted(LoginActivity.class);
	}

	@Test
	@Config(qualifiers = "w360dp-h740dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyWayInIsReachedByTouchOnAPhone() {
		signUp("13800000001", "secret");
		start(SplashActivity.class);
		idleFor(1500);
		SwitchViewActivity guide = follow(SwitchViewActivity.class);
		// peekNextStartedActivity leaves the intent queued, so follow can still take it; the loop
		// stops at the first start or after 10 taps.
		for (int page = 0; page < 10 && shadowOf(app).peekNextStartedActivity() == null; page++) {
			touch(guide, R.id.llayout);
			idleFor(1000);
		}
		LoginActivity login = follow(LoginActivity.class);
		touchOpens(login, R.id.tv_register, RegisterActivity.class);
		touchOpens(login, R.id.tv_forgotpassword, ForgetPsdActivity.class);
		touch(login, R.id.et_login_uname);
		type(login, R.id.et_login_uname, "13800000001");
		touch(login, R.id.et_login_upass);
		type(login, R.id.et_login_upass, "secret");
		touch(login, R.id.btn_login_submit);
		MainActivity main = follow(MainActivity.class);
		touch(main, R.id.tv_switchsjb);
		touch(main, R.id.tv_switchbgb);
		touch(main, R.id.header_right);
		// header_right shows a popup, so the row is looked up in the latest popup's content view,
		// and touch then uses that popup's own root.
		touch(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.position_d));
		touch(main, R.id.btn_shout);
		for (int row : new int[] { R.id.ll_release_orders, R.id.ll_release_muster, R.id.ll_see_my_order,
				R.id.ll_has_master, R.id.ll_receiver_order, R.id.ll_complete_order, R.id.ll_receive_list }) {
			// A null type accepts whatever activity the row starts; only the open-then-close cycle
			// is checked.
			touchOpens(main, row, null);
		}
		touch(main, R.id.btn_quick);
		touch(main, R.id.header_right);
		touch(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_send_wenzi));
		follow(SendWeiboActivity.class);
		touch(main, R.id.btn_contract);
		touchOpens(main, R.id.header_right, AddFriendActivity.class);
		for (int row : new int[] { R.id.layout_new, R.id.layout_near, R.id.layout_recent_msg }) {
			touchOpens(main, row, null);
		}
		touch(main, R.id.btn_set);
		for (int row : new int[] { R.id.ll_set_info, R.id.ll_my_money, R.id.ll_exchange_money, R.id.ll_integral_mall,
				R.id.ll_system_msg, R.id.ll_ranking_list, R.id.ll_set_tools }) {
			touchOpens(main, row, null);
		}
		touch(main, R.id.btn_first);
		assertTrue(main.findViewById(R.id.first_fragment_title).isShown());
	}

	/** Touches the control, opens the screen it starts (of that class where one is given) and touches its back button. */
	private void touchOpens(Activity activity, int id, Class<? extends Activity> type) {
		touch(activity, id);
		// This throws NullPointerException, failing the test, when the touch starts nothing.
		String started = shadowOf(app).peekNextStartedActivity().getComponent().getClassName();
		Class<? extends Activity> opened = classOf(started);
		// With a null type this compares opened with itself and always passes.
		assertEquals(type == null ? opened : type, opened);
		Activity screen = follow(opened);
		touch(screen, R.id.header_left);
		// isFinishing turns true once the back button's handler calls finish on the screen.
		assertTrue(started + " stays open", screen.isFinishing());
	}

	private Class<? extends Activity> classOf(String name) {
		try {
			return Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			// The checked exception is wrapped so that an unknown class fails the test without a
			// throws clause.
			throw new AssertionError(e);
		}
	}

	private void touch(Activity activity, int id) {
		touch(activity.findViewById(id));
	}

	/**
	 * Touches the middle of the control's shown part as a finger would, which must then reach it: it is not 0 px, it
	 * shows on the screen and nothing covers it.
	 */
	private void touch(View control) {
		// getResourceEntryName throws Resources.NotFoundException for a control without an id.
		String name = control.getResources().getResourceEntryName(control.getId());
		View window = control.getRootView();
		Rect shown = new Rect();
		assertTrue(name + " is 0 px", control.getWidth() > 0 && control.getHeight() > 0);
		// getGlobalVisibleRect fills shown with the control's part inside the window and returns
		// false when none of it is there.
		assertTrue(name + " is off the screen", control.getGlobalVisibleRect(shown) && window.getWidth() <= 360
				&& window.getHeight() <= 740);
		long now = SystemClock.uptimeMillis();
		// The event enters at the root and goes through normal dispatch, so a view that covers the
		// control and takes the event leaves it unpressed.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.exactCenterX(),
				shown.exactCenterY(), 0));
		// Idling 200 ms covers the tap-timeout delay that View uses before it shows the press
		// inside scrolling containers.
		idleFor(200);
		assertTrue(name + " is not reached by a touch", control.isPressed());
		// The down time and event time are 200 ms apart, matching the idle, which keeps the
		// gesture under the long-press timeout so it counts as a click.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, shown.exactCenterX(),
				shown.exactCenterY(), 0));
		// View posts performClick on ACTION_UP, so the looper must run before the click's effects
		// can be checked.
		idle();
	}
}
