/*
 * Holds a lazily created helper that turns a server ResultInfo into text for the user.
 */
package com.beltevan.qingyu.common;

import android.content.Context;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.pojo.ResultInfo;

/**
 * 描述:工具类
 */
public class CCUtil {

	private static CCUtil instance;

	public static CCUtil getInstance() {
		if (instance == null) {
			instance = new CCUtil();
		}
		return instance;
	}

	public CCUtil() {

	}

	/**
	 * Prefers the server's status message; if it is null or empty, the app_delete and app_succeed
	 * strings are joined instead. resultInfo and its status must not be null.
	 */
	public String getShowMsg_ofResultInfo(Context context, ResultInfo resultInfo){
		String showMsg;
		if(resultInfo.getStatus().getMsg()!=null&&!"".equals(resultInfo.getStatus().getMsg())){
			showMsg = resultInfo.getStatus().getMsg();
		}else{
			showMsg = context.getString(R.string.app_delete)+ context.getString(R.string.app_succeed);
		}
		return showMsg;
	}


}
