/*
 * Shows a paged list of merchants near the place held by the host RoamActivity, and opens
 * ShopInfoFinalActivity for a tapped shop. Each time its view is created, it resets paging,
 * empties the list and requests api/roam/merchants from a fresh PageInfo. Each pull on the list
 * requests the next page. The response callback parses the shops and the paging data and appends
 * the rows to shopInfo, which backs the adapter. It then messages RootHandler, which refreshes the
 * list and, for pulls, shows a toast when the load failed or returned nothing.
 */
package com.beltevan.qingyu.roam;

import android.app.Activity;
import android.app.Fragment;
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
import com.beltevan.qingyu.adapter.ShopsListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.view.activity.ShopInfoFinalActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class RoamShopsFragment extends Fragment implements PullToRefreshBase.OnRefreshListener {
    private View view_root;
    private RootHandler handler;

    /**
     * Set in onAttach. The cast means this fragment can only be attached to a RoamActivity, whose
     * addressInfo and progressDialogFragment it uses.
     */
    private RoamActivity roamActivity;
    /**
     * Backs the list view: the adapter receives it in initUI_listView_shops, and the click handler
     * indexes into it.
     */
    private ArrayList<ShopInfo> shopInfo = new ArrayList<ShopInfo>();
    private ShopsListViewAdapter shopsListViewAdapter;

    PullToRefreshListView listView_shops;

    /**
     * Holds the last page and the total count reported by the server. It is replaced with a fresh
     * instance on each onCreateView.
     */
    private PageInfo pageInfo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        roamActivity = (RoamActivity) activity;

        // The handler is created here on the main thread, so list updates sent from the response
        // callback run on that thread.
        handler = new RootHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflated view is kept and returned again when RoamActivity swaps this same fragment
        // instance back in, so initUI and the adapter are set up only once.
        if (view_root == null) {
            view_root = inflater.inflate(R.layout.fragment_roammes_list, container, false);
            initUI(view_root);
        }


        // Every time the view is shown, the list restarts: paging is reset, old rows are cleared
        // and the adapter is notified before the new load, which runs with ifBottomAdd false.
        pageInfo = new PageInfo();
        shopInfo.clear();
        if (shopsListViewAdapter != null) shopsListViewAdapter.notifyDataSetChanged();
        getData_roam_merchants(false, roamActivity.progressDialogFragment);
        return view_root;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        getData_roam_merchants(true, roamActivity.progressDialogFragment);
    }

    private void initUI(View view) {

        listView_shops = (PullToRefreshListView) view.findViewById(R.id.listView_users);
        initUI_listView_shops();
    }

    private void initUI_listView_shops() {
        shopsListViewAdapter = new ShopsListViewAdapter(roamActivity, shopInfo);
        listView_shops.setAdapter(shopsListViewAdapter);
        listView_shops.setOnRefreshListener(this);
        listView_shops.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // id is used as the index into shopInfo, so the adapter's item ids must equal
                // positions in shopInfo.
                bundle.putLong("uid", shopInfo.get((int) id).getUid());
                if (shopInfo.get((int) id) != null) {
                    bundle.putSerializable(ShopInfo.class.getName(), (Serializable) shopInfo.get((int) id));
                }
                roamActivity.mainApplication.logUtil.d("shopInfo.get((int)id).getUid()" + shopInfo.get((int) id).getUid());
                roamActivity.mainApplication.startActivity(roamActivity, ShopInfoFinalActivity.class, -1, false, bundle);
            }
        });
    }

    // 获取卖家列表
    private void getData_roam_merchants(boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment) {
        //网络请求接口
        RequestParams params = new RequestParams();
        params.put("ucode", roamActivity.mainApplication.getUserInfo().getUcode(getActivity()));
        // Requests the page after the last one recorded; for example, after a reply set page to 3,
        // the next pull sends 4. pageInfo changes only on a non-empty reply, so an empty or failed
        // pull asks for the same page again next time.
        params.put("page", pageInfo.getPage() + 1);
        params.put("pagesize", pageInfo.getNumberofpage());
        // The coordinates come from the latitude/longitude pair of RoamActivity's addressInfo, not
        // from its lat/lng.
        params.put("lng", roamActivity.addressInfo.getLongitude());
        params.put("lat", roamActivity.addressInfo.getLatitude());

        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
        lstParamInfo.add(paramInfo);
        paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
        lstParamInfo.add(paramInfo);

        APIUtil.request(this, 2, "api/roam/merchants", params, Roam_merchants_HttpResponseHandler.class, lstParamInfo);
    }

    public class Roam_merchants_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Roam_merchants_HttpResponseHandler() {
            init();
        }

        private void init() {
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    roamActivity.mainApplication.logUtil.d("data:" + data);

                    Message msg = new Message();
                    Gson gson = new Gson();

                    Type type = new TypeToken<ArrayList<ShopInfo>>() {
                    }.getType();

                    ArrayList<ShopInfo> newShopInfo = null;
                    PageInfo newPageInfo = new PageInfo();
                    try {
                        // A parse failure leaves newShopInfo null, and arg1 = 2 reports the failure
                        // to the handler.
                        newShopInfo = (ArrayList<ShopInfo>) DataUtil.getInstance().getArrayPageInfo(data, "data", type, "paging", newPageInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.arg1 = 2;
                    }

                    // Both branches record the reply's page and totalcount and append the rows. A
                    // first load appends to the list that onCreateView has already cleared.
                    if (newShopInfo != null && newShopInfo.size() > 0) {
                        if (ifBottomAdd) {
                            //向下滚动刷新的时候，取当前page和totalcount
                            pageInfo.setPage(newPageInfo.getPage());
                            pageInfo.setTotalcount(newPageInfo.getTotalcount());

                            shopInfo.addAll(newShopInfo);
                        } else {
                            //初始化刷新的时候，取当前page和totalcount
                            pageInfo.setPage(newPageInfo.getPage());
                            pageInfo.setTotalcount(newPageInfo.getTotalcount());

                            shopInfo.addAll(newShopInfo);
                        }
                    } else if (msg.arg1 != 2) {
                        msg.arg1 = 1;
                    }

                    // The message kind follows ifBottomAdd, so only pulls get toasts and
                    // onRefreshComplete, while a first load only refreshes the adapter. For
                    // example, an empty first page sends UPDATE_LISTVIEW with arg1 set to 1 and
                    // shows no toast.
                    if (ifBottomAdd) {
                        msg.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
                    } else {
                        msg.what = RootHandler.UPDATE_LISTVIEW;
                    }
                    RoamShopsFragment.this.handler.sendMessage(msg);


                    return false;//返回true，结束
                }
            });
        }
    }


    //自定义Handler类，处理消息内容
    private class RootHandler extends Handler {
        public static final int AD_CURRENT_SUCCESS = 1;
        public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        public static final int UPDATE_LISTVIEW = 3;

        @Override
        public void handleMessage(Message msg) {

            roamActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM:
                    if (msg.arg1 == 2) {
                        Toast toast = Toast.makeText(roamActivity.mainApplication, getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(roamActivity.mainApplication, getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else {
                        shopsListViewAdapter.notifyDataSetChanged();
                    }
                    // Runs after each of the three outcomes of a pull reply, so the pull indicator
                    // stops whether the load failed, was empty or added rows.
                    listView_shops.onRefreshComplete();
                    break;
                case RootHandler.UPDATE_LISTVIEW:
                    shopsListViewAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    }
}
