package com.beltevan.qingyu.talk;

/**
 * Result callback of a VoiceTask, called on the UI thread.
 */
public abstract class AjaxCallBack<T> {

	public void onSuccess(T t) {
	}

	/** strMsg says what went wrong (HTTP status or error message). */
	public void onFailure(Throwable t, String strMsg) {
	}
}
