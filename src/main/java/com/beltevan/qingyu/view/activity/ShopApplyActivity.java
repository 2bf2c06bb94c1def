/*
 * Shows the shop application screen with two apply buttons and an agreement link, and routes each
 * tap by the current user's type and VIP flag. onCreate inflates the layout, creates the handler
 * and calls initUI, which binds the clickable views to onClick. Button one opens
 * UserApplyToShopActivity unless the type is 101 or 110, where it only shows a toast. Button two
 * also stops at type 101, and otherwise opens either the apply screen directly or Activity_Pay
 * with a VIP title, depending on the type and whether is_vip is 1.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.AgreementInfoActivity;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

/**
 * @desc	申请入驻
 */
public class ShopApplyActivity extends BaseFinalActivity implements View.OnClickListener{
	public static final String UID = "uid";
	private RootHandler handler;
	private TitelCustom titelCustom;
	private TextView tv_shop_agreement,btn_submit1, btn_submit2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_apply);
		// The handler is created once per instance, on the thread running onCreate, so its
		// messages are handled on that thread.
		if (handler==null) {
			handler=new RootHandler();
		}
		initUI();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			finish();
			break;
		case R.id.btn_submit1:
			// The type is read again on every tap, so a change in the stored user info takes
			// effect without reopening the screen.
			switch (mainApplication.getUserInfo().getType()) {
			case 101:
				new ToastView(this).initToast(getString(R.string.shop_audit), 0);
				break;
			case 110:
				new ToastView(this).initToast(getString(R.string.shop_is), 0);
				break;
			default:
				mainApplication.startActivityForResult(this, UserApplyToShopActivity.class, -1, 1, null);
				break;
			}
			break;
		case R.id.btn_submit2:
			// Decision table for button two: 101 toasts shop_audit; 110 with is_vip 1 toasts
			// shop_is_vip and 110 otherwise goes to payment; any other type with is_vip 1 goes
			// straight to the apply screen, otherwise to payment.
			switch (mainApplication.getUserInfo().getType()) {
			case 101://是否为待审核店家
				new ToastView(this).initToast(getString(R.string.shop_audit), 0);
				break;
			case 110://是否为已入驻店家
					 if (mainApplication.getUserInfo().getIs_vip()==1) {
						 new ToastView(this).initToast(getString(R.string.shop_is_vip), 0);
					}else{
						// The payment screen receives a title plus, under key type, an Intent
						// aimed at UserApplyToShopActivity; what it does with that Intent is
						// decided by Activity_Pay.
						Bundle bundle=new Bundle();
						bundle.putString("titel", getString(R.string.app_pay_VIPshop));
						Intent type=new Intent(this, UserApplyToShopActivity.class);
						bundle.putParcelable("type",type);
						mainApplication.startActivityForResult(this, Activity_Pay.class, -1, 10, bundle);
					}
					break;
			default://用户就要付费
				
					 if (mainApplication.getUserInfo().getIs_vip()==1) {
							mainApplication.startActivityForResult(this, UserApplyToShopActivity.class, -1, 1, null);
					 }else{
						 // Same bundle as in the type 110 branch, built again here because each
						 // case declares its own.
						 Bundle bundle=new Bundle();
						 bundle.putString("titel", getString(R.string.app_pay_VIPshop));
						 Intent type=new Intent(this, UserApplyToShopActivity.class);
						 bundle.putParcelable("type",type);
						 mainApplication.startActivityForResult(this, Activity_Pay.class, -1, 10, bundle);
						 
					 }
					 break;
			}
			break;
		case R.id.tv_shop_agreement:
			// The agreement body goes under key data and its heading under key titel, both read
			// from string resources.
			Bundle bundle=new Bundle();
			bundle.putString("data", getString(R.string.app_agreement_shop));
			bundle.putString("titel", getString(R.string.shangjia_xieyi));
			mainApplication.startActivity(this, AgreementInfoActivity.class, -1, false, bundle);
			break;
		default:
			break;
		}
		
	}
	
	
	/**
	 * 初始化控件
	 */
	private void initUI() {
		// 使用软键盘隐藏代码，适用于多控件布局
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom = (TitelCustom) this.findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		// The right title image also routes to onClick, but no case matches its id, so its taps
		// fall to default and do nothing.
		titelCustom.img_title_right.setOnClickListener(this);
		btn_submit1=(TextView) findViewById(R.id.btn_submit1);
		btn_submit1.setOnClickListener(this);
		btn_submit2=(TextView) findViewById(R.id.btn_submit2);
		btn_submit2.setOnClickListener(this);
		tv_shop_agreement=(TextView) findViewById(R.id.tv_shop_agreement);
		// The agreement link gets touch transparency feedback in addition to its click listener.
		tv_shop_agreement.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tv_shop_agreement.setOnClickListener(this);
	}
	
	
	/**
	 * Each message code is only logged; the switch has no case besides default, so the constants
	 * below do not change what happens.
	 */
	private class RootHandler extends Handler{
		
		public final static int UPDATE_UI=1;
		public final static int UPDATE_UI_IMG_PHOTO=2;
		public final static int UPDATE_LISTVIEW=3;
		public final static int CHATSENDTEXT_TEXT_SUCCESS=4;
		public final static int FILE_UPLOADIMAG_SUCCESS=6;
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			switch (msg.what) {
			default:
				break;
			}
		}
	}
}
