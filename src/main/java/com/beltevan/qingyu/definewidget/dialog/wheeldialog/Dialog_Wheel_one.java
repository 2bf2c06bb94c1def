package com.beltevan.qingyu.definewidget.dialog.wheeldialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.DefineWheelMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A dialog with one wheel over rows of {"id", "title"}. Sure writes the chosen title into the
 * target field, keeps the chosen id in str_id and then calls OnClick_Callback.onClick_sure; cancel
 * calls onClick_cancel. Either closes the dialog unless the callback returns true.
 */
public class Dialog_Wheel_one extends Dialog implements View.OnClickListener {

	/** What the caller does on sure or cancel; returning true keeps the dialog open. */
	public interface OnClick_Callback {
		boolean onClick_sure();

		boolean onClick_cancel();
	}

	/** Id of the confirmed row; null until sure is pressed. */
	public String str_id;

	private final TextView target;
	private final ArrayList<HashMap<String, String>> rows;
	private final DefineWheelMain wheelMain;
	private OnClick_Callback onClick_Callback;

	public Dialog_Wheel_one(Activity activity, TextView target, ArrayList<HashMap<String, String>> rows) {
		super(activity, R.style.CustomDialog);
		this.target = target;
		this.rows = rows;
		setContentView(R.layout.wheel_view_layout_one);
		List<String> titles = new ArrayList<String>();
		for (HashMap<String, String> row : rows) {
			titles.add(row.get("title"));
		}
		wheelMain = new DefineWheelMain(activity, (LinearLayout) findViewById(R.id.layou_wheelView),
				Collections.singletonList(titles));
		findViewById(R.id.textView_sure).setOnClickListener(this);
		findViewById(R.id.textView_cancel).setOnClickListener(this);
	}

	public void setOnClick_Callback(OnClick_Callback onClick_Callback) {
		this.onClick_Callback = onClick_Callback;
	}

	@Override
	public void onClick(View v) {
		boolean keepOpen = false;
		switch (v.getId()) {
			case R.id.textView_sure:
				if (!rows.isEmpty()) {
					HashMap<String, String> row = rows.get(Integer.parseInt(wheelMain.getTime()));
					target.setText(row.get("title"));
					str_id = row.get("id");
					if (onClick_Callback != null) {
						keepOpen = onClick_Callback.onClick_sure();
					}
				}
				break;
			case R.id.textView_cancel:
				if (onClick_Callback != null) {
					keepOpen = onClick_Callback.onClick_cancel();
				}
				break;
		}
		if (!keepOpen) {
			dismiss();
		}
	}
}
