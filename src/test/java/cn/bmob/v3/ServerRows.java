package cn.bmob.v3;

import com.google.gson.JsonObject;

import java.util.List;

/** Test access to the Bmob stand-in's rows, read at once instead of through a listener. */
public final class ServerRows {

	private ServerRows() {
	}

	public static <T> List<T> find(Class<T> type, BmobQuery<T> query) {
		return BmobServer.find(type, query);
	}

	/** The stored row itself, to change what no screen can, as the operators' console would. */
	public static JsonObject row(String table, String objectId) {
		return BmobServer.row(table, objectId);
	}
}
