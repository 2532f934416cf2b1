/*
 * Turns each push broadcast that carries a "msg" string extra into notifications, app broadcasts
 * or server updates, choosing a branch in onReceive by looking for marker substrings in the raw
 * JSON text. Order and user payloads go through setUserAndOrder, which fills the user and order
 * fields. init and initUser then derive order_id, order_state, userObject and an entry in map, and
 * the notify helpers read those fields afterwards, so the calls must run in that order. When the
 * network is up, text with no known marker goes to parseMessage as a Bmob chat message. Its
 * results reach the static ehList listeners, or otherwise become a status-bar notification.
 */
package com.pelratro.qsb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobNotifyManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.EventListener;
import cn.bmob.im.inteface.OnReceiveListener;
import cn.bmob.im.util.BmobJsonUtil;
import cn.bmob.im.util.BmobLog;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.internal.StringMap;
import com.pelratro.qsb.tools.StringUtils;
import com.pelratro.qsb.BaseActivity;
import com.pelratro.qsb.CustomApplication;
import com.pelratro.qsb.R;
import com.pelratro.qsb.bean.Order;
import com.pelratro.qsb.bean.SerializableMap;
import com.pelratro.qsb.bean.User;
import com.pelratro.qsb.tools.CollectionUtils;
import com.pelratro.qsb.tools.CommonUtils;
import com.pelratro.qsb.tools.GsonUtils;
import com.pelratro.qsb.tools.MyUtils;
import com.pelratro.qsb.tools.TimeUtil;
import com.pelratro.qsb.ui.activity.BindingOrderActivity;
import com.pelratro.qsb.ui.activity.CancelOrderActivity;
import com.pelratro.qsb.ui.activity.ChatActivity;
import com.pelratro.qsb.ui.activity.Info3Activity;
import com.pelratro.qsb.ui.activity.LoginActivity;
import com.pelratro.qsb.ui.activity.MainActivity;
import com.pelratro.qsb.ui.activity.OutTicketActivity;
import com.pelratro.qsb.ui.activity.ReceiverAuthenticationActivity;
import com.pelratro.qsb.ui.activity.SetMyMoneyActivity;
import com.pelratro.qsb.ui.activity.ShowOrderActivity;
import com.pelratro.qsb.ui.activity.SystemMsgActivity;
import com.pelratro.qsb.ui.fragment.MyOrderFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局接收：可接收bmob推送过来的消息：包括陌生人和好友消息
 */
public class MyMessageReceiver extends BroadcastReceiver {

    //事件监听
    public static ArrayList<EventListener> ehList = new ArrayList<EventListener>();
    public static final String SER_KEY = "cn.caiwb.intent.ser";
    public static final String Bundle_key = "com.msg.user";
    /**
     * Notification id passed to MyUtils.notifyView for friend, refusal, system and fetched-order
     * notices; other call sites pass 2, 11 or -1 instead.
     */
    public static final int NOTIFY_ID = 0;
    /**
     * Running count of chat notifications shown while no listener is registered; showMsgNotify
     * puts it in the notification title.
     */
    public static int mNewNum = 0;
    Context context;
    BmobChatUser currentUser;
    BmobUserManager userManager;
    /**
     * Holds the first element of the user-type array from the last parsed payload. It starts as an
     * empty map, so getFormatInfo returns "" instead of failing before any parse.
     */
    private StringMap<Object> user = new StringMap<Object>();
    /**
     * Holds the first element of the order-type array from the last parsed payload; init reads
     * objectId and order_state from it.
     */
    private StringMap<Object> order = new StringMap<Object>();
    private Boolean order_is_game;
    private String order_id;
    private int order_state;
    /**
     * Pairs the payload user with an order id; init adds one entry per parsed order on this
     * instance. The whole map goes into each SerializableMap bundle, and insertion order lets
     * showNotify pick the latest entry.
     */
    private Map<User,String> map = new LinkedHashMap<User,String>();
    private Bitmap icon;
    /**
     * Built by init from the user field; it is reset to null before each rebuild.
     */
    private User userObject;

