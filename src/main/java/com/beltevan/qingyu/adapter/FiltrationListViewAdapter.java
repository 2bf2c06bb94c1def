/*
 * Binds a list of Item_data_info entries to single-title rows. It inflates each row once and
 * caches the title view in a holder set as the row's tag.
 */
package com.beltevan.qingyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.tools.StringUtil;

import java.util.ArrayList;

public class FiltrationListViewAdapter extends BaseAdapter {

	private MainApplication mainApplication = MainApplication.getInstance();
	/**
	 * Held by reference; callers change it and then notify the adapter.
	 */
	public ArrayList<Item_data_info> lstData;
	private LayoutInflater layoutInflater;
	private Context context;

	public FiltrationListViewAdapter(Context context,
			ArrayList<Item_data_info> lstData) {
		this.lstData = lstData;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return lstData.size();
	}

	@Override
	public Object getItem(int position) {
		return lstData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class Item_view_info {
		TextView tv_titel;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_view_info ITEM_NEWS_INFO = null;
		if (convertView != null) {
			// A recycled row's holder comes from its tag, which the inflate branch below always
			// sets.
			ITEM_NEWS_INFO = (Item_view_info) convertView.getTag();
		} else {
			ITEM_NEWS_INFO = new Item_view_info();
			convertView = layoutInflater.inflate(
					R.layout.item_listview_filtration, null);
			ITEM_NEWS_INFO.tv_titel = (TextView) convertView
					.findViewById(R.id.tv_titel);
			convertView.setTag(ITEM_NEWS_INFO);
		}
		// A null entry leaves the recycled row's old title in place.
		Item_data_info ITEM_NEWS_DATA = lstData.get(position);
		if (ITEM_NEWS_DATA != null) {
			// A null title is shown as empty text.
			ITEM_NEWS_INFO.tv_titel.setText(StringUtil
					.nullToEmpty(ITEM_NEWS_DATA.getTitel()));
		}
		return convertView;
	}
}
