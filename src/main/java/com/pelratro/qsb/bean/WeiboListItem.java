/*
 * Cloud row for one shout in a feed list: author, text, like and comment totals, hide flag,
 * address and geo point, plus relations to attachments and comments. Two local flags track request
 * success and whether it was viewed, and a transient span holds formatted text for display only.
 * Every method is a plain accessor.
 */
package com.pelratro.qsb.bean;

import android.text.SpannableString;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobRelation;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class WeiboListItem extends BmobObject implements Serializable{
	/**
	 * Fixed serial version lets serialized items be read back while the field layout stays the
	 * same.
	 */
	private static final long serialVersionUID = 2211675288183861458L;
	/**
	 * Local flags start false; setSuccess and setBrowse are the only methods that change them.
	 */
	private boolean isSuccess = false;
	private boolean isBrowse = false;


	@Expose
	public User user;
	@Expose
	public String content;
	
	
	/**
	 * Primitive int, so an unset id reads as 0 rather than null.
	 */
	private int id;
	/**
	 * Boxed totals may be null on an item that never set them.
	 */
	private Integer zan_total;//赞总数
	private Integer comment_total;//评论总数
	private boolean hide_info;//是否隐藏信息
	private String location_address;


	private Integer total;//总数
	private String build_model;

	
	/**
	 * Package-private, unlike the other relation, so classes in the same package can reach it
	 * without the accessor.
	 */
	BmobRelation attachItem;
	private BmobRelation commentitem;
	private BmobGeoPoint location;
	
	/**
	 * Marked transient so Java serialization and Gson's default settings both skip it; it must be
	 * rebuilt after an item is deserialized.
	 */
	public transient SpannableString textSpannable;


	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public Integer getZan_total() {
		return zan_total;
	}
	public void setZan_total(Integer zan_total) {
		this.zan_total = zan_total;
	}
	public boolean isHide_info() {
		return hide_info;
	}
	public void setHide_info(boolean hide_info) {
		this.hide_info = hide_info;
	}
	public String getLocation_address() {
		return location_address;
	}
	public void setLocation_address(String location_address) {
		this.location_address = location_address;
	}
	public BmobGeoPoint getLocation() {
		return location;
	}
	public void setLocation(BmobGeoPoint location) {
		this.location = location;
	}
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public BmobRelation getAttachItem() {
		return attachItem;
	}

	public void setAttachItem(BmobRelation attachItem) {
		this.attachItem = attachItem;
	}

	public BmobRelation getCommentitem() {
		return commentitem;
	}

	/**
	 * Replaces the whole relation object; the parameter name differs from the field but it sets
	 * commentitem.
	 */
	public void setCommentitem(BmobRelation commitmentitem) {
		this.commentitem = commitmentitem;
	}
	public boolean isSuccess() {
		return isSuccess;
	}
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	public boolean isBrowse() {
		return isBrowse;
	}
	public void setBrowse(boolean isBrowse) {
		this.isBrowse = isBrowse;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
	}

	public String getBuild_model() {
		return build_model;
	}

	public void setBuild_model(String build_model) {
		this.build_model = build_model;
	}
	public Integer getComment_total() {
		return comment_total;
	}
	public void setComment_total(Integer comment_total) {
		this.comment_total = comment_total;
	}
	
	/**
	 * Total is separate from the like and comment totals and is stored unchanged; nothing here
	 * derives it from them.
	 */
	public void setTotal(Integer total) {
		this.total = total;
	}
	public Integer getTotal() {
		return total;
	}
}
