// Stand-in for Bmob IM's BmobChatUser (cn.bmob.im.bean): a _User row with the IM's columns. Its contacts live in
// the relation field contacts; the black list in the relation blacklist.
package cn.bmob.im.bean;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobRelation;

import java.io.Serializable;

public class BmobChatUser extends BmobUser implements Serializable {

    private static final long serialVersionUID = 1L;
    private String nick;
    private String avatar;
    private String installId;
    private String deviceType;
    private BmobRelation contacts;

    public BmobChatUser() {
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** The device the user last logged in on; set by the server at log-in. */
    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public BmobRelation getContacts() {
        return contacts;
    }

    public void setContacts(BmobRelation contacts) {
        this.contacts = contacts;
    }
}
