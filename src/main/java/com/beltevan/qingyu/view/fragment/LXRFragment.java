/*
 * Shows the signed-in user's friends as an alphabetical list, with a letter bar on the right, a
 * search box, a blacklist entry and swipe-to-delete. A request to "api/chatfriends/lists" gets the
 * friends. Its callback sorts them under letter header rows in userInfos, records each letter's
 * first row in selector, and posts to RootHandler. RootHandler refreshes the adapter, sets the
 * search hint and rebuilds the letter bar. Deleting posts to "api/chatfriends/delete"; its
 * callback removes the row, shifts selector and posts another refresh. The callbacks, the handler
 * and the bar's touch listener all share userInfos, selector and height.
 */
package com.beltevan.qingyu.view.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.LXRListViewAdapter;
import com.beltevan.qingyu.common.CommParam;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.friendadd.UsersFriendAddFinalActivity;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.beltevan.qingyu.view.activity.UsersHMDActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenu;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuCreator;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuItem;
import com.handmark.pulltorefresh.library.swipemenulistview.SwipeMenuListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 通讯录
 */
@SuppressLint("ValidFragment")
public class LXRFragment extends Fragment implements View.OnClickListener {
    @ViewInject(id = R.id.tv_showIndex)
    TextView tv_showIndex;// 显示字母索引
    @ViewInject(id = R.id.layout_index)
    LinearLayout layout_index;// 右侧字母索引
    @ViewInject(click = "onClick", id = R.id.btn_search)
    Button btn_search;// 搜索
    @ViewInject(click = "onClick", id = R.id.layout_hmd)
    ViewGroup layout_hmd;// 黑名单
    @ViewInject(id = R.id.edt_search)
    EditText edt_search;// 输入搜索内容
    SwipeMenuListView listView_users;// 用户列表
    private View viewRoot;
    /**
     * Holds letter header rows, which are UserInfo objects with only lxr_index set, and friends,
     * in display order. The adapter reads this same list, so the code clears, refills and removes
     * from it in place and never replaces it.
     */
    public ArrayList<UserInfo> userInfos;// 用户列表集合
    private MainFinalActivity mainActivity;
    private RootHandler handler;
    private LXRListViewAdapter lxrListViewAdapter;// 联系人adapter
    /**
     * The bar's 27 entries. height is the bar's measured height divided by this length, and a
     * touch's Y divided by height picks an entry from this array.
     */
    private String[] indexStr = {"#", "A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z"};
    /**
     * Pixels per bar letter. It stays 0 until an UPDATE_LISTVIEW or CHATFRIENDS_DELETE_SUCCESS
     * message measures the bar.
     */
    private int height; // 字体高度
    private boolean flag = false; // 是否显示字母对话框
    /**
     * Maps a bar letter to the userInfos index of its first row, which is that letter's header.
     * Letters with no friends are absent, so touching them scrolls nowhere.
     */
    private HashMap<String, Integer> selector; // 存有每个首字母对应的位置

