/*
 * Lists nearby chat groups one page at a time and keeps the list in step with changes made on a
 * group's detail screen. onCreate loads the first page, and each pull-to-refresh asks for the page
 * after the last one the server reported; both paths append to the shared groups list in
 * Near_group_HttpResponseHandler and then post a message to GroupsActivityHandler. For pulls, that
 * handler shows a toast on a failed or empty page, or redraws the adapter, and then closes the
 * refresh header. Tapping a group opens GroupInfoFinalActivity for a result, and onActivityResult
 * removes or replaces that group in the list.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.GroupsListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**附近群组
 */
public class GroupsFinalActivity extends BaseFinalActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener
{
	/**
	 * Created in onCreate on the main thread; response callbacks post to it so adapter and
	 * refresh-view updates happen there.
	 */
	private GroupsActivityHandler handler;
	
	private MainApplication mainApplication;
	
	//自定义标题
	private TitelCustom titelCustom;
	//pullToRefreshListView_groups
	private PullToRefreshListView pullToRefreshListView_groups;
	
	private GroupsListViewAdapter groupsListViewAdapter;
	
	//群
	private ArrayList<Group> groups;
	
	/**
	 * Holds the last page number and total count the server reported; only a non-empty response
	 * changes it, so after an empty page the next pull requests the same page again.
	 */
	private PageInfo pageInfo;
			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//设置layout
		setContentView(R.layout.activity_groups);

		mainApplication=MainApplication.getInstance();
		
		//初始化handler
		if(handler==null)
		{
			handler=new GroupsActivityHandler();
		}
		
		if(this.groups==null)
		{
			this.groups =new ArrayList<Group>();
		}
		
		if(pageInfo==null)
		{
			pageInfo=new PageInfo();
		}
		
		initUI();
		
