/*
 * Shows the user info fragment, the shop info fragment, or both behind a two-button radio group,
 * chosen by the fragment_type extra, and on exit writes edits back into the application's shared
 * user record. onCreate reads the extras before initUI, so initFragment builds the matching layout
 * and reuses each fragment once created. Activity results are forwarded to the shop fragment,
 * because the picker is started from this activity. setResultOK syncs mainApplication.userInfo
 * from this screen's userInfo and the shop fragment's shopInfo before finishing with RESULT_OK.
 */
package com.beltevan.qingyu.userinfo;

import android.content.Intent;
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

public class UserInfoUniteActivity extends BaseActivity implements
        View.OnClickListener {
    public final static String STR_TITEL = "titel";
    /**
     * Stays null when the title extra is absent, leaving the layout's title text in place.
     */
    private String titel;
    private boolean isEdit = false;// 是否可编辑

    public final static String STR_FRAGMENT_TYPE = "fragment_type";
    /** Fragment类型。0:用户信息和商家信息两个。1：用户信息。2：商家信息。 */
    private int fragment_type;
    public final static int FRAGMENT_TYPE = 0;
    public final static int request_Code = 111;

    public final static String STR_SELECT_TYPE = "select_type";
    public final static int SELECT_TYPE = 0;

    private RootHandler handler;
    private UserInfoFragment userInfoFragment;
    private ShopInfoFragment shopInfoFragment;
    public long uid = -1;

    private Header header;
    public final static String CC_USER_ID = "chaosong_User_id";
    public final static String CC_DEPARTMENT_ID = "chaosong_Department_id";
    public final static String CC_USER_NAME = "chaosong_User_name";
    public final static String CC_DEPARTMENT_NAME = "chaosong_Department_name";

    private TitelCustom titelCustom;

    private RadioButton rb1, rb2;
    private RadioGroup rg;

    /**
     * Public so other code can set it; setResultOK copies it into the application only when its
     * uid matches the current user's.
     */
    public UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_unite);
        handler = new RootHandler();
        mainApplication.logUtil.d("onCreate");

        // With no intent or no extras the defaults hold: type 0, null title, isEdit false.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                fragment_type = bundle.getInt(STR_FRAGMENT_TYPE);
                titel = bundle.getString(STR_TITEL);
                isEdit = bundle.getBoolean("isEdit");
                mainApplication.logUtil.d("fragment_type:" + fragment_type);
            }
        }
        // Must follow the extras read, because initFragment switches on fragment_type.
        initUI();
    }

    /** The shop's licence grid starts the picker from this activity: its pick is the shop fragment's. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed over whatever its request code; if the shop fragment was never
        // created (type 1, or type 0 before rb2 is chosen), the result is dropped.
        if (shopInfoFragment != null) {
            shopInfoFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so closing happens only in setResultOK after the user data is
        // synced.
        setResultOK();
    }

    private void setResultOK() {
        // Replaces the application's user only with a record for the same uid. Before the swap it
        // keeps the app's current shop info when that is non-null. Example: the app user has uid 7
        // and shop S, and userInfo has uid 7 and no shop, so userInfo gets S and then becomes
        // mainApplication.userInfo. If the app's shop is null, userInfo keeps its own shop.
        if (userInfo != null
                && userInfo.getUid() == mainApplication.getUserInfo().getUid()) {
            if (mainApplication.getUserInfo().getShopInfo() != null) {
                userInfo.setShopInfo(mainApplication.getUserInfo()
                        .getShopInfo());
            }
            mainApplication.userInfo = userInfo;
        }
        // Runs after the swap above, so the shop fragment's edited shopInfo lands on the record
        // that is now shared. It overrides the shop info only when that shop belongs to the
        // current user.
        if ((shopInfoFragment != null)
                && (shopInfoFragment.shopInfo != null)
                && (shopInfoFragment.shopInfo.getUid() == mainApplication
                        .getUserInfo().getUid())) {
            mainApplication.userInfo.setShopInfo(shopInfoFragment.shopInfo);
        }

        // Finishing comes last, so the shared user record is already updated when the caller
        // resumes. The caller always gets RESULT_OK and no data intent.
        mainApplication.finishActivity(this, RESULT_OK, -1, null);
    }

    private void initUI() {
        // 隐藏软件键盘
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);

        titelCustom.img_title_right.setOnClickListener(this);

        if (titel != null) {
            titelCustom.tv_title_tv.setText(StringUtil
                    .nullToEmpty(titel));
        }
        initFragment();
    }

    private void initFragment() {
        rg = (RadioGroup) findViewById(R.id.rg);
        // A type other than 0, 1 or 2 matches no case, leaving the container empty and the radio
        // group visible.
        switch (fragment_type) {
            case 0:
                rb1 = (RadioButton) findViewById(R.id.rb1);
                rb2 = (RadioButton) findViewById(R.id.rb2);
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        mainApplication.logUtil.d("setOnCheckedChangeListener");
                        switch (checkedId) {
                            case R.id.rb1:
                                mainApplication.logUtil.d("checkedId==rb1");
                                mainApplication.logUtil
                                        .d("shopInfoFragment:"
                                                + shopInfoFragment);
                                // Created once and reused, so the fragment's state survives
                                // switching between the two tabs.
                                if (userInfoFragment == null) {
                                    userInfoFragment = new UserInfoFragment();
                                }
                                // 替换
                                ActivityUtil
                                        .replaceFragment_open(
                                                UserInfoUniteActivity.this,
                                                R.id.layout_show,
                                                userInfoFragment, false);
                                break;
                            case R.id.rb2:
                                mainApplication.logUtil.d("checkedId==rb2");
                                mainApplication.logUtil
                                        .d("userInfoFragment:"
                                                + userInfoFragment);
                                // Once this instance exists, onActivityResult and setResultOK can
                                // reach it; they skip it while it is still null.
                                if (shopInfoFragment == null) {
                                    shopInfoFragment = new ShopInfoFragment();
                                }
                                ActivityUtil
                                        .replaceFragment_open(
                                                UserInfoUniteActivity.this,
                                                R.id.layout_show,
                                                shopInfoFragment, false);
                                break;

                            default:
                                break;
                        }
                    }
                });
                // For type 0 the user info fragment is placed first, without waiting for a radio
                // change.
                if (userInfoFragment == null) {
                    userInfoFragment = new UserInfoFragment();
                }
                ActivityUtil.replaceFragment_open(this, R.id.layout_show,
                        userInfoFragment, false);
                break;
            case 1:
                if (userInfoFragment == null) {
                    userInfoFragment = new UserInfoFragment();
                }
                ActivityUtil.replaceFragment_open(this, R.id.layout_show,
                        userInfoFragment, false);
                rg.setVisibility(View.GONE);
                break;
            case 2:
                // Only one fragment is shown, so the tab switcher is hidden.
                rg.setVisibility(View.GONE);
                if (shopInfoFragment == null) {
                    shopInfoFragment = new ShopInfoFragment();
                }
                ActivityUtil.replaceFragment_open(this, R.id.layout_show,
                        shopInfoFragment, false);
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
                case RootHandler.USERS_ORGANIZATION_SUCCESS: {
                    // Rebuilds the fragment area by calling initFragment again with the instances
                    // already created.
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
        // Only the left title image is handled; a click on any other view does nothing.
        switch (v.getId()) {
            case R.id.img_title_left:
                setResultOK();
                break;
        }
    }
}
