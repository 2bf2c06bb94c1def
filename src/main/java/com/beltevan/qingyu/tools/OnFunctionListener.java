/*
 * Callback contract for code that processes a returned Message.
 */
package com.beltevan.qingyu.tools;

import android.os.Message;

/** 
 * 消息回传处理监听函数
 */

public interface OnFunctionListener {
    void processMessage(Message msg);
}
