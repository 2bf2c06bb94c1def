/*
 * Mutable, serializable bean for a merchant's shop: identity, VIP state, location, contact
 * numbers, descriptive text, photos, score and several relationship flags. It has no logic of its
 * own, and every field is set and read only through plain accessors. Several flags are typed
 * differently from the same-named fields in UserInfo.
 */
package com.beltevan.qingyu.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A merchant's shop as the server describes it.
 */
public class ShopInfo implements Serializable {
	private long uid;
	private String name;
	private String head;
	/**
	 * is_vip and vip_time are stored apart, and nothing here checks one against the other, so a
	 * shop can hold a flag and an end time that disagree.
	 */
	private int is_vip;
	/** end of the VIP time, in ms */
	private long vip_time;
	/**
	 * Latitude and longitude are strings, not numbers, so code that measures or maps them must
	 * parse them and handle null or non-numeric text.
	 */
	private String lat;
	private String lng;
	private String address;
	private String mark;
	/** metres */
	private double distance;
	private int certification;
	private String industryid;
	private String classifyid;
	private String introduction;
	private String preferential;
	/**
	 * Three phone fields are kept side by side, and none falls back to another when empty, so
	 * display code must choose among them.
	 */
	private String phone;
	private String tel;
	private String telephone;
	private String licenseimage;
	/**
	 * Photos are held only as Img objects, with no list of raw address strings like the one the
	 * post classes keep.
	 */
	private ArrayList<Img> photos;
	/** 0 to 100 */
	private int score;
	private String lovelang;
	/**
	 * is_show is an int here but a String in UserInfo, and is_friend and is_darker below are
	 * Strings here but ints in UserInfo, so values moved between the two classes need converting.
	 */
	private int is_show;
	private String is_friend;
	private String is_darker;
	private int quietly;
	private int shieldmyfrend;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getIs_vip() {
		return is_vip;
	}

	public void setIs_vip(int is_vip) {
		this.is_vip = is_vip;
	}

	public long getVip_time() {
		return vip_time;
	}

	public void setVip_time(long vip_time) {
		this.vip_time = vip_time;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public int getCertification() {
		return certification;
	}

	public void setCertification(int certification) {
		this.certification = certification;
	}

	public String getIndustryid() {
		return industryid;
	}

	public void setIndustryid(String industryid) {
		this.industryid = industryid;
	}

	public String getClassifyid() {
		return classifyid;
	}

	public void setClassifyid(String classifyid) {
		this.classifyid = classifyid;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getPreferential() {
		return preferential;
	}

	public void setPreferential(String preferential) {
		this.preferential = preferential;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getLicenseimage() {
		return licenseimage;
	}

	public void setLicenseimage(String licenseimage) {
		this.licenseimage = licenseimage;
	}

	public ArrayList<Img> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<Img> photos) {
		this.photos = photos;
	}

	public int getScore() {
		return score;
	}

	/**
	 * No range check is made, so the 0 to 100 range in the field comment is kept only by whoever
	 * calls this.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public String getLovelang() {
		return lovelang;
	}

	public void setLovelang(String lovelang) {
		this.lovelang = lovelang;
	}

	public int getIs_show() {
		return is_show;
	}

	public void setIs_show(int is_show) {
		this.is_show = is_show;
	}

	public String getIs_friend() {
		return is_friend;
	}

	public void setIs_friend(String is_friend) {
		this.is_friend = is_friend;
	}

	public String getIs_darker() {
		return is_darker;
	}

	public void setIs_darker(String is_darker) {
		this.is_darker = is_darker;
	}

	public int getQuietly() {
		return quietly;
	}

	public void setQuietly(int quietly) {
		this.quietly = quietly;
	}

	public int getShieldmyfrend() {
		return shieldmyfrend;
	}

	public void setShieldmyfrend(int shieldmyfrend) {
		this.shieldmyfrend = shieldmyfrend;
	}
}
