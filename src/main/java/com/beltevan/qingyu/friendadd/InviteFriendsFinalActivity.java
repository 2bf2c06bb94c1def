/*
 * Offers three ways to invite friends: open FromPhoneContactsActivity for SMS invites, or share
 * the invite text to WeChat or QQ through ShareSDK. ShareSDK is initialized in onCreate, before
 * any share click can look up a platform. Clicks reach onClick through the afinal click attribute
 * on each option, and the title's left image closes the screen.
 */
package com.beltevan.qingyu.friendadd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.tools.AnimationUtil;
import com.beltevan.qingyu.tools.ShareActionlistener;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 添加朋友-邀请好友Activity
 */
public class InviteFriendsFinalActivity extends BaseFinalActivity  implements View.OnClickListener {
    private static final String TAG = "InviteFriendsActivity";
    /**
     * The click attribute makes afinal call onClick for this view; the other two options do the
     * same.
     */
    @ViewInject(click = "onClick", id = R.id.text_invitewechat)
    private TextView text_invitewechat;
    @ViewInject(click = "onClick", id = R.id.text_invitecontacts)
    private TextView text_invitecontacts;
    @ViewInject(click = "onClick", id = R.id.text_initeQQ)
    private TextView text_initeQQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_invitefriends);

        // Must run before ShareSDK.getPlatform is called in onClick.
        ShareSDK.initSDK(this);//初始化sharesdk 包括微信 QQ

        initTitelCustom();
        initWidget();
    }

    private void initTitelCustom(){
        TitelCustom titelCustom=(TitelCustom)this.findViewById(R.id.titelCustom);
        // The title bar's back control is the left image, handled as img_title_left in onClick.
        titelCustom.img_title_left.setOnClickListener(this);
    }

    private void initWidget() {
        text_invitewechat.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        text_invitecontacts.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        text_initeQQ.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                this.finish();
                break;
            case R.id.text_invitecontacts: {
                //启动联系人界面
                Intent contactintent = new Intent(this, FromPhoneContactsActivity.class);
                // Slides the contacts screen in from the right while the current one stays put
                // under R.anim.keep.
                AnimationUtil.startAnimation(this, contactintent, R.anim.transalte_right_in, R.anim.keep);
                break;
            }
            case R.id.text_invitewechat: {
                Wechat.ShareParams sp = new Wechat.ShareParams();
                Platform plat = ShareSDK.getPlatform(this, Wechat.NAME);
                assert plat != null;
                // The app name is the title and invite_friends_content is the body; the WeChat
                // link is a fixed URL.
                sp.setTitle(this.getString(R.string.app_name));
                sp.setText(this.getString(R.string.invite_friends_content));// title +content
                sp.setShareType(4);
                sp.setUrl("http://download.example/api/action/down");
                // A new ShareActionlistener is made for each share, and its listener receives the
                // share outcome.
                plat.setPlatformActionListener(new ShareActionlistener(this).platformActionListener); // 设置分享事件回调
                plat.share(sp); //执行图文分享
                break;
            }
            case R.id.text_initeQQ:
                QQ.ShareParams sp2 = new QQ.ShareParams();
                Platform plat2 = ShareSDK.getPlatform(this, QQ.NAME);
                assert plat2 != null;
                sp2.setTitle(this.getString(R.string.app_name));
                sp2.setText(this.getString(R.string.invite_friends_content));
                // Unlike the WeChat share, the QQ title link comes from the download_url string
                // resource.
                sp2.setTitleUrl(this.getString(R.string.download_url));//设置点击标题跳转地址
                sp2.setImageUrl("drawable://2130837775");
                plat2.setPlatformActionListener(new ShareActionlistener(this).platformActionListener); // 设置分享事件回调
                plat2.share(sp2); //执行图文分享
                break;
        }
    }

}
