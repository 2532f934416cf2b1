// Stand-in for Bmob IM's BmobDB (cn.bmob.im.db): one user's local IM data (friend requests, chat messages, recent
// conversations), kept in memory for the process; contacts and black list are that user's relations on the server.
// create(Context) follows whoever is the current user at each call.
package cn.bmob.im.db;

import android.content.Context;

import com.google.gson.Gson;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.bean.BmobRecent;
import cn.bmob.v3.BmobServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BmobDB {

    private static class Local {
        final List<BmobInvitation> invitations = new ArrayList<BmobInvitation>();
        final List<BmobMsg> messages = new ArrayList<BmobMsg>();
        final Map<String, BmobRecent> recents = new LinkedHashMap<String, BmobRecent>();
    }

    private static final Gson GSON = new Gson();
    /** Local data by the objectId of its user; guarded by BmobServer's lock. */
    private static final Map<String, Local> LOCALS = new HashMap<String, Local>();
    private final String userId;

    private BmobDB(String userId) {
        this.userId = userId;
    }

    /** The current user's local data. */
    public static BmobDB create(Context context) {
        BmobServer.bind(context);
        return new BmobDB(null);
    }

    public static BmobDB create(Context context, String userId) {
        BmobServer.bind(context);
        return new BmobDB(userId);
    }

    /** Drops every user's local data (called by BmobServer.reset). */
    public static void clearAll() {
        synchronized (BmobServer.class) {
            LOCALS.clear();
        }
    }

    public List<BmobChatUser> getContactList() {
        return BmobServer.relatedUsers(owner(), "contacts", BmobChatUser.class);
    }

    public boolean isBlackUser(String objectId) {
        return BmobServer.isRelated(owner(), "blacklist", objectId);
    }

    public int getAllUnReadCount() {
        return unread(null);
    }

    public boolean hasUnReadMsg() {
        return unread(null) > 0;
    }

    public int getUnreadCount(String targetId) {
        return unread(targetId);
    }

    public boolean hasNewInvite() {
        synchronized (BmobServer.class) {
            for (BmobInvitation invitation : local().invitations) {
                if (invitation.getStatus() == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The conversations, the latest message first. */
    public List<BmobRecent> queryRecents() {
        synchronized (BmobServer.class) {
            List<BmobRecent> recents = new ArrayList<BmobRecent>(local().recents.values());
            Collections.sort(recents, new Comparator<BmobRecent>() {
                @Override
                public int compare(BmobRecent a, BmobRecent b) {
                    return Long.compare(b.getTime(), a.getTime());
                }
            });
            return recents;
        }
    }

    /** The messages exchanged with that user, in the order they came. */
    public List<BmobMsg> queryMessages(String targetId) {
        synchronized (BmobServer.class) {
            List<BmobMsg> messages = new ArrayList<BmobMsg>();
            for (BmobMsg message : local().messages) {
                if (withUser(message, targetId)) {
                    messages.add(GSON.fromJson(GSON.toJson(message), BmobMsg.class));
                }
            }
            return messages;
        }
    }

    /** Marks the messages from that user read. */
    public void resetUnread(String targetId) {
        synchronized (BmobServer.class) {
            for (BmobMsg message : local().messages) {
                if (targetId != null && targetId.equals(message.getBelongId())) {
                    message.setIsReaded(1);
                }
            }
        }
    }

    public void deleteRecent(String targetId) {
        synchronized (BmobServer.class) {
            local().recents.remove(targetId);
        }
    }

    public void deleteMessages(String targetId) {
        synchronized (BmobServer.class) {
            for (Iterator<BmobMsg> it = local().messages.iterator(); it.hasNext(); ) {
                if (withUser(it.next(), targetId)) {
                    it.remove();
                }
            }
        }
    }

    /** The friend requests, oldest first. */
    public List<BmobInvitation> queryBmobInviteList() {
        synchronized (BmobServer.class) {
            List<BmobInvitation> invitations = new ArrayList<BmobInvitation>();
            for (BmobInvitation invitation : local().invitations) {
                invitations.add(invitation.copy());
            }
            return invitations;
        }
    }

    /** Deletes the requests of that sender made at that time (getTime() as decimal text). */
    public void deleteInviteMsg(String fromId, String time) {
        synchronized (BmobServer.class) {
            for (Iterator<BmobInvitation> it = local().invitations.iterator(); it.hasNext(); ) {
                BmobInvitation invitation = it.next();
                if (invitation.getFromid().equals(fromId) && String.valueOf(invitation.getTime()).equals(time)) {
                    it.remove();
                }
            }
        }
    }

    /** Keeps a friend request (called by BmobChatManager.saveReceiveInvite). */
    public void saveInvitation(BmobInvitation invitation) {
        synchronized (BmobServer.class) {
            local().invitations.add(invitation.copy());
        }
    }

    /** Marks the requests of that sender agreed to (called by BmobUserManager.agreeAddContact). */
    public void agree(String fromId) {
        synchronized (BmobServer.class) {
            for (BmobInvitation invitation : local().invitations) {
                if (invitation.getFromid().equals(fromId)) {
                    invitation.setStatus(1);
                }
            }
        }
    }

    /**
     * Keeps a message once (a message already kept, by objectId, is left as it is) and makes it the last one of its
     * conversation; a message from the other user stays unread if unread (called by BmobChatManager).
     */
    public void saveMessage(BmobMsg message, boolean unread) {
        synchronized (BmobServer.class) {
            Local local = local();
            for (BmobMsg kept : local.messages) {
                if (kept.getObjectId() != null && kept.getObjectId().equals(message.getObjectId())) {
                    return;
                }
            }
            BmobMsg kept = GSON.fromJson(GSON.toJson(message), BmobMsg.class);
            String owner = owner();
            kept.setIsReaded(unread && !kept.getBelongId().equals(owner) ? 0 : 1);
            local.messages.add(kept);
            String targetId = null;
            for (String id : kept.getConversationId().split("&")) {
                if (!id.equals(owner)) {
                    targetId = id;
                }
            }
            BmobChatUser target = BmobServer.user(targetId, BmobChatUser.class);
            if (target == null) {
                target = new BmobChatUser();
            }
            local.recents.put(targetId, new BmobRecent(targetId, target.getUsername(), target.getNick(),
                    target.getAvatar(), kept.getContent(), kept.getMsgType(), Long.parseLong(kept.getMsgTime())));
        }
    }

    /** Marks the message of that conversation and time read by the receiver (called by BmobChatManager). */
    public void markReaded(String conversationId, String msgTime) {
        synchronized (BmobServer.class) {
            for (BmobMsg message : local().messages) {
                if (message.getConversationId().equals(conversationId) && message.getMsgTime().equals(msgTime)) {
                    message.setStatus(2);
                }
            }
        }
    }

    private String owner() {
        return userId != null ? userId : BmobServer.currentUserId();
    }

    private Local local() {
        String owner = String.valueOf(owner());
        Local local = LOCALS.get(owner);
        if (local == null) {
            local = new Local();
            LOCALS.put(owner, local);
        }
        return local;
    }

    private int unread(String targetId) {
        synchronized (BmobServer.class) {
            String owner = owner();
            int count = 0;
            for (BmobMsg message : local().messages) {
                if (message.getIsReaded() == 0 && !message.getBelongId().equals(owner)
                        && (targetId == null || targetId.equals(message.getBelongId()))) {
                    count++;
                }
            }
            return count;
        }
    }

    private static boolean withUser(BmobMsg message, String userId) {
        for (String id : message.getConversationId().split("&")) {
            if (id.equals(userId)) {
                return true;
            }
        }
        return false;
    }
}
