/*
 * Immutable pair linking an emoji's drawable resource name to the text code shown for it.
 */
package com.beltevan.qingyu.talk;

/**
 * 表情信息
 */
public class EmojiInfo {
	private String srcName;
	private String displayName;

	public EmojiInfo(String src, String display) {
		srcName = src;
		displayName = display;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getSrcName() {
		return srcName;
	}

}
