/*
 * Member-centre screen: it shows member rows and, for users who are not VIP, three buttons that
 * open the pay screen for 12, 6 or 1 month. onCreate sets the layout, creates the handler and
 * calls initUI, which finds the views and wires click and touch listeners. onStart checks the VIP
 * flag each time the screen becomes visible, hiding the buttons or enabling them. All clicks route
 * through onClick.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.AgreementInfoActivity;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

/**
 * 会员中心
 */
public class HYZXActivity extends BaseFinalActivity implements View.OnClickListener {

	// ------------------------------页面跳转的Bundle字段 start----------------------------------//
	public static final String	UID	= "uid";
	// ------------------------------页面跳转的Bundle字段 end----------------------------------//

	private RootHandler			handler;

	/** 自定义标题类 Customize the title class **/
	private TitelCustom			titelCustom;

	/**
	 * Each of the four rows found in initUI gets a transparency touch effect and this activity as
	 * its click listener; onClick has no case for their ids, so their clicks reach the default
	 * branch.
	 */
	private ViewGroup			tbr_hyzx1;
	private ViewGroup			tbr_hyzx2;
	private ViewGroup			tbr_hyzx3;
	private ViewGroup			tbr_hyzx4;
	private ViewGroup			tbr_hyzx0;

	/**
	 * These buttons get listeners only in onStart and only for users who are not VIP; for a VIP
	 * user they are hidden.
	 */
	private TextView			tv_open12Vip;
	private TextView			tv_open6Vip;
	private TextView			tv_open1Vip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hyzx);
		// The second call replaces the first layout, so every findViewById in initUI looks up ids
		// in activity_hyzx2.
		setContentView(R.layout.activity_hyzx2);

		if (handler == null) {
			handler = new RootHandler();
		}

		// 初始化控件
		initUI();
	}

	/**
	 * Runs on every return to the screen, so a user who became VIP while the screen was stopped
	 * sees the buttons hidden when it comes back; is_vip values other than 1 keep the buttons
	 * clickable.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// 当不是VIP的时候才显示按钮
		if (mainApplication.getUserInfo().getIs_vip() == 1) {
			tv_open12Vip.setVisibility(View.GONE);
			tv_open6Vip.setVisibility(View.GONE);
			tv_open1Vip.setVisibility(View.GONE);
		} else {
			tv_open12Vip.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
			tv_open12Vip.setOnClickListener(this);
			tv_open6Vip.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
			tv_open6Vip.setOnClickListener(this);
			tv_open1Vip.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
			tv_open1Vip.setOnClickListener(this);
		}
	}

	/**
	 * Results from the pay screen (request code 10) are not acted on here, and the superclass
	 * method is not called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.img_title_left:
			finish();
			break;
		case R.id.text_agreement:
			Bundle bundle = new Bundle();
			// The agreement screen gets the VIP agreement text under "data" and "1" under "titel".
			bundle.putString("data", getString(R.string.app_agreement_vip));
			bundle.putString("titel", "1");
			mainApplication.startActivity(this, AgreementInfoActivity.class, -1, false, bundle);
			break;
		case R.id.tv_open12Vip:
			bundle = new Bundle();
			// Each purchase button differs only in the month count it stores under the key named
			// by the payMonth string resource; all three use request code 10.
			bundle.putInt(getString(R.string.payMonth), 12);
			mainApplication.startActivityForResult(this, Activity_Pay.class, -1, 10, bundle);
			break;
		case R.id.tv_open6Vip:
			bundle = new Bundle();
			bundle.putInt(getString(R.string.payMonth), 6);
			mainApplication.startActivityForResult(this, Activity_Pay.class, -1, 10, bundle);
			break;
		case R.id.tv_open1Vip:
			bundle = new Bundle();
			bundle.putInt(getString(R.string.payMonth), 1);
			mainApplication.startActivityForResult(this, Activity_Pay.class, -1, 10, bundle);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化控件Initialize the control
	 * 
	 */
	private void initUI() {
		// 设置界面的监听
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

		// The left title image finishes the activity; the right one has this listener but no
		// matching case in onClick.
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);

		tbr_hyzx1 = (ViewGroup) findViewById(R.id.tbr_hyzx1);
		tbr_hyzx1.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hyzx1.setOnClickListener(this);
		tbr_hyzx2 = (ViewGroup) findViewById(R.id.tbr_hyzx2);
		tbr_hyzx2.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hyzx2.setOnClickListener(this);
		tbr_hyzx3 = (ViewGroup) findViewById(R.id.tbr_hyzx3);
		tbr_hyzx3.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hyzx3.setOnClickListener(this);
		tbr_hyzx4 = (ViewGroup) findViewById(R.id.tbr_hyzx4);
		tbr_hyzx4.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hyzx4.setOnClickListener(this);

		tv_open12Vip = (TextView) findViewById(R.id.tv_open12Vip);
		tv_open6Vip = (TextView) findViewById(R.id.tv_open6Vip);
		tv_open1Vip = (TextView) findViewById(R.id.tv_open1Vip);
		findViewById(R.id.text_agreement).setOnClickListener(this);
	}

	/**
	 * Created in onCreate on the main thread; handleMessage only logs the code, since its switch
	 * has only a default branch for the constants declared here.
	 */
	private class RootHandler extends Handler {
		/** 向顶部添加返回的数据集合 update the grid View, and add server back data **/
		public static final int	UPDATE_UI					= 1;
		/** 加载照片 **/
		public static final int	UPDATE_UI_IMG_PHOTO			= 2;
		/** 向顶部添加返回的数据集合 update the grid View, and add server back data **/
		public static final int	UPDATE_LISTVIEW				= 3;

		public static final int	CHATSENDTEXT_TEXT_SUCCESS	= 4;

		/** 文件转码成功上传图片成功 **/
		public static final int	FILE_UPLOADIMAG_SUCCESS		= 6;

		@Override
		public void handleMessage(Message msg) {

			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

			switch (msg.what) {
			default:
				break;
			}
		}
	}

}
