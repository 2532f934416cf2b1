package com.pelratro.qsb;

import android.content.Context;

import org.junit.Test;

import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.SwitchViewActivity;

/** The start through the real SplashActivity: the guide on a new install, Login once the guide was seen. */
public class StartTest extends AppTestCase {

	@Test
	public void newInstallOpensTheGuide() {
		start(SplashActivity.class);
		idleFor(1500);
		nextStarted(SwitchViewActivity.class);
	}

	@Test
	public void guideSeenOpensLogin() {
		app.getSharedPreferences("my.switchview", Context.MODE_PRIVATE).edit()
				.putInt("my.first", CommonUtils.getAppVersionCode(app)).commit();
		start(SplashActivity.class);
		idleFor(2500);
		nextStarted(LoginActivity.class);
	}
}
