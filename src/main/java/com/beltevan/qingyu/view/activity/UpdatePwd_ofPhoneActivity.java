/*
 * Resets the account password through a verification code sent to an email address, in two steps.
 * Tapping the get-code button posts the email to api/user/resetpassCode, and a reply holding a
 * "code" key makes the handler lock the button, start a one-minute countdown and show the prompt
 * text. Tapping confirm runs CheckALL and then posts email, code and new password to
 * api/user/resetpassword. A status code of 0 shows a toast, clears the stored "current_pwd"
 * preference and posts to the handler, which closes the screen with RESULT_OK. Both response
 * classes and the countdown talk to the views only through the shared handler field.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码Activity（通过邮箱验证码）
 */
public class UpdatePwd_ofPhoneActivity extends BaseActivity implements View.OnClickListener {
    private TitelCustom titelCustom;
    /**
     * edit_email feeds both requests and the prompt text, so the address shown in the prompt is
     * the one the code was sent to.
     */
    private EditText edit_email, edit_new_pwd, edit_new_pwd_repeat, edit_verifycode;

    /**
     * Stays empty until a code request succeeds, then holds the formatted prompt with the email.
     */
    private TextView text_smscodeprompt;
    /**
     * Serves as both the request button and the countdown display; its click listener is removed
     * while the countdown runs and put back when it ends.
     */
    private TextView btn_getverifycode_repeat;
    private TextView btn_modifypwd_sure;

    /**
     * Built in onCreate on the main thread, so handleMessage and every posted countdown tick run
     * there.
     */
    private RegisterActivityHandler handler;

    /**
     * Holds the countdown now scheduled, so a new code reply can cancel it before starting a fresh
     * one.
     */
    private btn_getverifycode_repeat_Runnable countdownRunnable;

