/*
 * Shows a tab with an ad pager and two rows that open the people and nearby-merchant screens. The
 * root view is inflated once and cached. On first inflation the rows get their listeners and the
 * current ad is requested. The response callback parses the JSON into an AD, appends it to adList
 * and posts AD_CURRENT_SUCCESS to this fragment's handler, which then builds the pager adapter
 * over adList. Later page changes recolor the indicator dots.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.Fj_ViewPagerAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.ShopsNearFinalActivity;
import com.beltevan.qingyu.view.activity.UsersFinalActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FjFragment extends Fragment implements View.OnClickListener {
	/**
	 * Application singleton, set in onCreate before onCreateView needs it. It supplies the logger,
	 * the user info for the request and the activity launcher.
	 */
	private MainApplication mainApplication;
	private MainFinalActivity mainActivity;
	/**
	 * Cached root view, so later onCreateView calls return the same view and skip the lookups, the
	 * listener wiring and a repeat ad request.
	 */
	private View view_FjFragment;
	EditText edt;
	private FjFragmentHandler handler;
	private LinearLayout circlelayout;
	private ImageView[] circleimageViews;
	private ViewPager viewpager_fj;
	/**
	 * Ads shared by the response callback and the adapter; each successful response appends one
	 * AD.
	 */
	private List<AD> adList = new ArrayList<AD>();
	private Fj_ViewPagerAdapter fj_viewPagerAdapter;
	ImageView img_right_people;
	TextView tv;
	private TableRow tbr_people;
	private TableRow tbr_merchant;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApplication = MainApplication.getInstance();
		mainApplication.logUtil.d("onCreate hashCode():" + this.hashCode());
		// Creates only one handler per fragment instance. It is built on the thread running
		// onCreate, so its messages run there too.
		if (handler == null) {
			handler = new FjFragmentHandler();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApplication.logUtil.d("onCreateView");
		mainActivity = (MainFinalActivity) getActivity();
		if (view_FjFragment == null) {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			view_FjFragment = inflater.inflate(R.layout.fragment_fj, container, false);//关键是这里，找到fragment的布局

			viewpager_fj = (ViewPager) view_FjFragment.findViewById(R.id.viewpager_fj);

			circlelayout = (LinearLayout) view_FjFragment.findViewById(R.id.circle_images);
			tbr_people = (TableRow) view_FjFragment.findViewById(R.id.tbr_people);
			tbr_merchant = (TableRow) view_FjFragment.findViewById(R.id.tbr_merchant);
			// initUI uses the row fields, so it must run after the lookups above.
			initUI();

			initADData();
		}
		return view_FjFragment;
	}

	private void initUI() {
		// Each row gets a transparency touch effect plus this fragment as its click listener;
		// onClick tells the rows apart by view id.
		tbr_people.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_people.setOnClickListener(this);
		tbr_merchant.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_merchant.setOnClickListener(this);
	}

	private void initUI_viewpager_fj() {
		// Builds a new adapter over the whole adList each time an ad arrives.
		fj_viewPagerAdapter = new Fj_ViewPagerAdapter(mainActivity, adList);
		viewpager_fj.setAdapter(fj_viewPagerAdapter);
		viewpager_fj.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// 修改信息提示点
			public void onPageSelected(int arg0) {
				// Runs only when the dot array exists and covers the page index. Example: with
				// three dots and page 1 selected, dot 1 turns white and dots 0 and 2 turn grey.
				if (null != circleimageViews && circleimageViews.length > arg0) {
					for (int i = 0; i < circleimageViews.length; i++) {
						if (arg0 != i) {
							circleimageViews[i].setBackgroundResource(R.drawable.circle_grey);
						} else {
							circleimageViews[arg0].setBackgroundResource(R.drawable.circle_white);
						}
					}
				}
				if (arg0 == fj_viewPagerAdapter.getCount() - 1) {
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void initADData() {
		RequestParams params = new RequestParams();
		// ucode comes from the stored user info for the current activity; uname is always
		// "industry".
		params.put("ucode", mainApplication.getUserInfo().getUcode(getActivity()));
		params.put("uname", "industry");

		// Passes the handler class rather than an instance. The result comes back through the
		// callback set in AD_current_HttpResponseHandler.init.
		APIUtil.request(this, 2, "api/ad/current", params, AD_current_HttpResponseHandler.class);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tbr_people :
				mainApplication.startActivity(mainActivity, UsersFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_merchant :
				mainApplication.startActivity(mainActivity, ShopsNearFinalActivity.class, -1, false, null);
				break;
			default :
				break;
		}
	}

	/**
	 * 处理UI更新等消息
	 */
	private class FjFragmentHandler extends Handler {
		// 广告数据获取成功
		public static final int AD_CURRENT_SUCCESS = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
				// This is the only message code acted on; any other is just logged.
				case AD_CURRENT_SUCCESS :
					initUI_viewpager_fj();
					break;
				default :
					break;
			}
		}
	}

	/**
	 * 获取广告
	 */
	public class AD_current_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public AD_current_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			// Reads mainActivity, which onCreateView sets before it makes the request.
			setProgressDialogFragment(mainActivity.progressDialogFragment);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					// Parses the payload as one AD object. If the result is null, the list update
					// and the message are both skipped.
					AD ad = gson.fromJson(data, AD.class);
					if (null != ad) {
						adList.add(ad);
						// The pager setup goes through the handler so it runs on the handler's
						// thread rather than in this callback.
						handler.sendEmptyMessage(FjFragmentHandler.AD_CURRENT_SUCCESS);
					}
					return false;
				}
			});
		}
	}
}
