/*
 * One cloud row per money movement: the user, a numeric type code, the amount, the balance left
 * afterwards, a text timestamp and a running count of entries.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

/**
 * 交易明细
 */
public class Transaction extends BmobObject{
	/**
	 * Points at the user record whose money moved.
	 */
	private User	 tUser;//交易用户
	private Integer	 tType;//交易类型
	private Double	 tMoney;//交易金额
	/**
	 * Records the balance after this entry, so it can be shown without recomputing from earlier
	 * rows.
	 */
	private Double	 tBalance;//交易后的余额
	/**
	 * Stored as text, so ordering by it is string ordering.
	 */
	private String	 tDate;//交易时间
	private Integer  tMoneyCount;//资金总笔数
	
	
	/**
	 * No-arg form lets the SDK build empty instances before filling fields.
	 */
	public Transaction(){}
	/**
	 * Order is type, amount, balance, date, user, count, which differs from the field order, so
	 * positional calls must match this signature.
	 */
	public Transaction(Integer	 tType,Double	 tMoney,Double	 tBalance,String	 tDate,User tUser,Integer moneycount){
		this.tType=tType;
		this.tMoney=tMoney;
		this.tBalance=tBalance;
		this.tDate=tDate;
		this.tUser=tUser;
		this.tMoneyCount=moneycount;
	}
	
	public Integer gettMoneyCount() {
		return tMoneyCount;
	}
	public void settMoneyCount(Integer tMoneyCount) {
		this.tMoneyCount = tMoneyCount;
	}
	public User gettUser() {
		return tUser;
	}
	public void settUser(User tUser) {
		this.tUser = tUser;
	}
	public Integer gettType() {
		return tType;
	}
	public void settType(Integer tType) {
		this.tType = tType;
	}
	public Double gettMoney() {
		return tMoney;
	}
	public void settMoney(Double tMoney) {
		this.tMoney = tMoney;
	}
	public Double gettBalance() {
		return tBalance;
	}
	public void settBalance(Double tBalance) {
		this.tBalance = tBalance;
	}
	public String gettDate() {
		return tDate;
	}
	public void settDate(String tDate) {
		this.tDate = tDate;
	}
	
}
