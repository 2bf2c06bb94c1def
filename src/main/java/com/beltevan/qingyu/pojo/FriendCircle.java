/*
 * Data holder for one posted feed entry: the publisher's name, avatar and ID, the text, like
 * count, post time, images and comments. Getters return the very list references stored, and
 * setters store the lists passed in, so a caller that later mutates a list it handed over changes
 * this object too.
 */
package com.beltevan.qingyu.pojo;

import java.util.ArrayList;
import java.util.List;

public class FriendCircle {

	private String c_head;// 发布者头像

	private String c_name;// 发布者名字

	/**
	 * Images appear twice: here as Img objects and below in imgs as plain strings. Nothing in this
	 * class keeps the two lists in step.
	 */
	private ArrayList<Img> imgArrayList;

	private long circleid;// 动态ID

	private String content;// 动态内容

	/**
	 * The like count is held as text, not as a number.
	 */
	private String gradenumber;// 点赞数

	private long c_uid;// 发布者ID

	private long c_time;// 发布时间

	private ArrayList<String> imgs;

	private List<Comment> con_list;

	public String getC_head() {
		return c_head;
	}

	public void setC_head(String c_head) {
		this.c_head = c_head;
	}

	public String getC_name() {
		return c_name;
	}

	public void setC_name(String c_name) {
		this.c_name = c_name;
	}

	public ArrayList<Img> getImgArrayList() {
		return imgArrayList;
	}

	public void setImgArrayList(ArrayList<Img> imgArrayList) {
		this.imgArrayList = imgArrayList;
	}

	public long getCircleid() {
		return circleid;
	}

	public void setCircleid(long circleid) {
		this.circleid = circleid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGradenumber() {
		return gradenumber;
	}

	public void setGradenumber(String gradenumber) {
		this.gradenumber = gradenumber;
	}

	public long getC_uid() {
		return c_uid;
	}

	public void setC_uid(long c_uid) {
		this.c_uid = c_uid;
	}

	public long getC_time() {
		return c_time;
	}

	public void setC_time(long c_time) {
		this.c_time = c_time;
	}

	public ArrayList<String> getImgs() {
		return imgs;
	}

	public void setImgs(ArrayList<String> imgs) {
		this.imgs = imgs;
	}

	public List<Comment> getCon_list() {
		return con_list;
	}

	public void setCon_list(List<Comment> con_list) {
		this.con_list = con_list;
	}

}
