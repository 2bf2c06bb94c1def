/*
 * Plain data holder for a payment request: doctor ID, a signing flag, amount and order number,
 * plus a nested Alipay_para_sort object. Every accessor only reads or assigns its own field.
 */
package com.beltevan.qingyu.pojo;

/**
 * 支付宝实体类
 */
public class Alipay {
	private String doctor_id;// 医生ID
	/**
	 * Kept as a String rather than a boolean, so callers compare text values.
	 */
	private String isSgin;//是否签名
	private String money;// 金额
	private String orderId;// 订单号
	private Alipay_para_sort para_sort;

	public String getDoctor_id() {
		return doctor_id;
	}

	public void setDoctor_id(String doctor_id) {
		this.doctor_id = doctor_id;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getIsSgin() {
		return isSgin;
	}

	public void setIsSgin(String isSgin) {
		this.isSgin = isSgin;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public Alipay_para_sort getPara_sort() {
		return para_sort;
	}

	public void setPara_sort(Alipay_para_sort para_sort) {
		this.para_sort = para_sort;
	}
	
	
}
