/*
 * Builds one ImageView per splash page and picks its picture in a fixed order: the saved file
 * path, then the bundled drawable id, then the server image loaded through the image loader with
 * options. Subclasses only change options, which must be set in their constructor before the pager
 * asks for pages.
 */
package com.beltevan.qingyu.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The pages of the splash screen: a saved picture, else a bundled drawable, else the image on
 * the server.
 */
public class Main_ViewPagerAdapter extends PagerAdapter {
	private Context context;
	private List<AD> ads;
	/** How the server's image shows; null takes the image loader's defaults. */
	protected DisplayImageOptions options;

	public Main_ViewPagerAdapter(Context context, List<AD> ads) {
		this.context = context;
		this.ads = ads;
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
		// A new view is made for every page; destroyItem removes it again, so nothing is reused
		// between pages.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AD ad = ads.get(position);
		// An empty path counts as no saved picture, so such an ad falls through to the drawable
		// id.
		if (ad.getPath_sd() != null && !"".equals(ad.getPath_sd())) {
			LoadLocalImageUtil.getInstance().displayFromSDCard(ad.getPath_sd(), imageView);
		} else if (ad.getResources_drawable_id() != 0) {
			imageView.setImageResource(ad.getResources_drawable_id());
		} else {
			// The ad's image field is turned into a full URL first; when options is still null the
			// image loader's defaults apply.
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
