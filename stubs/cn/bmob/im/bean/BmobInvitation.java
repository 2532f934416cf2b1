// Stand-in for Bmob IM's BmobInvitation (cn.bmob.im.bean): a friend request kept in the receiver's local IM data.
package cn.bmob.im.bean;

import java.io.Serializable;

public class BmobInvitation implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String fromid;
    private final String fromname;
    private final String avatar;
    private final String nick;
    private final long time;
    private int status;

    /** status: 0 waiting, 1 agreed. */
    public BmobInvitation(String fromid, String fromname, String avatar, String nick, long time, int status) {
        this.fromid = fromid;
        this.fromname = fromname;
        this.avatar = avatar;
        this.nick = nick;
        this.time = time;
        this.status = status;
    }

    public String getFromid() {
        return fromid;
    }

    /** The sender's username. */
    public String getFromname() {
        return fromname;
    }

    public String getAvatar() {
        return avatar;
    }

    public long getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    /** Set by the local IM data when the request is agreed to. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** A copy, so that callers never hold the stored request. */
    public BmobInvitation copy() {
        return new BmobInvitation(fromid, fromname, avatar, nick, time, status);
    }
}
