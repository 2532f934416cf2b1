/*
 * Holds one exchange record as a BmobObject: an arrival flag, a money value and an integral count
 * as boxed Doubles, two time strings, the User and a linked IntergralBean. Each has a plain getter
 * and setter with no checks.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class ExchangeMoneyBean extends BmobObject {
    private static final long serialVersionUID = 1L;
    private boolean successfully_arrived;//是否成功到账
    /**
     * This field and user are public, so they can be changed directly as well as through their
     * setters.
     */
    public Double use_money_value;//兑换人民币数额
    private Double exchange_integrl_num;//兑换积分数
    /**
     * Times are kept as plain strings. Nothing here parses or compares them, so checking
     * exchange_time against open_exchange_money_time is left to callers and depends on the format
     * they write.
     */
    private String exchange_time;//兑换时间
    public User user;
    private String open_exchange_money_time;//开放兑换时间
    /**
     * Reached through getBean and setBean rather than through accessors named after the field.
     */
    private IntergralBean intergralBean;

    /**
     * Returns a primitive boolean under a get prefix, and it reads false until set.
     */
    public boolean getSuccessfully_arrived() {
        return successfully_arrived;
    }

    public void setSuccessfully_arrived(boolean successfully_arrived) {
        this.successfully_arrived = successfully_arrived;
    }

    public IntergralBean getBean() {
        return intergralBean;
    }

    public void setBean(IntergralBean bean) {
        this.intergralBean = bean;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Double getUse_money_value() {
        return use_money_value;
    }

    public void setUse_money_value(Double use_money_value) {
        this.use_money_value = use_money_value;
    }

    public Double getExchange_integrl_num() {
        return exchange_integrl_num;
    }

    public void setExchange_integrl_num(Double exchange_integrl_num) {
        this.exchange_integrl_num = exchange_integrl_num;
    }

    public String getExchange_time() {
        return exchange_time;
    }

    public void setExchange_time(String exchange_time) {
        this.exchange_time = exchange_time;
    }

    public String getOpen_exchange_money_time() {
        return open_exchange_money_time;
    }

    public void setOpen_exchange_money_time(String open_exchange_money_time) {
        this.open_exchange_money_time = open_exchange_money_time;
    }


}
