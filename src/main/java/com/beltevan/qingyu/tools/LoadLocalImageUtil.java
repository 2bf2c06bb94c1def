package com.beltevan.qingyu.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.beltevan.qingyu.common.FinalVarible;
import com.beltevan.qingyu.common.MainApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows pictures from the device and from the app's drawables through the image loader.
 */
public class LoadLocalImageUtil {
	private static LoadLocalImageUtil instance;

	public static LoadLocalImageUtil getInstance() {
		if (instance == null) {
			instance = new LoadLocalImageUtil();
		}
		return instance;
	}

	/** A path on the image host becomes its URL; a URL with a scheme stays as it is. */
	public static String getImageUrl(String url) {
		if (url == null || "".equals(url) || url.contains("://")) {
			return url;
		}
		return FinalVarible.URL + url;
	}

	public void displayFromSDCard(String path, ImageView imageView) {
		ImageLoader.getInstance().displayImage("file://" + path, imageView);
	}

	public void displayFromDrawable(int resId, ImageView imageView) {
		ImageLoader.getInstance().displayImage("drawable://" + resId, imageView);
	}

	public Bitmap getBitmapFromDrawable(int resId) {
		return BitmapFactory.decodeResource(MainApplication.getInstance().getResources(), resId);
	}

	public Bitmap getBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
