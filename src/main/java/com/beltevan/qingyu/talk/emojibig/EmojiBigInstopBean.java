/*
 * Holds one big-emoji pack as a row of the t_emojibiginstop table, with each field mapped by the
 * ahibernate annotations to the column of the same name and id as the row key. The class has only
 * plain getters and setters, so none of the stored values are checked.
 */
package com.beltevan.qingyu.talk.emojibig;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

/**
 * A big-emoji pack from the emoji shop; the downloaded ones are kept in the local database.
 */
@Table(name = "t_emojibiginstop")
public class EmojiBigInstopBean {

	/** 表情ID */
	@Id
	@Column(name = "id")
	private int id;

	/** 表情名称 */
	@Column(name = "name")
	private String name;

	/** 图标地址 */
	@Column(name = "icon")
	private String icon;

	/** 0免费 1收费 */
	@Column(name = "type")
	private int type;

	/** 上架时间（毫秒） */
	@Column(name = "add_time")
	private long add_time;

	/** 下载次数 */
	@Column(name = "download_num")
	private long download_num;

	/** 0未下载 1已下载 */
	@Column(name = "isused")
	private int isused;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getAdd_time() {
		return add_time;
	}

	/**
	 * The value is in milliseconds, while DateFormat.getDateForSeconds takes seconds, so divide it
	 * by 1000 before passing it there.
	 */
	public void setAdd_time(long add_time) {
		this.add_time = add_time;
	}

	public long getDownload_num() {
		return download_num;
	}

	public void setDownload_num(long download_num) {
		this.download_num = download_num;
	}

	public int getIsused() {
		return isused;
	}

	/**
	 * Any int is accepted here, though the column is meant to hold only 0 or 1.
	 */
	public void setIsused(int isused) {
		this.isused = isused;
	}

}
