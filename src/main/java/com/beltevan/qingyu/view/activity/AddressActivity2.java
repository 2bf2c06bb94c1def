/*
 * Edits one address and returns it to the caller. An optional data extra pre-fills the field. Save
 * puts the trimmed text under ADDRESS and finishes with RESULT_OK through MainApplication. The
 * back icon finishes with RESULT_CANCELED, and blank input shows a toast instead of returning.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;

public class AddressActivity2 extends Activity implements OnClickListener {
	public static final String ADDRESS = "address";
	private EditText edit_address;
	private MainApplication mainApplication;
	public static final int requestCode = 18;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address2);

		mainApplication = MainApplication.getInstance();

		TitelCustom titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		edit_address = (EditText) findViewById(R.id.edit_address);

		// 是否携带用户信息
		if (getIntent().hasExtra("data")) {// 进行修改操作
			String address = getIntent().getStringExtra("data");
			edit_address.setText(address);
		}

		findViewById(R.id.btn_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			mainApplication.finishActivity(this, 3, RESULT_CANCELED, null);
			break;
		case R.id.btn_save:// 点击保存
			setResultOK();
			break;
		}
	}

	/**
	 * 把结果返回到上一个界面
	 */
	private void setResultOK() {
		String address = edit_address.getText().toString().trim();
		// Whitespace-only input trims to empty and is rejected.
		if (address != null && !"".equals(address)) {
			// Reuses the launching Intent, so its original extras travel back together with the
			// address.
			Intent intent = getIntent();
			if (intent == null) {
				intent = new Intent();
			}
			intent.putExtra(ADDRESS, address);
			mainApplication.finishActivity(this, 3,
					RESULT_OK, intent);
		} else {
			// Uses the application context and a string resource from MainApplication rather than
			// this activity.
			Toast toast = Toast.makeText(MainApplication.getInstance()
					.getApplicationContext(), MainApplication.getInstance()
					.getString(R.string.app_selectAdress),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

}
