/*
 * Holds one row of tipping settings: reward amounts and allowed counts for three star levels, a
 * platform cut, and on/off switches with sender and recipient ratios for a reward-currency
 * promotion tied to a city code string. Every member is a plain accessor, so any rule that
 * combines these values lives in the code that reads them.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

/**
 * 打赏限制表
 */
public class RewardLimitation extends BmobObject{
	/**
	 * Fixed serial version, so Java-serialized copies stay readable as long as the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;
	/**一星级奖励*/
	private Double FirstClassAward;
	/**二星级奖励*/
	private Double TwoLevelAwards;
	/**三星级奖励*/
	private Double ThreeLevelAwards;
	/**一星级奖励次数*/
	private Double FirstClassAwardNum;
	/**二星级奖励次数*/
	private Double TwoLevelAwardsNum;
	/**三星级奖励次数*/
	private Double ThreeLevelAwardsNum;
	/**平台抽成*/
	private Double PlatformFee;
	/**是否奖励币活动，是 true 否false*/
	private boolean b_RewardCurrencyActivity;
	/**是否对发送方进行奖励 是 true 否false*/
	private boolean b_SenderAward;
	/**是否对接收方进行奖励 是 true 否false*/
	private boolean b_RecipientAward;
	/**发送方奖励比例*/
	private Double d_SenderAwardRatio;
	/**接受方奖励比例*/
	private Double d_RecipientAwardRatio;
	/**开通奖励币活动的城市编码*/
	private String CityAwardCode;
	
	/**
	 * The switch fields are primitive booleans, so a row that never set them reads as false,
	 * meaning the promotion and both reward sides are off.
	 */
	public boolean isB_RewardCurrencyActivity() {
		return b_RewardCurrencyActivity;
	}
	/**
	 * Each reward and count getter returns a boxed Double that is null when unset, so unboxing the
	 * result with arithmetic throws NullPointerException; counts are stored as Double too, not as
	 * whole numbers.
	 */
	public Double getFirstClassAward() {
		return FirstClassAward;
	}
	public Double getTwoLevelAwards() {
		return TwoLevelAwards;
	}
	public Double getThreeLevelAwards() {
		return ThreeLevelAwards;
	}
	public Double getFirstClassAwardNum() {
		return FirstClassAwardNum;
	}
	public Double getTwoLevelAwardsNum() {
		return TwoLevelAwardsNum;
	}
	public Double getThreeLevelAwardsNum() {
		return ThreeLevelAwardsNum;
	}
	public Double getPlatformFee() {
		return PlatformFee;
	}
	/**
	 * Stores the cut as given, with no check on its range or sign.
	 */
	public void setPlatformFee(Double platformFee) {
		PlatformFee = platformFee;
	}
	public boolean isB_SenderAward() {
		return b_SenderAward;
	}
	public void setB_SenderAward(boolean b_SenderAward) {
		this.b_SenderAward = b_SenderAward;
	}
	public boolean isB_RecipientAward() {
		return b_RecipientAward;
	}
	public void setB_RecipientAward(boolean b_RecipientAward) {
		this.b_RecipientAward = b_RecipientAward;
	}
	/**
	 * Ratios are stored and returned unchanged; nothing here checks that they fall in any range or
	 * that sender and recipient ratios relate to each other.
	 */
	public Double getD_SenderAwardRatio() {
		return d_SenderAwardRatio;
	}
	public void setD_SenderAwardRatio(Double d_SenderAwardRatio) {
		this.d_SenderAwardRatio = d_SenderAwardRatio;
	}
	public Double getD_RecipientAwardRatio() {
		return d_RecipientAwardRatio;
	}
	public void setD_RecipientAwardRatio(Double d_RecipientAwardRatio) {
		this.d_RecipientAwardRatio = d_RecipientAwardRatio;
	}
	/**
	 * The city code is one String, so any test of a city against it is done by the caller.
	 */
	public String getCityAwardCode() {
		return CityAwardCode;
	}
	public void setCityAwardCode(String cityAwardCode) {
		CityAwardCode = cityAwardCode;
	}
	
}
