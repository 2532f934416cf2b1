/*
 * Walks the app from its launcher intent: open starts each named activity and prints its texts
 * through collect, then the inner loop idles the main looper until the app starts another
 * activity. The loop passes the pending intent and the current activity from one screen to the
 * next. It stops after 10 screens, or when 20 waits of 500 ms (10 s of app time) bring no new
 * start, and then save draws the last screen.
 */
package com.pelratro.qsb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): runs the manifest's launcher activity with the real application under Robolectric, follows each
 * screen the app opens itself, prints it with its visible texts and saves the last one to target/start.png. On the
 * first-run guide it taps through the pages as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// This is null when the manifest has no launcher activity, and then the loop body never
		// runs.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = null;
		for (int screens = 0; intent != null && screens < 10; screens++) {
			current = open(intent);
			// The intent is cleared so the inner loop waits for a fresh start; if none comes, the
			// outer loop ends here.
			intent = null;
			for (int waited = 0; intent == null && waited < 20; waited++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				// getNextStartedActivity removes the intent from the queue, so each start is
				// followed exactly once.
				intent = shadowOf(app).getNextStartedActivity();
				View guide = current.findViewById(R.id.llayout);
				// The guide is clicked only while nothing has been started yet, so no extra tap
				// lands after the app has moved on.
				if (intent == null && guide != null && guide.isShown()) {
					guide.performClick();
				}
			}
		}
		save(current);
	}

	private Activity open(Intent intent) throws Exception {
		// The intent must name an explicit component, and asSubclass throws ClassCastException if
		// the class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives create, start, resume and visible, so the views are attached before their
		// texts are read.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		System.out.println("screen: " + type.getSimpleName() + " " + texts);
		return activity;
	}

	private void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, so the recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// Measure must come before layout, and layout before draw; EXACTLY fixes the root at 480
		// by 800 px whatever it asks for.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The canvas is filled white first, so pixels the views leave undrawn come out white
		// rather than transparent.
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
