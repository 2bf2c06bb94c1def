/*
 * Orders Msg_session objects newest first by time_msg_last; sessions with equal times put the one
 * with more unread messages first.
 */
package com.beltevan.qingyu.talk;

import com.beltevan.qingyu.pojo.db.Msg_session;

import java.util.Comparator;

public class MsgSessionsComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		Msg_session msgSession1 = (Msg_session) o1;
		Msg_session msgSession2 = (Msg_session) o2;

		//降序，时间相同时按未读数降序
		long time_contrast = msgSession2.getTime_msg_last() - msgSession1.getTime_msg_last();
		// The long time gap is turned into 1 or -1 instead of being cast, so a large gap is never
		// cut down to an int.
		return time_contrast != 0 ? (time_contrast > 0 ? 1 : -1) : msgSession2.getUnread_count() - msgSession1.getUnread_count();
	}

}
