/*
 * Builds a fragment around the fragment_userinfo layout: the root view is inflated and set up
 * once, then reused and refreshed through updateUI on every onCreateView. The host Activity must
 * be a BaseActivity, captured in onAttach. RootHandler, created in onCreate on the main thread,
 * logs each message through that Activity and re-runs updateUI for UPDATE_UI only while the
 * fragment is visible.
 */
package com.beltevan.qingyu.demo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;

/**
 * 个人信息界面控制器
 */
public class DemoFragment extends Fragment implements View.OnClickListener {
    private View view_root;
    private BaseActivity baseActivity;
    private RootHandler handler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a BaseActivity; RootHandler needs
        // this reference for logging.
        baseActivity=(BaseActivity)activity;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler= new RootHandler();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept in a field, so later calls return the same view instead of inflating
        // again, and only updateUI repeats.
        if (view_root==null){
            view_root = inflater.inflate(R.layout.fragment_userinfo, container, false);
            initUI();
        }
        updateUI();
        return view_root;
    }
    private void initUI(){
    }
    private void updateUI(){
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


        }
    }

    private class RootHandler extends Handler {
        /**
         * Only UPDATE_UI is handled below; messages with the other codes are just logged.
         */
        public static final int UPDATE_UI =1;
        public static final int UPDATE_UI_IMG_PHOTO =2;
        public static final int UPDATE_LISTVIEW=3;
        @Override
        public void handleMessage(Message msg) {
                baseActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
                switch (msg.what) {
                    case UPDATE_UI:
                        // Skips the refresh while the fragment is hidden or not added, so views
                        // are not updated off screen.
                        if (isVisible())
                        updateUI();
                        break;
                }
        }
    }
}
