/*
 * Shows one conversation, with a single user (cm_obj_type 1) or a group (type 2), and lets the
 * user send text, photos, big emoji, voice clips, locations and cards to it. onCreate takes
 * msgSession from the saved state or the intent, builds the views, registers the chat receiver and
 * loads the newest page from the local database; the loader and every network or broadcast
 * callback post a Message to RootHandler, which redraws the list on the main thread. Sends go out
 * through getData_chatsend to APIUtil, and the success handlers store the server's copy in t_msg,
 * append it to msgList and update the session's last-message fields. msgList is the one list
 * backing TalkListViewAdapter and is changed by the loader, the receiver and both send handlers.
 * Leaving by back or by the title's left button unregisters the receiver and writes the session
 * back with unread_count 0.
 */
package com.beltevan.qingyu.talk;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.activity.GetLocationSensorSourceMapActivity;
import com.beltevan.qingyu.definewidget.activity.UsersSelectFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.TextViewDialogFragment;
import com.beltevan.qingyu.definewidget.scrollview_util.ScrollLayout;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.GroupDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.talk.emojibig.EmojiBigAdapter;
import com.beltevan.qingyu.talk.emojibig.EmojiBigBean;
import com.beltevan.qingyu.talk.emojibig.EmojiBigInStopDaoImpl;
import com.beltevan.qingyu.talk.emojibig.EmojiBigInstopBean;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.MainFinalActivity;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Function 和一个好友聊天
 */
