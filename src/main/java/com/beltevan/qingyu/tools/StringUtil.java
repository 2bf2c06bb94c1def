package com.beltevan.qingyu.tools;

import android.widget.TextView;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Text helpers: null-safe text, and the pinyin that sorts the contacts.
 */
public class StringUtil {

	/** The text, or "" for null. */
	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/** The first letter of each character's pinyin, upper-case; "#" for what is no letter. */
	public static String getPinYinHeadChar(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : nullToEmpty(str).toCharArray()) {
			String pinyin = pinyinOf(c);
			char head = pinyin != null ? pinyin.charAt(0) : c;
			sb.append(Character.isLetter(head) && head < 128 ? Character.toUpperCase(head) : '#');
		}
		return sb.length() == 0 ? "#" : sb.toString();
	}

	/** The whole pinyin of the text, lower-case; other characters stay as they are. */
	public static String getPingYin(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : nullToEmpty(str).toCharArray()) {
			String pinyin = pinyinOf(c);
			sb.append(pinyin != null ? pinyin : String.valueOf(c));
		}
		return sb.toString();
	}

	private static String pinyinOf(char c) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			return pinyins != null && pinyins.length > 0 ? pinyins[0] : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The width in pixels that the view's text takes on one line. */
	public static float getTextViewWidth(TextView textView) {
		return textView.getPaint().measureText(textView.getText().toString());
	}
}
