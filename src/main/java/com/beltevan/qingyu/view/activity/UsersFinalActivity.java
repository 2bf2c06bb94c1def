/*
 * Shows a paged list of nearby users from api/near/crowd, with a filter dialog that picks whether
 * to send a sex parameter. The first page loads in onCreate. Pull-to-refresh asks for the page
 * after the last one loaded and appends it. Picking a filter entry resets paging, clears the list
 * and loads again. The response callback parses the users and paging data into the shared
 * userInfos list and pageInfo. It then posts to the handler, which refreshes the adapter or shows
 * a no-more-data or load-failure toast. Tapping a row opens the user's detail screen with the uid
 * and the UserInfo object.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.adapter.UsersListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class UsersFinalActivity extends BaseFinalActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener {
    /**
     * Set from MainApplication.getInstance() in onCreate and used for logging, the user's ucode
     * and starting activities.
     */
    private MainApplication mainApplication;

    private TitelCustom titelCustom;
    private PullToRefreshListView listView_users;

    private UsersActivityHandler handler;
    /**
     * The same list backs the adapter; responses append to it and filter changes clear it, so the
     * adapter must be notified after each change.
     */
    private ArrayList<UserInfo> userInfos;
    private UsersListViewAdapter usersListViewAdapter;

    private FiltrationListViewAdapter filtrationListViewAdapter;
    private FiltrationDialogFragment filtrationDialogFragment;

    /**
     * Holds the page last loaded; each request asks for page + 1.
     */
    private PageInfo pageInfo;

    /**
     * -1 means no sex parameter is sent; 0 or 1 is sent as "sex".
     */
    private int sex_crt;

    // 创建
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        mainApplication = MainApplication.getInstance();
        if (handler == null)
            handler = new UsersActivityHandler();
        if (userInfos == null) {
            userInfos = new ArrayList<UserInfo>();
        }
        if (pageInfo == null) {
            pageInfo = new PageInfo();
        }
        // The first load has no filter.
        sex_crt = -1;
        initUI();
        // The first load is a plain load, not a bottom append; progressDialogFragment is inherited
        // from BaseFinalActivity.
        getData_users(false, progressDialogFragment, sex_crt);
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());

        // findview
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        listView_users = (PullToRefreshListView) findViewById(R.id.listView_users);

        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        initUI_listView_users();
        initUI_FiltrationDialogFragment();

    }

    private void initUI_FiltrationDialogFragment() {
        // The three entries get ids 0, 1 and 2, which the click callback maps to sex_crt -1, 0 and
        // 1.
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
        Item_data_info dataInfo = new Item_data_info();
        dataInfo.setId(0);
        dataInfo.setTitel(getString(R.string.kall));
        itemDataInfos.add(dataInfo);
        dataInfo = new Item_data_info();
        dataInfo.setId(1);
        dataInfo.setTitel(getString(R.string.zknan));
        itemDataInfos.add(dataInfo);
        dataInfo = new Item_data_info();
        dataInfo.setId(2);
        dataInfo.setTitel(getString(R.string.zknv));
        itemDataInfos.add(dataInfo);

        filtrationListViewAdapter = new FiltrationListViewAdapter(this, itemDataInfos);
        filtrationDialogFragment = new FiltrationDialogFragment(filtrationListViewAdapter,
                new FiltrationDialogFragment.OnItemClick_Callback() {
					@Override
					public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
						mainApplication.logUtil.d("id:" + id);
						// The tapped item's id indexes lstData. Every case resets the page to 0,
						// clears the list and reloads; choosing id 2, for example, sets sex_crt to
						// 1, and the request then sends sex=1 and page=1.
						switch (filtrationListViewAdapter.lstData.get((int) id).getId()) {
							case 0:
								sex_crt = -1;
								pageInfo.setPage(0);
								pageInfo.setTotalcount(0);
								userInfos.clear();
								getData_users(false, progressDialogFragment, sex_crt);
								break;
							case 1:
								sex_crt = 0;
								pageInfo.setPage(0);
								pageInfo.setTotalcount(0);
								userInfos.clear();
								getData_users(false, progressDialogFragment, sex_crt);
								break;
							case 2:
								sex_crt = 1;
								pageInfo.setPage(0);
								pageInfo.setTotalcount(0);
								userInfos.clear();
								getData_users(false, progressDialogFragment, sex_crt);
								break;
						}

						return false;
					}
				}, getString(R.string.sx));
	}

	private void initUI_listView_users() {
		usersListViewAdapter = new UsersListViewAdapter(this, userInfos);

        listView_users.setAdapter(usersListViewAdapter);
        listView_users.setOnRefreshListener(this);
        listView_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putLong("uid", userInfos.get((int) id).getUid());
                if (userInfos.get((int) id) != null) {
                    // The head bitmap is cleared on the list element itself before that element is
                    // put into the bundle as Serializable.
                    userInfos.get((int) id).setBitmap_head(null);
                    bundle.putSerializable(UserInfo.class.getName(), (Serializable) userInfos.get((int) id));
                }
                mainApplication.logUtil.d("userInfos.get((int)id).getUid()"
                        + userInfos.get((int) id).getUid());
                mainApplication.startActivity(UsersFinalActivity.this, UserInfoFinalActivity.class,
                        -1, false, bundle);
            }
        });
    }

    // 获取数据
    private void getData_users(boolean ifBottomAdd, ProgressDialogFragment progressDialogFragment, final int sex) {
        RequestParams params = new RequestParams();
        // Every request carries the current user's ucode.
        params.put("ucode", mainApplication.getUserInfo().getUcode(UsersFinalActivity.this));

        // With sex_crt at -1 the request carries no sex key, so it is not filtered by sex.
        if (sex != -1)
            params.put("sex", sex);
        // After a reset the page is 0, so page 1 is asked for; if the last reply reported page 3,
        // the next refresh asks for page 4.
        params.put("page", pageInfo.getPage() + 1);
        params.put("pagesize", pageInfo.getNumberofpage());
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        // These named values go to APIUtil with the request; the response handler reads an
        // inherited field called ifBottomAdd.
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
        lstParamInfo.add(paramInfo);
        paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
        lstParamInfo.add(paramInfo);
        APIUtil.request(this, 2, "api/near/crowd", params, Near_crowd_HttpResponseHandler.class, lstParamInfo);
    }

    // 恢复时
    @Override
    protected void onResume() {
        super.onResume();
    }

    // 销毁
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 返回键
    @Override
    public void onBackPressed() {
        // Back just finishes, setting no result.
        finish();
    }

    //    点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_right:// 打开筛选对话框
                // The dialog is tagged with its class name in the fragment manager.
                filtrationDialogFragment.show(getFragmentManager(),
                        FiltrationDialogFragment.class.getName());
                break;

