package com.beltevan.qingyu.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.view.activity.IndexActivity;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;

import java.security.MessageDigest;

/**
 * The steps of the account flow: which screen comes next and what is saved of the login.
 */
public class HelperUtil {

	public static void startIndexActivity(Activity activity) {
		activity.startActivity(new Intent(activity, IndexActivity.class));
		activity.finish();
	}

	public static void startLoginActivity(Activity activity) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
		activity.finish();
	}

	public static void startMainActivity(Activity activity) {
		activity.startActivity(new Intent(activity, MainFinalActivity.class));
		activity.finish();
	}

	/**
	 * Saves the account and password (encrypted) for the login form, and the user as JSON for the
	 * next start; a null json leaves the saved user as it is.
	 */
	public static void saveUserInfo(SharedPreferences sp, String username, String pwd, String json) {
		SharedUtil.commitAESInfo(sp, "current_username", username);
		SharedUtil.commitAESInfo(sp, "current_pwd", pwd);
		if (json != null) {
			SharedUtil.commitInfo(sp, "user_info", json);
		}
	}

	public static void saveucode(SharedPreferences sp, String ucode) {
		SharedUtil.commitInfo(sp, "current_ucode", ucode);
	}

	/** Drops the saved user and session, closes every screen and shows the start screen. */
	public static void logOut(Activity activity) {
		SharedUtil.clearInfo(activity.getSharedPreferences("user_share", Activity.MODE_PRIVATE), "user_info");
		SharedUtil.clearInfo(activity.getSharedPreferences("user_ucode", Activity.MODE_PRIVATE));
		MainApplication.getInstance().userInfo = null;
		ExitApp.getInstance().finishAllActivity();
		activity.startActivity(new Intent(activity, IndexActivity.class));
	}

	/** MD5 of the text in lower-case hex. */
	public static String md5_B(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static ImageView createImageview(Activity activity) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}
}
