package com.beltevan.qingyu.pojo;

/**
 * One choice in a list or filter dialog: its id, its title and an optional value.
 */
public class Item_data_info {

	private int id;

	private String titel;

	private String str;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}

	public String getStr() {
		return str;
	}

	public void setStr(String str) {
		this.str = str;
	}

}