		// First load: ifBottomAdd is false, so the reply is handled as UPDATE_LISTVIEW without
		// toasts, and no progress dialog is passed.
		getData_near_group(false,null);
	}

	private void initUI()
	{
        //触摸时隐藏软键盘
		this.getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		
		titelCustom=(TitelCustom)findViewById(R.id.titelCustom);

		pullToRefreshListView_groups=(PullToRefreshListView)findViewById(R.id.pullToRefreshListView_groups);

		titelCustom.img_title_left.setOnClickListener(this);
		
		//pullToRefreshListView_groups
		initUI_pullToRefreshListView_groups();
	}

	private void initUI_pullToRefreshListView_groups()
	{
		groupsListViewAdapter=new GroupsListViewAdapter(GroupsFinalActivity.this, groups);
		
		pullToRefreshListView_groups.setAdapter(groupsListViewAdapter);
		
		pullToRefreshListView_groups.setOnRefreshListener(this);
		
		pullToRefreshListView_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				//群信息 
				Bundle bundle=new Bundle();
				
				// isEdit is set only when the signed-in user's uid equals the group's uid; the row
				// id is used as the index into groups.
				if(mainApplication.getUserInfo().getUid()==groups.get((int)id).getUid())
				{
					bundle.putBoolean("isEdit",true);
				}
				
				bundle.putSerializable(Group.class.getName(), groups.get((int)id));
				
				mainApplication.logUtil.d("groups.get((int)id).getUid()"+groups.get((int)id).getUid());
				
				// Started for a result under GroupInfoFinalActivity.requestcode, which
				// onActivityResult matches to apply the returned change.
				mainApplication.startActivityForResult(GroupsFinalActivity.this,GroupInfoFinalActivity.class,-1,GroupInfoFinalActivity.requestcode, bundle);
		
		}});
	}

	/**
	 * 获取附近群组
	 * @param ifBottomAdd
	 * @param progressDialogFragment
	 */
	private void getData_near_group(boolean ifBottomAdd,ProgressDialogFragment progressDialogFragment)
	{
		RequestParams params=new RequestParams();

		params.put("ucode",mainApplication.getUserInfo().getUcode(this));
		
		// page is one past the last page recorded, e.g. after the server reports page 2 the next
		// request asks for page 3.
		params.put("page",pageInfo.getPage()+1);
		params.put("pagesize",pageInfo.getNumberofpage());

		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		
		lstParamInfo.add(paramInfo);
		
		APIUtil.ParamInfo paramInfo_progressDialogFragment=new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		
		lstParamInfo.add(paramInfo_progressDialogFragment);
		
		APIUtil.request(this, 2, "api/near/group", params, Near_group_HttpResponseHandler.class,lstParamInfo);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// Only RESULT_OK replies from GroupInfoFinalActivity are handled; anything else leaves the
		// list as it is.
		switch(resultCode)
		{
		case RESULT_OK:
			
			switch(requestCode)
			{
			case GroupInfoFinalActivity.requestcode:
				
				if(intent!=null)
				{
					Group group_crt=(Group)intent.getSerializableExtra(Group.class.getName());
					
					// updateIndex is the list position to change, or -1 when only the group is
					// known; a given index must lie within groups.
					int update_index=intent.getIntExtra("updateIndex", -1);
					
					boolean is_delete=intent.getBooleanExtra("is_delete", false);
					
					// Delete by index when one is given, else the first group with the same cg_id;
					// e.g. updateIndex -1 and a returned cg_id of 17 removes the first group whose
					// cg_id is 17.
					if(is_delete)
					{
						if(update_index!=-1)
						{
							groups.remove(update_index);
						}
						else
						{
							if(group_crt!=null)
							{
								for(int i=0;i<groups.size();i++)
								{
									if(groups.get(i).getCg_id()==group_crt.getCg_id())
									{
										groups.remove(i);
										break;
									}
								}
							}
						}
					}
					else
					{
						// Update: the returned group replaces the entry at updateIndex, or the
						// first entry with the same cg_id; nothing changes if no group came back.
						if(group_crt!=null)
						{
							if(update_index==-1)
							{
								for(int i=0;i<groups.size();i++)
								{
									if(groups.get(i).getCg_id()==group_crt.getCg_id())
									{
										groups.set(i, group_crt);
										break;
									}
								}
							}
							else
							{
								groups.set(update_index, group_crt);
							}
						}
					}

					// Redrawn on every OK reply from the detail screen that carries an intent,
					// even when nothing matched.
					groupsListViewAdapter.notifyDataSetChanged();
				}
				
				break;
			}
			
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		//返回按钮	
		case R.id.img_title_left:
			
			finish();
			
			break;
		}
		
	}
	
	/**
	 * Each pull asks for the next page with ifBottomAdd true, so the reply ends the refresh
	 * animation through UPDATE_LISTVIEW_ADD_BUTTOM.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView)
	{
		getData_near_group(true,null);
	}
	
	private class GroupsActivityHandler extends Handler
	{
		public static final int AD_CURRENT_SUCCESS=1;
		//群组
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM=2;
		
		public static final int UPDATE_LISTVIEW=3;

		@Override
		public void handleMessage(Message msg)
		{
			mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			switch(msg.what)	
			{		
				case UPDATE_LISTVIEW_ADD_BUTTOM:
					
					// arg1 = 2 marks an unparseable page and arg1 = 1 an empty one, so only
					// the matching toast is shown.
					if(msg.arg1==2)
					{
						Toast toast=Toast.makeText(mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.show();
					}
					else if(msg.arg1==1)
					{
						Toast toast=Toast.makeText(mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM, 0, 100);
						toast.show();
					}
					else
					{
						groupsListViewAdapter.notifyDataSetChanged();
					}
					
					// Called on every outcome so the pull header always closes, including after a
					// failure or an empty page.
					pullToRefreshListView_groups.onRefreshComplete();
					
					break;
				
				// The first-load path only redraws; failures and empty pages show no toast here.
				case UPDATE_LISTVIEW:
					
					groupsListViewAdapter.notifyDataSetChanged();
					break;
			}
		}
	};
	 
	//获取附近群组
	public class Near_group_HttpResponseHandler extends BaseAsyncHttpResponseHandler
	{
		/**
		 * Stores the dialog in this subclass's own field; base-class code that goes through these
		 * overridden accessors sees this value.
		 */
		private ProgressDialogFragment progressDialogFragment;
		
		@Override
		public ProgressDialogFragment getProgressDialogFragment() 
		{
			return progressDialogFragment;
		}

		@Override
		public void setProgressDialogFragment(ProgressDialogFragment progressDialogFragment) 
		{
			this.progressDialogFragment = progressDialogFragment;
		}
		
		public Near_group_HttpResponseHandler(Looper callbackLooper)
		{
			super(callbackLooper);
			init();
		}

		private void init()
		{	
			setCallback(new Callback()
			{
					@Override
					public boolean onCallbackSuccess(String data)
					{
						mainApplication.logUtil.d("data:"+data);
						
						Message msg=new Message();
						
						Gson gson=new Gson();
						
						Type type=new TypeToken<ArrayList<Group>>() {}.getType();
						
						ArrayList<Group> groups_crt=null;
						
						PageInfo pageInfo_crt=new PageInfo();
						
						try 
						{
							// Groups are read from the "data" array and paging from "paging" into
							// pageInfo_crt. A parse failure leaves groups_crt null and sets
							// arg1 = 2.
							groups_crt = (ArrayList<Group>) DataUtil.getInstance().getArrayPageInfo(data,"data",type, "paging", pageInfo_crt);
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
							msg.arg1=2;
						}
						
						// Either branch records the server's page and total count and appends the
						// groups, so the list grows with each page.
						if(groups_crt!=null&&groups_crt.size()>0)
						{
							if(ifBottomAdd)
							{
								pageInfo.setPage(pageInfo_crt.getPage());
								pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
								
								groups.addAll(groups_crt);
							}
							else
							{
								pageInfo.setPage(pageInfo_crt.getPage());
								pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
								groups.addAll(groups_crt);
							}
						}
						else if(msg.arg1!=2)
						{
							msg.arg1=1;
						}
						
						// ifBottomAdd picks the message: true for a pull, which shows toasts and
						// ends the refresh, false for the first load.
						if(ifBottomAdd)
						{
							msg.what=GroupsActivityHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
						}
						else
						{
							msg.what=GroupsActivityHandler.UPDATE_LISTVIEW;
						}
						handler.sendMessage(msg);
						return false;
					}}
			);
		}
	}
}