    /**
     * Branch order and exact markers matter because each test is a substring check. For example,
     * {"receiver_order":[{...}]} does not match the first test, since an underscore, not a quote,
     * comes before order. Markers that begin with a brace, such as {"weiboID":[, only match when
     * that key opens an object.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because the helpers and the asynchronous Bmob callbacks use this context
        // after onReceive returns.
        this.context = context;
        //消息接收
        String json = intent.getStringExtra("msg");
        // The user manager and current user are looked up again on every broadcast, so a login
        // change is picked up.
        userManager = BmobUserManager.getInstance(context);
        currentUser = userManager.getCurrentUser();

        // An extra that StringUtils.isEmpty rejects is ignored, and nothing is shown or sent.
        if (!StringUtils.isEmpty(json)) {
            //发布了一个订单
            if (json.contains("\"order\":[{\"")){
                // setUserAndOrder must run before init, and init before checkUser, because
                // checkUser reads the order_state and userObject that init sets.
                setUserAndOrder(json);
                init();
                checkUser();
            }else if (json.contains("{\"weiboID\":[")) {
                // Only the user is needed here. The rebuilt User is sent in an
                // "update_shout_notify" broadcast, and no notification is posted.
                setUserAndOrder(json);
                Intent _intent = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("user", initUser());
                _intent.putExtras(mBundle);
                _intent.setAction("update_shout_notify");
                context.sendBroadcast(_intent);

                // 添加好友
            } else if (json.contains("{\"add_user\":[{\"")) {
                initUser();
                // The result of the initUser call above is discarded; the User shown comes from
                // the second call, made after parsing.
                setUserAndOrder(json);
                showAddUserNotify(initUser());

                // 添加成功
            } else if (json.contains("{\"adds_user\":[{\"")) {
                setUserAndOrder(json);
                // showAddsUserNotify also accepts the contact through addFriend before notifying.
                showAddsUserNotify(initUser());

                // 拒绝接单
            }else if (json.contains("\"pass_user\":[{\"")) {
                setUserAndOrder(json);
                passUserNotify(initUser());

                // 有人接单
            } else if (json.contains("\"receiver_user\":[{\"")) {
                setUserAndOrder(json);
                init();
                // The receive-order flag is set before receiveNotify posts the notice and
                // broadcasts "order_manage_page".
                CustomApplication.getInstance().getSpUtil().setReceiveOrderMark(true);
                receiveNotify(context.getResources().getString(R.string.receive_order_success_notify), BindingOrderActivity.class);

                // 订单已经完成
            }else if (json.contains("\"finish_user\":[{\"")) {
                setUserAndOrder(json);
                init();
                // checkAndUpdateUser may query the server, so the OutTicketActivity start can
                // happen after onReceive returns.
                checkAndUpdateUser();

                // 订单已取消
            }else if (json.contains("\"cancel_order\":[{\"")){
                setUserAndOrder(json);
                init();
                receiveNotify( context.getResources().getString(R.string.cancel_order_success_notify), CancelOrderActivity.class);

                // 系统通知
            }else  if (json.contains("{\"alert\":")){
                // The system-message flag is set before parsing, so it stays set even when reading
                // "alert" throws.
                CustomApplication.getInstance().getSpUtil().setSystemMagMark(true);
                try {
                    Bundle mBundle = new Bundle();
                    String msg = new JSONObject(json).getString("alert");
                    MyUtils.notifyView("系统消息", msg, SystemMsgActivity.class, mBundle, NOTIFY_ID, context);
                    Intent _intent = new Intent();
                    _intent.setAction("com.systemmsg");
                    context.sendBroadcast(_intent);
                }catch (JSONException e){
                    System.out.println(e.toString());
                    e.printStackTrace();
                }
                // 审核实名不通过
            } else if (json.contains("{\"authentication_user_error\":[")){
                // Both verification notices use id 11 and open ReceiverAuthenticationActivity with
                // no extras.
                MyUtils.notifyView("审核不通过，请查看原因，及时修改", "实名认证审核失败", ReceiverAuthenticationActivity.class, null, 11, context);

            } else if (json.contains("{\"authentication_user_success\":[")){
                MyUtils.notifyView("您的实名认证已经通过，开始抢单吧", "恭喜你,审核已经通过", ReceiverAuthenticationActivity.class, null, 11, context);

            } else {
                // Offline, the message is not parsed or kept; registered listeners only get
                // onNetChange(false).
                boolean isNetConnected = CommonUtils.isNetworkAvailable(context);
                if (isNetConnected) {
                    parseMessage(context, json);
                } else {
                    for (int i = 0; i < ehList.size(); i++) {
                        ehList.get(i).onNetChange(isNetConnected);
                    }
                }
            }
        }
    }

    /**
     * Posts an order notice with id 2 that opens cls with the current user, the accumulated map
     * and type "in". It then sets MyOrderFragment.UPDATE and broadcasts "order_manage_page" so
     * order screens can refresh.
     */
    private void receiveNotify(String tickerText, Class<? extends BaseActivity> cls) {
        String contentTitle = context.getResources().getString(R.string.one_msg);
        SerializableMap tmpmap = new SerializableMap();
        tmpmap.setMap(map);
        Bundle mBundle = new Bundle();
        // Every target except CancelOrderActivity adds one to the current user's
        // receiver_order_count on the server, using a User that holds only the objectId;
        // cancellations leave the count unchanged.
        if (cls != CancelOrderActivity.class) {
            User user = new User();
            user.setObjectId(userManager.getCurrentUserObjectId());
            addUserReceiverOrderCount(user);
        }
        mBundle.putSerializable("user",userManager.getCurrentUser(User.class));
        mBundle.putSerializable("orderinfo", tmpmap);
        mBundle.putString("type", "in");
        MyUtils.notifyView(tickerText, contentTitle, cls, mBundle,
                                                            2, context);
        MyOrderFragment.UPDATE = true;
        context.sendBroadcast(new Intent().setAction("order_manage_page"));
    }

