/*
 * Shows one merchant's profile and sends the viewing user's actions on that merchant to the
 * server. onCreate reads a uid and an optional ShopInfo from the intent extras, binds the views,
 * draws whatever ShopInfo it already has, then requests the current ad and the full merchant
 * details. The inner response handlers write their results into the shared fields shopInfo, imgs
 * and adList and post message codes to ShopInfoActivityHandler, which then runs updateUI,
 * updateUI_img_photo or initUI_viewpager. Text-based actions all reuse one EditTextDialogFragment
 * whose title and callback are replaced before each show. The ad carousel is stepped by a
 * background scheduled task that only posts to handler1.
 */
package com.beltevan.qingyu.view.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ADViewPagerAdapter;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.activity.MapActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AD;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 商家主页详情
 */
public class ShopInfoFinalActivity extends BaseFinalActivity implements View.OnClickListener{
    /**
     * Extras key for the merchant id. onCreate reads it with getLong and defaults to -1, and -1 is
     * the value the action guards test for before sending any request.
     */
    public static final String UID = "uid";
    /** 商家主页的UID */
    private long uid = -1;

    private TitelCustom titelCustom;
    /**
     * Starts as the ShopInfo passed in the extras, if there is one, and is replaced by the server
     * copy in ShopInfo_info_HttpResponseHandler. Every render step reads it, and while it is null
     * no profile field is drawn.
     */
    private ShopInfo shopInfo;
    @ViewInject(id = R.id.ratingBar)
    RatingBar ratingBar;
    private ImageView img_icon;
    private TextView tv_vip;
    private ImageView img_rz;
    private TextView tv_jl;
    private TextView tv_name;
    private TextView tv_bz;
    private TextView tv_conten;
    private TextView tv_sjh;
    private TextView tv_jj;
    private TextView tv_zxyh;
    private TextView tv_address;
    private TextView tv_address_info;
    private TextView tv_phone;
    private TextView tv_phone_info;
    private ViewGroup tbr_photo;
    private ImageView img_photo1;
    private ImageView img_photo2;
    private ImageView img_photo3;

    /**
     * The annotation routes this row's click to onClick. That is why initUI only adds a touch
     * listener to this row and never calls setOnClickListener on it.
     */
    @ViewInject(click = "onClick",id = R.id.tbr_rating)
    ViewGroup tbr_rating;

    /**
     * Toggling it sends either friendstatus/status or friendstatus/delete with type 2. updateUI
     * detaches its listener while it copies the merchant's value into it.
     */
    private SwitchButton sb2;
    private ViewGroup tbr_sb3;
    /**
     * Shown and wired to a listener only when the logged-in user's is_vip is 1. After each
     * chatsee/status reply, its checked state is copied back into shopInfo.quietly.
     */
    private SwitchButton sb3;
    private ViewGroup lyt_msg;
    private ViewGroup lyt_attention;
    private ViewGroup lyt_inform;
    private TextView tv_msg;
    private TextView tv_attention;
    private TextView tv_inform;
    /**
     * Divider views that updateUI shows and hides together with tbr_sb3.
     */
    private View v_sb31;
    private View v_sb32;
    private DisplayImageOptions options;
    /**
     * Photo list shared by the reply handlers and the thumbnail row. The details reply clears and
     * refills it, the photo list reply appends to it, and the tbr_photo click passes it whole to
     * ImgsShowActivity.
     */
    private ArrayList<Img> imgs;
    private ViewGroup layout_ADInfo;
    private ViewGroup layout_dot;
    /**
     * handler1 divides by this adapter's getCount. initUI_viewpager assigns the adapter right
     * after initAD starts the rotation task. handler1 handles its messages on the same thread, so
     * the assignment is always done before the first step runs.
     */
    private ADViewPagerAdapter adViewPagerAdapter;

    /**
     * Created with the no-argument Handler constructor in onCreate, so it runs messages on the
     * thread that created the activity. The reply handlers use it to hand all view work back to
     * that thread.
     */
    private ShopInfoActivityHandler handler;
    private FiltrationDialogFragment filtrationDialogFragment;
    private FiltrationListViewAdapter filtrationListViewAdapter;
    /**
     * This one instance serves the friendsmark, report, chatsendtext text and attention inputs.
     * Each opener overwrites strTitle and the callback before show, so on OK only the most recent
     * opener's callback runs.
     */
    private EditTextDialogFragment editTextDialogFragment;

