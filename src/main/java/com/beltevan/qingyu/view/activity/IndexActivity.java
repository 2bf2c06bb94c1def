/*
 * Landing screen that routes the user to registration or to login, while taps on the help text are
 * only logged. The activity registers itself with ExitApp on creation and unregisters on
 * destruction, and a single onClick handles all three widgets by view id.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.tools.HelperUtil;

/**
 * Entry page with a register button, a login button and a help link.
 */
public class IndexActivity extends Activity implements View.OnClickListener {
    private MainApplication mainApplication;
    private Button button_register, button_login;
    private TextView tv_help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        // Registers with ExitApp so this activity is tracked alongside the app's other open
        // activities; onDestroy removes it again, so the two calls must stay paired.
        ExitApp.getInstance().addActivity(this);
        mainApplication = MainApplication.getInstance();

        initWidget();
    }

    /**
     * 描述：初始化控件
     */
    private void initWidget() {
        button_register = (Button) findViewById(R.id.button_register);
        button_login = (Button) findViewById(R.id.button_login);

        // The activity itself is the listener for all three views, so each view id wired here
        // needs a matching case in onClick or the tap falls into the empty default.
        button_register.setOnClickListener(this);
        button_login.setOnClickListener(this);

        tv_help = (TextView) findViewById(R.id.tv_help);
        tv_help.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_help:
                mainApplication.logUtil.d("tv_help onClick");
                break;
            case R.id.button_register:
                mainApplication.logUtil.d("button_register onClick");
                mainApplication.startActivity(IndexActivity.this,
                        RegisterActivity.class, 4, false, null);
                break;
            case R.id.button_login:
                mainApplication.logUtil.d("button_login onClick");
                // Login is started through HelperUtil instead of mainApplication.startActivity,
                // unlike the register branch above.
                HelperUtil.startLoginActivity(IndexActivity.this);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        ExitApp.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
