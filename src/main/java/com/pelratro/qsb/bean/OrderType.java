package com.pelratro.qsb.bean;

import cn.bmob.v3.BmobObject;

/**
 * A kind of order, as the operators list them in the OrderType table (read into
 * CustomApplication.order_type at the start).
 */
public class OrderType extends BmobObject {

	private static final long serialVersionUID = 1L;
}
