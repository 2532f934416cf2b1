// Stand-in for Bmob IM's BmobUserManager (cn.bmob.im): log-in and the current user (kept by BmobServer in the app's
// preferences), user search, and the current user's contacts and black list (its relations contacts and blacklist).
package cn.bmob.im;

import android.content.Context;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.task.BRequest;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobServer;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobUserManager {

    private static BmobUserManager instance;

    public static synchronized BmobUserManager getInstance(Context context) {
        BmobServer.bind(context);
        if (instance == null) {
            instance = new BmobUserManager();
        }
        return instance;
    }

    /** The logged-in user, null when nobody is. */
    public BmobChatUser getCurrentUser() {
        return BmobServer.currentUser(BmobChatUser.class);
    }

    /** A fresh object of that class holding the logged-in user's columns (no password), null when nobody is. */
    public <T> T getCurrentUser(Class<T> type) {
        return BmobServer.currentUser(type);
    }

    public String getCurrentUserObjectId() {
        return BmobServer.currentUserId();
    }

    public String getCurrentUserName() {
        BmobChatUser user = getCurrentUser();
        return user == null ? null : user.getUsername();
    }

    /** Logs in with the user's username and password (101 when they don't match) and binds it to this device. */
    public void login(BmobChatUser user, SaveListener listener) {
        try {
            BmobServer.login(user);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    public void login(String username, String password, SaveListener listener) {
        BmobChatUser user = new BmobChatUser();
        user.setUsername(username);
        user.setPassword(password);
        login(user, listener);
    }

    public void logout() {
        BmobServer.logout();
    }

    /** The users with that username. */
    public <T> void queryUser(String username, FindListener<T> listener) {
        BmobQuery<T> query = new BmobQuery<T>();
        query.addWhereEqualTo("username", username);
        query.findObjects(BmobServer.context(), listener);
    }

    /** A page (from 0) of the users whose username holds name. */
    public void queryUserByPage(boolean isUpdate, int page, String name, FindListener<BmobChatUser> listener) {
        BmobQuery<BmobChatUser> query = new BmobQuery<BmobChatUser>();
        query.addWhereContains("username", name);
        query.setSkip(page * BRequest.QUERY_LIMIT_COUNT);
        query.setLimit(BRequest.QUERY_LIMIT_COUNT);
        query.findObjects(BmobServer.context(), listener);
    }

    /** The number of users whose username holds name. */
    public void querySearchTotalCount(String name, CountListener listener) {
        BmobQuery<BmobChatUser> query = new BmobQuery<BmobChatUser>();
        query.addWhereContains("username", name);
        query.count(BmobServer.context(), BmobChatUser.class, listener);
    }

    /** Binds the user to this device. */
    public void updateInstallIdForUser(BmobChatUser user, UpdateListener listener) {
        user.setInstallId(BmobServer.installId());
        user.setDeviceType("android");
        user.update(BmobServer.context(), listener);
    }

    /** Adds the request's sender to the current user's contacts and marks its requests agreed. */
    public void agreeAddContact(BmobInvitation invitation, UpdateListener listener) {
        try {
            String me = BmobServer.currentUserId();
            BmobServer.relateUsers(me, "contacts", invitation.getFromid(), true);
            BmobDB.create(null, me).agree(invitation.getFromid());
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    public void deleteContact(String objectId, UpdateListener listener) {
        try {
            BmobServer.relateUsers(BmobServer.currentUserId(), "contacts", objectId, false);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    /** Moves the user with that username from the current user's contacts to its black list. */
    public void addBlack(String username, UpdateListener listener) {
        try {
            String me = BmobServer.currentUserId();
            String other = BmobServer.userId(username);
            BmobServer.relateUsers(me, "blacklist", other, true);
            BmobServer.relateUsers(me, "contacts", other, false);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }

    public void removeBlack(String username, UpdateListener listener) {
        try {
            BmobServer.relateUsers(BmobServer.currentUserId(), "blacklist", BmobServer.userId(username), false);
            BmobServer.reply(listener, null, null);
        } catch (BmobServer.Failure failure) {
            BmobServer.reply(listener, failure, null);
        }
    }
}
