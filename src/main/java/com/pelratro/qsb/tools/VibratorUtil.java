package com.pelratro.qsb.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates the phone when an order's time runs out.
 */
public class VibratorUtil {

	public static void Vibrate(Activity activity, long milliseconds) {
		((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
	}
}
