/*
 * Acts as the settings hub: three rows open the message, privacy and base settings activities, and
 * the exit row opens a dialog built from R.array.exitApp. In that dialog, item id 0 closes every
 * activity, clears mainApplication.userInfo and opens LoginActivity to switch accounts. Item id 1
 * logs out fully: it sends the exit request, clears the "user_share" preferences, finishes all
 * activities and services, and then starts LoginActivity. Every row is wired in initUI, which
 * onCreate calls after creating the handler.
 */
package com.beltevan.qingyu.seting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.tools.ClickTool;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.LoginActivity;

import java.util.ArrayList;

/**
 * 设置界面
 */
public class SetingActivity extends BaseFinalActivity implements View.OnClickListener {
    public static final String UID = "uid";
    private RootHandler handler;


    private TitelCustom titelCustom;      //标题栏

    private ViewGroup tbr_setMsg;        //消息和通知
    private ViewGroup tbr_setPrivacy;   //隐私和安全
    private ViewGroup tbr_setBase;     //基本设置
    private ViewGroup tbr_exitApp;     //退出登录


    /**
     * Despite the field names, these hold the exit dialog and its adapter, which
     * initUI_FiltrationDialogFragment builds.
     */
    private FiltrationDialogFragment filtrationDialogFragment_userhide_hide;
    private FiltrationListViewAdapter filtrationListViewAdapter_userhide_hide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting);

        if (handler == null) {
            handler = new RootHandler();
        }

        initUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tbr_setMsg:       //进入消息和通知界面
                mainApplication.startActivity(this, MsgSetingActivity.class, -1,
                        false, null);
                break;
            case R.id.tbr_setPrivacy:       //进入隐私和安全界面
                mainApplication.startActivity(this, PrivacySetingActivity.class, -1,
                        false, null);
                break;
            case R.id.tbr_setBase:       //进入基本设置界面
                mainApplication.startActivity(this, BaseSetingActivity.class, -1,
                        false, null);
                break;

            case R.id.tbr_exitApp:      //退出登录
                // Shown only when not a double click, already built and not yet visible, so the
                // fragment is never added twice.
                if (!ClickTool.isDoubleClick()) {  //防止双击处理
                    if (filtrationDialogFragment_userhide_hide != null && (!filtrationDialogFragment_userhide_hide.isVisible())) {
                        filtrationDialogFragment_userhide_hide.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                    }
                }

                break;
            // img_title_right is also wired to this listener but falls through to default.
            case R.id.img_title_left:
                finish();
                break;
            default:
                break;
        }
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        tbr_setMsg = (ViewGroup) findViewById(R.id.tbr_setMsg);
        tbr_setMsg.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_setMsg.setOnClickListener(this);

        tbr_setPrivacy = (ViewGroup) findViewById(R.id.tbr_setPrivacy);
        tbr_setPrivacy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_setPrivacy.setOnClickListener(this);

        tbr_setBase = (ViewGroup) findViewById(R.id.tbr_setBase);
        tbr_setBase.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_setBase.setOnClickListener(this);

        tbr_setMsg = (ViewGroup) findViewById(R.id.tbr_setMsg);
        tbr_setMsg.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_setMsg.setOnClickListener(this);

        tbr_exitApp = (ViewGroup) findViewById(R.id.tbr_exitApp);
        tbr_exitApp.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_exitApp.setOnClickListener(this);
        initUI_FiltrationDialogFragment();
    }

    /**
     * 初始化退出登录选项
     */
    private void initUI_FiltrationDialogFragment() {
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
        String[] exitApp = getResources().getStringArray(R.array.exitApp);
        for (int i = 0; i < exitApp.length; i++) {
            Item_data_info itemDataInfo = new Item_data_info();
            // The id is the index in R.array.exitApp, and the dialog callback switches on it: 0
            // switches accounts, 1 logs out, and any further entries do nothing.
            itemDataInfo.setId(i);
            itemDataInfo.setTitel(exitApp[i]);
            itemDataInfos.add(itemDataInfo);
        }
        filtrationListViewAdapter_userhide_hide = new FiltrationListViewAdapter(this, itemDataInfos);
        filtrationDialogFragment_userhide_hide = new FiltrationDialogFragment(filtrationListViewAdapter_userhide_hide, new FiltrationDialogFragment.OnItemClick_Callback() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainApplication.logUtil.d("id:" + id);

                switch ((int) id) {
                    case 0:             //切换帐号
                        // Switching accounts leaves the "user_share" preferences untouched, unlike
                        // the logout branch; it only closes other activities and drops the
                        // in-memory user before showing login.
                        ExitApp.getInstance().finishAllActivity();//关闭其他的Activity
                        mainApplication.userInfo = null;
                        mainApplication.startActivity(SetingActivity.this, LoginActivity.class, 4,
                                false, null);
                        break;
                    case 1:     //退出登录
                        // The exit request is issued while the saved preferences and userInfo are
                        // still in place, before the steps below clear them.
                        ExitApp.getInstance().method_exitRequest(SetingActivity.this);

                        // Wipes the preferences where PrivacySetingActivity saves "user_info", so
                        // the next start has no stored user.
                        SharedUtil.clearInfo(getSharedPreferences("user_share", MODE_PRIVATE));

                        ExitApp.getInstance().finishAllActivity();//关闭其他的Activity
                        ExitApp.getInstance().finishAllService();//关闭所有Service

                        mainApplication.userInfo = null;
                        // Opens login with a plain Intent and then finishes this activity, unlike
                        // the mainApplication.startActivity call used for switching accounts.
                        Intent intent = new Intent(SetingActivity.this, LoginActivity.class);
                        startActivity(intent);  //进入登录页面
                        finish();
                        break;
                    default:
                        break;

                }
                return false;
            }
        });
    }

    /**
     * Inner, non-static handler with no cases besides default, so every message is only logged.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 1;

        public static final int UPDATE_UI_IMG_PHOTO = 2;

        public static final int UPDATE_LISTVIEW = 3;

        public static final int CHATSENDTEXT_TEXT_SUCCESS = 4;

        public static final int FILE_UPLOADIMAG_SUCCESS = 6;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {


                default:
                    break;
            }
        }
    }
}
