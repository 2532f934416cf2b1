/*
 * Cloud row for one comment on a shout: its own comment id, time text, body and author, with an
 * empty and a full constructor plus plain accessors.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

import java.io.Serializable;

/**
 * 呼声的评论信息
 *
 */
public class WeiboComment extends BmobObject implements Serializable{

	/**
	 * Comment id kept as its own field, separate from the id the base class manages.
	 */
	private String wcid;//评论的ID 
	/**
	 * Time is text, so sorting by it is string ordering.
	 */
	private String date;//评论的时间 
	private String content;//评论的内容 
	/**
	 * Author link; the full constructor is the only place that sets it besides the setter.
	 */
	private User comment_user;
	
	
	/**
	 * Empty constructor needed so the SDK can create instances before filling them.
	 */
	public WeiboComment(){
		
	}
	public WeiboComment(String wcid, String date, String content,User commentuser) {
		// Explicit super call runs the base class's default setup before the fields are assigned.
		super();
		this.wcid = wcid;
		this.date = date;
		this.content = content;
		this.comment_user=commentuser;
	}
	public String getWcid() {
		return wcid;
	}
	public void setWcid(String wcid) {
		this.wcid = wcid;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public User getComment_user() {
		return comment_user;
	}
	public void setComment_user(User comment_user) {
		this.comment_user = comment_user;
	}



}
