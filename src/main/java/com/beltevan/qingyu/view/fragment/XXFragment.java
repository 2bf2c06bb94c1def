/*
 * Shows the current user's message sessions in a list, read from the local database with each
 * session row joined to its user or group row. onCreateView reloads the list and registers a local
 * broadcast receiver that merges pushed session updates, and onDestroyView unregisters it. Every
 * change goes into the shared msg_sessions list, which the adapter wraps. A Message to RootHandler
 * then recomputes the unread badge and refreshes the adapter. Tapping a row opens a chat or
 * notification screen for a result, and the session it returns replaces the matching entry by id.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.talk.MsgSessionsComparator;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.NotificationMsgFinalActivity;
import com.beltevan.qingyu.view.drawer.MsgsListViewSwipeAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;

/**
 * 消息
 */
@SuppressLint("ValidFragment")
public class XXFragment extends Fragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	// [数据]
	private PageInfo pageInfo;

	// [控件]
	private MainFinalActivity mainActivity;

	private MsgsListViewSwipeAdapter usersListViewAdapter;
	/**
	 * Same list object the adapter was built with, so it must be changed in place (set, add,
	 * clear, sort) and never reassigned, or the adapter would keep showing the old list.
	 */
	public ArrayList<Msg_session> msg_sessions;

	private Activity_ChatBroadcastReceiver activity_chatBroadcastReceiver;

	private View viewRoot;
	private PullToRefreshListView pullToRefreshListView_msgs;
	private ListView listView_msgs;

	/**
	 * Created in onCreate without a Looper, so it binds to the calling thread's looper and adapter
	 * updates run after the current callback returns.
	 */
	public RootHandler handler;

	/**
	 * Chooses between a LIMIT query that merges into the list and a full query that replaces the
	 * list.
	 */
	private boolean isPaging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainApplication.getInstance().logUtil.d("onCreateView");

		if (handler == null) {
			handler = new RootHandler();
		}
		if (activity_chatBroadcastReceiver == null) {
			activity_chatBroadcastReceiver = new Activity_ChatBroadcastReceiver();
		}

		if (msg_sessions == null) {
			msg_sessions = new ArrayList<Msg_session>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity = (MainFinalActivity) getActivity();
		mainActivity.mainApplication.logUtil.d("onCreateView");
		// The inflated view is kept across view recreations, so injection, listeners and the
		// adapter are set up only once.
		if (viewRoot == null) {
			viewRoot = inflater.inflate(R.layout.fragment_xx, container, false);
			FinalActivity.initInjectedView(this, viewRoot);
			initUI();
		}
		// The reused adapter still holds the old rows, so the list is emptied before the reload.
		msg_sessions.clear();
		pageInfo = new PageInfo();
		// Page -1 makes the first query start at index 0, because the call passes page + 1.
		pageInfo.setPage(-1);
		getDate_DB_talkList(false, false, pageInfo.getPage() + 1, pageInfo.getCount());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("data_updeted_chat");
		// Registered on every onCreateView and paired with the unregister in onDestroyView, so the
		// receiver is active only while the view exists.
		mainActivity.mainApplication.lbm.registerReceiver(
				activity_chatBroadcastReceiver, intentFilter);
		return viewRoot;
	}

	@Override
	public void onDestroyView() {
		mainActivity.mainApplication.lbm.unregisterReceiver(activity_chatBroadcastReceiver);
		super.onDestroyView();
	}

	private void initUI() {
		View xx_listView = viewRoot.findViewById(R.id.listView_msgs);
		if (xx_listView instanceof PullToRefreshListView) {
			pullToRefreshListView_msgs = (PullToRefreshListView) xx_listView;
			// 刷新监听
			pullToRefreshListView_msgs.setOnRefreshListener(this);
			listView_msgs = pullToRefreshListView_msgs.getRefreshableView();
		} else if (xx_listView instanceof ListView) {
			listView_msgs = (ListView) xx_listView;
		}
		initUI_pullToRefreshListView_msgs();
	}

	private void initUI_pullToRefreshListView_msgs() {
		usersListViewAdapter = new MsgsListViewSwipeAdapter(mainActivity,
				msg_sessions);
		listView_msgs.setAdapter(usersListViewAdapter);
		usersListViewAdapter
				.setOnItemMsgClick(new MsgsListViewSwipeAdapter.OnItemMsgClick() {

					@Override
					public void onClick(int position) {
						Bundle bundle = new Bundle();
						// position indexes msg_sessions directly, which works because the adapter
						// wraps this same list.
						Msg_session msg_session = msg_sessions.get(position);
						bundle.putSerializable(Msg_session.class.getName(), msg_session);
						// The bundle holds this same object, so clearing the head bitmaps here
						// also drops them from what is passed to the started activity.
						if (msg_session.getUserInfo() != null) {
							msg_session.getUserInfo().setBitmap_head(null);
						}
						if (msg_session.getGroup() != null) {
							msg_session.getGroup().setBitmap_head(null);
							msg_session.getGroup().setBitmap_cg_head(null);
						}

						// 透传消息界面
						if (msg_session.getCm_obj_type() == 3) {
							mainActivity.mainApplication.logUtil.d("msg_session.getTargetid()" + msg_session.getTargetid());
							mainActivity.mainApplication.startActivityForResult(
									XXFragment.this,
									NotificationMsgFinalActivity.class,
									Activity.RESULT_OK,
									NotificationMsgFinalActivity.requestCode, bundle);
						} else {
							mainActivity.mainApplication.logUtil.d("msg_session.getTargetid()" + msg_session.getTargetid());
							mainActivity.mainApplication.startActivityForResult(
									XXFragment.this, TalkActivity.class,
									Activity.RESULT_OK,
									TalkActivity.requestCode, bundle);
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. The returned session replaces the entry with the same id at
		// the same position, and if no entry matches, the result is ignored.
		if (resultCode == Activity.RESULT_OK) {
			Msg_session msg_session = (Msg_session) data
					.getSerializableExtra(Msg_session.class.getName());
			switch (requestCode) {
			case TalkActivity.requestCode:
				if (msg_session != null) {
					for (int i = 0; i < msg_sessions.size(); i++) {
						if (msg_session.getId() == msg_sessions.get(i).getId()) {
							msg_sessions.set(i, msg_session);
							Message message = new Message();
							message.what = RootHandler.UPDATE_LISTVIEW;
							handler.sendMessage(message);
							break;
						}
					}
				}
				break;

			case NotificationMsgFinalActivity.requestCode:
				if (msg_session != null) {
					for (int i = 0; i < msg_sessions.size(); i++) {
						if (msg_session.getId() == msg_sessions.get(i).getId()) {
							msg_sessions.set(i, msg_session);
							Message message = new Message();
							message.what = RootHandler.UPDATE_LISTVIEW;
							handler.sendMessage(message);
							break;
						}
					}
				}
				break;
			default:
				break;
			}

		}

	}

	public class Activity_ChatBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mainActivity.mainApplication.logUtil.d(
					"Activity_ChatBroadcastReceiver onReceive intent.getAction():" + intent.getAction());
			// For each incoming session, an entry with the same id is replaced and a new one is
			// inserted at the top. The whole list is then re-sorted. For example, [A1, B2] with
			// incoming [B2', C3] becomes [C3, A1, B2'] before sorting.
			if (intent.getAction().equals("data_updeted_chat")) {
				ArrayList<Msg_session> msgSessionArrayList = (ArrayList<Msg_session>) intent
						.getSerializableExtra("data2");
				if (msgSessionArrayList != null
						&& msgSessionArrayList.size() > 0) {
					for (int i = 0; i < msgSessionArrayList.size(); i++) {
						Msg_session msgSession_new = msgSessionArrayList.get(i);
						
						boolean isExist = false;
						for (int j = 0; j < msg_sessions.size(); j++) {
							if (msg_sessions.get(j).getId() == msgSession_new
									.getId()) {
								isExist = true;
								msg_sessions.set(j, msgSession_new);
								break;
							}
						}
						if (!isExist) {
							msg_sessions.add(0, msgSession_new);
						}
					}
					Collections.sort(msg_sessions, new MsgSessionsComparator());
					Message message = new Message();
					message.what = RootHandler.UPDATE_LISTVIEW;
					handler.sendMessage(message);

					// An extra of true clears every notification of this app, not just those for
					// the merged sessions.
					if (intent.getBooleanExtra("cancelNotification", false)) {
						NotificationManager mNotificationManager = (NotificationManager) mainActivity
								.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancelAll();
					}

				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		// Reads the id and does nothing with it, so clicks have no effect.
		v.getId();
	}

	/**
	 * 下拉刷新
	 * */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// With isPaging false this reloads the whole list, and the result is reported as an
		// add-top refresh.
		getDate_DB_talkList(true, false, 0, pageInfo.getCount());
	}

	/**
	 * 上拉刷新
	 * */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getDate_DB_talkList(false, true, pageInfo.getPage() + 1, pageInfo.getCount());
	}

	/**
	 * Runs the query and merges the rows into msg_sessions, then reports through the handler. arg1
	 * = 1 means nothing new, which the handler shows as a toast.
	 */
	private void getDate_DB_talkList(boolean addTop, boolean addBottom, int index_begin, int count) {
		DGBaseDaoImpl<Msg_session> dgBaseDaoImpl = new DGBaseDaoImpl<Msg_session>(mainActivity, Msg_session.class);
		List<Map<String, String>> list_tmp = null;
		try {
			mainActivity.mainApplication.logUtil.d("mainActivity.mainApplication.getUserInfo().getUid():"
					+ mainActivity.mainApplication.getUserInfo().getUid());
			// index_begin and count are placed into SQLite's "LIMIT offset,count" as they are.
			// Rows are newest first, with ties ordered by more unread messages first.
			if (isPaging) {
				list_tmp = dgBaseDaoImpl
						.query2MapList(
								"select a.*,b.name,b.uid,b.head,c.cg_id,c.cg_name,c.name c_name,c.cg_head,c.head c_head from t_msg_session a left join t_userInfo b on ( a.targetID=b.uid and a.cm_obj_type in( 1 , 3 ))  left join t_group c on ( a.targetID=c.cg_id and a.cm_obj_type = 2) where a.uid_current = ? order by a.time_msg_last desc , a.unread_count desc limit "
										+ index_begin + "," + count + " ",
								new String[] { mainActivity.mainApplication.getUserInfo().getUid() + "" });
			} else {
				list_tmp = dgBaseDaoImpl
						.query2MapList(
								"select a.*,b.name,b.uid,b.head,c.cg_id,c.cg_name,c.name c_name,c.cg_head,c.head c_head from t_msg_session a left join t_userInfo b on ( a.targetID=b.uid and a.cm_obj_type in( 1 , 3 )) left join t_group c on ( a.targetID=c.cg_id and a.cm_obj_type = 2) where a.uid_current = ?  order by time_msg_last desc , unread_count desc ",
								new String[] { mainActivity.mainApplication.getUserInfo().getUid() + "" });
			}
		} catch (Exception e) {
			// A failed query leaves list_tmp null, which is handled below as "no new data".
			e.printStackTrace();
		}

		boolean isNewData = false;
		Message message = new Message();
		if (isPaging) {
			if (list_tmp != null && list_tmp.size() > 0) {
				if (addTop) {
					// Walking from the oldest row to the newest and inserting each one that is
					// newer than the current top keeps the newest on top. For example, with top
					// time 100 and rows [300, 200, 50], 50 is skipped, then 200 is inserted, then
					// 300 is inserted above it.
					for (int i = list_tmp.size() - 1; i >= 0; i--) {
						if (msg_sessions.get(0).getTime_msg_last() < Long
								.parseLong(list_tmp.get(i).get("time_msg_last"))) {
							isNewData = true;
							msg_sessions.add(0, getMsg_DBtoShow(list_tmp.get(i)));
						}
					}
				} else {
					// The page advances only when a non-empty page was appended.
					pageInfo.setPage(pageInfo.getPage() + 1);
					for (int i = 0; i < list_tmp.size(); i++) {
						msg_sessions.add(getMsg_DBtoShow(list_tmp.get(i)));
					}
					isNewData = true;
				}
			}
		} else {
			// Any non-null result replaces the list, even an empty one, and it still counts as new
			// data.
			if (list_tmp != null) {
				msg_sessions.clear();
				for (int i = 0; i < list_tmp.size(); i++) {
					msg_sessions.add(getMsg_DBtoShow(list_tmp.get(i)));
				}
				isNewData = true;
			}
		}
		if (addTop) {
			message.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
		} else if (addBottom) {
			message.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
		} else {
			message.what = RootHandler.UPDATE_LISTVIEW;
		}

		if (!isNewData) {
			message.arg1 = 1;
		}
		handler.sendMessage(message);

	}

	/**
	 * Turns one joined row into a Msg_session. DataUtil fills the session's own columns, and the
	 * joined user or group fields are attached by hand.
	 */
	private Msg_session getMsg_DBtoShow(Map<String, String> json_tmp) {
		Msg_session msg_session = DataUtil.getInstance().getBean(json_tmp, Msg_session.class);
		// Falls back to an empty session so the joins below still attach.
		if (msg_session == null) {
			msg_session = new Msg_session();
		}

		// uid is present only when the left join matched a user. A non-numeric value would make
		// Long.parseLong throw.
		if (json_tmp.get("uid") != null) {
			UserInfo userInfo = new UserInfo();
			userInfo.setUid(Long.parseLong(json_tmp.get("uid")));
			userInfo.setName(json_tmp.get("name"));
			userInfo.setHead(json_tmp.get("head"));
			msg_session.setUserInfo(userInfo);
		}

		if (json_tmp.get("cg_id") != null) {
			Group group = new Group();
			group.setCg_id(Long.parseLong(json_tmp.get("cg_id")));
			// The group's name and head are read from the c_name and c_head aliases, because the
			// plain name and head columns belong to the joined user.
			group.setName(json_tmp.get("c_name"));
			group.setHead(json_tmp.get("c_head"));
			group.setCg_name(json_tmp.get("cg_name"));
			group.setCg_head(json_tmp.get("cg_head"));
			msg_session.setGroup(group);
		}

		return msg_session;
	}

	/**
	 * Handles list refresh messages on the thread that created it. The what codes tell whether a
	 * pull refresh must also be finished.
	 */
	public class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int UPDATE_LISTVIEW_ITEM = 4;

		public RootHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			mainActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			// The unread badge is recomputed from every session on each message, whatever its
			// code.
			int total_unread = 0;
			for (int i = 0; i < msg_sessions.size(); i++) {
				total_unread += msg_sessions.get(i).getUnread_count();
			}
			ViewUtil.textview_showNum(mainActivity.tv_unreadCount, total_unread, true);
			// Code 4 has no case and falls to default, so it only updates the badge.
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_TOP:
				if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(mainActivity,
							getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					usersListViewAdapter.notifyDataSetChanged();
				}
				// Called in both branches so the pull indicator stops, even when only the toast is
				// shown.
				pullToRefreshListView_msgs.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(mainActivity,
							getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					usersListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_msgs.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW:
				// A plain update shows no toast and leaves the pull indicator alone.
				if (msg.arg1 != 1) {
					usersListViewAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

}
