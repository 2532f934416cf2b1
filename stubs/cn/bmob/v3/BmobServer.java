// Not an SDK class: the in-process Bmob server behind the stand-ins in cn.bmob. It keeps, for the process, the rows of
// each table (starting from the seed rows of cn/bmob/bmob_seed.json), the relations and each user's push inbox. The
// current user (its row without the password) and the device's install id are kept in the app's SharedPreferences
// "bmob". All of it is thread-safe; listeners are called on the main looper.
// Test hooks: reset(), push(toObjectId, json) for the admin console, chat(fromObjectId, toObjectId, text).
package cn.bmob.v3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.OnReceiveListener;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.GetServerTimeListener;
import cn.bmob.v3.listener.PushListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadBatchListener;
import cn.bmob.v3.listener.UploadFileListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class BmobServer {

    /** No such object, user or cloud function; a wrong username or password. */
    public static final int NOT_FOUND = 101;
    /** A sign-up with a username that another user has. */
    public static final int USERNAME_TAKEN = 202;
    /** Any other refusal: no current user, an unreadable file, a class with no table, a message that is no chat. */
    public static final int OTHER = 9015;
    /** The action of the broadcast that hands a push message (String extra "msg") to the app's receiver. */
    public static final String ACTION_MESSAGE = "cn.bmob.push.action.MESSAGE";

    /** A refusal of the server, handed to the listener's failure method. */
    public static class Failure extends Exception {

        private static final long serialVersionUID = 1L;
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String USER = "_User";
    private static final String PREFERENCES = "bmob";
    private static final String KEY_CURRENT_USER = "currentUser";
    private static final String KEY_INSTALL_ID = "installId";
    private static final String ID_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Map<String, Map<String, JsonObject>> TABLES = new HashMap<String, Map<String, JsonObject>>();
    /** Members' objectIds by "table/owner objectId/relation field". */
    private static final Map<String, Set<String>> RELATIONS = new HashMap<String, Set<String>>();
    /** Push messages not yet delivered, by the objectId of the user they are for. */
    private static final Map<String, List<String>> INBOXES = new HashMap<String, List<String>>();
    private static final Random RANDOM = new Random();
    private static Context context;
    private static boolean seeded;
    private static Handler pollHandler;
    private static Runnable poll;

    private BmobServer() {
    }

    /** Test hook: drops every row, relation, inbox, IM record and the current user, then loads the seed again. */
    public static synchronized void reset() {
        TABLES.clear();
        RELATIONS.clear();
        INBOXES.clear();
        seeded = false;
        stopPoll();
        if (context != null) {
            preferences().edit().remove(KEY_CURRENT_USER).commit();
        }
        BmobDB.clearAll();
        seed();
    }

    /** Test hook (the admin console): pushes a message, e.g. {"alert":"…"} or {"tag":"offline"}, to that user. */
    public static void push(String toObjectId, String json) {
        try {
            send(toObjectId, json);
        } catch (Failure failure) {
            throw new IllegalArgumentException(failure.getMessage());
        }
    }

    /** Test hook: another user sends a text chat message, as the chat screen of that user would. */
    public static void chat(String fromObjectId, String toObjectId, String text) {
        BmobChatUser from = user(fromObjectId, BmobChatUser.class);
        if (from == null) {
            throw new IllegalArgumentException("no user with objectId " + fromObjectId);
        }
        BmobChatManager.getInstance(context()).send(from, toObjectId, text, null);
    }

    /** Remembers the app's context, for the preferences and broadcasts of calls that bring none. */
    public static synchronized void bind(Context given) {
        if (given != null) {
            context = given.getApplicationContext() != null ? given.getApplicationContext() : given;
        }
    }

    public static synchronized Context context() {
        return context;
    }

    /** Calls the listener's success (with result) or failure method on the main looper. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void reply(final Object listener, final Failure failure, final Object result) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = failure == null ? 0 : failure.code;
                String message = failure == null ? null : failure.getMessage();
                if (listener instanceof FindListener) {
                    if (failure == null) {
                        ((FindListener) listener).onSuccess((List) result);
                    } else {
                        ((FindListener) listener).onError(code, message);
                    }
                } else if (listener instanceof GetListener) {
                    if (failure == null) {
                        ((GetListener) listener).onSuccess(result);
                    } else {
                        ((GetListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof SaveListener) {
                    if (failure == null) {
                        ((SaveListener) listener).onSuccess();
                    } else {
                        ((SaveListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof UpdateListener) {
                    if (failure == null) {
                        ((UpdateListener) listener).onSuccess();
                    } else {
                        ((UpdateListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof DeleteListener) {
                    if (failure == null) {
                        ((DeleteListener) listener).onSuccess();
                    } else {
                        ((DeleteListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof PushListener) {
                    if (failure == null) {
                        ((PushListener) listener).onSuccess();
                    } else {
                        ((PushListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof CountListener) {
                    if (failure == null) {
                        ((CountListener) listener).onSuccess((Integer) result);
                    } else {
                        ((CountListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof GetServerTimeListener) {
                    ((GetServerTimeListener) listener).onSuccess((Long) result);
                } else if (listener instanceof CloudCodeListener) {
                    if (failure == null) {
                        ((CloudCodeListener) listener).onSuccess(result);
                    } else {
                        ((CloudCodeListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof UploadFileListener) {
                    if (failure == null) {
                        ((UploadFileListener) listener).onProgress(100);
                        ((UploadFileListener) listener).onSuccess();
                    } else {
                        ((UploadFileListener) listener).onFailure(code, message);
                    }
                } else if (listener instanceof UploadBatchListener) {
                    if (failure == null) {
                        List<BmobFile> files = (List<BmobFile>) ((Object[]) result)[0];
                        for (int i = 1; i <= files.size(); i++) {
                            ((UploadBatchListener) listener).onProgress(i, 100, files.size(), 100 * i / files.size());
                        }
                        ((UploadBatchListener) listener).onSuccess(files, (List<String>) ((Object[]) result)[1]);
                    } else {
                        ((UploadBatchListener) listener).onError(code, message);
                    }
                } else if (failure == null) {
                    ((OnReceiveListener) listener).onSuccess((BmobMsg) result);
                } else {
                    ((OnReceiveListener) listener).onFailure(code, message);
                }
            }
        });
    }

    // ---- rows

    static synchronized JsonObject row(String table, String objectId) {
        return table(table).get(objectId);
    }

    static synchronized void insert(BmobObject object) {
        String table = BmobRows.table(object.getClass());
        JsonObject row = BmobRows.values(object);
        String id = newId(table(table));
        String now = BmobRows.now();
        row.addProperty("objectId", id);
        row.addProperty("createdAt", now);
        row.addProperty("updatedAt", now);
        table(table).put(id, row);
        object.setObjectId(id);
        object.stamp(now, now);
        relate(object, table, id);
    }

    static synchronized void insertAll(List<BmobObject> objects) {
        for (BmobObject object : objects) {
            insert(object);
        }
    }

    static synchronized void update(BmobObject object, String objectId) throws Failure {
        String table = BmobRows.table(object.getClass());
        write(object, table, existing(table, objectId));
    }

    static synchronized void updateAll(List<BmobObject> objects) throws Failure {
        for (BmobObject object : objects) {
            existing(BmobRows.table(object.getClass()), object.getObjectId());
        }
        for (BmobObject object : objects) {
            update(object, object.getObjectId());
        }
    }

    static synchronized void delete(BmobObject object) throws Failure {
        String table = BmobRows.table(object.getClass());
        existing(table, object.getObjectId());
        table(table).remove(object.getObjectId());
    }

    static synchronized <T> List<T> find(Class<T> type, BmobQuery<T> query) {
        List<T> found = new ArrayList<T>();
        for (JsonObject row : query.select(table(BmobRows.table(type)).values(), false)) {
            found.add(BmobRows.object(row, type, query.includes(), query.keys()));
        }
        return found;
    }

    static synchronized int count(Class<?> type, BmobQuery<?> query) {
        return query.select(table(BmobRows.table(type)).values(), true).size();
    }

    /** The user with that objectId as an object of that class, or null. */
    public static synchronized <T> T user(String objectId, Class<T> type) {
        JsonObject row = objectId == null ? null : table(USER).get(objectId);
        return row == null ? null : BmobRows.object(row, type, null, null);
    }

    /** The objectId of the user with that username, or null. */
    public static synchronized String userId(String username) {
        JsonObject row = userNamed(username);
        return row == null ? null : row.get("objectId").getAsString();
    }

    // ---- relations

    static synchronized Set<String> related(String table, String owner, String key) {
        return new LinkedHashSet<String>(members(table, owner, key));
    }

    public static synchronized boolean isRelated(String owner, String key, String member) {
        return members(USER, owner, key).contains(member);
    }

    /** Adds the user member to (or removes it from) the relation key of the user owner, e.g. contacts or blacklist. */
    public static synchronized void relateUsers(String owner, String key, String member, boolean add) throws Failure {
        if (owner == null) {
            throw new Failure(OTHER, "no current user");
        }
        if (add && (member == null || !table(USER).containsKey(member))) {
            throw new Failure(NOT_FOUND, "no user with objectId " + member);
        }
        if (add) {
            members(USER, owner, key).add(member);
        } else {
            members(USER, owner, key).remove(member);
        }
    }

    /** The users in the relation key of the user owner, in the order they were added. */
    public static synchronized <T> List<T> relatedUsers(String owner, String key, Class<T> type) {
        List<T> users = new ArrayList<T>();
        for (String member : members(USER, owner, key)) {
            T user = user(member, type);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    // ---- users

    public static synchronized String currentUserId() {
        JsonObject row = currentRow();
        return row == null ? null : row.get("objectId").getAsString();
    }

    /** The current user as a fresh object of that class, or null when nobody is logged in. */
    public static synchronized <T> T currentUser(Class<T> type) {
        JsonObject row = currentRow();
        return row == null ? null : BmobRows.object(row, type, null, null);
    }

    /** Makes the user with that username and password the current one, or fails with 101. */
    public static synchronized void login(BmobUser user) throws Failure {
        JsonObject row = userNamed(user.getUsername());
        if (row == null || user.password() == null || !row.has("password")
                || !user.password().equals(row.get("password").getAsString())) {
            throw new Failure(NOT_FOUND, "username or password incorrect.");
        }
        becomeCurrent(row);
    }

    static synchronized void signUp(BmobUser user) throws Failure {
        if (user.getUsername() != null && userNamed(user.getUsername()) != null) {
            throw new Failure(USERNAME_TAKEN, "username '" + user.getUsername() + "' already taken.");
        }
        insert(user);
        becomeCurrent(table(USER).get(user.getObjectId()));
    }

    public static synchronized void logout() {
        if (context != null) {
            preferences().edit().remove(KEY_CURRENT_USER).commit();
        }
    }

    /** This device's install id, made once and kept in the preferences. */
    public static synchronized String installId() {
        String id = preferences().getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = randomId(32);
            preferences().edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }

    // ---- push

    /** Puts the message in the user's inbox, delivered at once when that user is the current one. */
    public static synchronized void send(String toObjectId, String json) throws Failure {
        if (toObjectId == null || !table(USER).containsKey(toObjectId)) {
            throw new Failure(NOT_FOUND, "no user with objectId " + toObjectId);
        }
        List<String> inbox = INBOXES.get(toObjectId);
        if (inbox == null) {
            inbox = new ArrayList<String>();
            INBOXES.put(toObjectId, inbox);
        }
        inbox.add(json);
        if (toObjectId.equals(currentUserId())) {
            deliver();
        }
    }

    /** Delivers the current user's inbox every so many seconds until stopPoll. */
    public static synchronized void startPoll(int seconds) {
        stopPoll();
        final long delay = seconds * 1000L;
        final Handler handler = new Handler(Looper.getMainLooper());
        poll = new Runnable() {
            @Override
            public void run() {
                synchronized (BmobServer.class) {
                    if (poll != this) {
                        return;
                    }
                    deliver();
                }
                handler.postDelayed(this, delay);
            }
        };
        pollHandler = handler;
        handler.postDelayed(poll, delay);
    }

    public static synchronized void stopPoll() {
        if (poll != null) {
            pollHandler.removeCallbacks(poll);
            poll = null;
        }
    }

    // ---- files, cloud code

    /** Copies the file into the app's storage and gives the copy's file:// URL. */
    public static String storeFile(Context given, File file) throws Failure {
        bind(given);
        File directory = new File(context().getFilesDir(), "bmob");
        File copy = new File(directory, randomId(10) + "_" + (file == null ? "" : file.getName()));
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot make " + directory);
            }
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = new FileOutputStream(copy);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            throw new Failure(OTHER, "cannot upload " + file + ": " + e.getMessage());
        }
        return Uri.fromFile(copy).toString();
    }

    /** updatePwd {phone, password} sets that user's password; updateLevel {phone, state} sets its user_level. */
    static synchronized Object call(String name, JSONObject params) throws Failure {
        String field = "updatePwd".equals(name) ? "password" : "updateLevel".equals(name) ? "user_level" : null;
        if (field == null) {
            throw new Failure(NOT_FOUND, "no cloud function " + name);
        }
        try {
            JsonObject row = userNamed(params.getString("phone"));
            if (row == null) {
                throw new Failure(NOT_FOUND, "no user " + params.getString("phone"));
            }
            row.addProperty(field, params.getString(field.equals("password") ? "password" : "state"));
            touch(row);
            return "success";
        } catch (JSONException e) {
            throw new Failure(OTHER, e.getMessage());
        }
    }

    // ---- internals

    private static Map<String, JsonObject> table(String name) {
        seed();
        Map<String, JsonObject> rows = TABLES.get(name);
        if (rows == null) {
            rows = new LinkedHashMap<String, JsonObject>();
            TABLES.put(name, rows);
        }
        return rows;
    }

    private static JsonObject existing(String table, String objectId) throws Failure {
        JsonObject row = objectId == null ? null : table(table).get(objectId);
        if (row == null) {
            throw new Failure(NOT_FOUND, "no " + table + " object with objectId " + objectId);
        }
        return row;
    }

    /** Writes the object's values and queued increments to its row; a queued column takes the increment. */
    private static void write(BmobObject object, String table, JsonObject row) {
        Map<String, Integer> increments = object.takeIncrements();
        for (Map.Entry<String, JsonElement> value : BmobRows.values(object).entrySet()) {
            if (increments == null || !increments.containsKey(value.getKey())) {
                row.add(value.getKey(), value.getValue());
            }
        }
        if (increments != null) {
            for (Map.Entry<String, Integer> increment : increments.entrySet()) {
                JsonElement old = row.get(increment.getKey());
                boolean number = old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber();
                if (number && old.getAsDouble() != Math.rint(old.getAsDouble())) {
                    row.addProperty(increment.getKey(), old.getAsDouble() + increment.getValue());
                } else {
                    row.addProperty(increment.getKey(), (number ? old.getAsLong() : 0) + increment.getValue());
                }
            }
        }
        String id = row.get("objectId").getAsString();
        relate(object, table, id);
        touch(row);
        object.stamp(null, row.get("updatedAt").getAsString());
    }

    /** Marks the row updated now; a row of the current user refreshes the kept current user. */
    private static void touch(JsonObject row) {
        row.addProperty("updatedAt", BmobRows.now());
        String id = row.get("objectId").getAsString();
        if (table(USER).get(id) == row && id.equals(currentUserId())) {
            saveCurrent(row);
        }
    }

    /** Applies the adds of the object's relation fields. */
    private static void relate(BmobObject object, String table, String id) {
        for (Field field : BmobRows.fields(object.getClass())) {
            if (field.getType() != BmobRelation.class) {
                continue;
            }
            BmobRelation relation;
            try {
                relation = (BmobRelation) field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (relation != null) {
                Set<String> members = members(table, id, field.getName());
                for (BmobObject member : relation.getAdded()) {
                    if (member.getObjectId() != null) {
                        members.add(member.getObjectId());
                    }
                }
            }
        }
    }

    private static Set<String> members(String table, String owner, String key) {
        String name = table + "/" + owner + "/" + key;
        Set<String> members = RELATIONS.get(name);
        if (members == null) {
            members = new LinkedHashSet<String>();
            RELATIONS.put(name, members);
        }
        return members;
    }

    private static JsonObject userNamed(String username) {
        for (JsonObject row : table(USER).values()) {
            if (username != null && row.has("username") && username.equals(row.get("username").getAsString())) {
                return row;
            }
        }
        return null;
    }

    /** Binds the user's row to this device and keeps it as the current user, then delivers its inbox. */
    private static void becomeCurrent(JsonObject row) {
        row.addProperty("installId", installId());
        row.addProperty("deviceType", "android");
        row.addProperty("updatedAt", BmobRows.now());
        saveCurrent(row);
        deliver();
    }

    private static void saveCurrent(JsonObject row) {
        JsonObject kept = new JsonParser().parse(row.toString()).getAsJsonObject();
        kept.remove("password");
        preferences().edit().putString(KEY_CURRENT_USER, kept.toString()).commit();
    }

    private static JsonObject currentRow() {
        String kept = context == null ? null : preferences().getString(KEY_CURRENT_USER, null);
        return kept == null ? null : new JsonParser().parse(kept).getAsJsonObject();
    }

    /** Broadcasts each message of the current user's inbox to the app's receiver. */
    private static void deliver() {
        String current = currentUserId();
        List<String> inbox = current == null ? null : INBOXES.remove(current);
        if (inbox != null) {
            for (String json : inbox) {
                Intent intent = new Intent(ACTION_MESSAGE);
                intent.setPackage(context.getPackageName());
                intent.putExtra("msg", json);
                context.sendBroadcast(intent);
            }
        }
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Loads the seed rows once: each table's rows as listed, with an objectId made for rows that have none. */
    private static void seed() {
        if (seeded) {
            return;
        }
        seeded = true;
        InputStream in = BmobServer.class.getResourceAsStream("/cn/bmob/bmob_seed.json");
        if (in == null) {
            throw new IllegalStateException("cn/bmob/bmob_seed.json is not on the classpath");
        }
        try {
            JsonObject tables = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            in.close();
            String now = BmobRows.now();
            for (Map.Entry<String, JsonElement> table : tables.entrySet()) {
                Map<String, JsonObject> rows = table(table.getKey());
                for (JsonElement element : table.getValue().getAsJsonArray()) {
                    JsonObject row = element.getAsJsonObject();
                    String id = row.has("objectId") ? row.get("objectId").getAsString() : newId(rows);
                    row.addProperty("objectId", id);
                    row.addProperty("createdAt", now);
                    row.addProperty("updatedAt", now);
                    rows.put(id, row);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId(Map<String, JsonObject> rows) {
        String id;
        do {
            id = randomId(10);
        } while (rows.containsKey(id));
        return id;
    }

    private static synchronized String randomId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARACTERS.charAt(RANDOM.nextInt(ID_CHARACTERS.length())));
        }
        return id.toString();
    }
}
