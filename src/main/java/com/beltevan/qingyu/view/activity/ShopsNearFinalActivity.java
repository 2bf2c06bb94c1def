/*
 * Shows a nearby-shops menu of six category tiles and an advertisement image fetched from the
 * server. onCreate sets the layout, creates the handler and image options, adds touch feedback in
 * initUI, then requests the ad for uname industry. The response handler parses the JSON into an AD
 * and posts it to RootHandler, which loads the image into img_ad. Tapping a tile opens
 * ShopsFinalActivity with that category's grandcode string taken from resources.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @desc	附近商家
 */
public class ShopsNearFinalActivity extends BaseFinalActivity implements View.OnClickListener{
	@ViewInject(id=R.id.img_ad)
	ImageView img_ad;
	private RootHandler handler;
	private TitelCustom titelCustom;
	private DisplayImageOptions options;
	
	/**
	 * Each tile is injected and has its click bound to onClick by name through the annotation, so
	 * initUI adds only touch feedback, not click listeners.
	 */
	@ViewInject(id=R.id.layout_shop_ms,click="onClick")
	View layout_shop_ms;
	@ViewInject(id=R.id.layout_shop_jd,click="onClick")
	View layout_shop_jd;
	@ViewInject(id=R.id.layout_shop_xx,click="onClick")
	View layout_shop_xx;
	@ViewInject(id=R.id.layout_shop_gw,click="onClick")
	View layout_shop_gw;
	@ViewInject(id=R.id.layout_shop_shfw,click="onClick")
	View layout_shop_shfw;
	@ViewInject(id=R.id.layout_shop_shgz,click="onClick")
	View layout_shop_shgz;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shops_near);
		if (handler==null) {
			handler=new RootHandler();
		}
		// Images are cached in memory and on disk, and the view is reset before each load, so a
		// reused view does not keep showing an older image while the new one loads.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
		.cacheInMemory(true).cacheOnDisk(true)
		.build();
		initUI();
		// The request goes out only after the handler above exists, since the response callback
		// sends its result through that handler.
		initADData("industry");
	}
	
	/**
	 * 控件初始化
	 */
	private void initUI(){
		// 使用软键盘隐藏代码，适用于多控件布局
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom = (TitelCustom) this.findViewById(R.id.titelCustom);
		// The back image is not injected, so its click listener is set here by hand.
		titelCustom.img_title_left.setOnClickListener(this);
		layout_shop_ms.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		layout_shop_jd.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		layout_shop_xx.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		layout_shop_gw.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		layout_shop_shfw.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		layout_shop_shgz.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent data) {
		super.onActivityResult(requestcode, resultcode, data);
	}
	
	/**
	 * Back closes the screen by calling finish() directly instead of the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void onClick(View v) {
		// One variable serves all cases; each tile case builds a fresh Bundle, so no key carries
		// over between taps.
		Bundle bundle = null;
		switch (v.getId()) {
		case R.id.img_title_left:// 关闭当前
			finish();
			break;
		case R.id.layout_shop_ms://美食
			bundle=new Bundle();
			// Every tile sends the same key grandcode and only the string resource differs, e.g.
			// the hotel tile sends R.string.shop_jd and the shgz tile reads R.string.shop_sygz.
			bundle.putString("grandcode",getString (R.string.shop_ms));
			mainApplication.startActivity(this, ShopsFinalActivity.class, -1, false, bundle);
			break;
		case R.id.layout_shop_jd://酒店
			bundle=new Bundle();
			bundle.putString("grandcode",getString (R.string.shop_jd));
			mainApplication.startActivity(this, ShopsFinalActivity.class, -1, false, bundle);
			break;
		case R.id.layout_shop_xx://休闲
			bundle=new Bundle();
			bundle.putString("grandcode",getString (R.string.shop_xx));
			mainApplication.startActivity(this, ShopsFinalActivity.class, -1, false, bundle);
			break;
		case R.id.layout_shop_gw://购物
			bundle=new Bundle();
			bundle.putString("grandcode",getString (R.string.shop_gw));
			mainApplication.startActivity(this, ShopsFinalActivity.class, -1, false, bundle);
			break;
		case R.id.layout_shop_shfw://生活服务
			bundle=new Bundle();
			bundle.putString("grandcode",getString (R.string.shop_shfw));
			mainApplication.startActivity(this, ShopsFinalActivity.class, -1, false, bundle);
			break;
		case R.id.layout_shop_shgz://实用工具
			bundle=new Bundle();
			bundle.putString("grandcode",getString (R.string.shop_sygz));
			mainApplication.startActivity(this, ShopsFinalActivity.class, -1, false, bundle);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 获取广告数据
	 * @param uname	广告类型
	 **/
	private void initADData(String uname){
		RequestParams params = null ;
		params =new RequestParams();
		// ucode comes from the stored user info, fetched with this activity as context; uname
		// selects the ad category, which onCreate sets to industry.
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("uname", uname);
		// APIUtil receives the response handler's class rather than an instance of it.
		APIUtil.request(this, 2, "api/ad/current", params, AD_current_HttpResponseHandler.class);
	}
	
	private class RootHandler extends Handler{
		
		/**
		 * Only AD_CURRENT_SUCCESS has a case; any other code is logged and then ignored.
		 */
		public final static int AD_CURRENT_SUCCESS=1;
		public final static int UPDATE_LISTVIEW_ADD_BUTTOM=2;
		public final static int UPDATE_LISTVIEW=3;
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			switch (msg.what) {
			case AD_CURRENT_SUCCESS:
				AD ad=(AD) msg.obj;
				if (ad != null) {
					// The ad's image value is appended to a fixed base address, and the network
					// type from settings is passed along to the loader.
					BitmapUtil.displayNetImage("http://images.example/"+ad.getImage(),
							options, img_ad,mainApplication.setings.getNetType(),false,null);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * A non-static inner class, so its callback can reach the activity's handler field; the
	 * constructor takes a Looper and registers the success callback at once.
	 */
	public class AD_current_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		public AD_current_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		
		private void init(){
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
						mainApplication.logUtil.d("data:"+data);
						Gson gson=new Gson();
						// Gson returns null for empty input, and the check below then skips
						// sending a message, leaving img_ad unchanged.
						AD ad=gson.fromJson(data, AD.class);
						if (ad!=null) {
							// The parsed ad is handed to RootHandler instead of touching img_ad
							// here, so the image view is updated on the handler's thread.
							Message message=new Message();
							message.what=RootHandler.AD_CURRENT_SUCCESS;
							message.obj=ad;
							handler.sendMessage(message);
						}
					return false;
				}
			});
		}
		
	}
}
