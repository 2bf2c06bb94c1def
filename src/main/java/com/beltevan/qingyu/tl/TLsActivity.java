/*
 * Shows two lists of tongs, one per radio tab, by swapping two TLsFragment instances into
 * layout_show; the SEX_NAN list is shown at start. The right title image starts TLAddFinalActivity
 * for a result. On RESULT_OK the returned Tong is added to each fragment already built; when no
 * Tong comes back, each visible fragment clears its list and reloads from a fresh PageInfo. The
 * left title image and the back key both close the screen through finishActivity with
 * RESULT_CANCELED.
 */
package com.beltevan.qingyu.tl;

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
import com.beltevan.qingyu.pojo.Tong;
import com.beltevan.qingyu.tools.ActivityUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

/**
 * 描述:图帖列表
 */
public class TLsActivity extends BaseFinalActivity implements View.OnClickListener {
    private RootHandler handler;
    public TitelCustom titelCustom;
    private RadioGroup rg;
    private RadioButton rb1, rb2;
    /**
     * Public so result handling can reach each fragment's tongs and adapter; each stays null until
     * its tab is first shown.
     */
    public TLsFragment tlsFragment_nan, tlsFragment_nv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tls);
        handler = new RootHandler();
        mainApplication.logUtil.d("onCreate");
        initUI();

    }

    @Override
    public void onBackPressed() {
        mainApplication.logUtil.d("onBackPressed");
        // Closes with RESULT_CANCELED and no intent, the same as the left title image.
        mainApplication.finishActivity(TLsActivity.this, -1, RESULT_CANCELED, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TLAddFinalActivity.requestCode://发布图帖返回
                    Tong tong = (Tong) data.getSerializableExtra(Tong.class.getName());
                    if (tong != null) {
                        // The first list gets the new Tong at its end, the second at index 0. A
                        // fragment that is not visible still gets the item, but only the visible
                        // one's adapter is refreshed.
                        if (tlsFragment_nan != null) {
                            tlsFragment_nan.tongs.add(tong);
                            if (tlsFragment_nan.isVisible())
                                tlsFragment_nan.tlsListViewAdapter.notifyDataSetChanged();
                        }
                        if (tlsFragment_nv != null) {
                            tlsFragment_nv.tongs.add(0, tong);
                            if (tlsFragment_nv.isVisible())
                                tlsFragment_nv.tlsListViewAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Only visible fragments reload; a built but hidden fragment keeps its old
                        // items.
                        if (tlsFragment_nan != null && tlsFragment_nan.isVisible()) {
                            tlsFragment_nan.tongs.clear();
                            // A new PageInfo restarts paging before the list is fetched again.
                            tlsFragment_nan.pageInfo = new PageInfo();
                            tlsFragment_nan.getData_Tong_lists(false, false, null);
                        }
                        if (tlsFragment_nv != null && tlsFragment_nv.isVisible()) {
                            tlsFragment_nv.tongs.clear();
                            tlsFragment_nv.pageInfo = new PageInfo();
                            tlsFragment_nv.getData_Tong_lists(false, false, null);
                        }
                    }
                    break;
            }
        }
    }


    private void initUI() {
        //全局控件的触屏事件 -start
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        //全局控件的触屏事件 -end
        //!--titelCustom-start--
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);
        //!--titelCustom-end--
        rg = (RadioGroup) findViewById(R.id.rg);
        rb1 = (RadioButton) findViewById(R.id.rb1);
        rb2 = (RadioButton) findViewById(R.id.rb2);
        // Swaps in the fragment for the checked tab, building it on first use.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mainApplication.logUtil.d("setOnCheckedChangeListener");
                switch (checkedId) {
                    case R.id.rb1:
                        mainApplication.logUtil.d("checkedId==rb1");
                        mainApplication.logUtil.d("tlsFragment_nan:" + tlsFragment_nan);
                        // Each fragment is created once and kept in its field, so switching tabs
                        // reuses it along with its loaded tongs.
                        if (tlsFragment_nan == null)
                            tlsFragment_nan = new TLsFragment(TLsFragment.SEX_NAN);
                        ActivityUtil.replaceFragment_open(TLsActivity.this, R.id.layout_show,
                                tlsFragment_nan, false);
                        break;
                    case R.id.rb2:
                        mainApplication.logUtil.d("checkedId==rb2");
                        mainApplication.logUtil.d("tlsFragment_nv:" + tlsFragment_nv);
                        if (tlsFragment_nv == null)
                            tlsFragment_nv = new TLsFragment(TLsFragment.SEX_NV);
                        ActivityUtil.replaceFragment_open(TLsActivity.this, R.id.layout_show,
                                tlsFragment_nv, false);
                        break;

                }
            }
        });
        // Shows the SEX_NAN list before any tab change occurs, so the first tab has content at
        // start.
        if (tlsFragment_nan == null)
            tlsFragment_nan = new TLsFragment(TLsFragment.SEX_NAN);
        ActivityUtil.replaceFragment_open(TLsActivity.this, R.id.layout_show,
                tlsFragment_nan, false);

    }

    private void updateUI() {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(this, -1, RESULT_CANCELED, null);
                break;
            case R.id.img_title_right:
                // Uses TLAddFinalActivity.requestCode so the result reaches the matching case in
                // onActivityResult.
                mainApplication.startActivityForResult(this, TLAddFinalActivity.class, RESULT_OK, TLAddFinalActivity.requestCode, null);
                break;
        }
    }

    //root根handler
    private class RootHandler extends Handler {
        static final int UPDATE_UI = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
            }
        }
    }
}
