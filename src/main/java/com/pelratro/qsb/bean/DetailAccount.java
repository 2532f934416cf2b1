/*
 * Holds one account-detail record as a BmobObject. The kind of record is marked by many
 * independent boolean flags, each false until set. Money and integral amounts sit beside them with
 * their count fields, along with links to an Order and a User. Every accessor only stores or
 * returns its field, so nothing computes one value from another or checks that the flags agree.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

public class DetailAccount extends BmobObject {
    private static final long serialVersionUID = 1L;
    /**
     * Each flag is its own primitive boolean. The class does not stop several from being true at
     * once, so code that reads a record must decide which flag wins when more than one is set.
     */
    private boolean cash;//提现
    private boolean return_money;//打赏
    private boolean return_bzj;//订单返回保证金
    private boolean income;//收入
    private boolean expenditure;//支出
    private boolean vip;
    private boolean recharge;//充值
    private boolean is_master_order;
    private boolean failure_pay;//充值失败
    private boolean open_vip_error;//开通会员失败
    private boolean pay_error;//付款失败
    private boolean release_order_jl;//发布委托订单返奖励
    private boolean receive_order_jl;
    private boolean first_bonus_points;//完成首单奖励
    private boolean monthly_bonus_points;//完成月奖励
    private boolean Integral_exchange;//积分兑换钱币
    private boolean isJiangli;//奖励
    private boolean cash_error;//提现失败
    /**
     * The getters keep the field names (isAccountAmountType, isQsMoneyType), but the setters drop
     * the is prefix (setAccountAmountType, setQsMoneyType).
     */
    private boolean isAccountAmountType;//是否为余额发生类型
    private boolean isQsMoneyType;//是否为前途钱币账户发生类型
    /**
     * tMoney and tMoneyCount are primitive doubles and read 0.0 until set. tIntegral,
     * tIntegralCount and tJiangli are boxed Double and read null, so callers that unbox those
     * three must check for null first.
     */
    private double tMoney;
    /**
     * Stored as given. No setter checks tMoneyCount against tMoney or tIntegralCount against
     * tIntegral, so a count field holds whatever the writer supplied.
     */
    private double tMoneyCount;
    private Double tIntegral;//积分发生额
    private Double tIntegralCount;//积分结余
    private Double tJiangli;
    /**
     * Both links are null until set, and nothing here requires either one.
     */
    private Order order;
    private User user;

    public boolean isAccountAmountType() {
        return isAccountAmountType;
    }

    public void setAccountAmountType(boolean isAccountAmountType) {
        this.isAccountAmountType = isAccountAmountType;
    }

    public boolean isQsMoneyType() {
        return isQsMoneyType;
    }

    public void setQsMoneyType(boolean isQsMoneyType) {
        this.isQsMoneyType = isQsMoneyType;
    }

    public boolean isFirst_bonus_points() {
        return first_bonus_points;
    }

    public void setFirst_bonus_points(boolean first_bonus_points) {
        this.first_bonus_points = first_bonus_points;
    }

    public boolean isReceive_order_jl() {
        return receive_order_jl;
    }

    public void setReceive_order_jl(boolean receive_order_jl) {
        this.receive_order_jl = receive_order_jl;
    }

    public boolean isMonthly_bonus_points() {
        return monthly_bonus_points;
    }

    public void setMonthly_bonus_points(boolean monthly_bonus_points) {
        this.monthly_bonus_points = monthly_bonus_points;
    }

    /**
     * These are the accessors for is_master_order under a different name, so a search for the
     * field's own name finds no getter or setter.
     */
    public boolean isOpenMaster() {
        return is_master_order;
    }

    public void setOpenMaster(boolean is_master_order) {
        this.is_master_order = is_master_order;
    }

    public boolean isReturn_bzj() {
        return return_bzj;
    }

    public void setReturn_bzj(boolean return_bzj) {
        this.return_bzj = return_bzj;
    }

    public boolean isIntegral_exchange() {
        return Integral_exchange;
    }

    public void setIntegral_exchange(boolean integral_exchange) {
        Integral_exchange = integral_exchange;
    }


    /**
     * Returns the boxed value, which may be null; unboxing it to double without a check throws
     * NullPointerException.
     */
    public Double gettIntegral() {
        return tIntegral;
    }

    public void settIntegral(Double tIntegral) {
        this.tIntegral = tIntegral;
    }

    public Double gettIntegralCount() {
        return tIntegralCount;
    }

    public void settIntegralCount(Double tIntegralCount) {
        this.tIntegralCount = tIntegralCount;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public boolean isOpen_vip_error() {
        return open_vip_error;
    }

    public void setOpen_vip_error(boolean open_vip_error) {
        this.open_vip_error = open_vip_error;
    }

    public boolean isPay_error() {
        return pay_error;
    }

    public void setPay_error(boolean pay_error) {
        this.pay_error = pay_error;
    }

    public boolean isRelease_order_jl() {
        return release_order_jl;
    }

    public void setRelease_order_jl(boolean release_order_jl) {
        this.release_order_jl = release_order_jl;
    }

    /**
     * failure_pay and cash_error have getters but no setters. A new instance reads
     * false, and this class offers no way to change them.
     */
    public boolean isFailure_pay() {
        return failure_pay;
    }

    public boolean isCash() {
        return cash;
    }

    public void setCash(boolean cash) {
        this.cash = cash;
    }

    public boolean isIncome() {
        return income;
    }

    public void setIncome(boolean income) {
        this.income = income;
    }

    public boolean isExpenditure() {
        return expenditure;
    }

    public void setExpenditure(boolean expenditure) {
        this.expenditure = expenditure;
    }


    public boolean isRecharge() {
        return recharge;
    }


    public void setRecharge(boolean recharge) {
        this.recharge = recharge;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public boolean isReturn_money() {
        return return_money;
    }

    public void setReturn_money(boolean return_money) {
        this.return_money = return_money;
    }

    public boolean isJiangli() {
        return isJiangli;
    }

    public void setJiangli(boolean isJiangli) {
        this.isJiangli = isJiangli;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public double gettMoney() {
        return tMoney;
    }

    public void settMoney(double tMoney) {
        this.tMoney = tMoney;
    }

    public double gettMoneyCount() {
        return tMoneyCount;
    }

    public void settMoneyCount(double tMoneyCount) {
        this.tMoneyCount = tMoneyCount;
    }

    /**
     * Boxed Double like tIntegral, so the same null check applies before unboxing.
     */
    public Double gettJiangli() {
        return tJiangli;
    }

    public void settJiangli(Double tJiangli) {
        this.tJiangli = tJiangli;
    }

    public boolean isCash_error() {
        return cash_error;
    }


}
