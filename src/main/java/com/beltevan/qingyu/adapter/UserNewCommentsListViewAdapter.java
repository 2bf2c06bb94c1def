/*
 * Feeds a list of Comment records into a ListView, one row per comment, showing the commenter's
 * name followed by ": " and then the comment text. Rows are reused through a view holder stored in
 * the row tag; new rows inflate the comment item layout. UserNewsListViewAdapter creates one
 * instance per news row and refills its public lstData directly before calling
 * notifyDataSetChanged.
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
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.tools.StringUtil;

import java.util.ArrayList;

public class UserNewCommentsListViewAdapter extends BaseAdapter {

	private MainApplication						mainApplication	= MainApplication.getInstance();

	public ArrayList<Comment>					lstData;
	private LayoutInflater						layoutInflater;
	private Context								context;

	public UserNewCommentsListViewAdapter(Context context, ArrayList<Comment> lstData) {
		super();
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
		// The position doubles as the id, so ids are not stable when the list is refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView,
	 ViewGroup parent) {
		Item_info item_info;
		if (convertView != null) {
			// 当前项依然显示,如果 convertView 不为空,就不需要重复创建View,直接使用即可
			item_info = (Item_info) convertView.getTag();
		} else {
			// 当前项在屏幕中已经被移除了,为了避免浪费资源,所为为空,这种情况,就需要重新创建View
			item_info = new Item_info();
			convertView = layoutInflater.inflate(R.layout.item_listview_usernew_comments, null);
			item_info.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			item_info.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(item_info);
		}

		Comment comment = lstData.get(position);
		if (comment != null) {
			item_info.tv_name.setText(StringUtil.nullToEmpty(comment.getCon_name()) + ": ");
			item_info.tv_content.setText(StringUtil.nullToEmpty(comment.getContents()));
		}
		return convertView;
	}

	/**
	 * Holder for the two text views, created once per inflated row and reused through the row tag.
	 */
	private class Item_info {
		TextView	tv_name;
		TextView	tv_content;
	}

}
