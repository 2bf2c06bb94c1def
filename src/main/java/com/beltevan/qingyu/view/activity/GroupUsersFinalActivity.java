/*
 * Shows the members of one chat group and, when opened in edit mode, lets a member be removed with
 * a swipe. onCreate reads the Group and an isEdit flag from the intent extras, builds the list
 * over the shared userInfos list, then requests the members by the group's cg_id. Two network
 * response handlers change userInfos and group in their callbacks and then post a message to
 * GroupUsersActivityHandler, which tells the adapter to redraw. After a successful removal
 * isEdited is set, and leaving the screen then hands the changed group back through
 * finishActivity; otherwise the activity just finishes.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.UsersListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**群成员界面
 */
public class GroupUsersFinalActivity extends BaseFinalActivity implements View.OnClickListener
{
	 
	/**
	 * Created in onCreate on the main thread, so its messages are handled there; the response
	 * callbacks post to it so that adapter refreshes run on the UI thread.
	 */
	private GroupUsersActivityHandler handler;
	
	private MainApplication mainApplication;
	
	public static final int requestcode=23;
	
	//自定义标题
	private TitelCustom titelCustom;
	//群成员列表
	private SwipeMenuListView listView_users;
	
	private UsersListViewAdapter usersListViewAdapter;
	
	//群信息
	private Group group;
	
	/**
	 * Set from the isEdit extra; the swipe menu with its remove item is installed only when this
	 * is true.
	 */
	private boolean isEdit;
	
	/**
	 * Passed to the adapter and changed in place: the member fetch appends to it and a successful
	 * removal deletes from it.
	 */
	private ArrayList<UserInfo> userInfos;
	
	/**
	 * Becomes true after the first successful removal; the back key and the title's left button
	 * then return the updated group instead of just finishing.
	 */
	private boolean isEdited=false;
			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//设置layout
		setContentView(R.layout.activity_group_users);
		
		mainApplication=MainApplication.getInstance();
		
		//初始化handler
		if(handler==null)
		{
			handler=new GroupUsersActivityHandler();
		}
		
		// Created before initUI so the adapter is built over a non-null list.
		if(this.userInfos==null)
		{
			this.userInfos=new ArrayList<UserInfo>();
		}
		
		if(this.getIntent()!=null)
		{
			Bundle bundle=this.getIntent().getExtras();
			
			if(bundle!=null)
			{
				// The group is required: its cg_id is read at the end of onCreate, so a launch
				// without a Group extra fails there.
				group=(Group)bundle.getSerializable(Group.class.getName());
				
				isEdit=bundle.getBoolean("isEdit",false);
			}
		}
		
		initUI();
		
