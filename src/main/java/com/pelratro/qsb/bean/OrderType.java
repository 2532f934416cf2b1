package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

/**
 * A kind of order, as the operators list them in the OrderType table (read into
 * CustomApplication.order_type at the start).
 */
public class OrderType extends BmobObject {

	private static final long serialVersionUID = 1L;
	private String type_name;//类型名称
	private Integer type_code;//订单的 order_type

	public String getType_name() {
		return type_name;
	}

	public Integer getType_code() {
		return type_code;
	}
}
