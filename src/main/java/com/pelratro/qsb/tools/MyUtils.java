package com.pelratro.qsb.tools;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import cn.bmob.im.bean.BmobChatUser;

import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;

/**
 * Money rounding, ages, display names, click guard and status-bar notices.
 */
public class MyUtils {

	/** Clicks closer together than this are taken as one. */
	private static final long CLICK_GAP = 500;
	// Starts one gap back, so the first click always passes.
	private static long lastClickTime = -CLICK_GAP;

	/** Rounds half up to 2 decimals (money and 牵手币). */
	public static Double get2Double(double value) {
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** Full years since birthday, or -1 when the birthday lies in the future. */
	public static int getAge(Date birthday) {
		Calendar now = Calendar.getInstance();
		if (now.getTime().before(birthday)) {
			return -1;
		}
		Calendar born = Calendar.getInstance();
		born.setTime(birthday);
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/** The remark that the current user gave this user, else the user's own nick. */
	public static String getNick(Context context, BmobChatUser user, String currentUserObjectId) {
		String note = CustomApplication.getInstance().getSpUtil()
				.getContactsNoteBean(user.getUsername(), currentUserObjectId).getContact_notename();
		return StringUtils.isEmpty(note) ? user.getNick() : note;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** True when the click may go on: the last one that passed is at least CLICK_GAP ago. */
	public static synchronized boolean isClickAllowed() {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClickTime < CLICK_GAP) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	/**
	 * Posts a status-bar notice under notifyId (a later one with the same id replaces it) that
	 * opens target with extras, sounding and vibrating as the user's settings allow.
	 */
	public static void notifyView(String tickerText, String contentTitle, Class<?> target, Bundle extras,
			int notifyId, Context context) {
		Intent intent = new Intent(context, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			intent.putExtras(extras);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		SharePreferenceUtil settings = CustomApplication.getInstance().getSpUtil();
		int defaults = (settings.isAllowVoice() ? Notification.DEFAULT_SOUND : 0)
				| (settings.isAllowVibrate() ? Notification.DEFAULT_VIBRATE : 0);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.icon1)
				.setTicker(tickerText).setContentTitle(contentTitle).setContentText(tickerText)
				.setContentIntent(pendingIntent).setAutoCancel(true).setDefaults(defaults).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId,
				notification);
	}
}
