package com.pelratro.qsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;

import java.util.List;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.listener.SaveListener;

import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.ui.activity.AccountManagementActivity;
import com.pelratro.qsb.ui.activity.ForgetPsdActivity;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.RegisterActivity;
import com.pelratro.qsb.ui.activity.ResetPasswordActivity;
import com.pelratro.qsb.ui.activity.SettingToolsActivity;
import com.pelratro.qsb.ui.activity.SwitchViewActivity;
import com.pelratro.qsb.ui.activity.UpdatePsdActivity;

/** Account jobs from the start: guide, register, log in, forgot password, change password, log out. */
public class AccountJobsTest extends AppTestCase {

	/**
	 * One number is enough for every test, because resetApp empties the server before each one and
	 * signing it up again cannot collide.
	 */
	private static final String PHONE = "13800000001";

	@Test
	public void guideStoresTheVersionAndOpensLogin() {
		SwitchViewActivity guide = start(SwitchViewActivity.class);
		// Taps the guide until it finishes, at most five times so the loop always ends;
		// LoginActivity must then be the next started screen.
		for (int i = 0; i < 5 && !guide.isFinishing(); i++) {
			click(guide, R.id.llayout);
		}
		nextStarted(LoginActivity.class);
		// The guide must have stored the current version code under "my.first"; the default 0
		// stands for a key that was never written.
		assertEquals(CommonUtils.getAppVersionCode(app),
				app.getSharedPreferences("my.switchview", Context.MODE_PRIVATE).getInt("my.first", 0));
	}

	@Test
	public void loggedInUserStartsAtMain() {
		signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		// Writing the version code here is what the guide itself does, so the splash sees the
		// guide as already shown and only the current user decides the next screen.
		app.getSharedPreferences("my.switchview", Context.MODE_PRIVATE).edit()
				.putInt("my.first", CommonUtils.getAppVersionCode(app)).commit();
		start(SplashActivity.class);
		// The splash moves on only once time passes on the main looper; after 1500 ms it must have
		// started MainActivity.
		idleFor(1500);
		nextStarted(MainActivity.class);
	}

