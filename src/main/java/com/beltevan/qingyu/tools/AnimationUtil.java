package com.beltevan.qingyu.tools;

import android.app.Activity;
import android.content.Intent;

/**
 * Screen transitions: the enter animation of the coming screen and the exit one of the leaving.
 */
public class AnimationUtil {

	public static void startAnimation(Activity activity, Intent intent, int enterAnim, int exitAnim) {
		activity.startActivity(intent);
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	public static void finishAnimation(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
