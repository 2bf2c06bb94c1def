package com.beltevan.qingyu.common.alipay;

/**
 * The raw answer of the Alipay SDK, of the form resultStatus={9000};memo={…};result={…}, split into
 * its parts. A missing status reads as "", a missing memo as null.
 */
public class Result {
	private String resultStatus;
	private String memo;

	public Result(String raw) {
		String status = getValue(raw, "resultStatus");
		resultStatus = status == null ? "" : status;
		memo = getValue(raw, "memo");
	}

	/** The text between "key={" and the "}" that ends the part. */
	private static String getValue(String raw, String key) {
		if (raw == null) {
			return null;
		}
		String prefix = key + "={";
		int start = raw.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? null : raw.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}
