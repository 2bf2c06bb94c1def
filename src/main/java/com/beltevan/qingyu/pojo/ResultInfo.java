package com.beltevan.qingyu.pojo;

/**
 * A server reply: {"status":{"code":0,"msg":"…"},"data":…}. data keeps the org.json value.
 */
public class ResultInfo {
	private ResultSate status;
	private Object data;

	public ResultSate getStatus() {
		return status;
	}

	public void setStatus(ResultSate status) {
		this.status = status;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
