/*
 * Shows a paged, pull-to-refresh list of Tong records for one sex value, loaded from the
 * api/tong/lists endpoint. onCreateView empties the list, resets PageInfo and starts a first load.
 * Pulling down reloads page 1, and pulling up asks for the next page. getData_Tong_lists sends
 * each request with two mode flags; Tong_lists_HttpResponseHandler merges the parsed page into the
 * shared tongs list, and RootHandler then shows a toast or refreshes the adapter and ends the
 * refresh animation. tongs is the same list object the adapter displays, so it is only cleared,
 * appended to or edited in place, never replaced.
 */
package com.beltevan.qingyu.tl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.Tong;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The framework re-creates fragments through the no-argument constructor; the lint check for the
 * int constructor is suppressed here.
 */
@SuppressLint("ValidFragment")
public class TLsFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

	private TLsActivity tlsActivity;
	private View view_root;
	/**
	 * Set by the int constructor; a fragment built through the no-argument constructor keeps the
	 * default 0, which equals SEX_NV.
	 */
	private int sex;
	public static final int SEX_NV = 0;
	public static final int SEX_NAN = 1;
	public PullToRefreshListView pullToRefreshListView_tls;
	public TLsListViewAdapter tlsListViewAdapter;
	public ArrayList<Tong> tongs;
	public PageInfo pageInfo;
	private RootHandler handler;

	/**
	 * Runs on the looper of the thread that created it in onCreate. For the two refresh codes,
	 * arg1 selects the outcome: 2 is a failed parse, 1 is nothing new, and any other value means
	 * tongs changed and the adapter is told. The refresh animation ends in each of these cases.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
		public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
		public static final int UPDATE_LISTVIEW = 3;

		@Override
		public void handleMessage(Message msg) {
			tlsActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case UPDATE_LISTVIEW_ADD_TOP:
				if (msg.arg1 == 2) {
					Toast toast = Toast.makeText(tlsActivity, getString(R.string.app_data_load_fail),
							Toast.LENGTH_SHORT);
					// Toasts for top loads sit near the top and toasts for bottom loads near the
					// bottom, both offset by 100 pixels.
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(tlsActivity, getString(R.string.app_no_newest_data),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 100);
					toast.show();
				} else {
					tlsListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_tls.onRefreshComplete();
				break;
			case UPDATE_LISTVIEW_ADD_BUTTOM:
				if (msg.arg1 == 2) {
					Toast toast = Toast.makeText(tlsActivity, getString(R.string.app_data_load_fail),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else if (msg.arg1 == 1) {
					Toast toast = Toast.makeText(tlsActivity, getString(R.string.app_list_noMoreData),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.BOTTOM, 0, 100);
					toast.show();
				} else {
					tlsListViewAdapter.notifyDataSetChanged();
				}
				pullToRefreshListView_tls.onRefreshComplete();
				break;
			// A first load or a replaced row shows no toast and calls no onRefreshComplete, since
			// neither comes from a pull gesture.
			case UPDATE_LISTVIEW:
				tlsListViewAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public TLsFragment() {
		super();
	}

	public TLsFragment(int sexs) {
		this.sex = sexs;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before onCreateView starts the first request, because that
		// request's response posts to it.
		handler = new RootHandler();
		// The fragment is kept and added again on each return to its tab, so the list that the
		// adapter shows is kept too.
		if (tongs == null)
			tongs = new ArrayList<Tong>();
		// The cast throws ClassCastException if the host is not a TLsActivity; its
		// mainApplication, titelCustom and progressDialogFragment fields are read later.
		tlsActivity = (TLsActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		tlsActivity.mainApplication.logUtil.d("onCreateView");

		// The view is inflated and wired only once and then reused, so init and its listeners run
		// only on the first call.
		if (view_root == null) {
			view_root = inflater.inflate(R.layout.fragment_tls, container, false);
			pullToRefreshListView_tls = (PullToRefreshListView) view_root.findViewById(R.id.pullToRefreshListView_tls);

			init();
		}
		// A fresh PageInfo means this load pages from the start, not from the previous one, into
		// an emptied list.
		tongs.clear();
		pageInfo = new PageInfo();
		// The first load is neither a top nor a bottom add, so its whole response is appended and
		// posted as UPDATE_LISTVIEW. It shows the activity's progress dialog, whereas pull loads
		// pass null.
		getData_Tong_lists(false, false, tlsActivity.progressDialogFragment);
		return view_root;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			Tong tong_crt = (Tong) data.getSerializableExtra(Tong.class.getName());
			// -1 marks a missing index; the row is replaced only when both the Tong extra and the
			// index are present.
			int update_index = data.getIntExtra("updateIndex", -1);

			switch (requestCode) {
			case 23:
				if (tong_crt != null && update_index != -1) {
					// Replaces in place, so update_index must lie within tongs or set throws; the
					// message then makes RootHandler refresh the adapter.
					tongs.set(update_index, tong_crt);
					Message message = new Message();
					message.what = RootHandler.UPDATE_LISTVIEW;
					handler.sendMessage(message);
				}
				break;
			}
		}
	};

	private void init() {
		tlsActivity.titelCustom.img2_title_right.setOnClickListener(this);
		// The adapter receives the tongs list itself, so rows merged here and deletions made by
		// the adapter are seen by both.
		tlsListViewAdapter = new TLsListViewAdapter(tlsActivity, tongs);
		pullToRefreshListView_tls.setAdapter(tlsListViewAdapter);

		pullToRefreshListView_tls.setOnRefreshListener(this);
		pullToRefreshListView_tls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				// id comes from TLsListViewAdapter.getItemId, which returns the index into the
				// same list as tongs, whereas position may count header rows added by the list
				// view.
				bundle.putLong("uid", tongs.get((int) id).getUid());
				tlsActivity.mainApplication.startActivity(tlsActivity, UserInfoFinalActivity.class, -1,
						false, bundle);
			}
		});
	}

	public void getData_Tong_lists(boolean ifTopAdd, boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
		RequestParams params = new RequestParams();
		params.put("ucode", tlsActivity.mainApplication.getUserInfo().getUcode(getActivity()));
		params.put("sex", sex);
		// A top add always asks for page 1. Any other load asks for the page after the one
		// recorded in pageInfo, using pageInfo's page size.
		if (ifTopAdd)
			params.put("page", 1);
		else
			params.put("page", pageInfo.getPage() + 1);
		params.put("pagesize", pageInfo.getNumberofpage());

		ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
		// The flags and the dialog go with the request as named ParamInfo entries, and the
		// response handler branches on ifTopAdd and ifBottomAdd.
		APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
		lstParamInfo.add(paramInfo);
		paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
		lstParamInfo.add(paramInfo);

		APIUtil.request(this, 2, "api/tong/lists", params,
				Tong_lists_HttpResponseHandler.class, lstParamInfo);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Both known sex values take the same path; for any other value no request is made and
		// only the adapter is notified.
		switch (sex) {
		case SEX_NV:
			tongs.clear();
			pageInfo = new PageInfo();
			getData_Tong_lists(true, false, null);
			break;
		case SEX_NAN:
			tongs.clear();
			pageInfo = new PageInfo();
			getData_Tong_lists(true, false, null);
			break;
		}
		// Notifying right after the clear shows the emptied list while the request is pending.
		tlsListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Keeps tongs and pageInfo, so the response is appended after the existing rows.
		getData_Tong_lists(false, true, null);
	}

	public class Tong_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private ProgressDialogFragment progressDialogFragment;

		public Tong_lists_HttpResponseHandler() {
			init();
		}

		private void init() {
			setProgressDialogFragment(progressDialogFragment);
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					tlsActivity.mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					ArrayList<Tong> tongs_crt = null;
					Type type = new TypeToken<ArrayList<Tong>>() {
					}.getType();
					PageInfo pageInfo_crt = new PageInfo();
					// A parse failure is printed and reported to the handler with arg1 = 2.
					try {
						// pageInfo_crt is passed in and is read below for the response's page and
						// total count.
						tongs_crt = (ArrayList<Tong>) DataUtil.getInstance().getArrayPageInfo(data, "data", type,
								"paging", pageInfo_crt);
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 = 2;
					}

					// Stays false when the response is empty or nothing was merged; that becomes
					// arg1 = 1 unless a parse failure already set 2.
					boolean isHasNewData = false;
					if (tongs_crt != null && tongs_crt.size() > 0) {
						if (ifTopAdd) {
							if (tongs.size() > 0) {
								Tong tongs_first = tongs.get(0);
								// Walks the response from last to first and inserts each newer
								// item at index 0, so order is kept. Example: first time 1000,
								// response times 1200, 900, 1100; 1100 goes in, 900 is skipped,
								// then 1200 goes in, giving 1200, 1100, 1000.
								for (int i = tongs_crt.size() - 1; i >= 0; i--) {
									Tong tong_crt = tongs_crt.get(i);
									switch (sex) {
									case SEX_NV:
										if (tong_crt.getTime() > tongs_first.getTime()) {
											tongs.add(0, tong_crt);
											isHasNewData = true;
										}
										break;
									// SEX_NAN adds nothing here, so a top add into a non-empty
									// list reports no new data for that value.
									case SEX_NAN:
										break;
									}
								}
							} else {
								// An empty list, which is the usual case after onPullDownToRefresh
								// has cleared it, takes the whole page and its paging.
								pageInfo.setPage(pageInfo_crt.getPage());
								pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
								tongs.addAll(tongs_crt);
								isHasNewData = true;
							}
						} else if (ifBottomAdd) {
							// Bottom loads and initial loads copy the page and total count from
							// the response. Top adds copy them only when they fill an empty list.
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							tongs.addAll(tongs_crt);
							isHasNewData = true;
						} else {
							pageInfo.setPage(pageInfo_crt.getPage());
							pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
							tongs.addAll(tongs_crt);
							isHasNewData = true;
						}
					}

					if (!isHasNewData && msg.arg1 != 2)
						msg.arg1 = 1;
					if (ifTopAdd)
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
					else if (ifBottomAdd)
						msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
					else
						msg.what = RootHandler.UPDATE_LISTVIEW;
					// Sent on failure too, so RootHandler can end the refresh animation.
					handler.sendMessage(msg);
					return false;
				}
			});
		}
	}

}
