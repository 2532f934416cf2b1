/*
 * Row of the system notification table: a title, a body text and a link to the user it concerns,
 * all set and read through plain accessors.
 */
package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

/**
 * 系统通知表
 *
 */
public class SystemMsg extends BmobObject {
	/**
	 * Fixed serial version keeps serialized copies compatible while fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** 通知标题*/
	private String system_msg_title;
	/** 通知内容*/
	private String system_msg_content;
	/** 相关用户*/
	private User user;

	public String getSystem_msg_title() {
		return system_msg_title;
	}
	public void setSystem_msg_title(String system_msg_title) {
		this.system_msg_title = system_msg_title;
	}
	public String getSystem_msg_content() {
		return system_msg_content;
	}
	public void setSystem_msg_content(String system_msg_content) {
		this.system_msg_content = system_msg_content;
	}
	/**
	 * Returns the linked User as stored, which may hold only part of that user's data.
	 */
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}
