/*
 * Shows one paged, pull-to-refresh list of topics from "api/topic/lists" for a single filter
 * (gradenumber, time or near) and an optional search term. Each time the view is created, the list
 * is reset and reloaded. Pulling down does the same, pulling up asks for the next page, and
 * confirming the shared search dialog sets the term and reloads. getData_topic_lists hands its
 * load flags to APIUtil together with the response handler class. That handler parses the reply,
 * merges rows into topics and pageInfo, then posts to RootHandler, which refreshes the adapter or
 * toasts and stops the refresh spinner. Tapping a row opens a detail screen with request code 23,
 * and a topic returned from it replaces the row at its index.
 */
package com.beltevan.qingyu.gkht;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.Topic;
import com.beltevan.qingyu.tools.DataUtil;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The lint suppression covers the one-argument constructor. A fragment the system recreates goes
 * through the no-argument one, so filter is also saved in onSaveInstanceState and read back in
 * onCreateView.
 */
@SuppressLint("ValidFragment")
public class GKHTsFragment extends Fragment implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2 {
	public static final String GRADENUMBER = "gradenumber";
	public static final String TIME = "time";
	public static final String NEAR = "near";

	private String filter;// 话题筛选方式：gradenumber、time、near

	private GKHTsFinalActivity gkhTsActivity;
	/**
	 * The adapter is built over this same list object, so all code, including the activity,
	 * changes it in place with add, set and clear rather than replacing it.
	 */
	public ArrayList<Topic> topics;
	public GKHTListViewAdapter gkhtListViewAdapter;
	/**
	 * Replaced with a new PageInfo to restart paging; a normal or bottom load requests getPage() +
	 * 1 and then copies the page and total count from the reply.
	 */
	public PageInfo pageInfo;
	public PullToRefreshListView pullToRefreshListView_gkhts;

	private RootHandler handler;
	private View view_root;
	/**
	 * Stays null until the search dialog is confirmed; the activity title shows it in brackets
	 * when it is not empty.
	 */
	private String search;

	public GKHTsFragment(String filter) {
		this.filter = filter;
	}

