/*
 * Holds one identity-verification record as a BmobObject: an ID number, two image fields, a
 * failure reason, the owning User and an Integer state. Each is exposed through a plain getter and
 * setter with no checks.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class Authentication extends BmobObject {
    private static final long serialVersionUID = 1L;
    private String id_card_number;//身份证号码
    private String id_card_positive;//身份证正面
    private String id_card_photo;//身份证手持合照
    /**
     * Only a text field; nothing here ties it to authentication_state or clears it when the state
     * changes.
     */
    private String failure_Reason;//失败原因
    private User user;
    /**
     * Boxed Integer, so it reads null until set, and this class defines no allowed values for it.
     */
    private Integer authentication_state; //认证状态

    public String getFailure_Reason() {
        return failure_Reason;
    }

    public void setFailure_Reason(String failure_Reason) {
        this.failure_Reason = failure_Reason;
    }

    public String getId_card_number() {
        return id_card_number;
    }

    public void setId_card_number(String id_card_number) {
        this.id_card_number = id_card_number;
    }

    public String getId_card_positive() {
        return id_card_positive;
    }

    public void setId_card_positive(String id_card_positive) {
        this.id_card_positive = id_card_positive;
    }

    public String getId_card_photo() {
        return id_card_photo;
    }

    public void setId_card_photo(String id_card_photo) {
        this.id_card_photo = id_card_photo;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Integer getAuthentication_state() {
        return authentication_state;
    }

    public void setAuthentication_state(Integer authentication_state) {
        this.authentication_state = authentication_state;
    }

}
