/*
 * Login screen that prefills saved credentials, then signs in either with account and password or
 * with a QQ identity. Password login posts to api/user/login, while the QQ button starts a
 * LoginApi flow and a String arriving on the EventBus under tag authersuc is posted to
 * api/user/qqlogin. Both requests share one inner response handler, which stores the returned user
 * info and ucode in MainApplication and SharedPreferences, then opens the main screen. The
 * activity registers with ExitApp and EventBus in onCreate and unregisters from both in onDestroy.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.login.LoginApi;
import cn.sharesdk.tencent.qq.QQ;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler1;
import com.beltevan.qingyu.definewidget.dialog.CustomProgressDialog;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.HelperUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class LoginActivity extends Activity implements View.OnClickListener {
    private MainApplication mainApplication;
    private EditText edit_username, edit_pwd;
    private TextView button_register;
    private SharedPreferences user_share;
    private SharedPreferences user_ucode;
    private Dialog dialog;
    private CustomProgressDialog customProgressDialog;

    private String username, pwd;
    private String type = "phone";
    private String openid = "";
    private String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApp.getInstance().addActivity(this);
        // Registration has to be in place before the QQ flow delivers its authersuc event,
        // otherwise rec_thridLogin is never called; onDestroy undoes it.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_login);

        mainApplication = MainApplication.getInstance();
        customProgressDialog = new CustomProgressDialog(this);

        initWidget();
        // initCache writes into the EditTexts, so it has to run after initWidget has looked them
        // up.
        initCache();


    }
    /**
     * 描述：初始化控件
     */
    private void initWidget() {
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());

        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_pwd = (EditText) findViewById(R.id.edit_pwd);

        findViewById(R.id.button_login).setOnClickListener(this);

        findViewById(R.id.button_login_other).setOnClickListener(this);
        
        findViewById(R.id.tv_forgetPwd).setOnClickListener(this);
        findViewById(R.id.tv_forgetPwd).setOnTouchListener(
                new ViewUtil.OnTouchListener_view_transparency());
        button_register = (TextView) findViewById(R.id.button_register);
        button_register.setOnClickListener(this);
        button_register.setOnTouchListener(
                new ViewUtil.OnTouchListener_view_transparency());
    }


    /**
     * 描述：初始化缓存
     */
    private void initCache() {
        user_share = getSharedPreferences("user_share",
                mainApplication.MODE_PRIVATE);

        user_ucode = getSharedPreferences("user_ucode",
                mainApplication.MODE_PRIVATE);

        // Both values come from the same user_share file that the login handler later writes
        // through HelperUtil.saveUserInfo.
        username = SharedUtil.getAESInfo(user_share, "current_username");
        pwd = SharedUtil.getAESInfo(user_share, "current_pwd");

        edit_username.setText(username);
        edit_pwd.setText(pwd);


    }


    /**
     * 描述：验证输入
     */
    private boolean check_Input() {
        // The && short-circuits, so the password field is checked only when the username check
        // passes.
        return !Validator.checkIsNull(this, edit_username,
                getString(R.string.username))
                && !Validator.checkIsNull(this, edit_pwd,
                getString(R.string.pwd));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_register:
                mainApplication.logUtil.d("button_register onClick");
                //点击注册，跳转到注册页面
                mainApplication.startActivity(LoginActivity.this,
                        RegisterActivity.class, 4, false, null);

                break;
            case R.id.button_login:
                type = "phone";
                openid = "";
                name = "";

                if (check_Input())
                    method_login();

                break;
            case R.id.tv_forgetPwd:
                // The forgot-password link reuses UpdatePwd_ofPhoneActivity, passing the find_pwd
                // string in the bundle under the key titel.
                Bundle bundle = new Bundle();
                bundle.putString("titel", getString(R.string.find_pwd));
                mainApplication.startActivity(LoginActivity.this,
                        UpdatePwd_ofPhoneActivity.class, -1, false, bundle);
                break;
            case R.id.button_login_other:
                // The SDK is initialised on every tap before the QQ platform is looked up, and
                // only the platform name is passed on to login_plat.
                ShareSDK.initSDK(this);
                Platform plat_qq = ShareSDK.getPlatform(QQ.NAME);

                login_plat(plat_qq.getName());
                break;
        }
    }

    private void login_plat(String platformName) {
        LoginApi api = new LoginApi();
//设置登陆的平台后执行登陆的方法
        api.setPlatform(platformName);
        api.login(this);
    }

    /**
     * 描述：监听qq登录成功返回openid
     */
    @Subscriber(tag = "authersuc")
    private void rec_thridLogin(String userId) {

        // The received id is lowercased before it is sent as qqopenid, so ids differing only in
        // letter case produce the same request.
        String qqOpenid = userId.toLowerCase();
        RequestParams params = new RequestParams();
        params.add("qqopenid", qqOpenid);

        // Uses the same handler class as password login, so a QQ login stores data and navigates
        // like a normal one; username and pwd keep whatever initCache or the last password login
        // left in them.
        APIUtil.request(this,
                2,
                "api/user/qqlogin",
                params,
                User_verifyregist_HttpResponseHandler1.class);
    }

    /**
     * 描述：普通模式登陆
     */
    private void method_login() {
        RequestParams params = new RequestParams();
        // The fields are re-read and trimmed here, and these instance values are what the response
        // handler later saves with the user info, so they must be set before the request goes out.
        pwd = edit_pwd.getText().toString().trim();
        username = edit_username.getText().toString().trim();
        params.add("account", username);
        params.add("password", pwd);

        APIUtil.request(this, 2,
                "api/user/login", params,
                User_verifyregist_HttpResponseHandler1.class);
    }


    /**
     * 类名：User_verifyregist_HttpResponseHandler1.java
     * 类的功能描述：处理登陆的请求信息，并跳转到主页面
     */
    public class User_verifyregist_HttpResponseHandler1 extends
            BaseAsyncHttpResponseHandler1 {

        /**
         * init runs in the constructor so the progress dialog and success callback are in place
         * before any response is handled.
         */
        public User_verifyregist_HttpResponseHandler1(Looper looper) {
            super(looper);
            init();
        }

        /**
         * 描述：回调的初始化
         */
        private void init() {
            setCustomProgressDialog(customProgressDialog);

            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    // the response carries the session ucode, so only its length is logged
                    mainApplication.logUtil.e("data length:" + (data == null ? 0 : data.length()));

                    try {
                        JSONObject jsonObject;
                        jsonObject = new JSONObject(data);
                        String strUserInfo = null;


                        Gson gson = new Gson();
                        if (jsonObject.has("userinfo")) {

                            // When present, userinfo replaces mainApplication.userInfo wholesale
                            // with the bean DataUtil builds from its string form.
                            Object jObj = jsonObject.get("userinfo");
                            strUserInfo = jObj == null ? null : jObj.toString();

                            mainApplication.userInfo = (UserInfo) DataUtil.getInstance().getBean(strUserInfo, UserInfo.class);
                        }

                        // ucode is handled after userinfo so it lands on the freshly replaced
                        // object; if no userinfo came back, an empty UserInfo is created to hold
                        // it, and the ucode is also stored separately in user_ucode.
                        if (jsonObject.has("ucode")) {
                            if (mainApplication.getUserInfo() == null)
                                mainApplication.userInfo = new UserInfo();
                            mainApplication.getUserInfo().setUcode(
                                    jsonObject.getString("ucode"));

                            HelperUtil.saveucode(user_ucode, jsonObject.getString("ucode"));
                        }
                        // Serialises whatever userInfo now holds, including one left from an
                        // earlier login when the reply has neither key; Gson renders a null object
                        // as the text null.
                        strUserInfo = gson.toJson(mainApplication.getUserInfo());


                        //保存用户信息
                        HelperUtil.saveUserInfo(user_share, username, pwd, strUserInfo);

                        // Navigation happens only after both stores are written; any exception
                        // above, such as malformed JSON, is printed and swallowed, leaving the
                        // user on this screen.
                        HelperUtil.startMainActivity(LoginActivity.this);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        ExitApp.getInstance().removeActivity(this);
        // Unregistering stops the bus from delivering authersuc events to a destroyed activity and
        // from keeping a reference to this instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

}
