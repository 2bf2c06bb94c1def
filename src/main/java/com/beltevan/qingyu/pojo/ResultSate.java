package com.beltevan.qingyu.pojo;

/**
 * The status of a server reply: code 0 is success, 10001 an ended session.
 */
public class ResultSate {
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
