/*
 * Shows the current user's avatar, name and lovelang text from MainApplication.getUserInfo(), and
 * sends taps on its rows to other screens. Type 110 accounts get their shop's head image, name and
 * a VIP level instead. During onCreateView, afinal's FinalActivity.initInjectedView fills the
 * @ViewInject fields and binds their click attributes to onClick. updateUI is posted to the
 * handler on every resume and after UserInfoUniteActivity returns RESULT_OK. When a type 110 user
 * has no ShopInfo yet, updateUI requests it from api/userinfo/info_merchants. The response handler
 * stores it on the user info and sends UPDATE_SHOPINFO, which runs updateUI again.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.manage.APPManageActivity;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.seting.SetingActivity;
import com.beltevan.qingyu.talk.emojibig.EmojiStopActivity;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.userinfo.UserAlbumUniteActivity;
import com.beltevan.qingyu.userinfo.UserInfoUniteActivity;
import com.beltevan.qingyu.view.activity.HYZXActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.MyGroupsFinalActivity;
import com.beltevan.qingyu.view.activity.ShopApplyActivity;
import com.beltevan.qingyu.view.activity.UsersVisitMeActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Date;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ValidFragment")
public class WoFragment extends Fragment implements View.OnClickListener {

	/**
	 * Created in onCreate without a Looper argument, so it is bound to the main thread that runs
	 * fragment callbacks. Posted refreshes and UPDATE_SHOPINFO therefore run there.
	 */
	private FxFragmentHandler handler;

	@ViewInject(id = R.id.img_icon)
	ImageView img_icon;

	@ViewInject(id = R.id.tv_name)
	TextView tv_name;

	@ViewInject(id = R.id.tv_conten_label)
	TextView tv_conten_label;

	@ViewInject(id = R.id.tv_conten)
	TextView tv_conten;

	@ViewInject(id = R.id.tv_vip)
	TextView tv_vip;

	/**
	 * click = "onClick" makes afinal route taps on this row to the onClick method below when
	 * initInjectedView runs.
	 */
	@ViewInject(click = "onClick", id = R.id.layout_userInfo)
	ViewGroup layout_userInfo;

	@ViewInject(click = "onClick", id = R.id.tbr_hyzx)
	ViewGroup tbr_hyzx;

	@ViewInject(click = "onClick", id = R.id.tbr_bqsc)
	ViewGroup tbr_bqsc;

	@ViewInject(click = "onClick", id = R.id.tbr_wdxc)
	ViewGroup tbr_wdxc;

	@ViewInject(click = "onClick", id = R.id.tbr_wdqz)
	ViewGroup tbr_wdqz;

	@ViewInject(click = "onClick", id = R.id.tbr_sjsq)
	ViewGroup tbr_sjsq;

	@ViewInject(click = "onClick", id = R.id.tbr_gl)
	ViewGroup tbr_gl;

	@ViewInject(click = "onClick", id = R.id.tbr_seting)
	ViewGroup tbr_seting;

	private MainApplication mainApplication;
	private TitelCustom titelCustom;
	private MainFinalActivity mainActivity;
	private View viewRoot;
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApplication = MainApplication.getInstance();
		mainApplication.logUtil.d("onCreate hashCode():" + hashCode());
		// 配置Handler
		if (handler == null) {
			handler = new FxFragmentHandler();
		}
		// Built once per fragment and reused for every avatar load. head_default is shown while
		// loading, for an empty URI and on failure, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default).resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainApplication.logUtil.d("onCreateView");
		// The cast requires the host to be a MainFinalActivity; any other activity throws
		// ClassCastException here.
		mainActivity = (MainFinalActivity) getActivity();

		if (viewRoot == null) {// 解决重复加载问题
			viewRoot = inflater.inflate(R.layout.fragment_wo, container,
					false);
			// This must run before initUI, because initUI dereferences the injected tbr_* fields,
			// which are null until this call.
			FinalActivity.initInjectedView(this, viewRoot);

			initUI();
		}
		return viewRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Posting defers updateUI to a later turn of the main message queue rather than running it
		// inside onResume itself.
		handler.post(new Runnable() {

			@Override
			public void run() {
				updateUI();

			}
		});
	}

	/**
	 * Only RESULT_OK with UserInfoUniteActivity.request_Code refreshes the header; other request
	 * codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于取消时候
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case UserInfoUniteActivity.request_Code:
				handler.post(new Runnable() {

					@Override
					public void run() {
						updateUI();
					}
				});
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		// titelCustom has no @ViewInject field, so it is looked up by hand. Its right-hand text
		// view sends taps to onClick, which opens UsersVisitMeActivity.
		titelCustom = (TitelCustom) viewRoot.findViewById(R.id.titelCustom);
		titelCustom.tv_title_right.setOnClickListener(this);
		
		// Each tbr_* row gets a ViewUtil transparency touch listener; layout_userInfo is not given
		// one.
		tbr_gl.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_seting.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hyzx.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_bqsc.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_wdxc.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_wdqz.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_sjsq.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		
	}

	/**
	 * 更新UI
	 */
	private void updateUI() {
		switch (mainApplication.getUserInfo().getType()) {
		case 100:
			if (mainApplication.getUserInfo().getHead() != null
					&& !mainApplication.getUserInfo().getHead().equals("")) {
				BitmapUtil.displayNetImage(
						"http://api.example/"
								+ mainApplication.getUserInfo().getHead(),
						options, img_icon, mainApplication.setings.getNetType(),
						false, null);
			} else {
				// A null or empty head clears the bitmap, so the previous user's image is not left
				// in place.
				img_icon.setImageBitmap(null);

			}
			tv_name.setText(StringUtil.nullToEmpty(mainApplication
					.getUserInfo().getName()));
			tv_conten.setText(StringUtil.nullToEmpty(mainApplication
					.getUserInfo().getLovelang()));
			break;
			
		case 110:
			// With no ShopInfo nothing is drawn. The fetch below fills it in, and the resulting
			// UPDATE_SHOPINFO calls updateUI again, which then takes this branch.
			if (mainApplication.getUserInfo().getShopInfo() != null) {
				if (mainApplication.getUserInfo().getShopInfo().getHead() != null
						&& !mainApplication.getUserInfo().getShopInfo()
								.getHead().equals("")) {
					BitmapUtil.displayNetImage(
							"http://api.example/"
									+ mainApplication.getUserInfo()
											.getShopInfo().getHead(), options, img_icon,
							mainApplication.setings.getNetType(), false, null);
				} else if (mainApplication.getUserInfo().getHead() != null
						&& !mainApplication.getUserInfo().getHead().equals("")) {
					BitmapUtil.displayNetImage(
							"http://api.example/"
									+ mainApplication.getUserInfo().getHead(),
							options, img_icon, mainApplication.setings.getNetType(),
							false, null);
				} else {
					img_icon.setImageBitmap(null);

				}
				tv_name.setText(StringUtil.nullToEmpty(mainApplication
						.getUserInfo().getShopInfo().getName()));
				// The badge needs both is_vip == 1 and a non-zero vip_time. vip_time is read as
				// epoch milliseconds by new Date(long). The text is "LV" followed by whatever
				// DateFormat.getSpace returns for now, that date and argument 2. Otherwise the
				// badge is hidden with GONE.
				if (mainApplication.getUserInfo().getIs_vip() == 1
						&& mainApplication.getUserInfo().getShopInfo()
								.getVip_time() != 0) {
					tv_vip.setText("LV"+
							DateFormat.getSpace(new Date(), new Date(mainApplication.getUserInfo()
									.getShopInfo().getVip_time()), 2));
					tv_vip.setVisibility(View.VISIBLE);
				} else {
					tv_vip.setVisibility(View.GONE);
				}

				// Even in shop mode the text line shows the user's own lovelang, not a shop field.
				tv_conten
						.setText(StringUtil.nullToEmpty(mainApplication
								.getUserInfo().getLovelang()));
			} else {
				// While ShopInfo stays null, every updateUI call starts a new request, for example
				// on each resume until one response parses.
				getData_userinfo_info_merchants(mainApplication.getUserInfo()
						.getUid());
			}
			break;
			
		default:
			if (mainApplication.getUserInfo().getHead() != null
					&& !mainApplication.getUserInfo().getHead().equals("")) {
				BitmapUtil.displayNetImage(
						"http://api.example/"
								+ mainApplication.getUserInfo().getHead(),
						options, img_icon, mainApplication.setings.getNetType(),
						false, null);
			} else {
				img_icon.setImageBitmap(null);

			}
			tv_name.setText(StringUtil.nullToEmpty(mainApplication
					.getUserInfo().getName()));
			tv_conten.setText(StringUtil.nullToEmpty(mainApplication
					.getUserInfo().getLovelang()));
			break;
		}

	}

	@Override
	public void onClick(View v) {
		Bundle bundle;
		switch (v.getId()) {

		case R.id.tv_title_right:
			mainApplication.startActivity(mainActivity,
					UsersVisitMeActivity.class, -1, false, null);
			break;
		case R.id.layout_userInfo:
			// The uid is sent along with fragment_type: 0 for type 110, and 1 for type 100 and
			// every other type.
			bundle = new Bundle();
			bundle.putLong("uid", mainApplication
					.getUserInfo().getUid());
			switch (mainApplication.getUserInfo().getType()) {
			case 100:
				bundle.putInt("fragment_type", 1);
				break;
			case 110:
				bundle.putInt("fragment_type", 0);
				break;

			default:
				bundle.putInt("fragment_type", 1);
				break;
			}
			mainApplication.logUtil.d("bundle.putInt(DepartmentUserActivity.STR_FRAGMENT_TYPE, 2);");
			
			// This is started through the fragment, so the result comes back to onActivityResult
			// here.
			mainApplication.startActivityForResult(this, UserInfoUniteActivity.class, -1,
					UserInfoUniteActivity.request_Code, bundle);
			break;
		case R.id.tbr_hyzx:
			mainApplication.startActivity(mainActivity,
					HYZXActivity.class, -1, false, null);
			break;
		case R.id.tbr_bqsc:
			mainApplication.startActivity(mainActivity,
					EmojiStopActivity.class, -1, false, null);
			break;
		case R.id.tbr_wdxc:
			// Builds the same uid and fragment_type bundle as the profile row, but opens
			// UserAlbumUniteActivity with startActivity, so no result comes back.
			bundle = new Bundle();
			bundle.putLong("uid", mainApplication
					.getUserInfo().getUid());
			switch (mainApplication.getUserInfo().getType()) {
			case 100:
				bundle.putInt("fragment_type", 1);
				break;
			case 110:
				bundle.putInt("fragment_type", 0);
				break;

			default:
				bundle.putInt("fragment_type", 1);
				break;
			}
			mainApplication.logUtil.d("bundle.putInt(DepartmentUserActivity.STR_FRAGMENT_TYPE, 2);");
			
			mainApplication.startActivity(mainActivity,
					UserAlbumUniteActivity.class, -1, false, bundle);
			break;
		case R.id.tbr_wdqz:
			mainApplication.startActivity(mainActivity,
					MyGroupsFinalActivity.class, -1, false, null);
			break;
		case R.id.tbr_sjsq:
			// A user with is_vip == 1 gets a shop_isvip toast, and ShopApplyActivity is not
			// opened.
			if(mainApplication.getUserInfo()
					.getIs_vip()==1){
				new ToastView(mainActivity).initToast(getString(R.string.shop_isvip), 0);	
				return;
			}
			mainApplication.startActivity(mainActivity,
					ShopApplyActivity.class, -1, false, null);
			break;
		case R.id.tbr_gl:
			mainApplication.startActivity(mainActivity,
					APPManageActivity.class, -1, false, null);
			break;
		case R.id.tbr_seting:
			mainApplication.startActivity(mainActivity,
					SetingActivity.class, -1, false, null);
			break;

		default:
			break;
		}
	}

	/**
	 * The request carries only the ucode, read with the current activity. APIUtil.request receives
	 * the handler class rather than an instance, with 2 as its second argument.
	 */
	private void getData_userinfo_info_merchants(long uid) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(getActivity()));

		APIUtil.request(this, 2,
				"api/userinfo/info_merchants", params,
				Userinfo_info_merchants_HttpResponseHandler.class);
	}

	/**
	 * An inner class, so its callback can reach the enclosing fragment's mainApplication and
	 * handler. The constructor passes the Looper to BaseAsyncHttpResponseHandler and then installs
	 * the callback.
	 */
	public class Userinfo_info_merchants_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Userinfo_info_merchants_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					ShopInfo shopInfo_urt = null;
					// A parse exception is caught and printed, leaving shopInfo_urt null, so
					// neither the stored user info nor the UI changes.
					try {
						shopInfo_urt = gson.fromJson(data, ShopInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (shopInfo_urt != null) {

						mainApplication.getUserInfo().setShopInfo(
								shopInfo_urt);

						// The refresh goes through handler instead of calling updateUI directly,
						// so the views are touched on the handler's thread.
						Message msgnew = new Message();
						msgnew.what = FxFragmentHandler.UPDATE_SHOPINFO;
						handler.sendMessage(msgnew);
					}

					// Returns false in every case, including after a successful parse.
					return false;
				}
			});
		}

	}

	/**
	 * 自定义消息
	 */
	private class FxFragmentHandler extends Handler {
		public static final int AD_CURRENT_SUCCESS = 0x01;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 0x02;
		public static final int UPDATE_LISTVIEW = 0x03;
		public static final int UPDATE_SHOPINFO = 0x04;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			// Any what other than UPDATE_SHOPINFO (0x04) is only logged.
			switch (msg.what) {
			case UPDATE_SHOPINFO:
				updateUI();
				break;
			default:
				break;
			}
		}

	}

}
