/*
 * Holds one cash record as a BmobObject with a name, an is_need_cash flag, an amount, an account
 * string and the owning User, all through unchecked getters and setters.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class Cash extends BmobObject {
    private String name;
    private boolean is_need_cash;
    /**
     * A primitive double, so an unset amount reads 0.0 rather than null. Binary floating point
     * gives 0.1 + 0.2 as 0.30000000000000004, so any rounding to cents is left to callers.
     */
    private double cash_number;//金额
    private String cash_account;//账户
    private User user;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIs_need_cash() {
        return is_need_cash;
    }

    public void setIs_need_cash(boolean is_need_cash) {
        this.is_need_cash = is_need_cash;
    }

    public double getCash_number() {
        return cash_number;
    }

    public void setCash_number(double cash_number) {
        this.cash_number = cash_number;
    }

    public String getCash_account() {
        return cash_account;
    }

    public void setCash_account(String cash_account) {
        this.cash_account = cash_account;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }


}
