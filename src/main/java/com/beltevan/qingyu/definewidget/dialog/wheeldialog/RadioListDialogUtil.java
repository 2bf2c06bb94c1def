/*
 * Builds a single-choice list from the Params and marks currentIndex checked; a tap records the
 * position, writes that Param's str (not the title the list shows) into the field and closes the
 * dialog.
 */
package com.beltevan.qingyu.definewidget.dialog.wheeldialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;

import java.util.ArrayList;

/**
 * A dialog that offers one choice of a list; the choice is written into the given field and
 * kept as currentIndex.
 */
public class RadioListDialogUtil extends Dialog {
	/**
	 * Read again on each tap, while the list adapter keeps the list passed to the constructor, so
	 * replacing this field changes the written text but not the rows shown.
	 */
	public ArrayList<ToolDialogRadioListAdapter.Param> lstData;
	public int currentIndex;

	public RadioListDialogUtil(Activity activity, final TextView textView,
			ArrayList<ToolDialogRadioListAdapter.Param> lstData, int currentIndex) {
		super(activity, R.style.CustomDialog);
		this.lstData = lstData;
		this.currentIndex = currentIndex;
		setContentView(R.layout.tool_dialog_radio_list);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ToolDialogRadioListAdapter(activity, lstData));
		listView.setItemChecked(currentIndex, true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RadioListDialogUtil.this.currentIndex = position;
				textView.setText(RadioListDialogUtil.this.lstData.get(position).getStr());
				dismiss();
			}
		});
	}
}
