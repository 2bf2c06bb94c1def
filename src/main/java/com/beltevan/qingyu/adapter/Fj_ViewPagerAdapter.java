package com.beltevan.qingyu.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The ad pages of the nearby tab: a saved picture, else a bundled drawable, else the image on the
 * server (fj_ad_def while it loads or when it fails).
 */
public class Fj_ViewPagerAdapter extends PagerAdapter {
	private Activity activity;
	private List<AD> ads;
	private DisplayImageOptions options;

	public Fj_ViewPagerAdapter(Activity activity, List<AD> ads) {
		this.activity = activity;
		this.ads = ads;
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.fj_ad_def)
				.showImageForEmptyUri(R.drawable.fj_ad_def).showImageOnFail(R.drawable.fj_ad_def).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return ads.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AD ad = ads.get(position);
		if (ad.getPath_sd() != null && !"".equals(ad.getPath_sd())) {
			LoadLocalImageUtil.getInstance().displayFromSDCard(ad.getPath_sd(), imageView);
		} else if (ad.getResources_drawable_id() != 0) {
			imageView.setImageResource(ad.getResources_drawable_id());
		} else {
			ImageLoader.getInstance().displayImage(LoadLocalImageUtil.getImageUrl(ad.getImage()), imageView, options);
		}
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
