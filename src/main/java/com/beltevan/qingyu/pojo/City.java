/*
 * Holds one city as an int id and a name, with plain accessors and no checks.
 */
package com.beltevan.qingyu.pojo;

/**
 * A city of the address picker.
 */
public class City {
	private int cityid;
	private String cityname;

	public int getCityid() {
		return cityid;
	}

	public void setCityid(int cityid) {
		this.cityid = cityid;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}
}
