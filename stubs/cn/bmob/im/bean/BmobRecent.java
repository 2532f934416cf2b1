// Stand-in for Bmob IM's BmobRecent (cn.bmob.im.bean): a conversation in the recent list of the local IM data, with
// its last message.
package cn.bmob.im.bean;

public class BmobRecent {

    private final String targetid;
    private final String userName;
    private final String nick;
    private final String avatar;
    private final String message;
    private final int type;
    private final long time;

    public BmobRecent(String targetid, String userName, String nick, String avatar, String message, int type,
            long time) {
        this.targetid = targetid;
        this.userName = userName;
        this.nick = nick;
        this.avatar = avatar;
        this.message = message;
        this.type = type;
        this.time = time;
    }

    /** The objectId of the other user. */
    public String getTargetid() {
        return targetid;
    }

    public String getUserName() {
        return userName;
    }

    public String getNick() {
        return nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMessage() {
        return message;
    }

    /** The last message's type, as BmobMsg.getMsgType. */
    public int getType() {
        return type;
    }

    /** The last message's time, in seconds since 1970. */
    public long getTime() {
        return time;
    }
}
