/*
 * Shows the current user's block list in a swipe-menu list and lets any row be released with a
 * swipe action. onCreate builds the views and at once requests api/darker/lists. The list handler
 * parses the reply into the shared userInfos list, which is the same list the adapter was built
 * with. A swipe on a row sends api/darker/delete with that row's uid, and on a success code the
 * delete handler removes the matching entry. Neither handler touches the adapter directly: both
 * post UPDATE_LISTVIEW to RootHandler, created in onCreate, which calls notifyDataSetChanged.
 */
package com.beltevan.qingyu.view.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.UsersHMDListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.friendadd.InviteFriendsFinalActivity;
import com.beltevan.qingyu.pojo.ResultInfo;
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

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class UsersHMDActivity extends BaseFinalActivity implements View.OnClickListener {

	private TitelCustom titelCustom;
	// 用户显示列表
	private SwipeMenuListView listView_users;

	private UsersHMDListViewAdapter usersListViewAdapter;

	private MainApplication mainApplication;

	private RootHandler handler;

	/**
	 * Backing list shared by the adapter and both response handlers. It must exist before initUI,
	 * because the adapter is built on this same instance, and later changes only appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<UserInfo> userInfos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_hmd_manege);

		mainApplication = MainApplication.getInstance();
		// Handler() binds to the looper of the thread running onCreate, which is the main thread,
		// so messages posted from the response callbacks are handled where the adapter may be
		// touched.
		if (handler == null) {
			handler = new RootHandler();
		}

		if (userInfos == null) {
			userInfos = new ArrayList<UserInfo>();
		}

		initUI();
		// progressDialogFragment comes from BaseFinalActivity and is only handed to APIUtil
		// through the ParamInfo list.
		getData_darker_lists(progressDialogFragment);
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
		case R.id.text_inviteFriends:
			mainApplication.startActivity(UsersHMDActivity.this,
					InviteFriendsFinalActivity.class, -1, false, null);
			break;
		default:
			break;
		}
	}

	private void initUI() {

		ViewUtil.OnTouchListener_softInput_hide onTouchListener_softInput_hide = new ViewUtil.OnTouchListener_softInput_hide();
		getWindow().getDecorView().setOnTouchListener(
				onTouchListener_softInput_hide);

		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		listView_users = (SwipeMenuListView) findViewById(R.id.listView_users);

		titelCustom.img_title_left.setOnClickListener(UsersHMDActivity.this);

		initUI_listView_users();
	}

	private void initUI_listView_users() {

		usersListViewAdapter = new UsersHMDListViewAdapter(UsersHMDActivity.this, userInfos);
		listView_users.setAdapter(usersListViewAdapter);
		listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Bundle bundle = new Bundle();
				// id, cast to int, is the index into userInfos. The uid goes into the bundle under
				// "uid" and the whole UserInfo under its class name.
				bundle.putLong("uid", userInfos.get((int) id).getUid());
				if (null != userInfos.get((int) id)) {
					// The head bitmap is cleared on the shared list entry itself, before that
					// object is put into the bundle as Serializable.
					userInfos.get((int) id).setBitmap_head(null);
					bundle.putSerializable(UserInfo.class.getName(), (Serializable) userInfos.get((int) id));
				}
				mainApplication.logUtil.d("userInfos.get((int)id).getUid()" + userInfos.get((int)id).getUid());
				mainApplication.startActivity(UsersHMDActivity.this, UserInfoFinalActivity.class, -1, false, bundle);
			}

		});

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// Each row gets exactly one menu item, so the click listener below only sees index
				// 0. It is a 90dp-wide red button titled with R.string.relieve.
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				deleteItem.setWidth(SystemUtil.dip2px(UsersHMDActivity.this, 90));
				deleteItem.setTitle(getString(R.string.relieve));
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);

			}
		};
		listView_users.setMenuCreator(creator);
		listView_users
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public void onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						switch (index) {
						case 0:
							// delete
							mainApplication.logUtil.d("index:" + index);
							// position indexes userInfos directly, and that row's uid becomes
							// darkerid both in the request and in the ParamInfo list.
							getData_darker_delete(progressDialogFragment, userInfos.get(position).getUid());
							break;
						}
					}
				});
	}

	/**
	 * The ParamInfo named darkerid has the same name as the handler's darkerid field, and the
	 * response callback only prunes the list when that field is not -1.
	 */
	private void getData_darker_delete(ProgressDialogFragment progressDialogFragment, long darkerid) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(UsersHMDActivity.this));
		params.put("darkerid", darkerid);

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo("darkerid",  darkerid);
		lstParamInfo.add(paramInfo2);

		APIUtil.request(UsersHMDActivity.this, 2, "api/darker/delete", params, Darker_delete_HttpResponseHandler.class, lstParamInfo);
	}

	public class Darker_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		/**
		 * -1 marks the field as unset. While it stays -1, a successful reply still shows the toast
		 * but removes no row.
		 */
		private long darkerid = -1;
		
		public Darker_delete_HttpResponseHandler() {
			super();
			init();
		}

		public long getDarkerid() {
			return darkerid;
		}

		public void setDarkerid(long darkerid) {
			this.darkerid = darkerid;
		}

		private void init() {
			// Only this handler sets this flag, and it overrides the ResultInfo form of
			// onCallbackSuccess, whereas the list handler overrides the String form.
			setIfReturnAllData(true);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {

					Message message = new Message();

					// Only status code 0 counts as success. A null result, a null status or any
					// other code gives no toast and no list change.
					if (null != resultInfo && null != resultInfo.getStatus()
							&& resultInfo.getStatus().getCode() == 0) {
						String showMsg = "";
						if (null != resultInfo.getStatus().getMsg()) {
							showMsg = resultInfo.getStatus().getMsg();
						} else {
							// Without a server message, the toast text is R.string.relieve
							// followed by R.string.app_succeed.
							showMsg = getString(R.string.relieve) + getString(R.string.app_succeed);
						}
						Toast toast = Toast.makeText(UsersHMDActivity.this, showMsg,
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						
						if (darkerid != -1) {
							// Removes only the first row whose uid equals darkerid and then stops.
							// The update message is sent only when a row was removed, so when
							// nothing matches there is no redraw.
							for (int i = 0; i < userInfos.size(); i++) {
								if (darkerid == userInfos.get(i).getUid()) {
									userInfos.remove(i);

									message.what = RootHandler.UPDATE_LISTVIEW;
									handler.sendMessage(message);
									break;
								}
							}
						}
					}

					return false;
				}
			});
		}
	}

	private void getData_darker_lists(ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(UsersHMDActivity.this));

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo);

		APIUtil.request(UsersHMDActivity.this, 2, "api/darker/lists", params, Darker_lists_HttpResponseHandler.class, lstParamInfo);
	}

	public class Darker_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		public Darker_lists_HttpResponseHandler() {
			super();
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
					try {
						// A parse failure is printed and leaves userInfos_crt null, so a bad or
						// empty reply changes nothing and sends no message.
						userInfos_crt = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (null != userInfos_crt && userInfos_crt.size() > 0) {
						// Rows are appended rather than replacing existing ones. This request only
						// runs from onCreate, so the list starts empty.
						userInfos.addAll(userInfos_crt);

						msg.what = RootHandler.UPDATE_LISTVIEW;
						handler.sendMessage(msg);
					}

					return false;
				}
			});
		}
	}

	/**
	 * Runs on the main looper. Only UPDATE_LISTVIEW (3) triggers a redraw; any other what value is
	 * only logged.
	 */
	private class RootHandler extends Handler {
		public static final int CHATSENDTEXT_TEXT_SUCCESS = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

			switch (msg.what) {
			case UPDATE_LISTVIEW:
				usersListViewAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}
}