	@Test
	public void registerCreatesTheUserAndOpensMain() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.tv_register);
		RegisterActivity register = follow(RegisterActivity.class);
		type(register, R.id.et_register_phone, PHONE);
		type(register, R.id.et_register_password, "secret");
		type(register, R.id.et_register_confirm, "secret");
		click(register, R.id.btn_register);
		nextStarted(MainActivity.class);
		// Registering from the login screen must also finish that screen.
		assertTrue(login.isFinishing());
		// Exactly one row for the number proves the sign-up was stored once, with the non-VIP
		// level and the new user made current.
		List<User> users = rows(User.class, "username", PHONE);
		assertEquals(1, users.size());
		assertEquals(BmobConstants.NO_VIP_LEVEL, users.get(0).getUser_level());
		assertEquals(PHONE, BmobUserManager.getInstance(app).getCurrentUserName());
	}

	@Test
	public void registerRefusesEmptyUnequalAndTakenNumbers() {
		// The number is taken up front, so the last attempt hits the duplicate check; the toasts
		// pin the order of checks: phone, password, match, then taken.
		signUp(PHONE, "secret");
		RegisterActivity register = start(RegisterActivity.class);
		click(register, R.id.btn_register);
		assertEquals("请输入手机号", toast());
		type(register, R.id.et_register_phone, PHONE);
		click(register, R.id.btn_register);
		assertEquals("请输入密码", toast());
		type(register, R.id.et_register_password, "secret");
		type(register, R.id.et_register_confirm, "other");
		click(register, R.id.btn_register);
		assertEquals("两次输入密码不一致", toast());
		type(register, R.id.et_register_confirm, "secret");
		click(register, R.id.btn_register);
		assertEquals("该手机号已注册", toast());
		// Still one row, so a refused registration adds nothing.
		assertEquals(1, rows(User.class, "username", PHONE).size());
	}

	@Test
	public void loginStoresTheNameBindsTheDeviceAndOpensMain() {
		signUp(PHONE, "secret");
		// Robolectric lets the test set the ANDROID_ID that the app reads and binds to the user at
		// login.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_uname, PHONE);
		type(login, R.id.et_login_upass, "secret");
		click(login, R.id.btn_login_submit);
		assertEquals("登录成功", toast());
		nextStarted(MainActivity.class);
		assertEquals(PHONE, app.getSharedPreferences("login_page", Context.MODE_PRIVATE).getString("username", null));
		// Only the name is remembered; no "psd" key may be written.
		assertFalse(app.getSharedPreferences("login_page", Context.MODE_PRIVATE).contains("psd"));
		assertEquals("device-1", rows(User.class, "username", PHONE).get(0).getANDROID_ID());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongPasswordAndAnotherDevice() {
		signUp(PHONE, "secret");
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.et_login_uname, "");
		type(login, R.id.et_login_upass, "");
		click(login, R.id.btn_login_submit);
		assertEquals(app.getString(R.string.login_username_null), toast());
		type(login, R.id.et_login_uname, PHONE);
		click(login, R.id.btn_login_submit);
		assertEquals(app.getString(R.string.login_password_null), toast());
		type(login, R.id.et_login_upass, "wrong");
		click(login, R.id.btn_login_submit);
		assertEquals("用户名或者密码错误。", toast());

		// A User holding only ANDROID_ID updates just that field of the stored row, as a login on
		// another phone would; the null listener is run by idle.
		User bound = new User();
		bound.setANDROID_ID("another-device");
		bound.update(app, rows(User.class, "username", PHONE).get(0).getObjectId(), null);
		idle();
		// The device differs from the bound one, so even the right password must be refused.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		type(login, R.id.et_login_upass, "secret");
		click(login, R.id.btn_login_submit);
		assertEquals("抱歉，不能在其他手机登陆", toast());
		// getNextStartedActivity pops a queue, so null means none of the refused attempts started
		// a screen.
		assertNull(shadowStarted());
		assertNull(BmobUserManager.getInstance(app).getCurrentUser()); // the next start is not let in
	}

	@Test
	public void forgotPasswordSetsANewOneThroughTheCloudFunction() {
		signUp(PHONE, "old-secret");
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.tv_forgotpassword);
		ForgetPsdActivity forget = follow(ForgetPsdActivity.class);
		type(forget, R.id.et_forget_phone, PHONE);
		click(forget, R.id.btn_forget_next);
		UpdatePsdActivity update = follow(UpdatePsdActivity.class);
		type(update, R.id.et_update_password, "new-secret");
		type(update, R.id.et_confirm_password, "other");
		click(update, R.id.btn_update);
		assertEquals("两次输入密码不一致", toast());
		type(update, R.id.et_confirm_password, "new-secret");
		click(update, R.id.btn_update);
		assertEquals("密码修改成功", toast());
		nextStarted(LoginActivity.class);
		assertTrue(logsIn(PHONE, "new-secret"));
		assertTrue(!logsIn(PHONE, "old-secret"));
	}

	@Test
	public void changePasswordFromTheSettings() {
		signUp(PHONE, "old-secret");
		loginAs(PHONE, "old-secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_set_tools);
		SettingToolsActivity tools = follow(SettingToolsActivity.class);
		click(tools, R.id.rl_accout_manage);
		AccountManagementActivity account = follow(AccountManagementActivity.class);
		click(account, R.id.rl_change_password);
		ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
		type(reset, R.id.et_old_psd, "wrong");
		type(reset, R.id.et_new_password, "new-secret");
		type(reset, R.id.et_sure_new_password, "new-secret");
		click(reset, R.id.circularbtn);
		// A wrong current password is only found once the confirm dialog is accepted, while a new
		// password equal to the old one is refused before any dialog, as the next step shows.
		press(POSITIVE);
		assertEquals("当前密码错误", toast());
		type(reset, R.id.et_old_psd, "new-secret");
		click(reset, R.id.circularbtn);
		assertEquals("新密码不能与旧密码一样", toast());
		type(reset, R.id.et_old_psd, "old-secret");
		click(reset, R.id.circularbtn);
		press(POSITIVE);
		assertEquals("修改成功", toast());
		assertTrue(logsIn(PHONE, "new-secret"));
	}

	@Test
	public void logoutEndsTheSession() {
		signUp(PHONE, "secret");
		loginAs(PHONE, "secret");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btn_set);
		click(main, R.id.ll_set_tools);
		SettingToolsActivity tools = follow(SettingToolsActivity.class);
		// exitStatusOf turns System.exit into an exception and hands back its status, so the test
		// survives to check the state after logout.
		assertEquals("logout ends the process", Integer.valueOf(0), exitStatusOf(() -> click(tools, R.id.rl_logout)));
		assertNull(BmobUserManager.getInstance(app).getCurrentUser());
		assertTrue(tools.isFinishing() && main.isFinishing());
	}

	/**
	 * Pops the next started intent without checking its class; null when none is queued.
	 */
	private android.content.Intent shadowStarted() {
		return org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
	}

	private boolean logsIn(String phone, String password) {
		// A one-element array lets the anonymous listener hand back its result.
		final boolean[] ok = new boolean[1];
		BmobUserManager.getInstance(app).login(phone, password, new SaveListener() {
			@Override
			public void onSuccess() {
				ok[0] = true;
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
		// The listener runs only when the main looper idles, so reading ok[0] before this would
		// always give false.
		idle();
		return ok[0];
	}
}
