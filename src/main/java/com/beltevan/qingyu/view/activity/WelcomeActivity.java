/*
 * Splash screen that shows one welcome image in a ViewPager, restores the saved address from
 * preferences, then opens the main or index screen depending on whether a stored user can be read.
 * Control runs through the handler. onCreate posts the local-data message, and handling it loads
 * the address and schedules the user check one second later. Reaching the last pager page posts
 * the same check at once. onDestroy drops pending messages so a delayed check cannot fire after
 * the activity is gone.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.Main_ViewPagerAdapter;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.AnimationUtil;
import com.beltevan.qingyu.tools.HelperUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
	private final static String TAG = WelcomeActivity.class.getSimpleName();
	/**
	 * Delay in milliseconds between loading local data and the user check when ismorepic is false.
	 */
	private final static int time_launch = 1000;
	private MainApplication mainApplication;

	private SharedPreferences user_share;
	private SharedPreferences base_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Registered with ExitApp here and removed again in onDestroy, so each add has a matching
		// remove.
		ExitApp.getInstance().addActivity(this);

		mainApplication = MainApplication.getInstance();

		// Must be opened before initWidget, because initADData reads the image path from these
		// preferences.
		user_share = getSharedPreferences("user_share", 0);

		initWidget();

		handler.sendEmptyMessage(Tag_WELCOME_checkLocalData);
	}

	// 广告图片
	private List<AD> imags = new ArrayList<AD>();

	private Main_ViewPagerAdapter viewpager_adapter;

	private ViewPager viewPager;

	private LinearLayout circlelayout;
	/**
	 * While false, handling the local-data message schedules the user check by itself; when true,
	 * moving on is left to reaching the last page.
	 */
	private boolean ismorepic = false;

	private ImageView[] circleimageViews;

	private void initWidget() {
		viewPager = (ViewPager) findViewById(R.id.contentPager);
		circlelayout = (LinearLayout) findViewById(R.id.circle_images);

		initADData();

		viewpager_adapter = new Main_ViewPagerAdapter(this, imags);
		viewPager.setAdapter(viewpager_adapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int positiion) {
				// The dot array exists only after initImage has run, and it must cover the
				// selected page; otherwise the indicator update is skipped and paging still works.
				if (circleimageViews != null
						&& circleimageViews.length > positiion) {
					for (int i = 0; i < circleimageViews.length; i++) {
						if (positiion != i) {
							circleimageViews[i]
									.setBackgroundResource(R.drawable.circle_grey);
						} else {
							circleimageViews[positiion]
									.setBackgroundResource(R.drawable.circle_white);
						}
					}
				}

				// Selecting the last page moves on at once; with the single image initADData adds,
				// count - 1 is 0.
				if (positiion == (viewpager_adapter.getCount() - 1)) {
					// 跳转
					handler.sendEmptyMessage(Tag_WELCOME_checkAD);
				}
			}

		});
	}

	private void initADData() {
		AD ad = new AD();
		// A saved image path takes precedence, and an empty or absent value falls back to the
		// bundled drawable, so exactly one entry is added either way.
		String path_sd = user_share.getString("img_path_name", "");
		if (!"".equals(path_sd)) {
			ad.setPath_sd(path_sd);
		} else {
			ad.setResources_drawable_id(R.drawable.bg_login);
		}
		imags.add(ad);
	}

	/**
	 * Rebuilds the page dots, one per image, with only the first marked selected; removeAllViews
	 * first means a second call does not double the indicators.
	 */
	public void initImage() {
		// 存放圆点视图的数组
		circleimageViews = new ImageView[imags.size()];

		// 清除所有视图
		circlelayout.removeAllViews();

		for (int i = 0; i < imags.size(); i++) {
			ImageView imageView = new ImageView(this);
			// Dots are 12 by 12 with 5 on each side; these LayoutParams values are raw pixels, not
			// dp.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12,
					12);
			params.setMargins(5, 0, 5, 0);
			imageView.setLayoutParams(params);
			circleimageViews[i] = imageView;
			// 默认背景下第一个圆点是选中状态
			if (i == 0)
				circleimageViews[0].setBackgroundResource(R.drawable.circle_white);
			else
				// 其他的圆点是未选中状态
				circleimageViews[i].setBackgroundResource(R.drawable.circle_grey);

			circlelayout.addView(circleimageViews[i]);
		}

	}

	private void checkLocalData() {
		String strUserAddressInfo = user_share.getString("user_addressInfo", "");
		// Malformed JSON is only logged and leaves any earlier addressInfo in place; the null
		// check below makes sure later code gets a non-null object.
		if (strUserAddressInfo != null
				&& !"".equals(strUserAddressInfo)) {
			Gson gson = new Gson();
			try {
				mainApplication.addressInfo = gson.fromJson(strUserAddressInfo,
						AddressInfo.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mainApplication.addressInfo == null) {
			mainApplication.addressInfo = new AddressInfo();
		}
	}

	private void checkUserInfo() {
		String strUserInfo = user_share.getString("user_info", "");
		// No stored user goes to the index screen, and a stored user that fails to parse ends
		// there too through the catch.
		if ("".equals(strUserInfo)) {
			HelperUtil.startIndexActivity(this);
		} else {
			Gson gson = new Gson();
			try {
				mainApplication.userInfo = gson.fromJson(strUserInfo,
						UserInfo.class);

				if (mainApplication.getUserInfo() != null) {
					HelperUtil.startMainActivity(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
				HelperUtil.startIndexActivity(this);
			}
		}
	}

	/**
	 * Message codes handled in handleMessage; any other code is ignored.
	 */
	private static final int Tag_WELCOME_checkLocalData = 0x11;
	private static final int Tag_WELCOME_checkAD = 0x10;
	/**
	 * Created as a field initializer, so it exists before onCreate posts to it.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Tag_WELCOME_checkAD:
				checkUserInfo();
				break;
			case Tag_WELCOME_checkLocalData:
				checkLocalData();
				if (!ismorepic) { // 没广告图
					sendEmptyMessageDelayed(Tag_WELCOME_checkAD, time_launch);
				}

				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Removes the pending delayed user check so it cannot start another screen after this one
		// is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
		ExitApp.getInstance().removeActivity(this);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs right after finishing, so every call to finish gets the alpha_enter/alpha_exit
		// transition from AnimationUtil.
		AnimationUtil.finishAnimation(WelcomeActivity.this,
				R.anim.alpha_enter, R.anim.alpha_exit);
	}
}