		// Starts the member request; rows appear once the response has been appended to userInfos
		// and UPDATE_LISTVIEW is handled.
		getData_chatgroup_groupofmember(progressDialogFragment,group.getCg_id());
	}
	
	private void initUI()
	{
		this.getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		
		titelCustom=(TitelCustom)findViewById(R.id.titelCustom);
		
		listView_users=(SwipeMenuListView)findViewById(R.id.listView_users);
		
		// Only the left title image is wired here, and onClick handles its id.
		titelCustom.img_title_left.setOnClickListener(this);
		
		//listView_users
		initUI_listView_users();
	}
	
	private void initUI_listView_users()
	{
		usersListViewAdapter=new UsersListViewAdapter(GroupUsersFinalActivity.this, userInfos);
		
		listView_users.setAdapter(usersListViewAdapter);
		
		listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				//群成员
				Bundle bundle=new Bundle();
				
				// The row id is used as the index into userInfos, which assumes ids match list
				// positions.
				bundle.putLong("uid", userInfos.get((int)id).getUid());
				
				if(userInfos.get((int)id)!=null)
				{
					// The cached head bitmap is cleared on the list item before the item is put in
					// the bundle, so the bitmap is not serialized with the user.
					userInfos.get((int)id).setBitmap_head(null);
					bundle.putSerializable(UserInfo.class.getName(), userInfos.get((int)id));
				}
				mainApplication.logUtil.d("userInfos.get((int)id).getUid()"+userInfos.get((int)id).getUid());
				
				mainApplication.startActivity(GroupUsersFinalActivity.this,UserInfoFinalActivity.class,-1,Boolean.valueOf(false), bundle);
		
		}});
		
		// Without edit mode no menu creator or menu listener is set, so rows cannot be swiped to
		// remove a member.
		if(isEdit)
		{
			// step 1. create a MenuCreator
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				@Override
				public void create(SwipeMenu menu)
				{
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
					// set item width
					deleteItem.setWidth(SystemUtil.dip2px(GroupUsersFinalActivity.this, 90));
					// set item title
					deleteItem.setTitle(getString(R.string.remove));
					// set item title fontsize
					deleteItem.setTitleSize(18);
					// set item title font color
					deleteItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(deleteItem);
				}
			};
			// set creator
			listView_users.setMenuCreator(creator);

			// step 2. listener item click event
			listView_users.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public void onMenuItemClick(int position, SwipeMenu menu, int index) 
				{
					
					// The creator adds a single item, so index 0 is the remove action; position
					// picks the member whose uid is sent for deletion.
					switch (index) 
					{
					case 0:
						mainApplication.logUtil.d("index:"+index);
						
						getData_chatgroup_deletemember(group.getCg_id(),userInfos.get(position).getUid());
						
						break;
					case 1:
						break;
					}
				}
			});
		}
	}
	
	/**
	 * 群成员
	 * @param progressDialogFragment
	 * @param cg_id
	 */
	private void getData_chatgroup_groupofmember(ProgressDialogFragment progressDialogFragment,long cg_id)
	{
		RequestParams params=new RequestParams();
		
		// Both requests authenticate with the current user's ucode; this one asks for the members
		// of group cg_id.
		params.put("ucode",mainApplication.getUserInfo().getUcode(this));
		
		params.put("cg_id",cg_id);
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		
		lstParamInfo.add(paramInfo);
		
		// APIUtil.request is given the handler class rather than an instance, together with the
		// named parameters in lstParamInfo.
		APIUtil.request(this, 2,"api/chatgroup/groupofmember", params, Near_crowd_HttpResponseHandler.class,lstParamInfo);
	}
	
	private void getData_chatgroup_deletemember(long cg_id,long uid)
	{
		RequestParams params=new RequestParams();
		
		params.put("ucode",mainApplication.getUserInfo().getUcode(this));
		
		params.put("uid",uid);
		
		params.put("cg_id",cg_id);

		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		
		//删除成功后按此uid从列表移除该成员
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("uid", uid);
		
		lstParamInfo.add(paramInfo);
		
		// The list is not touched here; it changes only in
		// Chatgroup_deletemember_HttpResponseHandler once the server answers with status code 0.
		APIUtil.request(this, 2,"api/chatgroup/deletemember", params, Chatgroup_deletemember_HttpResponseHandler.class,lstParamInfo);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() 
	{
		// Only after a removal is the group, with its lowered member count, put back into the
		// launching intent and passed to finishActivity.
		if(isEdited)
		{
			Intent intent=this.getIntent();
			
			intent.putExtra(Group.class.getName(), group);
			
			mainApplication.finishActivity(this,-1,-1,intent);
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.img_title_left:
			
			if(isEdited)
			{
				// Same exit rule as onBackPressed, so both ways out report a removal.
				Intent intent=this.getIntent();
				
				intent.putExtra(Group.class.getName(), group);
				
				mainApplication.finishActivity(this,-1,-1,intent);
			}
			else
			{
				finish();
			}
			break;
		}	
	}
	
	/**
	 * Both handled codes only redraw the list; the data has already been changed by the response
	 * callback before the message is sent.
	 */
	private class GroupUsersActivityHandler extends Handler
	{
		public static final int AD_CURRENT_SUCCESS=1;
		//更新群成员列表
		public static final int CHATGROUP_DELETEMEMBER_SUCCESS=2;
		
		public static final int UPDATE_LISTVIEW=3;

		@Override
		public void handleMessage(Message msg)
		{
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			switch(msg.what)	
			{
				case CHATGROUP_DELETEMEMBER_SUCCESS:
					
					usersListViewAdapter.notifyDataSetChanged();
				break;
				
				case UPDATE_LISTVIEW:
					
					usersListViewAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	//根据cg_id获取群成员
	public class Near_crowd_HttpResponseHandler extends BaseAsyncHttpResponseHandler
	{
		public Near_crowd_HttpResponseHandler(Looper callbackLooper)
		{
			super(callbackLooper);
			
			init();
		}

		private void init()
		{	
			setCallback(new Callback(){
			@Override
			public boolean onCallbackSuccess(String data) 
			{
				mainApplication.logUtil.d("data:"+data);

				Message msg=new Message();
				
				Gson gson=new Gson();
				// The response body is read as a plain JSON array of users; if parsing throws, the
				// exception is printed and userInfos_crt stays null.
				Type type_ad=new TypeToken<ArrayList<UserInfo>>() {}.getType();
				
				ArrayList<UserInfo> userInfos_crt=null;
				
				PageInfo pageInfo_crt=new PageInfo();
	
				try 
				{
					userInfos_crt=gson.fromJson(data, type_ad);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
	
				// Members are appended, not replaced, so the list holds what it had plus this
				// response; arg1 = 1 marks an empty or unparseable reply.
				if(userInfos_crt!=null&&userInfos_crt.size()>0)
				{
					
					userInfos.addAll(userInfos_crt);
				
				}
				else
				{
					msg.arg1=1;
				}
				
				// The message is sent in every case, so the list is redrawn even when nothing was
				// added.
				msg.what=GroupUsersActivityHandler.UPDATE_LISTVIEW;
				handler.sendMessage(msg);
				return false;
			}});
		}
	}
	
//客户端删除群成员
public class Chatgroup_deletemember_HttpResponseHandler extends BaseAsyncHttpResponseHandler
{
	/**
	 * uid of the member this request removes; the success callback matches it against userInfos.
	 */
	long uid;
	
	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public Chatgroup_deletemember_HttpResponseHandler(Looper callbackLooper)
	{
		super(callbackLooper);
		init();
	}

	private void init()
	{
		// Uses the activity's progress dialog, and the callback below reads the status code and
		// message from a ResultInfo.
		setProgressDialogFragment(GroupUsersFinalActivity.this.progressDialogFragment);
		setIfReturnAllData(true);
		setCallback(new Callback(){
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo)
				{
					mainApplication.logUtil.d("resultInfo:"+resultInfo);
					
					if(resultInfo!=null)
					{
						if(resultInfo.getStatus()!=null)
						{
							// Code 0 means success; any other code, or a null result or status,
							// leaves the list and the group unchanged.
							if(resultInfo.getStatus().getCode()==0)
							{
								// The server's message is shown only when it is non-empty.
								if(resultInfo.getStatus().getMsg()!=null&&!"".equals(resultInfo.getStatus().getMsg()))
								{
									Toast.makeText(GroupUsersFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
								}

								// Only the first member with a matching uid is removed; if none
								// matches the list stays as it is, but the member count below is
								// still lowered.
								for(int i=0;i<userInfos.size();i++)
								{
									if(userInfos.get(i).getUid()==uid)
									{
										userInfos.remove(i);
										break;
									}
								}
								
								// For example a count of 12 becomes 11, and this is the group
								// returned on exit.
								group.setCg_mem_count(group.getCg_mem_count()-1);
								
								isEdited=true;
						
								Message msg=new Message();
								msg.what=GroupUsersActivityHandler.CHATGROUP_DELETEMEMBER_SUCCESS;
								
								handler.sendMessage(msg);
							}
						}
					}
					return false;
				}}
				);
	}


}
}
