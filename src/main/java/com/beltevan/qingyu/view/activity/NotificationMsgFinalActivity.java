/*
 * Shows the messages of one message session, taken from the launching intent, in a pull-to-refresh
 * list, and keeps that list updated from the local database and from broadcasts about newly
 * arrived messages. onCreate sets up the DAOs and the list, registers the broadcast receiver,
 * cancels this app's notifications and loads the newest page. Pulling down loads older pages, and
 * matching broadcast messages are added and re-sorted. All list refreshes go through RootHandler
 * messages. Leaving by back or by the left title button unregisters the receiver, saves the
 * session with its unread count set to zero and starts MainFinalActivity with that session.
 */
package com.beltevan.qingyu.view.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.NotificationListViewAdapter;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.talk.MsgComparator;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NotificationMsgFinalActivity extends BaseFinalActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	private DGBaseDaoImpl<Msg_session> msg_sessionBaseDao;
	private DGBaseDaoImpl<Msg.Msg_Voice> voiceBaseDao;
	private DGBaseDaoImpl<Msg> msgBaseDao;
	private UserInfoDaoImpl userInfoDao;
	private RootHandler handler;
	public static final int requestCode = 24;
	public static final int GET_IMG = 11;
	private Gson gson;
	private TitelCustom titelCustom;
	/**
	 * Holds the shown messages oldest first and is the same list the adapter reads, so it is
	 * changed in place and never replaced.
	 */
	private ArrayList<Msg> msgList;
	public SimpleDateFormat df2;
	/**
	 * The page value is the index of the last page loaded; -1 means none yet, and each load that
	 * finds new data (except bottom loads) raises it by one.
	 */
	private PageInfo pageInfo;
	private PullToRefreshListView pullToRefreshListView_msg;
	private ListView listView_msg;
	private SharedPreferences Chat_Share;
	private NotificationListViewAdapter notificationListViewAdapter;
	private NotificationMsgActivityReceiver notificationMsgActivityReceiver;
	
	public Msg_session msgSession;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_msg);
		this.gson = new Gson();
		this.msgList = new ArrayList<Msg>();
		df2 = new SimpleDateFormat(
				getString(R.string.dateformat43));
		this.pageInfo = new PageInfo();
		// The first load passes page + 1 = 0 as the row offset, so it reads the newest rows.
		pageInfo.setPage(-1);
		this.handler = new RootHandler();
		this.notificationMsgActivityReceiver = new NotificationMsgActivityReceiver();
		
		
		this.msg_sessionBaseDao = new DGBaseDaoImpl<Msg_session>(this,
				Msg_session.class);
		this.voiceBaseDao = new DGBaseDaoImpl<Msg.Msg_Voice>(this,
				Msg.Msg_Voice.class);
		this.msgBaseDao = new DGBaseDaoImpl<Msg>(this, Msg.class);
		this.userInfoDao = new UserInfoDaoImpl(this);
		
		Chat_Share = getSharedPreferences(
				"user_share",
				Context.MODE_PRIVATE);
		
		if(getIntent()!=null){
			// Many later methods read msgSession without checking for null, so this activity
			// depends on the intent carrying the session.
			msgSession=(Msg_session) getIntent().getSerializableExtra(Msg_session.class.getName());
		}
		
		
		initUI();

		// 注册广播监听消息到达
		IntentFilter intentFilter = new IntentFilter();
		// Must match the action used by the sender; NotificationMsgActivityReceiver checks the
		// same string.
		intentFilter.addAction("data_updeted_chat");
		mainApplication.lbm.registerReceiver(notificationMsgActivityReceiver,
				intentFilter);
		
		//关闭通知栏
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has shown, not only the ones for this
		// session.
		mNotificationManager.cancelAll();
		
		getDate_DB_talkList(false, false, pageInfo.getPage()+1, pageInfo.getCount());
	}

	private void initUI() {
		getWindow().getDecorView()
				.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());// 点击其它区域隐藏输入法
		
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);

		pullToRefreshListView_msg = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView_msg);
		initUI_pullToRefreshListView_msg();
	}

	private void initUI_pullToRefreshListView_msg() {
		mainApplication.logUtil.d("initUI_pullToRefreshListView_msg");
		
		// Emptied before the adapter is built so the list starts with no rows.
		if (msgList != null) {
			msgList.clear();
		}
		
		listView_msg = pullToRefreshListView_msg.getRefreshableView();
		listView_msg
				.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());// 点击其它区域隐藏输入法
		pullToRefreshListView_msg
				.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());// 点击其它区域隐藏输入法

		// Maps the stored text-size setting to a font size: the big string gives 20, small gives
		// 12, and middle or any other value keeps 16.
		String textsize = Chat_Share.getString(
				"chat_text_size",
				getString(R.string.middle));

		 // 小 12 中 16 大 20
		int size = 16;
		if (textsize.equals(getString(R.string.big)))
			size = 20;
		else if (textsize.equals(getString(R.string.middle)))
			size = 16;
		else if (textsize.equals(getString(R.string.small)))
			size = 12;
		notificationListViewAdapter = new NotificationListViewAdapter(this,
				msgList, size);
		mainApplication.logUtil.d("size：" + size);

		listView_msg.setAdapter(notificationListViewAdapter);
		pullToRefreshListView_msg.setOnRefreshListener(this);

	}

	private void updateUI_pullToRefreshListView_msg(final boolean selectedBottom) {
		notificationListViewAdapter.notifyDataSetChanged();
		if (selectedBottom) {
			// The 500 ms delay lets the list lay out the new rows before selecting the last one,
			// which is the newest because msgList is kept oldest first.
			listView_msg.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (msgList.size() > 0)
						listView_msg.setSelection(msgList.size() - 1);
				}
			}, 500);
		}
	}

	/**
	 * Every list update goes through this handler; arg1 == 1 in a message means the load found no
	 * new data.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_TOP:
				if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(NotificationMsgFinalActivity.this,
							getString(R.string.no_more_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else {

					updateUI_pullToRefreshListView_msg(false);
				}
				// Called in both branches so the pull-to-refresh indicator stops even when nothing
				// was added.
				pullToRefreshListView_msg.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				// 没有新数据
				if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(NotificationMsgFinalActivity.this,
							getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					updateUI_pullToRefreshListView_msg(false);
				}
				pullToRefreshListView_msg.onRefreshComplete();
				break;

			case UPDATE_LISTVIEW:
				if (msg.arg2 == 1) {
				}
				// Broadcast and first-load updates always scroll to the newest message.
				updateUI_pullToRefreshListView_msg(true);
				break;
			default:
				break;
			}
		}
	}

	private void updateDate_DB_notNew() {
		// Matches only by cm_obj_type and the current user, so the id of the first matching row is
		// reused for the update.
		List<Msg_session> msgSessionList = msg_sessionBaseDao
				.find(new String[] { "id" },
						" cm_obj_type = ? and uid_current = ? ",
						new String[] {msgSession.getCm_obj_type() + "",
								mainApplication.getUserInfo().getUid() + "" },
						null, null, null, null);

		boolean isExists_in_t_msg_session = false;

		if (msgSessionList != null && msgSessionList.size() > 0) {
			isExists_in_t_msg_session = true;
		}

		// Reset before either branch, so the stored session (and the one handed to
		// MainFinalActivity) always has an unread count of zero.
		msgSession.setUnread_count(0);
		if (isExists_in_t_msg_session) {
			msgSession.setId(msgSessionList.get(0).getId());
			msg_sessionBaseDao.update(msgSession);

		} else {
			// insert returns the new row id, which is stored so later updates target this row.
			msgSession
					.setId((int) msg_sessionBaseDao.insert(msgSession));
		}
	}

	/**
	 * 同步数据库中的信息
	 */
	private void getDate_DB_talkList(boolean addTop, boolean addBottom,
			int index_begin, int count) {
		MsgDaoImpl msgDao = new MsgDaoImpl(this);
		List<Map<String, String>> msgMaps = null;
		try {
			// Only sessions of type 3 are queried; for any other type, or if the query throws,
			// msgMaps stays null and the load counts as finding no new data.
			switch (msgSession.getCm_obj_type()) {
			case 3:
				// Rows come newest first, so index_begin is a row offset; the left join gives null
				// user columns when t_userInfo has no matching uid.
				msgMaps = msgDao
						.query2MapList(
								"SELECT a.*,b.name,b.uid,b.head FROM t_msg a left join t_userInfo b on a.cm_user_id=b.uid where a.uid_current = ? and a.cm_obj_type = ?  ORDER BY a.cm_time desc  limit ? , ?",
								new String[] {
										mainApplication.getUserInfo().getUid() + "",
										msgSession.getCm_obj_type() + "",
										index_begin + "", count + "" });
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isNewData = false;// 判断是否有新数据
		if (msgMaps != null && msgMaps.size() > 0) {
			mainApplication.logUtil.d("msgMaps.size():" + msgMaps.size());

			if (addTop) {

				List<Msg> msgs_top = new ArrayList<Msg>();
				// Walks the page from oldest to newest and keeps only rows older than the current
				// first message. For example, with the first shown time 1000 and page times 900
				// then 800, it adds 800 then 900, and the prepended block stays in ascending
				// order.
				for (int i = msgMaps.size() - 1; i >= 0; i--) {
					if (msgList.isEmpty() || msgList.get(0).getCm_time() > Long.valueOf(msgMaps
							.get(i).get("cm_time"))) {
						msgs_top.add(getMsg_DBtoShow(msgMaps.get(i)));
					}
				}

				if (msgs_top.size() > 0) {
					msgList.addAll(0, msgs_top);
					isNewData = true;
				}

			} else if (addBottom) {
				if (msgList.size() > 0) {
					// 整个判断步骤是为了对照是否有新数据
					for (int i = msgMaps.size() - 1; i >= 0; i--) {
						// The comparison uses the current last element, so each added row becomes
						// the bar the next, newer row must pass.
						if (msgList.get(msgList.size() - 1).getCm_time() < Long
								.valueOf(msgMaps.get(i).get("cm_time"))) {
							msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
							isNewData = true;
						}
					}
				} else {
					for (int i = msgMaps.size() - 1; i >= 0; i--) {
						msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
					}
					isNewData = true;
				}

			} else if (pageInfo.getPage() == -1 && msgList.size() > 0) {
				for (int i = msgMaps.size() - 1; i >= 0; i--) {
					if (msgList.get(msgList.size() - 1).getCm_time() < Long
							.valueOf(msgMaps.get(i).get("cm_time"))) {
						msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
						isNewData = true;
					}
				}

			} else {
				// Fresh load into an empty list: the whole page is appended, reversed into
				// ascending order.
				for (int i = msgMaps.size() - 1; i >= 0; i--) {
					msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
				}
				isNewData = true;
			}

		}

		Message message = new Message();
		if (isNewData) {
			// Bottom loads fetch newer rows and do not move the paging offset for older pages.
			if (!addBottom)
				pageInfo.setPage(pageInfo.getPage() + 1);
		} else {// 没有新的消息
			message.arg1 = 1;
		}
		// The message type is chosen by load mode; RootHandler uses it to decide where the toast
		// appears and whether to scroll to the end.
		if (addTop) {
			message.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
		} else if (addBottom) {
			message.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
		} else {
			message.what = RootHandler.UPDATE_LISTVIEW;
		}
		handler.sendMessage(message);
	}

	/**
	 * 从数据库中获取消息数据，适配聊天界面
	 */
	private Msg getMsg_DBtoShow(Map<String, String> map) {
		// getBean fills a Msg from the column map; when it returns null, an empty Msg is used so
		// the row is still shown.
		Msg msg = DataUtil.getInstance().getBean(map, Msg.class);
		if (msg == null) {
			msg = new Msg();
		}

		// The uid column is null when the join found no user row; then no UserInfo is attached.
		if (map.get("uid") != null) {
			UserInfo userInfo = new UserInfo();
			userInfo.setUid(Long.parseLong(map.get("uid")));
			userInfo.setName(map.get("name"));
			userInfo.setHead(map.get("head"));
			msg.setUserInfo(userInfo);
		}

		return msg;
	}

	/**
	 * msg适配界面显示
	 */
	private Msg getMsg_msgtoShow(Msg msg) {
		// Decodes the JSON body in cm_msg by message type, changes the given msg in place and
		// returns it; for other types, or on a parse error, it comes back with whatever was set
		// before.
		Gson gson = new Gson();
		// 通过消息的类型封装信息到自定义消息类中
		try {
			switch (msg.getCm_msg_type()) {
			case 20:// 图片
				Msg.Msg_Img img_msg = gson.fromJson(msg.getCm_msg(),
						Msg.Msg_Img.class);
				msg.setMsgImg(img_msg);
				break;
			case 21:// 语音
				Msg.Msg_Voice voice_msg = gson.fromJson(msg.getCm_msg(),
						Msg.Msg_Voice.class);
				msg.setMsgVoice(voice_msg);

				// 查询当前的音频状态
				try {
					// Copies the stored current source of the voice file from t_voice, matched by
					// src, into the new voice message; a failed lookup is only logged.
					List<Msg.Msg_Voice> voice_msgArrayList = voiceBaseDao
							.rawQuery("select * from t_voice where src = ? ",
									new String[] { voice_msg.getSrc() });
					if (voice_msgArrayList != null
							&& voice_msgArrayList.size() > 0) {
						voice_msg.setCurrSrc(voice_msgArrayList.get(0)
								.getCurrSrc());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msg;
	}

	public class NotificationMsgActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mainApplication.logUtil
					.d("NotificationMsgActivityReceiver onReceive intent.getAction():"
							+ intent.getAction());

			if (intent.getAction()
					.equals("data_updeted_chat")) {
				@SuppressWarnings("unchecked")
				ArrayList<Msg> msgArrayList = (ArrayList<Msg>) intent
						.getSerializableExtra("data");

				if (msgArrayList == null || msgArrayList.size() <= 0) {
					return;
				}

				boolean isHasNewData = false;// 是否是本界面需要的新聊天信息

				for (int i = 0; i < msgArrayList.size(); i++) {
					Msg msg_crt = msgArrayList.get(i);

					// Only messages from the session's target are taken.
					if (msgSession.getTargetid() != msg_crt.getCm_user_id()) {
						continue;
					}

					// Attaches the stored name, uid and head of the sender when t_userInfo has a
					// row for them.
					List<UserInfo> userInfo = userInfoDao
							.rawQuery("select name,uid,head from t_userInfo where uid = ? ",
									new String[] { msg_crt.getCm_user_id() + "" });
					if (userInfo != null && userInfo.size() > 0) {
						msg_crt.setUserInfo(userInfo.get(0));
					}

					// 通过消息的类型封装信息到自定义消息类中
					getMsg_msgtoShow(msg_crt);

					msgList.add(msg_crt);
					isHasNewData = true;
				}

				if (isHasNewData) {
					// Re-sorted with MsgComparator because messages from a broadcast are appended
					// after messages already loaded from the database.
					Collections.sort(msgList, new MsgComparator());

					Message message;
					message = new Message();
					message.what = RootHandler.UPDATE_LISTVIEW;
					handler.sendMessage(message);
				}

				// The sender can ask for notifications to be removed while this screen is open.
				boolean cancelNotification = intent.getBooleanExtra(
						"cancelNotification", false);
				if (cancelNotification) {
					// 关闭通知栏
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancelAll();
				}
			}

		}
	}

	/**
	 * 接口监听
	 * 
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// With no user info, or a uid of -1, nothing is loaded; the ADD_TOP message has arg1 0, so
		// the handler only refreshes the list and stops the indicator without a toast.
		if (msgSession.getUserInfo() == null
				|| msgSession.getUserInfo().getUid() == -1) {
			Message msg = new Message();
			msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
			handler.sendMessage(msg);
		} else {
			// The offset skips every page already loaded: if count is 20 and page is 0, rows 20 to
			// 39 of the newest-first order are read, which are older than those shown.
			getDate_DB_talkList(true, false, (pageInfo.getPage() + 1) * pageInfo.getCount(),
					pageInfo.getCount());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver so no broadcast reaches this activity after it is destroyed.
		mainApplication.lbm
				.unregisterReceiver(notificationMsgActivityReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// 注销广播监听消息到达
		mainApplication.lbm
				.unregisterReceiver(notificationMsgActivityReceiver);
		
		// Saved before the bundle is built so MainFinalActivity receives the session with its
		// unread count at zero.
		updateDate_DB_notNew();

		Bundle bundle = new Bundle();
		bundle.putSerializable(Msg_session.class.getName(), msgSession);
		mainApplication.startActivity(NotificationMsgFinalActivity.this,
				MainFinalActivity.class, -1, true, bundle);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Does the same as onBackPressed, but without calling super.onBackPressed.
		case R.id.img_title_left:
			// 注销广播监听消息到达
			mainApplication.lbm
					.unregisterReceiver(notificationMsgActivityReceiver);
			
			updateDate_DB_notNew();
			
			Bundle bundle = new Bundle();
			bundle.putSerializable(Msg_session.class.getName(), msgSession);
			mainApplication.startActivity(NotificationMsgFinalActivity.this,
					MainFinalActivity.class, -1, true, bundle);
			break;
		}
	}
}
