/*
 * Shows two lists of QYB records inside a pull-to-refresh scroll view. One holds the records the
 * user has joined, loaded once from api/love/myjoin; the other holds nearby records, paged from
 * api/love/near. onCreate builds both lists and their adapters, then starts both requests. Each
 * response handler parses the JSON into the shared lists and posts a message to RootHandler, which
 * refreshes the matching adapter on the thread that created it. Pulling the scroll view fetches
 * the next nearby page, and results from QYBAddFinalActivity and QYBInfoActivity are merged back
 * into the lists or trigger a full reload.
 */
package com.beltevan.qingyu.qyb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.QYB;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class QYBsFinalActivity extends BaseFinalActivity implements
		View.OnClickListener, PullToRefreshBase.OnRefreshListener {

	public TitelCustom titelCustom;

	private ViewGroup lv_sv;
	private PullToRefreshScrollView sv;

	private ListView listView_qyb_my;
	private ArrayList<QYB> qybs_my;
	private QYBListViewAdapter qybListViewAdapter_my;
	
	private ListView listView_qyb;
	private ArrayList<QYB> qybs;
	private QYBListViewAdapter qybListViewAdapter;

	/**
	 * Holds the last nearby page applied; getData_love_near asks for the page after it.
	 */
	private PageInfo pageInfo;
	private RootHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qyb);

		// RootHandler is created here on the UI thread in onCreate, so it handles its messages on
		// that thread.
		this.handler = new RootHandler();
		mainApplication.logUtil.d("onCreate");
		this.pageInfo = new PageInfo();
		this.qybs = new ArrayList<QYB>();
		this.qybs_my = new ArrayList<QYB>();

		// The lists must exist before initUI, which builds the adapters around them, and the
		// adapters must exist before the requests, whose handlers notify them.
		this.initUI();
		this.getData_love_myjoin(progressDialogFragment);
		this.getData_love_near(false, false, progressDialogFragment);
	}
	
	@Override
	public void onBackPressed() {
		mainApplication.logUtil.d("onBackPressed");
		
		// Back closes the screen through mainApplication with RESULT_OK, the same way as the left
		// title button.
		mainApplication.finishActivity(this,
				RESULT_OK, 0, null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case QYBAddFinalActivity.requestCode:
				QYB qyb = (QYB) data
						.getSerializableExtra(QYB.class.getName());
				// A returned record goes first in both lists. Without one, both lists are emptied
				// and paging restarts from a fresh PageInfo before both requests run again.
				if (qyb != null) {
					this.qybs_my.add(0, qyb);
					this.qybs.add(0, qyb);
					this.qybListViewAdapter_my.notifyDataSetChanged();
					this.qybListViewAdapter.notifyDataSetChanged();
				} else {
					this.qybs_my.clear();
					this.qybs.clear();
					this.pageInfo = new PageInfo();
					this.getData_love_myjoin(progressDialogFragment);
					this.getData_love_near(false, false, progressDialogFragment);
				}
				break;
			case 23:
				qyb = (QYB) data
						.getSerializableExtra(QYB.class.getName());
				// If the result carries no index, the default -1 makes the block below do nothing.
				int index = data.getIntExtra("updateIndex", -1);
				boolean ifQYBInfoActivity_join = data.getBooleanExtra("data", false);
				boolean ifQYBInfoActivity_join_success_temp = data.getBooleanExtra("love_join_success", false);
				if(index != -1 && qyb != null){
					// The entry moves from the nearby list into the joined list when the join
					// succeeded ("data" is then the joined state). It moves only if the nearby row
					// at that index is still the same circle.
					if(ifQYBInfoActivity_join_success_temp && ifQYBInfoActivity_join){
						// For example, if index 3 is asked for but the nearby list now has only 3
						// rows, or row 3 holds another loveid, nothing moves and only the adapters
						// refresh.
						if(qybs.size() > index && qybs.get(index).getLoveid() == qyb.getLoveid()){
							this.qybs_my.add(0, qyb);
							this.qybs.remove(index);
						}
					}else{
						// Otherwise the returned copy replaces the nearby row at that index.
						this.qybs.set(index, qyb);
					}
					this.qybListViewAdapter_my.notifyDataSetChanged();
					this.qybListViewAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			this.mainApplication.finishActivity(this,
					RESULT_OK, 0, null);
			break;
		case R.id.img_title_right:
			this.mainApplication.startActivityForResult(this,
					QYBAddFinalActivity.class, -1, QYBAddFinalActivity.requestCode, null);
			break;
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A pull requests the next nearby page and appends it; it does not reload from page 1.
		this.getData_love_near(false, true, progressDialogFragment);
	}

	private void initUI() {
		// Touching the window background or the scroll view hides the soft keyboard.
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());
		this.sv = (PullToRefreshScrollView) this.findViewById(R.id.sv);
		sv.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		this.lv_sv = (ViewGroup) this.findViewById(R.id.lv_sv);
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		
		listView_qyb = (ListView) findViewById(R.id.listView_qyb);
		listView_qyb_my = (ListView) findViewById(R.id.listView_qyb_my);
		
		this.initUI_listView_qyb_my();
		this.initUI_pullToRefreshListView_qyb();
	}
	
	private void initUI_listView_qyb_my(){
		qybListViewAdapter_my = new QYBListViewAdapter(this, qybs_my);
		listView_qyb_my.setAdapter(qybListViewAdapter_my);
		listView_qyb_my.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The data flag is true for the joined list and false for the nearby one.
				// onActivityResult reads it back when deciding whether an entry moves.
				bundle.putBoolean("data", true);
				// The row id equals its position (see QYBListViewAdapter.getItemId), so it indexes
				// qybs_my directly.
				bundle.putInt("updateIndex", (int) id);
				bundle.putSerializable(QYB.class.getName(),
						qybs_my.get((int) id));
				mainApplication
						.startActivityForResult(QYBsFinalActivity.this,
								QYBInfoActivity.class, -1,
								23, bundle);
			}
		});
	}

	private void initUI_pullToRefreshListView_qyb() {
		qybListViewAdapter = new QYBListViewAdapter(this, qybs);
		listView_qyb = (ListView) findViewById(R.id.listView_qyb);
		listView_qyb.setAdapter(qybListViewAdapter);
		listView_qyb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("data", false);
				bundle.putInt("updateIndex", (int) id);
				bundle.putSerializable(QYB.class.getName(),
						qybs.get((int) id));
				mainApplication
						.startActivityForResult(QYBsFinalActivity.this,
								QYBInfoActivity.class, -1,
								23, bundle);
			}
		});
		
		// The scroll view, not the list, owns pull-to-refresh, and this activity receives the pull
		// through onRefresh.
		this.sv.setOnRefreshListener(this);
	}

	private void updateUI() {
	}

	/**
	 * ifTopAdd asks for page 1; otherwise the request is for the page after the stored one, so
	 * stored page 2 gives page 3. The page size comes from pageInfo. The flags and the dialog
	 * travel in lstParamInfo rather than as HTTP parameters.
	 */
	private void getData_love_near(boolean ifTopAdd, boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		if (ifTopAdd) {
			params.put("page", 1);
		} else {
			params.put("page", this.pageInfo.getPage() + 1);
		}
		params.put("pagesize", this.pageInfo.getNumberofpage());

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo);
		
		APIUtil.request(this, 2, "api/love/near", params,
				Love_near_HttpResponseHandler.class, lstParamInfo);
	}

	/**
	 * The joined list is fetched in a single request with no paging parameters.
	 */
	private void getData_love_myjoin(ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo);
		APIUtil.request(this, 2, "api/love/myjoin", params,
				Love_myjoin_HttpResponseHandler.class, lstParamInfo);
	}

	public class Love_near_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

		public Love_near_HttpResponseHandler() {
			this.init();
		}
		
		private void init(){
			// This uses the activity's progressDialogFragment, not the one passed to
			// getData_love_near.
			this.setProgressDialogFragment(QYBsFinalActivity.this.progressDialogFragment);
			this.setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();

					Type type = new TypeToken<ArrayList<QYB>>() {
					}.getType();
					ArrayList<QYB> qybs = null;
					PageInfo pageInfo_crt = new PageInfo();
					try {
						// Parses the data array into QYB records and fills pageInfo_crt from the
						// paging part. A failure leaves qybs null and sets arg1 to 2.
						qybs = (ArrayList<QYB>) DataUtil.getInstance()
								.getArrayPageInfo(data, "data", type, "paging", pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}
					boolean isHasNewData = false;
					// ifTopAdd and ifBottomAdd are not locals here; they are members visible to
					// this handler, not the arguments of getData_love_near. The first load and a
					// bottom load both append the page and copy its page number and total count
					// into the activity's pageInfo.
					if (qybs != null && qybs.size() > 0) {
						if (ifTopAdd) {
						} else if (ifBottomAdd) {
							// 加载更多
							QYBsFinalActivity.this.pageInfo.setPage(pageInfo_crt.getPage());
							QYBsFinalActivity.this.pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							
							QYBsFinalActivity.this.qybs.addAll(qybs);
							isHasNewData = true;
						} else {
							QYBsFinalActivity.this.pageInfo.setPage(pageInfo_crt.getPage());
							QYBsFinalActivity.this.pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							
							QYBsFinalActivity.this.qybs.addAll(qybs);
							isHasNewData = true;
						}
					}
					// arg1 = 1 marks an empty response and arg1 = 2 an unparsable one. The handler
					// then shows a toast for the top and bottom loads instead of refreshing.
					if (!isHasNewData && msg.arg1 != 2) {
						msg.arg1 = 1;
					}
					// The flags decide which RootHandler case runs: the top load, the bottom load,
					// or the plain first load.
					if (ifTopAdd) {
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					} else if (ifBottomAdd) {
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					} else {
						msg.what = RootHandler.UPDATE_LISTVIEW;
					}
					// The list is already changed before this message is sent; RootHandler only
					// tells the adapter to refresh.
					QYBsFinalActivity.this.handler.sendMessage(msg);
					return false;
				}
			});
		}
	}

	public class Love_myjoin_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {
		public Love_myjoin_HttpResponseHandler(Looper looper) {
			super(looper);
			this.init();
		}
		
		private void init(){
			this.setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					new Gson();
					Type type = new TypeToken<ArrayList<QYB>>() {
					}.getType();
					ArrayList<QYB> qybs = null;
					try {
						// Parsed with getBeanList and no paging info. A parse failure or an empty
						// result sends no message, and the joined list stays as it was.
						qybs = DataUtil
								.getInstance().getBeanList(data, QYB.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (qybs != null && qybs.size() > 0) {
						QYBsFinalActivity.this.qybs_my.addAll(qybs);
						msg.what = RootHandler.UPDATE_LISTVIEW_MY;
						QYBsFinalActivity.this.handler.sendMessage(msg);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Each what value picks the adapter to refresh. The top and bottom cases toast instead of
	 * refreshing when arg1 is 2 or 1. Both of those cases end the pull indicator, while the plain
	 * load and the joined list just refresh.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int UPDATE_LISTVIEW_MY = 4;

		public static final int UPDATE_UI = 5;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			Toast toast;
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_TOP:
				if (msg.arg1 == 2) {
					toast = Toast
							.makeText(
									QYBsFinalActivity.this,
									QYBsFinalActivity.this
											.getString(R.string.app_data_load_fail),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					toast = Toast
							.makeText(
									QYBsFinalActivity.this,
									QYBsFinalActivity.this
											.getString(R.string.app_no_newest_data),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else {
					qybListViewAdapter.notifyDataSetChanged();
				}
				// This ends the pull indicator whatever the outcome.
				sv.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				if (msg.arg1 == 2) {
					toast = Toast
							.makeText(
									QYBsFinalActivity.this,
									QYBsFinalActivity.this
											.getString(R.string.app_data_load_fail),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					toast = Toast
							.makeText(
									QYBsFinalActivity.this,
									QYBsFinalActivity.this
											.getString(R.string.app_list_noMoreData),
									Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					qybListViewAdapter.notifyDataSetChanged();
				}
				sv.onRefreshComplete();
				break;
			// The first load does not call onRefreshComplete, because no pull started it.
			case UPDATE_LISTVIEW:
				qybListViewAdapter.notifyDataSetChanged();
				break;
			case UPDATE_LISTVIEW_MY:
				qybListViewAdapter_my.notifyDataSetChanged();
				break;
			}
			// Both containers are redrawn after every message, including what values that match no
			// case.
			lv_sv.invalidate();
			sv.invalidate();
		}
	}
}
