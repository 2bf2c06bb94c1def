/*
 * Binds a list of ShopInfo records to ListView rows, one row per entry, showing a head image,
 * name, address, phone, distance and a VIP level label. getView reuses a recycled row when the
 * list passes one in, reading its view holder from the row tag. Otherwise it inflates the shop
 * item layout and caches the six child views in a new holder. lstData is the caller's list, held
 * by reference, so edits to it show up once notifyDataSetChanged is called.
 */
package com.beltevan.qingyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Date;

/**
 * 店铺信息列表 adapter
 */
public class ShopsListViewAdapter extends BaseAdapter {

	private MainApplication						mainApplication	= MainApplication.getInstance();

	public ArrayList<ShopInfo>					lstData;
	private LayoutInflater						layoutInflater;
	private Context								context;
	private DisplayImageOptions					options;

	public ShopsListViewAdapter(Context context, ArrayList<ShopInfo> lstData) {
		super();
		this.lstData = lstData;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// The loading, empty-URI and failure states all show the same default head drawable.
		// resetViewBeforeLoading blanks a reused row before its new picture arrives, and images
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default).showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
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
		// The row id is just the index, so ids shift whenever entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_info item_info;
		if (convertView != null) {
			// 当前项依然显示,如果 convertView 不为空,就不需要重复创建View,直接使用即可
			item_info = (Item_info) convertView.getTag();
		} else {
			// 当前项在屏幕中已经被移除了,为了避免浪费资源,所为为空,这种情况,就需要重新创建View
			item_info = new Item_info();
			// With a null parent, the layout params declared on the item's root are not applied
			// against the ListView.
			convertView = layoutInflater.inflate(R.layout.item_listview_shops, null);
			item_info.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
			item_info.tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
			item_info.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			item_info.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
			item_info.tv_conten = (TextView) convertView.findViewById(R.id.tv_conten);
			item_info.tv_vip = (TextView) convertView.findViewById(R.id.tv_vip);
			convertView.setTag(item_info);
		}

		ShopInfo shopInfo = lstData.get(position);
		if (shopInfo != null) {
			// A null or empty head path clears the image so a reused row does not keep another
			// shop's picture. Otherwise the path is appended to a fixed server prefix and loaded
			// with the current network type from the app settings.
			if (shopInfo.getHead() != null && !shopInfo.getHead().equals("")) {
				BitmapUtil.displayNetImage("http://server.example/" + shopInfo.getHead(), options,
						item_info.img_icon, mainApplication.setings.getNetType(), false, null);
			} else {
				item_info.img_icon.setImageBitmap(null);
			}
			item_info.tv_name.setText(StringUtil.nullToEmpty(shopInfo.getName()));
			item_info.tv_conten.setText(StringUtil.nullToEmpty(shopInfo.getAddress()));
			item_info.tv_phone.setText(StringUtil.nullToEmpty(shopInfo.getTelephone()));
			// Distance is divided by 1000 and printed with two decimals plus "km", e.g. 1234 gives
			// "1.23km". A distance of exactly 0 leaves the label empty.
			if (shopInfo.getDistance() != 0) {
				item_info.tv_jl.setText((String.format("%.2f", shopInfo.getDistance() / 1000f)) + "km");
			} else {
				item_info.tv_jl.setText("");
			}

			// The label shows only when is_vip is 1 and vip_time is non-zero. vip_time becomes a
			// Date as milliseconds and is passed with the current time to DateFormat.getSpace,
			// whose result follows "LV". In any other case the label is GONE and takes no space.
			if (shopInfo.getIs_vip() == 1 && shopInfo.getVip_time() != 0) {
				item_info.tv_vip.setText("LV"
						+ DateFormat.getSpace(
								new Date(),
								new Date(shopInfo.getVip_time()),
								2));
				item_info.tv_vip.setVisibility(View.VISIBLE);
			} else {
				item_info.tv_vip.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	/**
	 * View holder kept in the row tag, so findViewById runs once per inflated row.
	 */
	private class Item_info {
		ImageView	img_icon;
		TextView	tv_name;
		TextView	tv_phone;
		TextView	tv_conten;
		TextView	tv_vip;
		TextView	tv_jl;
	}

}
