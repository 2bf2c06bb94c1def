package com.beltevan.qingyu.view.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.GroupDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.beltevan.qingyu.view.drawer.swipelayout.SwipeLayoutAdapter2;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for the message-session list in which each row has a content view and a swipe-revealed
 * action view with a delete button. It shares the caller's list, so the caller's copy loses rows
 * deleted here.
 */
public class MsgsListViewSwipeAdapter extends SwipeLayoutAdapter2 {

	public ArrayList<Msg_session> lstData;
	private DisplayImageOptions options;
	private LayoutInflater layoutInflater;
	private Activity activity;
	private SimpleDateFormat df;
	private RootHandler handler;
	private MainApplication mainApplication=MainApplication.getInstance();
	private Gson gson;
	
	private OnItemMsgClick onItemMsgClick;
	
	
	
	public interface OnItemMsgClick {
		public void onClick(int position);
	}
	
	
	
	
	
	public MsgsListViewSwipeAdapter(Activity activity,ArrayList<Msg_session> lstData) {
		super(activity,R.layout.item_listview_users_msg,R.layout.item_action, lstData);
		this.lstData=lstData;
		this.activity=activity;
		layoutInflater=LayoutInflater.from(activity);
		// resetViewBeforeLoading clears a recycled row's old head image, and head_default is shown
		// while loading, for an empty path and on failure.
		options = new DisplayImageOptions.Builder()
			      .showImageOnLoading(R.drawable.head_default)
			      .showImageForEmptyUri(R.drawable.head_default)
			      .showImageOnFail(R.drawable.head_default)
			      .resetViewBeforeLoading(true)
			      .cacheInMemory(true)
			      .cacheOnDisk(true)
			      .build();
		df = new SimpleDateFormat(activity.getString(R.string.dateformat46));
		// A Handler built with no Looper uses the constructing thread's Looper, so network
		// callbacks update row views on that thread.
		handler=new RootHandler();
		gson=new Gson();
	}
	
	
	
	
	

