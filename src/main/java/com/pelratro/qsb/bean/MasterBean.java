/*
 * Holds a master record as a BmobObject: an Integer state, an address, a Double cost, the owning
 * User, a location, a BmobRelation attachItem, an occupation, a description and an
 * is_photo_description flag. Three accessors use camel-case names that differ from their
 * snake-case fields: getMasterState, getMasterAddress and getMasterCost. A search by field name
 * misses them. Every accessor only stores or returns its field.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import java.io.Serializable;

public class MasterBean extends BmobObject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Read and written through getMasterState and setMasterState; it is null until set, and no
     * allowed values are defined here.
     */
    private Integer master_state;
    private String master_address;
    private Double master_cost;
    private User user;
    /**
     * BmobGeoPoint holds a latitude and longitude pair, unlike the plain master_address string
     * beside it. Nothing here keeps the two consistent.
     */
    private BmobGeoPoint location;
    /**
     * A BmobRelation holds a set of links to other Bmob objects, unlike the single pointer in
     * user, and what it links to is not fixed in this class.
     */
    private BmobRelation attachItem;
    private String occupation;
    private String master_description;//师傅描述
    /**
     * Primitive boolean, false until set; nothing here ties it to whether attachItem holds any
     * entries.
     */
    private boolean is_photo_description;//是否有附图

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public boolean isIs_photo_description() {
        return is_photo_description;
    }

    public void setIs_photo_description(boolean is_photo_description) {
        this.is_photo_description = is_photo_description;
    }

    public String getMaster_description() {
        return master_description;
    }

    public void setMaster_description(String master_description) {
        this.master_description = master_description;
    }

    public Integer getMasterState() {
        return master_state;
    }

    public void setMasterState(Integer master_state) {
        this.master_state = master_state;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BmobGeoPoint getLocation() {
        return location;
    }

    public void setLocation(BmobGeoPoint location) {
        this.location = location;
    }

    public String getMasterAddress() {
        return master_address;
    }

    public void setMasterAddress(String MasterAddress) {
        this.master_address = MasterAddress;
    }

    public Double getMasterCost() {
        return master_cost;
    }

    public void setMasterCost(Double master_cost) {
        this.master_cost = master_cost;
    }

    public void setAttachItem(BmobRelation attachItem) {
        this.attachItem = attachItem;
    }

    public BmobRelation getAttachItem() {
        return attachItem;
    }

}
