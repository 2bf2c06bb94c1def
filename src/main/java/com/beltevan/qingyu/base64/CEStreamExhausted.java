package com.beltevan.qingyu.base64;

import java.io.IOException;

/**
 * Thrown to indicate that the end of the stream was reached
 * while reading Base64 encoded data.
 */
public class CEStreamExhausted extends IOException {

	/**
	 * Carries no message. Callers can catch it separately from CEFormatException.
	 */
	private static final long serialVersionUID = 1L;

}
