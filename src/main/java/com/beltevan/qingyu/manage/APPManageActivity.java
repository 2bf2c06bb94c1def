/*
 * Shows the app management screen: a back button, two rows that open other screens, and a switch
 * that controls whether the user's merchant listing appears on the home page, visible only to
 * users of type 110. onCreate creates the handler and then calls initUI, which loads the stored
 * is_show flag into the switch before attaching its listener. After that, each toggle sends 1 or 0
 * to the edit endpoint through APIUtil.request. The nested response handler, on status code 0,
 * shows a centered toast and writes "1" or "0" back into the local user info.
 */
package com.beltevan.qingyu.manage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UsersHMDActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

/**
 * Clicks from the title back arrow and the two navigation rows all arrive at onClick, so the
 * activity registers itself as their listener.
 */
public class APPManageActivity extends BaseFinalActivity implements View.OnClickListener{
    public static final String UID = "uid";
    private TitelCustom titelCustom;
    private ViewGroup tbr_hmd;
    private ViewGroup tbr_gy;
    private ViewGroup tbr_syzs;
    private SwitchButton sb2;
    private View v_syzs;
    private RootHandler handler;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_manage);
		// The handler is created only when none exists yet, on the thread running onCreate.
		if (handler == null)
			 handler = new RootHandler();
		initUI();
	}
    
    @SuppressLint("HandlerLeak")
    private class RootHandler extends Handler{
        public static final int UPDATE_UI = 1;
        public static final int UPDATE_UI_IMG_PHOTO = 2;
        public static final int UPDATE_LISTVIEW = 3;
        public static final int CHATSENDTEXT_TEXT_SUCCESS = 4;
        public static final int FILE_UPLOADIMAG_SUCCESS = 6;
        
        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
            switch(msg.what){
	            default:
	                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both rows open their screens through mainApplication.startActivity with the same -1,
        // false, null arguments; the back arrow only closes this screen.
        switch(v.getId()){
        case R.id.img_title_left:
            finish();
            break;
        case R.id.tbr_hmd:
            mainApplication.startActivity(this, UsersHMDActivity.class, -1, false, null);
            break;
        case R.id.tbr_gy:
            mainApplication.startActivity(this, APPaboutActivity.class, -1, false, null);
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    /**
     * 发送数据--是否在首页展示
     */
    private void getData_user_bussingShow(int isbussishow) {
        // isbussishow is 1 to show and 0 to hide. It is sent as the is_show form field together
        // with the user's ucode.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("is_show", isbussishow);
        ArrayList<APIUtil.ParamInfo> paramInfos = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("is_show", isbussishow);
        paramInfos.add(paramInfo);
        // The same value is also passed to APIUtil.request as a ParamInfo list, and the response
        // handler is passed as a class rather than an instance.
        APIUtil.request(this, 2, "api/useredit/edit_merchants", params
                , User_bussingShow_HttpResponseHandler.class , paramInfos);
    }
    
    /**
     * 是否在主页展示的返回处理
     *
     */
    public class User_bussingShow_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        /**
         * Decides which flag is saved after a successful reply. It starts false, and setIs_show
         * maps 1 to true and every other int, such as 0 or 2, to false.
         */
        boolean is_show ;

        public boolean isIs_show() {
            return is_show;
        }

        public void setIs_show(int is_show) {
            this.is_show = is_show == 1;
        }
        
        public User_bussingShow_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }
        
        
        private void init() {
            // Used together with the ResultInfo form of onCallbackSuccess, whose status code and
            // message the check below reads.
            setIfReturnAllData(true);
            setCallback(new Callback() {
                
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    Message msg = new Message();
                    if (resultInfo!=null&&resultInfo.getStatus()!=null) {
                        // Only status code 0 counts as success. A null result, a null status or
                        // any other code shows nothing and leaves the stored flag unchanged; the
                        // server's message is preferred over the generic success string.
                        if (resultInfo.getStatus().getCode() == 0) {
                            String showMsg = null;
                            if (resultInfo.getStatus().getMsg() != null) {
                                showMsg = resultInfo.getStatus().getMsg();
                            } else {
                                showMsg = getString(R.string.app_succeed);
                            }
                            Toast toast = Toast.makeText(APPManageActivity.this, showMsg, Toast.LENGTH_SHORT);
                            // 设置toast显示的位置
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            
                            // The local user info changes only after the server accepts the
                            // request. The flag is stored as the string "1" or "0", the same form
                            // initUI compares against.
                            if (is_show) {
                                mainApplication.getUserInfo().setIs_show("1");
                            }else {
                                mainApplication.getUserInfo().setIs_show("0");
                            }
                            
                            
                        }
                    }
                    return false;
                }
            });
        }
    }
    
    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        this.titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);
        
        this.tbr_syzs = (ViewGroup) findViewById(R.id.tbr_syzs);
        this.sb2 = (SwitchButton) findViewById(R.id.sb2);
        this.v_syzs = findViewById(R.id.v_syzs);
        // The initial state is set before the listener is attached below, so restoring the saved
        // flag sends no request. Any value other than "1", including null, leaves the switch off.
        if ("1".equals(mainApplication.getUserInfo().getIs_show())) {
            sb2.setChecked(true);
        }else {
            sb2.setChecked(false);
        }
        sb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mainApplication.logUtil.d("isChecked:"+isChecked);
                // Every change, on or off, sends exactly one request with 1 or 0.
                if (isChecked) {
                    getData_user_bussingShow(1);
                }else {
                    getData_user_bussingShow(0);
                }
                
            }
        });
        // The home-page row and its separator are hidden for every user type except 110.
        if (mainApplication.getUserInfo().getType()!= 110) {
            tbr_syzs.setVisibility(View.GONE);
            v_syzs.setVisibility(View.GONE);
        }
        
        
        this.tbr_hmd = (ViewGroup) findViewById(R.id.tbr_hmd);
        // Each row gets the shared transparency touch feedback and this activity as its click
        // listener.
        tbr_hmd.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hmd.setOnClickListener(this);
        
        this.tbr_gy = (ViewGroup) findViewById(R.id.tbr_gy);
        tbr_gy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_gy.setOnClickListener(this);
        
        this.tbr_syzs = (ViewGroup) findViewById(R.id.tbr_syzs);
        tbr_syzs.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_syzs.setOnClickListener(this);
    }
}
