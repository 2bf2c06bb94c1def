/*
 * Holds one district as an int id and a name; the accessors only read and store, with no checks or
 * links to a city.
 */
package com.beltevan.qingyu.pojo;

/**
 * A district of the address picker.
 */
public class District {
	private int districtid;
	private String districtname;

	public int getDistrictid() {
		return districtid;
	}

	public void setDistrictid(int districtid) {
		this.districtid = districtid;
	}

	public String getDistrictname() {
		return districtname;
	}

	public void setDistrictname(String districtname) {
		this.districtname = districtname;
	}
}