    // 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifypwd_ofphone);
        // The handler must exist before any request is sent, because both response callbacks post
        // to it.
        if (handler == null) {
            handler = new RegisterActivityHandler();
        }
        initUI();
    }

    @Override
    protected void onDestroy() {
        // Drops pending countdown ticks and queued result messages so none of them touches views
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());

        // findview
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        // 设置titelbar
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);
        // The title comes from the "titel" intent extra; nullToEmpty keeps a missing extra from
        // reaching setText as null.
        if (getIntent() != null) {
            titelCustom.tv_title_tv.setText(StringUtil.nullToEmpty(getIntent().getStringExtra(
                    "titel")));
        }

        edit_email = (EditText) findViewById(R.id.edit_email);

        edit_new_pwd = (EditText) findViewById(R.id.edit_new_pwd);
        edit_new_pwd_repeat = (EditText) findViewById(R.id.edit_new_pwd_repeat);
        edit_verifycode = (EditText) findViewById(R.id.edit_verifycode);
        btn_getverifycode_repeat = (TextView) findViewById(R.id.btn_getverifycode_repeat);
        btn_getverifycode_repeat.setOnClickListener(this);
        btn_getverifycode_repeat.setText(R.string.get_getverifycode_def);
        text_smscodeprompt = (TextView) findViewById(R.id.text_smscodeprompt);

        btn_modifypwd_sure = (TextView) findViewById(R.id.btn_modifypwd_sure);
        btn_modifypwd_sure.setOnClickListener(this);

        // Starts blank; only a successful code reply fills it in.
        text_smscodeprompt.setText("");
    }

    // 检查所有
    private boolean CheckALL() {
        // Checks run in order and stop at the first failure: the three fields must be non-empty,
        // the two trimmed passwords must match, and the new password must fit the pattern.
        boolean b = false;
        if (Validator.checkIsNull(this, edit_new_pwd, getString(R.string.new_pwd)))
            return false;
        if (Validator.checkIsNull(this, edit_new_pwd_repeat, getString(R.string.sure_pwd)))
            return false;

        if (Validator.checkIsNull(this, edit_verifycode, getString(R.string.app_captcha)))
            return false;

        String new1 = edit_new_pwd.getText().toString().trim();
        String new2 = edit_new_pwd_repeat.getText().toString().trim();
        // The comparison uses trimmed text, so "abc123 " and "abc123" count as equal.
        if (!new1.equals(new2)) {
            new ToastView(this).initToast(R.string.new_pwd_different,Toast.LENGTH_SHORT);
            return false;
        }
        // One to sixteen is not allowed: it takes 6 to 16 characters with no whitespace, so
        // "abc123" passes, "abc12" fails on length and "abc 123" fails on the space.
        String pattern = "^[^\\s]{6,16}$";
        if (!Validator.checkIsCorrect(this, edit_new_pwd, pattern, getString(R.string.new_pwd)))
            return false;
        b = true;
        return b;
    }

    // 返回键
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The default back handling runs first, then the activity is closed through the
        // application with RESULT_CANCELED.
        mainApplication.finishActivity(this, -1, Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(this, -1, Activity.RESULT_CANCELED, null);
                break;
            case R.id.btn_modifypwd_sure:
                // The reset request is sent only when every check in CheckALL passes.
                if (CheckALL())
                    getUser_user_resetpassword();
                break;
            case R.id.btn_getverifycode_repeat:
                getUser_user_resetpassCode();
                break;
        }
    }

    // 处理类
    private class RegisterActivityHandler extends Handler {
        public final static int INIT_PROVINCE = 1;
        public final static int INIT_CITY = 2;

        public final static int USER_RESETPASSWORD_SUCCESS = 3;
        public final static int USER_REGIST_SUCCESS = 4;
        public final static int USER_GETREGISTCODE_SUCCESS = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case USER_GETREGISTCODE_SUCCESS:
                    // 设置计时器
                    btn_getverifycode_repeat.setOnClickListener(null);
                    // Cancelling the earlier runnable keeps two countdowns from ticking on the
                    // same button.
                    handler.removeCallbacks(countdownRunnable);
                    countdownRunnable = new btn_getverifycode_repeat_Runnable();
                    // The first tick runs one second after the reply arrives.
                    handler.postDelayed(countdownRunnable, 1000);
                    // 设置提示文本
                    String promptFormat = getResources().getString(R.string.verifycode_prompt);
                    String prompt = String.format(promptFormat, edit_email.getText().toString()
                            .trim());
                    text_smscodeprompt.setText(prompt);
                    break;
                case USER_RESETPASSWORD_SUCCESS:
                    // A successful reset closes the screen with RESULT_OK.
                    mainApplication.finishActivity(UpdatePwd_ofPhoneActivity.this, -1,
                            Activity.RESULT_OK, null);
                    break;
            }
        }
    }

    private void getUser_user_resetpassCode() {
        // An empty email stops here and no request is sent.
        if (Validator.checkIsNull(this, edit_email, getString(R.string.app_email_add)))
            return;

        RequestParams params = new RequestParams();
        params.put("email", edit_email.getText().toString().trim());
        APIUtil.request(UpdatePwd_ofPhoneActivity.this, 2, "api/user/resetpassCode",
                params, User_resetpassCode_HttpResponseHandler.class);
    }

    private void getUser_user_resetpassword() {
        // The values sent are trimmed, just as CheckALL compared them.
        String code = edit_verifycode.getText().toString().trim();
        String password = edit_new_pwd.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("email", edit_email.getText().toString().trim());
        params.put("code", code);
        params.put("password", password);
        APIUtil.request(UpdatePwd_ofPhoneActivity.this, 2,
                "api/user/resetpassword", params, User_resetpassword_HttpResponseHandler.class);
    }

    /**
     * Handles the code request reply; the constructor takes the Looper its callbacks run on and
     * sets the callback at once.
     */
    public class User_resetpassCode_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public User_resetpassCode_HttpResponseHandler(Looper loop) {
            super(loop);
            init();
        }

        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // The countdown starts only when the reply JSON has a "code" key; without
                        // it nothing is posted and the button stays live.
                        if (jsonObject.has("code")) {
                            String code = StringUtil.nullToEmpty(jsonObject
                                    .getString("code"));
                            Message msg = new Message();
                            msg.what = RegisterActivityHandler.USER_GETREGISTCODE_SUCCESS;
                            msg.obj = code;
                            handler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }

    public class User_resetpassword_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public User_resetpassword_HttpResponseHandler(Looper loop) {
            super(loop);
            init();
        }

        private void init() {
            setIfReturnAllData(true);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    Message message = new Message();
                    // Only a non-null status with code 0 counts as success; any other reply leaves
                    // the screen open with no message.
                    if (resultInfo != null && resultInfo.getStatus() != null
                            && resultInfo.getStatus().getCode() == 0) {
                        String sMsg = null;
                        // The server's message is shown when present; otherwise the toast joins
                        // the two local strings.
                        if (resultInfo.getStatus().getMsg() != null) {
                            sMsg = resultInfo.getStatus().getMsg();
                        } else {
                            sMsg = UpdatePwd_ofPhoneActivity.this.getString(R.string.modify_pwd)
                                    + UpdatePwd_ofPhoneActivity.this.getString(R.string.app_succeed);
                        }
                        // 设置Toast
                        Toast toast = Toast.makeText(UpdatePwd_ofPhoneActivity.this, sMsg,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // The "current_pwd" entry in the private "user_share" preferences is
                        // removed once the password has changed on the server.
                        SharedUtil.clearInfo(
                                UpdatePwd_ofPhoneActivity.this.getSharedPreferences("user_share", Context.MODE_PRIVATE),
                                "current_pwd");
                        message.what = RegisterActivityHandler.USER_RESETPASSWORD_SUCCESS;
                        // Closing goes through the handler rather than straight from the callback.
                        handler.sendMessage(message);// 发送消息
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Ticks once a second for 60 seconds; showNum drops before it is shown, so the button reads 59
     * after the first second and 1 after the 59th.
     */
    private class btn_getverifycode_repeat_Runnable implements Runnable {
        private int showNum = 60;

        btn_getverifycode_repeat_Runnable() {
        }

        @Override
        public void run() {
            showNum--;
            String countdownFormat = getResources().getString(R.string.repeat_getverifycode);
            String countdownText = String.format(countdownFormat, showNum);
            btn_getverifycode_repeat.setText(countdownText);
            // On the 60th tick showNum is 0: the text with 0 is set, then at once replaced by the
            // default label, and the click listener comes back.
            if (showNum > 0) {
                handler.postDelayed(this, 1000);
            } else {
                btn_getverifycode_repeat.setOnClickListener(UpdatePwd_ofPhoneActivity.this);
                btn_getverifycode_repeat.setText(R.string.repeat_getverifycode_def);
            }
        }
    }
}