    /**
     * Fetches the order with id order_id, with the receive_user pointer expanded. Only when the
     * order and its receiver are present does it count the order for that receiver, fill mBundle
     * and notify. A failed query posts nothing.
     */
    private void getOrderToUser(final SerializableMap tmpmap, final Bundle mBundle,
                                final Class<? extends BaseActivity> cls, final String contentTitle,
                                            final String tickerText) {
        BmobQuery<Order> bmobQuery = new BmobQuery<Order>();
        bmobQuery.include("receive_user");
        bmobQuery.getObject(context, order_id, new GetListener<Order>() {
            @Override
            public void onSuccess(Order order) {
                if (order != null) {
                    if (order.getReceive_user() != null){
                        addUserReceiverOrderCount(order.getReceive_user());
                        mBundle.putSerializable("user", order.getReceive_user());
                        mBundle.putSerializable("orderinfo", tmpmap);
                        mBundle.putString("type", "in");
                        MyUtils.notifyView(tickerText, contentTitle, cls, mBundle, NOTIFY_ID, context);
                    }
                }
            }
            @Override
            public void onFailure(int i, String s) {
            }
        });
    }

    /**
     * 接单数+1
     * @param user
     */
    private void addUserReceiverOrderCount(User user){
        // A null user is ignored, so nothing is sent.
        if (user != null) {
            // Counted on the server, so the user object need not hold the current count.
            user.increment("receiver_order_count");
            // The update is sent without a listener, so its result is not checked here.
            user.update(context);
        }
    }

    /**
     * The "from" extra "receiver_add" marks an incoming request, while showAddsUserNotify uses
     * "success_add" for an accepted one.
     */
    private void showAddUserNotify(User user) {
        if (user != null) {
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("user", user);
            mBundle.putString("from", "receiver_add");
            MyUtils.notifyView(user.getNick() + "请求添加您为好友", "好友请求", Info3Activity.class, mBundle,NOTIFY_ID, context);
        }
    }

    private void showAddsUserNotify(User user) {
        if (user != null) {
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("user", user);
            mBundle.putString("from", "success_add");
            // addFriend works asynchronously, so the notification is posted without waiting for
            // the contact to be saved.
            addFriend(user);
            MyUtils.notifyView(user.getNick() + "同意添加您为好友", "好友同意添加",
                    Info3Activity.class, mBundle,NOTIFY_ID, context);
        }
    }

