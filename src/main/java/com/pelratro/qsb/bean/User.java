/*
 * Extends the chat-library user with profile, location, order, account and moderation fields for
 * this app. Location is kept both as two coordinate strings and as a geo point, and orders,
 * account details and cash-outs are held as Bmob relations rather than embedded lists. All members
 * are plain accessors that copy values in and out unchanged.
 */
package com.pelratro.qsb.bean;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import java.io.Serializable;

/**
 * Implements Serializable so a User can be passed whole, for example inside another serialized
 * bean such as a shout item.
 */
public class User extends BmobChatUser implements Serializable{
	/**
	 * Fixed serial version keeps serialized users readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	/**所在位置  经度*/
	private String location_x;
	/**所在位置  纬度*/
	private String location_y;
	/** 性别*/
	private Integer user_sex;
	/** 生日*/
	private String user_birthday;
	/** 城市*/
	private String user_city;
	/** 个性签名*/
	private String user_individuality_signature;
	/** 电话号*/
	private String user_phone;
	/** 发布的单 关系*/
	private BmobRelation order_id;
	/** 接收到的单 关系*/
	private BmobRelation order_receive_id;
	/** 地理坐标*/
	private BmobGeoPoint location;
	/** 认证*/
	private Authentication authentication;
	/**上次登录地址（不覆盖，只替换）**/
	private String last_address;
	/**排序字母*/
	private String sortLetters;
	/**登录这个用户的手机唯一标识*/
	private String ANDROID_ID;
	/**开通vip时的时间*/
	private String start_vip_time;
	/**版本号*/
	private String version_code;
	/**用户帐户详情 关系*/
	private BmobRelation account_detail_id;
	/**提现 关系*/
	private BmobRelation cash;
	/**封号标记*/
	private boolean seal_up;
	/**邀请码*/
	private String recommendUser;
	/**账户余额*/
	private Double balance;
	/**发单量*/
	private Integer release_order_total;
	/**接单量*/
	private Integer receiver_order_count;
	/**抢单量*/
	private Integer rob_count;
	/**是否允许搜索到*/
	private boolean wheather_allow_add;
	/**代理用户标记*/
	private Integer agent_user;
	/**用户等级*/
	private String user_level;
	/**奖励币使用限制*/
	private String bonus_mark;
	
	/**
	 * No-arg constructor needed so the SDK and serialization can create empty instances.
	 */
	public User() {
		
	}
	/**
	 * Sets only city, signature, phone and agent flag; every other field keeps its default, so
	 * boxed counts and balance stay null and flags stay false.
	 */
	public User(String user_city,String user_individuality_signature,String user_phone,Integer agent_user ) {
		this.user_city = user_city;
		this.user_individuality_signature = user_individuality_signature;
		this.user_phone = user_phone;
		this.agent_user = agent_user;
	}
	
	public String getUser_level() {
		return user_level;
	}
	public void setUser_level(String user_level) {
		this.user_level = user_level;
	}
	/**
	 * Primitive boolean, so an unset user reads as not searchable.
	 */
	public boolean isWheather_allow_add() {
		return wheather_allow_add;
	}
	public void setWheather_allow_add(boolean wheather_allow_add) {
		this.wheather_allow_add = wheather_allow_add;
	}
	/**
	 * Accessor names drop the underscore used by the field bonus_mark, so searching by field name
	 * misses these methods.
	 */
	public String getBonusMark() {
		return bonus_mark;
	}
	public void setBonusMark(String bonusMark) {
		bonus_mark = bonusMark;
	}
	public String getANDROID_ID() {
		return ANDROID_ID;
	}
	public void setANDROID_ID(String aNDROID_ID) {
		ANDROID_ID = aNDROID_ID;
	}
	public String getStart_vip_time() {
		return start_vip_time;
	}
	public void setStart_vip_time(String start_vip_time) {
		this.start_vip_time = start_vip_time;
	}
	/**
	 * Returns the longitude text kept apart from the geo point in location; the two are never
	 * synced here, so updating one leaves the other stale.
	 */
	public String getX() {
		return location_x;
	}
	public void setX(String location_x) {
		this.location_x = location_x;
	}
	/**
	 * Latitude counterpart of getX, also independent of location.
	 */
	public String getY() {
		return location_y;
	}
	public void setY(String location_y) {
		this.location_y = location_y;
	}
	/**
	 * Boxed counters may be null for a user that never had them set, so callers must check before
	 * incrementing.
	 */
	public Integer getRelease_order_total() {
		return release_order_total;
	}
	public void setRelease_order_total(Integer release_order_total) {
		this.release_order_total = release_order_total;
	}
	public Integer getReceiver_order_count() {
		return receiver_order_count;
	}
	public void setReceiver_order_count(Integer receiver_order_count) {
		this.receiver_order_count = receiver_order_count;
	}
	public Integer getRob_count() {
		return rob_count;
	}
	public void setRob_count(Integer rob_count) {
		this.rob_count = rob_count;
	}
	