//            返回
            case R.id.img_title_left:
                finish();

                break;
            default:
                break;
        }
    }

    //    刷新
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // A pull always takes the append path, so the next page is added below the current rows.
        getData_users(true, progressDialogFragment, sex_crt);
    }

    // 处理类
    private class UsersActivityHandler extends Handler {
        public final static int AD_CURRENT_SUCCESS = 1;
        public final static int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        public final static int UPDATE_LISTVIEW = 3;

        @Override
        public void handleMessage(android.os.Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_LISTVIEW_ADD_BUTTOM:
                    // arg1 == 1 means the response held no users. The toast shows and the list is
                    // left as it is. arg1 == 2 means the response could not be parsed.
                    if (msg.arg1 == 2) {
                        Toast toast = Toast.makeText(mainApplication,
                                getString(R.string.app_data_load_fail), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(mainApplication,
                                getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else
                        usersListViewAdapter.notifyDataSetChanged();
                    // Runs in all three arg1 cases, so the pull indicator stops whether data came,
                    // none came or parsing failed.
                    listView_users.onRefreshComplete();
                    break;
                case UPDATE_LISTVIEW:
                    // The plain load path only notifies the adapter; it shows no toast for an
                    // empty or failed reply.
                    usersListViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    // =================================================================================================
    // 获取附近人群
    public class Near_crowd_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Near_crowd_HttpResponseHandler(Looper loop) {
            super(loop);
            init();
        }

        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    new Gson();
                    // The TypeToken carries the generic type ArrayList<UserInfo> for parsing the
                    // "data" array, while the "paging" object fills pageInfo_crt.
                    Type type = new TypeToken<ArrayList<UserInfo>>() {
                    }.getType();
                    ArrayList<UserInfo> userInfos_crt = null;
                    PageInfo pageInfo_crt = new PageInfo();
                    try {
                        // A parse failure leaves userInfos_crt null, and arg1 = 2 reports the
                        // failure to the handler.
                        userInfos_crt = (ArrayList<UserInfo>) DataUtil.getInstance().getArrayPageInfo(data, "data", type, "paging", pageInfo_crt);
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.arg1 = 2;
                    }
                    // A null or empty list sets arg1 to 1 unless a parse failure has already set
                    // it to 2.
                    if (userInfos_crt != null && userInfos_crt.size() > 0) {
                        if (ifBottomAdd) {
                            // Page and total come from the reply's paging data, so the next
                            // request continues after this page.
                            pageInfo.setPage(pageInfo_crt.getPage());
                            pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
                            userInfos.addAll(userInfos_crt);
                        } else {
                            pageInfo.setPage(pageInfo_crt.getPage());
                            pageInfo.setTotalcount(pageInfo_crt.getTotalcount());
                            userInfos.addAll(userInfos_crt);
                        }
                    } else if (msg.arg1 != 2) {
                        msg.arg1 = 1;
                    }
                    // ifBottomAdd picks the message type, which decides whether the handler shows
                    // toasts and ends the pull.
                    if (ifBottomAdd) {
                        msg.what = UsersActivityHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
                    } else {
                        msg.what = UsersActivityHandler.UPDATE_LISTVIEW;
                    }
                    // Adapter notification and toasts happen in the handler, which was created on
                    // the main thread in onCreate.
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }
}
