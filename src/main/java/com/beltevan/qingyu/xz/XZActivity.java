/*
 * Hosts three XZFragment lists, one per radio button, in the layout_show container, and opens
 * DGAddFinalActivity from the title bar's right image to add an entry. Checking a radio button
 * sets titleType and swaps in that button's fragment, creating it only the first time so its list
 * and view are reused on later switches. titleType and whichever fragment is visible decide the
 * add_type and add_type_child extras sent to the add screen. When that screen returns RESULT_OK, a
 * returned XZ is put at the top of every existing fragment's list; with no XZ, each visible
 * fragment is cleared and reloaded.
 */
package com.beltevan.qingyu.xz;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.PageInfo;
import com.beltevan.qingyu.pojo.XZ;
import com.beltevan.qingyu.tools.ActivityUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.DGAddFinalActivity;

public class XZActivity extends BaseFinalActivity implements View.OnClickListener {

    /**
     * Public so XZFragment can attach its own click listener to img2_title_right of this title
     * bar.
     */
    public TitelCustom titelCustom;

    private RadioGroup rg;

    private RadioButton rb1, rb2, rb3;

    // add type passed to the add screen
    private int titleType = DGAddFinalActivity.ADD_TYPE_XW;

    /**
     * One fragment per radio button; each stays null until its tab is first shown and is then
     * reused, which is why onActivityResult and onClick null-check each one.
     */
    public XZFragment gkhtsFragment_xr;
    public XZFragment gkhtsFragment_xw;
    public XZFragment gkhtsFragment_rl;

    /**
     * Matches no message types: every message is only logged and dropped, and UPDATE_UI has no
     * case here.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
            switch (msg.what) {
                default:
                    return;
            }
        }
    }

    private RootHandler handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xz);
        handler = new RootHandler();
        mainApplication.logUtil.d("onCreate");
        initUI();
    }

    /**
     * Back finishes with RESULT_OK rather than a cancel result, the same call the left title image
     * makes in onClick.
     */
    public void onBackPressed() {
        mainApplication.logUtil.d("onBackPressed");
        mainApplication.finishActivity(XZActivity.this, RESULT_OK, 0, null);
    }

