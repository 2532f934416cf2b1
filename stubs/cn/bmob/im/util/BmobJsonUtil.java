// Stand-in for Bmob IM's BmobJsonUtil (cn.bmob.im.util): reads a push message's fields.
package cn.bmob.im.util;

import org.json.JSONObject;

public class BmobJsonUtil {

    /** The value of key as text, "" when the message has no such key. */
    public static String getString(JSONObject json, String key) {
        return json.optString(key, "");
    }
}
