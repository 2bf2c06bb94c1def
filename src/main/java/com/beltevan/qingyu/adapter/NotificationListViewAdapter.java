/*
 * Binds system notification messages (Msg) to list rows. Each row shows the sender's avatar and
 * name, a title chosen by message type, the message text, and a timestamp that appears only when
 * the message is more than 60 seconds after the previous row. For friend and group applications,
 * initAgree_type shows either agree and refuse buttons or a final state label. Agree sends an API
 * request, and its response handler sets agree_type to 1, saves the Msg through msgBaseDao and
 * posts to RootHandler to redraw that row; refuse sets 2 locally. Missing sender info is fetched
 * by uid, attached to matching messages, and the whole list is then refreshed.
 */
package com.beltevan.qingyu.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.APIUtil.ParamInfo;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/*
 * 
 * @note 系统通知 
 */

public class NotificationListViewAdapter extends BaseAdapter {
	/**
	 * Backing list shared with the caller. The adapter reads it by index and changes its Msg
	 * elements (agree_type, user info), but never adds or removes entries.
	 */
	public ArrayList<Msg> lstData;
	private BaseFinalActivity activity; 
	/**
	 * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
	 * that builds the adapter; the agree response callbacks post row redraws here.
	 */
	private RootHandler handler;
	/**
	 * Text size in sp for tv_content. The constructor always overwrites the 15 default, and it is
	 * applied only when a row view is first inflated.
	 */
	private int size = 15; //气泡的文字大小
	
	private LayoutInflater layoutInflater; 
	private DisplayImageOptions options; 
	private MainApplication mainApplication = MainApplication.getInstance();
	/**
	 * Writes each agree_type change of a Msg back to storage.
	 */
	private DGBaseDaoImpl<Msg> msgBaseDao;
	/**
	 * Pattern comes from R.string.dateformat43; every shown timestamp is formatted with it through
	 * DateFormat.getDateForSeconds.
	 */
	public SimpleDateFormat df ;
	
	 public NotificationListViewAdapter(BaseFinalActivity activity,ArrayList<Msg> lstData, int size) {
		  this.lstData = lstData;
		  this.activity = activity;
		  this.size = size;
		  layoutInflater = LayoutInflater.from(activity);
	      options = new DisplayImageOptions.Builder()
	      .showImageOnLoading(R.drawable.head_default) // 设置图片下载期间显示的图片
	      .showImageForEmptyUri(R.drawable.head_default) // 设置图片Uri为空或是错误的时候显示的图片
	      .showImageOnFail(R.drawable.head_default) // 设置图片加载/解码过程中错误时候显示的图片
	      .resetViewBeforeLoading(true)  // 设置图片在加载前是否重置、复位
	      .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
	      .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
	      .build();  
	      String format = activity.getString(R.string.dateformat43); 
	      df = new SimpleDateFormat(format);
	      handler = new RootHandler();
	      msgBaseDao = new DGBaseDaoImpl<Msg>(activity,Msg.class);
	 }
	
	/**
	 * Receives row redraw requests from the HTTP callbacks: arg1 is the row position, obj is the
	 * Item_info holder captured when the button was bound, and what selects the action.
	 */
	private class RootHandler extends Handler{
		
		public static final int UPDATE_LISTVIEW_ITEM_AGREE_TYPE = 1;
		 
