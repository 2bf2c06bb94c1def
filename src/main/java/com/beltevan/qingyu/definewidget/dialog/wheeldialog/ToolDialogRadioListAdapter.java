/*
 * Serves the Params to a ListView: each row shows the title, the item id is the Param's id, and
 * the check mark comes from the list's choice mode, not from this adapter.
 */
package com.beltevan.qingyu.definewidget.dialog.wheeldialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.beltevan.qingyu.R;

import java.util.List;

/**
 * The choices of a radio list dialog, one checkable row each.
 */
public class ToolDialogRadioListAdapter extends BaseAdapter {

	/** A choice: its id, the text it writes into the field, and the title the list shows. */
	public static class Param {
		/**
		 * Defaults to 0 and the strings to null until set; getItemId widens this id to long.
		 */
		private int id;
		private String str;
		private String title;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getStr() {
			return str;
		}

		public void setStr(String str) {
			this.str = str;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}
	}

	private Context context;
	private List<Param> lstData;

	public ToolDialogRadioListAdapter(Context context, List<Param> lstData) {
		this.context = context;
		this.lstData = lstData;
	}

	@Override
	public int getCount() {
		// Size is read on each call, so the list must not change without the ListView being told.
		return lstData.size();
	}

	@Override
	public Param getItem(int position) {
		return lstData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return lstData.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when offered; the cast below needs the root of
		// tool_dialog_radio_item to be a CheckedTextView.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tool_dialog_radio_item, parent, false);
		}
		((CheckedTextView) convertView).setText(getItem(position).getTitle());
		return convertView;
	}
}
