/*
 * Shows a text page whose title and body come from the launching intent: the "data" extra becomes
 * the title and the "titel" extra the body. The left title icon and the back key both close it
 * with RESULT_CANCELED and no result data.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.StringUtil;

/**
 * 文件名:AgreementInfoActivity.java
 * 描述:协议说明
 */
public class AgreementInfoActivity extends BaseActivity implements View.OnClickListener {
	private TitelCustom titelCustom;
	private TextView tv_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement_info);
		init_UI();
	}

	@Override
	public void onBackPressed() {
		mainApplication.logUtil.d("onBackPressed");
		mainApplication.finishActivity(this, -1, RESULT_CANCELED,
				null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			mainApplication.finishActivity(this, -1, RESULT_CANCELED,
					null);
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化UI
	 */
	private void init_UI() {
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);

		tv_info = (TextView) findViewById(R.id.tv_info);

		// Without an intent, the title and body keep whatever the layout shows.
		if (getIntent() == null) {
			return;
		}
		titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(getIntent().getStringExtra(
				"data")));

		String test = StringUtil.nullToEmpty(getIntent().getStringExtra("titel"));
		// Any value other than "1" is shown exactly as passed.
		if (test.equals("1")) {// "1"表示显示会员协议
			test = getString(R.string.vip_xieyi);
		}
		tv_info.setText(test);
	}
}
