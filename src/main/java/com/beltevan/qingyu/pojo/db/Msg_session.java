/*
 * Serializable model of one conversation list entry, mapped to t_msg_session. It tracks the chat
 * target, the latest message's ID, text and time, and an unread count for the current user. The
 * group and userInfo fields carry no @Column annotation and hold related objects beside the stored
 * row.
 */
package com.beltevan.qingyu.pojo.db;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;

@Table(name = "t_msg_session")
public class Msg_session implements Serializable {

	private Group group;

	public int getCm_msg_type() {
		return cm_msg_type;
	}

	public void setCm_msg_type(int cm_msg_type) {
		this.cm_msg_type = cm_msg_type;
	}

	@Column(name = "cm_msg_type", type = "INTEGER")
	private int cm_msg_type;// 消息类型

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Id
	@Column(name = "id")
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	private UserInfo userInfo;

	@Column(name = "uid_current")
	private long uid_current;// 当前用户ID

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public long getUid_current() {
		return uid_current;
	}

	public void setUid_current(long uid_current) {
		this.uid_current = uid_current;
	}

	/**
	 * Unlike cm_msg_type, this column annotation gives no INTEGER type.
	 */
	@Column(name = "cm_obj_type")
	private int cm_obj_type;// 消息对象 群or用户

	public int getCm_obj_type() {
		return cm_obj_type;
	}

	public void setCm_obj_type(int cm_obj_type) {
		this.cm_obj_type = cm_obj_type;
	}

	/**
	 * Starts at -1 and keeps that value until a real target ID is assigned.
	 */
	@Column(name = "targetid")
	private long targetid = -1;;

	public long getTargetid() {
		return targetid;
	}

	public void setTargetid(long targetid) {
		this.targetid = targetid;
	}

	@Column(name = "latest_message_id")
	private long latest_message_id;// 最新一条消息 ID cm_id

	public long getLatest_message_id() {
		return latest_message_id;
	}

	public void setLatest_message_id(long latest_message_id) {
		this.latest_message_id = latest_message_id;
	}

	/**
	 * A plain int with no bound check; any reset to zero happens outside this class.
	 */
	@Column(name = "unread_count")
	private int unread_count;// 未读消息

	public int getUnread_count() {
		return unread_count;
	}

	public void setUnread_count(int unread_count) {
		this.unread_count = unread_count;
	}

	@Column(name = "msg_last")
	private String msg_last;// 最新一条消息内容

	public String getMsg_last() {
		return msg_last;
	}

	public void setMsg_last(String msg_last) {
		this.msg_last = msg_last;
	}

	/**
	 * Nothing here keeps msg_last, time_msg_last and latest_message_id consistent; each is set
	 * independently.
	 */
	@Column(name = "time_msg_last")
	private long time_msg_last; // 最新一条消息 发送时间

	public long getTime_msg_last() {
		return time_msg_last;
	}

	public void setTime_msg_last(long time_msg_last) {
		this.time_msg_last = time_msg_last;
	}

}