    /**
     * Null until the first search. After that it is sent with every list request, including the
     * reloads from onCreateView and onResume. A cleared box stores an empty string, which is still
     * sent because only null is left out.
     */
    private String name;// 搜索关键字

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are created only if missing, so the fragment keeps one handler and one list while
        // its view is destroyed and recreated.
        if (handler == null) {
            handler = new RootHandler();
        }
        if (userInfos == null) {
            userInfos = new ArrayList<UserInfo>();
        }
    }

    /**
     * 创建UI，已创建过则只重新获取数据
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (MainFinalActivity) getActivity();
        // The inflated view is kept in viewRoot, so later calls reuse the same views, injected
        // fields and adapter. On those calls the list is emptied and refetched without a progress
        // dialog.
        if (viewRoot == null) {
            viewRoot = inflater
                    .inflate(R.layout.fragment_lxr, container, false);
            // Injection must run before initUI, which uses the injected layout_hmd, btn_search and
            // edt_search.
            FinalActivity.initInjectedView(this, viewRoot);
            initUI();
            getData_chatfriends_lists(mainActivity.progressDialogFragment);// 获取朋友列表
        } else {
            userInfos.clear();
            lxrListViewAdapter.notifyDataSetChanged();
            getData_chatfriends_lists(null);
        }
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A flag in CommParam asks for a reload. It is reset before fetching, so each request
        // causes one reload.
        if (CommParam.getInstance().isupdateLXR()) {
            CommParam.getInstance().setIsupdateLXR(false);
            userInfos.clear();
            lxrListViewAdapter.notifyDataSetChanged();
            getData_chatfriends_lists(null);
        }
    }

    /**
     * 先隐藏键盘，再销毁View
     */
    @Override
    public void onDestroyView() {
        SystemUtil.hiddenKeyBord2(mainActivity);
        super.onDestroyView();
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        TitelCustom titelCustom = (TitelCustom) viewRoot
                .findViewById(R.id.titelCustom);
        listView_users = (SwipeMenuListView) viewRoot
                .findViewById(R.id.listView_users);
        // title
        titelCustom.img_title_right.setOnClickListener(this);
        // 黑名单
        layout_hmd.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        // The adapter is created here, before the first fetch, because RootHandler and onResume
        // both call lxrListViewAdapter.
        initUI_listView_users();
        initUI_search();
    }

    /**
     * 初始化搜索
     */
    private void initUI_search() {
        btn_search.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        edt_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button appears once text is typed. Nothing here hides it again when the text
                // is cleared.
                if (s.length() != 0) {
                    if (btn_search.getVisibility() != View.VISIBLE) {
                        btn_search.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * 初始化用户列表
     */
    private void initUI_listView_users() {
        // The adapter is bound to the userInfos list itself, so later changes only need
        // notifyDataSetChanged.
        lxrListViewAdapter = new LXRListViewAdapter(mainActivity, userInfos);
        listView_users.setAdapter(lxrListViewAdapter);
        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each swipe menu gets one item, so in the click listener the delete item is
                // always index 0. Its width is 90 dp converted to pixels for the current screen.
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        mainActivity);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(SystemUtil.dip2px(mainActivity, 90));
                deleteItem.setTitle(getString(R.string.remove));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        listView_users.setMenuCreator(creator);

// step 2. listener item click event
        listView_users
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position, SwipeMenu menu,
                                                int index) {
                        switch (index) {
                            case 0:
                                mainActivity.mainApplication.logUtil.d("index:"
                                        + index);
                                // Rows whose uid is -1 send no delete request.
                                if (userInfos.get(position).getUid() == -1) {
                                    break;
                                }
                                getData_chatfriends_delete(userInfos.get(
                                        position).getUid());
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Created in onCreate on the UI thread. It runs the view updates that the HTTP callbacks hand
     * over as messages.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_LISTVIEW = 1;
        public static final int UPDATE_LISTVIEW_USERS = 2;
        public static final int CHATFRIENDS_DELETE_SUCCESS = 3;

        @Override
        public void handleMessage(Message msg) {
            mainActivity.mainApplication.logUtil.d("handleMessage msg.what:"
                    + msg.what);
            // 如果没有在联系人菜单中，就不处理接收的消息
            if (!isVisible()) {
                // While the fragment is hidden only the adapter is told that the sender has
                // already changed userInfos; the rest of the message is discarded.
                lxrListViewAdapter.notifyDataSetChanged();
                return;
            }
            switch (msg.what) {
                case UPDATE_LISTVIEW:
                    lxrListViewAdapter.notifyDataSetChanged();
                    // 搜索提示相关
                    if (msg.obj != null) {
                        edt_search.setHint(msg.obj.toString());
                    }
                    // 索引 相关
                    height = layout_index.getMeasuredHeight();
                    height = height / indexStr.length;
                    // The bar is rebuilt only after height is set, because every letter view takes
                    // that height.
                    getIndexView();
                    break;
                case UPDATE_LISTVIEW_USERS:
                    lxrListViewAdapter.notifyDataSetChanged();
                    break;
                // By now the delete callback has removed the row and shifted selector, so only the
                // adapter and the bar are redrawn.
                case CHATFRIENDS_DELETE_SUCCESS:
                    lxrListViewAdapter.notifyDataSetChanged();
                    // 索引 相关
                    height = layout_index.getMeasuredHeight();
                    height = height / indexStr.length;
                    getIndexView();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 添加好友
            case R.id.img_title_right:
                mainActivity.mainApplication.startActivity(mainActivity,
                        UsersFriendAddFinalActivity.class, -1, false, null);
                break;
            // 黑名单
            case R.id.layout_hmd:
                mainActivity.mainApplication.startActivity(mainActivity,
                        UsersHMDActivity.class, -1, false, null);
                break;
            // 搜索
            case R.id.btn_search:
                // The trimmed text becomes the persistent name filter, and this fetch shows the
                // activity's progress dialog.
                name = edt_search.getText().toString().trim();
                getData_chatfriends_lists(mainActivity.progressDialogFragment);// 获取朋友列表
                break;

            default:
                break;
        }

    }

    /**
     * 删除好友
     */
    public class Chatfriends_delete_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {
        /**
         * Id of the friend being deleted. The callback removes the first row whose uid equals it.
         */
        long uid;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        /**
         * APIUtil.request is given this class rather than an instance. It also gets a "uid"
         * parameter entry, which matches this class's uid property.
         */
        public Chatfriends_delete_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(mainActivity.progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainActivity.mainApplication.logUtil.d("resultInfo:"
                            + resultInfo);
                    // A missing result, a missing status or a non-zero status code returns here
                    // without touching the list.
                    if (resultInfo == null || resultInfo.getStatus() == null
                            || resultInfo.getStatus().getCode() != 0) {
                        return false;
                    }
                    // The server's message is shown only when it is present and non-empty.
                    if (resultInfo.getStatus().getMsg() != null
                            && !"".equals(resultInfo.getStatus().getMsg())) {
                        Toast toast = Toast.makeText(mainActivity, resultInfo
                                        .getStatus().getMsg(),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // 移除好友列表中的该好友
                    for (int i = 0; i < userInfos.size(); i++) {
                        if (userInfos.get(i).getUid() == uid) {
                            userInfos.remove(i);
                            if (selector != null) {
                                for (Map.Entry<String, Integer> entry : selector.entrySet()) {
                                    if (entry.getValue() > i) {
                                        entry.setValue(entry.getValue() - 1);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // 刷新列表
                    Message msg = new Message();
                    msg.what = RootHandler.CHATFRIENDS_DELETE_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }

    }

    /**
     * 删除好友
     *
     * @param uid 好友User ID
     */
    private void getData_chatfriends_delete(long uid) {
        // Sends the current user's ucode and the uid of the friend to remove.
        RequestParams params = new RequestParams();
        params.put("ucode", mainActivity.mainApplication.getUserInfo().getUcode(getActivity()));
        params.put("uid", uid);
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("uid", uid);
        lstParamInfo.add(paramInfo);
        APIUtil.request(this, 2, "api/chatfriends/delete",
                params, Chatfriends_delete_HttpResponseHandler.class,
                lstParamInfo);
    }

    /**
     * 联系人列表
     */
    public class Chatfriends_lists_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {
        public Chatfriends_lists_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {

                    mainActivity.mainApplication.logUtil.d("data:" + data);

                    Message msg = new Message();
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<UserInfo>>() {
                    }.getType();

                    // Stays null when data cannot be parsed as a UserInfo list. The exception is
                    // printed and the empty branch below runs.
                    ArrayList<UserInfo> userInfos_crt = null;
                    try {
                        userInfos_crt = gson.fromJson(data, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared before rebuilding, because sortList appends to userInfos.
                    userInfos.clear();

                    if (userInfos_crt != null && userInfos_crt.size() > 0) {
                        // 处理数据
                        String[] allNames = sortIndex(userInfos_crt);
                        sortList(allNames, userInfos_crt);

                        selector = new HashMap<String, Integer>();
                        // Scans in bar order and takes, for each letter, the first row with that
                        // lxr_index, which is its header row. For example, rows [L, lisi, Z,
                        // zhangsan] give L→0 and Z→2.
                        for (int j = 0; j < indexStr.length; j++) {
                            for (int i = 0; i < userInfos.size(); i++) {
                                if (indexStr[j].equals(userInfos.get(i)
                                        .getLxr_index())) {
                                    selector.put(indexStr[j], i);
                                    break;
                                }
                            }
                        }
                        // The hint counts parsed friends only, not header rows.
                        msg.obj = String.format(mainActivity
                                        .getString(R.string.input_name_search2),
                                userInfos_crt.size());
                    } else {
                        msg.obj = String.format(mainActivity
                                .getString(R.string.input_name_search2), 0);
                        msg.arg1 = 1;
                    }

                    // Every reply, empty or not, ends in one UPDATE_LISTVIEW message, so the hint
                    // and bar are always refreshed.
                    msg.what = RootHandler.UPDATE_LISTVIEW;
                    handler.sendMessage(msg);

                    return false;
                }
            });
        }
    }

    /**
     * 获取联系人列表
     */
    public void getData_chatfriends_lists(ProgressDialogFragment progressDialogFragment) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainActivity.mainApplication.getUserInfo()
                .getUcode(getActivity()));
        // Without a search, the name parameter is left out.
        if (name != null) {
            params.put("name", name);
        }
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        // The dialog, or null for a silent reload, is passed to APIUtil.request as a named
        // parameter.
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("progressDialogFragment", progressDialogFragment);
        lstParamInfo.add(paramInfo);
        APIUtil.request(this, 2,
                "api/chatfriends/lists", params,
                Chatfriends_lists_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * 初始化右侧字母索引表
     */

    public void getIndexView() {
        // Each reload draws the bar afresh, rather than adding a second copy of the letters.
        layout_index.removeAllViews();
        // One LayoutParams of height pixels is shared by all 27 letter views, so the letters stack
        // evenly only once height has been set.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, height);
        for (int i = 0; i < indexStr.length; i++) {
            TextView tv = new TextView(mainActivity);
            tv.setLayoutParams(params);
            tv.setText(indexStr[i]);
            tv.setTextColor(getResources().getColor(R.color.bg_title_hyq));
            tv.setPadding(10, 0, 10, 0);
            layout_index.addView(tv);

            // Set on the whole bar inside the loop, so each pass replaces the previous listener
            // and the last one handles touches for every letter.
            layout_index.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 当前的Y坐标/字体的高度=位置
                    float y = event.getY();
                    // Divides touch Y by the per-letter height. With height 20, y = 65 gives index
                    // 3, which is "C". An index outside 0..26 from a drag past the bar's ends
                    // skips the scroll.
                    int index = (int) (y / height);
                    if (index > -1 && index < indexStr.length) {// 防止越界
                        String key = indexStr[index];
                        if (key != null && selector != null && selector.containsKey(key)) {
                            int pos = selector.get(key);
                            if (listView_users.getHeaderViewsCount() > 0) {// 防止ListView有标题栏
                                listView_users.setSelectionFromTop(listView_users.getHeaderViewsCount() + pos, 0);
                            } else {
                                listView_users.setSelectionFromTop(pos, 0);// 滑动到对应位置
                            }
                            // 弹出显示索引的文本框 ：根据自己需要编辑
                            tv_showIndex.setVisibility(View.VISIBLE);
                            // 设置文本框中的字母为按下的字母
                            tv_showIndex.setText(indexStr[index]);
                        }
                    }
                    // Background and popup change only on down and up; move events just repeat the
                    // scroll above.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // 改变背景颜色
                            layout_index.setBackgroundColor(Color.parseColor("#606060"));
                            break;

                        case MotionEvent.ACTION_UP:
                            // 改变背景颜色
                            layout_index.setBackgroundColor(Color.parseColor("#00ffffff"));
                            // 文本框掉影藏
                            tv_showIndex.setVisibility(View.GONE);
                            break;

                        default:
                            break;
                    }
                    // Returning true consumes ACTION_DOWN, which is what lets the bar receive the
                    // move and up events that follow.
                    return true;
                }
            });

        }

    }

    /**
     * 对索引字母进行排序
     */
    public String[] sortIndex(List<UserInfo> userInfoList) {
        // Each user's index letter is the first character of getPinYinHeadChar for the name.
        for (UserInfo userInfo : userInfoList) {
            userInfo.setLxr_index(StringUtil.getPinYinHeadChar(
                    userInfo.getName()).substring(0, 1));
        }

        // The TreeSet keeps one sorted copy of each letter.
        TreeSet<String> set = new TreeSet<String>();
        for (UserInfo userInfo : userInfoList) {
            set.add(StringUtil.getPinYinHeadChar(userInfo.getName())
                    .substring(0, 1));
        }
        // Letters and full pinyin names share one array. A case-insensitive sort therefore puts
        // each letter just before the names that start with it. For example, if the head letters
        // are "Z" and "L" and the pinyin names are "zhangsan" and "lisi", the result is [L, lisi,
        // Z, zhangsan].
        String[] names = new String[userInfoList.size() + set.size()];
        int i = 0;
        for (String string : set) {
            names[i] = string;
            i++;
        }

        String[] pinYinNames = new String[userInfoList.size()];
        for (int j = 0; j < userInfoList.size(); j++) {
            userInfoList.get(j).setPinYinName(
                    StringUtil.getPingYin(userInfoList.get(j).getName()));
            pinYinNames[j] = userInfoList.get(j).getPinYinName();
        }
        // Letters fill the first set.size() slots, and the pinyin names fill the rest.
        System.arraycopy(pinYinNames, 0, names, set.size(), pinYinNames.length);
        Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * 对列表排序
     *
     * @param allNames 排序好的姓名
     */
    private void sortList(String[] allNames, List<UserInfo> userInfoList) {
        // Worked example: [L, lisi, Z, zhangsan] becomes header L, the lisi user, header Z, then
        // the zhangsan user.
        for (int i = 0; i < allNames.length; i++) {
            // The first one-character entry of a letter is taken as its header and becomes an empty
            // UserInfo carrying only lxr_index. Other entries are matched to users by full pinyin name;
            // names that sound alike come once per friend, so a friend already added is skipped.
            if (allNames[i].length() != 1
                    || (i > 0 && allNames[i].equalsIgnoreCase(allNames[i - 1]))) {
                for (int j = 0; j < userInfoList.size(); j++) {
                    if (allNames[i].equals(userInfoList.get(j).getPinYinName())
                            && !userInfos.contains(userInfoList.get(j))) {
                        userInfos.add(userInfoList.get(j));
                    }
                }
            } else {
                // A header row is a fresh UserInfo with only lxr_index set. The selector loop
                // finds it as the first row of its letter.
                UserInfo userInfo = new UserInfo();
                userInfo.setLxr_index(allNames[i]);
                userInfos.add(userInfo);
            }
        }
    }
}
