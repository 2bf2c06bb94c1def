/*
 * Mutable, serializable bean for one fate post: ids, the author's head, name, sex, birthday and
 * sign, an anonymity flag, text, post time in seconds, a comment count, distance and two image
 * lists. Unlike Topic and XZ, it keeps the anonymity flag as an int and the comment count in
 * contentnumber instead of gradenumber. Code shared across post types therefore can't treat these
 * fields alike.
 */
package com.beltevan.qingyu.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One XY (fate) post.
 */
public class XY implements Serializable {

	/** 帖子ID */
	private long fateid;

	/** 发布者ID */
	private long uid;

	private String head;

	private String name;

	/** 是否匿名 0否 1是 */
	private int is_anonymity;

	/** 0男 1女 */
	private int sex;

	private String birthday;

	private String sign;

	private String title;

	private String content;

	/** 发布时间（秒） */
	private long time;

	/** 评论数 */
	private int contentnumber;

	/** 距离（米） */
	private double distance;

	/** 服务器给的图片地址 */
	private ArrayList<String> img;

	/** 本地展示用的图片 */
	private ArrayList<Img> imgs;

	public long getFateid() {
		return fateid;
	}

	public void setFateid(long fateid) {
		this.fateid = fateid;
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
	 * The flag is an int, 0 or 1, the same form as SaveAdd's is_anonymity, so a draft's flag can
	 * be copied over without conversion.
	 */
	public int getIs_anonymity() {
		return is_anonymity;
	}

	public void setIs_anonymity(int is_anonymity) {
		this.is_anonymity = is_anonymity;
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

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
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

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * This is the comment count for fate posts, where the other post beans use gradenumber.
	 */
	public int getContentnumber() {
		return contentnumber;
	}

	public void setContentnumber(int contentnumber) {
		this.contentnumber = contentnumber;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Returns the stored list itself, not a copy.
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
