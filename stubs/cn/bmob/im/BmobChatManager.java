// Stand-in for Bmob IM's BmobChatManager (cn.bmob.im): sends push messages through BmobServer (into the target
// user's inbox) and reads the IM's own messages (friend requests, chat messages, read receipts) into the local IM
// data of BmobDB. A chat message's push is the BmobMsg's fields plus tag "", fId, tId and ft (its time in seconds).
package cn.bmob.im;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.OnReceiveListener;
import cn.bmob.v3.BmobServer;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;

import java.util.Map;

public class BmobChatManager {

    private static final Gson GSON = new Gson();
    private static BmobChatManager instance;

    public static synchronized BmobChatManager getInstance(Context context) {
        BmobServer.bind(context);
        if (instance == null) {
            instance = new BmobChatManager();
        }
        return instance;
    }

    /** Pushes the app's own JSON, unchanged, to that user. */
    public void sendJsonMessage(String json, String toObjectId, PushListener listener) {
        try {
            BmobServer.send(toObjectId, json);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** Pushes a tag message ("add" is a friend request) from the current user, with its username, avatar and nick. */
    public void sendTagMessage(String tag, String toObjectId, PushListener listener) {
        try {
            BmobChatUser me = BmobServer.currentUser(BmobChatUser.class);
            if (me == null) {
                throw new BmobServer.Failure(BmobServer.OTHER, "no current user");
            }
            JsonObject json = header(tag, me.getObjectId(), toObjectId);
            json.addProperty("fromname", me.getUsername());
            json.addProperty("avatar", me.getAvatar());
            json.addProperty("nick", me.getNick());
            BmobServer.send(toObjectId, json.toString());
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** Sends a text message from the current user to that user. */
    public void sendTextMessage(BmobChatUser target, String content, PushListener listener) {
        send(BmobServer.currentUser(BmobChatUser.class), target.getObjectId(), content, listener);
    }

    /**
     * Saves a text message from that user in the BmobMsg table and in the sender's local data, then pushes it to the
     * receiver (also used by BmobServer.chat).
     */
    public void send(BmobChatUser from, String toObjectId, String content, PushListener listener) {
        try {
            if (from == null) {
                throw new BmobServer.Failure(BmobServer.OTHER, "no current user");
            }
            if (BmobServer.user(toObjectId, BmobChatUser.class) == null) {
                throw new BmobServer.Failure(BmobServer.NOT_FOUND, "no user with objectId " + toObjectId);
            }
            String time = String.valueOf(System.currentTimeMillis() / 1000L);
            final BmobMsg message = new BmobMsg(from, toObjectId, content, 1, time);
            message.save(BmobServer.context(), (SaveListener) null);
            BmobDB.create(null, from.getObjectId()).saveMessage(message, false);
            JsonObject json = header("", from.getObjectId(), toObjectId);
            for (Map.Entry<String, JsonElement> field : GSON.toJsonTree(message).getAsJsonObject().entrySet()) {
                json.add(field.getKey(), field.getValue());
            }
            BmobServer.send(toObjectId, json.toString());
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** Keeps a received message in the current user's local data. */
    public void saveReceiveMessage(boolean unread, BmobMsg message) {
        BmobDB.create(null).saveMessage(message, unread);
    }

    /** Reads a chat message from a push and keeps it, unread, in the receiver's local data. */
    public void createReceiveMsg(String json, OnReceiveListener listener) {
        try {
            JsonObject push = new JsonParser().parse(json).getAsJsonObject();
            if (!push.has("content") || !push.has("msgType") || !push.has("conversationId")
                    || !push.has("msgTime")) {
                throw new BmobServer.Failure(BmobServer.OTHER, "not a chat message: " + json);
            }
            BmobMsg message = GSON.fromJson(push, BmobMsg.class);
            BmobDB.create(null, push.get("tId").getAsString()).saveMessage(message, true);
            BmobServer.reply(listener, null, message);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        } catch (RuntimeException e) {
            BmobServer.reply(listener, new BmobServer.Failure(BmobServer.OTHER, e.getMessage()), null);
        }
    }

    /** Keeps the friend request of a tag message, waiting, in the local data of toId and returns it. */
    public BmobInvitation saveReceiveInvite(String json, String toId) {
        JsonObject push = new JsonParser().parse(json).getAsJsonObject();
        BmobInvitation invitation = new BmobInvitation(text(push, "fId"), text(push, "fromname"),
                text(push, "avatar"), text(push, "nick"), Long.parseLong(text(push, "ft")), 0);
        BmobDB.create(null, toId).saveInvitation(invitation);
        return invitation;
    }

    /** Marks the current user's message of that conversation and time read by its receiver. */
    public void updateMsgStatus(String conversionId, String msgTime) {
        BmobDB.create(null).markReaded(conversionId, msgTime);
    }

    private static JsonObject header(String tag, String fromId, String toId) {
        JsonObject json = new JsonObject();
        json.addProperty("tag", tag);
        json.addProperty("fId", fromId);
        json.addProperty("tId", toId);
        json.addProperty("ft", String.valueOf(System.currentTimeMillis() / 1000L));
        return json;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
