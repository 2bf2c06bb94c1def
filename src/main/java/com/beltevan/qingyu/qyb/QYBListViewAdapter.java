/*
 * Binds a list of QYB records to rows of item_listview_qyb and lets the owner of a row delete it
 * through the server. getView reuses rows through the Item_info holder kept in each view's tag. It
 * fills in the avatar, title, member count and distance, and shows the delete control only when
 * the row's uid matches the signed-in user's. Confirming the delete dialog calls
 * method_delete_love, which stores the row index in the position field and sends the request.
 * Topic_delete_HttpResponseHandler reads that field when it is built and, on success, removes the
 * captured record from the shared list and refreshes the adapter.
 */
package com.beltevan.qingyu.qyb;

import android.app.Activity;
import android.content.Context;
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
import com.beltevan.qingyu.pojo.QYB;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class QYBListViewAdapter extends BaseAdapter {
	private ArrayList<QYB> lstData;
	private Activity context;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	private MainApplication mainApplication = MainApplication.getInstance();

	/**
	 * lstData is kept by reference, not copied, so the owning activity and this adapter work on
	 * the same list; changes on either side show after notifyDataSetChanged.
	 */
	public QYBListViewAdapter(Activity context, ArrayList<QYB> lstData) {
		super();
		this.lstData = lstData;
		this.context = context;
		try {
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every image state falls back to head_default. resetViewBeforeLoading clears a recycled
		// row's old picture before the new one arrives, and images are cached both in memory and
		// on disk.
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
	public Object getItem(final int position) {
		return lstData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index. QYBsFinalActivity's click listeners cast it back to int and use
		// it as a list index, so this must stay the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Item_info item_info;
		// Rows are recycled: a new view gets a holder built for it, and the holder tags the view;
		// a reused view hands its holder back from that tag.
		if (null == convertView) {
			convertView = layoutInflater.inflate(R.layout.item_listview_qyb,
					null);
			item_info = new Item_info(convertView);
		} else {
			item_info = (Item_info) convertView.getTag();
		}
		// The listener is set again on each bind, replacing the one left from the row's earlier
		// position, so position refers to the record now shown in this row.
		item_info.tv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Logger.e("item_info.tv_time", "onClick");
				if (lstData.get(position).getUid() == mainApplication
						.getUserInfo().getUid()) {
					String msg = String
							.format(context
									.getString(R.string.are_you_sure_to_delete_order),
									lstData.get(position).getTitle());

					new DialogUtil(context).commonDialog2(
							2,
							context.getString(R.string.prompt),
							context.getString(R.string.cancel),
							context.getString(R.string.sure), null,
							msg,
							new DialogUtil.DialogCallBack() {
								@Override
								public void resulthandlerI(int button) {
									// Only button value 2 starts the delete; any other value
									// leaves the row in place.
									if (button == 2) {
										method_delete_love(position, false, false);
									}
								}
							});
				}
			}
		});

		final QYB qyb = lstData.get(position);
		if (null != qyb) {
			if (qyb.getUid() == mainApplication.getUserInfo().getUid()) {
				item_info.tv_del.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the control's space in the row layout.
				item_info.tv_del.setVisibility(View.INVISIBLE);
			}
			if (qyb.getHead() != null && !qyb.getHead().equals("")) {
				BitmapUtil
						.displayNetImage(
								"http://app.example/" + qyb.getHead(),
								options, item_info.img, this.mainApplication.setings.getNetType(), true, null);
			} else {
				// Without this, a recycled row would keep the avatar of the record it showed
				// before.
				item_info.img.setImageBitmap(null);
			}
			item_info.tv_name.setText(StringUtil.nullToEmpty(qyb
					.getTitle()));
			ViewUtil.textview_showNum(item_info.tv_content, qyb.getMembers(), true);
			// Distance is divided by 1000 as a double, so 1500 shows as 1.5 and 800 as 0.8.
			item_info.tv_jl.setText(qyb.getDistance() / 1000. + "");
		}
		// v_bottom is hidden only on the last row and shown on all others.
		if (position == (lstData.size() - 1)) {
			item_info.v_bottom.setVisibility(View.GONE);
		} else {
			item_info.v_bottom.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private class Item_info {
		ImageView img;
		TextView tv_content;
		TextView tv_jl;
		TextView tv_name;
		View v_bottom;
		TextView tv_del;

		private Item_info(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.img);
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			v_bottom = convertView.findViewById(R.id.v_bottom);
			tv_del = (TextView) convertView.findViewById(R.id.tv_del);
			convertView.setTag(this);
		}
	}

	/**
	 * Index of the row whose delete request is pending. The delete handler captures that row when
	 * the request is made; its success callback removes it and then sets this back to null, so a
	 * repeated callback removes nothing more.
	 */
	private Integer position;
	/**
	 * The row's loveid names the record to the server, so position must be a valid index when this
	 * is called. ifTopAdd and ifBottomAdd travel in lstParamInfo; the delete callback never reads
	 * them. Only the handler class is passed, not an instance.
	 */
	public void method_delete_love(Integer position, boolean ifTopAdd, boolean ifBottomAdd){
		// This is set before the request is built because the delete handler's constructor reads
		// it to capture the row.
		this.position = position;
		
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication
				.getUserInfo().getUcode(this.context));
		params.put("loveid", lstData.get(position).getLoveid());
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(this.context));
		lstParamInfo.add(paramInfo);
		
		APIUtil.request(this, 2, "api/love/delete", params,
				Topic_delete_HttpResponseHandler.class, lstParamInfo);
	}
	
	public class Topic_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;
		private QYB qyb;
		public Topic_delete_HttpResponseHandler() {
			this.init();
		}
		private void init(){
			// Capturing the object rather than the index keeps the removal on the intended record
			// even if other rows shift before the response arrives.
			this.qyb = position != null ? lstData.get(position) : null;
			this.setProgressDialogFragment(this.progressDialogFragment);
			this.setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.e("data:" + data);
					Message msg = new Message();
					if(qyb != null){
						// The row captured when this request was made is removed as an object.
						lstData.remove(qyb);
					}
					qyb = null;
					position = null;
					notifyDataSetChanged();
					return false;
				}
			});
		}
	}
}