	public String getVersion_code() {
		return version_code;
	}
	public void setVersion_code(String version_code) {
		this.version_code = version_code;
	}
	public BmobRelation getAccount_detail_id() {
		return account_detail_id;
	}
	public void setAccount_detail_id(BmobRelation account_detail_id) {
		this.account_detail_id = account_detail_id;
	}
	
	/**
	 * Primitive flag, so a user never marked reads as not sealed.
	 */
	public boolean isSeal_up() {
		return seal_up;
	}
	public void setSeal_up(boolean seal_up) {
		this.seal_up = seal_up;
	}
	public BmobRelation getCash() {
		return cash;
	}
	public void setCash(BmobRelation cash) {
		this.cash = cash;
	}

	/**
	 * Balance is a boxed Double and may be null; it is also stored as floating point, so repeated
	 * sums can drift by small fractions.
	 */
	public void setBalance(Double balance) {
		this.balance = balance;
	}
	public Double getBalance() {
		return balance;
	}
	public String getRecommendUser() {
		return recommendUser;
	}
	public void setRecommendUser(String recommendUser) {
		this.recommendUser = recommendUser;
	}
	public Integer getAgent_user() {
		return agent_user;
	}
	public void setAgent_user(Integer agent_user) {
		this.agent_user = agent_user;
	}
	public String getUser_birthday() {
		return user_birthday;
	}
	public void setUser_birthday(String user_birthday) {
		this.user_birthday = user_birthday;
	}
	public String getSortLetters() {
		return sortLetters;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
	public String getUser_city() {
		return user_city;
	}
	public void setUser_city(String user_city) {
		this.user_city = user_city;
	}
	public Integer getUser_sex() {
		return user_sex;
	}
	public void setUser_sex(Integer user_sex) {
		this.user_sex = user_sex;
	}
	public String getUser_individuality_signature() {
		return user_individuality_signature;
	}
	public void setUser_individuality_signature(String user_individuality_signature) {
		this.user_individuality_signature = user_individuality_signature;
	}
	public String getUser_phone() {
		return user_phone;
	}
	public void setUser_phone(String user_phone) {
		this.user_phone = user_phone;
	}
	public BmobRelation getOrder_id() {
		return order_id;
	}
	public void setOrder_id(BmobRelation order_id) {
		this.order_id = order_id;
	}
	public BmobRelation getOrder_receive_id() {
		return order_receive_id;
	}
	public void setOrder_receive_id(BmobRelation order_receive_id) {
		this.order_receive_id = order_receive_id;
	}
	public BmobGeoPoint getLocation() {
		return location;
	}
	public void setLocation(BmobGeoPoint location) {
		this.location = location;
	}
	public Authentication getAuthentication() {
		return authentication;
	}
	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}

	/**
	 * 设置上次登录地址（地址会被替换）
	 */
	public void setAddress(String lastAddress) {
		// Overwrites the single stored address, so only the most recent one is ever kept.
		this.last_address = lastAddress;
	}
    /**
     * 获取上次登录地址 （地址会被替换）
     */
	public String getAddress(){
		// Returns null until setAddress has been called.
		return last_address;
	}
	
}
