package com.beltevan.qingyu.common;

/**
 * Flags that one screen sets for another to act on when it shows again.
 */
public class CommParam {
	private static CommParam instance;
	/** Set when the contacts changed, so that the contacts tab reloads. */
	private boolean isupdateLXR = false;

	public static CommParam getInstance() {
		if (instance == null) {
			instance = new CommParam();
		}
		return instance;
	}

	public boolean isupdateLXR() {
		return isupdateLXR;
	}

	public void setIsupdateLXR(boolean isupdateLXR) {
		this.isupdateLXR = isupdateLXR;
	}
}
