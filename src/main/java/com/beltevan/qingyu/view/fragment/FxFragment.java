/*
 * Shows a tab of ten table rows, each opening a different screen when tapped. The afinal
 * ViewInject annotations bind each row field to its layout id and route clicks to onClick by name.
 * That binding happens when initInjectedView runs on the freshly inflated root. initUI then adds a
 * transparency touch effect to every row. The root view is inflated once and cached. The handler
 * only logs the messages it gets.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.gkht.GKHTsFinalActivity;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.qyb.QYBsFinalActivity;
import com.beltevan.qingyu.roam.RoamActivity;
import com.beltevan.qingyu.roam.RoamMapActivity;
import com.beltevan.qingyu.tl.TLsActivity;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.GroupsFinalActivity;
import com.beltevan.qingyu.view.activity.HYQFinalActivity;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.YYYFinalActivity;
import com.beltevan.qingyu.xy.XYsFinalActivity;
import com.beltevan.qingyu.xz.XZActivity;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

@SuppressLint("ValidFragment")
public class FxFragment extends Fragment implements View.OnClickListener {
	private MainApplication mainApplication;
	private MainFinalActivity mainActivity;
	private View viewRoot;
	private FxFragmentHandler handler;
	/**
	 * Each annotated field stays null until initInjectedView runs on viewRoot. That same call also
	 * registers onClick as the field's click handler.
	 */
	@ViewInject(id = R.id.tbr_hyq, click = "onClick")
	ViewGroup tbr_hyq;
	@ViewInject(id = R.id.tbr_fjqz, click = "onClick")
	ViewGroup tbr_fjqz;
	@ViewInject(id = R.id.tbr_yyy, click = "onClick")
	ViewGroup tbr_yyy;
	@ViewInject(id = R.id.tbr_gkht, click = "onClick")
	ViewGroup tbr_gkht;
	@ViewInject(id = R.id.tbr_gzh, click = "onClick")
	ViewGroup tbr_gzh;
	@ViewInject(id = R.id.tbr_qyb, click = "onClick")
	ViewGroup tbr_qyb;
	@ViewInject(id = R.id.tbr_tl, click = "onClick")
	ViewGroup tbr_tl;
	@ViewInject(id = R.id.tbr_xy, click = "onClick")
	ViewGroup tbr_xy;
	@ViewInject(id = R.id.tbr_cz, click = "onClick")
	ViewGroup tbr_cz;
	@ViewInject(id = R.id.tbr_my, click = "onClick")
	ViewGroup tbr_my;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApplication = MainApplication.getInstance();
		mainApplication.logUtil.d("onCreate hashCode():" + this.hashCode());
		// Creates only one handler per fragment instance.
		if (handler == null) {
			handler = new FxFragmentHandler();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainApplication.logUtil.d("onCreateView");
		// The cast needs the host to be MainFinalActivity, which is then used as the context for
		// every launch in onClick.
		mainActivity = (MainFinalActivity) getActivity();
		// Cached root: injection and touch setup happen only on the first call, and later calls
		// return the same view.
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.fragment_fx, container, false);// 关键是这里，找到fragment的布局
			// Must come before initUI, which uses the injected fields; the ids are looked up
			// inside viewRoot.
			FinalActivity.initInjectedView(this, viewRoot);
			initUI();
		}
		return viewRoot;
	}

	private void initUI() {
		// Only the touch effect is added here; the click listeners come from the annotations.
		tbr_hyq.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_yyy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_fjqz.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_gkht.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_gzh.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_qyb.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_tl.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_xy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_cz.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_my.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tbr_hyq :
				// Each row starts its screen through the application helper with -1, false and no
				// bundle, except the gzh row.
				mainApplication.startActivity(mainActivity, HYQFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_yyy :
				mainApplication.startActivity(mainActivity, YYYFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_fjqz :
				mainApplication.startActivity(mainActivity, GroupsFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_gzh :
				// The Roam screen opens only once addressInfo is known; before that, tapping this
				// row does nothing.
				if (mainApplication.addressInfo != null) {
					Bundle bundle = new Bundle();
					// The key is the fully qualified AddressInfo class name, and the title goes
					// under "titel". The receiving screen must read both keys exactly as written.
					bundle.putSerializable(AddressInfo.class.getName(), mainApplication.addressInfo);
					bundle.putString("titel", getString(R.string.fx_gzh));
					mainApplication.startActivity(mainActivity, RoamActivity.class, -1, false, bundle);
				}
				break;
			case R.id.tbr_gkht :
				mainApplication.startActivity(mainActivity, GKHTsFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_qyb :
				mainApplication.startActivity(mainActivity, QYBsFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_tl :
				mainApplication.startActivity(mainActivity, TLsActivity.class, -1, false, null);
				break;
			case R.id.tbr_xy :
				mainApplication.startActivity(mainActivity, XYsFinalActivity.class, -1, false, null);
				break;
			case R.id.tbr_cz :
				mainApplication.startActivity(mainActivity, XZActivity.class, -1, false, null);
				break;
			case R.id.tbr_my :
				mainApplication.startActivity(mainActivity, RoamMapActivity.class, -1, false, null);
				break;
			default :
				break;
		}
	}

	/**
	 * 处理UI更新等消息
	 */
	private class FxFragmentHandler extends Handler {
		/**
		 * These codes have the same values as those in FjFragmentHandler.
		 */
		public static final int AD_CURRENT_SUCCESS = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			// The switch has only a default branch, so every message is logged and then ignored.
			switch (msg.what) {
				default :
					break;
			}
		}
	}
}
