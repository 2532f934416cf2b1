/*
 * Holds one order as a BmobObject: title, codes for time type, state and type, money amounts,
 * address, phone, description, a start-time string, game time, two flags, a location, a
 * BmobRelation attachItem and two User links (user and receive_user). An empty constructor lets
 * callers fill fields through setters. An eleven-argument constructor sets the core fields and
 * leaves receive_user, order_start_time, order_game_time, jiangli_money, attachItem and both flags
 * unset. Order is also the key type of BaseMapAdapter's map, so its equality decides whether two
 * orders share one row there.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import java.io.Serializable;

public class Order extends BmobObject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Package access, not private, so classes in this package can reach it without going through
     * the accessors.
     */
    BmobRelation attachItem;
    private String order_title;//标题
    /**
     * order_timeType, order_state and order_type are boxed Integer codes that are null until set;
     * this class defines no allowed values for them.
     */
    private Integer order_timeType;//时间类型
    private Integer order_state;//订单状态
    /**
     * Money amounts are boxed Doubles that are null until set, and they use binary floating point.
     * Sums like 0.1 + 0.2 give 0.30000000000000004, so any rounding to cents is left to callers.
     */
    private Double order_commission;//佣金
    private Double order_benjin;//本金
    private String order_address;//地址
    private String order_phone;//电话
    private String order_description;//内容
    private User user;
    private User receive_user;//接单人
    private BmobGeoPoint location;
    /**
     * A single string; no format is parsed or enforced here.
     */
    private String order_start_time;//起止时间
    private Integer order_type;//订单类型
    private Integer order_game_time;
    private Double jiangli_money;
    private boolean is_collect_ok;
    private boolean is_photo_description;

    /**
     * Java supplies no implicit no-argument constructor once another constructor is declared, so
     * this one must stay explicit. Every field then starts at its default: null for objects, false
     * for the two booleans.
     */
    public Order() {

    }

    public boolean isIs_photo_description() {
        return is_photo_description;
    }

    public void setIs_photo_description(boolean is_photo_description) {
        this.is_photo_description = is_photo_description;
    }

    public BmobRelation getAttachItem() {
        return attachItem;
    }

    public void setAttachItem(BmobRelation attachItem) {
        this.attachItem = attachItem;
    }

    public Integer getOrder_game_time() {
        return order_game_time;
    }

    public void setOrder_game_time(Integer order_game_time) {
        this.order_game_time = order_game_time;
    }

    public Integer getOrder_type() {
        return order_type;
    }

    public void setOrder_type(Integer order_type) {
        this.order_type = order_type;
    }

    public Double getJiangli_money() {
        return jiangli_money;
    }

    public void setJiangli_money(Double jiangli_money) {
        this.jiangli_money = jiangli_money;
    }

    public Double getOrder_benjin() {
        return order_benjin;
    }

    public boolean isIs_collect_ok() {
        return is_collect_ok;
    }

    public void setIs_collect_ok(boolean is_collect_ok) {
        this.is_collect_ok = is_collect_ok;
    }

    public void setOrder_benjin(Double order_benjin) {
        this.order_benjin = order_benjin;
    }

    public String getOrder_start_time() {
        return order_start_time;
    }

    public void setOrder_start_time(String order_start_time) {
        this.order_start_time = order_start_time;
    }

    public BmobGeoPoint getLocation() {
        return location;
    }

    public void setLocation(BmobGeoPoint location) {
        this.location = location;
    }

    public String getOrder_title() {
        return order_title;
    }

    public void setOrder_title(String order_title) {
        this.order_title = order_title;
    }

    public Integer getOrder_timeType() {
        return order_timeType;
    }

    public void setOrder_timeType(Integer order_timeType) {
        this.order_timeType = order_timeType;
    }

    public Integer getOrder_state() {
        return order_state;
    }

    public void setOrder_state(Integer order_state) {
        this.order_state = order_state;
    }

    public Double getOrder_commission() {
        return order_commission;
    }

    public void setOrder_commission(Double order_commission) {
        this.order_commission = order_commission;
    }

    public String getOrder_address() {
        return order_address;
    }

    public void setOrder_address(String order_address) {
        this.order_address = order_address;
    }

    public String getOrder_phone() {
        return order_phone;
    }

    public void setOrder_phone(String order_phone) {
        this.order_phone = order_phone;
    }

    public String getOrder_description() {
        return order_description;
    }

    public void setOrder_description(String order_description) {
        this.order_description = order_description;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getReceive_user() {
        return receive_user;
    }

    public void setReceive_user(User receive_user) {
        this.receive_user = receive_user;
    }

    /**
     * Stores each argument as given, with no null or range checks. The parameter order differs
     * from the field order. order_commission is fourth and order_benjin is tenth, and both are
     * Double, so swapping them compiles but stores each amount in the other's field.
     */
    public Order(String order_title, Integer order_timeType,
                 Integer order_state, Double order_commission,
                 String order_address, String order_phone, String order_description,
                 User user, BmobGeoPoint location, Double order_benjin,
                 Integer order_type) {
        super();
        this.order_title = order_title;
        this.order_timeType = order_timeType;
        this.order_state = order_state;
        this.order_commission = order_commission;
        this.order_address = order_address;
        this.order_phone = order_phone;
        this.order_description = order_description;
        this.user = user;
        this.location = location;
        this.order_benjin = order_benjin;
        this.order_type = order_type;
    }
}
