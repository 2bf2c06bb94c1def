/*
 * Fills a list with group rows showing an icon, name, introduction, distance and member count
 * against the maximum. Each row's views are cached in a holder set as the view's tag. For the
 * icon, an in-memory bitmap is used first, then a network image built from the group's head path,
 * and otherwise the icon is cleared. Distances are divided by 1000 and formatted with up to two
 * fraction digits. The inner Handler only logs the what code of each message it receives.
 */
package com.beltevan.qingyu.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.NumberFormat;
import java.util.ArrayList;

public class GroupsListViewAdapter extends BaseAdapter {

	private MainApplication mainApplication = MainApplication.getInstance();
	public ArrayList<Group> lstData;
	private LayoutInflater layoutInflater;
	private Context context;
	private UsersListViewAdapterHandler handler;

	private DisplayImageOptions options;
	private NumberFormat numberFormat;

	public GroupsListViewAdapter(Context context, ArrayList<Group> lstData) {
		this.lstData = lstData;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.handler = new UsersListViewAdapterHandler();

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// Uses the default locale, so grouping and decimal separators follow the device; at most
		// two fraction digits are kept.
		numberFormat = NumberFormat.getNumberInstance();
		// 设置精确到小数点后2位
		numberFormat.setMaximumFractionDigits(2);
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

	private class Item_info {
		ImageView img_icon;
		TextView tv_name;
		TextView tv_conten;
		TextView tv_jl;
		TextView tv_number;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_info item_info = null;
		if (convertView != null) {
			item_info = (Item_info) convertView.getTag();
		} else {
			item_info = new Item_info();
			convertView = layoutInflater.inflate(R.layout.item_listview_groups,
					null);
			item_info.img_icon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			item_info.tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
			item_info.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			item_info.tv_number = (TextView) convertView
					.findViewById(R.id.tv_number);
			item_info.tv_conten = (TextView) convertView
					.findViewById(R.id.tv_conten);
			convertView.setTag(item_info);
		}
		Group group = lstData.get(position);
		if (group != null) {
			// Icon priority is the in-memory bitmap, then the network path, then nothing.
			if (group.getBitmap_cg_head() != null) {
				item_info.img_icon.setImageBitmap(group.getBitmap_cg_head());
			} else {
				if (group.getCg_head() != null
						&& !group.getCg_head().equals("")) {
					// The head path is appended to a fixed URL prefix, and the app's current
					// network type is passed to BitmapUtil; the options show the default head
					// image while loading, for an empty URI or on failure.
					BitmapUtil.displayNetImage("http://images.example/"
							+ group.getCg_head(), options, item_info.img_icon,
							mainApplication.setings.getNetType(), false, null);
				} else {
					// Cleared so that a recycled row does not keep the previous group's icon.
					item_info.img_icon.setImageBitmap(null);
				}
			}

			item_info.tv_name.setText(StringUtil.nullToEmpty(group
					.getCg_name()));
			item_info.tv_conten.setText(StringUtil.nullToEmpty(group
					.getCg_introduction()));
			// A distance of exactly 0.0 leaves the field blank; otherwise, for example, 1234.5 /
			// 1000 = 1.2345 is shown as "1.23km".
			if (group.getDistance() != 0.0) {
				item_info.tv_jl
						.setText(""
								+ numberFormat.format(group.getDistance()
										/ 1000.0) + "km");
			} else {
				item_info.tv_jl.setText("");
			}
			// Shows the member count and the maximum, for example "3/10".
			item_info.tv_number.setText(group.getCg_mem_count() + "/"
					+ group.getCg_max_count());
		}
		return convertView;
	}

	private class UsersListViewAdapterHandler extends Handler {
		public static final int UPDATE_UI = 5;

		@Override
		public void handleMessage(android.os.Message msg) {
			// Every message is only logged; the switch has no cases that act on it.
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			default:
				break;
			}
		}
	}
}
