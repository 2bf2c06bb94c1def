/*
 * Serializable chat message, mapped to t_msg. The scalar fields with @Column form the stored
 * record. The nested payloads (image, voice, file, location, shared user info, read receipt), the
 * group and the sender info are plain fields without column annotations. getMsgDataOfObject
 * chooses the payload from cm_msg_type, so callers get a non-null result only when the type and
 * the matching payload field are both set.
 */
package com.beltevan.qingyu.pojo.db;

import android.graphics.Bitmap;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.File;
import java.io.Serializable;

@Table(name = "t_msg")
public class Msg implements Serializable {
	public Msg_isReaded getMsgIsReaded() {
		return msgIsReaded;
	}

	public void setMsgIsReaded(Msg_isReaded msgIsReaded) {
		this.msgIsReaded = msgIsReaded;
	}

	/**
	 * Read-receipt payload; it carries only the cm_id of the message it refers to.
	 */
	private Msg_isReaded msgIsReaded;

	/**
	 * Dispatches on cm_msg_type: 10 and 11 return the cm_msg text, 20 the image, 21 the voice, 22
	 * the file, 61 the location and 71 the shared user info. Any other type returns null. For
	 * example, cm_msg_type 21 yields getMsgVoice(), which is itself null if no voice payload was
	 * set.
	 */
	public Object getMsgDataOfObject() {
		Object cm_msgDataObj = null;
		switch (getCm_msg_type()) {
		case 10:
		case 11:
			cm_msgDataObj = getCm_msg();
			break;
		case 20:
			cm_msgDataObj = getMsgImg();
			break;
		case 21:
			cm_msgDataObj = getMsgVoice();
			break;
		case 22:
			cm_msgDataObj = getMsgFile();
			break;
		case 61:
			cm_msgDataObj = getMsgLocation();
			break;
		case 71:
			cm_msgDataObj = getMsgUserInfo();
			break;
		default:
			break;
		}
		return cm_msgDataObj;
	}

