/*
 * Plain mutable bean for one province of the address picker: an int id and a name, each read and
 * written only through its getter and setter.
 */
package com.beltevan.qingyu.pojo;

/**
 * A province of the address picker.
 */
public class Province {
	private int provinceid;
	private String provincename;

	public int getProvinceid() {
		return provinceid;
	}

	public void setProvinceid(int provinceid) {
		this.provinceid = provinceid;
	}

	public String getProvincename() {
		return provincename;
	}

	public void setProvincename(String provincename) {
		this.provincename = provincename;
	}
}
