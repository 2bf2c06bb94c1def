/*
 * Shows the signed-in user's chat groups in a list whose rows can be swiped to reveal a delete
 * button. onCreate builds the list and asks the server for the groups; the response handler parses
 * the JSON into Group objects, appends them to the shared groups list and posts a message to
 * RootHandler, which refreshes the adapter. A delete request carries the row position, and only a
 * reply with status code 0 removes that row. Results from the add and group-info screens insert,
 * replace or remove entries in the same groups list before the adapter is notified.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.GroupsListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuListView;
import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Description : 我的群
 */
public class MyGroupsFinalActivity extends BaseFinalActivity implements View.OnClickListener {
    /**
     * Application singleton used here for the user code, logging, and starting or finishing
     * activities.
     */
    private MainApplication mainApplication;

    /**
     * Created with Handler's no-argument constructor, so it is bound to the looper of the thread
     * running onCreate; the response callbacks post messages to it to refresh the adapter.
     */
    private RootHandler handler;

    private TitelCustom titelCustom;

    private SwipeMenuListView listView_groups;

    private GroupsListViewAdapter groupsListViewAdapter;

    /**
     * Backing list handed to the adapter; code in this class changes it in place and then calls
     * notifyDataSetChanged so the rows match.
     */
    private ArrayList<Group> groups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_my);

        mainApplication = MainApplication.getInstance();
        if (handler == null) {
            handler = new RootHandler();
        }
        if (groups == null) {
            groups = new ArrayList<>();
        }

        initUI();

        // Runs after initUI so the adapter and handler exist by the time the response callback
        // uses them.
        getData_chatgroup_my_group();
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);
        listView_groups = (SwipeMenuListView) findViewById(R.id.listView_groups);
        titelCustom.img_title_left.setOnClickListener(this);

        initUI_listView_groups();
    }

    private void initUI_listView_groups() {
        groupsListViewAdapter = new GroupsListViewAdapter(this, groups);

        listView_groups.setAdapter(groupsListViewAdapter);

        listView_groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEdit", true);
                // The group is looked up by the row id cast to int, so this relies on the
                // adapter's item ids being indexes into groups; the Group is put into the bundle
                // under its class name, which is the same key onActivityResult reads back.
                bundle.putSerializable(Group.class.getName(), (Serializable) groups.get((int) id));

                mainApplication.logUtil.d("groups.get((int)id).getUid()" + groups.get((int) id).getUid());

                // The reply from the info screen comes back to onActivityResult under
                // GroupInfoFinalActivity.requestcode.
                mainApplication.startActivityForResult(MyGroupsFinalActivity.this, GroupInfoFinalActivity.class, -1, GroupInfoFinalActivity.requestcode, bundle);
            }
        });

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Each row gets exactly one menu item, so the delete button is always at menu index 0;
            // its width is 90dp converted to pixels for the current screen.
            @Override
            public void create(SwipeMenu menu) {
                //create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                //set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                //set item width
                deleteItem.setWidth(SystemUtil.dip2px(MyGroupsFinalActivity.this, 90));
                deleteItem.setTitle(getString(R.string.delete));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                //add to menu
                menu.addMenuItem(deleteItem);
            }
        };

        listView_groups.setMenuCreator(creator);

        listView_groups.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        mainApplication.logUtil.d("index:" + index);
                        // The list is not changed here; the row is removed only after the server
                        // confirms, using the position sent along with the request.
                        getData_chatgroup_delete(groups.get(position).getCg_id(), position);
                        break;
                }
            }
        });
    }

    /**
     * 请求群列表
     */
    private void getData_chatgroup_my_group() {
        final RequestParams params = new RequestParams();
        // The user code identifies whose groups the server returns.
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));

        // The handler class, not an instance, is passed; its constructor takes a Looper.
        APIUtil.request(this, 2, "api/chatgroup/my_group", params, Chatgroup_my_group_HttpResponseHandler.class);
    }

    /**
     * 请求删除群
     */
    private void getData_chatgroup_delete(long cg_id, int position) {
        final RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cg_id", cg_id);

        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
        // The row position travels with the request as a ParamInfo named "position", matching the
        // delete handler's position field.
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("position", position);
        lstParamInfo.add(paramInfo);

        APIUtil.request(this, 2, "api/chatgroup/delete", params, Chatgroup_delete_HttpResponseHandler.class, lstParamInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
        if (resultcode == Activity.RESULT_OK) {
            switch (requestcode) {
                // Results other than RESULT_OK, and any other request code, are ignored here but
                // still reach super below.
                case GroupAddFinalActivity.requestCode:
                    if (intent != null) {
                        Group group_crt = (Group) intent.getSerializableExtra(Group.class.getName());
                        if (group_crt != null) {
                            // A newly created group goes to the top of the list.
                            groups.add(0, group_crt);
                            groupsListViewAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case GroupInfoFinalActivity.requestcode:
                    if (intent != null) {
                        Group group_crt = (Group) intent.getSerializableExtra(Group.class.getName());
                        // An updateIndex of -1 means the caller gave no index, and the group is
                        // then found by cg_id instead; for example, with cg_ids [5, 8, 12], a
                        // delete result carrying cg_id 8 and no index removes index 1, leaving [5,
                        // 12].
                        int update_index = intent.getIntExtra("updateIndex", -1);
                        boolean is_delete = intent.getBooleanExtra("is_delete", false);
                        if (is_delete) {
                            if (update_index != -1) {
                                groups.remove(update_index);
                            } else {
                                if (group_crt != null) {
                                    for (int i = 0; i < groups.size(); i++) {
                                        if (groups.get(i).getCg_id() == group_crt.getCg_id()) {
                                            groups.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            if (group_crt != null) {
                                if (update_index == -1) {
                                    for (int i = 0; i < groups.size(); i++) {
                                        if (groups.get(i).getCg_id() == group_crt.getCg_id()) {
                                            groups.set(i, group_crt);
                                            break;
                                        }
                                    }
                                } else {
                                    // With an index supplied, the entry at that index is replaced
                                    // without comparing cg_id.
                                    groups.set(update_index, group_crt);
                                }
                            }
                        }
                        // Runs for every info result that has an intent, even when no entry
                        // matched.
                        groupsListViewAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
        super.onActivityResult(requestcode, resultcode, intent);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, while the title's left button closes the screen through
        // mainApplication.finishActivity.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(MyGroupsFinalActivity.this, -1, 0, null);
                break;
            case R.id.img_title_right: //新增群
                // A created group comes back to onActivityResult under
                // GroupAddFinalActivity.requestCode and is inserted at index 0.
                mainApplication.startActivityForResult(MyGroupsFinalActivity.this, GroupAddFinalActivity.class, -1, GroupAddFinalActivity.requestCode, null);
                break;
        }
    }

    /**
     * Both handled message kinds only refresh the adapter, since the list was already changed by
     * the sender; any other what value falls to default and is ignored.
     */
    private class RootHandler extends Handler {
        public static final int AD_CURRENT_SUCCESS = 0x01;
        public static final int CHATGROUP_DELETE_SUCCESS = 0x02;
        public static final int UPDATE_LISTVIEW = 0x03;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case CHATGROUP_DELETE_SUCCESS: //删除群请求成功
                    groupsListViewAdapter.notifyDataSetChanged();
                    break;
                case UPDATE_LISTVIEW: //更新列表
                    groupsListViewAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 自定义BaseAsyncHttpResponseHandler
     * 获取我的群
     */
    public class Chatgroup_my_group_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        /**
         * init attaches the progress dialog and the success callback as soon as the handler is
         * built.
         */
        public Chatgroup_my_group_HttpResponseHandler(Looper looper) {
            super(looper);

            init();
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);

            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    Message msg = new Message();

                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the full ArrayList<Group> type, so
                    // Gson builds Group elements rather than generic maps.
                    Type type =
                            new TypeToken<ArrayList<Group>>() {
                            }.getType();
                    ArrayList<Group> groups_crt = null;
                    // A parse failure is only printed and leaves groups_crt null, which is then
                    // handled like an empty reply.
                    try {
                        groups_crt = gson.fromJson(data, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if ((groups_crt != null) && (groups_crt.size() > 0)) {
                        // Appends to what is already in the list; on the first load from onCreate
                        // the list starts empty.
                        groups.addAll(groups_crt);
                    } else {
                        // An empty or unparseable reply still posts UPDATE_LISTVIEW, with arg1 set
                        // to 1 to mark that no groups came back.
                        msg.arg1 = 1;
                    }
                    msg.what = RootHandler.UPDATE_LISTVIEW;
                    handler.sendMessage(msg);

                    return false;
                }
            });
        }
    }

    /**
     * 自定义BaseAsyncHttpResponseHandler
     * 群删除
     */
    public class Chatgroup_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        /**
         * Index into groups of the row to remove once the server confirms the delete.
         */
        int position;

        public Chatgroup_delete_HttpResponseHandler(Looper looper) {
            super(looper);

            init();
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            // Goes with the ResultInfo overload of onCallbackSuccess below, which reads the status
            // code and message.
            setIfReturnAllData(true);

            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(final ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);

                    // Only a present status with code 0 counts as success; any other code or a
                    // missing status leaves the list unchanged.
                    if ((resultInfo != null) && (resultInfo.getStatus() != null)) {
                        //删除成功
                        if ((resultInfo.getStatus().getCode() == 0)) {
                            //提示
                            if ((resultInfo.getStatus().getMsg() != null) && !"".equals(resultInfo.getStatus().getMsg())) {
                                // The server's message is shown only when it is non-null and not
                                // empty.
                                Toast.makeText(MyGroupsFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                            }

                            // Removes by the index captured when the request was sent; for
                            // example, deleting row 2 of [A, B, C, D] removes C, leaving [A, B,
                            // D].
                            groups.remove(position);

                            Message msg = new Message();
                            msg.what = RootHandler.CHATGROUP_DELETE_SUCCESS;
                            // The adapter refresh is posted through RootHandler rather than called
                            // here.
                            handler.sendMessage(msg);
                        }
                    }
                    return false;
                }
            });
        }
    }
}
