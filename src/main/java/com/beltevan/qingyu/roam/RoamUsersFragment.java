/*
 * Loads pages of nearby users from the roam crowd API into a pull-to-refresh list, and opens a
 * user's detail screen on tap. onCreateView inflates the layout only once and keeps it, then
 * clears the shared userInfos list and resets pageInfo before asking for the first page. A
 * pull-to-refresh asks for the next page. The response callback parses the reply, appends any rows
 * to userInfos and copies the paging into pageInfo, then posts a Message to RootHandler.
 * RootHandler refreshes the adapter, shows a toast for a failed or empty load, and ends the pull
 * indicator.
 */
package com.beltevan.qingyu.roam;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.UsersListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class RoamUsersFragment extends Fragment implements PullToRefreshBase.OnRefreshListener {

	/**
	 * Set in onAttach; the request code reads its mainApplication, addressInfo and
	 * progressDialogFragment, so no request may run before attachment.
	 */
	private RoamActivity roamActivity;
	
	private View view_root;
	
	/**
	 * Backing list shared by the adapter and the response callback; it is only appended to or
	 * cleared, never replaced, so the adapter always holds the same instance.
	 */
	private ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
	
	private PullToRefreshListView listView_users;
	
	private UsersListViewAdapter usersListViewAdapter;
	
	private PageInfo pageInfo;
	
	private RootHandler handler;
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		roamActivity = (RoamActivity) activity;
		
		// Built in onAttach, on the main thread, so it exists before the first request in
		// onCreateView posts to it, and its messages are handled where views may be touched.
		handler = new RootHandler();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// view_root is kept across calls, so a later onCreateView reuses the same views and
		// adapter instead of inflating again.
		if (view_root == null) {
			
			view_root = inflater.inflate(R.layout.fragment_roammes_list, container, false);
			
			initUI(view_root);
		}
		
		// Clearing the list and resetting pageInfo makes every view creation start over from an
		// empty list and the first page.
		userInfos.clear();
		if (usersListViewAdapter != null) usersListViewAdapter.notifyDataSetChanged();
		
		pageInfo = new PageInfo();
		
		getData_users(false, roamActivity.progressDialogFragment);
		
		return view_root;
	}

	// 下拉刷新
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		
		// true marks the load as an append; its result goes to RootHandler's
		// UPDATE_LISTVIEW_ADD_BUTTOM branch, which also stops the pull animation.
		getData_users(true,roamActivity.progressDialogFragment);
	}

	private void initUI(View view) {
		
		listView_users = (PullToRefreshListView) view.findViewById(R.id.listView_users);
		
		initUI_listView_users();
	}
	
	private void initUI_listView_users() {
		
		usersListViewAdapter = new UsersListViewAdapter(roamActivity, userInfos);
		
		listView_users.setAdapter(usersListViewAdapter);
		
		listView_users.setOnRefreshListener(this);
		
		listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Bundle bundle = new Bundle();
				
				// The row id is used as the index into userInfos.
				if (userInfos.get((int)id) != null) {

					bundle.putLong("uid", userInfos.get((int)id).getUid());
					// Clearing the cached head bitmap first means the serialized copy put in the
					// Bundle carries no bitmap.
					userInfos.get((int)id).setBitmap_head(null);
					//挂回当前用户数据
					bundle.putSerializable(UserInfo.class.getName(), (Serializable) userInfos.get((int)id));
				}
	
				roamActivity.mainApplication.logUtil.d("userInfos.get((int)id).getUid()"+userInfos.get((int)id).getUid());
				
				roamActivity.mainApplication.startActivity(roamActivity, UserInfoFinalActivity.class, -1, false, bundle);
			}
		});
	}
	
	private void getData_users(boolean ifBottomAdd,ProgressDialogFragment progressDialogFragment){
		
		RequestParams params = new RequestParams();
		
		params.put("ucode", roamActivity.mainApplication.getUserInfo().getUcode(getActivity()));
		// Asks for the page after the last one recorded; pageInfo's page changes only when a
		// response returns rows, so after page 2 loads the next pull sends page=3.
		params.put("page", pageInfo.getPage()+1);
		params.put("pagesize", pageInfo.getNumberofpage());
		params.put("lng", Double.valueOf(roamActivity.addressInfo.getLongitude()));
		params.put("lat", Double.valueOf(roamActivity.addressInfo.getLatitude()));
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		
		// The callback below branches on an inherited ifBottomAdd field, which matches the name
		// given here.
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		
		APIUtil.ParamInfo paramInfo1 = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo1);
		
		APIUtil.request(this, 2, "api/roam/crowd", params, Near_crowd_HttpResponseHandler.class, lstParamInfo);
	}
	
	public class Near_crowd_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		
		public Near_crowd_HttpResponseHandler(){
			
			init();
		}

		private void init() {
			
			setCallback(new Callback() {
				
				@Override
				public boolean onCallbackSuccess(String data) {

					roamActivity.mainApplication.logUtil.d("data:"+data);
					
					Message msg = new Message();
					
					Gson gson = new Gson();
					
					Type type = new TypeToken<ArrayList<UserInfo>>(){}.getType();
					
					ArrayList<UserInfo> userInfos_crt = null;
					
					PageInfo pageInfo_crt = new PageInfo();
					
					try {
						// Fills pageInfo_crt from the "paging" part and returns the "data" array
						// as users; on an exception userInfos_crt stays null and arg1 becomes 2.
						userInfos_crt = (ArrayList<UserInfo>) DataUtil.getInstance().getArrayPageInfo(data, "data", type, "paging", pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}
					
					// arg1 codes: 0 means rows were added, 1 an empty or missing page, 2 a parse
					// failure; a failure is never overwritten by 1.
					if (userInfos_crt != null && userInfos_crt.size() > 0) {
						
						if (ifBottomAdd) {
							
							pageInfo.setPage(pageInfo_crt.getPage());
							
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							
							userInfos.addAll(userInfos_crt);
							
						}else {
							
							pageInfo.setPage(pageInfo_crt.getPage());
							
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							
							userInfos.addAll(userInfos_crt);
						}
						
					}else if (msg.arg1 != 2) {
						msg.arg1 = 1;
					}
					
					// The message type depends only on the append flag; arg1 carries the outcome.
					if (ifBottomAdd) {
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					}else {
						msg.what = RootHandler.UPDATE_LISTVIEW;
					}
					
					RoamUsersFragment.this.handler.sendMessage(msg);
					
					return false;
				}
			});
		}
	}
	
	private class RootHandler extends Handler {
		
		public static final int AD_CURRENT_SUCCESS = 0x01;
		
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 0x02;		//上啦刷新加载
		public static final int UPDATE_LISTVIEW = 0x03;		//刷新加载

		@Override
		public void handleMessage(Message msg) {
			
			roamActivity.mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			
			// UPDATE_LISTVIEW only refreshes the adapter: no toast and no onRefreshComplete call.
			switch (msg.what) {
			case UPDATE_LISTVIEW:
				usersListViewAdapter.notifyDataSetChanged();
				
				break;	
			case UPDATE_LISTVIEW_ADD_BUTTOM:

				if (msg.arg1 == 2) {
					Toast toast = Toast.makeText(roamActivity.mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else if (msg.arg1 == 1) {
					// 没有数据吐司显示
					Toast toast = Toast.makeText(roamActivity.mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else {
					usersListViewAdapter.notifyDataSetChanged();
				}
		        // Runs for all three outcomes, so the pull indicator stops even when nothing was
		        // loaded.
		        listView_users.onRefreshComplete();
				break;

			default:
				break;
			}
		}
	}
}