    private void passUserNotify(User user) {
        if (user != null) {
            // The refusing user's objectId is added to the application-wide pass_user_list before
            // the notice opens MainActivity.
            CustomApplication.pass_user_list.add(user.getObjectId());
            MyUtils.notifyView(user.getNick() + "拒绝您的接单，别气馁，再看看别的订单吧", "拒绝接单",
                    MainActivity.class, null,NOTIFY_ID, context);
        }
    }

    /**
     * Builds an invitation from the user's id, name, avatar and nick, stamped with the current
     * time through TimeUtil.dateToLong; a null user gives null.
     */
    private BmobInvitation getBmobInvitation(User user) {
        if (user == null) {
            return null;
        }
        BmobInvitation invite = new BmobInvitation(
                user.getObjectId(),
                user.getUsername(),
                user.getAvatar(),
                user.getNick(),
                TimeUtil.dateToLong(new Date()), 0);

        return invite;
    }

    /**
     * Accepts the user as a contact. On success, the contacts in the local Bmob database are
     * merged into the application's cached contact map. Failures and thrown exceptions are
     * swallowed, so the cache then stays as it was.
     */
    private void addFriend(User user) {
        if (user != null) {
            try {
                BmobUserManager.getInstance(context).agreeAddContact(
                        getBmobInvitation(user), new UpdateListener() {
                    @Override
                    public void onSuccess() {
                        CustomApplication
                                .getInstance()
                                .getContactList()
                                .putAll(CollectionUtils.list2map(CustomApplication
                                        .getBmobDb()
                                        .getContactList()));
                    }

                    @Override
                    public void onFailure(int arg0, String arg1) {
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * The loop ends on the most recently inserted entry. For example, with map {u1→"a", u2→"b"} it
     * picks u2 and "b", but the bundle still carries the whole map. No notice is posted when map
     * is empty or the last entry has a null user or order id.
     */
    private void showNotify(String tickerText) {
        User user = null;
        // This local order_id shadows the field of the same name; the field is not changed here.
        String order_id = null;
        for (Map.Entry<User, String> entry : map.entrySet()) {
            user = entry.getKey();
            order_id = entry.getValue();
        }
        if (user != null && order_id != null) {
            String contentTitle = context.getResources().getString(
                    R.string.one_msg);
            SerializableMap tmpmap = new SerializableMap();
            tmpmap.setMap(map);
            //添加到 供用户修改信息的列表中
            ReceiverUserAddList(tmpmap);
            CustomApplication.getInstance().getSpUtil().setReceiveUserListMark(true);
            context.sendBroadcast(new Intent().setAction("order_manage_page"));

            Bundle mBundle = new Bundle();
            mBundle.putSerializable("user", userManager.getCurrentUser(User.class));
            mBundle.putSerializable("orderinfo", tmpmap);
            mBundle.putString("type", "receive_order");
            // Uses id 2, the same id receiveNotify uses, with type "receive_order" instead of
            // "in".
            MyUtils.notifyView(tickerText, contentTitle,
                    ShowOrderActivity.class, mBundle,
                    2, context);
        }
    }

    private void ReceiverUserAddList(SerializableMap tmpmap) {
        // Appends without checking for duplicates, so each notified order adds another entry.
        CustomApplication.reveive_user_list.add(tmpmap);
    }

    /**
     * Each recognized key sets either the user or the order field from the first element of its
     * array, and unknown keys are skipped. A field whose keys are absent keeps its value from an
     * earlier payload. A recognized key must hold a non-empty array of objects, or the cast or
     * get(0) throws out of onReceive.
     */
    private void setUserAndOrder(String jsonStr) {
        // This local map shadows the field map, which is left untouched here.
        Map<String, Object> map = GsonUtils.parsString2Map(jsonStr);
        for (String key : map.keySet()) {
            if (key.equals("user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("order")) {
                order = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("receiver_user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("receiver_order")) {
                order = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("add_user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("adds_user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("finish_order")) {
                order = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("finish_user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("cancel_user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("cancel_order")) {
                order = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("pass_user")) {
                user = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            } else if (key.equals("pass_order")) {
                order = (StringMap<Object>) ((ArrayList<Object>) map.get(key)).get(0);
            }
        }
    }

    /**
     * Returns "" for a missing or null value, and otherwise the value's toString. A number parsed
     * as Double, such as 1, would therefore come back as "1.0".
     */
    private String getFormatInfo(String key) {
        Object object = this.user.get(key);
        return object == null ? "" : object.toString();
    }

    /**
     * Always returns a new User built from the user field, with missing strings as "" and missing
     * numbers as 0. Some payload keys differ from the setters: "agent_user", "last_address" and
     * "nick".
     */
    private User initUser() {

        String user_city = getFormatInfo("user_city"),
                avatar = getFormatInfo("avatar"),
                username = getFormatInfo("username"),
                user_individuality_signature = getFormatInfo("user_individuality_signature"),
                user_phone = getFormatInfo("user_phone"),
                objectId = getFormatInfo("objectId"),
                deviceType = getFormatInfo("deviceType");

        Integer user_is_agent = Double2Int(this.user.get("agent_user"));

        String installId = getFormatInfo("installId"),
                user_nick = getFormatInfo("nick");
        Integer user_sex = Double2Int(this.user.get("user_sex"));

        String new_version = getFormatInfo("version_code"),
                location_addrss = getFormatInfo("last_address"),
                location_x = getFormatInfo("location_x"),
                location_y = getFormatInfo("location_y");

        User user = new User(user_city,
                user_individuality_signature,
                user_phone,
                user_is_agent);

        user.setNick(user_nick);
        user.setUser_sex(user_sex);
        user.setAvatar(avatar);
        user.setX(location_x);
        user.setY(location_y);
        user.setAddress(location_addrss);
        user.setUsername(username);
        user.setObjectId(objectId);
        user.setInstallId(installId);
        user.setDeviceType(deviceType);
        user.setVersion_code(new_version);

        return user;
    }

    /**
     * Reads objectId first. If it is missing, toString throws before any field changes, and the
     * exception is swallowed, leaving order_id, order_state, userObject and map from the previous
     * payload.
     */
    private void init(){
        try {
            String order_id = order.get("objectId").toString();
            order_state = Double2Int(order.get("order_state"));
            this.order_id = order_id;
            // userObject is cleared before rebuilding, so a stale user is never paired with the
            // new order id.
            userObject = null;
            if (user != null) {
                userObject = initUser();
            }
            // Putting a key that is already present replaces its order id and keeps its original
            // position.
            map.put(userObject, order_id);
        }catch (Exception e){  // 属于无效信息，不解析
        }
    }

    /**
     * Null becomes 0; otherwise the value must be a Double and is truncated, so 7.0 gives 7 and
     * 2.9 gives 2. Any other type throws ClassCastException.
     */
    public static int Double2Int(Object object) {
        return object == null ? 0 : ((Double)object).intValue();
    }

    public void showDialogs() {
        // Uses notification id -1 and opens LoginActivity with no extras.
        MyUtils.notifyView("您的账号已在其他设备上登录!", "提示", LoginActivity.class, null, -1, context);
    }

    /**
     * 解析并处理消息 聊天信息
     * @param context
     * @param message
     */
    private void parseMessage(Context context, String message) {
        try {
            // Any exception in parsing or handling below, including JSON errors, is caught at the
            // end and only logged.
            JSONObject jo = new JSONObject(message);
            String tag = BmobJsonUtil.getString(jo, "tag");
            // Only a logged-in user is affected. Registered listeners get onOffline; with none
            // registered, the application logs out. In both cases processing stops here.
            if (tag.equals("offline")) {
                if (currentUser != null) {
                    if (ehList.size() > 0) {
                        for (EventListener handler : ehList) {
                            handler.onOffline();
                        }
                    } else {
                        CustomApplication.getInstance().logout();
                    }
                }
                return;
            }

            String fromId = BmobJsonUtil.getString(jo, "fId");
            String toId = BmobJsonUtil.getString(jo, "tId");
            String msgTime = BmobJsonUtil.getString(jo, "ft");
            // Messages without a sender id are dropped, and messages from a sender blacklisted in
            // the recipient's local database are dropped too.
            if (fromId != null) {

                BmobDB dbHelper = BmobDB.create(context, toId);
                boolean isBlack = dbHelper.isBlackUser(fromId);
                if (!isBlack) {
                    // An empty tag marks an ordinary chat message; createReceiveMsg builds it
                    // asynchronously and hands it to the listener below.
                    if (TextUtils.isEmpty(tag)) {
                        BmobChatManager.getInstance(context).createReceiveMsg(message,
                                new OnReceiveListener() {
                                    @Override
                                    public void onSuccess(BmobMsg msg) {

                                        // Registered listeners take the message instead of a
                                        // notification. Without listeners, a notice is shown only
                                        // if push is allowed and the message is addressed to the
                                        // logged-in user.
                                        if (ehList.size() > 0) {
                                            for (int i = 0; i < ehList.size(); i++) {
                                                ehList.get(i)
                                                        .onMessage(msg);
                                            }
                                        } else {
                                            boolean isAllow = CustomApplication
                                                    .getInstance()
                                                    .getSpUtil()
                                                    .isAllowPushNotify();
                                            if (isAllow
                                                    && currentUser != null
                                                    && currentUser.getObjectId()
                                                    .equals(toId)) {
                                                // The counter is raised before showMsgNotify, so the
                                                // title count includes this message.
                                                mNewNum++;
                                                Intent intent = new Intent();
                                                intent.setAction("cn.bmob.new_msg");
                                                context.sendBroadcast(intent);
                                                showMsgNotify(context, msg);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int arg0, final String arg1) {
                                        BmobLog.i("获取接收的消息失败："
                                                + arg1);
                                    }
                                });
                    } else if (tag.equals("add")) { // 添加好友请求
                        // The invitation is saved for toId even when no one is logged in;
                        // listeners are told only when it is addressed to the current user.
                        BmobInvitation message2 = BmobChatManager.getInstance(context).saveReceiveInvite(message, toId);
                        if (currentUser != null) {
                            if (toId.equals(currentUser.getObjectId())
                                    && ehList.size() > 0) {
                                for (EventListener handler : ehList) {
                                    handler.onAddUser(message2);
                                }
                            }
                        }
                    } else if (tag.equals("readed")) { // 已读回执
                        String conversionId = BmobJsonUtil.getString(jo, "mId");
                        if (currentUser != null) {
                            // The read status is updated whenever a user is logged in, but
                            // listeners get onReaded only when the receipt is addressed to that
                            // user.
                            BmobChatManager.getInstance(context).updateMsgStatus(
                                    conversionId, msgTime);
                            if (toId.equals(currentUser.getObjectId()) && ehList.size() > 0) {
                                for (EventListener handler : ehList) {
                                    handler.onReaded(conversionId, msgTime);
                                }

                            }
                        }

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BmobLog.i("parseMessage错误：" + e.getMessage());
        }
    }

    /**
     * 发送通知
     *
     * @param context
     * @param msg
     */
    public void showMsgNotify(Context context, BmobMsg msg) {
        int icon = R.drawable.icon1;
        String trueMsg = "";
        if (msg.getMsgType() == 1 && msg.getContent().contains("\\ue")) {
            trueMsg = "[表情]";
        } else if (msg.getMsgType() == 2) {
            trueMsg = "[图片]";
        } else if (msg.getMsgType() == 4) {
            trueMsg = "[语音]";
        } else if (msg.getMsgType() == 3) {
            trueMsg = "[位置]";
        } else {
            trueMsg = msg.getContent();
        }
        CharSequence tickerText = msg.getBelongNick() + ":"
                + trueMsg;
        String contentTitle = (msg.getBelongNick() + " (").toString()
                + mNewNum + "条新消息)";
        // The intent opens ChatActivity with the sender's username. It carries the main/launcher
        // action and category and uses FLAG_ACTIVITY_CLEAR_TOP.
        Intent intent = new Intent(context, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("username", msg.getBelongUsername());
        intent.putExtras(bundle);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The user's sound and vibration preferences are passed through to BmobNotifyManager for
        // this notice.
        boolean isAllowVoice = CustomApplication.getInstance().getSpUtil()
                .isAllowVoice();
        boolean isAllowVibrate = CustomApplication.getInstance().getSpUtil()
                .isAllowVibrate();
        BmobNotifyManager.getInstance(context)
                .showNotifyWithExtras(isAllowVoice, isAllowVibrate, icon,
                        tickerText.toString(), contentTitle,
                        tickerText.toString(), intent);
    }

    public void showOtherNotify(Context context, String username, String toId,
                                String ticker, Class<?> cls) {
        CustomApplication.getInstance().getSpUtil()
                .isAllowPushNotify();
        CustomApplication.getInstance().getSpUtil()
                .isAllowVoice();
        CustomApplication.getInstance().getSpUtil()
                .isAllowVibrate();
    }

    /**
     * For order_state 7 or 8, a notice is posted only when userObject has version_code "1.7.2" and
     * rob_count below 3, with null counting as 0. For example, state 8 with rob_count 2 notifies,
     * while rob_count 3 does not. Any other state always notifies.
     */
    private void checkUser(){
        //检测是否是新用户
        if(order_state == 8 || order_state == 7 ){
            int count = 0;
            if (userObject.getRob_count() == null) {
                count = 0;
            } else {
                count = userObject.getRob_count();
            }
            if (userObject.getVersion_code().equals("1.7.2") && count < 3) {
                showNotify(context.getResources().getString(R.string.receive_order_notify));
            }
        } else {
            showNotify(context.getResources().getString(R.string.receive_order_notify));
        }
    }

    private void checkAndUpdateUser(){
        Intent ss = new Intent(context, OutTicketActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
        // rather than from an activity.
        ss.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        SerializableMap tmpmap = new SerializableMap();

        // For order_state 11 or 12 with a known order_id, the activity starts only after the
        // current user's rob_count is raised on the server; if the fetch or update fails, nothing
        // is started or shown.
        if (order_state == 11 || order_state == 12){
            if (!StringUtils.isEmpty(order_id)){
                    BmobQuery<User> bmobQuery = new BmobQuery<User>();
                    bmobQuery.getObject(context, userManager.getCurrentUserObjectId(), new GetListener<User>() {
                        @Override
                        public void onSuccess(final User user) {
                            if (user != null) {
                                User receiver_user = user;
                                // rob_count is set from the fetched value plus one, with null
                                // becoming 1, rather than incremented on the server.
                                if (receiver_user.getRob_count() == null) {
                                    receiver_user.setRob_count(1);
                                } else {
                                    receiver_user.setRob_count(receiver_user.getRob_count() + 1);
                                }
                                receiver_user.update(context, new UpdateListener() {
                                    @Override
                                    public void onSuccess() {
                                        // order_state is read when the update finishes, so it
                                        // carries the value set by the most recent init at that
                                        // time.
                                        sendCompleteInfoMsg(ss, tmpmap, order_state);
                                    }

                                    @Override
                                    public void onFailure(int i, String s) {

                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(int i, String s) {

                        }
                    });
                }
        } else {
            // Every other order_state completes at once with type 4.
            sendCompleteInfoMsg(ss, tmpmap, 4);
        }

    }

    /**
     * Bundles the shared map and passes tag as the int extra "type", then starts
     * OutTicketActivity. For example, tag 11 first posts a SetMyMoneyActivity notice, which also
     * adds one to receiver_order_count, while tag 12 or 4 only sets the complete flag.
     */
    private void sendCompleteInfoMsg(Intent ss, SerializableMap tmpmap, int tag){
        tmpmap.setMap(map);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("orderinfo", tmpmap);
        ss.putExtras(mBundle);
        ss.putExtra("type", tag);
        if (tag == 11){ // 代打游戏
            receiveNotify(context.getResources()
                    .getString(R.string.game_order_success_notify), SetMyMoneyActivity.class);
            CustomApplication.getInstance().getSpUtil().setCompleteMark(true);
        } else{ // 其他订单表明 订单已经完成
            CustomApplication.getInstance().getSpUtil().setCompleteMark(true);
        }
        context.startActivity(ss);
    }
}
