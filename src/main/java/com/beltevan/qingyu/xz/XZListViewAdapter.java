/*
 * Binds a list of XZ records into reusable ListView rows, showing avatar, title, author name,
 * content, relative time, comment count and distance, plus a delete button only on rows owned by
 * the logged-in user. Confirming a delete calls method_delete_look, which stores the row index in
 * the shared position field and posts to api/looking/delete with Topic_delete_HttpResponseHandler
 * as the handler class. Each new handler snapshots the XZ at position when constructed. On success
 * it removes that object from lstData, clears both fields and refreshes the list.
 */
package com.beltevan.qingyu.xz;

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
import com.beltevan.qingyu.pojo.XZ;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class XZListViewAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<XZ> lstData;
	private DisplayImageOptions options;
	private MainApplication mainApplication=MainApplication.getInstance();
	private Activity context;
	/**
	 * Built once from a string resource and passed to DateFormat.getHHNumber for every row's time
	 * text.
	 */
	private SimpleDateFormat df;
	/**
	 * Boxed so null can mean no pending delete; written by method_delete_look and read and cleared
	 * by the delete handler.
	 */
	private Integer position;

	public XZListViewAdapter(Activity context, ArrayList<XZ> lstData) {
		this.lstData = lstData;
		this.context = context;
		try {
			// A failed lookup is only printed, leaving layoutInflater null, so getView would later
			// fail when inflating.
			this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		df = new SimpleDateFormat(context.getString(R.string.dateformat43));

		// 显示图片的配置
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.head_default) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.head_default) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).build();// 构建完成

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
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Item_info item_info = null;
		// A null convertView means a fresh row: it is inflated and its Item_info holder is
		// attached as the tag; otherwise the recycled row's holder is read back.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_listview_xz, null);
			item_info = new Item_info(convertView);
		} else {
			item_info = (Item_info) convertView.getTag();
		}

		// 每次绑定都重新设置监听，保证复用的行删除的是当前位置的数据
		item_info.tv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.e("item_info.tv_time", "onClick");
				// Ownership is checked again at click time, so only the current user's own rows
				// can open the confirmation dialog.
				if(lstData.get(position).getUid() == mainApplication.getUserInfo().getUid()){
					String msg = String.format(context.getString(R.string.are_you_sure_to_delete_order),lstData.get(position).getTitle());
					new DialogUtil(context).commonDialog2(2, context.getString(R.string.prompt), context.getString(R.string.cancel), context.getString(R.string.sure), null, msg, new DialogUtil.DialogCallBack() {
						@Override
						public void resulthandlerI(int button) {
							switch (button) {
								// Button 2 is the confirm choice in this dialog; any other button
								// leaves the list unchanged.
								case 2:
									method_delete_look(position,false,false);
									break;
							}
						}
					});
				}
			}
		});

		XZ xz = lstData.get(position);
		if(xz!=null){
			// INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
			// delete is offered.
			if(xz.getUid() == mainApplication.getUserInfo().getUid()){
				item_info.tv_del.setVisibility(View.VISIBLE);
			}else{
				item_info.tv_del.setVisibility(View.INVISIBLE);
			}

			// A null or empty head path clears the image, so a recycled row does not keep the
			// previous row's avatar.
			if (xz.getHead() != null && !xz.getHead().equals("")) {
				String pic = "http://host.example/" + xz.getHead();
				BitmapUtil.displayNetImage(pic, options, item_info.img, mainApplication.setings.getNetType(), true, null);
			} else {
				item_info.img.setImageBitmap(null);
			}

			item_info.tv_title.setText(StringUtil.nullToEmpty(xz.getTitle()));
			// The literal string "null" is treated like a missing name, as is an empty one.
			if (xz.getName() != null && !xz.getName().equals("") && !xz.getName().equals("null")) {
				// An is_anonymity value of "1" hides the name even when one is present.
				switch (xz.getIs_anonymity()){
					case "1":
						item_info.tv_name.setText("");
						break;
					default:
						item_info.tv_name.setText(StringUtil.nullToEmpty(xz.getName()));
						break;
				}
			} else {
				item_info.tv_name.setText("");
			}
			if (xz.getContent() != null && !xz.getContent().equals("") && !xz.getContent().equals("null")) {
				item_info.tv_content.setText(StringUtil.nullToEmpty(xz.getContent()));
			} else {
				item_info.tv_content.setText("");
			}

			// The stored time is multiplied by 1000L, so the millisecond product is computed as a
			// long before formatting.
			item_info.tv_time.setText(DateFormat.getHHNumber(context, xz.getTime() * 1000L, df));

			ViewUtil.textview_showNum(item_info.tv_comment_count, xz.getGradenumber(), true);

			// A non-zero distance is treated as metres and shown in km with two decimals, e.g.
			// 1534 gives "1.53km"; zero is printed directly as "0.0km".
			if(xz.getDistance()!= 0.0){
				item_info.tv_jl.setText(String.format("%.2f",xz.getDistance()/1000.0) + "km");
			}else{
				item_info.tv_jl.setText(xz.getDistance()+ "km");
			}
		}

		return convertView;
	}

	/**
	 * String keys grouped as constants; nothing in this adapter reads them.
	 */
	public class LstDataKeys {
		public static final String ID = "id";
		public static final String IMG = "img";
		public static final String TITLE = "title";
		public static final String CONTEN = "conten";
		public static final String TIME = "time";
		public static final String COMMENT_COUNT = "comment_count";

	}

	/**
	 * Holds the row's child views so a recycled row skips repeated findViewById lookups.
	 */
	private class Item_info {
		ImageView img;
		TextView tv_title, tv_content,tv_comment_count, tv_name, tv_time,tv_jl,tv_del;

		private Item_info(View convertView) {
			this.img = (ImageView) convertView.findViewById(R.id.img);
			this.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			this.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			this.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			this.tv_comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
			this.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			this.tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
			this.tv_del = (TextView) convertView.findViewById(R.id.tv_del);
			// Storing the holder as the tag is what lets getView recover it for a recycled row.
			convertView.setTag(this);
		}

	}
	/**
	 * 删除指定位置的条目
	 * @param position
	 * @param ifTopAdd
	 * @param ifBottomAdd
	 */
	public void method_delete_look(final int position, boolean ifTopAdd,boolean ifBottomAdd) {
		// Only the latest requested position is kept; the delete handler captures the row at this
		// index when the request is made and removes that row on success.
		this.position = position;
		// The request sends the user's ucode and the lookid of the row at the given index.
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(context));
		params.put("lookid", lstData.get(position).getLookid());
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		lstParamInfo.add(new APIUtil.ParamInfo("ifTopAdd", ifTopAdd));
		lstParamInfo.add(new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd));
		// The flags and a progress dialog go in as named ParamInfo entries beside the HTTP params,
		// with request method code 2.
		lstParamInfo.add(new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(context)));
		APIUtil.request(this, 2, "api/looking/delete", params, Topic_delete_HttpResponseHandler.class, lstParamInfo);
	}

	/**
	 * 删除帖子
	 *
	 */
	public class Topic_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;
		private XZ xz;
		/**
		 * The row is captured during construction, so the handler must be built after
		 * method_delete_look sets position.
		 */
		public Topic_delete_HttpResponseHandler() {
			init();
		}

		private void init() {
			// With no pending position, xz stays null and a success response only refreshes the
			// list.
			xz = position != null ? lstData.get(position) : null;
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String info) {
					mainApplication.logUtil.e("data:" + info);
					Message message = new Message();
					if (xz != null) {
						// The row captured when this request was made is removed as an object,
						// after which the fields are cleared so a second callback removes nothing.
						lstData.remove(xz);
					}
					// Cleared even when already null, so each stored row is consumed by exactly
					// one successful response.
					xz = null;
					position = null;
					// Called after the removal so the ListView re-reads getCount and rebinds rows
					// against the shortened list.
					notifyDataSetChanged();
					return false;
				}

			});
		}
	}
}
