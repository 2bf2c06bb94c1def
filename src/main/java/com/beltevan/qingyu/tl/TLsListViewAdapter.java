/*
 * Binds each Tong in lstData to a list row and lets a row's owner delete it through the
 * api/tong/delete endpoint. getView reuses rows through the Item_info holder kept in the view tag
 * and fills in text, avatar, distance, sex badge and age. It shows the delete control only when
 * the row's uid matches the signed-in user. Confirming the delete dialog calls method_delete_tong,
 * which records the row index in the position field; on success, Topic_delete_HttpResponseHandler
 * reads that index, removes the item and refreshes the list. lstData is the caller's list, so
 * removals change it too.
 */
package com.beltevan.qingyu.tl;

import android.app.Activity;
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
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.Tong;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class TLsListViewAdapter extends BaseAdapter {

	public ArrayList<Tong> lstData;
	private Activity context;
	private LayoutInflater layoutInflater;
	private UsersListViewAdapterHandler handler;
	private DisplayImageOptions options;
	private MainApplication mainApplication = MainApplication.getInstance();
	/**
	 * Index of the row whose delete request is pending, or null when none is pending. Only one
	 * index is held, so a second delete before the first response replaces it.
	 */
	private Integer position;

	public TLsListViewAdapter(Activity context, ArrayList<Tong> lstData) {
		super();
		this.lstData = lstData;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		handler = new UsersListViewAdapterHandler();
		// The default head image covers loading, empty and failed loads. Resetting before each
		// load keeps a recycled row from showing the previous avatar while the new one arrives.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default).showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.build();
	}

	private class UsersListViewAdapterHandler extends Handler {

		public static final int UPDATE_UI = 5;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case UPDATE_UI:
				break;
			}
		}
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
		// The id is the index into lstData; TLsFragment uses it to look up the clicked Tong.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Item_info item_info = null;
		if (convertView != null) {
			// A recycled row already carries its Item_info as its tag, set in the Item_info
			// constructor.
			item_info = (Item_info) convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout.item_listview_tls, null);
			item_info = new Item_info(convertView);
		}
		// Bound on every call so that a recycled row acts on its current position
		item_info.tv_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.e("item_info.tv_time", "onClick");
				// Ownership is checked again at click time; a click from a non-owner does nothing,
				// and tv_del is hidden on such rows anyway.
				if (lstData.get(position).getUid() == mainApplication.getUserInfo().getUid()) {
					String msg = String.format(context.getString(R.string.are_you_sure_to_delete_order),
							lstData.get(position).getTitle());
					new DialogUtil(context).commonDialog2(2,
							context.getString(R.string.prompt), context.getString(R.string.cancel),
							context.getString(R.string.sure), null, msg, new DialogUtil.DialogCallBack() {
								@Override
								public void resulthandlerI(int button) {
									// Only button value 2 starts the delete.
									if (button == 2) {
										method_delete_tong(position, false, false);
									}
								}
							});
				}
			}
		});
		Tong tong = lstData.get(position);
		if (tong != null) {
			if (tong.getUid() == mainApplication.getUserInfo().getUid()) {
				item_info.tv_del.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the control's space, so rows of owners and of others keep the
				// same layout.
				item_info.tv_del.setVisibility(View.INVISIBLE);
			}
			// A null or empty head clears the image rather than leaving a recycled row's avatar.
			if (tong.getHead() != null && !tong.getHead().equals(""))
				BitmapUtil.displayNetImage("http://images.example/" + tong.getHead(), options, item_info.img_icon,
						mainApplication.setings.getNetType(), false, null);
			else
				item_info.img_icon.setImageBitmap(null);
			item_info.tv_name.setText(StringUtil.nullToEmpty(tong.getName()));
			item_info.tv_titel.setText(StringUtil.nullToEmpty(tong.getTitle()));
			item_info.tv_conten.setText(StringUtil.nullToEmpty(tong.getContent()));
			// A non-zero distance is divided by 1000 and printed with two decimals, so 1534
			// becomes 1.53km. Zero is printed unconverted, with the km suffix.
			if (tong.getDistance() != 0)
				item_info.tv_jl.setText(String.format("%.2f", tong.getDistance() / 1000f) + "km");
			else
				item_info.tv_jl.setText(tong.getDistance() + "km");
			// Only 0 and 1 set a badge; any other value leaves whatever drawables the recycled row
			// already had.
			switch (tong.getSex()) {
			case 0:
				item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_boy, 0, 0, 0);
				item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_boy);
				break;
			case 1:
				item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_girl, 0, 0, 0);
				item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_girl);
				break;
			}
			if (tong.getBirthday() != null && !tong.getBirthday().equals("")){
				int age = DateFormat.getAge(tong.getBirthday());
				// A negative age from DateFormat.getAge leaves the badge text blank, as does a
				// missing birthday.
				if (age >= 0)
					item_info.tv_age.setText(age + "");
				else
					item_info.tv_age.setText("");
			} else {
				item_info.tv_age.setText("");
			}
		}
		return convertView;
	}

	/**
	 * Holds the row's child views, so findViewById runs only once per inflated row.
	 */
	private class Item_info {

		ImageView img_icon;/** 头像 */
		TextView tv_jl;/** 距离 */
		TextView tv_name;/** 昵称 */
		TextView tv_age;/** 年龄 */
		TextView tv_conten;/** 邀约内容 */

		TextView tv_titel;/** 标题 */
		TextView tv_del;/** 删除图标 */

		private Item_info(View view) {
			img_icon = (ImageView) view.findViewById(R.id.img_icon);
			tv_jl = (TextView) view.findViewById(R.id.tv_jl);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_age = (TextView) view.findViewById(R.id.tv_age);
			tv_conten = (TextView) view.findViewById(R.id.tv_conten);
			tv_titel = (TextView) view.findViewById(R.id.tv_titel);
			tv_del = (TextView) view.findViewById(R.id.tv_del);
			view.setTag(this);
		}

	}

	public void method_delete_tong(Integer position, boolean ifTopAdd, boolean ifBottomAdd) {
		// Stored before the request so the response handler knows which item to remove.
		this.position = position;
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(context));
		// position must index lstData at call time; the item's tongid names the record to delete.
		params.put("tongid", lstData.get(position).getTongid());

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		// Each delete gets its own progress dialog, built on the adapter's activity.
		paramInfo = new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(context));
		lstParamInfo.add(paramInfo);

		APIUtil.request(this, 2, "api/tong/delete", params,
				Topic_delete_HttpResponseHandler.class, lstParamInfo);
	}

	public class Topic_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;

		public Topic_delete_HttpResponseHandler() {
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.e("data:" + data);
					Message msg = new Message();
					// Removes by value through remove(Object), which drops the first element equal
					// to the item now at the stored index; the index is then cleared.
					if (TLsListViewAdapter.this.position != null)
						TLsListViewAdapter.this.lstData.remove(lstData.get(TLsListViewAdapter.this.position));
					TLsListViewAdapter.this.position = null;
					// Refreshes this adapter directly rather than through the handler.
					TLsListViewAdapter.this.notifyDataSetChanged();
					return false;
				}
			});
		}
	}

}
