/*
 * Shows and changes the user's privacy settings: a switch for whether photos are shown to
 * strangers, a label and picker for the hiding mode, and a row that opens the password screen.
 * Toggling the switch or picking a dialog item builds RequestParams and a ParamInfo list and hands
 * them to APIUtil.request together with a response-handler class. On status code 0 that handler
 * toasts a message, copies the chosen value into mainApplication's user info and saves the whole
 * user info as JSON under "user_info" in the "user_share" preferences. The hiding handler also
 * posts UPDATE_UI_HIDE to RootHandler, which redraws the label from the stored value. onCreate
 * must set up handler and user_share before initUI wires the listeners whose callbacks use them.
 */
package com.beltevan.qingyu.seting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.ClickTool;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UpdatePwd_ofPhoneActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

/**
 * 隐私和安全设置界面
 */
public class PrivacySetingActivity extends BaseFinalActivity implements View.OnClickListener {
    public static final String UID = "uid";
    /**
     * Receives UPDATE_UI_HIDE from Userhide_hide_HttpResponseHandler once a new hiding mode has
     * been saved.
     */
    private RootHandler handler;

    private ToastView toastView;
    /**
     * The same "user_share" preferences that SetingActivity clears on logout; the success
     * callbacks write the updated user info here.
     */
    private SharedPreferences user_share;

    private TitelCustom titelCustom;      //标题栏

    private SwitchButton sb_showAlbum_toStranger;
    private ViewGroup tbr_updatePwd;

