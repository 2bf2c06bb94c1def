/*
 * Reads screen size, density, SDK level, the app's version name and storage state, hides the soft
 * keyboard and hands a text to the SMS app; each method stands alone and needs no set-up or call
 * order.
 */
package com.beltevan.qingyu.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * Facts about the device, and the keyboard.
 */
public class SystemUtil {

	/**
	 * Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5
	 * = 5.
	 */
	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The display metrics follow the current orientation, so width and height swap when the screen
	 * turns.
	 */
	public static int getPhoneWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getPhoneHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Any failure, such as a missing package entry, gives "" instead of throwing.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Whether external storage is mounted. */
	public static boolean hasSdcard(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Does nothing when no view has focus; hiddenKeyBord2(Activity) uses the decor view instead,
	 * so it works without focus.
	 */
	public static void hiddenKeyBord(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			hiddenKeyBord2(view);
		}
	}

	public static void hiddenKeyBord2(Activity activity) {
		hiddenKeyBord2(activity.getWindow().getDecorView());
	}

	public static void hiddenKeyBord2(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Opens the SMS app with the text, addressed to all the numbers. */
	public static void sendSMSTOMorePerson(Context context, List<String> numbers, String text) {
		// The numbers are joined with ";", so ["1", "2"] gives "smsto:1;2"; with no app to take
		// the intent, startActivity throws ActivityNotFoundException to the caller.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
		intent.putExtra("sms_body", text);
		context.startActivity(intent);
	}
}
