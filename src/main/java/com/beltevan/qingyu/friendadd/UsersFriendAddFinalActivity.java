/*
 * Screen for finding users by account, paging through the results, opening a user's profile and
 * sending a user a private text. A search resets the list and paging state and calls
 * api/chatfriends/find, and pulling the list calls the same endpoint for the next page.
 * Chatfriends_find_HttpResponseHandler parses the users and paging info from each response and
 * adds them to the shared userInfos and pageInfo. It then posts a message to RootHandler, which
 * refreshes the adapter and stops the pull indicator on the main thread. A long press opens a text
 * dialog whose OK posts to api/chatsendtext/text, handled by
 * Chatsendtext_text_HttpResponseHandler.
 */
package com.beltevan.qingyu.friendadd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.UsersListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class UsersFriendAddFinalActivity extends BaseFinalActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	private MainApplication mainApplication;
	
	private RootHandler handler;
	
	@ViewInject(id = R.id.edt_search)
	private EditText edt_search;
	@ViewInject(id = R.id.btn_search, click = "onClick")
	private Button btn_search;
	@ViewInject(id = R.id.text_inviteFriends, click = "onClick")
	private TextView text_inviteFriends;
	
	/**
	 * The same list instance backs the adapter and is appended to by the response handler, so
	 * addAll followed by notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<UserInfo> userInfos;
	/**
	 * Tracks the last page received; requests ask for its page plus one.
	 */
	private PageInfo pageInfo;
	/**
	 * Null until the first search, so a pull before any search sends no account parameter.
	 */
	private String account;
	private UsersListViewAdapter usersListViewAdapter;
	private PullToRefreshListView listView_users;
	
	private EditTextDialogFragment editTextDialogFragment;
	
	private TitelCustom titelCustom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_friend_add);

		mainApplication = MainApplication.getInstance();
		if (handler == null) {
			handler = new RootHandler();
		}
		
		if (userInfos == null) {
			userInfos = new ArrayList<UserInfo>();
		}
		if (pageInfo == null) {
			pageInfo = new PageInfo();
		}

		initUI();
	}

	private void initUI() {
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		
		/** 标题栏 **/
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		listView_users = (PullToRefreshListView) findViewById(R.id.listView_users);

		titelCustom.img_title_left.setOnClickListener(this);
		text_inviteFriends.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		btn_search.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		
		initUI_listView_users();
		initUI_editTextDialogFragment();
	}
	
	/**
	 * 添加好友输入框
	 */
	private void initUI_editTextDialogFragment() {
		editTextDialogFragment = new EditTextDialogFragment(getString(R.string.addFriends));
	}
	
	/**
	 * 用户列表
	 */
	private void initUI_listView_users() {
		usersListViewAdapter =  new UsersListViewAdapter(this, userInfos);
		listView_users.setAdapter(usersListViewAdapter);
		listView_users.setOnRefreshListener(this);
		listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// The row id is used as the index into userInfos.
				bundle.putLong("uid", userInfos.get((int) id).getUid());
				if(userInfos.get((int) id) != null){//序列化前去掉头像位图
					// This clears the bitmap on the UserInfo held in userInfos itself.
					userInfos.get((int) id).setBitmap_head(null);
					bundle.putSerializable(UserInfo.class.getName(), (Serializable) userInfos.get((int) id));
				}
				mainApplication.logUtil.d("userInfos.get((int)id).getUid()" + userInfos.get((int) id).getUid());
				mainApplication.startActivity(UsersFriendAddFinalActivity.this, UserInfoFinalActivity.class, -1, false, bundle);
			}
		});
		listView_users.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
				mainApplication.logUtil.d("onItemLongClick");
				if(editTextDialogFragment != null){
					// The callback is replaced on each long press so that OK sends to the user of
					// the row pressed last.
					editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
						@Override
						public boolean onOK(View view, EditText editText) {
							//发送私聊
							getData_chatsendtext_text(userInfos.get((int) id).getUid(), 3, 30, editText.getText().toString().trim());
							return false;
						}
						@Override
						public boolean onCancel(View view) {
							return false;
						}
					});
					// The isAdded check avoids showing the dialog a second time.
					// executePendingTransactions makes the show take effect at once, so a quick
					// second long press already sees it as added.
					if(!editTextDialogFragment.isAdded()){
						editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						getFragmentManager().executePendingTransactions();
					}
				}
				// Returning true consumes the long press, so the ordinary item click does not also
				// open the profile.
				return true;
			}
		});
	}

	/**
	 * 发送私信文字
	 */
	private void getData_chatsendtext_text(long cm_obj_id, int cm_obj_type, int cm_msg_type, String text){
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("cm_obj_id", cm_obj_id);
		params.put("cm_obj_type", cm_obj_type);
		params.put("cm_msg_type", cm_msg_type);
		params.put("text", text);
		// The reply goes to Chatsendtext_text_HttpResponseHandler, which shows the server's
		// message on a code of 0.
		APIUtil.request(this, 2, "api/chatsendtext/text", params, Chatsendtext_text_HttpResponseHandler.class);
	}
	
	/**
	 * 信息列表
	 * @param ifBottomAdd 是否是下拉加载更多
	 */
	private void getData_chatfriends_find(boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment){
		RequestParams params = new RequestParams();
        params.put("ucode",mainApplication.getUserInfo().getUcode(this));
        if(account != null){
        	params.put("account",account);
        }
        // page is one past the last page stored, e.g. after a response that reported page 2, the
        // next pull asks for page 3.
        params.put("page", pageInfo.getPage()+1);
        params.put("pagesize", pageInfo.getNumberofpage());
        
        // The ParamInfo list carries ifBottomAdd and the progress dialog along with the request,
        // to reach the response handler.
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo2);

		APIUtil.request(this, 2, "api/chatfriends/find", params, Chatfriends_find_HttpResponseHandler.class, lstParamInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent arg2) {
		super.onActivityResult(requestcode, resultcode, arg2);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
		case R.id.btn_search://搜索
			// A new search clears the rows and replaces pageInfo, so paging starts over for the
			// new account text.
			account = edt_search.getText().toString().trim();
			userInfos.clear();
			usersListViewAdapter.notifyDataSetChanged();
			pageInfo = new PageInfo();
			getData_chatfriends_find(false, progressDialogFragment);
			break;
		case R.id.text_inviteFriends://邀请好友
			mainApplication.startActivity(this, InviteFriendsFinalActivity.class, -1, false, null);
			break;
		case R.id.img_title_left:
			finish();
			break;
		default:
			break;
		}
    }
    
    /**
     * 下拉加载更多
     */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Pulling the list loads the next page and appends it, rather than reloading from the
		// start.
		getData_chatfriends_find(true, progressDialogFragment);
	}
	
	/**
     * 处理handler回调数据
     */
    private class RootHandler extends Handler {
    	/**
    	 * No case in handleMessage matches this code, so it falls to default and nothing changes.
    	 */
    	public static final int CHATSENDTEXT_TEXT_SUCCESS = 1;
    	/**更新ListView 添加更多*/
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
    	/**更新ListView*/
		public static final int UPDATE_LISTVIEW = 3;
		
        @Override
        public void handleMessage(Message msg) {
        	mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
        	switch (msg.what) {
        	
			case UPDATE_LISTVIEW_ADD_BUTTOM://下拉加载更多
				// arg1 of 1 means the page came back empty, 2 that it failed to parse; the list is
				// left as it was.
				if(msg.arg1 == 2){
					Toast toast = Toast.makeText(mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else if(msg.arg1 == 1){
					Toast toast = Toast.makeText(mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				}else{
					usersListViewAdapter.notifyDataSetChanged();
				}
				// Called for every arg1 outcome, so the pull indicator also stops when the page is
				// empty or failed.
				listView_users.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW://刷新
				// A fresh search only redraws; an empty or failed result shows no toast here.
				usersListViewAdapter.notifyDataSetChanged();
				break;
			
			default:
				break;
			}
        }
    }
	
    /**
     * 信息列表
     */
	public class Chatfriends_find_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		public Chatfriends_find_HttpResponseHandler() {
			init();
		}
		private void init() {
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:"+data);
					Message msg = new Message();
					new Gson();
					Type type = new TypeToken<ArrayList<UserInfo>>() {}.getType();
					ArrayList<UserInfo> userInfos_crt = null;
					// pageInfo_crt is handed to the parser, and its page and total count are read
					// afterwards.
					PageInfo pageInfo_crt = new PageInfo();
					try {
						userInfos_crt = (ArrayList<UserInfo>) DataUtil.getInstance().getArrayPageInfo(data, "data",type, "paging", pageInfo_crt);
					} catch (Exception e) {
						// A parse failure leaves userInfos_crt null, so it is reported with
						// arg1 = 2.
						e.printStackTrace();
						msg.arg1 = 2;
					}
					// On a non-empty page, pageInfo takes the returned page number and total, and
					// the rows are appended, whether or not this was a pull.
					if(userInfos_crt != null && userInfos_crt.size() > 0){
						if(ifBottomAdd){
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							userInfos.addAll(userInfos_crt);
						}else{
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							userInfos.addAll(userInfos_crt);
						}
					}else if(msg.arg1 != 2){
						//无数据
						msg.arg1 = 1;
					}
					// ifBottomAdd chooses the message, which decides whether a toast appears and
					// whether onRefreshComplete is called.
					if(ifBottomAdd){
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					}else{
						msg.what = RootHandler.UPDATE_LISTVIEW;
					}
					UsersFriendAddFinalActivity.this.handler.sendMessage(msg);
					return false;
				}
			});
		}
	}

	/**
	 * 发送文字
	 */
	public class Chatsendtext_text_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Chatsendtext_text_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		private void init() {
			setProgressDialogFragment(UsersFriendAddFinalActivity.this.progressDialogFragment);
			setIfReturnAllData(true);//返回所有的ResultInfo数据
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:"+resultInfo);
					// Only a status code of 0 counts as success; any other code or a missing
					// status does nothing.
					if(resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0){
						// The server's message is shown only when it is non-empty.
						if(resultInfo.getStatus().getMsg() != null && !"".equals(resultInfo.getStatus().getMsg())){
							Toast.makeText(UsersFriendAddFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
						}
						
						Message msg = new Message();
						msg.what = RootHandler.CHATSENDTEXT_TEXT_SUCCESS;
						UsersFriendAddFinalActivity.this.handler.sendMessage(msg);
					}
					return false;
				}
			});
		}
	}
	
}