		 @Override
		 public void handleMessage(Message msg) {
			 mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			 int position = msg.arg1;
			 Item_info item_info = (Item_info) msg.obj;
			 // The Msg is read again from lstData, so initAgree_type sees the agree_type that the
			 // callback has just saved.
			 Msg msg_crt = lstData.get(position);
			 switch (msg.what) {
			 case UPDATE_LISTVIEW_ITEM_AGREE_TYPE:
				   initAgree_type(msg_crt,item_info,position);
				   break;
			 default:
				 break;
			 }//~switch
		 }//~public void handleMessage(Message msg)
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
		 // The position doubles as the id, because rows carry no stable id of their own.
		 return position;
	 }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_info item_info; 
		// Only a new row is inflated and has its child views looked up; a recycled convertView
		// already carries its Item_info in its tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.item_listview_notification_msg, null);
			item_info = new Item_info(convertView);
			convertView.setTag(item_info);
			// Set once per inflated view. Recycled views keep this size, which stays correct
			// because size is only assigned in the constructor.
			item_info.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			
		}else {
			item_info = (Item_info) convertView.getTag();
		}
		// A null element is skipped, and the view is returned without rebinding.
		Msg msg = lstData.get(position); 
		if(msg != null){
			// Until a response stores user info on the matching Msg, every bind of such a row
			// sends another info request.
			if(msg.getUserInfo() == null ) {
				// A recycled row drops the previous sender's name, avatar and avatar listener.
				item_info.img_icon.setOnClickListener(null);
				ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
				item_info.img_icon.setImageBitmap(null);
				item_info.tv_name.setText("");
				//有些内容可能找不到内容发送的成员，则通过用户服务器api请求发送该数据的成员
				getData_userinfo_info(msg.getCm_user_id());
			} else {
				 // A cached Bitmap on the UserInfo is used before any network load; otherwise head
				 // is appended to a fixed image host prefix, and an empty head clears the image.
				 Bitmap bitmap = msg.getUserInfo().getBitmap_head();
				// A new listener is made on each bind so that it holds this row's position.
				item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
				 if(bitmap != null) {
					 // Cancelling first stops a pending load started for the previous row from
					 // replacing this bitmap.
					 ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
					 item_info.img_icon.setImageBitmap(bitmap); 
				 } else if(msg.getUserInfo().getHead()  !=null && !msg.getUserInfo().getHead().equals("")) {
					 ImageLoader.getInstance().displayImage("http://img.example/" + msg.getUserInfo().getHead(),item_info.img_icon, options); 
				 } else {
					 item_info.img_icon.setImageBitmap(null); 
				 }
				item_info.tv_name.setText(StringUtil.nullToEmpty(msg.getUserInfo().getName()));
			}
			mainApplication.logUtil.d("msg.getCm_msg():" + msg.getCm_msg());
			// Types 30 and 31 are applications and show agree-state buttons. Type 10 has an empty
			// title. Types 10, 41 and 51 hide all buttons.
			switch(msg.getCm_msg_type()){
			case 10:
				item_info.tv_titel.setText("");	
				if(item_info.btn_ok.getVisibility() != View.GONE) {
					item_info.btn_ok.setVisibility(View.GONE);
				}
				if(item_info.btn_cancel.getVisibility() != View.GONE) {
					item_info.btn_cancel.setVisibility(View.GONE);
				}
				if(item_info.btn_agrd_agreed.getVisibility() != View.GONE) {
					item_info.btn_agrd_agreed.setVisibility(View.GONE);
				} 
				break;
			case 30:
				item_info.tv_titel.setText( activity.getString(R.string.apply_friend));	
				// initAgree_type picks the visible buttons from the stored agree_type and rebinds
				// their listeners to this position.
				initAgree_type(msg,item_info,position);
				break;
			case 41:
				item_info.tv_titel.setText(activity.getString(R.string.delete_friend));
				item_info.btn_ok.setVisibility(View.GONE);
				item_info.btn_cancel.setVisibility(View.GONE);
				item_info.btn_agrd_agreed.setVisibility(View.GONE);
				break;
			case 31:
				item_info.tv_titel.setText(activity.getString(R.string.apply_in_group));
				initAgree_type(msg,item_info,position);
				break;
			case 51:
				item_info.tv_titel.setText( activity.getString(R.string.out_group));
				item_info.btn_ok.setVisibility(View.GONE);
				item_info.btn_cancel.setVisibility(View.GONE);
				item_info.btn_agrd_agreed.setVisibility(View.GONE);
				break;
			} //~switch(msg.getCm_msg_type())
			
			item_info.tv_content.setText(StringUtil.nullToEmpty(msg.getCm_msg())); 
			// 与上一条相隔60秒以内时不显示时间
			if(position != 0){
				long new_time = msg.getCm_time();
				long last_time = lstData.get(position - 1).getCm_time();
				// cm_time is compared in seconds: with 1000 on the previous row and 1061 here, 61
				// > 60 and the time shows; 1060 gives 60 and hides it.
				if(new_time - last_time > 60) {
					if(item_info.tv_time.getVisibility() != View.VISIBLE) {
						item_info.tv_time.setVisibility(View.VISIBLE);
					}
					item_info.tv_time.setText(DateFormat.getDateForSeconds(msg.getCm_time(), df));
				} else {
					if(item_info.tv_time.getVisibility() != View.GONE) {
						item_info.tv_time.setVisibility(View.GONE);
					}
				}
			} else {
				// The first row always shows its time, since it has no earlier row to compare
				// with.
				if(item_info.tv_time.getVisibility() != View.VISIBLE) {
					item_info.tv_time.setVisibility(View.VISIBLE);
				}
				item_info.tv_time.setText(DateFormat.getDateForSeconds(msg.getCm_time(), df));
				 
			}
		}
		return convertView;
	}//~public View getView(int position, View convertView, ViewGroup parent)
	
	/*
	 * 同意按钮
	*/
	public class Btn_okOnClickListener implements OnClickListener{
		/**
		 * The row position and holder are captured at bind time. Both are passed with the request
		 * so the response can redraw the same row.
		 */
		private int position;
		private Item_info item_info;
		
		Btn_okOnClickListener(int position,Item_info item_info){
			this.position = position;
			this.item_info = item_info;
		}

		@Override
		public void onClick(View v) {
			// Type 30 sends a befriend request for the sender, and type 31 sends an add-member
			// request that puts the sender into group cm_obj_id. Any other type does nothing.
			Msg msg = lstData.get(position);
			switch (msg.getCm_msg_type()) {
			case 30:
				//同意好友申请
				getData_chatfriends_befriends(msg.getCm_user_id(),item_info,position);
				break;
			case 31:
				//同意群成员申请
				getData_chatgroup_addmember(msg.getCm_user_id(),msg.getCm_obj_id(),item_info,position);
				break;
			}
			
		}//~public void onClick(View v)
		
	}//~public class Btn_okOnClickListener implements OnClickListener
	
	/**
	 * get service data:chatfriends.befriends
	 */
	public class Chatfriends_befriends_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {
		
		/**
		 * Set through the public setters. getData_chatfriends_befriends hands APIUtil.request
		 * ParamInfo entries named item_info and position, together with this handler class.
		 */
		private Item_info item_info ;
		private int position ;
		
		
		
		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public Item_info getItem_info() {
			return item_info;
		}

		public void setItem_info(Item_info item_info) {
			this.item_info = item_info;
		}

		/**
		 * init runs inside the constructor, so the callback is set as soon as the handler exists.
		 */
		public Chatfriends_befriends_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setProgressDialogFragment(activity.progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					Message message = new Message();
					// Only status code 0 counts as success; any other result leaves the row's
					// buttons unchanged.
					if (resultInfo != null && resultInfo.getStatus() != null
							&& resultInfo.getStatus().getCode() == 0) {
						String success;
						// The server's status message is shown when present; app_succeed is the
						// fallback text.
						if(resultInfo.getStatus().getMsg() != null ) {
							success = resultInfo.getStatus().getMsg();
						}else {
							success = activity.getString(R.string.app_succeed);
						}
						Toast toast = Toast.makeText(activity,success, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						Msg msg_crt = lstData.get(position);
						// agree_type is set and saved before the message is posted, so the redraw
						// shows the agreed label.
						msg_crt.setAgree_type((short) 1);
						msgBaseDao.update(msg_crt);
						message.arg1 = position;
						message.obj = item_info;
						message.what = RootHandler.UPDATE_LISTVIEW_ITEM_AGREE_TYPE; 
						// The redraw goes through RootHandler, which calls initAgree_type on the
						// handler's Looper thread.
						handler.sendMessage(message);
					}//if (resultInfo != null && resultInfo.getStatus() != null&& resultInfo.getStatus().getCode() == 0)
					return false;
				}//~	 public boolean onCallbackSuccess(ResultInfo resultInfo)
			});
		}//~ init()

	}//public class Chatfriends_befriends_HttpResponseHandler extends BaseAsyncHttpResponseHandler
	
	/**
	 * 功能: 同意群成员申请
	 */
	public class Chatgroup_addmember_HttpResponseHandler extends BaseAsyncHttpResponseHandler{

		/**
		 * Same position and holder pairing as the befriend handler, here supplied by
		 * getData_chatgroup_addmember.
		 */
		private Item_info item_info ;
		private int position ;
				
		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public Item_info getItem_info() {
			return item_info;
		}

		public void setItem_info(Item_info item_info) {
			this.item_info = item_info;
		}
		
		public Chatgroup_addmember_HttpResponseHandler(Looper looper) {
			super(looper); 
			init();
		}

		private void init() {
			setProgressDialogFragment(activity.progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					// Success handling mirrors the befriend handler: code 0, a toast, agree_type 1
					// saved, and the row redrawn through RootHandler.
					Message message = new Message();
					if (resultInfo != null && resultInfo.getStatus() != null
							&& resultInfo.getStatus().getCode() == 0) {
						String success;
						if(resultInfo.getStatus().getMsg() != null ) {
							success = resultInfo.getStatus().getMsg();
						}else {
							success = activity.getString(R.string.app_succeed);
						}
						Toast toast = Toast.makeText(activity,success, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						Msg msg_crt = lstData.get(position);
						msg_crt.setAgree_type((short) 1); 
						msgBaseDao.update(msg_crt);
						message.arg1 = position;
						message.obj = item_info;
						message.what = RootHandler.UPDATE_LISTVIEW_ITEM_AGREE_TYPE;
						handler.sendMessage(message);
					}//if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0)
					return false;
				}//~ 	public boolean onCallbackSuccess(ResultInfo resultInfo)
			});//~ setCallback(new Callback() {
		}//~ private void init() 
	}//~ public class Chatgroup_addmember_HttpResponseHandler extends BaseAsyncHttpResponseHandler
	
	/*
	 * 
	 * 获取成员数据
	 */
	public class Userinfo_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		public Userinfo_info_HttpResponseHandler(Looper looper) {
			super(looper); 
			init();
		}

		private void init() {
			setCallback(new Callback() {

				@SuppressWarnings("static-access")
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson(); 
					UserInfo userInfo_urt = null;
					try {
						userInfo_urt =
								(UserInfo) DataUtil.getInstance().getBean(data, UserInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (userInfo_urt != null) {
						UserInfoDaoImpl userInfoDao = new UserInfoDaoImpl(activity);
						// The fetched user is inserted into the local user table before it is
						// attached to messages.
						userInfoDao.insert(userInfo_urt);
						// Every request (cm_obj_type 3) from this user gets the info. The rows are
						// redrawn by position, as the holder may show another row by now.
						for(int i=0;i < lstData.size(); i++){
							Msg msg_crt = lstData.get(i);
							if(msg_crt.getCm_obj_type() == 3 && msg_crt.getCm_user_id() ==userInfo_urt.getUid()){
								//请求消息:type:3
								msg_crt.setUserInfo(userInfo_urt);
							}
						}//	for(int i=0;)
						// A full refresh rebinds every row; rows that now carry the UserInfo stop
						// requesting it.
						notifyDataSetChanged();
					}
					return false;
				}
			});
		}
	}//~public class Userinfo_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler
	
	/**
	 * Caches the row's child views so recycled rows skip findViewById. One instance exists per
	 * inflated view and is stored in its tag.
	 */
	private class Item_info {
		Button btn_ok,btn_cancel,btn_agrd_agreed;
		ImageView img_icon;
		TextView tv_time,tv_name,tv_titel,tv_content;
		
		public Item_info(View convertView) {
			btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
			btn_ok = (Button) convertView.findViewById(R.id.btn_ok);
			btn_agrd_agreed = (Button) convertView.findViewById(R.id.btn_agrd_agreed);
			img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
			tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			tv_titel = (TextView) convertView.findViewById(R.id.tv_titel);
			// Only the agree and refuse buttons get the transparency touch feedback; the state
			// label does not.
			btn_ok.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
			btn_cancel.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		}
	}
	/*
	 * 点击头像查看用户资料
	 */
	private class HeadOnClickListener implements OnClickListener {
		private int position ;
		
		public HeadOnClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) { 
			Bundle bundle = new Bundle();
			Msg msg_crt = lstData.get(position);
			mainApplication.logUtil.d("msg_crt.getCm_user_id()" + msg_crt.getCm_user_id());
			bundle.putLong("uid", msg_crt.getCm_user_id());
			if(msg_crt.getUserInfo() != null ) {
				//Bitmap不能序列化
				msg_crt.getUserInfo().setBitmap_head(null);
				bundle.putSerializable(UserInfo.class.getName(), msg_crt.getUserInfo());
			}
			//跳转到用户资料页面
			mainApplication.startActivity(activity,UserInfoFinalActivity.class,-1,false,bundle);
		}//~public void onClick(View v)
		
	}//~HeadOnClickListener
	
	/**
	 * Refuse stays local: agree_type becomes 2 and is saved without any server request, and the
	 * row is redrawn at once.
	 */
	public class Btn_cancelOnClickListener implements OnClickListener{
		private int position;
		private Item_info item_info;
		
		Btn_cancelOnClickListener(int position,Item_info item_info){
			this.position = position;
			this.item_info = item_info;
		}

		@Override
		public void onClick(View v) {
			Msg msg = lstData.get(position);
			switch (msg.getCm_msg_type()) {
			case 30:
				//拒绝好友申请
				msg.setAgree_type((short) 2); 
				msgBaseDao.update(msg);
				break;
			case 31:
				//拒绝群成员申请
				msg.setAgree_type((short) 2); 
				msgBaseDao.update(msg);
				break;
			}
			// Runs for every type, so a type other than 30 or 31 is redrawn with its unchanged
			// agree_type.
			initAgree_type(msg,item_info,position);
		}//~public void onClick(View v)
		
	}//~public class Btn_cancelOnClickListener implements OnClickListener

	//同意好友申请
	private void getData_chatfriends_befriends(long uid,
			Item_info item_info,int position) {
		// The request carries the logged-in user's ucode and the applicant's uid; the response
		// handler gets item_info and position through the ParamInfo list.
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
		params.put("uid", uid); 
		ArrayList<ParamInfo> lstParamInfo = new ArrayList<ParamInfo>();
		ParamInfo paramInfo = new ParamInfo("item_info",item_info);
		lstParamInfo.add(paramInfo);
		paramInfo = new ParamInfo("position",position);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2,
				"api/chatfriends/befriends", params,
				Chatfriends_befriends_HttpResponseHandler.class,lstParamInfo);
	}
	
	//同意群成员申请
	private void getData_chatgroup_addmember(long uid,long cg_id,
			Item_info item_info,int position) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
		params.put("uid", uid); 
		// cg_id is the group taken from the message's cm_obj_id.
		params.put("cg_id", cg_id); 
		ArrayList<ParamInfo> lstParamInfo = new ArrayList<ParamInfo>();
		ParamInfo paramInfo = new ParamInfo("item_info",item_info);
		lstParamInfo.add(paramInfo);
		paramInfo = new ParamInfo("position",position);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2,
				"api/chatgroup/addmember", params ,Chatgroup_addmember_HttpResponseHandler.class,lstParamInfo);
	}

	/**
	 * No ParamInfo list is passed here: the response handler matches messages by the returned uid
	 * rather than by a row position.
	 */
	private void getData_userinfo_info(long uid) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
		params.put("uid", uid); 
		APIUtil.request(this, 2,
				"api/userinfo/info", params ,Userinfo_info_HttpResponseHandler.class);
	}
	
	/**
	 * agree_type 0 shows agree and refuse; 1 and 2 hide them and show btn_agrd_agreed labelled
	 * agrd_agreed or denied. Any other value leaves visibility as it was. Each visibility change
	 * is checked first, so views already in the right state are not touched.
	 */
	private void initAgree_type(Msg msg,Item_info item_info,int position) {
		
		switch (msg.getAgree_type()) {
		case 0:
			if(item_info.btn_ok.getVisibility() != View.VISIBLE) {
				item_info.btn_ok.setVisibility(View.VISIBLE);
			}
			if(item_info.btn_cancel.getVisibility() != View.VISIBLE) {
				item_info.btn_cancel.setVisibility(View.VISIBLE);
			}
			if(item_info.btn_agrd_agreed.getVisibility() != View.GONE) {
				item_info.btn_agrd_agreed.setVisibility(View.GONE);
			} 
			
			// Listeners are rebuilt on each call so a recycled holder never keeps another row's
			// position.
			item_info.btn_ok.setOnClickListener(new Btn_okOnClickListener(position,item_info));
			item_info.btn_cancel.setOnClickListener(new Btn_cancelOnClickListener(position,item_info));
			break;
		case 1:
			if(item_info.btn_ok.getVisibility() != View.GONE) {
				item_info.btn_ok.setVisibility(View.GONE);
			}
			if(item_info.btn_cancel.getVisibility() != View.GONE) {
				item_info.btn_cancel.setVisibility(View.GONE);
			}
			if(item_info.btn_agrd_agreed.getVisibility() != View.VISIBLE) {
				item_info.btn_agrd_agreed.setVisibility(View.VISIBLE);
			}
			item_info.btn_agrd_agreed.setText(activity.getString(R.string.agrd_agreed));
			break;
		case 2:
			if(item_info.btn_ok.getVisibility() != View.GONE) {
				item_info.btn_ok.setVisibility(View.GONE);
			}
			if(item_info.btn_cancel.getVisibility() != View.GONE) {
				item_info.btn_cancel.setVisibility(View.GONE);
			}
			if(item_info.btn_agrd_agreed.getVisibility() != View.VISIBLE) {
				item_info.btn_agrd_agreed.setVisibility(View.VISIBLE);
			}
			item_info.btn_agrd_agreed.setText(activity.getString(R.string.denied));
			break;
		}
	}
}
