/*
 * Shows a paged friend-circle feed in a pull-to-refresh list, with a header for the signed-in
 * user's name and avatar, and lets the user post replies to an entry. onCreate builds the header
 * and the adapter over the shared friendCircles list, then requests page pageInfo.page + 1 through
 * APIUtil. The response handler classes, passed to APIUtil by class, add to friendCircles and
 * pageInfo and then post a Message to UsersActivityHandler. That handler notifies the adapter,
 * shows any toasts and ends the refresh. Coming back from the add screen with RESULT_OK clears the
 * list and paging before reloading.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.UserNewsListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.FriendCircle;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 好友圈
 */
public class HYQFinalActivity extends BaseFinalActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	/**
	 * Receives the Messages posted by both response handlers, so adapter notifications and view
	 * changes after a request all go through it; it is created once in onCreate.
	 */
	private UsersActivityHandler									handler;
	/**
	 * Avatar display options: head_default while loading, for an empty URI and on failure, with
	 * memory and disk caching.
	 */
	private DisplayImageOptions										options;
	private MainApplication											mainApplication;

	/**
	 * -1 means the signed-in user's own feed; any other value read from the "uid" extra is sent as
	 * the "uid" request parameter and keeps updateUI from filling the header.
	 */
	private long													uid					= -1;

	/**
	 * The same list instance is handed to the adapter, so addAll in the response handler and
	 * clear() in onActivityResult change what the list shows; assigning a new list here would
	 * detach it from the adapter.
	 */
	private ArrayList<FriendCircle>									friendCircles;

	/** 自定义标题类 */
	private TitelCustom												titelCustom;
	/** 下拉刷新和上拉加载的PullToRefreshListView */
	private PullToRefreshListView									pullToRefreshListView_userNews;

	/** PullToRefresh的ListView */
	private ListView												listView_userNews;
	/** PullToRefresh的ListView的Adapter */
	private UserNewsListViewAdapter									userNewsListViewAdapter;

	/**
	 * Holds the last page loaded: requests ask for page + 1, and a non-empty response overwrites
	 * page and totalcount from its "paging" block, so after page 3 loads the next pull asks for
	 * page 4.
	 */
	private PageInfo												pageInfo;

	// 回复
	public ViewGroup												layout_reply;

	/**
	 * Reply text; it is read and trimmed when btn_reply is clicked and cleared after a reply
	 * succeeds.
	 */
	@ViewInject(id = R.id.edit_reply)
	private EditText												edit_reply;
	private Button													btn_reply;

	/**
	 * Both header fields are reassigned in initUI_listView_users to views inside the inflated list
	 * header, so updateUI fills the header row.
	 */
	@ViewInject(id = R.id.text_name)
	TextView														text_name;
	@ViewInject(id = R.id.image_header, click = "onClick")
	ImageView														image_header;

	/**
	 * Order matters here: uid is read before updateUI and the first request because both branch on
	 * it, options is built before updateUI loads the avatar, and initUI runs before updateUI
	 * because it assigns text_name and image_header.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hyq);

		mainApplication = MainApplication.getInstance();
		if (handler == null) {
			handler = new UsersActivityHandler();
		}
		if (friendCircles == null) {
			friendCircles = new ArrayList<FriendCircle>();
		}
		if (pageInfo == null) {
			pageInfo = new PageInfo();
		}

		// 获取传进来的uid
		if (getIntent() != null) {
			// Falls back to -1, the own-feed case, when the intent carries no "uid" extra.
			uid = getIntent().getLongExtra("uid", -1);
		}

		if (options == null) {
			options = new DisplayImageOptions.Builder()
					// 设置图片在下载期间显示的图片
					.showImageOnLoading(R.drawable.head_default)
					// 设置图片Uri为空或是错误的时候显示的图片
					.showImageForEmptyUri(R.drawable.head_default)
					// 设置图片加载/解码过程中错误时候显示的图片
					.showImageOnFail(R.drawable.head_default)
					// 设置下载的图片是否缓存在内存中
					.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
					.build();
		}

		// 初始化界面
		initUI();

		updateUI();

		// 获取圈子列表
		getData_friendcircle_lists(this, false, progressDialogFragment);

	}

	/**
	 * 初始化控件Initialize the control
	 * 
	 */
	private void initUI() {
		// 设置界面的监听
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

		// The title bar's left and right images and btn_reply all route to onClick; layout_reply
		// is the reply bar hidden after a successful reply.
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		pullToRefreshListView_userNews = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView_userNews);
		// The inner ListView is taken so the header can be added to it directly.
		listView_userNews = pullToRefreshListView_userNews.getRefreshableView();

		titelCustom.tv_title_tv.setTextColor(getResources().getColor(R.color.activity_bg2));
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);

		edit_reply = (EditText) findViewById(R.id.edit_reply);
		btn_reply = (Button) findViewById(R.id.btn_reply);
		layout_reply = (ViewGroup) findViewById(R.id.layout_reply);
		btn_reply.setOnClickListener(this);
		btn_reply.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

		/** 初始化PullToRefreshListView Initialize the PullToRefreshListView */
		initUI_listView_users();
	}

	/** 初始化PullToRefreshListView Initialize the PullToRefreshListView */
	private void initUI_listView_users() {

		// The adapter wraps friendCircles itself, not a copy, which is why notifyDataSetChanged
		// alone refreshes the rows.
		userNewsListViewAdapter = new UserNewsListViewAdapter(this, friendCircles);

		View top_hyq = LayoutInflater.from(this).inflate(R.layout.item_listview_top_hyq, null);

		text_name = (TextView) top_hyq.findViewById(R.id.text_name);
		image_header = (ImageView) top_hyq.findViewById(R.id.image_header);

		// The header is added before the adapter is set, which older ListView versions require.
		listView_userNews.addHeaderView(top_hyq);

		pullToRefreshListView_userNews.setAdapter(userNewsListViewAdapter);
		// A pull calls onRefresh, which loads the next page and appends it to the bottom of the
		// list.
		pullToRefreshListView_userNews.setOnRefreshListener(this);
		pullToRefreshListView_userNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	/**
	 * 更新UI
	 * 
	 */
	private void updateUI() {
		// 当uid==-1的时候
		if (uid == -1) {
			// 如果不为null特殊处理一下
			if (mainApplication.getUserInfo() != null) {
				// The header is filled only for the own feed and only when user info exists; a
				// null name shows as empty text, and the avatar is loaded only when the head value
				// is non-null and non-empty, appended to the image host prefix.
				text_name.setText(StringUtil.nullToEmpty(mainApplication.getUserInfo().getName()));
				// 如果Head不为null
				if (mainApplication.getUserInfo().getHead() != null && !mainApplication.getUserInfo().getHead().equals("")) {
					BitmapUtil.displayNetImage("http://images.example/" + mainApplication.getUserInfo().getHead(), options, image_header,
							mainApplication.setings.getNetType(), true, null);
				}
			}
		}

	}

	/** 获取圈子列表 **/
	private void getData_friendcircle_lists(Context context, boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
		RequestParams requestParams = new RequestParams();
		// uid is added only when it is not -1, and pagesize comes from the same PageInfo as the
		// page number.
		requestParams.put("ucode", mainApplication.getUserInfo().getUcode(context));
		if (uid != -1) {
			requestParams.put("uid", uid);
		}
		requestParams.put("page", pageInfo.getPage() + 1);
		requestParams.put("pagesize", pageInfo.getNumberofpage());

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		// The response handler reads ifBottomAdd to pick its message: true leads to
		// UPDATE_LISTVIEW_ADD_BUTTOM, which toasts and ends the refresh; false leads to
		// UPDATE_LISTVIEW, which only notifies the adapter.
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		// The progress dialog is attached only when one is passed; the refresh and reload paths
		// pass null.
		if (progressDialogFragment != null) {
			APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
			lstParamInfo.add(paramInfo2);
		}

		APIUtil.request(this, 2, "api/friendcircle/lists", requestParams, Friendcircle_lists_HttpResponseHandler.class, lstParamInfo);
	}

	/** 提交好友圈的回复 **/
	private void getData_friendscircle_addcontents(Context context, long circleid, String contents) {
		RequestParams requestParams = new RequestParams();
		// The reply goes to the entry identified by circleid, and
		// Friendscircle_addcontents_HttpResponseHandler appends the returned comment to the entry
		// at the adapter's msg_position.
		requestParams.put("ucode", mainApplication.getUserInfo().getUcode(context));
		requestParams.put("circleid", circleid);
		requestParams.put("contents", contents);

		APIUtil.request(this, 2, "api/friendcircle/addcontents", requestParams, Friendscircle_addcontents_HttpResponseHandler.class);
	}

	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent arg2) {

		// Only a RESULT_OK from the add screen resets state: a fresh PageInfo and an emptied list
		// make the reload start paging over rather than appending a later page.
		if (resultcode == RESULT_OK) {
			// 页面跳转的业务处理
			// 1.增加好友圈
			switch (requestcode) {
			case FriendsCircleAddFinalActivity.requestCode:
				// 重置page和数组
				pageInfo = new PageInfo();
				friendCircles.clear();
				// 获取圈子列表
				getData_friendcircle_lists(this, false, null);
				break;

			default:
				break;
			}
		}

		super.onActivityResult(requestcode, resultcode, arg2);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/** 点击事件 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.img_title_left:
			finish();
			break;
		// 添加发表
		case R.id.img_title_right:
			// Started with FriendsCircleAddFinalActivity.requestCode so onActivityResult can
			// recognise this result and reload the feed.
			mainApplication.startActivityForResult(this, FriendsCircleAddFinalActivity.class, RESULT_OK, FriendsCircleAddFinalActivity.requestCode, null);
			break;

		// 回复
		case R.id.btn_reply:
			// The target entry is chosen by the adapter's msg_position, the same index the
			// response handler later appends to; the text is trimmed before sending.
			getData_friendscircle_addcontents(this, friendCircles.get(userNewsListViewAdapter.msg_position).getCircleid(), edit_reply.getText().toString().trim());
			break;

		default:
			break;
		}
	}

	/** 下拉刷新 **/
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// The bottom-add flag makes the response end the pull-to-refresh indicator and toast when
		// the page is empty or failed.
		getData_friendcircle_lists(this, true, null);
	}

	/**
	 * Built with the no-argument Handler constructor in onCreate, so it runs on the main thread's
	 * Looper, where view updates are allowed; codes 2, 3 and 4 have cases and code 1 has none.
	 */
	private class UsersActivityHandler extends Handler {

		/** 获取广告位的推荐用属性 */
		public static final int	AD_CURRENT_SUCCESS					= 1;
		/** 向底部添加返回的数据集合 update the list View Bottom ,and add server back data **/
		public static final int	UPDATE_LISTVIEW_ADD_BUTTOM			= 2;
		/** 向顶部添加返回的数据集合 update the list View Top ,and add server back data **/
		public static final int	UPDATE_LISTVIEW						= 3;
		/** 提交回复成功 **/
		public static final int	FRIENDSCIRCLE_ADDCONTENTS_SUCCESS	= 4;

		@Override
		public void handleMessage(Message msg) {

			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

			// arg1 carries the list result: 2 for a parse failure, 1 for an empty page, 0 (the
			// default) for rows added; onRefreshComplete runs in all three cases.
			switch (msg.what) {
			// 更新UI界面 update the UI interface
			case UPDATE_LISTVIEW_ADD_BUTTOM:

				// 更新UI界面 update the UI interface
				if (msg.arg1 == 2) {
					Toast toast = Toast.makeText(mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					// 刷新数据 Refresh your data
					userNewsListViewAdapter.notifyDataSetChanged();
				}
				// Call onRefreshComplete when the list has been refreshed.
				pullToRefreshListView_userNews.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW:
				// 更新UI界面 update the UI interface
				// 刷新数据 Refresh your data
				userNewsListViewAdapter.notifyDataSetChanged();
				break;
			case FRIENDSCIRCLE_ADDCONTENTS_SUCCESS:
				// 初始话edit_reply
				edit_reply.setText("");
				// The reply bar is hidden after a successful reply whether or not a comment was
				// parsed.
				if (layout_reply.getVisibility() != View.GONE) {
					layout_reply.setVisibility(View.GONE);
				}
				// 刷新数据 Refresh your data
				userNewsListViewAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/** 提交回复的网络请求的响应 **/
	public class Friendscircle_addcontents_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		/**
		 * The callback is registered from the constructor, so it is in place before any response
		 * can arrive.
		 */
		public Friendscircle_addcontents_HttpResponseHandler(Looper looper) {
			super(looper);

			init();
		}

		private void init() {
			// Uses the activity's progress dialog; setIfReturnAllData(true) goes with the
			// ResultInfo overload of onCallbackSuccess below, while the list handler, which does
			// not set it, overrides the String overload.
			setProgressDialogFragment(progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);

					try {
						// The status message is shown inside a try, so a missing status only
						// prints a stack trace and the reply flow continues.
						Toast.makeText(HYQFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A refusal has no data.
					String data = resultInfo.getData() == null ? null : resultInfo.getData().toString();
					// With no data nothing is appended, but the success message is still sent, so
					// the input is cleared either way.
					if (data != null && !"".equals(data)) {
						try {
							Gson gson = new Gson();
							Comment comment_crt = gson.fromJson(data, Comment.class);

							if (comment_crt != null) {
								// con_list is created on first use so the new comment can be
								// appended to an entry that had no comments.
								if (userNewsListViewAdapter.lstData.get(userNewsListViewAdapter.msg_position).getCon_list() == null) {
									userNewsListViewAdapter.lstData.get(userNewsListViewAdapter.msg_position).setCon_list(new ArrayList<Comment>());
								}
								userNewsListViewAdapter.lstData.get(userNewsListViewAdapter.msg_position).getCon_list().add(comment_crt);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Message msg = new Message();
					msg.what = UsersActivityHandler.FRIENDSCIRCLE_ADDCONTENTS_SUCCESS;
					handler.sendMessage(msg);
					return false;
				}
			});
		}
	}

	/** 圈子列表的网络请求的响应 **/
	public class Friendcircle_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		public Friendcircle_lists_HttpResponseHandler(Looper looper) {
			super(looper);

			init();
		}

		private void init() {
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					// The anonymous TypeToken subclass keeps the generic type
					// ArrayList<FriendCircle> for Gson.
					Type type = new TypeToken<ArrayList<FriendCircle>>() {
					}.getType();
					ArrayList<FriendCircle> friendCircles_crt = null;
					PageInfo pageInfo_crt = new PageInfo();
					try {
						// DataUtil parses the "data" array and fills pageInfo_crt from "paging";
						// any exception marks the message as a load failure with arg1 = 2.
						friendCircles_crt = (ArrayList<FriendCircle>) DataUtil.getInstance().getArrayPageInfo(data, "data", type, "paging", pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}
					if (friendCircles_crt != null && friendCircles_crt.size() > 0) {
						// Each image URL string becomes an Img; for example, an entry with three
						// URLs gets an imgArrayList of three Img objects in the same order.
						for (int i = 0; i < friendCircles_crt.size(); i++) {
							FriendCircle friendCircle_crt = friendCircles_crt.get(i);
							if (friendCircle_crt.getImgs() != null && friendCircle_crt.getImgs().size() > 0) {
								ArrayList<Img> imgs_crt = new ArrayList<Img>();
								for (int j = 0; j < friendCircle_crt.getImgs().size(); j++) {
									Img img_crt = new Img();
									img_crt.setUrl(friendCircle_crt.getImgs().get(j));
									imgs_crt.add(img_crt);
								}
								friendCircle_crt.setImgArrayList(imgs_crt);
							}
						}
						// 更改页号
						pageInfo.setPage(pageInfo_crt.getPage());
						pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
						// 获取圈列表数据
						friendCircles.addAll(friendCircles_crt);

					} else if (msg.arg1 != 2) {
						// An empty page without a parse error is reported as "no more data"; a
						// parse error keeps arg1 = 2.
						msg.arg1 = 1;
					}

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
}
