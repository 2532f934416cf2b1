package com.pelratro.qsb.tools;

import java.util.Comparator;

import com.pelratro.qsb.bean.User;

/**
 * Orders contacts by their index letter A–Z, with "#" (no letter) last.
 */
public class PinyinComparator implements Comparator<User> {

	@Override
	public int compare(User o1, User o2) {
		String a = o1.getSortLetters();
		String b = o2.getSortLetters();
		if (a.equals(b)) {
			return 0;
		} else if (a.equals("#")) {
			return 1;
		} else if (b.equals("#")) {
			return -1;
		}
		return a.compareTo(b);
	}
}
