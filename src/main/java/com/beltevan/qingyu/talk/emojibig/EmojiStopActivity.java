/*
 * Shows the emoji shop list in a pull-to-refresh ListView and links to EmojiBigMyActivity, where
 * stored packs are removed. getData_emojiInstop appends one built-in EmojiBigInstopBean to
 * emojiBigInstopBeanArrayList. It flags the bean as used when its id matches a record in
 * EmojiBigInStopDaoImpl, then redraws through RootHandler. Because loading appends, each load
 * starts from an empty list: onCreate begins with a new list, while the three tabs,
 * pull-to-refresh and an edit result each call clear first.
 */
package com.beltevan.qingyu.talk.emojibig;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 描述： 表情商店界面
 */
public class EmojiStopActivity extends BaseFinalActivity implements View.OnClickListener {

    private RootHandler handler;
    public TitelCustom titelCustom;
    private RadioGroup rg;
    private RadioButton rb1;
    private RadioButton rb2;
    private RadioButton rb3;
    /**
     * Bound from its view id through the afinal ViewInject annotation, not by a findViewById call
     * in this class; initUI_listView_shops uses it, so it must be bound before initUI runs.
     */
    @ViewInject(id = R.id.pullToRefreshListView_emojis_shop)
    PullToRefreshListView pullToRefreshListView_emojis_shop;

