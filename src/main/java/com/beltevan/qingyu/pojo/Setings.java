/*
 * Holds a user's chat preferences: a do-not-disturb window and switch, sound and vibration flags,
 * font size, chat background path and the network condition for automatic media download. It is a
 * plain bean, and no setter validates its input.
 */
package com.beltevan.qingyu.pojo;

public class Setings {
	/**
	 * Start and end of the quiet period are free-form strings; no format is parsed or checked
	 * here.
	 */
	private String msg_seting_time_start;
	private String msg_seting_time_end;
	private boolean msg_seting_notdisturbance = false;//是否免扰
	private boolean msg_seting_voice;// 是否有声音
	private boolean msg_seting_shake; // 是否震动
	
	/**
	 * Defaults to 0 until set, and no range is enforced.
	 */
	private int text_size;//字体
	private String img_path_chat;//聊天背景
	
	/**
	 * Candidate values for netType. The setter accepts any int, and an unset netType is 0, which
	 * equals ALL.
	 */
	public static final int ALL = 0;
 	public static final int G = 1;
 	public static final int WIFI = 2;
 	
	private int netType ;//自动下载图片或视频

	public String getMsg_seting_time_start() {
		return msg_seting_time_start;
	}


	public void setMsg_seting_time_start(String msg_seting_time_start) {
		this.msg_seting_time_start = msg_seting_time_start;
	}


	public String getMsg_seting_time_end() {
		return msg_seting_time_end;
	}


	public void setMsg_seting_time_end(String msg_seting_time_end) {
		this.msg_seting_time_end = msg_seting_time_end;
	}


	public boolean isMsg_seting_notdisturbance() {
		return msg_seting_notdisturbance;
	}

	public void setMsg_seting_notdisturbance(boolean msg_seting_notdisturbance) {
		this.msg_seting_notdisturbance = msg_seting_notdisturbance;
	}



	public boolean isMsg_seting_voice() {
		return msg_seting_voice;
	}


	public void setMsg_seting_voice(boolean msg_seting_voice) {
		this.msg_seting_voice = msg_seting_voice;
	}


	public boolean isMsg_seting_shake() {
		return msg_seting_shake;
	}


	public void setMsg_seting_shake(boolean msg_seting_shake) {
		this.msg_seting_shake = msg_seting_shake;
	}


	public int getText_size() {
		return text_size;
	}


	public void setText_size(int text_size) {
		this.text_size = text_size;
	}


	public String getImg_path_chat() {
		return img_path_chat;
	}


	public void setImg_path_chat(String img_path_chat) {
		this.img_path_chat = img_path_chat;
	}


	public int getNetType() {
		return netType;
	}


	public void setNetType(int netType) {
		this.netType = netType;
	}
}
