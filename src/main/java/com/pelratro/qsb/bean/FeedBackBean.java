/*
 * Holds one feedback entry as a BmobObject: the User it came from and the feedback text, through
 * plain getters and setters with no checks.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class FeedBackBean extends BmobObject {
    private static final long serialVersionUID = 1L;
    private User user;//反馈人
    private String feedback_contect;//反馈内容

    public String getFeedback_contect() {
        return feedback_contect;
    }

    public void setFeedback_contect(String feedback_contect) {
        this.feedback_contect = feedback_contect;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


}
