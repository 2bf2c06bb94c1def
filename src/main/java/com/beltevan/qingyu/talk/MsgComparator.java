/*
 * Orders Msg objects by ascending cm_time, oldest first; anything that is not a Msg fails the
 * cast.
 */
package com.beltevan.qingyu.talk;

import com.beltevan.qingyu.pojo.db.Msg;

import java.util.Comparator;

public class MsgComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		// 按先后时间排序
		Msg msg_lhs = (Msg) lhs;
		Msg msg_rhs = (Msg) rhs;
		return Long.compare(msg_lhs.getCm_time(), msg_rhs.getCm_time());
	}

}
