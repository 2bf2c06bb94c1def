/*
 * Base activity that, on create, registers itself with ExitApp and fills the shared
 * mainApplication and progressDialogFragment fields for subclasses, then unregisters itself on
 * destroy. Subclasses must call super.onCreate before they use either field.
 */
package com.beltevan.qingyu.definewidget.activity;

import android.app.Activity;
import android.os.Bundle;

import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;

/**
 * 文件名:BaseActivity.java 描述:BaseActivity
 */
public class BaseActivity extends Activity {
    public MainApplication mainApplication;
    public ProgressDialogFragment progressDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitApp.getInstance().addActivity(this);
        mainApplication = MainApplication.getInstance();
        if (progressDialogFragment == null) {
            progressDialogFragment = new ProgressDialogFragment(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps ExitApp's list limited to activities that
        // have not yet been destroyed.
        ExitApp.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