	public GKHTsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new RootHandler();
		topics = new ArrayList<Topic>();
		// The host must be a GKHTsFinalActivity, because later code reads its mainApplication,
		// titelCustom, progress dialog and edit dialog.
		gkhTsActivity = (GKHTsFinalActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		gkhTsActivity.mainApplication.logUtil
				.d("onCreateView");

		// The root view is kept across view recreations, so inflation and init (adapter,
		// listeners) run only once per fragment instance.
		if (view_root == null) {
			view_root = inflater.inflate(R.layout.fragment_gkhts, container,
					false);
			pullToRefreshListView_gkhts = (PullToRefreshListView) view_root
					.findViewById(R.id.pullToRefreshListView_gkhts);
			init();
		}

		if (savedInstanceState != null) {
			filter = savedInstanceState.getString("filter");
		}
		gkhTsActivity.updateUI_tv_title_tv(search);

		// Every view creation, including each tab switch back to this fragment, empties the list
		// and fetches from the start again.
		pageInfo = new PageInfo();
		topics.clear();

		// The title's second right button is shared by all three fragments. The last one to create
		// its view owns the listener, which is why onClick also checks isVisible.
		gkhTsActivity.titelCustom.img2_title_right.setOnClickListener(this);

		/**
		 * get data
		 */
		getData_topic_lists(false, false, gkhTsActivity.progressDialogFragment);

		return view_root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			Topic topic_crt = (Topic) data.getSerializableExtra(Topic.class
					.getName());
			// -1 marks a missing index, and the replace below is then skipped.
			int update_index = data.getIntExtra("updateIndex", -1);

			switch (requestCode) {
			// 23 is the request code used when a row opens the detail screen.
			case 23:
				if (topic_crt != null && update_index != -1) {
					// The returned topic overwrites the row in place, and the redraw is posted
					// through the handler as UPDATE_LISTVIEW.
					topics.set(update_index, topic_crt);
					Message message;
					message = new Message();
					message.what = RootHandler.UPDATE_LISTVIEW;
					handler.sendMessage(message);

				}
				break;
			}
		}
	}

	private void init() {
		gkhtListViewAdapter = new GKHTListViewAdapter(gkhTsActivity, topics);
		pullToRefreshListView_gkhts.setAdapter(gkhtListViewAdapter);
		pullToRefreshListView_gkhts.setOnRefreshListener(this);
		pullToRefreshListView_gkhts
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Bundle bundle = new Bundle();
						// The adapter's row id is used both as the index into topics and as the
						// updateIndex that comes back in the result.
						bundle.putInt("updateIndex", (int) id);
						bundle.putSerializable(Topic.class.getName(),
								topics.get((int) id));
						gkhTsActivity.mainApplication
								.startActivityForResult(gkhTsActivity,
										GKHTInfoFinalActivity.class,
										Activity.RESULT_OK, 23, bundle);
					}
				});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps filter across recreation, because the system rebuilds the fragment without the
		// constructor argument.
		outState.putString("filter", filter);
		super.onSaveInstanceState(outState);
	}

	public void getData_topic_lists(boolean ifTopAdd, boolean ifBottomAdd,
			ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();

		params.put("ucode", gkhTsActivity.mainApplication
				.getUserInfo().getUcode(getActivity()));
		params.put("filter", filter);
		// A top load always asks for page 1; other loads ask for the page after pageInfo's. For
		// example, with pageInfo at page 2, page 3 is requested, sized by getNumberofpage.
		if (ifTopAdd) {
			params.put("page", 1);
		} else {
			params.put("page", pageInfo.getPage() + 1);
		}
		params.put("pagesize", pageInfo.getNumberofpage());

		// The select parameter is sent only for a non-empty search, so clearing the term lists all
		// topics again.
		if (search != null && !"".equals(search)) {
			params.put("select", search);
		}

		// The load flags and progress dialog travel as named values beside the handler class, so
		// the response handler can tell a top, bottom or plain load apart.
		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		APIUtil.ParamInfo paramInfo1 = new APIUtil.ParamInfo("ifBottomAdd",
				ifBottomAdd);
		lstParamInfo.add(paramInfo1);
		APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo(
				"progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo2);

		APIUtil.request(
				GKHTsFragment.this,
				2,
				"api/topic/lists", params,
				Topic_lists_HttpResponseHandler.class, lstParamInfo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img2_title_right:
			gkhTsActivity.mainApplication.logUtil
					.d("gkhTsActivity.editTextDialogFragment!=null:"
							+ (gkhTsActivity.editTextDialogFragment != null));
			gkhTsActivity.mainApplication.logUtil
					.d("!gkhTsActivity.editTextDialogFragment.isVisible():"
							+ !gkhTsActivity.editTextDialogFragment
									.isVisible());
			gkhTsActivity.mainApplication.logUtil
					.d("this.isVisible():" + this.isVisible());
			// The dialog opens only when it is not already added and this list is the visible
			// one.
			if (gkhTsActivity.editTextDialogFragment != null
					&& !gkhTsActivity.editTextDialogFragment.isAdded()
					&& this.isVisible()) {

				gkhTsActivity.editTextDialogFragment.strTitle = getString(R.string.input_sjm);

				gkhTsActivity.editTextDialogFragment
						.setOnCallback(new EditTextDialogFragment.OnCallback() {
							@Override
							public boolean onOK(View v, EditText editText) {
								// Clearing and notifying before the request empties the screen at
								// once, and the fresh PageInfo makes the search start from its
								// first page.
								search = editText.getText().toString().trim();
								topics.clear();
								gkhtListViewAdapter.notifyDataSetChanged();
								pageInfo = new PageInfo();
								gkhTsActivity.updateUI_tv_title_tv(search);
								getData_topic_lists(
										false,
										false,
										gkhTsActivity.progressDialogFragment);
								return false;
							}

							@Override
							public boolean onCancel(View v) {
								return false;
							}
						});

				gkhTsActivity.editTextDialogFragment.show(getFragmentManager(),
						EditTextDialogFragment.class.getName());
				// Running the pending transaction now makes isAdded true at once, so a quick
				// second tap does not open the dialog again.
				getFragmentManager().executePendingTransactions();
			}
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Each of the three filters clears the list, resets paging and reloads without a progress
		// dialog; any other value leaves the list as it is.
		switch (filter) {
		case GRADENUMBER:
			topics.clear();
			pageInfo = new PageInfo();
			getData_topic_lists(false, false, null);
			break;
		case TIME:
			topics.clear();
			pageInfo = new PageInfo();
			getData_topic_lists(false, false, null);
			break;
		case NEAR:
			topics.clear();
			pageInfo = new PageInfo();
			getData_topic_lists(false, false, null);
			break;
		default:
			break;
		}
		// The adapter is notified right away, so the emptied list shows while the request runs.
		gkhtListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// ifBottomAdd makes the reply append to the end and report through the add-bottom message.
		getData_topic_lists(false, true, null);
	}

	/**
	 * In the add-top and add-bottom messages, arg1 == 1 means the response brought nothing new,
	 * and arg1 == 2 means it could not be parsed.
	 */
	private class RootHandler extends Handler {
		/**
		 * The what codes the response callback posts; UPDATE_LISTVIEW also comes from a returned
		 * detail result.
		 */
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {

			gkhTsActivity.mainApplication.logUtil
					.d("handleMessage msg.what:" + msg.what);
			Toast toast;
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_TOP:// 判断是否有最新话题
				if (msg.arg1 == 2) {
					toast = Toast.makeText(gkhTsActivity,
							getString(R.string.app_data_load_fail),
							Toast.LENGTH_SHORT);
					// Top-load toasts sit near the top and bottom-load toasts near the bottom,
					// matching where the user pulled.
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					toast = Toast.makeText(gkhTsActivity,
							getString(R.string.app_no_newest_data),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else {
					gkhtListViewAdapter.notifyDataSetChanged();
				}
				// The spinner is stopped in every branch, so a failed or empty load still ends the
				// refresh.
				pullToRefreshListView_gkhts.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:// 判断是否有更多话题
				if (msg.arg1 == 2) {
					toast = Toast.makeText(gkhTsActivity,
							getString(R.string.app_data_load_fail),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					toast = Toast.makeText(gkhTsActivity,
							getString(R.string.app_list_noMoreData),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					gkhtListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_gkhts.onRefreshComplete();
				break;
			// A plain reload ignores arg1, so a failure or empty reply just redraws with no toast.
			case UPDATE_LISTVIEW:
				gkhtListViewAdapter.notifyDataSetChanged();
				pullToRefreshListView_gkhts.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	}

	public class Topic_lists_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;

		public Topic_lists_HttpResponseHandler() {
			super();
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);

			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {

					Log.e("11111111111111111111111111", data);

					Message msg = new Message();
					Type type = new TypeToken<ArrayList<Topic>>() {
					}.getType();
					ArrayList<Topic> topics_crt = null;
					// Receives the paging block of the reply, while the "data" array is parsed
					// into topics_crt.
					PageInfo pageInfo_crt = new PageInfo();
					try {
						// On a parse failure topics_crt stays null and arg1 = 2 reports the
						// failure to the handler.
						topics_crt = (ArrayList<Topic>) DataUtil.getInstance()
								.getArrayPageInfo(data, "data", type,
										"paging", pageInfo_crt);
					} catch (Exception e1) {
						e1.printStackTrace();
						msg.arg1 = 2;
					}

					boolean isHasNewData = false;
					if (topics_crt != null && topics_crt.size() > 0) {
						// A top load walks the reply from last to first, inserting at index 0
						// every topic newer than the list's original first row; only the time
						// filter adds anything. For example, with a first row at time 100 and
						// reply times [130, 120, 90], 90 is skipped, then 120 and then 130 go in
						// front, giving 130, 120, 100.
						if (ifTopAdd) {
							Topic topics_first = topics.get(0);
							for (int i = topics_crt.size() - 1; i >= 0; i--) {
								Topic topic_crt = topics_crt.get(i);
								switch (filter) {
								case GKHTsFragment.GRADENUMBER:

									break;
								case GKHTsFragment.TIME:
									long time = topic_crt.getTime();
									if (time > topics_first.getTime()) {
										topics.add(0, topic_crt);

										isHasNewData = true;
									}
									break;
								case GKHTsFragment.NEAR:

									break;
								}
							}
						} else {
							// The bottom and plain loads do the same thing: copy the reply's page
							// and total count, then append its rows.
							if (ifBottomAdd) {
								pageInfo.setPage(pageInfo_crt.getPage());
								pageInfo.setTotalcount(pageInfo_crt
										.getTotalcount());
								topics.addAll(topics_crt);

								isHasNewData = true;
							} else {
								pageInfo.setPage(pageInfo_crt.getPage());
								pageInfo.setTotalcount(pageInfo_crt
										.getTotalcount());
								topics.addAll(topics_crt);

								isHasNewData = true;
							}
						}
					}
					// A parse failure keeps arg1 at 2. Otherwise, a reply that added nothing, such
					// as an empty page, sets arg1 to 1 so the handler shows the "no newest" or "no
					// more" toast.
					if (!isHasNewData && msg.arg1 != 2) {
						msg.arg1 = 1;
					}

					if (ifTopAdd) {
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					} else {
						if (ifBottomAdd) {
							msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
						} else {
							msg.what = RootHandler.UPDATE_LISTVIEW;
						}
					}

					// Adapter and toast work happen in RootHandler, on the looper of the thread
					// that created it in onCreate.
					handler.sendMessage(msg);

					return false;
				}
			});

		}
	}
}
