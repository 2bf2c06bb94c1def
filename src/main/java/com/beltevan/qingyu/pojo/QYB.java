/*
 * Mutable, serializable bean for one love-wall post: the post and author ids, display text,
 * participant and comment counts, distance in metres, and two image lists. img keeps the address
 * strings as the server gave them, and imgs keeps the Img objects used for display. Nothing here
 * builds one list from the other, so code that fills one must fill the other itself. Serializing a
 * post with imgs set also serializes each Img, which fails unless Img is Serializable.
 */
package com.beltevan.qingyu.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One QYB (love wall) post.
 */
public class QYB implements Serializable {

	/** 帖子ID */
	private long loveid;

	/** 发布者ID */
	private long uid;

	private String head;

	private String name;

	private String title;

	private String content;

	/** 参与人数 */
	private int members;

	/** 评论数 */
	private int gradenumber;

	/** 距离（米） */
	private double distance;

	/** 服务器给的图片地址 */
	private ArrayList<String> img;

	/** 本地展示用的图片 */
	private ArrayList<Img> imgs;

	public long getLoveid() {
		return loveid;
	}

	public void setLoveid(long loveid) {
		this.loveid = loveid;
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

	public int getMembers() {
		return members;
	}

	public void setMembers(int members) {
		this.members = members;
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

	/**
	 * Returns the stored list itself, not a copy, so changes made by the caller change this post.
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
