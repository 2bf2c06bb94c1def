/*
 * Holds one place as a plain Serializable bean whose fields are all primitives or Strings; every
 * getter returns its field and every setter only stores it.
 */
package com.beltevan.qingyu.pojo;

import java.io.Serializable;

/**
 * A place: the map's coordinates and the region's ids and names.
 */
public class AddressInfo implements Serializable {
	/**
	 * latitude/longitude and lat/lng are two separate pairs: no method converts or copies one into
	 * the other, so setting one leaves the other as it was (0.0 until set).
	 */
	private double latitude;
	private double longitude;
	private double lat;
	private double lng;
	/**
	 * address is held as given; nothing here builds it from the region names.
	 */
	private String address;
	/**
	 * cityid is a long while provinceid and districtid are ints, and City and District carry int
	 * ids, so a city id from City widens here without loss.
	 */
	private long cityid;
	private int provinceid;
	private int districtid;
	private String provincename;
	private String cityname;
	private String districtname;
	private String titel;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public long getCityid() {
		return cityid;
	}

	public void setCityid(long cityid) {
		this.cityid = cityid;
	}

	public int getProvinceid() {
		return provinceid;
	}

	public void setProvinceid(int provinceid) {
		this.provinceid = provinceid;
	}

	public int getDistrictid() {
		return districtid;
	}

	public void setDistrictid(int districtid) {
		this.districtid = districtid;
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

	public String getTitel() {
		return titel;
	}

	public void setTitel(String titel) {
		this.titel = titel;
	}
}
