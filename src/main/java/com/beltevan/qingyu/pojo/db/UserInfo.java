/*
 * Mutable, serializable bean for one user, also mapped to the local t_userInfo table by ahibernate
 * annotations. Only id, uid, name and head carry @Column, so only they are stored in the table;
 * every other field lives in memory only and is lost unless the object is kept or serialized.
 * getUcode reads the session code from the field and, when that is empty, from private
 * preferences, caching what it finds. The avatar bitmap is transient and never survives
 * serialization.
 */
package com.beltevan.qingyu.pojo.db;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltevan.qingyu.pojo.ShopInfo;
import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;

/**
 * A user as the server describes it; the signed-in user is one too. Contacts are cached in
 * t_userInfo.
 */
@Table(name = "t_userInfo")
public class UserInfo implements Serializable {

	/** row id in t_userInfo */
	@Id
	@Column(name = "id")
	private int id;
	/** the user's id on the server; -1 marks a letter header row in the contacts */
	@Column(name = "uid")
	private long uid = -1;
	@Column(name = "name")
	private String name;
	/** avatar path on the image host */
	@Column(name = "head")
	private String head;
	/** session code from login */
	private String ucode;
	/** 0 men, 1 women */
	private int sex;
	/** yyyy-MM-dd */
	private String birthday;
	/** 100 user, 110 merchant */
	private int type;
	private int is_vip;
	private String lovelang;
	private String sign;
	/** metres */
	private double distance;
	/**
	 * ShopInfo is Serializable, so it travels with a serialized UserInfo, but it has no column and
	 * is never stored in t_userInfo.
	 */
	private ShopInfo shopInfo;
	/** letter of the contacts index */
	private String lxr_index;
	private String pinYinName;
	private String mark;
	/**
	 * hide_type and photo_prive are shorts, so an int value must be cast to short when set.
	 */
	private short hide_type;
	/** 1: album visible to strangers */
	private short photo_prive;
	private int is_darker;
	/**
	 * is_show is a String here, while ShopInfo holds is_show as an int and is_friend and is_darker
	 * as Strings, so values need converting when copied between the two.
	 */
	private String is_show;
	private int is_friend;
	private int noseefriend;
	private int shieldmyfrend;
	private int quietly;
	private String emotional;
	private String hometown;
	private String industry;
	private String interest;
	private String occupation;
	private String professional;
	private String offenwhere;
	private String bussiness;
	private String provincename;
	private String cityname;
	private String districtname;
	/**
	 * The field is transient, so Java serialization skips it, and a deserialized copy has null
	 * here until the avatar is set again.
	 */
	private transient Bitmap bitmap_head;

	/** The session code; after a restart it is read back from the user_ucode prefs. */
	public String getUcode(Context context) {
		// Null and empty both fall through to the prefs read. With nothing saved, the prefs
		// default "" comes back, the field stays empty and every later call reads prefs again.
		// Once a code is found it is cached, and later calls return it directly.
		if (ucode == null || "".equals(ucode)) {
			// The value is read from key current_ucode in the private prefs file user_ucode. This
			// class never writes that key, so other code must save it there for the fallback to
			// find anything.
			ucode = context.getSharedPreferences("user_ucode", Context.MODE_PRIVATE).getString("current_ucode", "");
		}
		return ucode;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns -1 for a new object until setUid runs, so a fresh UserInfo looks like a letter
	 * header row.
	 */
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

	/**
	 * Sets only the field and writes nothing to prefs. There is no getter without a Context, so
	 * reading the code always goes through getUcode(Context).
	 */
	public void setUcode(String ucode) {
		this.ucode = ucode;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIs_vip() {
		return is_vip;
	}

	public void setIs_vip(int is_vip) {
		this.is_vip = is_vip;
	}

	public String getLovelang() {
		return lovelang;
	}

	public void setLovelang(String lovelang) {
		this.lovelang = lovelang;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public ShopInfo getShopInfo() {
		return shopInfo;
	}

	public void setShopInfo(ShopInfo shopInfo) {
		this.shopInfo = shopInfo;
	}

	public String getLxr_index() {
		return lxr_index;
	}

	public void setLxr_index(String lxr_index) {
		this.lxr_index = lxr_index;
	}

	public String getPinYinName() {
		return pinYinName;
	}

	public void setPinYinName(String pinYinName) {
		this.pinYinName = pinYinName;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public short getHide_type() {
		return hide_type;
	}

	public void setHide_type(short hide_type) {
		this.hide_type = hide_type;
	}

	public short getPhoto_prive() {
		return photo_prive;
	}

	public void setPhoto_prive(short photo_prive) {
		this.photo_prive = photo_prive;
	}

	public int getIs_darker() {
		return is_darker;
	}

	public void setIs_darker(int is_darker) {
		this.is_darker = is_darker;
	}

	public String getIs_show() {
		return is_show;
	}

	public void setIs_show(String is_show) {
		this.is_show = is_show;
	}

	public int getIs_friend() {
		return is_friend;
	}

	public void setIs_friend(int is_friend) {
		this.is_friend = is_friend;
	}

	public int getNoseefriend() {
		return noseefriend;
	}

	public void setNoseefriend(int noseefriend) {
		this.noseefriend = noseefriend;
	}

	public int getShieldmyfrend() {
		return shieldmyfrend;
	}

	public void setShieldmyfrend(int shieldmyfrend) {
		this.shieldmyfrend = shieldmyfrend;
	}

	public int getQuietly() {
		return quietly;
	}

	public void setQuietly(int quietly) {
		this.quietly = quietly;
	}

	public String getEmotional() {
		return emotional;
	}

	public void setEmotional(String emotional) {
		this.emotional = emotional;
	}

	public String getHometown() {
		return hometown;
	}

	public void setHometown(String hometown) {
		this.hometown = hometown;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getInterest() {
		return interest;
	}

	public void setInterest(String interest) {
		this.interest = interest;
	}

	public String getOccupation() {
		return occupation;
	}

	public void setOccupation(String occupation) {
		this.occupation = occupation;
	}

	public String getProfessional() {
		return professional;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public String getOffenwhere() {
		return offenwhere;
	}

	public void setOffenwhere(String offenwhere) {
		this.offenwhere = offenwhere;
	}

	public String getBussiness() {
		return bussiness;
	}

	public void setBussiness(String bussiness) {
		this.bussiness = bussiness;
	}

	public String getProvincename() {
		return provincename;
	}

	public void setProvincename(String provincename) {
		this.provincename = provincename;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public String getDistrictname() {
		return districtname;
	}

	public void setDistrictname(String districtname) {
		this.districtname = districtname;
	}

	/**
	 * Returns null after deserialization, because the field is transient.
	 */
	public Bitmap getBitmap_head() {
		return bitmap_head;
	}

	public void setBitmap_head(Bitmap bitmap_head) {
		this.bitmap_head = bitmap_head;
	}
}
