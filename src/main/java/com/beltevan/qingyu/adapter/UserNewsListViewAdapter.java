/*
 * Shows a feed of FriendCircle posts, each row with the poster's head image, name, post time,
 * text, a grid of attached images and a nested comment list, plus reply and delete buttons.
 * getView rebinds recycled rows by clearing and refilling the per-row child adapters, and it
 * reattaches the delete and reply listeners on every bind so they use the current position.
 * Deleting runs in two steps that share the position field. method_delete_circle stores the index
 * and sends the request through APIUtil. Topic_delete_HttpResponseHandler captures the post at
 * that index when constructed and removes it from lstData on success.
 */
package com.beltevan.qingyu.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.FriendCircle;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.HYQFinalActivity;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 朋友圈信息 adapter
 */
public class UserNewsListViewAdapter extends BaseAdapter {

	private MainApplication						mainApplication	= MainApplication.getInstance();

	public ArrayList<FriendCircle>				lstData;
	private HYQFinalActivity					hyqActivity;
	private LayoutInflater						layoutInflater;
	private UserNewsListViewAdapterHandler		handler;
	private SimpleDateFormat					sdf;
	/**
	 * Index of the post whose delete request is pending. It is null when none is pending and is
	 * reset to null by the delete response handler after a success.
	 */
	private Integer								position;
	private DisplayImageOptions					options;

