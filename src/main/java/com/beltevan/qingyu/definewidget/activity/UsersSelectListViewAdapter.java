/*
 * Draws each UserInfo in the shared list as a row with avatar, name, signature, distance, a
 * sex-coloured age badge and a checkbox. Row views are recycled through an Item_info holder stored
 * in the view tag. The checkbox state is read from the parent ListView's checked positions on
 * every getView, so selection lives in the ListView and not in the data.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class UsersSelectListViewAdapter extends BaseAdapter {
	private MainApplication mainApplication = MainApplication.getInstance();
	private Context context;
	/** 用于给Item填充数据的实例 */
	private LayoutInflater layoutInflater;
	/** 存储信息的list */
	public ArrayList<UserInfo> lstData;
	private UsersListViewAdapterHandler handler;
	private DisplayImageOptions options;
	
	/** 每个子Item的信息 */
	public class Item_info {
		ImageView img_icon;
		TextView tv_name;
		TextView tv_conten;
		TextView tv_jl;
		TextView tv_age;
		CheckBox cb;
		/**
		 * Runs once per inflated row: it caches the child views and picks the checkbox drawable
		 * from the list's choice mode, hiding the checkbox for CHOICE_MODE_NONE. It also stores
		 * itself as the tag that getView reads back for recycled rows.
		 */
		private Item_info(View convertView,ListView parent) {
			img_icon=(ImageView) convertView.findViewById(R.id.img_icon);
			tv_jl=(TextView) convertView.findViewById(R.id.tv_jl);
			tv_name=(TextView) convertView.findViewById(R.id.tv_name);
			tv_age=(TextView) convertView.findViewById(R.id.tv_age);
			tv_conten=(TextView) convertView.findViewById(R.id.tv_conten);
			cb=(CheckBox) convertView.findViewById(R.id.cb);
			
			switch (parent.getChoiceMode()) {
			case ListView.CHOICE_MODE_NONE:
				cb.setVisibility(View.GONE);
				break;
			case ListView.CHOICE_MODE_SINGLE:
				cb.setButtonDrawable(R.drawable.cb_bg_selector_checked2);
				break;
			case ListView.CHOICE_MODE_MULTIPLE:
				cb.setButtonDrawable(R.drawable.cb_bg_checked);
				break;
			case ListView.CHOICE_MODE_MULTIPLE_MODAL:
				cb.setButtonDrawable(R.drawable.cb_bg_checked);
				break;
			}
			convertView.setTag(this);
			
		}
	}
	
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so items the activity appends
	 * show up after notifyDataSetChanged. Avatars fall back to head_default while loading, for
	 * empty URIs and on failure, and are cached in memory and on disk.
	 */
	public UsersSelectListViewAdapter(Context context, ArrayList<UserInfo> lstData) {
		this.lstData = lstData;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		handler=new UsersListViewAdapterHandler();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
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
		return position;
	}

	@Override
	public boolean hasStableIds() {
		// getCheckedItemIds, which the activity reads for a multiple choice, counts only stable ids.
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_info item_info = null;
		if (convertView != null) {
			item_info = (Item_info) convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout.item_listview_users_select, null);
			// The parent is cast to ListView because the holder and the checkbox code need its
			// choice mode and checked state.
			item_info= new Item_info(convertView,(ListView) parent);
			
		}
		final UserInfo userInfo = lstData.get(position);
		if (userInfo != null) {
			// Without a head path the icon is cleared, so a recycled row does not keep the
			// previous user's avatar.
			if(userInfo.getHead()!=null&&!userInfo.getHead().equals("")){
				BitmapUtil.displayNetImage(
						"http://api.example/" + userInfo.getHead(), options,
						item_info.img_icon, mainApplication.setings.getNetType(), false, null);
			}else{
				item_info.img_icon.setImageBitmap(null);
			}
			item_info.tv_name.setText(StringUtil.nullToEmpty(userInfo.getName()));
			item_info.tv_conten.setText(StringUtil.nullToEmpty(userInfo.getSign()));
			// Distance is in metres and is shown in kilometres with two decimals, e.g. 1534
			// becomes 1.53km; zero is left blank.
			if (userInfo.getDistance()!=0) {
				item_info.tv_jl.setText(String.format("%.2f",userInfo.getDistance()/1000f)+"km");
			}else{
				item_info.tv_jl.setText("");
			}
			// Sex 0 gets the boy icon and background, 1 the girl ones.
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
			if(userInfo.getBirthday()!=null&&!userInfo.getBirthday().equals("")){
				int age=DateFormat.getAge(userInfo.getBirthday());
				// A negative age from getAge is shown as blank, as is a missing birthday.
				if(age>=0){
					item_info.tv_age.setText(""+age);
				}else{
					item_info.tv_age.setText("");
				}
			}else{
				item_info.tv_age.setText("");
			}

			ListView listView=(ListView)parent;
			if(listView.isItemChecked(position)){
				
			}
			mainApplication.logUtil.d("listView.isItemChecked(position):"+listView.isItemChecked(position));
			// The checkbox is set from the ListView each time because a recycled row still carries
			// the previous row's checkbox state.
			item_info.cb.setChecked(listView.isItemChecked(position));
			mainApplication.logUtil.d("item_info.cb.isChecked():"+item_info.cb.isChecked());
		}
		return convertView;
	}

	private class UsersListViewAdapterHandler extends Handler {
		public static final int UPDATE_UI = 5;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			}
		}
	}

}
