/*
 * Shows one paged, pull-to-refresh list of XZ entries fetched from api/looking/lists, filtered by
 * the type given at construction (XR, XW or RL). getData_looking_lists posts the request;
 * XZ_lists_HttpResponseHandler parses the JSON reply into xzs and posts a message to RootHandler,
 * which notifies the adapter, shows a no-data toast or ends the refresh animation. pageInfo and
 * xzs are shared by the request code, the response callback and XZActivity, which prepends to or
 * clears xzs directly. The view is built once and kept, and each onCreateView clears the list and
 * reloads it.
 */
package com.beltevan.qingyu.xz;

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
import com.beltevan.qingyu.pojo.XZ;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Silences the lint check on the type-taking constructor below.
 */
@SuppressLint("ValidFragment")
public class XZFragment extends Fragment implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
    /**
     * Sent as the type request parameter; stays XR when the no-argument constructor is used.
     */
    private int type= XR;
    public static final int XR = 0;
    public static final int XW = 1;
    public static final int RL = 2;

    private XZActivity xzActivity;
    private View view_root;

    public PullToRefreshListView pullToRefreshListView_xz;
    /**
     * Tracks the last page loaded; replaced with a new PageInfo before every full reload, and its
     * getNumberofpage value is sent as the page size.
     */
    public PageInfo pageInfo;
    /**
     * Backs the adapter directly, so every change to it is followed by notifyDataSetChanged;
     * XZActivity also edits it.
     */
    public ArrayList<XZ> xzs;


    public XZListViewAdapter gkhtListViewAdapter;


    /**
     * Response handler for the list request; ifTopAdd and ifBottomAdd decide how the parsed page
     * is merged into xzs and which message RootHandler gets.
     */
    public class XZ_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        private ProgressDialogFragment progressDialogFragment;

        public XZ_lists_HttpResponseHandler() {
            super();
            init();
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);

            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    xzActivity.mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    ArrayList<XZ> xzs_crt = null;
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<XZ>>() {
                    }.getType();
                    // A reply that fails to parse leaves xzs_crt null and is handled like an empty
                    // page, which reports no new data.
                    try {
                        xzs_crt = gson.fromJson(data, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean isHasNewData = false;
                    if (xzs_crt != null && xzs_crt.size() > 0) {
                        // Top add onto a non-empty list walks the reply from last to first and
                        // inserts at index 0 each entry newer than the original head by getTime.
                        // E.g. head time 100 and reply times [300, 200, 50]: 50 is skipped, 200
                        // then 300 are inserted, so the list starts 300, 200, 100.
                        if (ifTopAdd) {
                            if (xzs.size() > 0) {
                                XZ xzs_first = xzs.get(0);
                                int max_i = xzs_crt.size() - 1;
                                for (int i = max_i; i >= 0; i--) {
                                    XZ xz_crt = xzs_crt
                                            .get(i);
                                    if (xz_crt.getTime() > xzs_first.getTime()) {
                                        xzs.add(0, xz_crt);
                                        isHasNewData = true;
                                    }
                                }
                            } else {
                                pageInfo.setPage(1);
                                xzs.addAll(xzs_crt);
                                isHasNewData = true;
                            }
                        } else {
                            // Bottom add and plain load do the same thing: append the reply and
                            // advance page by one, so the next request asks for the following
                            // page.
                            if (ifBottomAdd) {
                                pageInfo.setPage(pageInfo.getPage() + 1);
                                xzs.addAll(xzs_crt);
                                isHasNewData = true;
                            } else {
                                pageInfo.setPage(pageInfo.getPage() + 1);
                                xzs.addAll(xzs_crt);
                                isHasNewData = true;
                            }
                        }
                    }
                    // arg1 = 1 marks a reply that added nothing; RootHandler then shows a toast
                    // instead of notifying the adapter.
                    if (!isHasNewData) {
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
                    // xzs has already changed at this point, but the adapter is notified only once
                    // RootHandler handles this message.
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }

    /**
     * Top and bottom adds either toast that nothing came or notify the adapter, then stop the
     * pull-to-refresh animation; plain loads only notify.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
        public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        public static final int UPDATE_LISTVIEW = 3;

        @Override
        public void handleMessage(Message msg) {
            xzActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case RootHandler.UPDATE_LISTVIEW_ADD_TOP:
                    if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(xzActivity,
                                getString(R.string.app_no_newest_data),
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 100);
                        toast.show();
                    } else {
                        gkhtListViewAdapter.notifyDataSetChanged();
                    }
                    pullToRefreshListView_xz.onRefreshComplete();
                    break;
                case RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM:
                    if (msg.arg1 == 1) {
                        Toast toast = Toast
                                .makeText(
                                        xzActivity,
                                        getString(R.string.app_list_noMoreData),
                                        Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else {
                        gkhtListViewAdapter.notifyDataSetChanged();
                    }
                    pullToRefreshListView_xz.onRefreshComplete();
                    break;
                case RootHandler.UPDATE_LISTVIEW:
                    gkhtListViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private RootHandler handler;
    public XZFragment() {}


    public XZFragment(int type) {
        super();
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView can start any request whose reply posts to it.
        handler = new RootHandler();
        // The fragment is kept and added again on each return to its tab, so the list that the
        // adapter shows is kept too.
        if (xzs == null)
            xzs = new ArrayList<XZ>();
        // Stored for later callbacks; the host must be an XZActivity or this cast throws.
        xzActivity = (XZActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        xzActivity.mainApplication.logUtil.d("onCreateView");
        // view_root is kept across detach and re-add, so the views, adapter and listeners are set
        // up only once.
        if (view_root == null) {
            view_root = inflater.inflate(R.layout.fragment_xz, container,false);
            pullToRefreshListView_xz = (PullToRefreshListView) view_root.findViewById(R.id.pullToRefreshListView_xz);
            init();
        }
        // Runs on every onCreateView, including each return to this tab, so the list is always
        // reloaded from scratch.
        refreshData();
        return view_root;
    }

    public void refreshData() {
        // Needs init to have run first, since it notifies gkhtListViewAdapter.
        xzs.clear();
        gkhtListViewAdapter.notifyDataSetChanged();
        pageInfo = new PageInfo();
        getData_looking_lists(false, false, xzActivity.progressDialogFragment);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Puts the entry returned under request code 23 back at updateIndex; a missing entry or an
        // index of -1 leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK&&data!=null) {
            XZ xz_crt = (XZ) data.getSerializableExtra(XZ.class
                    .getName());
            int update_index=data.getIntExtra("updateIndex", -1);
            switch (requestCode) {
                case 23:
                    if (xz_crt != null&&update_index!=-1) {
                        xzs.set(update_index, xz_crt);
                        Message message=new Message();
                        message.what=RootHandler.UPDATE_LISTVIEW;
                        handler.sendMessage(message);
                    }
                    break;
            }
        }
    }

    private void init() {
        xzActivity.titelCustom.img2_title_right.setOnClickListener(this);
        // The adapter wraps xzs itself, so xzs is modified in place and never replaced.
        gkhtListViewAdapter = new XZListViewAdapter(xzActivity, xzs);
        pullToRefreshListView_xz.setAdapter(gkhtListViewAdapter);
        pullToRefreshListView_xz.setOnRefreshListener(this);
        pullToRefreshListView_xz.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Bundle bundle = new Bundle();
                // The row id is used as the index into xzs and sent as updateIndex so the edited
                // entry returns to the same position.
                bundle.putInt("updateIndex", (int) id);
                bundle.putSerializable(XZ.class.getName(), xzs.get((int) id));
                xzActivity.mainApplication.startActivityForResult(xzActivity, XZInfoActivity.class, Activity.RESULT_OK, 23, bundle);
            }
        });

    }

    /**
     * Top adds always ask for page 1; other loads ask for the page after pageInfo's current page.
     * E.g. after one page has loaded (page 1), a pull-up asks for page 2. The two flags and the
     * dialog are also passed in lstParamInfo together with the handler class given to
     * APIUtil.request.
     */
    public void getData_looking_lists(boolean ifTopAdd, boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
        RequestParams params = new RequestParams();
        params.put("ucode", xzActivity.mainApplication.getUserInfo().getUcode(getActivity()));
        params.put("type", type);
        if (ifTopAdd) {
            params.put("page", 1);
        } else {
            params.put("page", pageInfo.getPage() + 1);
        }
        params.put("pagesize", pageInfo.getNumberofpage());
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
        lstParamInfo.add(paramInfo);
        APIUtil.ParamInfo paramInfo1 = new APIUtil.ParamInfo("ifBottomAdd",
                ifBottomAdd);
        lstParamInfo.add(paramInfo1);
        APIUtil.ParamInfo paramInfo2 = new APIUtil.ParamInfo(
                "progressDialogFragment", progressDialogFragment);
        lstParamInfo.add(paramInfo2);


        APIUtil.request(this, 2, "api/looking/lists", params,
                XZFragment.XZ_lists_HttpResponseHandler.class, lstParamInfo);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // The list is emptied first, so the top-add branch of the response takes its empty-list
        // path and loads page 1 afresh.
        xzs.clear();
        gkhtListViewAdapter.notifyDataSetChanged();
        pageInfo = new PageInfo();
        getData_looking_lists(true, false, null);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Appends the next page; no progress dialog is passed.
        getData_looking_lists(false, true, null);
    }
}
