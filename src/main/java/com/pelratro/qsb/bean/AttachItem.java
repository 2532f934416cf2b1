package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

/**
 * A picture of an order or a shout: rows related to them through their "attachItem" relation.
 */
public class AttachItem extends BmobObject {

	private static final long serialVersionUID = 1L;
	private String attach_url;

	public String getAttach_url() {
		return attach_url;
	}

	public void setAttach_url(String attach_url) {
		this.attach_url = attach_url;
	}
}
