/*
 * Shows a pageable list of users fetched from the chatfriends list API and lets the caller pick
 * one or several of them, returning the picks in the result intent. The choice mode comes from the
 * launching intent and is applied to the ListView before rows are drawn, so row checkboxes and the
 * title count follow the ListView's own checked state. Each request asks for the page after
 * pageInfo's current page. The response callback parses the JSON, appends to the shared userInfos
 * list and posts a message to RootHandler, which refreshes the adapter on the main thread.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UsersSelectFinalActivity extends BaseFinalActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	public static final int requestCode =101;
	private RootHandler handler;
	
	private TitelCustom titelCustom;
	private PullToRefreshListView pullToRefreshListView_users;
	private ListView listView_users;
	private UsersSelectListViewAdapter usersListViewAdapter;
	/**
	 * Backing list shared by reference with the adapter; the response callback appends to it and
	 * RootHandler then notifies the adapter, so new rows only appear after that message.
	 */
	private ArrayList<UserInfo> userInfos;
	private PageInfo pageInfo;
	
	private String name;
	/**
	 * Overwritten in onCreate from the "type" extra, which defaults to CHOICE_MODE_SINGLE when
	 * absent; the NONE value here only stands while getIntent() returns null.
	 */
	private int page_type=ListView.CHOICE_MODE_NONE;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_select);
		mainApplication=MainApplication.getInstance();
		handler=new RootHandler();
		userInfos=new ArrayList<UserInfo>();
		pageInfo=new PageInfo();
		
		if(getIntent()!=null)
			page_type=getIntent().getIntExtra("type", ListView.CHOICE_MODE_SINGLE);
		
		// The adapter is built in initUI before the first request, since RootHandler calls
		// notifyDataSetChanged on it when the response arrives.
		initUI();
		
		// First load: ifBottomAdd is false, so the callback posts UPDATE_LISTVIEW rather than the
		// pull-to-refresh message.
		getData_users(this, false, progressDialogFragment);
		
	}

	
	
	private void initUI() {
		titelCustom=(TitelCustom)findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		
		initUI_pullToRefreshListView_users();
	}
	
	private void initUI_pullToRefreshListView_users() {
		// With no pull-to-refresh wrapper set, the plain ListView is looked up by id and no
		// refresh listener is attached.
		if(null!=pullToRefreshListView_users){
			pullToRefreshListView_users.setOnRefreshListener(this);
			listView_users=pullToRefreshListView_users.getRefreshableView();
		}else{
			listView_users=(ListView) findViewById(R.id.listView_users);
		}
		usersListViewAdapter=new UsersSelectListViewAdapter(this, userInfos);
		listView_users.setAdapter(usersListViewAdapter);
		// The choice mode must be set before any row is drawn, because each Item_info reads it
		// once, when its row view is first inflated, to pick or hide the checkbox.
		listView_users.setChoiceMode(page_type);
		if(page_type==ListView.CHOICE_MODE_MULTIPLE_MODAL){
			listView_users.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}
				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				}
			});
			listView_users.setItemChecked(0, true);
			listView_users.clearChoices();
		}
		listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mainApplication.logUtil.d("id:"+id);
				mainApplication.logUtil.d(" set begin listView_users.isItemChecked(position):"+listView_users.isItemChecked(position));
				// The ListView has already toggled the row before this listener runs, so writing
				// the same state back keeps it. The title then shows the checked count, e.g. three
				// checked rows format app_user_select1 with 3, and falls back to app_user_select
				// at zero.
				listView_users.setItemChecked(position,listView_users.isItemChecked(position));
				mainApplication.logUtil.d("end  listView_users.isItemChecked(position):"+listView_users.isItemChecked(position));
				
				String titel;
				if(listView_users.getCheckedItemCount()>0){
					titel=String.format(getString(R.string.app_user_select1), listView_users.getCheckedItemCount());
				}else{
					titel=getString(R.string.app_user_select);
				}
				titelCustom.tv_title_tv.setText(titel);
			}
			
		});
	}
	
	
	/**
	 * Builds the paged request: page is one past pageInfo's current page, and the callback
	 * increments it on success, e.g. current 2 requests page 3 and the next call asks for 4. name
	 * is only sent when set. ifBottomAdd is passed only when the pull-to-refresh wrapper exists,
	 * while the progress dialog is always passed.
	 */
	private void getData_users(Context context,boolean ifBottomAdd ,ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(context));
		if(null!=name){
			params.put("name", name);
		}
		params.put("page", pageInfo.getPage()+1);
		params.put("pagesize", pageInfo.getNumberofpage());
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
		if(null!=pullToRefreshListView_users){
			APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
			lstParamInfo.add(paramInfo);
		}
		APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2, "api/chatfriends/lists", params,
				Near_crowd_HttpResponseHandler.class,lstParamInfo);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			finish();
			break;
		case R.id.img_title_right:
			// The result reuses the launching intent when present, so its extras, such as "type",
			// go back to the caller along with "data".
			Intent intent=(null==getIntent())?new Intent():getIntent();
			ArrayList<UserInfo>userInfos_select=new ArrayList<UserInfo>();
			switch (listView_users.getChoiceMode()) {
			case ListView.CHOICE_MODE_MULTIPLE:
				// Checked ids equal row positions because the adapter's getItemId returns the
				// position, so each id indexes userInfos directly; e.g. ids {0, 4} pick the first
				// and fifth users.
				long[] ids=listView_users.getCheckedItemIds();
				for(int i=0;i<ids.length;i++){
					userInfos_select.add(userInfos.get((int) ids[i]));
				}
				break;
			case ListView.CHOICE_MODE_MULTIPLE_MODAL:
				long[] ids1=listView_users.getCheckedItemIds();
				for(int i=0;i<ids1.length;i++){
					userInfos_select.add(userInfos.get((int) ids1[i]));
				}
				break;
			case ListView.CHOICE_MODE_SINGLE:
				int checkedItemPosition=listView_users.getCheckedItemPosition();
				// INVALID_POSITION means nothing is selected, which leaves the selection list
				// empty.
				if(checkedItemPosition!=ListView.INVALID_POSITION){
					userInfos_select.add(userInfos.get(checkedItemPosition));
				}
				break;
			default:
				break;
			}
			
			// With no selection, "data" is not put, so the caller gets RESULT_OK without that
			// extra.
			if(userInfos_select.size()>0){
				intent.putExtra("data", userInfos_select);
			}
			mainApplication.finishActivity(this,RESULT_OK, -1,intent);
			break;
		}
	}

	
	
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Pull-to-refresh loads the next page and appends it at the bottom rather than reloading
		// from the first page.
		getData_users(this, true, progressDialogFragment);
	}
	
	/**
	 * 异步请求Handlerr
	 */
	private class RootHandler extends Handler {

		public static final int AD_CURRENT_SUCCESS = 1;
		/**更新listview，在活动底部添加数据*/
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM=2;
		public static final int UPDATE_LISTVIEW=3;
		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				// arg1 of 1 marks an empty or unparsable page: the user is told there is no more
				// data and the list is left as is. In either case the refresh spinner is stopped.
				if(msg.arg1==1){
					Toast toast2=Toast.makeText(mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast2.setGravity(Gravity.BOTTOM, 0, 100);
					toast2.show();
				}else{
					usersListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_users.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW:
				usersListViewAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	
	
	/**
	 * Parses a page of users from the response and hands the update to RootHandler, which was
	 * created on the main thread in onCreate, so list changes are drawn there.
	 */
	public class Near_crowd_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Near_crowd_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg = new Message();
					ArrayList<UserInfo> userInfos_crt;
					Gson gson=new Gson();
					//把json字符串转为List对象，关键代码
					Type type=new TypeToken<ArrayList<UserInfo>>(){}.getType();
					userInfos_crt=null;
					try {
						// A malformed body is logged and leaves userInfos_crt null, which is then
						// treated like an empty page.
						userInfos_crt=gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Both branches advance the page and append, so a first load and a bottom load
					// grow the list the same way; only the message code set below differs.
					if (userInfos_crt != null && userInfos_crt.size()>0) {
						if(ifBottomAdd){
							pageInfo.setPage(pageInfo.getPage()+1);
							userInfos.addAll(userInfos_crt);
						}else{
							pageInfo.setPage(pageInfo.getPage()+1);
							userInfos.addAll(userInfos_crt);
						}
						
					} else {
						msg.arg1=1;
					}
					if(ifBottomAdd){
						msg.what=RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					}else{
						msg.what=RootHandler.UPDATE_LISTVIEW;
					}
					handler.sendMessage(msg);
					return false;
				}
			});
		}
	}

	
}