	/**
	 * Local primary key; cm_id below is the message ID checked by the server.
	 */
	@Id
	@Column(name = "id")
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "cm_id")
	private long cm_id;// 消息ID 用于服务器判断

	public long getCm_id() {
		return cm_id;
	}

	public void setCm_id(long cm_id) {
		this.cm_id = cm_id;
	}

	private Group group;

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	@Column(name = "uid_current")
	private long uid_current;// 当前用户ID

	public Msg_UserInfo getMsgUserInfo() {
		return msgUserInfo;
	}

	public void setMsgUserInfo(Msg_UserInfo msgUserInfo) {
		this.msgUserInfo = msgUserInfo;
	}

	private Msg_UserInfo msgUserInfo;

	/**
	 * A short stored with column type INTEGER; the note gives -1 for refused, 0 for pending and 1
	 * for agreed.
	 */
	@Column(name = "agree_type", type = "INTEGER")
	private short agree_type;// 同意状态 -1拒绝 0待 1已同意

	public short getAgree_type() {
		return agree_type;
	}

	public void setAgree_type(short agree_type) {
		this.agree_type = agree_type;
	}

	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Column(name = "cm_msg_type", type = "INTEGER")
	private int cm_msg_type;// 消息类型

	public int getCm_msg_type() {
		return cm_msg_type;
	}

	public void setCm_msg_type(int cm_msg_type) {
		this.cm_msg_type = cm_msg_type;
	}

	public Msg_File getMsgFile() {
		return msgFile;
	}

	public void setMsgFile(Msg_File msgFile) {
		this.msgFile = msgFile;
	}

	private Msg_File msgFile;

	public Msg_Img getMsgImg() {
		return msgImg;
	}

	public void setMsgImg(Msg_Img msgImg) {
		this.msgImg = msgImg;
	}

	private Msg_Img msgImg;

	public Msg_Voice getMsgVoice() {
		return msgVoice;
	}

	public void setMsgVoice(Msg_Voice msgVoice) {
		this.msgVoice = msgVoice;
	}

	private Msg_Voice msgVoice;

	public Msg_Location getMsgLocation() {
		return msgLocation;
	}

	public void setMsgLocation(Msg_Location msgLocation) {
		this.msgLocation = msgLocation;
	}

	private Msg_Location msgLocation;

	public long getUid_current() {
		return uid_current;
	}

	public void setUid_current(long uid_current) {
		this.uid_current = uid_current;
	}

	/**
	 * 是否已读 1已读 0未读
	 */
	@Column(name = "is_read", type = "INTEGER")
	private short is_read;

	/**
	 * Uses 1 for read and 0 for unread, per the field's note, and is stored as INTEGER from a
	 * short.
	 */
	public short getIs_read() {
		return is_read;
	}

	public void setIs_read(short is_read) {
		this.is_read = is_read;
	}

	private int cm_member_count;// 当前人数，如果是1则为一对一

	public int getCm_member_count() {
		return cm_member_count;
	}

	public void setCm_member_count(int cm_member_count) {
		this.cm_member_count = cm_member_count;
	}

	@Column(name = "cm_user_id")
	private long cm_user_id;// 发消息的的uid

	public long getCm_user_id() {
		return cm_user_id;
	}

	public void setCm_user_id(long cm_user_id) {
		this.cm_user_id = cm_user_id;
	}

	@Column(name = "cm_obj_id")
	private long cm_obj_id;// 接收消息的id

	public long getCm_obj_id() {
		return cm_obj_id;
	}

	public void setCm_obj_id(long cm_obj_id) {
		this.cm_obj_id = cm_obj_id;
	}

	/**
	 * Its note says it tells group targets from user targets, but the numeric codes are not
	 * defined in this class.
	 */
	@Column(name = "cm_obj_type", type = "INTEGER")
	private int cm_obj_type;// 消息对象 群or用户

	public int getCm_obj_type() {
		return cm_obj_type;
	}

	public void setCm_obj_type(int cm_obj_type) {
		this.cm_obj_type = cm_obj_type;
	}

	@Column(name = "cm_time")
	private long cm_time;// 发送时间 毫秒

	public long getCm_time() {
		return cm_time;
	}

	public void setCm_time(long cm_time) {
		this.cm_time = cm_time;
	}

	@Column(name = "cm_msg")
	private String cm_msg;// 消息内容

	public String getCm_msg() {
		return cm_msg;
	}

	public void setCm_msg(String cm_msg) {
		this.cm_msg = cm_msg;
	}

	// 音频消息
	@Table(name = "t_voice")
	public static class Msg_Voice implements Serializable {

		/**
		 * File object for the voice clip, held alongside src and currSrc; nothing links the three.
		 */
		private File file;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		@Column(name = "currSrc")
		private String currSrc;

		@Column(name = "src")
		private String src;// 音频链接 or 路径

		/**
		 * Clip length as a float; no unit is fixed in this class.
		 */
		@Column(name = "time")
		private float time;// 音频时长

		public String getCurrSrc() {
			return currSrc;
		}

		public void setCurrSrc(String currSrc) {
			this.currSrc = currSrc;
		}

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		public float getTime() {
			return time;
		}

		public void setTime(float time) {
			this.time = time;
		}

	}

	// 图片消息
	public static class Msg_Img implements Serializable {

		/**
		 * The image payload keeps a File, a src string and an optional Bitmap side by side.
		 */
		private File file;

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		private String src;// 图片链接 or 路径

		private Bitmap bitmap;

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		/**
		 * size is independent of w and h; the class does not derive one from the other.
		 */
		private double size;// 图片尺寸

		public double getSize() {
			return size;
		}

		public void setSize(double size) {
			this.size = size;
		}

		public float getW() {
			return w;
		}

		public void setW(float w) {
			this.w = w;
		}

		public float getH() {
			return h;
		}

		public void setH(float h) {
			this.h = h;
		}

		private float w, h;// 图片大小 显示用
	}

	// 文件消息
	public static class Msg_File implements Serializable {
		private String src;// 文件链接 or 路径

		public String getSrc() {
			return src;
		}

		public void setSrc(String src) {
			this.src = src;
		}

		public double getSize() {
			return size;
		}

		public void setSize(double size) {
			this.size = size;
		}

		private double size;
	}

	// 位置消息
	public static class Msg_Location implements Serializable {
		/**
		 * Coordinates are held as strings, not numbers, so callers must parse them before any
		 * arithmetic.
		 */
		private String lng;// 经度

		public String getLng() {
			return lng;
		}

		public void setLng(String lng) {
			this.lng = lng;
		}

		public String getLat() {
			return lat;
		}

		public void setLat(String lat) {
			this.lat = lat;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		private String lat;// 纬度
		private String content;// 内容
	}

	// 已读消息
	public static class Msg_isReaded implements Serializable {

		public long getCm_id() {
			return cm_id;
		}

		public void setCm_id(long cm_id) {
			this.cm_id = cm_id;
		}

		/**
		 * Defaults to -1 until a receipt sets the referenced message ID.
		 */
		private long cm_id = -1;
	}

	public static class Msg_UserInfo implements Serializable {
		/**
		 * Holds both a bare uid and an optional full UserInfo; nothing keeps them consistent.
		 */
		private long uid;

		public long getUid() {
			return uid;
		}

		public void setUid(long uid) {
			this.uid = uid;
		}

		public UserInfo getUserinfo() {
			return userinfo;
		}

		public void setUserinfo(UserInfo userinfo) {
			this.userinfo = userinfo;
		}

		private UserInfo userinfo;
	}

}
