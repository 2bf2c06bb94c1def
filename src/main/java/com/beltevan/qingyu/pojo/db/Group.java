/*
 * Serializable model of a chat group, mapped to table t_group. Only id, uid_current, cg_id,
 * cg_head, name, head and cg_name carry @Column. The other fields, including the member list,
 * location, region names, counts and distance, have no column annotation. GroupDaoImpl looks rows
 * up by cg_id to choose between insert and update, so cg_id acts as the matching key while id is
 * the local primary key.
 */
package com.beltevan.qingyu.pojo.db;

import android.graphics.Bitmap;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;

@Table(name = "t_group")
public class Group implements Serializable {

	/**
	 * Local row key. GroupDaoImpl copies it from an existing row before updating, so the update
	 * targets that row.
	 */
	@Id
	@Column(name = "id")
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	private ArrayList<UserInfo> userInfos;

	public ArrayList<UserInfo> getUserInfos() {
		return userInfos;
	}

	public void setUserInfos(ArrayList<UserInfo> userInfos) {
		this.userInfos = userInfos;
	}

	/**
	 * The current user's ID, stored with each group row.
	 */
	@Column(name = "uid_current")
	private long uid_current;// 当前用户ID

	public long getUid_current() {
		return uid_current;
	}

	public void setUid_current(long uid_current) {
		this.uid_current = uid_current;
	}

	/**
	 * 是否在当前群内 0不在 1在
	 */
	private int in_group;

	/**
	 * Uses 0 for not in the group and 1 for in it, per the field's note; other int values are not
	 * rejected.
	 */
	public int getIn_group() {
		return in_group;
	}

	public void setIn_group(int in_group) {
		this.in_group = in_group;
	}

	/**
	 * Starts at -1 rather than 0. If it is never set, GroupDaoImpl.insert searches for rows with
	 * cg_id -1.
	 */
	@Column(name = "cg_id")
	private long cg_id = -1;// 群组ID

	@Column(name = "cg_head")
	private String cg_head;// 群组头像

	private String cg_address;

	private long cg_districtid;

	private long cg_cityid;

	private String districtname;

	private String cityname;

	private String provincename;

	/**
	 * group_max_members (a long) and cg_max_count (an int) are separate fields, and this class
	 * does not link them.
	 */
	private long group_max_members;

	private long cg_provinceid;

	private long cg_time;// 群组创建/修改时间

	public long getCg_time() {
		return cg_time;
	}

	public void setCg_time(long cg_time) {
		this.cg_time = cg_time;
	}

	public long getCg_provinceid() {
		return cg_provinceid;
	}

	public void setCg_provinceid(long cg_provinceid) {
		this.cg_provinceid = cg_provinceid;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public int getCg_max_count() {
		return cg_max_count;
	}

	public void setCg_max_count(int cg_max_count) {
		this.cg_max_count = cg_max_count;
	}

	private int cg_max_count;

	public String getCg_introduction() {
		return cg_introduction;
	}

	public void setCg_introduction(String cg_introduction) {
		this.cg_introduction = cg_introduction;
	}

	private String cg_introduction;

	public Bitmap getBitmap_head() {
		return bitmap_head;
	}

	public void setBitmap_head(Bitmap bitmap_head) {
		this.bitmap_head = bitmap_head;
	}

	@Column(name = "name")
	private String name;// 群组名称

	/**
	 * Holds a concatenation of member avatars, while cg_head holds the group's own avatar.
	 */
	@Column(name = "head")
	private String head;// 群组成员的头像拼接

	private int cg_mem_count;// 群组成员数量

	/**
	 * Marked transient, so Java serialization leaves the bitmap out and a deserialized Group has
	 * it null, unlike the head string.
	 */
	private transient Bitmap bitmap_head;// 拼接头像

	public String getCg_name() {
		return cg_name;
	}

	public void setCg_name(String cg_name) {
		this.cg_name = cg_name;
	}

	/**
	 * Per its note, this holds the creator's name; the group's display name is in name.
	 */
	@Column(name = "cg_name")
	private String cg_name;// 群组创建者名字

	private long uid;// 群组创建者ID

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	/**
	 * Distance value; no unit is fixed in this class.
	 */
	private double distance;// 距离

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public long getCg_id() {
		return cg_id;
	}

	public void setCg_id(long cg_id) {
		this.cg_id = cg_id;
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

	public int getCg_mem_count() {
		return cg_mem_count;
	}

	public void setCg_mem_count(int cg_mem_count) {
		this.cg_mem_count = cg_mem_count;
	}

	public double getCg_lng() {
		return cg_lng;
	}

	public void setCg_lng(double cg_lng) {
		this.cg_lng = cg_lng;
	}

	public double getCg_lat() {
		return cg_lat;
	}

	public void setCg_lat(double cg_lat) {
		this.cg_lat = cg_lat;
	}

	public Bitmap getBitmap_cg_head() {
		return bitmap_cg_head;
	}

	public void setBitmap_cg_head(Bitmap bitmap_cg_head) {
		this.bitmap_cg_head = bitmap_cg_head;
	}

	/**
	 * Coordinates are doubles here, whereas Msg_Location keeps them as strings.
	 */
	private double cg_lng;

	private double cg_lat;

	public long getCg_districtid() {
		return cg_districtid;
	}

	public void setCg_districtid(long cg_districtid) {
		this.cg_districtid = cg_districtid;
	}

	public String getCg_head() {
		return cg_head;
	}

	public void setCg_head(String cg_head) {
		this.cg_head = cg_head;
	}

	public String getCg_address() {
		return cg_address;
	}

	public void setCg_address(String cg_address) {
		this.cg_address = cg_address;
	}

	public long getCg_cityid() {
		return cg_cityid;
	}

	public void setCg_cityid(long cg_cityid) {
		this.cg_cityid = cg_cityid;
	}

	public String getDistrictname() {
		return districtname;
	}

	public void setDistrictname(String districtname) {
		this.districtname = districtname;
	}

	public String getProvincename() {
		return provincename;
	}

	public void setProvincename(String provincename) {
		this.provincename = provincename;
	}

	public long getGroup_max_members() {
		return group_max_members;
	}

	public void setGroup_max_members(long group_max_members) {
		this.group_max_members = group_max_members;
	}

	/**
	 * Also transient, so it is not written when the Group is serialized, unlike the cg_head
	 * string.
	 */
	private transient Bitmap bitmap_cg_head;// 群头像

}
