package com.pelratro.qsb.tools;

/**
 * String checks used all over the app.
 */
public class StringUtils {

	/** True for null and for "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** True when both are null or both hold the same text. */
	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
