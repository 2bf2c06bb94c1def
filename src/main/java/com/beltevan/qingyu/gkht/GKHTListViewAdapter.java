/*
 * Binds topics to list rows that show the avatar, title, author name (blank for anonymous topics),
 * content, date and comment count. A delete button is visible only on the signed-in user's own
 * topics. Tapping it asks for confirmation; method_delete_topic then stores the row index in the
 * shared position field and sends the delete through APIUtil with Topic_delete_HttpResponseHandler
 * as the handler class. That handler captures the Topic at that index when initialised, removes
 * that object from the list on success, clears position and refreshes the list. Row views are
 * cached in an Item_info that sets itself as its row view's tag.
 */
package com.beltevan.qingyu.gkht;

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
import com.beltevan.qingyu.pojo.Topic;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GKHTListViewAdapter extends BaseAdapter {
	private Activity context;
	/**
	 * This is the caller's list, stored without copying, so a successful delete removes the topic
	 * from the caller's data as well.
	 */
	private ArrayList<Topic> lstData;
	private LayoutInflater layoutInflater;
	private SimpleDateFormat df;
	private DisplayImageOptions options;// 显示图片的设置
	private MainApplication mainApplication = MainApplication.getInstance();
	
	/**
	 * Holds the index of the topic whose delete is pending, or null when none is pending. It is
	 * set by method_delete_topic and cleared by the handler after a success.
	 */
	private Integer position;

	public GKHTListViewAdapter(Activity context, ArrayList<Topic> lstData) {
		this.lstData = lstData;
		this.context = context;
		// A failure to get the inflater is only printed, which leaves layoutInflater null.
		try {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The date pattern comes from a string resource and is used for every row's time.
		df = new SimpleDateFormat(context.getString(R.string.dateformat43));
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.head_default)      // 设置图片在下载期间显示的图片  
		.showImageForEmptyUri(R.drawable.head_default)  // 设置图片Uri为空或是错误的时候显示的图片  
		.showImageOnFail(R.drawable.head_default)       // 设置图片加载/解码过程中错误时候显示的图片  
		.resetViewBeforeLoading(true)  // 设置图片在下载前是否重置，复位  
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中  
		.cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中  
		.build();// 构建完成 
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		Item_info item_info = null;
		// Item_info's constructor sets itself as the tag, so a recycled view yields its holder
		// here.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_listview_gkht, null);
			item_info = new Item_info(convertView);
		} else {
			item_info = (Item_info) convertView.getTag();
		}
		// The listener is replaced on every bind so the click uses this call's position, not the
		// one from the view's earlier row.
		item_info.tv_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The author check is repeated at click time, so only the user's own topic opens
				// the confirm dialog.
				if (lstData.get(position).getUid()==mainApplication.getUserInfo().getUid()) {
					String msg=String.format(context.getString(R.string.are_you_sure_to_delete_order),lstData.get(position).getTitle());
					new DialogUtil(context).commonDialog2(2, context.getString(R.string.prompt), context.getString(R.string.cancel), context.getString(R.string.sure), null, msg,new DialogUtil.DialogCallBack() {
						@Override
						public void resulthandlerI(int button) {
							// Button 2 confirms the delete. Both list-add flags are sent as false.
							if (button==2) {
								method_delete_topic(position, false, false);
							}
						}
					});
				}
			}
		});

		Topic kt_listData = lstData.get(position);
		if (kt_listData != null) {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			if (kt_listData.getUid()==mainApplication.getUserInfo().getUid()) {
				item_info.tv_del.setVisibility(View.VISIBLE);
			}else {
				item_info.tv_del.setVisibility(View.INVISIBLE);
			}

			// A null or empty head clears the image instead of loading one, so a recycled row does
			// not keep the previous avatar.
			if (kt_listData.getHead()!=null&&!kt_listData.getHead().equals("")) {
				BitmapUtil.displayNetImage("http://server.example/"+kt_listData.getHead(), options, item_info.img, mainApplication.setings.getNetType(), true, null);
			}else {
				item_info.img.setImageBitmap(null);
			}
			
			
			item_info.tv_title.setText(StringUtil.nullToEmpty(kt_listData.getTitle()));
			// A value of "1" marks an anonymous topic and blanks the name, and any other value
			// shows the name. A switch on a String requires getIs_anonymity to return a non-null
			// value.
			switch (kt_listData.getIs_anonymity()) {
			case "1":
				item_info.tv_name.setText("");
				break;
			default:
				item_info.tv_name.setText(StringUtil.nullToEmpty(kt_listData.getCurrname()));
				break;
			}
			item_info.tv_content.setText(StringUtil.nullToEmpty(kt_listData.getContent()));
			item_info.tv_time.setText(DateFormat.getDateForSeconds(kt_listData.getTime(), df));
//			评论数量
			ViewUtil.textview_showNum(item_info.tv_comment_count, kt_listData.getGradenumber(), true);
		}
		return convertView;
	}

	private class Item_info {

		TextView tv_del;
		TextView tv_name;
		ImageView img;
		TextView tv_title;
		TextView tv_content;
		TextView tv_time;
		TextView tv_comment_count;
		
		private Item_info(View convertView) {
			img = (ImageView) convertView.findViewById(R.id.img);
			tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			tv_comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_del = (TextView) convertView.findViewById(R.id.tv_del);
			convertView.setTag(this);
		}
	}

	public class LstDataKeys {
		public final static String IMG = "img";
		public final static String TITLE = "title";
		public final static String CONTEN = "conten";
		public final static String TIME = "time";
		public final static String COMMENT_COUNT = "comment_count";
		public final static String ID = "id";
	}
	
	/**
	 * Handles the response to a topic delete. It depends on the adapter's position being set
	 * before it is constructed.
	 */
	public class Topic_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;
		private Topic topic;

		public Topic_delete_HttpResponseHandler() {
			init();
		}
		private void init() {
			// The Topic is captured now, so later shifts in the list's indices do not change which
			// topic is removed. With a null position nothing is captured, and a success only
			// refreshes the list.
			topic = position!=null ? lstData.get(position) : null;
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                	mainApplication.logUtil.e("data:"+data);
                	Message msg = new Message();
                	// The topic captured when this request was made is removed as an object, so a
                	// later request does not change which row is dropped.
                	if (topic!=null) {
						lstData.remove(topic);
					}
                	// Clearing the topic and the index stops a repeated callback from removing a second row.
                	topic=null;
                	position=null;
                	notifyDataSetChanged();
                    return false;
                }
            });
		}
	}

	public void method_delete_topic(Integer position2, boolean ifTopAdd, boolean ifBottomAdd) {
		// This must be set before APIUtil.request is called, because the handler's init reads it.
		position=position2;
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(context));
		// The topic id is read now, while position still indexes the list.
		params.put("topicid", lstData.get(position).getTopicid());
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		paramInfo=new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		paramInfo=new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(context));
		lstParamInfo.add(paramInfo);
		// This always uses the topic delete endpoint, unlike the comment adapter, which picks its
		// endpoint by type.
		APIUtil.request(this, 2, "api/topic/delete", params, Topic_delete_HttpResponseHandler.class,lstParamInfo);
	}


}
