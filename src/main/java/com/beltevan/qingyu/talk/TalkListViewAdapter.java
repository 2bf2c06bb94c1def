/*
 * Binds a conversation's list of Msg objects to a ListView. Each row gets a left or right bubble
 * layout, chosen by comparing the sender id with the logged-in user's uid, and then a time header,
 * avatar, content, read flag and a long-press action menu. Each inflated row carries an Item_info
 * holder that owns its own menu list and dialog, and getView points that dialog's callback at the
 * message now shown. When a sender's UserInfo is missing, an HTTP lookup starts; its handler fills
 * every matching Msg in lstData and posts to RootHandler, which redraws the avatar only if the
 * holder still shows that message. Menu actions delete, forward, resend, copy or withdraw a
 * message, editing lstData and the local message table before calling notifyDataSetChanged.
 */
package com.beltevan.qingyu.talk;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.UsersSelectFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TalkListViewAdapter extends BaseAdapter {

    /**
     * 字体大小
     */
    private int size = 15;

    private MainApplication mainApplication = MainApplication.getInstance();

    // 界面信息
    public ArrayList<Msg> lstData;

    private TalkActivity talkActivity;
    private LayoutInflater layoutInflater;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    /**
     * The pattern comes from a string resource and is passed to DateFormat.getDateForSeconds
     * whenever a row shows its time header.
     */
    public SimpleDateFormat df;

    /**
     * Built with Handler's no-argument constructor, so handleMessage runs on the looper of the
     * thread that created the adapter.
     */
    private RootHandler handler;

    /**
     * Titles of the long-press menu. Each title's index is also the id of its menu entry, and
     * entries 3 and 4 are the copy and withdraw items handled in Msg_handle_OnItemClick_Callback.
     */
    private String[] msg_handle;

    private MsgDaoImpl msgDao;

    /**
     * Runs once per adapter: the image options built here are shared by every avatar, picture and
     * card-cover load, and head_default is shown while loading, for an empty path and on failure.
     */
    public TalkListViewAdapter(TalkActivity talkActivity, ArrayList<Msg> lstData, int size) {
        this.lstData = lstData;
        this.talkActivity = talkActivity;
        this.size = size;
        layoutInflater = LayoutInflater.from(talkActivity);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default)
                .showImageForEmptyUri(R.drawable.head_default) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.head_default) // 设置图片加载或解码过程中发生错误显示的图片
                .resetViewBeforeLoading(true)  // 设置图片在加载前是否重置、复位
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .build(); // 创建配置过的DisplayImageOption对象

        df = new SimpleDateFormat(talkActivity.getString(R.string.dateformat43));

        handler = new RootHandler();

        msg_handle = talkActivity.getResources().getStringArray(R.array.msg_handle);

        msgDao = new MsgDaoImpl(talkActivity);
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public Object getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift whenever a message is removed from
        // lstData.
        return position;
    }

    /**
     * Rebinds a row: picks or inflates the layout for the sender's side, records the message on
     * the holder, then sets time, avatar, content, width, menu entries and read flag in that
     * order, and returns the view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Msg msg = lstData.get(position);

        Item_info item_info = null;

        if (msg != null) {
            /** 显示布局：左 or 右 */

            if (msg.getCm_user_id() == mainApplication.getUserInfo().getUid()) {
                // A recycled view is reused only when its holder's side matches. For example, an
                // own message handed a view built for the left side fails the isRight check, so a
                // fresh right layout is inflated and the two layouts never mix.
                if (convertView != null) {
                    item_info = (Item_info) convertView.getTag();
                }
                if (item_info == null || item_info.isRight != true) {
                    // 加载右侧条目
                    convertView = layoutInflater.inflate(R.layout.item_listview_talk_right, null);
                    item_info = new Item_info(convertView, true);
                    convertView.setTag(item_info);
                    // The text size is applied only on inflation, since a reused holder already
                    // carries it.
                    item_info.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                }
            } else {
                if (convertView != null) {
                    item_info = (Item_info) convertView.getTag();
                }
                if (item_info == null || item_info.isRight != false) {
                    // 加载左侧条目
                    convertView = layoutInflater.inflate(R.layout.item_listview_talk_left, null);
                    item_info = new Item_info(convertView, false);
                    convertView.setTag(item_info);
                    item_info.tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                }
            }

            // Recording the bound message lets RootHandler and the user-info response tell whether
            // this holder still shows the message they fetched data for.
            item_info.msg = msg;

            /** 显示时间：与上一条消息间隔超过60秒才显示 */

            if (position == 0
                    || msg.getCm_time() - lstData.get(position - 1).getCm_time() > 60) {
                if (item_info.tv_time.getVisibility() != View.VISIBLE) {
                    item_info.tv_time.setVisibility(View.VISIBLE);
                }
                item_info.tv_time.setText(DateFormat.getDateForSeconds(msg.getCm_time(), df));
            } else {
                if (item_info.tv_time.getVisibility() != View.GONE) {
                    item_info.tv_time.setVisibility(View.GONE);
                }
            }

            /** 显示用户头像 */

            switch (talkActivity.msgSession.getCm_obj_type()) {
                case 1: // 1用户
                case 2: // 2组好友
                    UserInfo userInfo_item = null;
                    if (msg.getCm_user_id() == mainApplication.getUserInfo().getUid()) {
                        // 自己发的消息
                        userInfo_item = mainApplication.getUserInfo();
                    } else {
                        // 别人发的消息
                        userInfo_item = msg.getUserInfo();
                    }

                    // The listener is rebuilt on every bind, so a click opens the profile for the
                    // message now at this position rather than one the recycled view showed
                    // earlier.
                    item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));

                    // With no UserInfo attached, the icon is not touched here and a lookup by uid
                    // starts; when it returns, the result is attached to every message from that
                    // uid and the icon is redrawn through RootHandler.
                    if (userInfo_item == null) {
                        // http获取用户信息
                        getData_userinfo_info(msg.getCm_user_id(), item_info);
                    } else {
                        // A decoded bitmap takes priority over the head path. With neither,
                        // the avatar is cleared.
                        if (userInfo_item.getBitmap_head() != null) {
                            // Cancelling first stops a still-pending URL load, started for an
                            // earlier message on this view, from overwriting the bitmap when it
                            // finishes.
                            ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                            item_info.img_icon.setImageBitmap(userInfo_item.getBitmap_head());
                        } else if (userInfo_item.getHead() != null
                                && !"".equals(userInfo_item.getHead())) {
                            // The head path is appended to a fixed server prefix to form the image
                            // address, and the shared options decide what shows while it loads or
                            // fails.
                            ImageLoader.getInstance().displayImage(
                                    "http://chat-server.example/" + userInfo_item.getHead(), // 图片Uri
                                    item_info.img_icon, // 显示图片的控件
                                    options);
                        } else {
                            ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                            item_info.img_icon.setImageBitmap(null);
                        }
                    }
                    break;
            }

            mainApplication.logUtil.d("msg.getCm_msg():" + msg.getCm_msg());
            /** 填充数据 */
            ImageLoader.getInstance().cancelDisplayTask(item_info.img_content);
            switch (msg.getCm_msg_type()) {
                case 10: // 文字消息
                case 11: // 表情消息
                    // Text and expression messages pass the raw text and a pattern of
                    // slash-prefixed alternatives to EmojiUtil and show its result. The image,
                    // voice icon and card panel are cleared or hidden, because a recycled row may
                    // have shown them.
                    item_info.tv_content.setText(EmojiUtil.getExpressionString(talkActivity,
                            msg.getCm_msg(), "/\u5927\u7b11|/\u5c0f\u7b11|/\u7b11|/\u5f00\u5fc3|/\u7728\u773c|/\u82b1\u75f4|/\u98de\u543b|/\u4eb2\u4eb2|/\u5446|/\u55ef|/\u563f\u563f|/\u8c03\u76ae|/\u5927\u8c03\u76ae|/\u4e0d\u5f00\u5fc3|/\u5f97\u610f|/\u5927\u6c57|/\u82e6\u607c|/\u5931\u843d|/\u7126\u6025|/\u5c0f\u6c57|/\u5927\u51b7|/\u51b7|/\u76b1\u7709|/\u9f3b\u6d95|/\u5927\u54ed|/\u5c0f\u54ed|/\u56f0|/\u5413|/\u5e73\u5e38|/\u9163\u7761|/\u53e3\u7f69|/\u68d2|/\u4e0d\u68d2|/OK|/\u6253\u4f60|/\u8036|/\u55e8|/\u9f13\u638c|/\u592a\u9633|/\u96e8|/\u4e91|/\u96ea\u4eba|/\u6708\u4eae|/\u95ea\u7535|/\u9ec4\u5fc3|/\u5916\u661f\u4eba|/\u84dd\u5fc3|/\u7eff\u5fc3|/\u7ea2\u5fc3|/\u5fc3\u788e"));
                    item_info.img_content.setImageBitmap(null);
                    item_info.img_voice.setVisibility(View.GONE);
                    item_info.layout_userInfo.setVisibility(View.GONE);
                    break;
                case 20: // 图片消息
                    // Text, bitmap and click listener are reset first, so a recycled row neither
                    // shows nor opens the previous message's picture. A decoded bitmap wins over
                    // the src path; with neither, the image stays empty.
                    item_info.tv_content.setText("");
                    item_info.img_content.setImageBitmap(null);
                    item_info.img_content.setOnClickListener(null);
                    item_info.layout_userInfo.setVisibility(View.GONE);
                    if (msg.getMsgImg() != null) {
                        if (msg.getMsgImg().getBitmap() != null) {
                            item_info.img_content.setImageBitmap(msg.getMsgImg().getBitmap());
                            // 显示原图
                            item_info.img_content
                                    .setOnClickListener(new BitmapUtil.OnClickListener_showImg(msg.getMsgImg()
                                            .getBitmap()));
                        } else if (msg.getMsgImg().getSrc() != null
                                && !"".equals(msg.getMsgImg().getSrc())) {
                            // The loading listener wraps the target view together with a callback
                            // that only returns false.
                            ImageLoader.getInstance().displayImage(
                                    "http://chat-server.example/" + msg.getMsgImg().getSrc(),
                                    item_info.img_content,
                                    options,
                                    // 点击显示原图
                                    new BitmapUtil.ImageLoadingListener_ClickShowImg(item_info.img_content,
                                            new BitmapUtil.ImgLoadingListenerCallback() {
                                                @Override
                                                public boolean onLoadingComplete_Callback(String s,
                                                                                          View view,
                                                                                          Bitmap bitmap,
                                                                                          ImageView imageView) {
                                                    return false;
                                                }
                                            })
                            );
                        }
                    }
                    item_info.img_voice.setVisibility(View.GONE);
                    break;
                case 21: // 语音消息
                    // The voice object is stored as the icon's tag and the activity's shared
                    // playListener is attached, so one listener serves every voice row.
                    item_info.tv_content.setText("");
                    item_info.img_content.setImageBitmap(null);
                    item_info.layout_userInfo.setVisibility(View.GONE);

                    if (msg.getMsgVoice() != null) {

                        item_info.img_voice.setVisibility(View.VISIBLE);
                        item_info.img_voice.setTag(msg.getMsgVoice());
                        item_info.img_voice.setOnClickListener(talkActivity.playListener);

                        try {
                            AnimationDrawable drawable = (AnimationDrawable) item_info.img_voice.getDrawable();
                            // The row whose key ("uid" plus its voice src) equals the listener's
                            // current message tag keeps animating. Every other row is stopped and
                            // reset to frame 0, so a recycled view does not carry on a running
                            // animation. A null tag or a drawable that is not an AnimationDrawable
                            // throws, which is only printed.
                            if (talkActivity.playListener.getMessageTag().equals("uid" + msg.getMsgVoice().getSrc())) {
                                //播放动画
                                drawable.start();
                            } else {
                                drawable.stop();
                                drawable.selectDrawable(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 61: // 位置消息
                    // The location text becomes empty when the message has no location or its
                    // content is null; the image always shows the location icon.
                    String content = "";
                    if (msg.getMsgLocation() != null) {
                        content = StringUtil.nullToEmpty(msg.getMsgLocation().getContent());
                    }
                    item_info.tv_content.setText(content);
                    item_info.img_content.setImageResource(R.drawable.location_msg);
                    item_info.img_voice.setVisibility(View.GONE);
                    item_info.layout_userInfo.setVisibility(View.GONE);
                    break;
                case 71: // 名片消息
                    // Card rows first clear text, image, click listener and voice icon. The user
                    // panel is made visible only when card info exists. The cover follows the same
                    // bitmap-then-head order as avatars, and name and Lovelang fall back to empty
                    // text when null.
                    item_info.tv_content.setText("");
                    item_info.img_content.setImageBitmap(null);
                    item_info.img_content.setOnClickListener(null);
                    item_info.img_voice.setVisibility(View.GONE);

                    if (msg.getMsgUserInfo() != null) {
                        item_info.layout_userInfo.setVisibility(View.VISIBLE);

                        if (msg.getMsgUserInfo().getUserinfo() != null) {
                            //显示封面
                            if (msg.getMsgUserInfo().getUserinfo().getBitmap_head() != null) {
                                item_info.img_content.setImageBitmap(msg.getMsgUserInfo().getUserinfo().getBitmap_head());
                                item_info.img_content.setOnClickListener(new BitmapUtil.OnClickListener_showImg(msg.getMsgUserInfo().getUserinfo().getBitmap_head()));
                            } else if (msg.getMsgUserInfo().getUserinfo().getHead() != null
                                    && !"".equals(msg.getMsgUserInfo().getUserinfo().getHead())) {
                                ImageLoader.getInstance().displayImage(
                                        "http://chat-server.example/" + msg.getMsgUserInfo().getUserinfo().getHead(),
                                        item_info.img_content,
                                        options,
                                        // 点击显示原图
                                        new BitmapUtil.ImageLoadingListener_ClickShowImg(item_info.img_content,
                                                new BitmapUtil.ImgLoadingListenerCallback() {
                                                    @Override
                                                    public boolean onLoadingComplete_Callback(String s,
                                                                                              View view,
                                                                                              Bitmap bitmap,
                                                                                              ImageView imageView) {
                                                        return false;
                                                    }
                                                })
                                );
                            }

                            //显示名字
                            item_info.tv_userInfo_userName.setText(StringUtil.nullToEmpty(msg.getMsgUserInfo().getUserinfo().getName()));
                            //显示号码
                            item_info.tv_userInfo_userNum.setText(StringUtil.nullToEmpty(msg.getMsgUserInfo().getUserinfo().getLovelang()));
                        }
                        // Attached only when card info exists; the listener looks the card up
                        // again in lstData at click time.
                        item_info.layout_userInfo.setOnClickListener(new Layout_userInfoOnClickListener(position));
                    }
                    break;
                // Any other type, including 22, which the resend action knows as a file message,
                // is shown exactly like a text message.
                default:
                    item_info.tv_content.setText(EmojiUtil.getExpressionString(talkActivity,
                            msg.getCm_msg(), "/\u5927\u7b11|/\u5c0f\u7b11|/\u7b11|/\u5f00\u5fc3|/\u7728\u773c|/\u82b1\u75f4|/\u98de\u543b|/\u4eb2\u4eb2|/\u5446|/\u55ef|/\u563f\u563f|/\u8c03\u76ae|/\u5927\u8c03\u76ae|/\u4e0d\u5f00\u5fc3|/\u5f97\u610f|/\u5927\u6c57|/\u82e6\u607c|/\u5931\u843d|/\u7126\u6025|/\u5c0f\u6c57|/\u5927\u51b7|/\u51b7|/\u76b1\u7709|/\u9f3b\u6d95|/\u5927\u54ed|/\u5c0f\u54ed|/\u56f0|/\u5413|/\u5e73\u5e38|/\u9163\u7761|/\u53e3\u7f69|/\u68d2|/\u4e0d\u68d2|/OK|/\u6253\u4f60|/\u8036|/\u55e8|/\u9f13\u638c|/\u592a\u9633|/\u96e8|/\u4e91|/\u96ea\u4eba|/\u6708\u4eae|/\u95ea\u7535|/\u9ec4\u5fc3|/\u5916\u661f\u4eba|/\u84dd\u5fc3|/\u7eff\u5fc3|/\u7ea2\u5fc3|/\u5fc3\u788e"));
                    item_info.img_content.setImageBitmap(null);
                    item_info.img_voice.setVisibility(View.GONE);
                    item_info.layout_userInfo.setVisibility(View.GONE);
                    break;
            }

            /** 根据消息类型，设置最大显示宽度 */
            int contentMaxWidth = 0;
            // Location rows leave less room for text. If the screen is 1080 px wide and dip2px
            // gives 750 px for 250 dp and 540 px for 180 dp, a location message allows 330 px and
            // any other type 540 px.
            if (msg.getCm_msg_type() == 61) {
                contentMaxWidth = SystemUtil.getPhoneWidth(talkActivity) - SystemUtil.dip2px(talkActivity, 250);
                item_info.tv_content.setMaxWidth(contentMaxWidth);
            } else {
                contentMaxWidth = SystemUtil.getPhoneWidth(talkActivity) - SystemUtil.dip2px(talkActivity, 180);
                item_info.tv_content.setMaxWidth(contentMaxWidth);
            }


            /** 消息长按功赖处理 */
            item_info.filtrationDialogFragment.onItemClick_callback = new Msg_handle_OnItemClick_Callback(msg, item_info.filtrationListViewAdapter);

            // The copy entry (id 3) should exist only for plain text messages (type 10). Because
            // the menu list belongs to the holder, it is edited in place on each bind: added back
            // when a text message lands on a row that had lost it, removed when a non-text message
            // lands on one that still has it.
            boolean contains_copy = false;
            for (int i = 0; i < item_info.filtrationListViewAdapter.lstData.size(); i++) {
                if (item_info.filtrationListViewAdapter.lstData.get(i).getId() == 3) {
                    contains_copy = true;
                    break;
                }
            }

            if (msg.getCm_msg_type() == 10) {
                if (contains_copy == false) {
                    //第四行增加 “复制” 的操作
                    Item_data_info item_data_info = new Item_data_info();
                    item_data_info.setId(3);
                    item_data_info.setTitel(msg_handle[3]);
                    // Inserted at index 3 so that ids 0 to 2 keep their positions and withdraw
                    // moves back to index 4.
                    item_info.filtrationListViewAdapter.lstData.add(3, item_data_info);
                }
            } else {
                if (contains_copy == true) {
                    // Removal by index expects the id 3 entry at index 3, which holds both for the
                    // list built in Item_info and after the insert above; withdraw then moves up
                    // to index 3.
                    item_info.filtrationListViewAdapter.lstData.remove(3);
                }
            }

            /** 设置消息是否已读 */
            if (msg.getIs_read() == 1) {
                item_info.tv_isread.setVisibility(View.VISIBLE);
            } else {
                item_info.tv_isread.setVisibility(View.INVISIBLE);
            }

            return convertView;
        } else {
            // A null entry gets no binding at all; the recycled view is returned as it was passed
            // in.
            return convertView;
        }

    }

    /**
     * Row holder set as the view's tag. isRight records which layout it was inflated from, and
     * each holder owns a fresh menu list built from msg_handle plus a dialog around it, created
     * once per inflated view.
     */
    private class Item_info {
        boolean isRight;

        // 当前显示的消息
        Msg msg;

        ImageView img_icon;
        ImageView img_content;
        TextView tv_time;
        TextView tv_content;
        ImageView img_voice;

        ViewGroup layout_content;

        TextView tv_userInfo_titel;

        TextView tv_userInfo_userName;
        TextView tv_userInfo_userNum;

        // 已读
        TextView tv_isread;

        ImageView img_userInfo_icon;

        ViewGroup layout_userInfo;

        private FiltrationListViewAdapter filtrationListViewAdapter;

        private FiltrationDialogFragment filtrationDialogFragment;

        public Item_info(View convertView, boolean isRight) {
            this.isRight = isRight;

            img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            img_content = (ImageView) convertView.findViewById(R.id.img_content);
            tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            img_voice = (ImageView) convertView.findViewById(R.id.img_voice);

            layout_content = (ViewGroup) convertView.findViewById(R.id.layout_content);

            tv_userInfo_titel = (TextView) convertView.findViewById(R.id.tv_userInfo_titel);

            tv_userInfo_userName = (TextView) convertView.findViewById(R.id.tv_userInfo_userName);
            tv_userInfo_userNum = (TextView) convertView.findViewById(R.id.tv_userInfo_userNum);

            tv_isread = (TextView) convertView.findViewById(R.id.tv_isread);

            img_userInfo_icon = (ImageView) convertView.findViewById(R.id.img_userInfo_icon);

            layout_userInfo = (ViewGroup) convertView.findViewById(R.id.layout_userInfo);

            /** 消息长按功赖处理 */
            ArrayList<Item_data_info> lstData = new ArrayList<Item_data_info>();

            // Entry ids equal their index in msg_handle, so a freshly built menu contains every
            // title, copy (id 3) included, until getView removes copy for non-text messages.
            for (int i = 0; i < msg_handle.length; i++) {
                Item_data_info item_data_info = new Item_data_info();
                item_data_info.setId(i);
                item_data_info.setTitel(msg_handle[i]);
                lstData.add(item_data_info);
            }

            filtrationListViewAdapter = new FiltrationListViewAdapter(talkActivity, lstData);
            filtrationDialogFragment = new FiltrationDialogFragment(filtrationListViewAdapter, talkActivity.getString(R.string.app_please_select));
            
            // The touch listener comes from ViewUtil. The long click shows the dialog only if it
            // is not already visible, so repeated presses don't stack it, and returning false
            // leaves the long click unconsumed.
            layout_content.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
            layout_content.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if (filtrationDialogFragment.isVisible() == false) {
                        filtrationDialogFragment.show(talkActivity
                                .getFragmentManager(), FiltrationDialogFragment.class.getName());
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Applies user-info results to row views on the handler's looper. msg.arg1 is the lstData
     * position found by the response handler and msg.obj the holder that asked.
     */
    @SuppressLint("HandlerLeak")
    private class RootHandler extends Handler {
        public final static int UPDATE_LISTVIEW_ITEM_USER = 0x04;
        public final static int UPDATE_LISTVIEW_ITEM_GROUP = 0x05;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

            int position = msg.arg1;

            Item_info item_info = (Item_info) msg.obj;

            // The position is looked up again when the message is handled, so lstData must still
            // have an entry at that index.
            Msg msg_crt = lstData.get(position);

            switch (msg.what) {
                case UPDATE_LISTVIEW_ITEM_USER:
                    // The holder may since show another message; then it is left as is.
                    if (item_info.msg != msg_crt) {
                        break;
                    }

                    // The response handler set this message's UserInfo before sending, so
                    // getUserInfo() is not null here, and the icon's listener is refreshed for the
                    // same position.
                    item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));

                    Bitmap bitmap = msg_crt.getUserInfo().getBitmap_head();
                    if (bitmap != null) {
                        ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                        item_info.img_icon.setImageBitmap(bitmap);
                    } else if (msg_crt.getUserInfo().getHead() != null
                            && !msg_crt.getUserInfo().getHead().equals("")) {
                        ImageLoader.getInstance().displayImage(
                                "http://chat-server.example/" + msg_crt.getUserInfo().getHead(), // 图片Uri
                                item_info.img_icon, // 显示图片的控件
                                options);
                    } else {
                        item_info.img_icon.setImageBitmap(null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取用户信息
     *
     * @param uid
     * @param item_info
     */
    private void getData_userinfo_info(long uid, Item_info item_info) {
        // Sends the logged-in user's ucode and the target uid through APIUtil. APIUtil receives
        // the handler class, not an instance, and the holder is passed along under the name
        // item_info, matching the handler's item_info property.
        RequestParams params = new RequestParams();
        //请求服务器链接
        params.put("ucode", mainApplication.getUserInfo().getUcode(talkActivity));
        params.put("uid", uid);
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("item_info", item_info);
        lstParamInfo.add(paramInfo);
        APIUtil.request(TalkListViewAdapter.this, 2, "api/userinfo/info", // 相对路径
                params, Userinfo_info_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * Handles the user lookup: parses the response body into UserInfo, stores it through
     * UserInfoDaoImpl, attaches it to messages in lstData and asks RootHandler to redraw the
     * requesting row.
     */
    public class Userinfo_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        Item_info item_info;

        public Item_info getItem_info() {
            return item_info;
        }

        public void setItem_info(Item_info item_info) {
            this.item_info = item_info;
        }

        /**
         * The no-argument constructor installs the callback; item_info starts null and is set only
         * through setItem_info, which is why the callback checks it before use.
         */
        public Userinfo_info_HttpResponseHandler() {
            super();
            init();
        }

        private void init() {
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {

                    mainApplication.logUtil.d("data:" + data);

                    Gson gson = new Gson();

                    UserInfo userInfo_urt = null;
                    try {
                        // A parse failure is printed and leaves userInfo_urt null, in which case
                        // nothing is stored, attached or redrawn.
                        userInfo_urt = gson.fromJson(data, UserInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (userInfo_urt != null) {
                        //成功获取好友信息
                        UserInfoDaoImpl userInfoDao = new UserInfoDaoImpl(talkActivity);
                        userInfoDao.insert(userInfo_urt);

                        // Every message from this uid gets the UserInfo here. This single
                        // Message is sent only for the message the requesting holder shows.
                        Message message = new Message();

                        for (int i = 0; i < lstData.size(); i++) {
                            Msg msg_crt = lstData.get(i);
                            if (msg_crt.getCm_user_id() == userInfo_urt.getUid()) {
                                msg_crt.setUserInfo(userInfo_urt);
                                // message.what starts at 0, so the first message shown by the
                                // requesting holder sends it and sets what to
                                // UPDATE_LISTVIEW_ITEM_USER (4); that value then blocks a second
                                // send of the same Message object.
                                if (item_info != null && msg_crt == item_info.msg
                                        && message.what != RootHandler.UPDATE_LISTVIEW_ITEM_USER) {
                                    message.arg1 = i;
                                    message.obj = item_info;
                                    message.what = RootHandler.UPDATE_LISTVIEW_ITEM_USER;
                                    handler.sendMessage(message);
                                }
                            }
                        }

                    }

                    return false;
                }
            });
        }
    }

    /**
     * 撤回消息
     *
     * @param cm_id
     */
    private void getData_chatstatus_delete_msg(long cm_id) {
        // Sends the withdraw request with ucode and the message's cm_id; cm_id is also passed
        // along under its own name so the handler can find the row to change.
        RequestParams params = new RequestParams();

        //请求服务器链接
        params.put("ucode", mainApplication.getUserInfo().getUcode(talkActivity));
        params.put("cm_id", cm_id);
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("cm_id", cm_id);
        lstParamInfo.add(paramInfo);
        APIUtil.request(TalkListViewAdapter.this, 2, "api/chatstatus/delete_msg", // 相对路径
                params, Chatstatus_delete_msg_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * 消息处理 http
     */
    public class Chatstatus_delete_msg_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        /**
         * Id of the message being withdrawn; on success it is matched against cm_id in lstData.
         */
        private long cm_id;

        public long getCm_id() {
            return cm_id;
        }

        public void setCm_id(long cm_id) {
            this.cm_id = cm_id;
        }

        /**
         * HttpResponseHandler
         */
        public Chatstatus_delete_msg_HttpResponseHandler() {
            super();
            init();
        }

        /**
         * Attaches the activity's progress dialog fragment and sets setIfReturnAllData before
         * installing the callback; the overridden onCallbackSuccess receives a ResultInfo and
         * reads its status.
         */
        private void init() {
            setProgressDialogFragment(talkActivity.progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {

                    String msgText = null;
                    Message message = new Message();

                    if (resultInfo != null) {

                        // 0表示成功
                        if (resultInfo != null && resultInfo.getStatus() != null
                                && resultInfo.getStatus().getCode() == 0) {

                            if (resultInfo.getStatus().getMsg() != null) {
                                msgText = resultInfo.getStatus().getMsg();
                            } else {
                                // With no server message, the toast text is the withdraw title
                                // from msg_handle followed by the success string.
                                msgText = msg_handle[4] + talkActivity.getString(R.string.app_succeed);
                            }

                            Toast toast = Toast.makeText(talkActivity, msgText, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            // 修改界面
                            Msg msg = null;

                            // Only the first message with a matching cm_id is rewritten: its text
                            // becomes the deleted notice and its type 10, so getView draws it as
                            // plain text. The change is saved through msgDao before the list is
                            // redrawn.
                            for (int i = 0; i < lstData.size(); i++) {
                                msg = lstData.get(i);
                                if (cm_id == msg.getCm_id()) {

                                    // 消息撤回——修改——界面显示
                                    msg.setCm_msg(talkActivity.getString(R.string.chatstatus_deleted_msg));

                                    msg.setCm_msg_type(10);

                                    msgDao.update(msg);

                                    break;
                                }
                            }
                            notifyDataSetChanged();

                            return false;
                        }
                    }
                    return false;
                }
            });
        }
    }

    // 个人资料页
    private class HeadOnClickListener implements View.OnClickListener {
        private int position;

        public HeadOnClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            Bundle bundle = new Bundle();
            Msg msg_crt = lstData.get(position);

            mainApplication.logUtil.d("msg_crt.getCm_user_id()" + msg_crt.getCm_user_id());

            bundle.putLong("uid", msg_crt.getCm_user_id());

            // 头像在用户个人资料界面显示
            if (msg_crt.getUserInfo() != null) {
                // The decoded head bitmap is cleared on the shared UserInfo before it goes into
                // the Bundle. Since lstData holds the same object, the row's later binds fall back
                // to loading the avatar by head path.
                msg_crt.getUserInfo().setBitmap_head(null);
                bundle.putSerializable(UserInfo.class.getName(), msg_crt.getUserInfo());
            }

            mainApplication.startActivity(talkActivity,
                    UserInfoFinalActivity.class,
                    -1, false, bundle);
        }
    }

    /**
     * 用户信息
     */
    private class Layout_userInfoOnClickListener implements View.OnClickListener {
        private int position;

        public Layout_userInfoOnClickListener(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            Bundle bundle = new Bundle();

            Msg.Msg_UserInfo msgUserInfo = lstData.get(position).getMsgUserInfo();

            mainApplication.logUtil.d("msgUserInfo.getUid()" + msgUserInfo.getUid());

            bundle.putLong("uid", msgUserInfo.getUid());

            // 头像在用户个人资料界面显示
            if (msgUserInfo.getUserinfo() != null) {
                // As with avatars, the card user's decoded bitmap is cleared on the shared object
                // before serialising, so later binds load the cover by head path.
                msgUserInfo.getUserinfo().setBitmap_head(null);
                bundle.putSerializable(UserInfo.class.getName(), msgUserInfo.getUserinfo());
            }

            mainApplication.startActivity(talkActivity,
                    UserInfoFinalActivity.class,
                    -1, false, bundle);
        }
    }

    /**
     * ListView 消息长按事件处理
     */
    private class Msg_handle_OnItemClick_Callback implements FiltrationDialogFragment.OnItemClick_Callback {

        private Msg msg;

        private FiltrationListViewAdapter filtrationListViewAdapter;

        /**
         * 消息长按事件处理【0删除信息，1、转发，2、重发，3、复制，4，撤回】
         *
         * @param msg
         * @param filtrationListViewAdapter
         */
        private Msg_handle_OnItemClick_Callback(Msg msg, FiltrationListViewAdapter filtrationListViewAdapter) {
            super();
            this.msg = msg;
            this.filtrationListViewAdapter = filtrationListViewAdapter;
        }

        @Override
        public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Cases follow the id argument cast to int and match the ids given in Item_info: 0
            // delete, 1 forward, 2 resend, 3 copy, 4 withdraw.
            switch ((int) id) {
                //case 0：删除信息
                case 0:
                    // Local delete only: the t_msg row with this cm_id is removed, then the first
                    // lstData entry with the same cm_id, and the list is redrawn; nothing is sent
                    // to the server.
                    msgDao.execSql("delete from t_msg where  cm_id = ? ", new String[]{msg.getCm_id() + ""});

                    for (int i = 0; i < lstData.size(); i++) {
                        if (msg.getCm_id() == lstData.get(i).getCm_id()) {
                            lstData.remove(i);
                            break;
                        }
                    }

                    notifyDataSetChanged();
                    break;
                //case 1：转发
                case 1:
                    // Forwarding opens the user picker for a result, passing type 1, request_type
                    // 1 and the serialised message.
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    bundle.putInt("request_type", 1);
                    bundle.putSerializable(Msg.class.getName(), msg);

                    mainApplication.startActivityForResult(talkActivity,
                            UsersSelectFinalActivity.class,
                            -1, UsersSelectFinalActivity.requestCode, bundle);
                    break;
                //case 2：重发
                case 2:
                    // The resend payload depends on type: text for 10 and 11; the image, voice,
                    // location and file objects for 20, 21, 61 and 22; the card user's uid for 71.
                    // A card without info ends the handler with no send, and any other type is
                    // sent with obj null.
                    Object obj = null;
                    switch (msg.getCm_msg_type()) {
                        case 10: // 文字消息  10
                        case 11: // 表情消息 11
                            obj = msg.getCm_msg();
                            break;
                        case 20:
                            obj = msg.getMsgImg();
                            break;
                        case 21:
                            obj = msg.getMsgVoice();
                            break;
                        case 71: // 名片内容 71
                            if (msg.getMsgUserInfo() == null) {
                                return false;
                            }
                            obj = msg.getMsgUserInfo().getUid();
                            break;
                        case 61: // 位置内容 61
                            obj = msg.getMsgLocation();
                            break;
                        case 22: // 文件消息 22
                            obj = msg.getMsgFile();
                            break;
                        default:
                            break;
                    }

                    talkActivity.getData_chatsend(msg.getCm_msg_type(), obj);
                    break;
                //case 3：复制
                case 3:
                    // Copies only while index 3 of this holder's menu still holds the copy title.
                    // For non-text messages that entry was removed and index 3 holds withdraw, so
                    // control falls through to case 4.
                    if (filtrationListViewAdapter.lstData.get((int) id).getTitel().equals(msg_handle[3])) {
                        ClipboardManager clipboard = (ClipboardManager) talkActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData textCd = ClipData.newPlainText("msg", msg.getCm_msg());
                        clipboard.setPrimaryClip(textCd);
                        break;
                    }
                    // 没有“复制”项时，第四行是“撤回”
                //case 4：撤回
                case 4:
                    // Withdraw goes to the server; the message is changed locally only after a
                    // successful response in Chatstatus_delete_msg_HttpResponseHandler.
                    getData_chatstatus_delete_msg(msg.getCm_id());
                    break;
                default:
                    break;
            }
            return false;
        }
    }

}
