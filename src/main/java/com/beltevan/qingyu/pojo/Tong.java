/*
 * Mutable, serializable bean for one fellow post: post and author ids, the author's head, name,
 * sex and birthday, title, content, post time and distance. Unlike the other post beans here, it
 * carries no image lists and no comment count.
 */
package com.beltevan.qingyu.pojo;

import java.io.Serializable;

/**
 * One TL (fellow) post.
 */
public class Tong implements Serializable {

	/** 帖子ID */
	private long tongid;

	/** 发布者ID */
	private long uid;

	private String head;

	private String name;

	/** 0男 1女 */
	private int sex;

	private String birthday;

	private String title;

	private String content;

	/** 发布时间（秒） */
	private long time;

	/** 距离（米） */
	private double distance;

	public long getTongid() {
		return tongid;
	}

	public void setTongid(long tongid) {
		this.tongid = tongid;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * birthday stays a plain string, and nothing here parses or checks it.
	 */
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	/**
	 * The value is in seconds, not milliseconds: a value of 90 means 90000 to APIs that take
	 * milliseconds.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

}