	public UserNewsListViewAdapter(HYQFinalActivity hyqActivity, ArrayList<FriendCircle> lstData) {
		super();
		this.lstData = lstData;
		this.hyqActivity = hyqActivity;
		layoutInflater = LayoutInflater.from(hyqActivity);
		handler = new UserNewsListViewAdapterHandler();
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default).showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
		sdf = new SimpleDateFormat(hyqActivity.getString(R.string.dateformat1)); // 日期格式化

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
		Item_info item_info;
		if (convertView != null) {
			// 当前项依然显示,如果 convertView 不为空,就不需要重复创建View,直接使用即可
			item_info = (Item_info) convertView.getTag();
		} else {

			// 当前项在屏幕中已经被移除了,为了避免浪费资源,所为为空,这种情况,就需要重新创建View
			item_info = new Item_info();
			convertView = layoutInflater.inflate(R.layout.item_listview_usernews, null);
			item_info.image_pic = (ImageView) convertView.findViewById(R.id.image_pic);
			item_info.tv_new_addtime = (TextView) convertView.findViewById(R.id.tv_new_addtime);
			item_info.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			item_info.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			item_info.btn_msg = (Button) convertView.findViewById(R.id.btn_msg);

			// Each inflated row gets its own comment adapter and image-grid adapter, both starting
			// with empty lists. They live in the holder and are refilled on every bind rather than
			// recreated.
			item_info.listView_comments = (ListView) convertView.findViewById(R.id.listView_comments);
			item_info.userNewCommentsListViewAdapter = new UserNewCommentsListViewAdapter(hyqActivity,
					new ArrayList<Comment>());
			item_info.listView_comments.setAdapter(item_info.userNewCommentsListViewAdapter);

			item_info.gridView_imgs = (GridView) convertView.findViewById(R.id.gridView_imgs);
			item_info.imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(hyqActivity, new ArrayList<Img>(),
					false);
			item_info.gridView_imgs.setAdapter(item_info.imgsShowGridViewAdapter);

			item_info.btn_msg.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
			item_info.delete_button = (Button) convertView.findViewById(R.id.btn_del);
			item_info.delete_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					method_delete_circle(position, false, false);
				}
			});
			convertView.setTag(item_info);
		}

		FriendCircle friendCircle = lstData.get(position);
		if (friendCircle != null) {
			// 如果删除按钮不需要显示,则隐藏按钮,但保留按钮占用的布局空间
			if (friendCircle.getC_uid() == mainApplication.getUserInfo().getUid()) {
				// Shown when the post's uid equals the logged-in user's uid.
				item_info.delete_button.setVisibility(View.VISIBLE);
			} else {
				item_info.delete_button.setVisibility(View.INVISIBLE);
			}

			// A missing or empty head path clears the picture so a reused row does not show the
			// previous poster's image. Otherwise it is loaded from the fixed server prefix using
			// the current network type.
			if (friendCircle.getC_head() != null && !friendCircle.getC_head().equals("")) {
				BitmapUtil.displayNetImage("http://server.example/" + friendCircle.getC_head(), options,
						item_info.image_pic, mainApplication.setings.getNetType(),
						true, null);
			} else {
				item_info.image_pic.setImageBitmap(null);
			}
			item_info.tv_name.setText(StringUtil.nullToEmpty(friendCircle.getC_name()));
			// A fresh listener is set on every bind so it captures this row's friendCircle.
			// Tapping the name opens UserInfoFinalActivity with the poster's uid under the "uid"
			// key.
			item_info.tv_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putLong("uid", friendCircle.getC_uid());
					mainApplication.startActivity(hyqActivity, UserInfoFinalActivity.class, -1, false, bundle);
				}
			});
			// A time of 0 skips the update and leaves the label as it was. Otherwise the value is
			// formatted with sdf, which is built from the dateformat1 string resource.
			if (friendCircle.getC_time() != 0) {
				String sun_order_show = DateFormat.getDateForSeconds(friendCircle.getC_time(), sdf);
				item_info.tv_new_addtime.setText(StringUtil.nullToEmpty(sun_order_show));
			}

			item_info.tv_content.setText(StringUtil.nullToEmpty(friendCircle.getContent()));

			// The grid's list is cleared and refilled from this post, so a row reused for another
			// post drops the old images. With no images the list is just emptied;
			// notifyDataSetChanged runs in both cases.
			if (friendCircle.getImgArrayList() != null && friendCircle.getImgArrayList().size() > 0) {
				if (item_info.imgsShowGridViewAdapter.lstData.size() > 0) {
					item_info.imgsShowGridViewAdapter.lstData.clear();
				}
				item_info.imgsShowGridViewAdapter.lstData.addAll(friendCircle.getImgArrayList());
				item_info.imgsShowGridViewAdapter.notifyDataSetChanged();
			} else {
				if (item_info.imgsShowGridViewAdapter.lstData.size() > 0) {
					item_info.imgsShowGridViewAdapter.lstData.clear();
				}
				item_info.imgsShowGridViewAdapter.notifyDataSetChanged();
			}
			// The grid height is one third per row of three images, with rows rounded up. For
			// example, 4 images give 4 / 3 = 1 plus 1 for the remainder, so 2 rows and 2/3. Six
			// images give exactly 2 rows, and 0 images give 0.
			if (item_info.imgsShowGridViewAdapter.getCount() % 3 == 0) {
				ViewUtil.setViewHigh(item_info.gridView_imgs, 1 / 3f
						* (item_info.imgsShowGridViewAdapter.getCount() / 3));
			} else {
				ViewUtil.setViewHigh(item_info.gridView_imgs, 1 / 3f
						* ((item_info.imgsShowGridViewAdapter.getCount() / 3) + 1));
			}

			// Comments follow the same clear-and-refill pattern. The nested list is VISIBLE only
			// when the post has at least one comment and is otherwise GONE, so it takes no space.
			// The visibility checks skip calls that would set the same value.
			if (friendCircle.getCon_list() != null && friendCircle.getCon_list().size() > 0) {
				if (item_info.userNewCommentsListViewAdapter.lstData.size() > 0) {
					item_info.userNewCommentsListViewAdapter.lstData.clear();
				}
				item_info.userNewCommentsListViewAdapter.lstData.addAll(friendCircle.getCon_list());
				item_info.userNewCommentsListViewAdapter.notifyDataSetChanged();
				if (item_info.listView_comments.getVisibility() != View.VISIBLE) {
					item_info.listView_comments.setVisibility(View.VISIBLE);
				}
			} else {
				if (item_info.userNewCommentsListViewAdapter.lstData.size() > 0) {
					item_info.userNewCommentsListViewAdapter.lstData.clear();
				}
				item_info.userNewCommentsListViewAdapter.notifyDataSetChanged();
				if (item_info.listView_comments.getVisibility() != View.GONE) {
					item_info.listView_comments.setVisibility(View.GONE);
				}
			}
		}

		// 每次绑定时重新设置,以免复用的 View 使用旧的 position
		item_info.delete_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.e("item_info.tv_time", "onClick");
				// The uid is checked again at click time against the entry now at this position.
				// Only a match opens the confirm dialog, whose message formats the post content
				// into the are_you_sure_to_delete_order string.
				if (lstData.get(position).getC_uid() == mainApplication.getUserInfo().getUid()) {
					String msg = String.format(hyqActivity.getString(R.string.are_you_sure_to_delete_order),
							lstData.get(position).getContent());
					new DialogUtil(hyqActivity).commonDialog2(2, hyqActivity.getString(R.string.prompt),
							hyqActivity.getString(R.string.cancel), hyqActivity.getString(R.string.sure), null,
							msg, new DialogUtil.DialogCallBack() {
								@Override
								public void resulthandlerI(int button) {
									// The delete request is sent only when the dialog reports
									// button 2; any other value does nothing.
									switch (button) {
									case 2:
										method_delete_circle(position, false, false);
										break;
									default:
										break;
									}
								}
							}, true);
				}
			}
		});

		// A reply tap reveals the activity's layout_reply if it is hidden and records this row's
		// index in the public msg_position field.
		item_info.btn_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hyqActivity.layout_reply.getVisibility() != View.VISIBLE) {
					hyqActivity.layout_reply.setVisibility(View.VISIBLE);
				}
				msg_position = position;
			}
		});

		return convertView;
	}

	/**
	 * 朋友圈信息列表item 中控件
	 */
	private class Item_info {
		ImageView						image_pic;										// 头像
		TextView						tv_new_addtime;									// 新鲜事日期
		TextView						tv_content;									// 内容
		Button							btn_msg;
		Button							delete_button;
		TextView						tv_name;
		UserNewCommentsListViewAdapter	userNewCommentsListViewAdapter;
		ListView						listView_comments;
		ImgsShowGridViewAdapter			imgsShowGridViewAdapter;
		GridView						gridView_imgs;
	}

	/**
	 * Index of the row whose reply button was last tapped; nothing in this adapter clears it.
	 */
	public int	msg_position;

	/**
	 * Created in the constructor. handleMessage logs msg.what, and its switch has no case besides
	 * default.
	 */
	private class UserNewsListViewAdapterHandler extends Handler {

		public final static int	FRIENDSCIRCLE_ADDCONTENTS_SUCCESS	= 1;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			default:
				break;
			}
		}
	}

	/**
	 * 删除朋友圈信息
	 */
	public void method_delete_circle(int position, boolean ifTopAdd, boolean ifBottomAdd) {
		// The response handler reads this field in its constructor to find the post to remove.
		this.position = position;
		RequestParams params = new RequestParams();
		// The request carries the user's ucode and the post's circleid. The ParamInfo list passes
		// extra values to APIUtil alongside the handler class: the two flags and a new progress
		// dialog.
		params.put("ucode", mainApplication.getUserInfo().getUcode(hyqActivity));
		params.put("circleid", lstData.get(position).getCircleid());
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo1 = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo1);
		APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(hyqActivity));
		lstParamInfo.add(paramInfo2);
		APIUtil.request(this, 2, "api/" + "friendcircle/delete", params,
				Topic_delete_HttpResponseHandler.class, lstParamInfo);
	}

	/**
	 * Response handler for the delete call. As an inner class it reads and clears the adapter's
	 * position field and edits lstData directly.
	 */
	public class Topic_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		private ProgressDialogFragment	progressDialogFragment;
		private FriendCircle			friendCircle;

		public Topic_delete_HttpResponseHandler() {
			super();
			init();
		}

		private void init() {
			// The post is captured by reference at construction, so the later removal targets that
			// object even if the list changes before the reply arrives. With no pending position,
			// nothing is captured.
			friendCircle = position != null ? lstData.get(position) : null;

			setProgressDialogFragment(this.progressDialogFragment);

			setCallback(new Callback() {

				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.e("data:" + data);
					Message msg = new Message();
					if (friendCircle != null) {
						// remove(Object) drops the entry captured when this request was made.
						// Then it and position are reset and the list redrawn.
						lstData.remove(friendCircle);
					}
					// Clearing both fields means a later handler built without a new delete call
					// captures nothing instead of a stale index.
					friendCircle = null;
					position = null;
					notifyDataSetChanged();
					return false;
				}
			});
		}
	}
}
