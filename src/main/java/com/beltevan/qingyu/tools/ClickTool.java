/*
 * Filters repeated taps by reporting a double click when less than 800 ms have passed since the
 * last accepted click.
 */
package com.beltevan.qingyu.tools;

public class ClickTool {

	private static long lastClickTime = 0;

	public static boolean isDoubleClick() {
		long currentTime = System.currentTimeMillis();
		long D_currentTime = currentTime - lastClickTime;
		if (0 < D_currentTime && D_currentTime < 800) {
			return true;
		}
		// Only accepted clicks reset the clock: taps 500 ms and 900 ms after an accepted one
		// return true and then false.
		ClickTool.lastClickTime = currentTime;
		return false;
	}
}
