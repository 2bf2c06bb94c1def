package com.beltevan.qingyu.base64;

import java.io.IOException;

/**
 * Thrown to indicate malformed Base64 encoded input.
 */
public class CEFormatException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Because this is an IOException, stream readers can throw it under their IOException clause.
	 */
	public CEFormatException(String detailMsg) {
		super(detailMsg);
	}
}
