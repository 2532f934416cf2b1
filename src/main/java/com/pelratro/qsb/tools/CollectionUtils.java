/*
 * Converts the contact list to the username-keyed map kept by the application, and back, keeping
 * list order.
 */
package com.pelratro.qsb.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.im.bean.BmobChatUser;

/**
 * Turns the contact list into the map that CustomApplication keeps (keyed by username) and back.
 */
public class CollectionUtils {

	public static boolean isNotNull(Collection<?> collection) {
		// Null and empty both count as nothing there.
		return collection != null && !collection.isEmpty();
	}

	public static Map<String, BmobChatUser> list2map(List<BmobChatUser> users) {
		Map<String, BmobChatUser> map = new LinkedHashMap<String, BmobChatUser>();
		// A null list gives an empty map, never null.
		if (users != null) {
			for (BmobChatUser user : users) {
				// Two users with one username leave the later user, at the first one's position.
				map.put(user.getUsername(), user);
			}
		}
		return map;
	}

	public static List<BmobChatUser> map2list(Map<String, BmobChatUser> map) {
		// Values come out in insertion order, since list2map builds a LinkedHashMap.
		return new ArrayList<BmobChatUser>(map.values());
	}
}
