/*
 * Plain in-memory record of one like on a shout: the shout's id, the time of the like as text, and
 * whether it is currently liked. It does not extend the cloud base class, so nothing here saves it
 * remotely.
 */
package com.pelratro.qsb.bean;

/**
 * 呼声点赞记录数据结构
 *
 */
public class ShoutDianZan {
	/**点赞时间*/
	private String shout_dianzan_time;
	/**呼声实体对应的id*/
	private String shout_id;
	/**是否已经点赞 false否 true是*/
	private boolean shout_is_dianzan;
	
	/**
	 * Arguments come id first, then time, then flag, which differs from the field order, so
	 * positional calls must follow this order.
	 */
	public ShoutDianZan(String shout_id, String shout_dianzan_time,boolean shout_is_dianzan) {
		this.shout_id = shout_id;
		this.shout_dianzan_time = shout_dianzan_time;
		this.shout_is_dianzan = shout_is_dianzan;
	}
	
	public String getShout_id() {
		return shout_id;
	}
	public void setShout_id(String shout_id) {
		this.shout_id = shout_id;
	}

	public String getShout_dianzan_time() {
		return shout_dianzan_time;
	}

	public void setShout_dianzan_time(String shout_dianzan_time) {
		this.shout_dianzan_time = shout_dianzan_time;
	}

	public boolean isShout_is_dianzan() {
		return shout_is_dianzan;
	}

	public void setShout_is_dianzan(boolean shout_is_dianzan) {
		this.shout_is_dianzan = shout_is_dianzan;
	}

}
