/*
 * The Application object. It is created first and publishes itself through getInstance, then
 * prepares the local broadcast manager, the saved settings, the image loader and the sharing SDK.
 * Screens start and finish each other through its helper methods, which apply the transition codes
 * 4 and 3.
 */
package com.beltevan.qingyu.common;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.Setings;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.AnimationUtil;
import com.beltevan.qingyu.tools.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Arrays;

import cn.sharesdk.framework.ShareSDK;

/**
 * The Application: holds the signed-in user, the device settings and the screen transitions
 * that every Activity goes through.
 */
public class MainApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MainApplication instance;

	public Logger logUtil = new Logger("QingYu");
	public UserInfo userInfo;
	public AddressInfo addressInfo;
	public Setings setings;
	public LocalBroadcastManager lbm;

	public static class Config {
		public static boolean DEVELOPER_MODE = false;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is assigned before the rest of start-up so that code run later in onCreate can
		// already reach getInstance.
		instance = this;
		lbm = LocalBroadcastManager.getInstance(this);
		loadSetings();
		// The image loader must be initialised here, before any adapter calls displayImage.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		ShareSDK.initSDK(this);
	}

	/** Fills setings from user_share with the defaults the setting screens show. */
	private void loadSetings() {
		// The keys are read exactly as spelled here, including their mixed case; anything that
		// saves these settings must use the same spelling.
		SharedPreferences sp = getSharedPreferences("user_share", MODE_PRIVATE);
		setings = new Setings();
		setings.setMsg_seting_voice(sp.getBoolean("msg_seting_voice", true));
		setings.setMsg_seting_shake(sp.getBoolean("msg_seting_shake", true));
		setings.setMsg_seting_notdisturbance(sp.getBoolean("msg_seting_notDisturbance", false));
		setings.setMsg_seting_time_start(sp.getString("msg_seting_time_start", ""));
		setings.setMsg_seting_time_end(sp.getString("msg_seting_time_end", ""));
		setings.setNetType(sp.getInt("base_seting_netTYpe", Setings.ALL));
		setings.setImg_path_chat(sp.getString("img_path_chat", ""));
		// The saved size text is looked up in the text_size array. For example, if it is the third
		// entry the size index is 2. When nothing is saved, the middle string is looked up
		// instead.
		int textSize = Arrays.asList(getResources().getStringArray(R.array.text_size))
				.indexOf(sp.getString("chat_text_size", getString(R.string.middle)));
		// A value that is not found in the array gives -1, which falls back to index 1.
		setings.setText_size(textSize < 0 ? 1 : textSize);
	}

	/** The signed-in user, or null when nobody is signed in. */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * anim: 4 opens from the bottom, 3 closes to the bottom, any other value (-1) keeps the
	 * platform's transition.
	 */
	public void startActivity(Activity from, Class<?> to, int anim, boolean finishFrom, Bundle bundle) {
		Intent intent = new Intent(from, to);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// The transition is chosen right after the start call, and only then is the calling screen
		// finished if asked.
		from.startActivity(intent);
		openAnimation(from, anim);
		if (finishFrom) {
			from.finish();
		}
	}

	public void startActivityForResult(Activity from, Class<?> to, int anim, int requestCode, Bundle bundle) {
		Intent intent = new Intent(from, to);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		// Same as startActivity, but the caller gets a result back under requestCode and is never
		// finished here.
		from.startActivityForResult(intent, requestCode);
		openAnimation(from, anim);
	}

	public void startActivityForResult(Fragment from, Class<?> to, int anim, int requestCode, Bundle bundle) {
		// A fragment starts the screen itself, so the result comes back to the fragment; the
		// transition is set on its activity.
		Intent intent = new Intent(from.getActivity(), to);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		from.startActivityForResult(intent, requestCode);
		openAnimation(from.getActivity(), anim);
	}

	public void finishActivity(Activity activity, int anim, int resultCode, Intent data) {
		// The result is set before finish so that the caller receives it.
		activity.setResult(resultCode, data);
		activity.finish();
		// Only code 3 changes the close transition; callers pass -1 to keep the platform's.
		if (anim == 3) {
			AnimationUtil.finishAnimation(activity, R.anim.keep, R.anim.transalte_bottom_out);
		}
	}

	private void openAnimation(Activity from, int anim) {
		if (anim == 4) {
			AnimationUtil.finishAnimation(from, R.anim.transalte_bottom_in, R.anim.keep);
		}
	}
}