	@Override
	public void setContentView(View contentView, final int position,final HorizontalScrollView parent) {
		ContentViewHolder item_info;
		// The holder is set up only the first time a view is bound. The row click listener is set
		// on every bind, so setOnItemMsgClick must be called before a bind to take effect.
		if(contentView.getTag()==null){
			item_info=new ContentViewHolder(contentView);
			contentView.setTag(item_info);
		} else {
			// 获取item
			item_info = (ContentViewHolder) contentView.getTag();
		}
		if(getOnItemMsgClick()!=null){
			contentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getOnItemMsgClick().onClick(position);
				}
			});
		}
		final Msg_session msgSession=lstData.get(position);
		item_info.msgSession=msgSession;
		if(msgSession!=null){
			item_info.img_icon.setOnClickListener(null);
			item_info.img_icon.setClickable(false);
			// Type 1 rows show a user, type 2 a group, and type 3 the app's own icon and name.
			switch (msgSession.getCm_obj_type()) {
			case 1:
				if(msgSession.getUserInfo()==null){
					// With no cached user info, the row shows the default head while the user is
					// fetched. The response sets the user info and posts UPDATE_LISTVIEW_ITEM_USER
					// to fill in the row.
					getData_userinfo_info(msgSession.getTargetid(),item_info,msgSession.getCm_obj_type());
					item_info.img_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.head_default));
					item_info.tv_name.setText("");
				} else {
					
					Bitmap bitmap=msgSession.getUserInfo().getBitmap_head();
			        // Heads become clickable only once user info is known. The listener itself
			        // acts only for type 1.
			        item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
					if( bitmap!= null){
						ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
						item_info.img_icon.setImageBitmap(bitmap);
					} else {
						if(msgSession.getUserInfo().getHead()!=null&&!msgSession.getUserInfo().getHead().equals("")){
							ImageLoader.getInstance().
							displayImage("http://api-host.example/"+msgSession.getUserInfo().getHead(),
									item_info.img_icon,options);
						} else {
							// If there is neither a cached bitmap nor a head path, the icon is
							// cleared rather than left from a recycled row.
							item_info.img_icon.setImageBitmap(null);
						}
					}
					item_info.tv_name.setText(StringUtil.nullToEmpty(msgSession.getUserInfo().getName()));
				}
				break;
			case 2:
				if(msgSession.getGroup()==null){
					getData_groupinfo(msgSession.getTargetid(),item_info);
					item_info.img_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_nearby_user));
					item_info.tv_name.setText("");
				} else {
					item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));

					// Lookup order is bitmap_head, then bitmap_cg_head, then a URL from head, then
					// from cg_head. The name uses name, then cg_name.
					Bitmap bitmap;
					if(msgSession.getGroup().getBitmap_head()!=null){
						bitmap=msgSession.getGroup().getBitmap_head();
					} else {
						bitmap=msgSession.getGroup().getBitmap_cg_head();
					}
					if( bitmap!= null){
						ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
						item_info.img_icon.setImageBitmap(bitmap);
					} else {
						String icon;
						if(msgSession.getGroup().getHead()!=null){
							icon=msgSession.getGroup().getHead();
						} else {
							icon=msgSession.getGroup().getCg_head();
						}
						if(icon!=null&&!icon.equals("")){
							ImageLoader.getInstance().
							displayImage("http://api-host.example/"+icon,
									item_info.img_icon,options);
						} else {
							item_info.img_icon.setImageBitmap(null);
						}
					}
					String s;
					if(msgSession.getGroup().getName()!=null){
						s=msgSession.getGroup().getName();
					} else {
						s=msgSession.getGroup().getCg_name();
					}
					item_info.tv_name.setText(StringUtil.nullToEmpty(s));
				}
				break;
			case 3:
				LoadLocalImageUtil.getInstance().displayFromDrawable(R.drawable.ic_launcher, item_info.img_icon);
				item_info.tv_name.setText(activity.getString(R.string.app_name));
				break;
			}
			
			// Type 3 text depends on whether the requesting user is known. Without the user, a
			// generic apply string is shown. With the user, the name is formatted in. Message
			// types other than 31 and 30 give an empty string.
			if(msgSession.getCm_obj_type()==3){
				if(msgSession.getUserInfo()==null){
					// The target type is passed along so the response updates only type 3 rows for
					// this uid and posts UPDATE_LISTVIEW_ITEM_NOTIFICATION.
					getData_userinfo_info(msgSession.getTargetid(),item_info,msgSession.getCm_obj_type());
					String content="";
					switch (msgSession.getCm_msg_type()) {
					case 31:
						content=activity.getString(R.string.apply_in_group);
						break;
					case 30:
						content=activity.getString(R.string.apply_friend);
						break;
					}
					item_info.tv_conten.setText(content);
					
				} else {
					String content="";
					switch (msgSession.getCm_msg_type()) {
					case 31:
						content=String.format(activity.getString(R.string.apply_in_group1), msgSession.getUserInfo().getName()); 
						break;
					case 30:
						content=String.format(activity.getString(R.string.apply_friend1), msgSession.getUserInfo().getName()); 
						break;
					}
					item_info.tv_conten.setText(content);
					
				}
				
			} else {
				// Types 10, 11 and unknown types show the last message text. The others show a
				// fixed label, and type 22 shows empty text.
				switch (msgSession.getCm_msg_type()) {
				case 10:
				case 11:
					item_info.tv_conten.setText(StringUtil.nullToEmpty(msgSession.getMsg_last()));
					break;
				case 20:
					item_info.tv_conten.setText(activity.getString(R.string.app_img));
					break;
				case 21:
					item_info.tv_conten.setText(activity.getString(R.string.app_voice));
					break;
				case 22:
					item_info.tv_conten.setText("");
					break;
				case 31:
					item_info.tv_conten.setText(activity.getString(R.string.app_group_request));
					break;
				case 33:
					item_info.tv_conten.setText(activity.getString(R.string.app_friend_request));
					break;
				case 41:
					item_info.tv_conten.setText(activity.getString(R.string.app_remove_friend));
					break;
				case 51:
					item_info.tv_conten.setText(activity.getString(R.string.app_out_group));
					break;
				case 61:
					item_info.tv_conten.setText(activity.getString(R.string.app_location_info));
					break;
				case 71:
					item_info.tv_conten.setText(activity.getString(R.string.app_user_info));
					break;
				default:
					item_info.tv_conten.setText(StringUtil.nullToEmpty(msgSession.getMsg_last()));
					break;
				}
			}
			
			// A zero time means no last message and shows as empty text.
			if(msgSession.getTime_msg_last()!=0){
				String lastTime=DateFormat.getDateForSeconds(msgSession.getTime_msg_last(), df);
				item_info.tv_time_lastmsg.setText(lastTime);
			} else {
				item_info.tv_time_lastmsg.setText("");
			}
			
			// The badge shows only for a positive count. The visibility checks skip calls that
			// would change nothing.
			if(msgSession.getUnread_count()>0){
				item_info.tv_msg_nmb.setText(msgSession.getUnread_count()+"");
				if(item_info.tv_msg_nmb.getVisibility()!=View.VISIBLE){
					item_info.tv_msg_nmb.setVisibility(View.VISIBLE);
				}
			} else {
				if(item_info.tv_msg_nmb.getVisibility()!=View.GONE){
					item_info.tv_msg_nmb.setVisibility(View.GONE);
				}
			}
		}
		
	}

	@Override
	public void setActionView(View actionView,final int position,final HorizontalScrollView parent) {
		// A new holder and listener are made on every bind, so the delete button always acts on
		// the current position.
		ActionViewHolder viewHolder2=new ActionViewHolder(actionView);
		viewHolder2.action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The session id is read before the row is removed, since removing first would
				// delete the wrong record. scrollTo(0, 0) closes the swiped row before the list
				// refreshes.
				deleteMessage(lstData.get(position).getId());
				parent.scrollTo(0, 0);
				lstData.remove(position);
				notifyDataSetChanged();
			}
		});
	}
	
	
	/**
	 * The argument is the session's database id, not a list position.
	 */
	private void deleteMessage(int position){
		DGBaseDaoImpl<Msg_session> baseDao=new DGBaseDaoImpl<Msg_session>(activity, Msg_session.class);
		baseDao.delete(position);
	}

	
	/**
	 * The ParamInfo names match the handler's item_info and target_Cm_obj_type properties.
	 */
	private void getData_userinfo_info(long uid,ContentViewHolder item_info,int target_Cm_obj_type){
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
		params.put("uid", uid);
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("item_info",item_info);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo1=new APIUtil.ParamInfo("target_Cm_obj_type",target_Cm_obj_type);
		lstParamInfo.add(paramInfo1);
		APIUtil.request(this, 2, "api/userinfo/info", params, Userinfo_info_HttpResponseHandler.class, lstParamInfo);
	}

	private void getData_groupinfo(long cg_id,ContentViewHolder item_info){
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
		params.put("cg_id", cg_id);
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("item_info",item_info);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2, "api/chatgroup/groupinfo", params, Chatgroup_groupinfo_HttpResponseHandler.class, lstParamInfo); 
	}

	
	class ContentViewHolder {
		ImageView img_icon;
		TextView tv_time_lastmsg;
		TextView tv_name;
		TextView tv_msg_nmb;
		TextView tv_conten;
		Msg_session msgSession;

		ContentViewHolder(View convertView) {
			img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
			tv_time_lastmsg = (TextView) convertView
					.findViewById(R.id.tv_time_lastmsg);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_msg_nmb = (TextView) convertView.findViewById(R.id.tv_msg_nmb);
			tv_conten = (TextView) convertView.findViewById(R.id.tv_conten);
		}
	}

	class ActionViewHolder {

		Button action;

		ActionViewHolder(View view) {
			action = (Button) view.findViewById(R.id.action);
		};
	}
	
	/**
	 * Messages carry the row position in arg1 and the row's holder in obj.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ITEM_NOTIFICATION =3;
		public static final int UPDATE_LISTVIEW_ITEM_USER =4;
		public static final int UPDATE_LISTVIEW_ITEM_GROUP =5; 
		
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			int position=msg.arg1;
			ContentViewHolder item_info = (ContentViewHolder) msg.obj;
			Msg_session msgSession=lstData.get(position);
			if(item_info.msgSession!=msgSession){
				return;
			}
			Bitmap bitmap;
			switch (msg.what) {
			case UPDATE_LISTVIEW_ITEM_NOTIFICATION:
				String content="";
				switch (msgSession.getCm_msg_type()) {
				case 31:
					// The response handler sets user info before posting this message, so
					// getUserInfo is non-null here.
					content=String.format(activity.getString(R.string.apply_in_group1), msgSession.getUserInfo().getName()); 
					break;
				case 30:
					content=String.format(activity.getString(R.string.apply_friend1), msgSession.getUserInfo().getName()); 
					break;
				}
				item_info.tv_conten.setText(content);
				break;
			case UPDATE_LISTVIEW_ITEM_USER:
				item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
				bitmap=msgSession.getUserInfo().getBitmap_head();
				if( bitmap!= null){
					item_info.img_icon.setImageBitmap(bitmap);
				} else {
					if(msgSession.getUserInfo().getHead()!=null&&!msgSession.getUserInfo().getHead().equals("")){
						ImageLoader.getInstance().
						displayImage("http://api-host.example/"+msgSession.getUserInfo().getHead(),
								item_info.img_icon,options);
					} else {
						item_info.img_icon.setImageBitmap(null);
					}
				}
				item_info.tv_name.setText(StringUtil.nullToEmpty(msgSession.getUserInfo().getName()));
				break;
			case UPDATE_LISTVIEW_ITEM_GROUP:
				item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
				// The group was set on the session before this message was posted.
				if(msgSession.getGroup().getBitmap_head()!=null){
					bitmap=msgSession.getGroup().getBitmap_head();
				} else {
					bitmap=msgSession.getGroup().getBitmap_cg_head();
				}
				if( bitmap!= null){
					item_info.img_icon.setImageBitmap(bitmap);
				} else {
					String icon;
					if(msgSession.getGroup().getHead()!=null){
						icon=msgSession.getGroup().getHead();
					} else {
						icon=msgSession.getGroup().getCg_head();
					}
					if(icon!=null&&!icon.equals("")){
						ImageLoader.getInstance().
						displayImage("http://api-host.example/"+icon,
								item_info.img_icon,options);
					} else {
						item_info.img_icon.setImageBitmap(null);
					}
				}
				String s;
				if(msgSession.getGroup().getName()!=null){
					s=msgSession.getGroup().getName();
				} else {
					s=msgSession.getGroup().getCg_name();
				}
				item_info.tv_name.setText(StringUtil.nullToEmpty(s));
				break;
			}
		}
	}
	
	
	/**
	 * Handles the user-info response. The user is stored in the database first, then attached to
	 * the first matching session.
	 */
	public class Userinfo_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ContentViewHolder item_info;
		private int target_Cm_obj_type;

		/**
		 * 
		 * @return the target_Cm_obj_type
		 */
		public int getTarget_Cm_obj_type() {
			return target_Cm_obj_type;
		}

		/**
		 * 
		 * @param target_Cm_obj_type the target_Cm_obj_type to set
		 */
		public void setTarget_Cm_obj_type(int target_Cm_obj_type) {
			this.target_Cm_obj_type = target_Cm_obj_type;
		}

		/**
		 * 
		 * @return the item_info
		 */
		public ContentViewHolder getItem_info() {
			return item_info;
		}

		/**
		 * 
		 * @param item_info the item_info to set
		 */
		public void setItem_info(ContentViewHolder item_info) {
			this.item_info = item_info;
		}

		public Userinfo_info_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init(){
			setCallback(new Callback() {
				
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Gson gson=new Gson();
					UserInfo userInfo_urt=null;
					try {
						userInfo_urt=(UserInfo) DataUtil.getInstance().getBean(data, UserInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(userInfo_urt!=null){
						UserInfoDaoImpl userInfoDao=new UserInfoDaoImpl(activity);
						userInfoDao.insert(userInfo_urt);
						Msg_session msgSession;
						// One Message per response is enough because the loop returns right after
						// handling it. It is handled at once (this reply already runs on the main
						// thread), while its position still names the session: a queued one could
						// find the list re-sorted by a new session.
						Message msg=new Message();
						for(int i=0;i<lstData.size();i++){
							msgSession=lstData.get(i);
							// Matching on both type and uid keeps a type 1 fetch from filling a
							// type 3 row for the same user, and the reverse.
							if(msgSession.getCm_obj_type()==target_Cm_obj_type&&msgSession.getTargetid()==userInfo_urt.getUid()){
								switch (msgSession.getCm_obj_type()) {
								case 1:
									msgSession.setUserInfo(userInfo_urt);
									msg.arg1=i;
									msg.obj=item_info;
									msg.what=RootHandler.UPDATE_LISTVIEW_ITEM_USER;
									handler.handleMessage(msg);
									return false;
								case 3:
									msgSession.setUserInfo(userInfo_urt);
									msg.arg1=i;
									msg.obj=item_info;
									msg.what=RootHandler.UPDATE_LISTVIEW_ITEM_NOTIFICATION;
									handler.handleMessage(msg);
									return false;
								// A match of any other type ends the search with no update.
								default:
									return false;
								}
							}
						}
					}
					return false;
				}
			});
		}

	}
	
	/**
	 * Handles the group-info response. The group is stored, then attached to the first type 2
	 * session whose target id equals cg_id.
	 */
	public class Chatgroup_groupinfo_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		ContentViewHolder item_info;
		
		/**
		 * 
		 * @return the item_info
		 */
		public ContentViewHolder getItem_info() {
			return item_info;
		}

		/**
		 * 
		 * @param item_info the item_info to set
		 */
		public void setItem_info(ContentViewHolder item_info) {
			this.item_info = item_info;
		}

		public Chatgroup_groupinfo_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init(){
			setCallback(new Callback() {
				
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Gson gson=new Gson();
					Group group_urt=null;
					try {
						group_urt=gson.fromJson(data, Group.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(group_urt!=null){
						GroupDaoImpl groupDao=new GroupDaoImpl(activity);
						groupDao.insert(group_urt);
						Msg_session msgSession;
						Message msg=new Message();
						for(int i=0;i<lstData.size();i++){
							msgSession=lstData.get(i);
							if(msgSession.getCm_obj_type()==2&&msgSession.getTargetid()==group_urt.getCg_id()){
								msgSession.setGroup(group_urt);
								msg.arg1=i;
								msg.obj=item_info;
								msg.what=RootHandler.UPDATE_LISTVIEW_ITEM_GROUP;
								handler.handleMessage(msg);
								return false;
							}
						}
					}
					return false;
				}
			});
		}

	}
	
	
	/**
	 * Opens the user profile for type 1 rows. Other types do nothing on a head click.
	 */
	private class HeadOnClickListener implements View.OnClickListener {
		private int position;
		
		public HeadOnClickListener(int position) {
			this.position=position;
		}
		
		@Override
		public void onClick(View v) {
			Bundle bundle=new Bundle();
			Msg_session msgSession = lstData.get(position);
			mainApplication.logUtil.d("msgSession.getUid()"+msgSession.getTargetid());
			switch (msgSession.getCm_obj_type()) {
			case 1:
				bundle.putLong("uid", msgSession.getTargetid());
				if(msgSession.getUserInfo()!=null){
					// android.graphics.Bitmap is not Serializable, so the head bitmap is dropped
					// before the user info goes into the bundle. The row then loads the head from
					// its path on the next bind.
					msgSession.getUserInfo().setBitmap_head(null);
					bundle.putSerializable(UserInfo.class.getName(), msgSession.getUserInfo());
				}
				mainApplication.startActivity(activity,UserInfoFinalActivity.class, -1, false, bundle);
				break;
			}
		}
		
	}
	
	
	/**
	 * 
	 * @return the onItemMsgClick
	 */
	public OnItemMsgClick getOnItemMsgClick() {
		return onItemMsgClick;
	}


	/**
	 * 
	 * @param onItemMsgClick the onItemMsgClick to set
	 */
	public void setOnItemMsgClick(OnItemMsgClick onItemMsgClick) {
		this.onItemMsgClick = onItemMsgClick;
	}
	
	
	
}
