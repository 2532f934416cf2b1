package com.pelratro.qsb.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the backend gives them ("yyyy-MM-dd HH:mm:ss") and as the screens show them.
 */
public class TimeUtil {

	private static final String DAY = "yyyy-MM-dd";
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long ONE_DAY = 24 * HOUR;

	/** The date that text gives in the pattern, or null when it does not match. */
	public static Date stringToDate(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String getCurrentTime(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Milliseconds of the date that text gives, 0 when it does not match. */
	public static long stringToLong(String text, String pattern) {
		Date date = stringToDate(text, pattern);
		return date == null ? 0 : date.getTime();
	}

	public static long dateToLong(Date date) {
		return date.getTime();
	}

	/** How long ago a time in milliseconds was: 刚刚, N分钟前, N小时前, N天前, else the day. */
	public static String getDescriptionTimeFromTimestamp(long timestamp) {
		long ago = System.currentTimeMillis() - timestamp;
		if (ago < MINUTE) {
			return "刚刚";
		} else if (ago < HOUR) {
			return ago / MINUTE + "分钟前";
		} else if (ago < ONE_DAY) {
			return ago / HOUR + "小时前";
		} else if (ago < 30 * ONE_DAY) {
			return ago / ONE_DAY + "天前";
		}
		return new SimpleDateFormat(DAY).format(new Date(timestamp));
	}

	/** Now less 24 hours, as "yyyy-MM-dd HH:mm:ss". */
	public static String ADayAgo() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ONE_DAY));
	}

	/** Whole days from the day of start to the day of end; both begin with "yyyy-MM-dd", a missing one is unparseable. */
	public static long getDateSpace(String start, String end) throws ParseException {
		if (start == null || end == null) {
			throw new ParseException("no date", 0);
		}
		SimpleDateFormat format = new SimpleDateFormat(DAY);
		// Read as UTC days, so every day is 24 hours long.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return (format.parse(end).getTime() - format.parse(start).getTime()) / ONE_DAY;
	}

	/** Whether date falls on the day that day ("yyyy-MM-dd", maybe with a time after it) names. */
	public static boolean isSameDay(Date date, String day) {
		return day.startsWith(new SimpleDateFormat(DAY).format(date));
	}

	/** Whether date falls in the month that month ("yyyy-MM") names. */
	public static boolean isSameMonth(Date date, String month) {
		return month.startsWith(new SimpleDateFormat("yyyy-MM").format(date));
	}
}
