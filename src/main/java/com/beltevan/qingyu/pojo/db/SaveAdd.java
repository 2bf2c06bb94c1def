/*
 * Row of the local t_saveadd table, mapped by the ahibernate annotations so that each field is
 * stored in the column its @Column names. A draft keeps its owner, category and subcategory, text,
 * type, anonymity flag and image names. The images are packed into one string.
 */
package com.beltevan.qingyu.pojo.db;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * A draft of a TL/XY/XZ post kept in the local database, one per user and add_type.
 */
@Table(name = "t_saveadd")
public class SaveAdd {

	@Id
	@Column(name = "id")
	private int id;

	/** 当前用户ID */
	@Column(name = "uid_current")
	private long uid_current;

	/** 发布类别 TL/XY/XZ */
	@Column(name = "add_type")
	private int add_type;

	/** 子类别 */
	@Column(name = "add_type_child")
	private int add_type_child;

	@Column(name = "title")
	private String title;

	@Column(name = "content")
	private String content;

	@Column(name = "type")
	private int type;

	/** 是否匿名 0否 1是 */
	@Column(name = "is_anonymity")
	private int is_anonymity;

	/** 图片名，逗号分隔 */
	@Column(name = "img")
	private String img;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getUid_current() {
		return uid_current;
	}

	public void setUid_current(long uid_current) {
		this.uid_current = uid_current;
	}

	public int getAdd_type() {
		return add_type;
	}

	public void setAdd_type(int add_type) {
		this.add_type = add_type;
	}

	public int getAdd_type_child() {
		return add_type_child;
	}

	public void setAdd_type_child(int add_type_child) {
		this.add_type_child = add_type_child;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIs_anonymity() {
		return is_anonymity;
	}

	public void setIs_anonymity(int is_anonymity) {
		this.is_anonymity = is_anonymity;
	}

	/**
	 * Image names come back as one comma-separated string: "a.jpg,b.jpg".split(",") gives two
	 * names, while "" gives one empty name, so check for empty before splitting.
	 */
	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

}