    private ViewGroup tbr_hiding;
    private TextView tv_hiding;
    private FiltrationDialogFragment filtrationDialogFragment_userhide_hide;
    private FiltrationListViewAdapter filtrationListViewAdapter_userhide_hide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting_privacy);

        // Created without a Looper argument, so it is bound to the thread running onCreate, the UI
        // thread, and label updates posted to it run there.
        if (handler == null) {
            handler = new RootHandler();
        }
        toastView = new ToastView(this);

        user_share = getSharedPreferences("user_share", MODE_PRIVATE);

        initUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    @Override
    public void onClick(View view) {
        Bundle bundle;
        switch (view.getId()) {
            case R.id.tbr_updatePwd:      //修改密码
                bundle = new Bundle();
                bundle.putString("titel", getString(R.string.set_pwd));
                // Passes the password screen's title in the bundle under the key "titel".
                mainApplication.startActivity(this, UpdatePwd_ofPhoneActivity.class, -1,
                        false, bundle);
                break;

            case R.id.tbr_hiding:      //隐身
                // ClickTool.isDoubleClick filters a rapid second tap, so one tap cannot issue two
                // show calls.
                if (!ClickTool.isDoubleClick()) {  //防止双击处理

                    // Shows the dialog only if initUI has built it and it is not already on
                    // screen, which keeps the same fragment from being added twice.
                    if (filtrationDialogFragment_userhide_hide != null && (!filtrationDialogFragment_userhide_hide.isVisible())) {
                        filtrationDialogFragment_userhide_hide.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                    }
                }

                break;


            // img_title_right also has this listener but reaches default, so tapping it does
            // nothing.
            case R.id.img_title_left:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * 设置用户照片是否对陌生人可见
     *
     * @param photo_prive are you sure to display photos，'1'(yes) or '0'(no),
     */
    private void getData_useredit_photo_prive(short photo_prive) {
        // Sends the user's ucode and the chosen value; photo_prive is 1 to show photos to
        // strangers and 0 to hide them.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("hide_type", photo_prive);


        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        // The ParamInfo uses the same name as the handler's photo_prive field and setter, and the
        // success callback reads that field.
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("photo_prive", photo_prive);
        lstParamInfo.add(paramInfo);

        APIUtil.request(this, 2, "api/useredit/photo_prive", params, Useredit_photo_prive_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * Created by APIUtil from this class; photo_prive holds the value that was requested so it can
     * be stored once the server accepts it.
     */
    public class Useredit_photo_prive_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        /**
         * 设置用户照片是否对陌生人可见：1(yes) or 0(no)
         */
        short photo_prive;

        public short getPhoto_prive() {
            return photo_prive;
        }

        public void setPhoto_prive(short photo_prive) {
            this.photo_prive = photo_prive;
        }

        public Useredit_photo_prive_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    Message msg = new Message();

                    // Only a non-null status with code 0 counts as success; any other reply
                    // changes neither the stored user info nor the switch, which keeps whatever
                    // position the user gave it.
                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        //请求成功了
                        String msgStr;
                        // Prefers the server's message; if it is null the toast falls back to the
                        // concatenation of R.string.Seting and R.string.app_succeed.
                        if (resultInfo.getStatus().getMsg() != null) {
                            msgStr = resultInfo.getStatus().getMsg();
                        } else {
                            msgStr = getString(R.string.Seting) + getString(R.string.app_succeed);
                        }
                        Toast toast = Toast.makeText(PrivacySetingActivity.this, msgStr, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Updating the in-memory user info is what lets initUI set the switch
                        // correctly the next time this screen opens.
                        mainApplication.getUserInfo().setPhoto_prive(photo_prive);
                        // Saved as the login saves it, so that the next start shows it.
                        SharedUtil.commitInfo(user_share, "user_info", new Gson().toJson(mainApplication.getUserInfo()));

                    }
                    return false;
                }
            });
        }
    }


    /**
     * 隐身
     *
     * @param hide_type 隐身类型
     */
    private void getData_userhide_hide(short hide_type) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("hide_type", hide_type);

        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("hide_type", hide_type);
        lstParamInfo.add(paramInfo);

        APIUtil.request(this, 2, "api/userhide/hide", params, Userhide_hide_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * Mirrors the photo handler; hide_type holds the mode that was requested and is stored only
     * once the server reports code 0.
     */
    public class Userhide_hide_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        short hide_type;

        public short getHide_type() {
            return hide_type;
        }

        public void setHide_type(short hide_type) {
            this.hide_type = hide_type;
        }

        public Userhide_hide_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        //请求成功了
                        String msgStr;
                        if (resultInfo.getStatus().getMsg() != null) {
                            msgStr = resultInfo.getStatus().getMsg();
                        } else {
                            msgStr = getString(R.string.Seting) + getString(R.string.app_succeed);
                        }
                        Toast toast = Toast.makeText(PrivacySetingActivity.this, msgStr, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // The label reads getHide_type from this user info, so it must be updated
                        // before UPDATE_UI_HIDE is sent.
                        mainApplication.getUserInfo().setHide_type(hide_type);
                        // Saved as the login saves it, so that the next start shows it.
                        SharedUtil.commitInfo(user_share, "user_info", new Gson().toJson(mainApplication.getUserInfo()));
                        Message msg = new Message();
                        msg.what = RootHandler.UPDATE_UI_HIDE;
                        // Goes through the activity's handler so that initUI_tv_hiding runs on the
                        // UI thread.
                        PrivacySetingActivity.this.handler.sendMessage(msg);

                    }
                    return false;
                }
            });
        }
    }


    private void initUI() {
        // Installs ViewUtil's soft-input touch listener on the whole window.
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        sb_showAlbum_toStranger = (SwitchButton) findViewById(R.id.sb_showAlbum_toStranger);

        tbr_updatePwd = (ViewGroup) findViewById(R.id.tbr_updatePwd);
        tbr_updatePwd.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_updatePwd.setOnClickListener(this);


        tbr_hiding = (ViewGroup) findViewById(R.id.tbr_hiding);
        tbr_hiding.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hiding.setOnClickListener(this);
        tv_hiding = (TextView) findViewById(R.id.tv_hiding);

        // Only a stored value of exactly 1 checks the switch; 0 or any other value leaves it off.
        if (mainApplication.getUserInfo().getPhoto_prive() == 1) {
            sb_showAlbum_toStranger.setChecked(true);
        } else {
            sb_showAlbum_toStranger.setChecked(false);
        }
        // The listener is attached after setChecked, so restoring the saved state above does not
        // send a request; only a change made afterwards does.
        sb_showAlbum_toStranger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mainApplication.logUtil.d("isChecked:" + isChecked);
                if (isChecked) {
                    getData_useredit_photo_prive((short) 1);
                } else {
                    getData_useredit_photo_prive((short) 0);
                }
            }
        });
        // The label and the dialog both read R.array.photo_prive, so an item's id matches its
        // label index.
        initUI_tv_hiding();
        initUI_FiltrationDialogFragment();
    }

    /**
     * 初始化隐身状态
     */
    private void initUI_tv_hiding() {
        // Maps hide_type 0 to 3 to the entry at that index, so hide_type 3 shows photo_prive[3];
        // any other value leaves the label unchanged, and the array needs at least four entries.
        String[] photo_prive = getResources().getStringArray(R.array.photo_prive);
        switch (mainApplication.getUserInfo().getHide_type()) {
            case 0:
                tv_hiding.setText(photo_prive[0]);
                break;
            case 1:
                tv_hiding.setText(photo_prive[1]);
                break;
            case 2:
                tv_hiding.setText(photo_prive[2]);
                break;
            case 3:
                tv_hiding.setText(photo_prive[3]);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化隐身按钮
     */
    private void initUI_FiltrationDialogFragment() {
        // Each item's id is its index in R.array.photo_prive, and that id is later sent as
        // hide_type.
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
        String[] photo_prive = getResources().getStringArray(R.array.photo_prive);
        for (int i = 0; i < photo_prive.length; i++) {
            Item_data_info itemDataInfo = new Item_data_info();
            itemDataInfo.setId(i);
            itemDataInfo.setTitel(photo_prive[i]);
            itemDataInfos.add(itemDataInfo);
        }
        // Removing index 1 twice drops the original entries 1 and 2. For example, four entries
        // with ids [0,1,2,3] become [0,3] for a user who is not VIP.
        if (mainApplication.getUserInfo().getIs_vip() != 1) {
            //普通用户去掉第2、3项
            itemDataInfos.remove(1);
            itemDataInfos.remove(1);
        }
        filtrationListViewAdapter_userhide_hide = new FiltrationListViewAdapter(this, itemDataInfos);
        filtrationDialogFragment_userhide_hide = new FiltrationDialogFragment(filtrationListViewAdapter_userhide_hide, new FiltrationDialogFragment.OnItemClick_Callback() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainApplication.logUtil.d("id:" + id);

                short hide_type;
                if (mainApplication.getUserInfo().getIs_vip() == 1) {    //是VIP
                    // The callback's id is used as an index into the adapter's list, and the
                    // item's stored id, which is its original array index, becomes hide_type.
                    hide_type = (short) filtrationListViewAdapter_userhide_hide.lstData.get((int) id).getId();
                } else {          //不是VIP
                    hide_type = (short) filtrationListViewAdapter_userhide_hide.lstData.get((int) id).getId();
                    // Any non-zero choice is sent as 3. With the trimmed list [0,3] the choices
                    // stay 0 or 3, and any entries past index 3 would also map to 3.
                    if (hide_type != 0) {  //非0的选项统一为3
                        hide_type = 3;
                    }
                }

                getData_userhide_hide(hide_type);
                return false;
            }
        });
    }

    /**
     * Inner, non-static handler. Only UPDATE_UI_HIDE is handled; every other what value is just
     * logged.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 1;

        public static final int UPDATE_UI_IMG_PHOTO = 2;

        public static final int UPDATE_LISTVIEW = 3;

        public static final int UPDATE_UI_HIDE = 4;

        public static final int FILE_UPLOADIMAG_SUCCESS = 6;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {

                case UPDATE_UI_HIDE:
                    initUI_tv_hiding();
                    break;

                default:
                    break;
            }
        }
    }
}
