/*
 * Holds one comment as a BmobObject: its text, an Integer count, the User it came from and a
 * linked WeiboListItem, all through plain getters and setters.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

import java.io.Serializable;

/**
 * Declares Serializable itself, and fixes serialVersionUID at 1 so serialized instances keep a
 * stable version.
 */
public class CommentList extends BmobObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private WeiboListItem items;
    private String comment_content;
    /**
     * Boxed Integer that is null until set; nothing here keeps it in step with any actual number
     * of comments.
     */
    private Integer comment_coutn;
    private User from_user;

    public User getFrom_user() {
        return from_user;
    }

    public void setFrom_user(User from_user) {
        this.from_user = from_user;
    }

    public Integer getComment_coutn() {
        return comment_coutn;
    }

    public void setComment_coutn(Integer comment_coutn) {
        this.comment_coutn = comment_coutn;
    }

    public String getComment_content() {
        return comment_content;
    }

    public void setComment_content(String comment_content) {
        this.comment_content = comment_content;
    }

    public WeiboListItem getItems() {
        return items;
    }

    public void setItems(WeiboListItem items) {
        this.items = items;
    }

}
