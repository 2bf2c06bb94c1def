/*
 * Holds one comment as the server sends it plus two fields filled on the device, with plain
 * accessors and no logic; it is not Serializable, unlike Img, whose list it holds.
 */
package com.beltevan.qingyu.pojo;

import java.util.ArrayList;

/**
 * One comment under a post (topic, XY, XZ, QYB, shop) or a friend-circle entry, as the server
 * sends it.
 */
public class Comment {

	/** 评论ID */
	private long contentsid;

	/** 评论者ID */
	private long uid;

	/** 评论者头像 */
	private String head;

	/**
	 * One of three name fields beside currname and con_name; nothing here chooses between them.
	 */
	private String name;

	/** 显示的评论者名字 */
	private String currname;

	/** 朋友圈评论者名字 */
	private String con_name;

	/** 评论内容 */
	private String contents;

	/** 评分 0-100 */
	private int score;

	/** 发布时间（秒） */
	private long time;

	/** 格式化后的时间，本地填写 */
	private String time_show;

	/** 服务器给的图片地址 */
	private ArrayList<String> img;

	/** 本地展示用的图片 */
	private ArrayList<Img> imgs;

	public long getContentsid() {
		return contentsid;
	}

	public void setContentsid(long contentsid) {
		this.contentsid = contentsid;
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

	public String getCurrname() {
		return currname;
	}

	public void setCurrname(String currname) {
		this.currname = currname;
	}

	public String getCon_name() {
		return con_name;
	}

	public void setCon_name(String con_name) {
		this.con_name = con_name;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Raw seconds; time_show is a separate field, so changing time does not update it.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getTime_show() {
		return time_show;
	}

	public void setTime_show(String time_show) {
		this.time_show = time_show;
	}

	/**
	 * img and imgs are separate lists: setting one does not fill the other, and both are null
	 * until set.
	 */
	public ArrayList<String> getImg() {
		return img;
	}

	public void setImg(ArrayList<String> img) {
		this.img = img;
	}

	public ArrayList<Img> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<Img> imgs) {
		this.imgs = imgs;
	}

}