    /** 装广告的ArrayList */
    private List<AD> adList = new ArrayList<AD>();
    /**
     * The order of steps matters here. initUI must bind the views before updateUI draws the
     * intent's ShopInfo, and both requests are sent last so their handlers find handler and imgs
     * already created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopinfo);
        // handler and imgs are created only when they are null. The reply handlers write to both,
        // so both must exist before any request below is sent.
        if (handler == null) {
            handler = new ShopInfoActivityHandler();
        }
        if (imgs == null) {
            imgs = new ArrayList<Img>();
        }
        // Shared by the avatar and thumbnail loads. head_default is shown while loading, for an
        // empty URI and on failure, the view is cleared before each load, and results are cached
        // in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default)
                .showImageForEmptyUri(R.drawable.head_default)
                .showImageOnFail(R.drawable.head_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();

        Bundle bundle;
        // Without extras, uid stays -1 and shopInfo stays null. The details request is still sent
        // with uid -1, while the dialog and message actions test uid != -1 and do nothing.
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
            if (bundle != null) {
                uid = bundle.getLong(UID, -1);
                // The ShopInfo extra is keyed by the class's full name, so a caller must store it
                // under ShopInfo.class.getName() for it to be found.
                shopInfo = (ShopInfo) bundle.getSerializable(ShopInfo.class.getName());
            }
        }

        initUI();
        updateUI();
        initADData();

        // The reply replaces shopInfo and imgs and posts UPDATE_UI and then UPDATE_UI_IMG_PHOTO,
        // so the screen is drawn a second time with server data.
        getData_userinfo_info_merchants(uid);

    }

    /**
     * Binds views by id and wires their listeners. It also builds both dialog fragments, so the
     * overflow menu is built from shopInfo as it stood in onCreate, before any server reply.
     */
    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        // Both title images use this activity's onClick: the left one finishes the screen and the
        // right one opens the overflow menu.
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        img_icon = (ImageView) findViewById(R.id.img_icon);
        tv_vip = (TextView) findViewById(R.id.tv_vip);
        img_rz = (ImageView) findViewById(R.id.img_rz);
        tv_jl = (TextView) findViewById(R.id.tv_jl);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_bz = (TextView) findViewById(R.id.tv_bz);
        tv_conten = (TextView) findViewById(R.id.tv_conten);
        tv_sjh = (TextView) findViewById(R.id.tv_sjh);
        tv_jj = (TextView) findViewById(R.id.tv_jj);
        tv_zxyh = (TextView) findViewById(R.id.tv_zxyh);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_address_info = (TextView) findViewById(R.id.tv_address_info);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone_info = (TextView) findViewById(R.id.tv_phone_info);
        tbr_photo = (ViewGroup) findViewById(R.id.tbr_photo);
        img_photo1 = (ImageView) findViewById(R.id.img_photo1);
        img_photo2 = (ImageView) findViewById(R.id.img_photo2);
        img_photo3 = (ImageView) findViewById(R.id.img_photo3);

        sb2 = (SwitchButton) findViewById(R.id.sb2);
        sb3 = (SwitchButton) findViewById(R.id.sb3);
        v_sb31 = findViewById(R.id.v_sb31);
        v_sb32 = findViewById(R.id.v_sb32);
        tbr_sb3 = (ViewGroup)findViewById(R.id.tbr_sb3);

        lyt_msg = (ViewGroup) findViewById(R.id.lyt_msg);
        lyt_attention = (ViewGroup) findViewById(R.id.lyt_attention);
        lyt_inform = (ViewGroup) findViewById(R.id.lyt_inform);

        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_attention = (TextView) findViewById(R.id.tv_attention);
        tv_inform = (TextView) findViewById(R.id.tv_inform);



        // Each tappable row gets ViewUtil's transparency touch listener together with onClick. The
        // touch listener handles touch events only, so the click still reaches the onClick switch.
        tv_address_info.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tv_address_info.setOnClickListener(this);

        tv_phone_info.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tv_phone_info.setOnClickListener(this);

        tbr_photo.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_photo.setOnClickListener(this);

