package com.pelratro.qsb.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Parses stored dates such as the user's birthday.
 */
public class DateUtil {

	public static final String dateFormatYMD = "yyyy-MM-dd";

	/** The date that text gives in the pattern, or null when it does not match. */
	public static Date getDateByFormat(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
