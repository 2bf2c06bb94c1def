package com.beltevan.qingyu.definewidget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.beltevan.qingyu.R;

/**
 * A waiting dialog shared by the requests of a screen: it shows while any of them runs.
 */
public class CustomProgressDialog extends Dialog {
	private Activity activity;
	private int iLoadingTypeCount = 0;

	public CustomProgressDialog(Activity activity) {
		super(activity, R.style.CustomProgressDialog);
		this.activity = activity;
		setContentView(R.layout.dialog_custom_progress);
		setCancelable(false);
	}

	/** One more request runs; the dialog shows with the given text. */
	public void iLoadingTypeCount_Add(int strRes) {
		iLoadingTypeCount++;
		((TextView) findViewById(R.id.textView_loadingmsg)).setText(strRes);
		if (!isShowing() && !activity.isFinishing()) {
			show();
		}
	}

	/** One request ended; the dialog goes when none is left. */
	public void iLoadingTypeCount_subtract() {
		if (iLoadingTypeCount > 0) {
			iLoadingTypeCount--;
		}
		if (iLoadingTypeCount == 0 && isShowing()) {
			dismiss();
		}
	}
}
