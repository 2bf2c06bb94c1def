package com.beltevan.qingyu.adapter;

import android.app.Activity;

import com.beltevan.qingyu.pojo.AD;

import java.util.List;

/**
 * The ad pages at the top of the shop screens; shown like the nearby tab's ads.
 */
public class ADViewPagerAdapter extends Fj_ViewPagerAdapter {

	public ADViewPagerAdapter(Activity activity, List<AD> ads) {
		super(activity, ads);
	}
}
