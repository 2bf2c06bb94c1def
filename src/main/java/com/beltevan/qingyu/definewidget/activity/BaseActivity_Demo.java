/*
 * Template activity built on BaseActivity. It inflates a layout, wires the title bar, and closes
 * with RESULT_OK when the back key or the left title icon is used. Its handler declares message
 * codes, but only the default branch, which does nothing, is present.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

/**
 * 文件名:BaseActivity_Demo.java
 * 描述:BaseActivity
 */
public class BaseActivity_Demo extends BaseActivity implements View.OnClickListener {
	public static final int request_Code = 1;
	private TitelCustom titelCustom;
	private RootHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_unite);
		handler = new RootHandler();
		mainApplication.logUtil.d("onCreate");
		// The extras are read but not kept, so the intent has no effect on this screen.
		if (getIntent() != null) {
			getIntent().getExtras();
		}
		initUI();
	}

	@Override
	public void onBackPressed() {
		setResultOK();
	}

	/**
	 * 设置返回样式,为成功
	 */
	private void setResultOK() {
		// RESULT_OK is passed both as the second argument and as the result code.
		mainApplication.finishActivity(this, RESULT_OK, RESULT_OK, null);
	}

	/**
	 * 初始化视图
	 */
	private void initUI() {
		// Attaching the listener to the decor view lets it receive touches anywhere in the window
		// that child views do not consume.
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
	}

	/**
	 * 刷新UI
	 */
	private void updateUI() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			setResultOK();
			break;

		default:
			break;
		}
	}

	/**
	 * Created on the main thread in onCreate. Any branch added to the switch runs there and can
	 * touch views.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ADD_TOP = 0x01;// 从顶部加载list
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 0x02;// 从底部加载list
		public static final int DOCTOR_GETDOCTOR_BUTNAME = 0x03;
		public static final int UPDATE_LISTVIEW = 0x04;// 更新list
		public static final int USERS_ORGANIZATION_SUCCESS = 0x05;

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
