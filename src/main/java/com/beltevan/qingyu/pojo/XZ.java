/*
 * Mutable, serializable bean for one looking-for post, with the same fields as Topic except that
 * the author name is in name rather than currname. img holds the server's image addresses and imgs
 * the Img objects used for display. Nothing here keeps the two lists in step.
 */
package com.beltevan.qingyu.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One XZ (looking-for) post.
 */
public class XZ implements Serializable {

	/** 帖子ID */
	private long lookid;

	/** 发布者ID */
	private long uid;

	private String head;

	private String name;

	/** 是否匿名 "1" 匿名 */
	private String is_anonymity;

	private String title;

	private String content;

	/** 发布时间（秒） */
	private long time;

	/** 评论数 */
	private int gradenumber;

	/** 距离（米） */
	private double distance;

	/** 服务器给的图片地址 */
	private ArrayList<String> img;

	/** 本地展示用的图片 */
	private ArrayList<Img> imgs;

	public long getLookid() {
		return lookid;
	}

	public void setLookid(long lookid) {
		this.lookid = lookid;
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

	/**
	 * This String flag uses "1" for anonymous; "1".equals(value) is the test that also copes with
	 * null, since the field is null until set.
	 */
	public String getIs_anonymity() {
		return is_anonymity;
	}

	public void setIs_anonymity(String is_anonymity) {
		this.is_anonymity = is_anonymity;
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
	 * Post time is in seconds; multiply by 1000 before giving it to millisecond APIs, so 60
	 * becomes 60000.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public int getGradenumber() {
		return gradenumber;
	}

	public void setGradenumber(int gradenumber) {
		this.gradenumber = gradenumber;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public ArrayList<String> getImg() {
		return img;
	}

	public void setImg(ArrayList<String> img) {
		this.img = img;
	}

	/**
	 * Returns the stored list itself, so edits made by the caller change this post.
	 */
	public ArrayList<Img> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<Img> imgs) {
		this.imgs = imgs;
	}

}
