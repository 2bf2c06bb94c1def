/*
 * Shows a paged list of XY entries loaded from "api/fate/lists", with pull-down refresh, pull-up
 * paging and a sex filter chosen in a dialog. getData_fate_lists builds each request from pageInfo
 * and sex_crt. The reply goes to XY_lists_HttpResponseHandler, whose callback merges parsed rows
 * into the shared xys list and pageInfo and then posts a Message to RootHandler. RootHandler
 * refreshes the adapter, shows toasts and ends the pull indicator. The adapter holds the same xys
 * instance, so every change to xys must be followed by notifyDataSetChanged. The title buttons
 * close the screen, open DGAddFinalActivity to add an XY (its result is handled in
 * onActivityResult), or show the filter dialog.
 */
package com.beltevan.qingyu.xy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.XY;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.DGAddFinalActivity;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class XYsFinalActivity extends BaseFinalActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {
    /**
     * Created in onCreate on the main thread, so messages posted from the response callback are
     * handled on the UI thread, where the adapter is refreshed.
     */
    private RootHandler handler;
    public TitelCustom titelCustom;
    public PullToRefreshListView pullToRefreshListView_xys;
    public XYsListViewAdapter xYsListViewAdapter;
    /**
     * The one list instance the adapter shows; code clears, prepends to or appends to it in place
     * and never replaces it, because the adapter keeps this reference.
     */
    public ArrayList<XY> xys;
    /**
     * Last page number and total count taken from the server; every request except a top refresh
     * asks for getPage() + 1.
     */
    public PageInfo pageInfo;
    private FiltrationListViewAdapter filtrationListViewAdapter;
    private FiltrationDialogFragment filtrationDialogFragment;
    /**
     * Sent as the "sex" parameter; -1 means no filter and is set by the All option and by
     * pull-down refresh.
     */
    private int sex_crt = -1;//0男 1 女

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xys);
        handler = new RootHandler();
        xys = new ArrayList<XY>();
        pageInfo = new PageInfo();
        mainApplication.logUtil.d("onCreate");
        initUI();
        // First load: neither flag is set, so it asks for page getPage() + 1 and the reply is
        // routed to UPDATE_LISTVIEW.
        getData_fate_lists(false, false, progressDialogFragment);
    }

    @Override
    public void onBackPressed() {
        mainApplication.logUtil.d("onBackPressed");
        // Closes through the application helper with RESULT_OK instead of the default back
        // handling.
        mainApplication.finishActivity(this, RESULT_OK, 0, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If an XY comes back, it goes first in the list. Otherwise the list and paging are reset
        // and loaded again from the start.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case DGAddFinalActivity.requestCode:
                    XY xy = (XY) data.getSerializableExtra(XY.class.getName());
                    if (xy != null) {
                        // Index 0 puts the new entry at the top without a reload.
                        xys.add(0, xy);
                        xYsListViewAdapter.notifyDataSetChanged();
                    } else {
                        xys.clear();
                        xYsListViewAdapter.notifyDataSetChanged();
                        // A fresh PageInfo drops the old page number, so the reload starts over
                        // instead of continuing from the old page.
                        pageInfo = new PageInfo();
                        getData_fate_lists(false, false, progressDialogFragment);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(this, RESULT_OK, 0, null);
                break;
            case R.id.img_title_right:
                Bundle bundle = new Bundle();
                bundle.putInt("add_type", DGAddFinalActivity.ADD_TYPE_XY);
                bundle.putString(getString(R.string.title), getString(R.string.fx_fbxy));
                // Uses DGAddFinalActivity.requestCode so that onActivityResult can match the
                // reply.
                mainApplication.startActivityForResult(this, DGAddFinalActivity.class, RESULT_OK, DGAddFinalActivity.requestCode, bundle);
                break;
            case R.id.img2_title_right:
                // Shows the dialog that initUI_FiltrationDialogFragment built once.
                filtrationDialogFragment.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                break;
            default:
                break;
        }
    }

    /**
     * 初始化U控件
     */
    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);
        titelCustom.img2_title_right.setOnClickListener(this);

        pullToRefreshListView_xys = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView_xys);
        // The adapter gets xys itself, so later changes to that list show up after
        // notifyDataSetChanged.
        xYsListViewAdapter = new XYsListViewAdapter(this, xys);
        pullToRefreshListView_xys.setAdapter(xYsListViewAdapter);
        // Routes pull gestures to onPullDownToRefresh and onPullUpToRefresh below.
        pullToRefreshListView_xys.setOnRefreshListener(this);
        pullToRefreshListView_xys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // id is used as the index into xys because XYsListViewAdapter.getItemId returns
                // the row position.
                bundle.putSerializable(XY.class.getName(), xys.get((int) id));
                // Request code 23 matches no case in onActivityResult, so that screen's result
                // changes nothing here.
                mainApplication.startActivityForResult(XYsFinalActivity.this, XYInfoActivity.class, RESULT_OK, 23, bundle);
            }
        });

        initUI_FiltrationDialogFragment();
    }

    /**
     * 更新U控件
     */
    private void updateUI() {
    }

    /**
     * Builds three filter options with ids 0, 1 and 2 and a dialog whose callback maps the chosen
     * id to sex_crt (-1, 0, 1) and restarts the list. Example: picking id 2 sets sex_crt to 1 and
     * the page to 0, so the request sends sex=1 and page=1.
     */
    private void initUI_FiltrationDialogFragment() {
        ArrayList<Item_data_info> lstData = new ArrayList<>();
        Item_data_info dataInfo = new Item_data_info();
        dataInfo.setId(0);
        dataInfo.setTitel(getString(R.string.kall));
        lstData.add(dataInfo);

        Item_data_info dataInfo1 = new Item_data_info();
        dataInfo1.setId(1);
        dataInfo1.setTitel(getString(R.string.zknan));
        lstData.add(dataInfo1);

        Item_data_info dataInfo2 = new Item_data_info();
        dataInfo2.setId(2);
        dataInfo2.setTitel(getString(R.string.zknv));
        lstData.add(dataInfo2);

        filtrationListViewAdapter = new FiltrationListViewAdapter(this, lstData);
        filtrationDialogFragment = new FiltrationDialogFragment(filtrationListViewAdapter, new FiltrationDialogFragment.OnItemClick_Callback() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainApplication.logUtil.d("id:" + id);
                // The option is looked up through the adapter's list, so the switch is on the
                // option's own id and not on the row position.
                switch (filtrationListViewAdapter.lstData.get((int) id).getId()) {
                    case 0://全部
                        sex_crt = -1;
                        // Page 0, total 0 and an empty list make the next request ask for page 1
                        // and take the plain-load path.
                        pageInfo.setPage(0);
                        pageInfo.setTotalcount(0);
                        xys.clear();
                        xYsListViewAdapter.notifyDataSetChanged();
                        getData_fate_lists(false, false, progressDialogFragment);
                        break;
                    case 1://只看男
                        sex_crt = 0;
                        pageInfo.setPage(0);
                        pageInfo.setTotalcount(0);
                        xys.clear();
                        xYsListViewAdapter.notifyDataSetChanged();
                        getData_fate_lists(false, false, progressDialogFragment);
                        break;
                    case 2://只看女
                        sex_crt = 1;
                        pageInfo.setPage(0);
                        pageInfo.setTotalcount(0);
                        xys.clear();
                        xYsListViewAdapter.notifyDataSetChanged();
                        getData_fate_lists(false, false, progressDialogFragment);
                        break;
                    default:
                        break;
                }
                return false;
            }
        }, getString(R.string.sx));
    }

    /**
     * 获取缘分列表
     *
     * @param ifTopAdd          是否是第一页（最新数据），否则是下一页的
     * @param ifBottomAdd       是否是上拉加载下一页
     */
    public void getData_fate_lists(boolean ifTopAdd, boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("sex", sex_crt);
        // A top refresh always asks for page 1. Other loads ask for the page after the stored one;
        // for example, a stored page of 2 gives page=3.
        if (ifTopAdd)// 下拉加的
            params.put("page", 1);
        else// 下一页的
            params.put("page", pageInfo.getPage() + 1);
        params.put("pagesize", pageInfo.getNumberofpage());
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
        // The flags and the progress dialog are sent as named ParamInfo entries together with the
        // handler class, not as a handler instance. The reply code reads ifTopAdd and ifBottomAdd
        // to decide how to merge.
        APIUtil.ParamInfo urlParamInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
        lstParamInfo.add(urlParamInfo);
        urlParamInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
        lstParamInfo.add(urlParamInfo);
        urlParamInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
        lstParamInfo.add(urlParamInfo);
        APIUtil.request(this, 2, "api/fate/lists", params, XY_lists_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * 缘分列表响应回调
     */
    public class XY_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        private ProgressDialogFragment progressDialogFragment;

        public XY_lists_HttpResponseHandler() {
            init();
        }

        private void init() {
            setProgressDialogFragment(this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    XYsFinalActivity.this.mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    ArrayList<XY> xys_crt = null;
                    // TypeToken keeps the generic element type so the parser can build an
                    // ArrayList<XY>. Page and total are later read from pageInfo_crt.
                    Type type = new TypeToken<ArrayList<XY>>() {
                    }.getType();
                    PageInfo pageInfo_crt = new PageInfo();
                    try {
                        // On a parse failure xys_crt stays null, and arg1 = 2 reports the failure
                        // to the handler.
                        xys_crt = (ArrayList<XY>) DataUtil.getInstance().getArrayPageInfo(data, "data", type, "paging", pageInfo_crt);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.arg1 = 2;
                    }
                    boolean isHasNewData = false;
                    // A null or empty result merges nothing and leaves isHasNewData false.
                    if (xys_crt != null && xys_crt.size() > 0) {
                        if (ifTopAdd) {//如果是下拉事件
                            if (xys.size() > 0) {//如果已经有内容了,则只添加比第一条更新的内容
                                XY xy_first = xys.get(0);
                                // Walking from the end and inserting each newer item at index 0
                                // keeps the server's order, and every item is compared with the
                                // original first entry. Example: the first entry has time 100 and
                                // the reply has times [130, 120, 90]. 90 is skipped, 120 goes in,
                                // then 130 goes before it, giving [130, 120, 100, ...].
                                for (int i = xys_crt.size() - 1; i >= 0; i--) {
                                    XY tong_crt = xys_crt.get(i);
                                    if (tong_crt.getTime() > xy_first.getTime()) {
                                        xys.add(0, tong_crt);
                                        isHasNewData = true;
                                    }
                                }
                            } else {//否则直接添加
                                pageInfo.setPage(pageInfo_crt.getPage());
                                pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
                                xys.addAll(xys_crt);
                                isHasNewData = true;
                            }
                        } else if (ifBottomAdd) {//上拉加载下一页的事件
                            // Bottom and initial loads copy the server's page and total, so the
                            // next request asks for the following page. The top path copies
                            // them only when it fills an empty list.
                            pageInfo.setPage(pageInfo_crt.getPage());
                            pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
                            xys.addAll(xys_crt);
                            isHasNewData = true;
                        } else {//加载下一页
                            pageInfo.setPage(pageInfo_crt.getPage());
                            pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
                            xys.addAll(xys_crt);
                            isHasNewData = true;
                        }
                    }
                    // arg1 ends as 0 when rows were added, 1 when nothing new arrived and 2 when
                    // parsing failed; a 2 is never overwritten.
                    if (!isHasNewData && msg.arg1 != 2) {
                        msg.arg1 = 1;
                    }
                    // The load mode picks the message code, which tells RootHandler whether to
                    // stop a pull indicator and which toast wording to use.
                    if (ifTopAdd) {// 下拉加的
                        msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
                    } else if (ifBottomAdd) {
                        msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
                    } else {// 下一页的
                        msg.what = RootHandler.UPDATE_LISTVIEW;
                    }
                    XYsFinalActivity.this.handler.sendMessage(msg);

                    return false;
                }
            });
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Pull-down also drops the sex filter and empties the list first, so the reply fills an
        // empty list and copies the server's paging.
        sex_crt = -1;
        pageInfo.setPage(0);
        pageInfo.setTotalcount(0);
        xys.clear();
        xYsListViewAdapter.notifyDataSetChanged();
        getData_fate_lists(true, false, progressDialogFragment);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Asks for the page after the stored one; the reply appends rows and advances pageInfo.
        getData_fate_lists(false, true, progressDialogFragment);
    }

    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 5;
        /**
         * Message codes, one per load mode, set in the response callback.
         */
        public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
        public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        public static final int UPDATE_LISTVIEW = 3;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_LISTVIEW_ADD_TOP:// 下拉加的
                    // arg1 2 means the reply could not be parsed and 1 means nothing new; only 0
                    // refreshes the adapter.
                    if (msg.arg1 == 2) {
                        Toast toast = Toast.makeText(XYsFinalActivity.this, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
                        // Pull-down toasts appear near the top and pull-up toasts near the bottom,
                        // each offset 100 pixels from that edge.
                        toast.setGravity(Gravity.TOP, 0, 100);
                        toast.show();
                    } else if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(XYsFinalActivity.this, getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 100);
                        toast.show();
                    } else {
                        xYsListViewAdapter.notifyDataSetChanged();
                    }
                    // Runs in every outcome so the pull indicator stops even after a failure.
                    pullToRefreshListView_xys.onRefreshComplete();
                    break;
                case UPDATE_LISTVIEW_ADD_BUTTOM:
                    if (msg.arg1 == 2) {
                        Toast toast = Toast.makeText(XYsFinalActivity.this, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(XYsFinalActivity.this, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else {
                        xYsListViewAdapter.notifyDataSetChanged();
                    }
                    pullToRefreshListView_xys.onRefreshComplete();
                    break;
                case UPDATE_LISTVIEW:
                    // Initial, filter and reset loads only refresh; arg1 is ignored here, so those
                    // loads show no toast.
                    xYsListViewAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }
}
