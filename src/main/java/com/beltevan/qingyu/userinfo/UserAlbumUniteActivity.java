/*
 * Hosts an album screen that shows a user album fragment, a shop album fragment, or both behind a
 * two-button radio group, chosen by the fragment_type extra. onCreate reads the launch extras
 * before initUI, so initFragment sees the chosen type. initFragment places one fragment in the
 * layout_show container and, for type 0, swaps fragments on each radio change, creating each
 * fragment once and reusing it. Back press and the title's left image both close the screen
 * through setResultOK with RESULT_OK.
 */
package com.beltevan.qingyu.userinfo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.ActivityUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

import org.apache.http.Header;

public class UserAlbumUniteActivity extends BaseActivity implements
        View.OnClickListener {
    public final static String STR_TITEL = "titel";
    private String titel;
    /**
     * Read from the "isEdit" extra; stays false when the extra is absent.
     */
    private boolean isEdit = false;// 是否可编辑

    public final static String STR_FRAGMENT_TYPE = "fragment_type";
    /** Fragment类型。0:用户相册和商家相册两个。1：用户相册。2：商家相册。 */
    private int fragment_type;
    public final static int FRAGMENT_TYPE = 0;
    public final static int request_Code = 1;

    public final static String STR_SELECT_TYPE = "select_type";
    public final static int SELECT_TYPE = 0;

    private RootHandler handler;
    private UserAlbumFragment userAlbumFragment;
    private ShopAlbumFragment shopAlbumFragment;
    /**
     * Filled from the "uid" extra, which falls back to -1 when absent.
     */
    public long uid = -1;

    private Header header;
    public final static String CC_USER_ID = "chaosong_User_id";
    public final static String CC_DEPARTMENT_ID = "chaosong_Department_id";
    public final static String CC_USER_NAME = "chaosong_User_name";
    public final static String CC_DEPARTMENT_NAME = "chaosong_Department_name";

    public TitelCustom titelCustom;

    private RadioButton rb1, rb2;
    private RadioGroup rg;

    public UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_album_unite);
        handler = new RootHandler();
        mainApplication.logUtil.d("onCreate");

        // With no intent or no extras, every field keeps its default: type 0, null title, isEdit
        // false, uid -1.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                fragment_type = bundle.getInt(STR_FRAGMENT_TYPE);
                titel = bundle.getString(STR_TITEL);
                isEdit = bundle.getBoolean("isEdit");
                uid = bundle.getLong("uid", -1);
                mainApplication.logUtil.d("fragment_type:" + fragment_type);
            }
        }
        // Must run after the extras are read, because initFragment switches on fragment_type.
        initUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the screen closes only through mainApplication.finishActivity,
        // which reports RESULT_OK.
        setResultOK();
    }

    private void setResultOK() {
        // Both exit paths end here, so the caller always gets RESULT_OK and a null data intent.
        mainApplication.finishActivity(this, RESULT_OK, -1, null);
    }

    private void initUI() {
        // 隐藏软件键盘
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);

        // A null title leaves whatever text the layout gives the title view.
        if (titel != null) {
            titelCustom.tv_title_tv.setText(StringUtil
                    .nullToEmpty(titel));
        }
        initFragment();
    }

    private void initFragment() {
        rg = (RadioGroup) findViewById(R.id.rg);
        // A type other than 0, 1 or 2 matches no case, so the container stays empty and the radio
        // group stays visible.
        switch (fragment_type) {
            case 0:
                rb1 = (RadioButton) findViewById(R.id.rb1);
                rb2 = (RadioButton) findViewById(R.id.rb2);
                // The listener only swaps fragments on later radio changes; the first fragment is
                // placed directly just below.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mainApplication.logUtil.d("setOnCheckedChangeListener");
                        switch (checkedId) {
                            case R.id.rb1:
                                mainApplication.logUtil.d("checkedId==rb1");
                                mainApplication.logUtil
                                        .d("shopAlbumFragment:"
                                                + shopAlbumFragment);
                                // Created only on first selection, so switching tabs back and
                                // forth reuses the same fragment instance.
                                if (userAlbumFragment == null) {
                                    userAlbumFragment = new UserAlbumFragment();
                                }
                                // 替换
                                ActivityUtil
                                        .replaceFragment_open(
                                                UserAlbumUniteActivity.this,
                                                R.id.layout_show,
                                                userAlbumFragment, false);
                                break;
                            case R.id.rb2:
                                mainApplication.logUtil.d("checkedId==rb2");
                                mainApplication.logUtil
                                        .d("userAlbumFragment:"
                                                + userAlbumFragment);
                                if (shopAlbumFragment == null) {
                                    shopAlbumFragment = new ShopAlbumFragment();
                                }
                                ActivityUtil
                                        .replaceFragment_open(
                                                UserAlbumUniteActivity.this,
                                                R.id.layout_show,
                                                shopAlbumFragment, false);
                                break;

                            default:
                                break;
                        }
                    }
                });
                // For type 0 the user album is shown first, before any radio change has fired.
                if (userAlbumFragment == null) {
                    userAlbumFragment = new UserAlbumFragment();
                }
                ActivityUtil.replaceFragment_open(this, R.id.layout_show,
                        userAlbumFragment, false);
                break;
            case 1:
                if (userAlbumFragment == null) {
                    userAlbumFragment = new UserAlbumFragment();
                }
                ActivityUtil.replaceFragment_open(this, R.id.layout_show,
                        userAlbumFragment, false);
                // Only one fragment can be shown, so the tab switcher is hidden.
                rg.setVisibility(View.GONE);
                break;
            case 2:
                rg.setVisibility(View.GONE);
                if (shopAlbumFragment == null) {
                    shopAlbumFragment = new ShopAlbumFragment();
                }
                ActivityUtil.replaceFragment_open(this, R.id.layout_show,
                        shopAlbumFragment, false);
                break;
        }
    }

    /**
     * Created in onCreate with the no-argument constructor, so it runs its messages on the thread
     * that created it, here the main thread.
     */
    private class RootHandler extends Handler {
        public final static int UPDATE_LISTVIEW_ADD_TOP = 1; // 下滑刷新
        public final static int UPDATE_LISTVIEW_ADD_BUTTOM = 2; // 上滑加载
        public final static int DOCTOR_GETDOCTOR_BUTNAME = 3;
        public final static int UPDATE_LISTVIEW = 4;
        public final static int USERS_ORGANIZATION_SUCCESS = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                // Re-runs initFragment, which re-registers the listener and replaces the container
                // with the fragments already created rather than new ones.
                case RootHandler.USERS_ORGANIZATION_SUCCESS: {
                    initFragment();
                }
                break;
            }
        }
    }

    private void updateUI() {
    }

    @Override
    public void onClick(View v) {
        // Only the left title image is matched; a click on any other view does nothing.
        switch (v.getId()) {
            case R.id.img_title_left:
                setResultOK();
                break;
        }
    }
}