    private ListView listView_emojisInshop;
    private EmojiBigInStopListViewAdapter emojiBigInStopListViewAdapter;
    /**
     * List handed to the shop adapter; getData_emojiInstop appends to it and the adapter renders
     * it.
     */
    private ArrayList<EmojiBigInstopBean> emojiBigInstopBeanArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emoji_stop);
        handler=new RootHandler();
        mainApplication.logUtil.d("onCreate");
        emojiBigInstopBeanArrayList =new ArrayList<EmojiBigInstopBean>();
        initUI();
        // First load uses the first tab's value and the false branch, which ends in
        // UPDATE_LISTVIEW_ADD_BUTTOM.
        getData_emojiInstop(false, progressDialogFragment, 1);
    }

    @Override
    public void onBackPressed() {
        mainApplication.logUtil.d("onBackPressed");
        mainApplication.finishActivity(this, RESULT_OK, 0, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply is examined; any other code leaves the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EmojiBigMyActivity.requestCode:
                    if (data != null) {
                        // EmojiBigMyActivity puts isEdit true and sets a result only after
                        // deleting a pack; otherwise the reply arrives with the default cancelled
                        // code and no reload happens.
                        boolean isEdited = data.getBooleanExtra("isEdit", false);
                        if(isEdited){
                            // Emptied so the reload does not leave the old rows next to the new
                            // ones.
                            emojiBigInstopBeanArrayList.clear();
                            getData_emojiInstop(false, progressDialogFragment,1);
                        }
                    }
                    break;
            }
        }
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);
        rg=(RadioGroup)findViewById(R.id.rg);
        rb1=(RadioButton)findViewById(R.id.rb1);
        rb2=(RadioButton)findViewById(R.id.rb2);
        rb3=(RadioButton)findViewById(R.id.rb3);
        // The adapter is built before the tab listener is attached, since any tab change redraws
        // through it.
        initUI_listView_shops();
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each tab empties the list and reloads, passing 1, 2 or 3 as the third argument
                // for rb1, rb2 and rb3.
                switch (checkedId) {
                    case R.id.rb1:
                        mainApplication.logUtil.d("checkedId==rb1");
                        emojiBigInstopBeanArrayList.clear();
                        getData_emojiInstop(false, progressDialogFragment, 1);
                        break;
                    case R.id.rb2:
                        mainApplication.logUtil.d("checkedId==rb2");
                        emojiBigInstopBeanArrayList.clear();
                        getData_emojiInstop(false, progressDialogFragment, 2);
                        break;
                    case R.id.rb3:
                        mainApplication.logUtil.d("checkedId==rb3");
                        emojiBigInstopBeanArrayList.clear();
                        getData_emojiInstop(false, progressDialogFragment, 3);
                        break;
                }
            }
        });
    }

    private void initUI_listView_shops() {
        emojiBigInStopListViewAdapter = new EmojiBigInStopListViewAdapter(this, emojiBigInstopBeanArrayList);
        pullToRefreshListView_emojis_shop.setAdapter(emojiBigInStopListViewAdapter);
        listView_emojisInshop = pullToRefreshListView_emojis_shop.getRefreshableView();
        pullToRefreshListView_emojis_shop.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared first, as getData_emojiInstop appends instead of replacing.
                emojiBigInstopBeanArrayList.clear();
                getData_emojiInstop(true, progressDialogFragment, 1);
            }
        });
    }


    private void updateUI() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                mainApplication.finishActivity(this, RESULT_OK, 0, null);
                break;
            case R.id.tv_title_right:
                // Launched with EmojiBigMyActivity.requestCode so onActivityResult can route the
                // reply to the isEdit check.
                mainApplication.startActivityForResult(this, EmojiBigMyActivity.class, RESULT_OK, EmojiBigMyActivity.requestCode, null);
                break;

        }
    }


    private void getData_emojiInstop(boolean ifBottomAdd, final ProgressDialogFragment progressDialogFragment, int industryid) {
        // The shop entry is built here rather than read from storage; its id of 1 is what the
        // used-flag loop compares against stored ids.
        EmojiBigInstopBean emojiBigInstopBean = new EmojiBigInstopBean();
        emojiBigInstopBean.setId(1); //表情ID
        emojiBigInstopBean.setAdd_time(DateFormat.getDateToTimestamp("2015-05-01 11:30", new SimpleDateFormat(getString(R.string.dateformat42))));
        emojiBigInstopBean.setName("傲慢"); //表情名称
        emojiBigInstopBean.setType(0);
        emojiBigInstopBean.setDownload_num(53L);
        emojiBigInstopBeanArrayList.add(emojiBigInstopBean);

        EmojiBigInStopDaoImpl emojiBigInStopDao = new EmojiBigInStopDaoImpl(this);
        List<EmojiBigInstopBean> emojiBigInstopBeanList = emojiBigInStopDao.find();
        // Marks each list entry whose id equals a stored record's id as used (isused 1), stopping
        // at the first match; entries with no match are left unchanged. Example: list ids [1] and
        // stored ids [3, 1] match at j = 1, so the entry with id 1 gets isused 1.
        for (int i = 0; i < emojiBigInstopBeanArrayList.size(); i++) {
            for (int j = 0; j < emojiBigInstopBeanList.size(); j++) {
                if (emojiBigInstopBeanArrayList.get(i).getId() == emojiBigInstopBeanList.get(j).getId()) {
                    emojiBigInstopBeanArrayList.get(i).setIsused(1);
                    break;
                }
            }
        }
        // A new Message has arg1 0, so the UPDATE_LISTVIEW_ADD_BUTTOM branch redraws the list
        // instead of showing the no-more-data toast.
        Message message = new Message();
        // true selects a plain redraw; false selects the branch that may show the no-more-data
        // toast. Both end the pull-to-refresh.
        if (ifBottomAdd) {
            message.what = RootHandler.UPDATE_LISTVIEW;
        } else {
            message.what = RootHandler.UPDATE_LISTVIEW_ADD_BUTTOM;
        }
        // handleMessage is called directly, so the redraw runs at once on the calling thread
        // instead of being queued on the handler's looper.
        handler.handleMessage(message);
    }


    /**
     * Maps message codes to list redraws; only UPDATE_LISTVIEW and UPDATE_LISTVIEW_ADD_BUTTOM have
     * cases, and any other code is just logged.
     */
    private class RootHandler extends Handler {
        public static final int AD_CURRENT_SUCCESS = 1;
        public static final int UPDATE_LISTVIEW_ADD_BUTTOM = 2;
        public static final int UPDATE_LISTVIEW = 3;
        public static final int UPDATE_UI = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_LISTVIEW:
                    emojiBigInStopListViewAdapter.notifyDataSetChanged();
                    pullToRefreshListView_emojis_shop.onRefreshComplete();
                    break;
                case UPDATE_LISTVIEW_ADD_BUTTOM:
                    // arg1 of 1 stands for an empty page: it shows a toast near the bottom and
                    // skips the adapter redraw.
                    if (msg.arg1 == 1) {
                        Toast toast = Toast.makeText(mainApplication, EmojiStopActivity.this.getString(R.string.app_list_noMoreData), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.BOTTOM, 0, 100);
                        toast.show();
                    } else {
                        emojiBigInStopListViewAdapter.notifyDataSetChanged();
                    }
                    // The refresh is completed in both branches, so the pull-to-refresh indicator
                    // does not stay visible after an empty result.
                    pullToRefreshListView_emojis_shop.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    }

}
