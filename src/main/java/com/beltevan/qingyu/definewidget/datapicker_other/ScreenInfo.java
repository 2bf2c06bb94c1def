/*
 * Reads the default display's metrics once, in the constructor, so getHeight keeps that value and
 * does not follow later rotation or resizing.
 */
package com.beltevan.qingyu.definewidget.datapicker_other;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size of the activity's display, in pixels.
 */
public class ScreenInfo {
	private final DisplayMetrics metrics = new DisplayMetrics();

	public ScreenInfo(Activity activity) {
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	public int getHeight() {
		return metrics.heightPixels;
	}
}
