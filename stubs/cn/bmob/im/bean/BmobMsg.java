// Stand-in for Bmob IM's BmobMsg (cn.bmob.im.bean): a chat message, a row of the BmobMsg table and a record of the
// local IM data of both users. belong* name its sender; the conversation id is "senderId&receiverId".
package cn.bmob.im.bean;

import cn.bmob.v3.BmobObject;

public class BmobMsg extends BmobObject {

    private static final long serialVersionUID = 1L;
    private String conversationId;
    private String belongId;
    private String belongUsername;
    private String belongNick;
    private String belongAvatar;
    private String content;
    /** 1 text, 2 image, 3 location, 4 voice. */
    private Integer msgType;
    /** Seconds since 1970, as text. */
    private String msgTime;
    /** 0 unread, 1 read. */
    private Integer isReaded;
    /** 1 sent, 2 read by the receiver. */
    private Integer status;

    public BmobMsg(BmobChatUser from, String toId, String content, int msgType, String msgTime) {
        this.conversationId = from.getObjectId() + "&" + toId;
        this.belongId = from.getObjectId();
        this.belongUsername = from.getUsername();
        this.belongNick = from.getNick();
        this.belongAvatar = from.getAvatar();
        this.content = content;
        this.msgType = msgType;
        this.msgTime = msgTime;
        this.isReaded = 0;
        this.status = 1;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getBelongId() {
        return belongId;
    }

    public String getBelongUsername() {
        return belongUsername;
    }

    public String getBelongNick() {
        return belongNick;
    }

    public String getContent() {
        return content;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public Integer getIsReaded() {
        return isReaded;
    }

    public void setIsReaded(Integer isReaded) {
        this.isReaded = isReaded;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
