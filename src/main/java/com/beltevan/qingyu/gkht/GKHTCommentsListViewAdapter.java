/*
 * Binds a list of comments to rows that show the avatar, name, time, emoji-rendered text and an
 * image grid, and lets a user delete their own comment with a long press. The constructor's
 * varargs type picks which delete endpoint is used, and when no type is given no long-press
 * handler is attached. A confirmed delete stores the row index in the shared position field and
 * sends the request through APIUtil with delete_HttpResponseHandler as the handler class. That
 * handler reads position when it is initialised, which captures the Comment it will remove on
 * success. Each row's views and its own image-grid adapter are held in an Item_info kept as the
 * row view's tag.
 */
package com.beltevan.qingyu.gkht;

import android.app.Activity;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.talk.EmojiUtil;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GKHTCommentsListViewAdapter extends BaseAdapter {
	private MainApplication mainApplication = MainApplication.getInstance();
	/**
	 * This is the caller's list, stored without copying, so a successful delete removes the
	 * comment from the caller's data as well.
	 */
	public ArrayList<Comment> lstData;
	private LayoutInflater layoutInflater;
	private Activity activity;
	private SimpleDateFormat sdf;
	private DisplayImageOptions options;
	/**
	 * Holds the index of the row whose delete request is pending, or null when none is pending. It
	 * is written by method_delete_Contents, read by the handler's init, and reset to null after a
	 * successful delete.
	 */
	private Integer position;
	/**
	 * Holds the constructor varargs. Only type[0] is used, to choose the delete endpoint, and an
	 * empty array disables the long-press delete.
	 */
	private int[] type;

	// 类型 1:话题；2：缘分；3：情感寻求；
	public GKHTCommentsListViewAdapter(Activity activity, ArrayList<Comment> lstData, int... type) {
		this.lstData = lstData;
		this.activity = activity;
		this.type = type;
		layoutInflater = LayoutInflater.from(activity);
		// The date pattern comes from a string resource. It is used only when a comment has no
		// prepared time_show text.
		sdf = new SimpleDateFormat(activity.getString(R.string.dateformat45));
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.head_default)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.head_default) // 设置图片加载/解码过程中错误时候显示的图片
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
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
		// A recycled row reuses the Item_info stored as its tag. A new row is inflated and gets a
		// fresh holder with its own grid adapter.
		if (convertView != null) {
			item_info = (Item_info) convertView.getTag();
		} else {
			convertView = layoutInflater.inflate(R.layout.item_listview_gkht_comment, null);
			item_info = new Item_info(convertView);
			convertView.setTag(item_info);
		}

		// The listener is set again on every bind because it captures this call's position.
		// Without this, a recycled view would act on the row it showed before.
		if (type!=null&&type.length>0) {
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only the author can delete: the comment's uid must equal the signed-in
					// user's uid. The size check guards against an empty list.
					if (lstData.size() > 0 && lstData.get(position).getUid() == mainApplication.getUserInfo().getUid()) {
						String msg=String.format(activity.getString(R.string.are_you_sure_to_delete_order), lstData.get(position).getContents());
			            new DialogUtil(activity).commonDialog2(2, activity.getString(R.string.prompt), activity.getString(R.string.cancel), activity.getString(R.string.sure), null, msg,new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int button) {
								// Only button 2 starts the delete. Any other result leaves the
								// comment in place.
								if (button==2) {
									method_delete_Contents(position, false, false);
								}
							}
						});
					}
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
		}


		Comment data = lstData.get(position);
		if (data != null) {
			// 加载头像
			BitmapUtil.displayNetImage("http://server.example/" + data.getHead(), options, item_info.img_icon, mainApplication.setings.getNetType(), true, null);
			// 设置用户名
			item_info.tv_name.setText(StringUtil.nullToEmpty(data.getCurrname()));
			// Prepared time_show text takes precedence over the raw seconds. If both are absent or
			// zero, the time view is cleared.
			if (data.getTime_show() != null) {
				item_info.tv_time.setText(StringUtil.nullToEmpty(data.getTime_show()));
			} else if (data.getTime() != 0) {
				item_info.tv_time.setText(DateFormat.getDateForSeconds(data.getTime(), sdf));
			} else {
				item_info.tv_time.setText("");
			}
			// 设置内容
			item_info.tv_content.setText(EmojiUtil.getExpressionString(activity, StringUtil.nullToEmpty(data.getContents()),
					"/\u5927\u7b11|/\u5c0f\u7b11|/\u7b11|/\u5f00\u5fc3|/\u7728\u773c|/\u82b1\u75f4|/\u98de\u543b|/\u4eb2\u4eb2|/\u5446|/\u55ef|/\u563f\u563f|/\u8c03\u76ae|/\u5927\u8c03\u76ae|/\u4e0d\u5f00\u5fc3|/\u5f97\u610f|/\u5927\u6c57|/\u82e6\u607c|/\u5931\u843d|/\u7126\u6025|/\u5c0f\u6c57|/\u5927\u51b7|/\u51b7|/\u76b1\u7709|/\u9f3b\u6d95|/\u5927\u54ed|/\u5c0f\u54ed|/\u56f0|/\u5413|/\u5e73\u5e38|/\u9163\u7761|/\u53e3\u7f69|/\u68d2|/\u4e0d\u68d2|/OK|/\u6253\u4f60|/\u8036|/\u55e8|/\u9f13\u638c|/\u592a\u9633|/\u96e8|/\u4e91|/\u96ea\u4eba|/\u6708\u4eae|/\u95ea\u7535|/\u9ec4\u5fc3|/\u5916\u661f\u4eba|/\u84dd\u5fc3|/\u7eff\u5fc3|/\u7ea2\u5fc3|/\u5fc3\u788e"));

			// The grid adapter is reused across recycled rows, so its list is cleared before the
			// new images are added. With no images the list is emptied and the grid is hidden.
			if (data.getImgs()!=null&&data.getImgs().size()>0) {
				if (item_info.imgsShowGridViewAdapter.lstData.size()>0) {
					item_info.imgsShowGridViewAdapter.lstData.clear();
				}
				item_info.imgsShowGridViewAdapter.lstData.addAll(data.getImgs());
				item_info.imgsShowGridViewAdapter.notifyDataSetChanged();
				item_info.gridView_imgs.setVisibility(View.VISIBLE);
			}else {
				if (item_info.imgsShowGridViewAdapter.lstData.size()>0) {
					item_info.imgsShowGridViewAdapter.lstData.clear();
				}
				item_info.imgsShowGridViewAdapter.notifyDataSetChanged();
				item_info.gridView_imgs.setVisibility(View.GONE);
			}
			// The height grows with the image count halved and rounded up, times 0.5. Integer
			// division runs first: 3 images give (3/2+1)*0.5 = 1.0, 4 give 4/2*0.5 = 1.0, and 0
			// gives 0.
			if (item_info.imgsShowGridViewAdapter.getCount()%2==0) {
				ViewUtil.setViewHigh(item_info.gridView_imgs, item_info.imgsShowGridViewAdapter.getCount()/2*0.5f);
			}else {
				ViewUtil.setViewHigh(item_info.gridView_imgs, (item_info.imgsShowGridViewAdapter.getCount()/2+1)*0.5f);
			}
		}
		return convertView;
	}

	/**
	 * Handles the response to a comment delete. It keeps no index of its own and depends on the
	 * adapter's position being set before it is constructed.
	 */
	public class delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;
		private Comment comment;

		public delete_HttpResponseHandler() {
			init();
		}

		private void init() {
			// If position is null at construction, no comment is captured, and a success only
			// refreshes the list.
			comment = position != null ? lstData.get(position) : null;
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.e("data:" + data);
					Message msg = new Message();
					// The comment captured when this request was made is removed as an object, so
					// a later request does not change which row is dropped.
					if (comment != null) {
						lstData.remove(comment);
					}
					// Clearing the comment and the index stops a repeated callback from removing another row.
					comment = null;
					position = null;
					notifyDataSetChanged();
					return false;
				}
			});
		}
	}

	/**
	 * 删除内容：话题内容、缘分内容、情感寻求内容
	 */
	private void method_delete_Contents(Integer position2, boolean ifTopAdd, boolean ifBottomAdd) {
		// This is stored before the request is sent, so the handler can find the comment to remove
		// when it is built.
		position = position2;
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
		// The comment id is read now, while position still indexes the list.
		params.put("contentsid", lstData.get(position).getContentsid());
		// These named values are handed to APIUtil along with the handler class. Both add flags
		// are false on the long-press path, and each request gets a new progress dialog.
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(activity));
		lstParamInfo.add(paramInfo);

		// type[0] maps 1, 2 and 3 to the topic, fate and looking endpoints. Any other value sends
		// nothing and leaves position set.
		switch (type[0]) {
		case 1:
			APIUtil.request(this, 2, "api/topic/delete_contents", params, delete_HttpResponseHandler.class, lstParamInfo);
			break;
		case 2:
			APIUtil.request(this, 2, "api/fate/delete_contents", params, delete_HttpResponseHandler.class, lstParamInfo);
			break;
		case 3:
			APIUtil.request(this, 2, "api/looking/delete_contents", params, delete_HttpResponseHandler.class, lstParamInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds one row's views and a grid adapter that is created once per row view and refilled on
	 * each bind.
	 */
	private class Item_info {

		private TextView tv_titel;
		private TextView tv_comment_num;
		private TextView tv_jl;
//		9，评论内容
		private TextView tv_content;
//		7，列表内容
		GridView gridView_imgs;
//		6，列表条目
		ImgsShow2GridViewAdapter imgsShowGridViewAdapter;
		private TextView tv_name;
//		1,用户头像
		private ImageView img_icon;
		private TextView tv_time;

		private Item_info(View convertView) {
			
			gridView_imgs=(GridView)convertView.findViewById(R.id.gridView_imgs);
			imgsShowGridViewAdapter=new ImgsShow2GridViewAdapter(activity, new ArrayList<Img>(), false,false,null);
			gridView_imgs.setAdapter(imgsShowGridViewAdapter);
			
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			tv_titel = (TextView) convertView.findViewById(R.id.tv_titel);
			tv_comment_num = (TextView) convertView.findViewById(R.id.tv_comment_num);
			tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
			img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
		}
	}
}
