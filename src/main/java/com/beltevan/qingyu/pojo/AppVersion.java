package com.beltevan.qingyu.pojo;

/**
 * The newest app version that the server offers.
 */
public class AppVersion {

	/** 版本号，如 1.0.2 */
	private String number;

	/** 安装包下载地址 */
	private String s_addr;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getS_addr() {
		return s_addr;
	}

	public void setS_addr(String s_addr) {
		this.s_addr = s_addr;
	}

}
