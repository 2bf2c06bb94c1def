/*
 * Fills a list with one row per UserInfo in lstData, showing an avatar, name, signature text,
 * distance and an age badge whose icon and background depend on sex. getView reuses rows: a new
 * row is inflated once and its five child views are kept in an Item_info set as the row's tag, and
 * a recycled row gets them back from that tag. Because rows are reused, each field is rewritten on
 * every call. Avatar addresses are the server root from FinalVarible plus the user's head path,
 * shown through BitmapUtil with the options built in the constructor.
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
import com.beltevan.qingyu.common.FinalVarible;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class UsersListViewAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Stored by reference, not copied, and read directly by getCount, getItem and getView; after
	 * the list changes, notifyDataSetChanged must be called for the rows to match.
	 */
	public ArrayList<UserInfo> lstData;
	private MainApplication mainApplication = MainApplication.getInstance();
	private UsersListViewAdapterHandler handler;
	private DisplayImageOptions options;

	public UsersListViewAdapter(Context context, ArrayList<UserInfo> lstData) {
		super();
		this.lstData = lstData;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		handler = new UsersListViewAdapterHandler();

		// Loading, empty-address and failure all show the default head, and resetViewBeforeLoading
		// clears a recycled ImageView so it does not show the previous user's picture during the
		// load.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true).build();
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

		Item_info item_info ;
		// convertView is non-null only for a row this method built earlier, so its tag is the
		// Item_info set below.
		if (convertView != null) {
			item_info = (Item_info) convertView.getTag();
		} else {
			item_info = new Item_info();
			// A null root means no parent layout parameters are applied to the row's top view.
			convertView = layoutInflater.inflate(R.layout.item_listview_users, null);
			item_info.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
			item_info.tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
			item_info.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			item_info.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
			item_info.tv_conten = (TextView) convertView.findViewById(R.id.tv_conten);

			convertView.setTag(item_info);
		}

		UserInfo userInfo = lstData.get(position);
		if (userInfo!=null){
			// A null or empty head path clears the image instead of loading it, so a recycled row
			// keeps no other user's avatar.
			if (userInfo.getHead()!=null && !userInfo.getHead().equals("")){
				BitmapUtil.displayNetImage(FinalVarible.URL + userInfo.getHead(), options, item_info.img_icon, mainApplication.setings.getNetType(), false, null);
			}else{
				item_info.img_icon.setImageBitmap(null);
			}
			item_info.tv_name.setText(StringUtil.nullToEmpty(userInfo.getName()));
			item_info.tv_conten.setText(StringUtil.nullToEmpty(userInfo.getSign()));
			// Exactly 0 hides the label; otherwise the value is divided by 1000 and shown with two
			// decimals, e.g. 1534.0 gives 1.53km.
			if (userInfo.getDistance()!=0){
				item_info.tv_jl.setText(String.format("%.2f",userInfo.getDistance()/1000)+"km");
			}else {
				item_info.tv_jl.setText("");
			}
			switch (userInfo.getSex()) {
				case 0:
					item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_boy, 0, 0, 0);
					item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_boy);
					break;

				case 1:
					item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_girl, 0, 0, 0);
					item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_girl);
					break;
			}
			// Every branch that cannot give a non-negative age sets empty text; e.g. a negative
			// getAge result gives an empty label.
			if (userInfo.getBirthday() != null && !userInfo.getBirthday().equals("")) {
				int age = com.beltevan.qingyu.tools.DateFormat.getAge(userInfo.getBirthday());
				if (age >= 0) {
					item_info.tv_age.setText(age + "");
				} else {
					item_info.tv_age.setText("");
				}
			} else {
				item_info.tv_age.setText("");
			}
		}

		return convertView;
	}

	private class Item_info {
		ImageView img_icon;
		TextView tv_name;
		TextView tv_conten;
		TextView tv_jl;
		TextView tv_age;
	}


	private class UsersListViewAdapterHandler extends Handler {
		public static final int UPDATE_UI = 0x05;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			}
		}
	}
}
