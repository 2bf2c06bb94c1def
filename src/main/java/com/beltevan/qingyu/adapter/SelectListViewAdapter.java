/*
 * Shows Item_data_info entries as single-line text rows from item_listview_select_onclick, with
 * one view holder per inflated row. itemDataInfo_selected is public and is never assigned here, so
 * the selection is set and read by the caller.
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
 
public class SelectListViewAdapter extends BaseAdapter {
	/**
	 * Public so callers can change the entries; the list only updates after notifyDataSetChanged
	 * is called.
	 */
	public ArrayList<Item_data_info> lstData;
	private Context context; 
	private LayoutInflater layoutInflater;  
	public Item_data_info itemDataInfo_selected; //选择的项目
	private MainApplication mainApplication = MainApplication.getInstance();
	
	 public SelectListViewAdapter(Context context, ArrayList<Item_data_info> lstData) {
		  this.lstData = lstData;
		  this.context = context; 
	      layoutInflater = LayoutInflater.from(context);  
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_view_info itemViewInfo; 
		// Recycled rows reuse the holder stored in their tag; new rows are inflated with a null
		// parent and cache tv_titel.
		if(convertView != null){
			itemViewInfo = (Item_view_info) convertView.getTag();
		} else{ 
			itemViewInfo = new Item_view_info(); 
			convertView = layoutInflater.inflate(R.layout.item_listview_select_onclick, null); 
			itemViewInfo.tv_titel = (TextView) convertView.findViewById(R.id.tv_titel);
			convertView.setTag(itemViewInfo);
		}
		Item_data_info itemDataInfo = lstData.get(position); 
		// A null entry is skipped, and the view keeps the text from the row it showed before.
		if(itemDataInfo != null){
			itemViewInfo.tv_titel.setText(StringUtil.nullToEmpty(itemDataInfo.getTitel()));
		}
		return convertView;
	}

	private class Item_view_info  {
		TextView  tv_titel;
	}
}
