package com.beltevan.qingyu.adapter;

import android.app.Activity;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.pojo.AD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * The ad pages of the nearby tab, shown like the splash pages, with fj_ad_def while the server's
 * image loads or when it fails.
 */
public class Fj_ViewPagerAdapter extends Main_ViewPagerAdapter {

	public Fj_ViewPagerAdapter(Activity activity, List<AD> ads) {
		super(activity, ads);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.fj_ad_def)
				.showImageForEmptyUri(R.drawable.fj_ad_def).showImageOnFail(R.drawable.fj_ad_def).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}
}
