package com.pelratro.qsb.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries the users who grabbed an order, each with the order's objectId, through a Bundle.
 */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = 1L;
	private Map<User, String> map;

	public Map<User, String> getMap() {
		return map;
	}

	public void setMap(Map<User, String> map) {
		this.map = map;
	}
}
