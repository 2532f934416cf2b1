package com.pelratro.qsb.tools;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON of the push messages. A map is written in the order its own iteration gives; MyMessageReceiver
 * finds a push's kind by its key wherever it stands in the JSON, so that order does not matter. Read
 * back untyped: nested objects come as com.google.gson.internal.StringMap, lists as
 * ArrayList and numbers as Double.
 */
public class GsonUtils {

	public static String parseObject2Gson(Map<String, Object> map) {
		return new Gson().toJson(map);
	}

	public static Map<String, Object> parsString2Map(String json) {
		return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
		}.getType());
	}
}