public class TalkActivity extends BaseFinalActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener,
        CompoundButton.OnCheckedChangeListener {

    public static final int requestCode = 23;

    /**
     * Request code shared by the album picker and the camera; onActivityResult tells the two apart
     * by the shape of the returned Intent rather than by the code.
     */
    public static final int GET_IMG = 11;

    private Gson gson;

    /**
     * Drives the title, the database query, the send parameters and which broadcasts are kept.
     * onCreate first restores it from the saved state, then replaces it with the intent extra
     * whenever an intent is present, and onSaveInstanceState writes it back.
     */
    public Msg_session msgSession;// 聊天目标

    public SimpleDateFormat df2;

    /**
     * Messages on screen; the loader keeps the oldest at index 0 and the newest last. The adapter
     * holds this same list object, so every change must be followed by a RootHandler redraw, which
     * calls notifyDataSetChanged.
     */
    private ArrayList<Msg> msgList;
    private PullToRefreshListView pullToRefreshListView_msg;
    /**
     * Paging state for the loader. The page starts at -1 so the first load asks for page 0, and it
     * goes up by one whenever a full or top load adds rows; getCount is the page size.
     */
    private PageInfo pageInfo;

    private TitelCustom titelCustom;
    private ImageView mVoiceSendBtn;
    private TextView mVoiceTitle;
    private ImageView mVoicePlayView;
    private ImageView mVoiceDeleteView;
    private ViewGroup layout_root;
    private ViewGroup layout_buttom;
    private ViewGroup layout_emoji;
    private ViewGroup layout_add_img;
    private ViewGroup layout_voice;
    private Button bt_send;
    private EditText et_speak;
    private ToggleButton toggleButton_voice;
    private ToggleButton toggleButton_add_img;
    private ToggleButton toggleButton_emoji;
    private Button bt_add_camera;// 照片
    private Button bt_add_album;// 相册
    private Button bt_location;// 位置
    private Button bt_contact;// 名片
    private Button bt_add_voice;// 电话
    private GridView gridView_emoji;
    private RadioGroup rg;
    private RadioButton rb1, rb2;
    private ScrollLayout scrollLayout;
    private View v_bottom;

    private TalkListViewAdapter talkListViewAdapter;
    private ListView listView_msg;

    /**
     * Created in onCreate with no looper argument, so it runs on the main thread; database and
     * HTTP callbacks post here before touching views.
     */
    private RootHandler handler;
    private AudioRecorderAction audioRecorder;
    private ReaderImpl mReaderImpl;
    private DGBaseDaoImpl<Msg_session> msg_sessionBaseDao;
    private DGBaseDaoImpl<Msg> msgBaseDao;
    private DGBaseDaoImpl<Msg.Msg_Voice> voiceBaseDao;
    private UserInfoDaoImpl userInfoDao;
    private GroupDaoImpl groupDao;
    private TalkActivityBroadcastReceiver activity_chatBroadcastReceiver;
    /**
     * Private preferences that hold the chat background path, the chat text size and the
     * first-talk flag, all read while the screen is built.
     */
    private SharedPreferences user_share;

    private EmojiAdapter mEmojiAdapter;// 保存表情的adapter
    /**
     * Display width in pixels, read after initUI. OnVoice compares finger positions against it to
     * pick send or cancel.
     */
    private int mScreenWidth;

    /**
     * Name of the file the camera was told to write in the pic folder on external storage. It is
     * saved in onSaveInstanceState and read back in onCreate, so the name survives if the activity
     * is recreated while the camera is open.
     */
    private String filename_last;

    /**
     * Maps the what codes below to UI work. For both refresh codes, arg1 == 1 means the load added
     * nothing, which shows a toast instead of a redraw.
     */
    private class RootHandler extends Handler {
        // pullToRefreshListView 下拉刷新
        public static final int UPDATE_LISTVIEW_ADD_TOP = 1;
        // pullToRefreshListView 上拉刷新
        public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        // pullToRefreshListView
        public static final int UPDATE_LISTVIEW = 3;
        // 更新标题
        public static final int UPDATE_TITEL = 4;
        // 聊天发送新消息成功
        public static final int CHAT_SEND_SUCCESS = 5;

        @Override
        public void handleMessage(Message msg) {
            TalkActivity.this.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                // Posted by the loader for top loads, and directly by onRefresh when the session
                // has no usable user. That direct post leaves arg1 at 0, so it takes the redraw
                // branch.
                case UPDATE_LISTVIEW_ADD_TOP:
                    if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(TalkActivity.this,
                                TalkActivity.this.getString(R.string.no_more_data), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 100);
                        toast.show();
                    } else
                        updateUI_pullToRefreshListView_msg(true);
                    // Runs on both branches; without it the pull header would stay in its
                    // refreshing state.
                    pullToRefreshListView_msg.onRefreshComplete();
                    break;
                case UPDATE_LISTVIEW_ADD_BUTTOM:
                    if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(TalkActivity.this,
                                TalkActivity.this.getString(R.string.app_no_newest_data), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else
                        updateUI_pullToRefreshListView_msg(true);
                    pullToRefreshListView_msg.onRefreshComplete();
                    break;
                case UPDATE_LISTVIEW:
                    // arg2 == 1 asks to clear the input. The initial load and the receiver leave
                    // arg2 at 0, so anything typed stays.
                    if (msg.arg2 == 1)
                        et_speak.setText("");//清空输入框
                    updateUI_pullToRefreshListView_msg(true);
                    break;
                case CHAT_SEND_SUCCESS://聊天发出成功
                    // Posted by the send success callbacks; incoming messages redraw through
                    // UPDATE_LISTVIEW and keep the typed text.
                    et_speak.setText("");//清空输入框
                    updateUI_pullToRefreshListView_msg(true);
                    break;
                case UPDATE_TITEL:
                    updateUI_titelCustom();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk);
        mainApplication.logUtil.d("onCreate");

        gson = new Gson();
        msgList = new ArrayList<Msg>();
        // Date format built from a string resource. It is public and not used elsewhere in this
        // class.
        df2 = new SimpleDateFormat(
                getString(R.string.dateformat43));
        user_share = getSharedPreferences("user_share", Context.MODE_PRIVATE);
        pageInfo = new PageInfo();
        // -1 means nothing loaded yet; the first load passes page + 1 = 0, which gives offset 0.
        pageInfo.setPage(-1);
        // Must exist before the first load below, which posts its result here synchronously.
        handler = new RootHandler();
        activity_chatBroadcastReceiver = new TalkActivityBroadcastReceiver();
        voiceBaseDao = new DGBaseDaoImpl<Msg.Msg_Voice>(this, Msg.Msg_Voice.class);
        msg_sessionBaseDao = new DGBaseDaoImpl<Msg_session>(this, Msg_session.class);
        msgBaseDao = new DGBaseDaoImpl<Msg>(this, Msg.class);
        userInfoDao = new UserInfoDaoImpl(this);
        groupDao = new GroupDaoImpl(this);

        // After recreation this restores the session and the camera file name. The intent read
        // next wins for msgSession whenever getIntent() is non-null.
        if (savedInstanceState != null) {
            filename_last = savedInstanceState.getString("filename_last");
            msgSession = (Msg_session) savedInstanceState
                    .getSerializable("msgSession");
        }

        if (getIntent() != null)
            msgSession = (Msg_session) getIntent().getSerializableExtra(
                    Msg_session.class.getName());

        // initUI needs msgSession already set, because updateUI_titelCustom reads it.
        initUI();

        mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕宽度
        // 注册广播接收者
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach the receiver, and onReceive checks the action
        // again before reading the extras.
        intentFilter.addAction("data_updeted_chat");
        // Local broadcasts only. The receiver is unregistered in onBackPressed, by the title's
        // left button and in onDestroy.
        mainApplication.lbm.registerReceiver(activity_chatBroadcastReceiver, intentFilter);

        // 打开聊天界面后取消通知
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        // First page: offset 0 and getCount rows, newest first, reversed into msgList. It finishes
        // by posting UPDATE_LISTVIEW, which scrolls to the last row.
        getDate_DB_talkList(false, false, pageInfo.getPage() + 1, pageInfo.getCount());

        updateUI_titelCustom();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // mReaderImpl is only set in initRecorder, so the unregister is guarded against null.
        if (mReaderImpl != null) mReaderImpl.unregisterRecordReceiver();
        // Runs even when onBackPressed or the title's left button has already unregistered the
        // receiver.
        mainApplication.lbm.unregisterReceiver(activity_chatBroadcastReceiver);
        //此处停止播放的动画（防止在播放中销毁当前Activity时动画无法释放）
        playListener.stop();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate from savedInstanceState; onRestoreInstanceState
        // adds nothing here.
        outState.putString("filename_last", filename_last);
        outState.putSerializable("msgSession", msgSession);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Finds every view and wires its listeners, then runs the init helpers. The helpers read
     * fields assigned above, such as layout_root, scrollLayout, gridView_emoji and et_speak, so
     * the lookups have to come first.
     */
    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());// 让其他组件失去焦点
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);
        bt_send = (Button) findViewById(R.id.bt_send);
        bt_send.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());// 设置背景透明度
        bt_send.setOnClickListener(this);

        bt_add_camera = (Button) findViewById(R.id.bt_add_camera);
        bt_add_album = (Button) findViewById(R.id.bt_add_album);
        bt_location = (Button) findViewById(R.id.bt_location);
        bt_contact = (Button) findViewById(R.id.bt_contact);
        bt_add_voice = (Button) findViewById(R.id.bt_add_voice);
        bt_add_camera.setOnClickListener(this);
        bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        bt_add_album.setOnClickListener(this);
        bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        bt_location.setOnClickListener(this);
        bt_location.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        bt_contact.setOnClickListener(this);
        bt_contact.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        bt_add_voice.setOnClickListener(this);
        bt_add_voice.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        pullToRefreshListView_msg = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView_msg);

        // The three toggles control panels that exclude one another; onCheckedChanged opens one
        // panel and unchecks the other two.
        toggleButton_voice = (ToggleButton) findViewById(R.id.toggleButton_voice);
        toggleButton_voice.setOnCheckedChangeListener(this);
        toggleButton_add_img = (ToggleButton) findViewById(R.id.toggleButton_add_img);
        toggleButton_add_img.setOnCheckedChangeListener(this);
        toggleButton_emoji = (ToggleButton) findViewById(R.id.toggleButton_emoji);
        toggleButton_emoji.setOnCheckedChangeListener(this);
        gridView_emoji = (GridView) findViewById(R.id.gridView_emoji);
        bt_add_camera = (Button) findViewById(R.id.bt_add_camera);
        bt_add_album = (Button) findViewById(R.id.bt_add_album);
        bt_add_camera.setOnClickListener(this);
        bt_add_camera.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        bt_add_album.setOnClickListener(this);
        bt_add_album.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        et_speak = (EditText) findViewById(R.id.et_speak);

        mVoiceSendBtn = (ImageView) findViewById(R.id.chat_box_btn_voice);
        mVoiceTitle = (TextView) findViewById(R.id.voice_title);
        mVoicePlayView = (ImageView) findViewById(R.id.voice_play_btn);
        mVoiceDeleteView = (ImageView) findViewById(R.id.voice_del_btn);

        // OnVoice drives recording from the press, move and release on this button and calls
        // mReaderImpl directly, which initRecorder sets below.
        mVoiceSendBtn.setOnTouchListener(new OnVoice());
        layout_root = (ViewGroup) findViewById(R.id.layout_root);
        layout_emoji = (ViewGroup) findViewById(R.id.layout_emoji);
        layout_buttom = (ViewGroup) findViewById(R.id.layout_buttom);
        layout_add_img = (ViewGroup) findViewById(R.id.layout_add_img);
        layout_voice = (ViewGroup) findViewById(R.id.layout_voice);
        scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);

        initUI_layout_root();// 获取背景
        initUI_pullToRefreshListView_msg();
        initUI_et_speak();
        initUI_emoji();
        initRecorder();
        initPlay();
        initUI_TextViewDialogFragmentt();
        updateUI_titelCustom();
    }

    /**
     * Called from initUI, from onCreate and on UPDATE_TITEL. When a user is unknown locally, a
     * server fetch starts; its handler stores the user, sets it on msgSession and posts
     * UPDATE_TITEL. That posts back here, and the second pass takes the first branch. A group
     * missing from t_group leaves the title unchanged.
     */
    private void updateUI_titelCustom() {
        // Type 1 uses the user name and type 2 the group name, each looked up when the session
        // doesn't carry it.
        if (msgSession != null)
            switch (msgSession.getCm_obj_type()) {
                case 1://和单个个人聊天
                    if (msgSession.getUserInfo() != null)
                        titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(msgSession.getUserInfo()
                                .getName()));
                    else {
                        // Only name, uid and head are selected, so the cached UserInfo set on the
                        // session carries just those columns.
                        List<UserInfo> userInfo = userInfoDao
                                .rawQuery("select name,uid,head from t_userInfo where uid = ? ",
                                        new String[]{msgSession.getTargetid()
                                                + ""});
                        if (userInfo != null && userInfo.size() > 0) {
                            msgSession.setUserInfo(userInfo.get(0));
                            titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(msgSession.getUserInfo()
                                    .getName()));
                        } else
                            getData_userinfo_info(msgSession.getTargetid());// 从服务器下载用户信息
                    }
                    break;
                case 2://和群组聊天
                    if (msgSession.getGroup() != null)
                        titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(msgSession.getGroup().getCg_name()));
                    else {
                        List<Group> groups = groupDao.rawQuery("select name,cg_name,cg_id,head from t_group where cg_id = ? ",
                                new String[]{msgSession.getTargetid() + ""});
                        if (groups != null && groups.size() > 0) {
                            msgSession.setGroup(groups.get(0));
                            titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(msgSession.getGroup().getCg_name()));
                        }
                    }
                    break;
            }
    }

    /**
     * Sets up the small emoji grid. Only when the stored big-emoji list is non-empty does it also
     * build the tab switch and the paged big-emoji grids; otherwise the divider and the tab row
     * are hidden and only the small grid remains.
     */
    private void initUI_emoji() {
        mEmojiAdapter = new EmojiAdapter(getBaseContext(), EmojiUtil.getEmojiList());
        gridView_emoji.setAdapter(mEmojiAdapter);
        gridView_emoji.setOnItemClickListener(emojiOncListener);
        v_bottom = findViewById(R.id.v_bottom);
        rg = (RadioGroup) findViewById(R.id.rg);
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);

        // The stored rows only decide whether the big-emoji tab appears. The big emoji themselves
        // are collected from the drawable resources below.
        EmojiBigInStopDaoImpl emojiBigInStopDao = new EmojiBigInStopDaoImpl(this);
        List<EmojiBigInstopBean> emojiBigInstopBeanList = emojiBigInStopDao.find();
        if (emojiBigInstopBeanList.size() > 0) {
            // The listener keeps exactly one of the two emoji views visible: the first button
            // shows the small grid, the second shows the paged big grids.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.rb1:
                            gridView_emoji.setVisibility(View.VISIBLE);
                            scrollLayout.setVisibility(View.GONE);
                            break;
                        case R.id.rb2:
                            gridView_emoji.setVisibility(View.GONE);
                            scrollLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });

            // 收集名称含 face_one_ 的大表情资源
            Field[] fields = R.drawable.class.getDeclaredFields();
            List<EmojiBigBean> bigBeans = new ArrayList<EmojiBigBean>();
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().contains("face_one_")) {
                    EmojiBigBean emojiBigBean = new EmojiBigBean();
                    try {
                        // getInt(null) reads the static value of the resource field, which is the
                        // drawable id.
                        emojiBigBean.setDrawableID(fields[i].getInt(null));
                        emojiBigBean.setDrawableName(fields[i].getName());
                        // Takes the number after the last underscore as the sort key; for example,
                        // face_one_12 gives 12.
                        emojiBigBean.setNameLastNum(Integer.valueOf(emojiBigBean.getDrawableName().substring(emojiBigBean.getDrawableName().lastIndexOf("_") + 1)));
                        bigBeans.add(emojiBigBean);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }

            // 按名称末尾的数字排序
            Collections.sort(bigBeans, new Comparator<EmojiBigBean>() {
                @Override
                public int compare(EmojiBigBean lhs, EmojiBigBean rhs) {
                    return lhs.getNameLastNum().compareTo(rhs.getNameLastNum());
                }
            });
            // 每页8个表情，挨个添加页到scrollLayout中
            int PageCount = (int) Math.ceil(bigBeans.size() / 8.0);
            for (int i = 0; i < PageCount; i++) {
                GridView gridView = new GridView(this);
                // Each page grid gets the whole sorted list and its own page index i, four columns
                // wide.
                gridView.setAdapter(new EmojiBigAdapter(this, bigBeans, i));
                gridView.setNumColumns(4);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        EmojiBigAdapter emojiBigAdapter = (EmojiBigAdapter) parent.getAdapter();
                        // Indexes bigBeanList by the item id cast to int, not by position, so
                        // EmojiBigAdapter's ids must be indexes into that whole list.
                        EmojiBigBean emojiBigBean = emojiBigAdapter.bigBeanList.get((int) id);
                        Bitmap bitmap = LoadLocalImageUtil.getInstance().getBitmapFromDrawable(emojiBigBean.getDrawableID());
                        // The drawable is written as a PNG under imgCache in the cache folder and
                        // sent as image type 20, the same path a photo takes.
                        String newFolderPath = TalkActivity.this.getCacheDir().getPath()
                                + "/imgCache";
                        File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, emojiBigBean.getDrawableName() + ".png");
                        // A missing or empty file means the save failed, and nothing is sent.
                        if (newFile != null && newFile.length() > 0) {
                            TalkActivity.this.mainApplication.logUtil.d("准备大表情图片上传成功");
                            Msg.Msg_Img msgImg = new Msg.Msg_Img();
                            msgImg.setFile(newFile);
                            msgImg.setW(bitmap.getWidth());
                            msgImg.setH(bitmap.getHeight());
                            TalkActivity.this.getData_chatsend(20, msgImg);
                        } else
                            TalkActivity.this.mainApplication.logUtil.d("准备大表情图片上传失败");
                    }
                });
                scrollLayout.addView(gridView);
            }

        } else {
            v_bottom.setVisibility(View.GONE);
            rg.setVisibility(View.GONE);
        }
    }

    // 播放的监听
    public AudioPlayListener playListener;

    private void initPlay() {
        // When down is called, the override starts downVoice with type 1. downVoiceSuccess then
        // plays the clip only if playListener is still tagged with the same src.
        playListener = new AudioPlayListener(this) {
            // 如果不存在
            @Override
            public void down(Msg.Msg_Voice msgVoice) {
                super.down(msgVoice);
                Toast.makeText(TalkActivity.this, "下载音频", Toast.LENGTH_SHORT)
                        .show();
                downVoice(msgVoice, 1);
            }
        };
    }

    // 录音
    final int TYPE_SEND = 1;
    final int TYPE_CANCEL = 2;
    int mSendType = TYPE_SEND;

    /**
     * stop sends a clip as type 21 only when the path is non-empty, the recorder's time is from 2
     * to 60, the file exists and the last finger move chose send. For example, 1.5 gives the
     * too-short toast, 61 the too-long toast and 30 sends.
     */
    private void initRecorder() {

        audioRecorder = new AudioRecorderAction(getBaseContext());
        mReaderImpl = new ReaderImpl(TalkActivity.this, handler, audioRecorder) {
            // 录音停止
            @Override
            public void stop(String path, float recordTime) {

                if (TextUtils.isEmpty(path)) {
                    if (mSendType == TYPE_SEND)
                        showToast(getString(R.string.record_time_too_short));

                } else {
                    if (audioRecorder.getRecordTime() > 60) {
                        if (mSendType == TYPE_SEND)
                            showToast(getString(R.string.record_time_too_long));
                    } else if (audioRecorder.getRecordTime() < 2) {
                        if (mSendType == TYPE_SEND)
                            showToast(getString(R.string.record_time_too_short));
                    } else {
                        final File file = new File(path);
                        if (file.exists()) {
                            if (mSendType == TYPE_SEND) {
                                Msg.Msg_Voice msgVoice = new Msg.Msg_Voice();
                                msgVoice.setFile(file);
                                msgVoice.setTime(audioRecorder.getRecordTime());
                                getData_chatsend(21, msgVoice);
                            }
                        } else
                            Toast.makeText(TalkActivity.this, getString(R.string.app_file_not_exist), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * Uses the image path saved under img_path_chat as the background. It falls back to
     * bg_talk_def1 when no path is set, when the file no longer decodes to a bitmap, or when
     * setting it throws. setBackground needs API 16, which the TargetApi annotation states.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initUI_layout_root() {
        String img_path_chat = user_share.getString("img_path_chat", "");
        if (img_path_chat.equals(""))
            layout_root.setBackgroundResource(R.drawable.bg_talk_def1);
        else {
            Bitmap bitmap = LoadLocalImageUtil.getInstance().getBitmapFromFile(img_path_chat);
            if (bitmap != null) {// 防止图片被删除了
                try {
                    layout_root.setBackground(BitmapUtil.convertBitmap2Drawable(bitmap));
                } catch (Exception e) {
                    layout_root.setBackgroundResource(R.drawable.bg_talk_def1);
                }
            } else {
                layout_root.setBackgroundResource(R.drawable.bg_talk_def1);
            }
        }
    }

    /**
     * Shows the first-talk notice while is_first_talk is true. The flag is written false in the
     * dialog's OK callback, so after OK the notice is not shown again.
     */
    private void initUI_TextViewDialogFragmentt() {
        boolean is_first_talk = user_share.getBoolean("is_first_talk", true);
        if (is_first_talk) {
            TextViewDialogFragment textViewDialogFragment = new TextViewDialogFragment(
                    getString(R.string.is_first_talk_titel),
                    new TextViewDialogFragment.OnCallback() {
                        @Override
                        public boolean onOK(View v) {
                            SharedUtil.commitInfo(user_share, "is_first_talk", false);
                            return false;
                        }
                    }
            );
            textViewDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
        }

    }

    // 监听输入框文字是否改变
    private void initUI_et_speak() {
        // Non-empty text hides the voice toggle, shows the send button and unchecks the voice and
        // add toggles, which closes their panels; empty text swaps the buttons back.
        et_speak.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    toggleButton_voice.setChecked(false);
                    toggleButton_voice.setVisibility(View.GONE);
                    toggleButton_add_img.setChecked(false);
                    bt_send.setVisibility(View.VISIBLE);
                } else {
                    bt_send.setVisibility(View.GONE);
                    toggleButton_voice.setVisibility(View.VISIBLE);
                }
            }
        });
        // Pressing the input unchecks all three toggles and hides their panels before the keyboard
        // opens. Returning false lets the EditText handle the touch as usual.
        et_speak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: // 按下
                        toggleButton_voice.setChecked(false);
                        toggleButton_add_img.setChecked(false);
                        toggleButton_emoji.setChecked(false);
                        if (layout_voice.getVisibility() != View.GONE)
                            layout_voice.setVisibility(View.GONE);
                        if (layout_emoji.getVisibility() != View.GONE)
                            layout_emoji.setVisibility(View.GONE);
                        if (layout_add_img.getVisibility() != View.GONE)
                            layout_add_img.setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });
    }

    // 表情布局的监听
    private AdapterView.OnItemClickListener emojiOncListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (view instanceof ImageView) {
                // 获取点击事件的View并转换成ImageView，获得其Drawable对象
                Drawable drawable = ((ImageView) view).getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    // 从适配器中获取表情实例，并获取其表情名
                    EmojiInfo emoji = (EmojiInfo) mEmojiAdapter
                            .getItem(position);
                    // 按照原图生成新的Drawable
                    Drawable mDrawable = new BitmapDrawable(getResources(),
                            bitmap);
                    // 获取新的drawable时其边距为0！所以要setBounds()
                    int width = getResources().getDimensionPixelSize(R.dimen.pl_emoji);
                    int height = getResources().getDimensionPixelSize(R.dimen.pl_emoji);

                    width = width > 0 ? width : 0;
                    height = height > 0 ? height : 0;
                    mDrawable.setBounds(0, 0, width, height);

                    ImageSpan span = new ImageSpan(mDrawable);
                    SpannableString spannableString = new SpannableString(emoji
                            .getDisplayName());
                    spannableString.setSpan(span, 0, spannableString.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Editable dEditable = et_speak.getEditableText();
                    int index = et_speak.getSelectionStart();
                    // Inserting at the selection start keeps any text after the cursor in place.
                    dEditable.insert(index, spannableString);
                }
            }
        }

    };

    /**
     * 正在下载的语音地址
     */
    private List<String> downVoiceList;

    /**
     * One shared five-thread pool for voice downloads. Its threads are named "FinalHttp #1", "#2"
     * and so on, and run one step below normal priority so downloads yield to the UI.
     */
    private static final Executor voiceExecutor = Executors.newFixedThreadPool(5,
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(
                        1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread tread = new Thread(r, "FinalHttp #"
                            + mCount.getAndIncrement());
                    tread.setPriority(Thread.NORM_PRIORITY - 1);
                    return tread;

                }
            });

    {
        // Instance initializer; it runs before onCreate, so the list exists before any download
        // starts.
        downVoiceList = new ArrayList<String>();
    }

    /**
     * Downloads one voice file into the recorder's audio folder. While a download is in flight its
     * src stays in downVoiceList, so a second request for the same clip is ignored until the
     * success or failure callback removes it. Nothing happens when hasSdcard is false.
     */
    private synchronized void downVoice(final Msg.Msg_Voice msgVoice, final int type) {
        if (SystemUtil.hasSdcard(this) && !downVoiceList.contains(msgVoice.getSrc())) {
            downVoiceList.add(msgVoice.getSrc());
            File voicePath = ReaderImpl.getAudioPath(getBaseContext());
            mainApplication.logUtil.d("voiceMsg.getSrc():" + msgVoice.getSrc());
            // The substring keeps the leading slash. For example, src voice/ab.amr gives /ab.amr,
            // and new File(voicePath, "/ab.amr") still resolves inside voicePath.
            String fileName = msgVoice.getSrc().substring(
                    msgVoice.getSrc().lastIndexOf("/"),
                    msgVoice.getSrc().length());
            final String tagName = new File(voicePath, fileName)
                    .getAbsolutePath();
            String downlurl = "http://chat-server.example/" + msgVoice.getSrc();
            HttpGet get = new HttpGet(downlurl);
            // The 30000 ms is added to the 30 s base read timeout in getNewHttpClient. The cast
            // holds because both paths there return a DefaultHttpClient.
            DefaultHttpClient client = (DefaultHttpClient) getNewHttpClient(30 * 1000);
            VoiceTask<File> voiceTask = new VoiceTask<File>(client,
                    new SyncBasicHttpContext(new BasicHttpContext()),
                    new AjaxCallBack<File>() {
                        @Override
                        public void onSuccess(File t) {
                            super.onSuccess(t);
                            // The local path is set before downVoiceSuccess, which stores msgVoice
                            // with it.
                            msgVoice.setCurrSrc(tagName);
                            downVoiceSuccess(msgVoice, type);
                            downVoiceList.remove(msgVoice.getSrc());
                        }

                        @Override
                        public void onFailure(Throwable t, String strMsg) {
                            super.onFailure(t, strMsg);
                            showToast(getString(R.string.app_download_voice_error) + strMsg);
                            downVoiceList.remove(msgVoice.getSrc());
                        }

                    });
            // Runs on the shared pool, so at most five voice downloads proceed at once; the task
            // gets the request and the target file path.
            voiceTask.executeOnExecutor(voiceExecutor, get, tagName);
        }
    }

    /**
     * Stores the voice row with its local path, so getMsg_msgtoShow can later match it by src
     * instead of downloading again. With type 1 it plays only if playListener's tag still equals
     * this src, so a clip the user has moved away from stays silent.
     */
    private void downVoiceSuccess(final Msg.Msg_Voice msgVoice, int type) {
        voiceBaseDao.insert(msgVoice);
        if (type == 1) {// type == 1的情况是用户点击播放语音
            if (playListener.getMessageTag().equals(msgVoice.getSrc()))
                playListener.play(msgVoice);

        }

    }

    /**
     * Builds a client with plain HTTP on 80 and HTTPS on 443, a 50 s connect timeout and a read
     * timeout of 30 s plus timeout; for example, timeout 30000 gives 60000 ms. If building it
     * throws, a default client is returned without these settings.
     */
    public HttpClient getNewHttpClient(long timeout) {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, registry);

            HttpConnectionParams.setConnectionTimeout(params, 1000 * 50);
            HttpConnectionParams.setSoTimeout(params, (int) (1000 * 30L + timeout));

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    public void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps the chat_text_size preference to a font size of 20, 16 or 12, and any other value keeps
     * 16. The adapter receives msgList itself, which is why the list is cleared here rather than
     * replaced.
     */
    private void initUI_pullToRefreshListView_msg() {
        mainApplication.logUtil.d("initUI_pullToRefreshListView_msg");
        if (msgList != null)
            msgList.clear();
        listView_msg = pullToRefreshListView_msg.getRefreshableView();
        listView_msg.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        pullToRefreshListView_msg.setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        // 设置聊天文本字体大小
        String textsize = user_share.getString(
                "chat_text_size", getString(R.string.middle));
        int size = 16;
        if (textsize.equals(getString(R.string.big)))
            size = 20;
        else if (textsize.equals(getString(R.string.middle)))
            size = 16;
        else if (textsize.equals(getString(R.string.small)))
            size = 12;
        talkListViewAdapter = new TalkListViewAdapter(this, msgList, size);
        mainApplication.logUtil.d("size：" + size);
        listView_msg.setAdapter(talkListViewAdapter);

        pullToRefreshListView_msg.setOnRefreshListener(this);
    }

    /**
     * Redraws, then selects the last row after 500 ms when asked. The size is read when the
     * delayed task runs, so rows added during the delay are included, and an empty list skips the
     * selection.
     */
    private void updateUI_pullToRefreshListView_msg(final boolean selectedBottom) {
        talkListViewAdapter.notifyDataSetChanged();
        if (selectedBottom)
            listView_msg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (msgList.size() > 0)
                        listView_msg.setSelection(msgList.size() - 1);
                }
            }, 500);

    }

    /**
     * 更新数据库中该会话的未读数为0
     */
    private void updateDate_DB_notNew() {
        // Finds the session row by its id. If the row exists, it is updated with unread_count 0;
        // otherwise the session is inserted and takes the new row id. The back and title-left
        // paths rely on this before bundling msgSession.
        List<Msg_session> msgSessionList = msg_sessionBaseDao.rawQuery("select * from t_msg_session where id=?", new String[]{msgSession.getId() + ""});
        boolean isExists_in_t_msg_session = false;
        if (msgSessionList != null && msgSessionList.size() > 0)
            isExists_in_t_msg_session = true;
        msgSession.setUnread_count(0);
        if (isExists_in_t_msg_session) {
            msgSession.setId(msgSessionList.get(0).getId());
            msg_sessionBaseDao.update(msgSession);
        } else
            msgSession.setId((int) msg_sessionBaseDao.insert(msgSession));
    }

    // 正常加载聊天数据
    private void getDate_DB_talkList(boolean addTop, boolean addBottom, int index_begin, int count) {

        // Reads one page from t_msg and merges it into msgList by mode: top adds older rows,
        // bottom adds newer rows, neither does a full load. It advances the page when rows were
        // added, except for bottom loads, and posts the matching what code; arg1 = 1 signals that
        // nothing was added.
        MsgDaoImpl msgDao = new MsgDaoImpl(this);

        List<Map<String, String>> msgMaps = null;

        try {
            // Any cm_obj_type other than 1 or 2 leaves msgMaps null, which is treated as no new
            // data.
            switch (msgSession.getCm_obj_type()) {
                case 1://单个人聊天
                case 2://群聊
                    // Selects the signed-in user's rows where the target is either the sender or
                    // the chat object, newest first. The "limit ?, ?" takes index_begin pages of
                    // count rows as the offset and count as the number of rows. The left join leaves name, uid and
                    // head null when the sender has no t_userInfo row.
                    msgMaps = msgDao.query2MapList("SELECT a.*,b.name,b" +
                                    ".uid,b.head FROM t_msg a left join t_userInfo b on a.cm_user_id=b.uid where a" +
                                    ".uid_current = ? and ( a.cm_user_id = ?  " +
                                    "or " +
                                    " a.cm_obj_id= ? ) " +
                                    "ORDER BY a.cm_time desc  limit ? , ?",
                            new String[]{mainApplication.getUserInfo().getUid
                                    () + "", msgSession.getTargetid()
                                    + "", msgSession.getTargetid() + "",
                                    index_begin * count + "", count + ""});
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isNewData = false;

        if (msgMaps != null && msgMaps.size() > 0) {
            mainApplication.logUtil.d("msgMaps.size():" + msgMaps.size());
            // Rows arrive newest first, so walking from the end visits them oldest first. Only
            // rows older than the current first message are kept, and addAll at 0 puts them above
            // it in that order; for example, with the first shown at 1000 and rows 990 and 980,
            // the top becomes 980, 990, 1000. msgList.get(0) requires at least one message already
            // shown.
            if (addTop) {
                List<Msg> msgs_top = new ArrayList<Msg>();// 存放比当前最早一条更早的数据
                for (int i = msgMaps.size() - 1; i >= 0; i--)
                    if (msgList.get(0).getCm_time() > Long.valueOf(msgMaps.get(i).get("cm_time")))
                        msgs_top.add(getMsg_DBtoShow(msgMaps.get(i)));
                if (msgs_top.size() > 0) {
                    msgList.addAll(0, msgs_top);
                    isNewData = true;
                }
            } else if (addBottom) {
                // The last element is read again on each pass, so once a row is appended, later
                // rows must be newer than that row to be added.
                if (msgList.size() > 0) {
                    for (int i = msgMaps.size() - 1; i >= 0; i--)
                        if (msgList.get(msgList.size() - 1).getCm_time() < Long.valueOf(msgMaps.get(i).get("cm_time"))) {
                            msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
                            isNewData = true;
                        }
                } else {
                    for (int i = msgMaps.size() - 1; i >= 0; i--)
                        msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
                    isNewData = true;
                }
            } else {
                // On the first load with messages already in the list, only rows newer than the
                // last one are appended. In every other case the whole page is appended, oldest
                // first.
                if (pageInfo.getPage() == -1 && msgList.size() > 0) {
                    for (int i = msgMaps.size() - 1; i >= 0; i--)
                        if (msgList.get(msgList.size() - 1).getCm_time() < Long.valueOf(msgMaps.get(i).get("cm_time"))) {
                            msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
                            isNewData = true;
                        }
                } else {
                    for (int i = msgMaps.size() - 1; i >= 0; i--)
                        msgList.add(getMsg_DBtoShow(msgMaps.get(i)));
                    isNewData = true;
                }
            }
        }

        Message message = new Message();

        // Only full and top loads move pageInfo; a bottom load leaves the page where it was.
        if (isNewData) {
            if (!addBottom)
                pageInfo.setPage(pageInfo.getPage() + 1);
        } else
            message.arg1 = 1;

        // 获取到数据更新UI，获取不到仅仅无新数据返回，不影响内存中的显示
        if (addTop) {
            message.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
        } else if (addBottom) {
            message.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
        } else {
            message.what = RootHandler.UPDATE_LISTVIEW;
        }

        handler.sendMessage(message);
    }

    /**
     * 按消息类型把cm_msg中的json解析为对应的实体
     */
    private Msg getMsg_msgtoShow(Msg msg) {
        // Fills the typed field matching cm_msg_type and returns the same msg; other types, such
        // as text 10, pass through unchanged. A parse error is logged and leaves that field unset.
        Gson gson = new Gson();
        try {
            switch (msg.getCm_msg_type()) {
                case 20: // 图片
                    Msg.Msg_Img img_msg = null;
                    try {
                        img_msg = gson.fromJson(msg.getCm_msg(), Msg.Msg_Img.class);
                        msg.setMsgImg(img_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 21: // 音频
                    // This parse sits outside an inner try, so a failure here goes to the outer
                    // catch and the t_voice lookup is skipped.
                    Msg.Msg_Voice voice_msg = gson.fromJson(msg.getCm_msg(),
                            Msg.Msg_Voice.class);
                    msg.setMsgVoice(voice_msg);
                    try {
                        // Copies the local path that downVoiceSuccess saved for this src, so a
                        // clip downloaded earlier keeps its local file.
                        List<Msg.Msg_Voice> voice_msgArrayList = voiceBaseDao
                                .rawQuery(
                                        "select * from t_voice where src = ? ",
                                        new String[]{voice_msg.getSrc()});
                        if (voice_msgArrayList != null
                                && voice_msgArrayList.size() > 0)
                            voice_msg.setCurrSrc(voice_msgArrayList.get(0)
                                    .getCurrSrc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 61: // 地图
                    Msg.Msg_Location msg_location = null;
                    try {
                        msg_location = gson.fromJson(msg.getCm_msg(), Msg.Msg_Location.class);
                        msg.setMsgLocation(msg_location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 71: // 个人信息
                    Msg.Msg_UserInfo msgUserInfo = null;
                    try {
                        msgUserInfo = gson.fromJson(msg.getCm_msg(), Msg.Msg_UserInfo.class);
                        msg.setMsgUserInfo(msgUserInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 80: // 设置已读的消息类型
                    Msg.Msg_isReaded msg_isReaded = null;
                    try {
                        msg_isReaded = gson.fromJson(msg.getCm_msg(), Msg.Msg_isReaded.class);
                        msg.setMsgIsReaded(msg_isReaded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 把数据库查询出的一行转为显示用的Msg，并附上发送者信息
     */
    private Msg getMsg_DBtoShow(Map<String, String> map) {
        // A null bean is replaced by an empty Msg, which still gets a sender below if the row has
        // a uid.
        Msg msg = DataUtil.getInstance().getBean(map, Msg.class);

        if (msg == null)
            msg = new Msg();
        else {
            // 数据库中存贮的是json串形式来保存实体间的关联
            getMsg_msgtoShow(msg);
        }
        // uid is null when the left join found no t_userInfo row, so such messages carry no
        // UserInfo.
        if (map.get("uid") != null) {// 在数据库中存在或则读取到该用户信息
            UserInfo userInfo = new UserInfo();
            userInfo.setUid(Long.parseLong(map.get("uid")));
            userInfo.setName(map.get("name"));
            userInfo.setHead(map.get("head"));
            msg.setUserInfo(userInfo);
        }
        return msg;
    }

    /**
     * Sends the target uid with the signed-in user's ucode. The reply goes to
     * Userinfo_info_HttpResponseHandler, which is passed to APIUtil as a class.
     */
    private void getData_userinfo_info(long uid) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(TalkActivity.this));
        params.put("uid", uid);

        APIUtil.request(this, 2, "api/userinfo/info", params,
                Userinfo_info_HttpResponseHandler.class);
    }

    /**
     * 获取用户信息成功后保存并更新标题
     */
    public class Userinfo_info_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Userinfo_info_HttpResponseHandler() {
            super();
            init();
        }

        private void init() {
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    TalkActivity.this.mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    UserInfo userInfo_urt = null;
                    try {
                        userInfo_urt = gson.fromJson(data, UserInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Caches the user in t_userInfo so the next title lookup is local, then sets
                    // it on the session and posts UPDATE_TITEL, because views are touched only
                    // through the handler.
                    if (userInfo_urt != null) {
                        UserInfoDaoImpl userInfoDao = new UserInfoDaoImpl(TalkActivity.this);
                        userInfoDao.insert(userInfo_urt);
                        msgSession.setUserInfo(userInfo_urt);
                        Message message = new Message();
                        message.what = RootHandler.UPDATE_TITEL;
                        handler.sendMessage(message);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Pull-down loads the next older page only when the session has a user whose uid isn't -1.
        // Otherwise it posts a bare top update, which redraws and stops the spinner.
        if (msgSession.getUserInfo() != null
                && msgSession.getUserInfo().getUid() != -1) {// 加载更早的信息
            // page + 1 is the page after the last one loaded; for example, after the first load
            // page is 0, so with a count of 20 this reads rows 20 to 39.
            getDate_DB_talkList(true, false, pageInfo.getPage() + 1, pageInfo.getCount());
        } else {
            Message msg = new Message();
            msg.what = RootHandler.UPDATE_LISTVIEW_ADD_TOP;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onBackPressed() {
        // 注销广播接收者
        mainApplication.lbm.unregisterReceiver(activity_chatBroadcastReceiver);
        // Must run before msgSession is bundled, so the next screen receives the session with
        // unread_count 0 and its row id.
        updateDate_DB_notNew();

        Bundle bundle = new Bundle();
        bundle.putSerializable(Msg_session.class.getName(), msgSession);
        mainApplication.startActivity(this, MainFinalActivity.class, -1, true, bundle);
        super.onBackPressed();
    }

    /**
     * 按钮事件
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        Bundle bundle = null;
        switch (v.getId()) {
            case R.id.bt_send://文字发送
                // The text is trimmed, so a message of only spaces is never sent. It goes as type
                // 10, and the box is cleared only when the server confirms through
                // CHAT_SEND_SUCCESS.
                String cm_msg = et_speak.getText().toString().trim();
                if (!"".equals(cm_msg))
                    getData_chatsend(10, cm_msg);
                break;
            case R.id.bt_add_album: // 相册
                try {
                    intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, GET_IMG);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bt_add_camera: // 拍照
                try {
                    intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (SystemUtil.hasSdcard(this)) {
                        // Each shot gets a new timestamp name. Without external storage no
                        // EXTRA_OUTPUT is set, and the result then carries only the camera's
                        // thumbnail in data.
                        filename_last = "img_" + System.currentTimeMillis() + ".jpg";
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/", filename_last)));
                    }
                    startActivityForResult(intent, GET_IMG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.bt_location: // 位置
                // 103 is the request code onActivityResult matches for the location picker.
                mainApplication.startActivityForResult(this, GetLocationSensorSourceMapActivity.class, -1, 103, null);
                break;
            case R.id.bt_contact: // 名片
                bundle = new Bundle();
                // The picker returns request_type with its result, and 2 is handled there as a
                // business card.
                bundle.putInt("type", 1);
                bundle.putInt("request_type", 2);
                mainApplication.startActivityForResult(this, UsersSelectFinalActivity.class, -1, UsersSelectFinalActivity.requestCode, bundle);
                break;
            // Same steps as onBackPressed, apart from the final super.onBackPressed call.
            case R.id.img_title_left:
                // 注销广播接收者
                mainApplication.lbm.unregisterReceiver(activity_chatBroadcastReceiver);
                updateDate_DB_notNew();
                bundle = new Bundle();
                bundle.putSerializable(Msg_session.class.getName(), msgSession);
                mainApplication.startActivity(this, MainFinalActivity.class, -1, true, bundle);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // GET_IMG is shared by the album and the camera. The three branches below tell them
            // apart.
            case GET_IMG:
                if (resultCode == RESULT_OK) {
                    Uri mImageCaptureUri = null;
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    // No data, or data with neither a URI nor a thumbnail, means the camera wrote
                    // to the EXTRA_OUTPUT file named by filename_last.
                    if (data == null || (data.getData() == null && (data.getExtras() == null
                            || data.getExtras().get("data") == null))) {// 拍照并保存到指定文件
                        // Decodes the file named by filename_last upright, with 800 as the size
                        // argument. Any failure exits the switch without sending.
                        try {
                            mainApplication.logUtil.d("Environment.getExternalStorageDirectory().getPath() + FinalVarible.PIC_PATH："
                                    + Environment.getExternalStorageDirectory().getPath()
                                    + "/QingYu/pic/"
                                    + filename_last);
                            bitmap = BitmapUtil.decodeFileUpright(Environment
                                    .getExternalStorageDirectory().getPath()
                                    + "/QingYu/pic/" + File.separator
                                    + filename_last, 800);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        if (data.getData() != null) {// 从相册获取
                            mImageCaptureUri = data.getData();
                            bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
                        } else {// 从拍照获取
                            // Only a thumbnail came back. It is scaled and turned upright against
                            // EXTERNAL_CONTENT_URI, which also makes mImageCaptureUri non-null for
                            // the name step below.
                            mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            bitmap = (Bitmap) data.getExtras().get("data");
                            bitmap = BitmapUtil.scaleToMaxSide(bitmap, 800);
                            bitmap = BitmapUtil.getBitmap_portrait(
                                    cr, mImageCaptureUri,
                                    bitmap);
                        }
                    }
                    mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);

                    mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                    mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
                    String newFolderPath = getCacheDir().getPath() + "/imgCache";
                    // 图片本地地址
                    String fileName;
                    if (mImageCaptureUri == null) {// 相机拍照获取
                        fileName = this.filename_last;
                    } else {// 获取相册
                        String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                        mainApplication.logUtil.d("img_path:" + img_path);
                        fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                    }
                    // Whichever name was chosen above is replaced by a new img_ name with the
                    // current milliseconds, so each upload gets its own file in the cache folder.
                    fileName = "img_" + System.currentTimeMillis() + ".jpg";
                    mainApplication.logUtil.d("fileName:" + fileName);
                    File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                    // Sends image type 20 with the decoded bitmap's pixel size as w and h.
                    if (newFile != null && newFile.length() > 0) {
                        mainApplication.logUtil.d("压缩成功");
                        Msg.Msg_Img msgImg = new Msg.Msg_Img();
                        msgImg.setFile(newFile);
                        msgImg.setW(bitmap.getWidth());
                        msgImg.setH(bitmap.getHeight());
                        getData_chatsend(20, msgImg);
                    } else {
                        mainApplication.logUtil.d("压缩失败");
                    }

                }
                break;
            // Both branches below use only the first selected user.
            case UsersSelectFinalActivity.requestCode:
                if (data == null)
                    break;//返回空没有选择用户直接点返回按钮
                ArrayList<UserInfo> userInfos_select = (ArrayList<UserInfo>) data.getSerializableExtra("data");
                if (userInfos_select != null && userInfos_select.size() > 0) {
                    int request_type = data.getIntExtra("request_type", -1);

                    switch (request_type) {
                        // A forward goes to the selected user as a one-to-one chat, with
                        // cm_obj_type 1.
                        case 1://转发消息
                            Msg msg = (Msg) data.getSerializableExtra(
                                    Msg.class.getName());
                            if (msg != null)
                                getData_chatsend(userInfos_select.get(0).getUid(), 1, msg);
                            break;
                        case 2://名片
                            // Sends a card naming the selected user's uid to the current session.
                            getData_chatsend(71, userInfos_select.get(0).getUid());
                            break;
                    }
                }
                break;
            case 103:
                if (data == null)
                    break;//返回空没有选择位置直接点返回按钮
                Msg.Msg_Location msgLocation;
                msgLocation = (Msg.Msg_Location) data.getSerializableExtra(
                        "data");
                if (msgLocation != null)
                    getData_chatsend(61, msgLocation);
                break;

        }
    }

    /**
     * 发送聊天消息给当前会话
     */
    public void getData_chatsend(int cm_msg_type, Object cm_msg) {

        // Combines the session's target and type with the fields for cm_msg_type. cm_msg must have
        // the type its case casts to: a String for 10 and 11, Msg_Img for 20, Msg_Voice for 21,
        // File for 22, Msg_Location for 61 and a Long for 71. An unlisted type leaves urlOperation
        // null when APIUtil is called.
        RequestParams params = new RequestParams();
        // Reassigns the inherited mainApplication from the singleton before reading the signed-in
        // user.
        mainApplication = MainApplication.getInstance();
        params.put("ucode", mainApplication.getUserInfo().getUcode(TalkActivity.this));
        params.put("cm_obj_id", msgSession.getTargetid());
        params.put("cm_obj_type", msgSession.getCm_obj_type());
        params.put("cm_msg_type", cm_msg_type);

        String urlOperation = null;
        switch (cm_msg_type) {
            case 10:
            case 11:
                params.put("text", (String) cm_msg);
                urlOperation = "api/chatsendtext/text";
                break;
            case 20:
                Msg.Msg_Img msgImg = (Msg.Msg_Img) cm_msg;
                try {
                    // RequestParams throws FileNotFoundException for a missing file before adding
                    // it, so the request then goes without the image part.
                    params.put("image", msgImg.getFile());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("w", Float.valueOf(msgImg.getW()));
                params.put("h", Float.valueOf(msgImg.getH()));

                urlOperation = "api/chatsendfile/image";
                break;
            case 21:
                Msg.Msg_Voice msgVoice = (Msg.Msg_Voice) cm_msg;
                try {
                    params.put("voice", msgVoice.getFile());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("time", Float.valueOf(msgVoice.getTime()));
                urlOperation = "api/chatsendfile/voice";
                break;
            case 22:
                try {
                    params.put("file", (File) cm_msg);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                urlOperation = "api/chatsendfile/file";
                break;
            case 61:
                Msg.Msg_Location msgLocation = (Msg.Msg_Location) cm_msg;
                params.put("lng", msgLocation.getLng());
                params.put("lat", msgLocation.getLat());
                params.put("content", msgLocation.getContent());

                urlOperation = "api/chatsendtext/location";
                break;
            case 71:
                // Casting an Object to long unboxes a Long; any other boxed type throws
                // ClassCastException.
                params.put("uid", (long) cm_msg);// 传递被推荐人的uid给另一用户
                urlOperation = "api/chatsendtext/friendscart";
                break;
        }

        APIUtil.request(TalkActivity.this, 2, urlOperation, params,
                Chatsend_HttpResponseHandler.class);
    }

    /**
     * 转发消息给指定目标
     */
    public void getData_chatsend(long cm_obj_id, int cm_obj_type, Msg msg) {

        // Same request as the other overload, but with an explicit target and type. Its reply goes
        // to the relay handler, which shows the message only if that target is the current
        // session.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(TalkActivity.this));
        params.put("cm_obj_id", cm_obj_id);
        params.put("cm_obj_type", cm_obj_type);
        params.put("cm_msg_type", msg.getCm_msg_type());

        String urlOperation = null;

        // getMsgDataOfObject must return the type that getData_chatsend lists for this
        // cm_msg_type; a card (71) sends the uid that its Msg_UserInfo names.
        Object cm_msg = msg.getMsgDataOfObject();

        switch (msg.getCm_msg_type()) {
            case 10:
            case 11:
                params.put("text", (String) cm_msg);
                urlOperation = "api/chatsendtext/text";
                break;
            case 20:
                Msg.Msg_Img msgImg = (Msg.Msg_Img) cm_msg;
                try {
                    params.put("image", msgImg.getFile());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("w", Float.valueOf(msgImg.getW()));
                params.put("h", Float.valueOf(msgImg.getH()));

                urlOperation = "api/chatsendfile/image";
                break;
            case 21:
                Msg.Msg_Voice msgVoice = (Msg.Msg_Voice) cm_msg;
                try {
                    params.put("voice", msgVoice.getFile());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                params.put("time", Float.valueOf(msgVoice.getTime()));
                urlOperation = "api/chatsendfile/voice";
                break;
            case 22:
                try {
                    params.put("file", (File) cm_msg);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                urlOperation = "api/chatsendfile/file";
                break;
            case 61:
                Msg.Msg_Location msgLocation = (Msg.Msg_Location) cm_msg;
                params.put("lng", msgLocation.getLng());
                params.put("lat", msgLocation.getLat());
                params.put("content", msgLocation.getContent());

                urlOperation = "api/chatsendtext/location";
                break;
            case 71:
                // A card with no Msg_UserInfo returns before any request is sent.
                if (msg.getMsgUserInfo() == null) {
                    return;
                }
                params.put("uid", msg.getMsgUserInfo().getUid());// 传递被推荐人的uid给另一用户
                urlOperation = "api/chatsendtext/friendscart";
                break;
        }

        APIUtil.request(TalkActivity.this, 2, urlOperation, params,
                Chatsend_Relay_HttpResponseHandler.class);
    }

    /**
     * 发送成功后保存消息并刷新列表
     */
    public class Chatsend_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        private Msg msg1;

        public Msg getMsg1() {
            return msg1;
        }

        public void setMsg1(Msg msg1) {
            this.msg1 = msg1;
        }

        public Chatsend_HttpResponseHandler() {
            super();
            init();
        }

        private void init() {
            setProgressDialogFragment(TalkActivity.this.progressDialogFragment);
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    // The reply is the stored message. It is tagged with the signed-in uid, which
                    // the loader's uid_current filter requires, and then inserted, and the new row
                    // id is kept on it.
                    Msg msg = (Msg) DataUtil.getInstance().getBean(data,
                            Msg.class);
                    msg.setUid_current(TalkActivity.this.mainApplication.getUserInfo()
                            .getUid());
                    msg.setId((int) msgBaseDao.insert(msg));
                    // Parsed after the insert, so t_msg keeps the raw cm_msg JSON while the shown
                    // copy gets its typed fields.
                    getMsg_msgtoShow(msg);
                    msg.setUserInfo(TalkActivity.this.mainApplication.getUserInfo());
                    msgList.add(msg);
                    // These three session fields are written to t_msg_session by
                    // updateDate_DB_notNew when the screen is left.
                    msgSession.setMsg_last(msg.getCm_msg());
                    msgSession.setTime_msg_last(msg.getCm_time());
                    msgSession.setCm_msg_type(msg.getCm_msg_type());
                    Message message = new Message();
                    message.what = RootHandler.CHAT_SEND_SUCCESS;
                    handler.sendMessage(message);

                    return false;
                }
            });
        }
    }

    /**
     * 转发成功后保存消息，属于当前会话时刷新列表
     */
    public class Chatsend_Relay_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Chatsend_Relay_HttpResponseHandler() {
            super();
            init();
        }

        private void init() {
            setProgressDialogFragment(TalkActivity.this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    Msg msg = (Msg) DataUtil.getInstance().getBean(data, Msg.class);
                    msg.setUid_current(TalkActivity.this.mainApplication.getUserInfo().getUid());
                    msg.setId((int) msgBaseDao.insert(msg));

                    // Compares only the target id, not cm_obj_type. A forward to another chat is
                    // stored in t_msg but neither shown nor toasted here.
                    if (msg.getCm_obj_id() == msgSession.getTargetid()) {
                        getMsg_msgtoShow(msg);
                        msg.setUserInfo(TalkActivity.this.mainApplication.getUserInfo());
                        msgList.add(msg);
                        msgSession.setMsg_last(msg.getCm_msg());
                        msgSession.setTime_msg_last(msg.getCm_time());
                        msgSession.setCm_msg_type(msg.getCm_msg_type());
                        Toast toast = Toast.makeText(TalkActivity.this,
                                getString(R.string.chatstatus_relay_msg_success), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();

                        Message message = new Message();
                        message.what = RootHandler.CHAT_SEND_SUCCESS;
                        handler.sendMessage(message);
                    }

                    return false;
                }
            });
        }
    }

    // 自定义广播接收者
    public class TalkActivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mainApplication.logUtil.d("TalkActivityBroadcastReceiver onReceive intent.getAction():"
                    + intent.getAction());
            // data holds pushed messages, possibly for other chats. A type 1 message is kept only
            // if its sender is the target, and a type 2 message only if its cm_obj_id is the
            // target group.
            if (intent.getAction().equals("data_updeted_chat")) {

                ArrayList<Msg> msgArrayList = (ArrayList<Msg>) intent.getSerializableExtra("data");

                if (msgArrayList != null && msgArrayList.size() > 0) {
                    Msg msg_crt;
                    boolean isHasNewData = false;// 在当前聊天人中，是否有新的消息
                    for (int i = 0; i < msgArrayList.size(); i++) {
                        msg_crt = msgArrayList.get(i);
                        switch (msg_crt.getCm_obj_type()) {
                            case 1:
                                if (msgSession.getTargetid() == msg_crt.getCm_user_id()) {
                                    getMsg_msgtoShow(msg_crt);

                                    // A type 80 receipt adds no row. It marks the shown message
                                    // with the same cm_id as read and stops at the first match.
                                    if (msg_crt.getCm_msg_type() ==
                                            80 && msg_crt.getMsgIsReaded() != null) {
                                        for (int j = 0; j <
                                                msgList.size(); j++)
                                            if
                                                    (msgList.get(j).getCm_id() ==
                                                            msg_crt.getMsgIsReaded().getCm_id()) {
                                                msgList.get(j).setMsgIsReaded(msg_crt.getMsgIsReaded());
                                                msgList.get(j).setIs_read
                                                        ((short) 1);
                                                break;
                                            }
                                    } else {
                                        // The sender is looked up locally; if the user isn't
                                        // cached, the message is added without a UserInfo.
                                        List<UserInfo> userInfo = userInfoDao
                                                .rawQuery("select name,uid,head from t_userInfo where uid = ? ",
                                                        new String[]{msg_crt.getCm_user_id()
                                                                + ""});
                                        if (userInfo != null &&
                                                userInfo.size() >
                                                        0) {
                                            msg_crt.setUserInfo(userInfo.get(0));
                                        }

                                        msgList.add(msg_crt);
                                        msgSession.setMsg_last(msg_crt.getCm_msg());
                                        msgSession.setTime_msg_last(msg_crt.getCm_time());
                                        msgSession.setCm_msg_type(msg_crt.getCm_msg_type());
                                    }
                                    // Set for receipts as well, so a receipt alone triggers a
                                    // redraw.
                                    isHasNewData = true;
                                }
                                break;
                            case 2:
                                if (msgSession.getTargetid() == msg_crt.getCm_obj_id()) {
                                    List<UserInfo> userInfo = userInfoDao
                                            .rawQuery("select name,uid,head from t_userInfo where uid = ? ",
                                                    new String[]{msg_crt
                                                            .getCm_user_id()
                                                            + ""});
                                    if (userInfo != null
                                            && userInfo.size() > 0)
                                        msg_crt.setUserInfo(userInfo.get(0));
                                    List<Group> groups = groupDao
                                            .rawQuery(
                                                    "select name,cg_name,cg_id,head from t_group where cg_id = ? ",
                                                    new String[]{msg_crt.getCm_obj_id()
                                                            + ""});
                                    if (groups != null && groups.size() > 0)
                                        msg_crt.setGroup(groups.get(0));
                                    getMsg_msgtoShow(msg_crt);
                                    msgList.add(msg_crt);
                                    msgSession.setMsg_last(msg_crt.getCm_msg());
                                    msgSession.setTime_msg_last(msg_crt.getCm_time());
                                    msgSession.setCm_msg_type(msg_crt.getCm_msg_type());
                                    isHasNewData = true;
                                }
                                break;
                        }
                    }
                    if (isHasNewData) {
                        // Sorted once with MsgComparator after the whole batch, then redrawn
                        // through UPDATE_LISTVIEW with arg2 0, which keeps the typed text.
                        Collections.sort(msgList, new MsgComparator());
                        Message message = new Message();
                        message.what = RootHandler.UPDATE_LISTVIEW;
                        handler.sendMessage(message);
                    }
                    // Notifications are cleared only when the sender sets cancelNotification and
                    // the batch is non-empty.
                    if (intent.getBooleanExtra("cancelNotification", false)) {
                        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancelAll();
                    }
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Opening one panel unchecks the other toggles. Each toggle that was checked fires this
        // method again with isChecked false before the outer call continues.
        switch (buttonView.getId()) {
            case R.id.toggleButton_add_img:
                if (isChecked) {
                    layout_add_img.setVisibility(View.VISIBLE);
                    layout_emoji.setVisibility(View.GONE);
                    layout_voice.setVisibility(View.GONE);
                    toggleButton_voice.setChecked(false);
                    toggleButton_emoji.setChecked(false);
                } else
                    layout_add_img.setVisibility(View.GONE);
                break;
            case R.id.toggleButton_emoji:
                if (isChecked) {
                    layout_emoji.setVisibility(View.VISIBLE);
                    layout_add_img.setVisibility(View.GONE);
                    layout_voice.setVisibility(View.GONE);
                    toggleButton_voice.setChecked(false);
                    toggleButton_add_img.setChecked(false);
                } else
                    layout_emoji.setVisibility(View.GONE);
                break;
            case R.id.toggleButton_voice:
                if (isChecked) {
                    layout_voice.setVisibility(View.VISIBLE);
                    layout_emoji.setVisibility(View.GONE);
                    layout_add_img.setVisibility(View.GONE);
                    toggleButton_add_img.setChecked(false);
                    toggleButton_emoji.setChecked(false);
                } else
                    layout_voice.setVisibility(View.GONE);
                break;
        }

        InputMethodManager imm = (InputMethodManager) buttonView.getContext().
                getSystemService(INPUT_METHOD_SERVICE);
        mainApplication.logUtil.d("imm.isActive():" + imm.isActive());
        // On open, whether the keyboard was active is stored as et_speak's tag and the keyboard is
        // hidden. On close, that tag decides whether to toggle the keyboard back, so the close
        // path needs an earlier open to have set the tag.
        if (isChecked) {
            et_speak.setTag(imm.isActive());
            if (imm.isActive())

                imm.hideSoftInputFromWindow(buttonView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
        } else {
            if ((Boolean) et_speak.getTag())

                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY); // 恢复之前显示的键盘
        }

        layout_buttom.invalidate();
    }

    /**
     * OnTouchListener 录音
     */
    class OnVoice implements View.OnTouchListener {

        /**
         * A press starts recording through showDg when external storage exists. Release ends it
         * through cancelDg, unless mIsStop is already true, in which case only that flag is reset.
         * Moves set mSendType, which stop reads once recording ends.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (SystemUtil.hasSdcard(TalkActivity.this)) {
                        mVoicePlayView.setVisibility(View.VISIBLE);
                        mVoiceDeleteView.setVisibility(View.VISIBLE);

                        mVoiceTitle.setText(getString(R.string.speaking));
                        mReaderImpl.showDg();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!mReaderImpl.mIsStop) {
                        mVoiceTitle.setText(getString(R.string.start_speak));
                        mReaderImpl.cancelDg();
                    } else
                        mReaderImpl.mIsStop = false;

                    mVoicePlayView.setVisibility(View.GONE);
                    mVoiceDeleteView.setVisibility(View.GONE);

                    break;
                }

                // Example: screen 1080 and button 200 give ptstart 100. A px below -170 shows the
                // send-now text, since 540 - (100 - px) < 270. A px above 505 cancels, since 540 *
                // 3 / 4 = 405. mSendType is reset to send on each move, so moving back undoes a
                // cancel.
                case MotionEvent.ACTION_MOVE: {
                    int px = (int) event.getX();
                    int ptstart = mVoiceSendBtn.getWidth() / 2;
                    mSendType = TYPE_SEND;
                    if (px < 0) {
                        if ((mScreenWidth / 2 - (ptstart - px)) < mScreenWidth / 4) {
                            mVoiceTitle.setText(getString(R.string.immediately_send));
                        } else {
                            mVoiceTitle.setText(getString(R.string.now_speaking));
                        }
                    } else if (px - ptstart > mScreenWidth / 2 * 3 / 4) {
                        mVoiceTitle.setText(getString(R.string.giveup_send));
                        mSendType = TYPE_CANCEL;
                    } else {
                        mVoiceTitle.setText(getString(R.string.now_speaking));
                    }
                    break;
                }
            }
            // Returning true consumes the press, so the following move and release events keep
            // coming to this listener.
            return true;
        }

    }
}