    /**
     * A RESULT_OK reply may still carry no XZ extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are handled; any other result code leaves all three lists
        // unchanged.
        if(resultCode==RESULT_OK){
            switch (requestCode) {
                case DGAddFinalActivity.requestCode:
                    // The entry comes back serialized under the XZ class name, the same key
                    // XZFragment uses when passing an entry to XZInfoActivity.
                    XZ gkht = data != null ? (XZ) data.getSerializableExtra(XZ.class.getName()) : null;
                    // The entry is prepended to all three lists, not just the visible one; only a
                    // visible fragment's adapter is notified, and a hidden fragment reloads its
                    // list through refreshData when it is shown again anyway.
                    if (gkht != null) {
                        if (gkhtsFragment_xr != null) {
                            gkhtsFragment_xr.xzs.add(0, gkht);
                            if (gkhtsFragment_xr.isVisible()) {
                                gkhtsFragment_xr.gkhtListViewAdapter.notifyDataSetChanged();
                            }
                        }
                        if (gkhtsFragment_xw != null) {
                            gkhtsFragment_xw.xzs.add(0, gkht);
                            if (gkhtsFragment_xw.isVisible()) {
                                gkhtsFragment_xw.gkhtListViewAdapter.notifyDataSetChanged();
                            }
                        }
                        if (gkhtsFragment_rl != null) {
                            gkhtsFragment_rl.xzs.add(0, gkht);
                            if (gkhtsFragment_rl.isVisible()) {
                                gkhtsFragment_rl.gkhtListViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }else {
                        // Without an entry, each visible fragment is reset the way
                        // XZFragment.refreshData does it: empty list, notify, fresh PageInfo, then
                        // a request for the page after the new PageInfo's page, shown with this
                        // activity's progress dialog.
                        if(gkhtsFragment_xr!=null&&gkhtsFragment_xr.isVisible()){
                            gkhtsFragment_xr.xzs.clear();
                            gkhtsFragment_xr.gkhtListViewAdapter.notifyDataSetChanged();
                            gkhtsFragment_xr.pageInfo=new PageInfo();
                            gkhtsFragment_xr.getData_looking_lists(false,false,progressDialogFragment);
                        }
                        if(gkhtsFragment_xw!=null&&gkhtsFragment_xw.isVisible()){
                            gkhtsFragment_xw.xzs.clear();
                            gkhtsFragment_xw.gkhtListViewAdapter.notifyDataSetChanged();
                            gkhtsFragment_xw.pageInfo=new PageInfo();
                            gkhtsFragment_xw.getData_looking_lists(false,false,progressDialogFragment);
                        }
                        if(gkhtsFragment_rl!=null&&gkhtsFragment_rl.isVisible()){
                            gkhtsFragment_rl.xzs.clear();
                            gkhtsFragment_rl.gkhtListViewAdapter.notifyDataSetChanged();
                            gkhtsFragment_rl.pageInfo=new PageInfo();
                            gkhtsFragment_rl.getData_looking_lists(false,false,progressDialogFragment);
                        }
                    }

                    break;
            }
        }


    }

    private void initUI() {
        // Touching anywhere in the window hides the soft keyboard.
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        // Both title images route to onClick: left finishes the screen, right opens the add
        // screen.
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        rg = (RadioGroup) findViewById(R.id.rg);
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        rb3 = (RadioButton) findViewById(R.id.rb3);
        // Each case records the add type for the add screen and shows that button's fragment in
        // layout_show, creating it on first selection so later switches reuse the same instance
        // and its list.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                mainApplication.logUtil.d("setOnCheckedChangeListener");
                switch (checkedId) {
                    case R.id.rb1:
                        titleType = DGAddFinalActivity.ADD_TYPE_XR;
                        mainApplication.logUtil.d("checkedId==rb1");
                        mainApplication.logUtil.d("gkhtsFragment_xr:"+gkhtsFragment_xr);
                        if (gkhtsFragment_xr == null) {
                            gkhtsFragment_xr = new XZFragment(XZFragment.XR);
                        }
                        ActivityUtil.replaceFragment_open(XZActivity.this, R.id.layout_show, gkhtsFragment_xr,false);
                        break;
                    case R.id.rb2:
                        titleType = DGAddFinalActivity.ADD_TYPE_XW;
                        mainApplication.logUtil.d("checkedId==rb2");
                        mainApplication.logUtil.d("gkhtsFragment_xw:"+gkhtsFragment_xw);
                        if (gkhtsFragment_xw == null) {
                            gkhtsFragment_xw = new XZFragment(XZFragment.XW);
                        }
                        ActivityUtil.replaceFragment_open(XZActivity.this, R.id.layout_show, gkhtsFragment_xw,false);
                        break;
                    case R.id.rb3:
                        titleType = DGAddFinalActivity.ADD_TYPE_RL;
                        mainApplication.logUtil.d("checkedId==rb3");
                        mainApplication.logUtil.d("gkhtsFragment_rl:"+gkhtsFragment_rl);
                        if (gkhtsFragment_rl == null) {
                            gkhtsFragment_rl = new XZFragment(XZFragment.RL);
                        }
                        ActivityUtil.replaceFragment_open(XZActivity.this, R.id.layout_show, gkhtsFragment_rl,false);
                        break;
                }

            }
        });
        // The first fragment is shown directly, not through the listener. titleType's starting
        // value ADD_TYPE_XW has to stay matched to this xw fragment.
        if (gkhtsFragment_xw == null) {
            gkhtsFragment_xw = new XZFragment(XZFragment.XW);
        }
        ActivityUtil.replaceFragment_open(XZActivity.this, R.id.layout_show, gkhtsFragment_xw,false);
    }

    private void updateUI() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(this, RESULT_OK, 0, null);
                break;
            case R.id.img_title_right:
                // Extras for DGAddFinalActivity: add_type comes from titleType, add_type_child
                // from whichever fragment is visible.
                Bundle bundle=new Bundle();
                // Any other titleType leaves add_type unset.
                switch (titleType) {
                    case DGAddFinalActivity.ADD_TYPE_XR:
                        bundle.putInt("add_type", DGAddFinalActivity.ADD_TYPE_XR);
                        break;
                    case DGAddFinalActivity.ADD_TYPE_XW:
                        bundle.putInt("add_type", DGAddFinalActivity.ADD_TYPE_XW);
                        break;
                    case DGAddFinalActivity.ADD_TYPE_RL:
                        bundle.putInt("add_type", DGAddFinalActivity.ADD_TYPE_RL);
                        break;
                }
                // Fragments are checked in xr, xw, rl order and the first visible one wins; if
                // none is visible, add_type_child is left out.
                if(gkhtsFragment_xr!=null&&gkhtsFragment_xr.isVisible()){
                    bundle.putInt("add_type_child", XZFragment.XR);
                }else if(gkhtsFragment_xw!=null&&gkhtsFragment_xw.isVisible()){
                    bundle.putInt("add_type_child", XZFragment.XW);
                }else if(gkhtsFragment_rl!=null&&gkhtsFragment_rl.isVisible()){
                    bundle.putInt("add_type_child", XZFragment.RL);
                }

                // DGAddFinalActivity.requestCode is the request code, so the reply arrives at the
                // matching case in onActivityResult.
                mainApplication.startActivityForResult(XZActivity.this, DGAddFinalActivity.class, RESULT_OK, DGAddFinalActivity.requestCode,bundle);
                break;
        }
    }

}