        tbr_rating.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        // Whenever shopInfo is non-null, updateUI replaces this listener with an identical one. A
        // toggle made before the profile arrives therefore still sends the same friendstatus
        // requests.
        sb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mainApplication.logUtil.d("isChecked:" + isChecked);
                if (isChecked) {
                    getData_friendstatus_status(uid,2);
                } else {
                    getData_friendstatus_delete(uid,2);
                }
            }
        });
        // Each container passes its click on to its text view. The text view's id then selects the
        // onClick case, so the whole block acts as the button.
        initUI_callOnClick(lyt_msg,tv_msg);
        initUI_callOnClick(lyt_attention,tv_attention);
        initUI_callOnClick(lyt_inform,tv_inform);


        // Called after shopInfo has been read from the intent, because whether the third menu item
        // exists depends on its is_friend value.
        initUI_FiltrationDialogFragment();
        initUI_editTextDialogFragment();
    }

    private void initUI_editTextDialogFragment() {
        editTextDialogFragment = new EditTextDialogFragment();
    }

    /**
     * callOnClick only exists from API 15, and the test is strictly greater than 15. On API 15 and
     * below, the container gets no listener and only a tap on the text view itself does anything.
     */
    private void initUI_callOnClick(View layout,final View textView){
        //SDK_15: 点击布局时触发文字控件的点击事件
        if(SystemUtil.getAndroidSDKVersion()  > 15){
            layout.setOnClickListener(new View.OnClickListener() {
                @TargetApi(15)
                @Override
                public void onClick(View v) {
                    textView.callOnClick();
                }
            });
        }

        textView.setOnClickListener(this);
    }

    /**
     * Builds menu items with ids 0, 1 and 2. Item 2 is added only when shopInfo is null, has no
     * is_friend, or has an is_friend other than "1". For example, is_friend "1" gives just two
     * rows.
     */
    private void initUI_FiltrationDialogFragment(){
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
        Item_data_info itemDataInfo = new Item_data_info();

        itemDataInfo.setId(0);
        itemDataInfo.setTitel(getString(R.string.bzm));
        itemDataInfos.add(itemDataInfo);

        itemDataInfo = new Item_data_info();
        itemDataInfo.setId(1);
        itemDataInfo.setTitel(getString(R.string.jb));
        itemDataInfos.add(itemDataInfo);
        if(shopInfo == null || shopInfo.getIs_friend() == null || !shopInfo.getIs_friend().equals("1") ){
            itemDataInfo = new Item_data_info();
            itemDataInfo.setId(2);
            itemDataInfo.setTitel(getString(R.string.addFriends2));
            itemDataInfos.add(itemDataInfo);
        }

        filtrationListViewAdapter = new FiltrationListViewAdapter(this,itemDataInfos);
        // The callback looks up the clicked row in lstData and switches on that item's own id, not
        // on the position. Leaving out item 2 therefore never changes what rows 0 and 1 do.
        filtrationDialogFragment = new FiltrationDialogFragment(filtrationListViewAdapter, new FiltrationDialogFragment.OnItemClick_Callback(){
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainApplication.logUtil.d("id:" + id);
                switch (filtrationListViewAdapter.lstData.get((int) id).getId()) {
                    case 0:
                        // Each branch needs a known uid and a dialog that is not already visible.
                        // Otherwise the tap is ignored with no feedback.
                        if(uid !=-1 && editTextDialogFragment != null && !editTextDialogFragment.isVisible()){
                            editTextDialogFragment.strTitle = getString(R.string.input_gz);

                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback(){
                                @Override
                                public boolean onOK(View v,EditText editText) {
                                    // The trimmed text is sent as the mark exactly as typed. An
                                    // empty entry is sent as an empty mark, because nothing here
                                    // checks the length.
                                    getData_friendsmark_mark(uid,editText.getText().toString().trim());
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                            editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                        }
                        break;
                    case 1:
                        if(uid !=-1 && editTextDialogFragment != null && !editTextDialogFragment.isVisible()){
                            //输入举报的信息
                            editTextDialogFragment.strTitle = getString(R.string.input_jb);

                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback(){
                                @Override
                                public boolean onOK(View v,EditText editText) {
                                    getData_report_somebody(uid,editText.getText().toString().trim());
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                            editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                        }
                        break;
                    case 2:
                        if(uid !=-1 && editTextDialogFragment != null && !editTextDialogFragment.isVisible()){

                            editTextDialogFragment.strTitle = getString(R.string.addFriends);

                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback(){
                                @Override
                                public boolean onOK(View v,EditText editText) {
                                    // Sends the typed text through chatsendtext/text with object
                                    // type 3 and message type 30. ShowMsg_HttpResponseHandler
                                    // turns the reply into a toast.
                                    getData_chatsendtext_text(uid, 3, 30, editText.getText().toString().trim());
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                            editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Runs on every AD_CURRENT_SUCCESS message. initAD builds the dots and the title from adList,
     * then a new ADViewPagerAdapter is bound over that same list, so the pager shows every ad
     * collected so far.
     */
    private void initUI_viewpager() {
        View top_ad = findViewById(R.id.top_ad);

        // 获取ViewPager 组件
        viewpager = (ViewPager) top_ad.findViewById(R.id.viewpager);
        initAD(top_ad);

        adViewPagerAdapter = new ADViewPagerAdapter(this,adList);
        viewpager.setAdapter(adViewPagerAdapter);
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int positiion) {
                // oldPosition remembers which dot is focused. Going from page 0 to page 1 resets
                // dot 0 to dot_normal, marks dot 1 as dot_focused and stores 1. With a single dot,
                // the selected dot is hidden instead. The title follows the selected ad's name,
                // and is empty when the name is null.
                if (dots != null && dots.size() > 0 ) {
                    if (dots.size() > 1) {
                        dots.get(oldPosition).setBackgroundResource(
                                R.drawable.dot_normal);
                        dots.get(positiion).setBackgroundResource(
                                R.drawable.dot_focused);
                        oldPosition = positiion;
                    }else{
                        dots.get(positiion).setVisibility(android.view.View.GONE);
                    }
                    title.setText(StringUtil.nullToEmpty(adList.get(positiion).getName()));
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // 设置当前显示的条目
        viewpager.setCurrentItem(0);
    }

    /**
     * Set up by initUI_viewpager and initAD, then read by the page listener and by handler1.
     */
    private TextView title;
    private ViewPager viewpager;
    private ArrayList<View> dots;
    private int oldPosition = 0;

    /**
     * Creates one dot per ad in adList and adds each one to layout_dot. With no ads, the info and
     * dot areas are hidden. With at least one ad, the first title is shown and the first dot is
     * focused.
     */
    private void initAD(View view) {
        // 创建引导view的点
        dots = new ArrayList<View>();
        for (int i = 0; i < adList.size(); i++) {
            View dotView = new View(this);
            dotView.setBackgroundResource(R.drawable.dot_normal);
            dots.add(dotView);
        }
        layout_ADInfo = (ViewGroup) view.findViewById(R.id.layout_ADInfo);
        layout_dot = (ViewGroup) view.findViewById(R.id.layout_dot);
        for (View dotView : dots) {
            layout_dot.addView(dotView);
        }

        title = (TextView) view.findViewById(R.id.title);
        if (adList.size() > 0) {
            title.setText(StringUtil.nullToEmpty(adList.get(0).getName()));
            dots.get(0).setBackgroundResource(R.drawable.dot_focused);
            if(adList.size() > 1){
                // Rotation starts only with two or more ads. The first step is posted after 2
                // seconds, and each later step comes 4 seconds after the previous run ends,
                // because the delay is fixed rather than the rate.
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 2, 4, TimeUnit.SECONDS);// 每隔四秒钟切换一张图片
            }
        }else{
            layout_ADInfo.setVisibility(View.GONE);
            layout_dot.setVisibility(View.GONE);
        }
    }
    /**
     * Holds the scheduler created in initAD. Its task runs off the UI thread and only posts
     * messages to handler1.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * 切换到下一张广告
     */
    private Handler handler1 = new Handler(){
        // Steps to the next page and wraps around at the end: with 3 ads and page 2 showing, (2 +
        // 1) % 3 selects page 0. handler1 is created during field initialisation, so it runs on
        // the thread that constructed the activity, where the ViewPager may be changed.
        public void handleMessage(android.os.Message msg) {
            viewpager.setCurrentItem((viewpager.getCurrentItem() + 1)%adViewPagerAdapter.getCount());
        };
    };

    /**
     * Runs on the scheduler thread and does no view work itself. While bl is true, each run posts
     * one empty message to handler1.
     */
    private class ViewPagerTask implements Runnable{
        boolean bl = true;
        @Override
        public void run() {
            if(bl){
                handler1.obtainMessage().sendToTarget();
            }
        }
    }
    /**
     * Redraws every profile field from shopInfo. When shopInfo is null, only the thumbnail row is
     * refreshed. It runs once from onCreate and again for each UPDATE_UI message.
     */
    private void updateUI() {
        if (shopInfo != null) {
            // is_darker "1" hides the whole ll_functionarea. Any other value, null included, shows
            // it.
            if (shopInfo.getIs_darker() != null && shopInfo.getIs_darker().equals("1")){
                findViewById(R.id.ll_functionarea).setVisibility(View.GONE);
            }else{
                findViewById(R.id.ll_functionarea).setVisibility(View.VISIBLE);
            }
            // The avatar is loaded only when head is non-empty, as a fixed image host prefix plus
            // the head path. Otherwise img_icon keeps whatever it already showed.
            if (shopInfo.getHead() != null && !shopInfo.getHead().equals("")) {
                BitmapUtil.displayNetImage("http://img.example/" + shopInfo.getHead(), options, img_icon, mainApplication.setings.getNetType(),true,
                        new BitmapUtil.ImageLoadingListener_ClickShowImg(img_icon,0,0,0,0,SystemUtil.dip2px(this,10)));
            }
            tv_name.setText(StringUtil.nullToEmpty(shopInfo.getName()));
            tv_bz.setText(StringUtil.nullToEmpty(shopInfo.getMark()));
            // The VIP label needs both is_vip equal to 1 and a non-zero vip_time. Its text is "LV"
            // followed by DateFormat.getSpace of the current date and vip_time, called with
            // argument 2.
            if(shopInfo.getIs_vip() == 1 && shopInfo.getVip_time() != 0){
                tv_vip.setText("LV" + DateFormat.getSpace(new Date(),new Date(shopInfo.getVip_time()),2));
                tv_vip.setVisibility(View.VISIBLE);
            }else{
                tv_vip.setVisibility(View.GONE);
            }
            if(shopInfo.getCertification() == 1) {
                img_rz.setVisibility(View.VISIBLE);
            }else{
                img_rz.setVisibility(View.GONE);
            }

            // The distance is divided by 1000 and printed with two decimals, so 1234 shows
            // "1.23km", and 0 leaves the label empty. String.format uses the default locale, so
            // the decimal separator can be a comma.
            if (shopInfo.getDistance() != 0) {
                tv_jl.setText(String.format("%.2f", shopInfo.getDistance() / 1000f) + "km");
            }else{
                tv_jl.setText("");
            }
            tv_jj.setText(StringUtil.nullToEmpty(shopInfo.getIntroduction()));
            tv_sjh.setText(StringUtil.nullToEmpty(shopInfo.getLovelang()));
            tv_zxyh.setText(StringUtil.nullToEmpty(shopInfo.getPreferential()));
            tv_address.setText(StringUtil.nullToEmpty(shopInfo.getAddress()));
            // A non-empty telephone is shown; otherwise phone is shown. The phone click later
            // dials whatever text ends up in tv_phone.
            if(shopInfo.getTelephone() != null && !shopInfo.getTelephone().equals("")) {
                tv_phone.setText(StringUtil.nullToEmpty(shopInfo.getTelephone()));
            }else{
                tv_phone.setText(StringUtil.nullToEmpty(shopInfo.getPhone()));
            }

            //ptd 0-100,rtb 0-5,百分比为20
            float grade = shopInfo.getScore()/20f;
            // For example, a score of 85 gives 85 / 20 = 4.25 stars. The division is done in
            // float, so fractional ratings are kept.
            ratingBar.setRating(grade);

            // The listener is removed before setChecked, so copying shieldmyfrend into the switch
            // does not send a friendstatus request. An equivalent listener is attached again at
            // the end of this block.
            sb2.setOnCheckedChangeListener(null);
            sb2.setChecked(shopInfo.getShieldmyfrend() == 1);

            // Depends on the logged-in user's is_vip, not the merchant's. sb3 gets the same
            // detach, set and reattach sequence as sb2, so quietly is shown without sending
            // chatsee/status.
            if (mainApplication.getUserInfo().getIs_vip() == 1 ){
                sb3.setOnCheckedChangeListener(null);
                sb3.setChecked(shopInfo.getQuietly() == 1);
                sb3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mainApplication.logUtil.d("isChecked:" + isChecked);
                        if (isChecked) {
                            // Checked sends status 1 and unchecked sends 0. The reply handler then
                            // reads sb3 again to update shopInfo.
                            getData_chatsee_status(uid, 1);
                        } else {
                            getData_chatsee_status(uid, 0);
                        }
                    }
                });

                v_sb31.setVisibility(View.VISIBLE);
                v_sb32.setVisibility(View.VISIBLE);
                tbr_sb3.setVisibility(View.VISIBLE);
            }else{
                v_sb31.setVisibility(View.GONE);
                v_sb32.setVisibility(View.GONE);
                tbr_sb3.setVisibility(View.GONE);
            }
            sb2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mainApplication.logUtil.d("isChecked:" + isChecked);
                    if (isChecked) {
                        getData_friendstatus_status(uid,2);
                    } else {
                        getData_friendstatus_delete(uid,2);
                    }
                }
            });
        }
        updateUI_img_photo();
    }

    /**
     * Fills the thumbnails from the last slot backwards. One photo goes into img_photo3, two fill
     * img_photo2 and img_photo3, and three or more fill all three slots in list order. Unused
     * slots are cleared, and photos after the third are not shown here.
     */
    private void updateUI_img_photo() {
        switch (imgs.size()) {
            case 0:
                img_photo1.setImageBitmap(null);
                img_photo2.setImageBitmap(null);
                img_photo3.setImageBitmap(null);
                break;
            case 1:
                BitmapUtil.displayNetImage("http://img.example/" + imgs.get(0).getPhoto(), options, img_photo3, mainApplication.setings.getNetType(), true, null);
                img_photo2.setImageBitmap(null);
                img_photo1.setImageBitmap(null);
                break;
            case 2:
                BitmapUtil.displayNetImage("http://img.example/" + imgs.get(0).getPhoto(), options, img_photo2, mainApplication.setings.getNetType(), true, null);
                BitmapUtil.displayNetImage("http://img.example/" + imgs.get(1).getPhoto(), options, img_photo3, mainApplication.setings.getNetType(), true, null);
                img_photo1.setImageBitmap(null);
                break;
            // Reached only when the list holds at least three photos, so indices 0 to 2 always
            // exist.
            default:
                mainApplication.logUtil.d("imgs:" + imgs);
                mainApplication.logUtil.d("imgs.get(0):" + imgs.get(0));
                mainApplication.logUtil.d("imgs.get(0).getPhoto():" + imgs.get(0).getPhoto());
                mainApplication.logUtil.d(",mainApplication.setings.getNetType():" + mainApplication.setings.getNetType());

                BitmapUtil.displayNetImage("http://img.example/" + imgs.get(0).getPhoto(), options, img_photo1, mainApplication.setings.getNetType(), true, null);
                BitmapUtil.displayNetImage("http://img.example/" + imgs.get(1).getPhoto(), options, img_photo2, mainApplication.setings.getNetType(), true, null);
                BitmapUtil.displayNetImage("http://img.example/" + imgs.get(2).getPhoto(), options, img_photo3, mainApplication.setings.getNetType(), true, null);
                break;
        }
    }

    /**
     * 请求商家广告数据
     */
    private void initADData(){
        // Asks api/ad/current with the fixed uname "merchants". The reply is parsed into one AD
        // and appended to adList.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        String uname = "merchants";
        params.put("uname", uname);
        APIUtil.request(this, 2, "api/ad/current" ,params,AD_current_HttpResponseHandler.class);
    }

    /**
     * 请求数据
     */
    private void getData_userinfo_info_merchants(final long uid) {
        // The reply goes to ShopInfo_info_HttpResponseHandler, which replaces shopInfo and refills
        // the photo list from its photos.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        APIUtil.request(this, 2, "api/userinfo/info_merchants", params, ShopInfo_info_HttpResponseHandler.class);
    }

    /**
     * 添加好友
     */
    private void getData_chatsendtext_text(final long cm_obj_id,final int cm_obj_type,final int cm_msg_type,final String text) {
        // Posts free text to api/chatsendtext/text for the target id, using the object and message
        // type codes the caller passes. Menu item 2 calls it with 3 and 30.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cm_obj_id", cm_obj_id);
        params.put("cm_obj_type", cm_obj_type);
        params.put("cm_msg_type", cm_msg_type);
        params.put("text", text);
        APIUtil.request(this, 2, "api/chatsendtext/text", params, ShowMsg_HttpResponseHandler.class);
    }

    /**
     * 图片列表
     */
    private void getData_photo_lists(final long uid) {
        // Requests api/photo/lists. Its reply handler appends the returned images to imgs instead
        // of replacing them.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        APIUtil.request(this, 2, "api/photo/lists", params, Photo_lists_HttpResponseHandler.class);
    }

    /**
     * 举报
     */
    private void getData_report_somebody(final long uid,final String contents) {
        // Reached from both menu item 1 and the tv_inform button, with the trimmed dialog text as
        // contents.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        params.put("contents", contents);
        APIUtil.request(this, 2, "api/report/somebody", params, ShowMsg_HttpResponseHandler.class);
    }

    /**
     * 关注
     */
    private void getData_chatsendtext_attention(final long uid,String contents) {
        // Unlike the text request, the object type 1 and message type 10 are fixed here instead of
        // passed in.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cm_obj_id", uid);
        params.put("cm_obj_type", 1);
        params.put("cm_msg_type", 10);
        params.put("text", contents);
        APIUtil.request(this, 2, "api/chatsendtext/attention", params, ShowMsg_HttpResponseHandler.class);
    }

    /**
     * 屏蔽好友给我发信息
     */
    private void getData_friendstatus_status(final long uid, final int type) {
        // Called only from the sb2 listeners, with type 2. The reply becomes a toast and changes
        // no local state, so sb2 stays as the user left it.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        params.put("type", type);
        APIUtil.request(this, 2, "api/friendstatus/status", params, Friendstatus_status_HttpResponseHandler.class);
    }

    /**
     * 取消屏蔽好友给我发信息
     */
    private void getData_friendstatus_delete(final long uid, final int type) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        params.put("type", type);
        APIUtil.request(this, 2, "api/friendstatus/delete", params, Friendstatus_delete_HttpResponseHandler.class);
    }

    /**
     * 设置备注名
     */
    private void getData_friendsmark_mark(final long uid,final String mark) {
        // The new mark is not written to shopInfo or tv_bz. Only the toast from the reply reflects
        // it, until a later details reply redraws the screen.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        params.put("mark", mark);
        APIUtil.request(this, 2, "api/friendsmark/mark", params, Friendsmark_mark_HttpResponseHandler.class);
    }


    /**
     * 上传设置消息状态
     * @param status 消息状态，1安静，0，正常
     */
    private void getData_chatsee_status(final long uid,final int status) {
        // status comes from sb3's new state. The reply handler mirrors sb3 into shopInfo.quietly,
        // so the next updateUI keeps the same setting.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        params.put("status", status);

        APIUtil.request(this, 2, "api/chatsee/status", params, Chatsee_status_HttpResponseHandler.class);
    }
    /**
     * One click dispatcher for every view wired to this activity, including the injected
     * tbr_rating. The view's id picks the case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tbr_photo:
                // Passes the whole imgs list and the merchant uid. The server's shopInfo uid is
                // preferred over the extra when a profile is loaded.
                Bundle bundle = new Bundle();
                bundle.putSerializable("imgs", imgs);
                bundle.putLong("uid", shopInfo != null ? shopInfo.getUid() : uid);
                mainApplication.startActivity(this, ImgsShowActivity.class, -1, false, bundle);
                break;
            case R.id.tbr_rating:
                // Forwards this screen's own extras unchanged. The comments screen therefore gets
                // the same UID and the original ShopInfo this one received, not the server copy.
                mainApplication.startActivity(this, CommentsFinalActivity.class, -1, false, getIntent().getExtras());
                break;
            case R.id.tv_address_info:
                // A map position needs both lat and lng to be non-empty strings. They are parsed
                // with Double.parseDouble, which throws on non-numeric text. Without them,
                // MapActivity opens with no extras.
                if (shopInfo != null && shopInfo.getLat() != null && !shopInfo.getLat().equals("") && shopInfo.getLng() != null && !shopInfo.getLng().equals("")) {
                    bundle = new Bundle();
                    AddressInfo addressInfo = new AddressInfo();
                    addressInfo.setLatitude(Double.parseDouble(shopInfo.getLat()));
                    addressInfo.setLongitude(Double.parseDouble(shopInfo.getLng()));
                    addressInfo.setTitel(shopInfo.getName());
                    bundle.putSerializable(AddressInfo.class.getName(), addressInfo);
                    mainApplication.startActivity(this, MapActivity.class, -1, false, bundle);
                } else {
                    mainApplication.startActivity(this, MapActivity.class, -1, false, null);
                }

                break;
            case R.id.tv_phone_info:
                // Reads the number back from tv_phone instead of from shopInfo. ACTION_CALL starts
                // the call directly and needs the CALL_PHONE permission. An empty label does
                // nothing.
                String phoneNum = tv_phone.getText().toString();
                if(!"".equals(phoneNum)){
                    //用intent启动拨打电话
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNum));
                    startActivity(intent);
                }
                break;
            case R.id.tv_msg://发消息
                // Needs both a uid and a loaded shopInfo, because the session target and the chat
                // header come from shopInfo.
                if(uid !=-1 && shopInfo != null){
                    Bundle bundle1 = new Bundle();
                    DGBaseDaoImpl<Msg_session> baseDao = new DGBaseDaoImpl<Msg_session>(this,Msg_session.class);
                    List<Msg_session> msgSessionList = null;
                    try {
                        // Looks for a local session between the logged-in user and this merchant
                        // with cm_obj_type '1', and uses the first match. A query error leaves the
                        // list null, and a new session with an unread count of 0 is built instead.
                        msgSessionList = baseDao.rawQuery("select * from t_msg_session where uid_current = ? and cm_obj_type = '1' and targetID = ?"
                                ,new String[]{"" + mainApplication.getUserInfo().getUid(),""+shopInfo.getUid()});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Msg_session msg_session ;
                    if(msgSessionList != null && msgSessionList.size() > 0){
                        msg_session = msgSessionList.get(0);
                    }else{
                        msg_session = new Msg_session();
                        msg_session.setTargetid(shopInfo.getUid());
                        msg_session.setCm_obj_type(1);
                        msg_session.setUid_current(mainApplication.getUserInfo().getUid());
                        msg_session.setUnread_count(0);
                    }

                    // A fresh UserInfo is built from shopInfo each time. Even a stored session
                    // therefore opens the chat with the current name and head.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUid(shopInfo.getUid());
                    userInfo.setName(shopInfo.getName());
                    userInfo.setHead(shopInfo.getHead());
                    msg_session.setUserInfo(userInfo);
                    bundle1.putSerializable(Msg_session.class.getName(),msg_session);
                    mainApplication.logUtil.d("msg_session.getTargetid()" + msg_session.getTargetid());
                    mainApplication.startActivity(this, TalkActivity.class, -1, false,bundle1);
                }
                break;
            case R.id.tv_attention://关注
                // Uses the same guard as the menu items: a known uid and a dialog that is not
                // already visible.
                if (uid != -1 && editTextDialogFragment != null && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.input_gz);

                    editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                        @Override
                        public boolean onOK(View v,EditText editText) {
                            getData_chatsendtext_attention(uid,editText.getText().toString().trim());
                            return false;
                        }

                        @Override
                        public boolean onCancel(View v) {
                            return false;
                        }
                    });
                    editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                }
                break;
            case R.id.tv_inform:

                if(uid !=-1 && editTextDialogFragment != null && !editTextDialogFragment.isVisible()){
                    //输入举报的信息
                    editTextDialogFragment.strTitle = getString(R.string.input_jb);

                    editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback(){
                        @Override
                        public boolean onOK(View v,EditText editText) {
                            getData_report_somebody(uid,editText.getText().toString().trim());
                            return false;
                        }

                        @Override
                        public boolean onCancel(View v) {
                            return false;
                        }
                    });
                    editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                }
                break;
            case R.id.img_title_left:
                finish();
                break;
            case R.id.img_title_right:
                // Showing the fragment again is skipped while it is visible.
                if(filtrationDialogFragment != null && !filtrationDialogFragment.isVisible()){
                    filtrationDialogFragment.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                }
                break;
        }
    }

    /**
     * 页面消息处理
     */
    private class ShopInfoActivityHandler extends Handler {
        public final static int UPDATE_UI = 1;
        public final static int UPDATE_UI_IMG_PHOTO = 2;
        public final static int UPDATE_LISTVIEW = 3;
        /** 广告查询成功 */
        public final static int AD_CURRENT_SUCCESS = 4;

        @Override
        public void handleMessage(android.os.Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            // Every message is logged. Codes other than 1, 2 and 4 do nothing after logging.
            switch (msg.what) {
                case UPDATE_UI:
                    updateUI();
                    break;
                case UPDATE_UI_IMG_PHOTO:
                    updateUI_img_photo();
                    break;
                case AD_CURRENT_SUCCESS:
                    // Rebuilds the carousel from adList each time an ad reply is appended.
                    initUI_viewpager();
                    break;
            }
        }
    }
    /**
     * Hands the activity's progressDialogFragment to the base handler. A successful reply is
     * parsed as one AD, appended to adList, and AD_CURRENT_SUCCESS is posted.
     */
    public class AD_current_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public AD_current_HttpResponseHandler(Looper looper) {
            super(looper);
            // init runs inside the constructor, so the callback is in place before the base
            // handler can deliver any response.
            init();
        }

        private void init(){
            this.setProgressDialogFragment(progressDialogFragment);
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    // A single AD object is expected. Gson errors on malformed data are not caught
                    // here, and a null result adds nothing and posts nothing.
                    AD ad = gson.fromJson(data, AD.class);
                    if (ad != null) {
                        adList.add(ad);
                        handler.sendEmptyMessage(ShopInfoActivityHandler.AD_CURRENT_SUCCESS);
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Unlike the other handlers, this one sets no progress dialog and does not call
     * setIfReturnAllData, so only the String callback is overridden.
     */
    public class ShopInfo_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public ShopInfo_info_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    ShopInfo shopInfo_urt = null;
                    try {
                        // DataUtil.getBean does the parsing. Any exception is printed and leaves
                        // shopInfo_urt null, so the current shopInfo and photos stay untouched.
                        shopInfo_urt = (ShopInfo) DataUtil.getInstance().getBean(data,ShopInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (shopInfo_urt != null) {
                        // shopInfo is replaced before UPDATE_UI is posted, and imgs is refilled
                        // before either message is handled. Both redraws therefore see the new
                        // data, and updateUI also redraws the thumbnails itself.
                        shopInfo = shopInfo_urt;
                        Message msg = new Message();
                        msg.what = ShopInfoActivityHandler.UPDATE_UI;
                        handler.sendMessage(msg);

                        Message msg1 = new Message();
                        // The list is cleared on every successful reply, so a merchant with no
                        // photos ends up with all three thumbnails cleared.
                        imgs.clear();
                        if (shopInfo.getPhotos() != null && shopInfo.getPhotos().size() > 0) {
                            imgs.addAll(shopInfo.getPhotos());
                        }
                        msg1.what = ShopInfoActivityHandler.UPDATE_UI_IMG_PHOTO;
                        handler.sendMessage(msg1);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Parses a JSON array through a TypeToken for ArrayList<Img>. A failed or empty parse changes
     * nothing; otherwise the images are appended to imgs and UPDATE_UI_IMG_PHOTO redraws the row.
     */
    public class Photo_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Photo_lists_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Img>>() {
                    }.getType();
                    ArrayList<Img> imgs_crt = null;
                    try {
                        imgs_crt = gson.fromJson(data, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (imgs_crt != null && imgs_crt.size() > 0) {
                        imgs.addAll(imgs_crt);
                        Message msg = new Message();
                        msg.what = ShopInfoActivityHandler.UPDATE_UI_IMG_PHOTO;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * This handler and each of the later ones set setIfReturnAllData(true) and override the
     * ResultInfo callback, which shows the server's status message as a toast. A null status
     * throws inside the try and is only printed.
     */
    public class ShowMsg_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public ShowMsg_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setProgressDialogFragment(progressDialogFragment);
            this.setIfReturnAllData(true);
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    return false;
                }
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        Toast.makeText(ShopInfoFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Handles the friendstatus/status reply the same way as ShowMsg_HttpResponseHandler. Nothing
     * reverts sb2 when the server reports a failure.
     */
    public class Friendstatus_status_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Friendstatus_status_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setProgressDialogFragment(progressDialogFragment);
            this.setIfReturnAllData(true);
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    return false;
                }
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        Toast.makeText(ShopInfoFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Handles the friendstatus/delete reply, with the same toast-only behaviour as the status
     * handler.
     */
    public class Friendstatus_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Friendstatus_delete_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setProgressDialogFragment(progressDialogFragment);
            this.setIfReturnAllData(true);
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    return false;
                }
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        Toast.makeText(ShopInfoFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Handles the friendsmark/mark reply. It only toasts, so tv_bz keeps the old mark until the
     * profile is loaded again.
     */
    public class Friendsmark_mark_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Friendsmark_mark_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setProgressDialogFragment(progressDialogFragment);
            this.setIfReturnAllData(true);
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    return false;
                }
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        Toast.makeText(ShopInfoFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Handles the chatsee/status reply. It is the only reply handler here that also updates local
     * state after its toast.
     */
    public class Chatsee_status_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Chatsee_status_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            this.setProgressDialogFragment(progressDialogFragment);
            this.setIfReturnAllData(true);
            this.setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    return false;
                }
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        Toast.makeText(ShopInfoFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                        // sb3 is read when the reply arrives, not when the request was sent. A
                        // null shopInfo throws here after the toast is shown, and the exception is
                        // caught and printed.
                        if(sb3.isChecked())
                            shopInfo.setQuietly(1);
                        else
                            shopInfo.setQuietly(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }
}
