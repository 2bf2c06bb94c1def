/*
 * Lists users who visited the current user, loading them page by page from api/uservist/lists into
 * a pull-to-refresh list. onCreate requests the first page, and each pull calls onRefresh, which
 * requests the next page with ifBottomAdd set. The response handler parses the rows and the paging
 * data, appends the rows to userInfos, copies page and total count into pageInfo, and posts a
 * message with an arg1 status to UsersActivityHandler. That handler runs on the main looper and
 * either redraws the adapter or toasts a failure or no-more-data notice, then ends the pull
 * animation.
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
import com.beltevan.qingyu.adapter.UsersListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class UsersVisitMeActivity extends BaseFinalActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	private TitelCustom titelCustom;
	private PullToRefreshListView listView_users;
	private UsersListViewAdapter usersListViewAdapter;

	private MainApplication mainApplication;

	private UsersActivityHandler handler;

	private ArrayList<UserInfo> userInfos;// 存放发现到的用户和这些用户的信息

	/**
	 * Paging state. page is the last page received, so each request asks for page + 1, and it only
	 * advances when a non-empty page arrives.
	 */
	private PageInfo pageInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_visitme);

		mainApplication = MainApplication.getInstance();
		if (handler == null) {
			handler = new UsersActivityHandler();
		}

		// Must exist before initUI, since the adapter is built on this same list object.
		if (userInfos == null) {
			userInfos = new ArrayList<UserInfo>();
		}
		if (pageInfo == null) {
			pageInfo = new PageInfo();
		}

		initUI();
		getData_users(false, progressDialogFragment);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
		default:
			break;
		}
	}

	private void initUI() {

		// 点击Activity其他地方，隐藏软键盘
		ViewUtil.OnTouchListener_softInput_hide onTouchListener_softInput_hide = new ViewUtil.OnTouchListener_softInput_hide();
		getWindow().getDecorView().setOnTouchListener(
				onTouchListener_softInput_hide);

		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		listView_users = (PullToRefreshListView) findViewById(R.id.listView_users);

		titelCustom.img_title_left.setOnClickListener(this);

		initUI_listView_users();
	}

	private void initUI_listView_users() {

		usersListViewAdapter = new UsersListViewAdapter(this, userInfos);
		listView_users.setAdapter(usersListViewAdapter);
		listView_users.setOnRefreshListener(this);
		listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// id, cast to int, indexes userInfos. The head bitmap is cleared on the list entry
				// itself before that entry goes into the bundle as Serializable, next to its uid
				// under "uid".
				bundle.putLong("uid", userInfos.get((int) id).getUid());
				if (null != userInfos.get((int) id)) {
					userInfos.get((int) id).setBitmap_head(null);
					bundle.putSerializable(UserInfo.class.getName(), (Serializable) userInfos.get((int) id));
				}
				mainApplication.logUtil.d("userInfos.get((int)id).getUid()" + userInfos.get((int)id).getUid());
				mainApplication.startActivity(UsersVisitMeActivity.this, UserInfoFinalActivity.class, -1, false, bundle);
			}

		});
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Every pull requests the next page and appends to the list. No path clears userInfos or
		// resets pageInfo.
		getData_users(true, progressDialogFragment);
	}

	private void getData_users(boolean ifBottomAdd,
			ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(UsersVisitMeActivity.this));
		// Example: if getPage() returns 2, this asks for page 3. If page 3 comes back empty, page
		// stays 2 and the next pull asks for page 3 again.
		params.put("page", pageInfo.getPage() + 1);
		params.put("pagesize", pageInfo.getNumberofpage());

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo(
				"ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo(
				"progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo2);

		APIUtil.request(UsersVisitMeActivity.this, 2,
				"api/uservist/lists", params,
				Near_crowd_HttpResponseHandler.class, lstParamInfo);
	}

	public class Near_crowd_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Near_crowd_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);

					Message msg = new Message();
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<UserInfo>>() {
					}.getType();

					ArrayList<UserInfo> userInfos_crt = null;
					PageInfo pageInfo_crt = new PageInfo();
					try {
						// getArrayPageInfo fills pageInfo_crt as well as returning the rows. A
						// parse failure is caught, leaves the list null and sets arg1 = 2.
						userInfos_crt = (ArrayList<UserInfo>) DataUtil
								.getInstance().getArrayPageInfo(data, "data",
										type, "paging", pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}
					if (null != userInfos_crt && userInfos_crt.size() > 0) {
						// Both branches do the same thing: they take page and total count from the
						// reply and append the rows. A first load and a pull differ only in the
						// message code chosen below.
						if (ifBottomAdd) {
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());

							userInfos.addAll(userInfos_crt);
						} else {
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());

							userInfos.addAll(userInfos_crt);
						}
					} else if (msg.arg1 != 2) {
						// arg1 = 1 marks an empty page. Only the bottom-add branch of
						// the handler reacts to it.
						msg.arg1 = 1;
					}
					// The message is sent on every outcome, including a failure or an empty page,
					// so the handler can stop the refresh indicator.
					if (ifBottomAdd) {
						msg.what = UsersActivityHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					} else {
						msg.what = UsersActivityHandler.UPDATE_LISTVIEW;
					}
					handler.sendMessage(msg);

					return false;
				}
			});
		}
	}

	private class UsersActivityHandler extends Handler {
		public static final int AD_CURRENT_SUCCESS = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

			switch (msg.what) {
			// Only pull results end the refresh animation and show status toasts. arg1 2 means a
			// parse failure, 1 an empty page, and the default 0 means new rows to draw.
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				if (msg.arg1 == 2) {
					Toast toast = Toast.makeText(mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					usersListViewAdapter.notifyDataSetChanged();
				}
				listView_users.onRefreshComplete();
				break;
			// The first load ignores arg1, so a failed or empty first page quietly redraws the
			// unchanged list.
			case UPDATE_LISTVIEW:
				usersListViewAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
}
