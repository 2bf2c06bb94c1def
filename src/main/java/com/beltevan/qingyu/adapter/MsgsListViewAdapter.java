/*
 * Binds a list of message sessions to list rows, each showing an avatar, a name, a last-message
 * preview, a time and an unread badge. getView fills a row from its Msg_session. When the session
 * has no user or group object yet, getView sends an HTTP request through APIUtil and passes along
 * the row's Item_info holder. The response handler parses the reply, saves it through a DAO,
 * attaches it to the matching session in lstData and posts a message to RootHandler. RootHandler
 * redraws the row only if that holder still shows the same session. lstData is shared and read by
 * index from getView, both response callbacks and the avatar click listener.
 */
package com.beltevan.qingyu.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.GroupDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Row views are recycled, and each row's Item_info holder remembers the session it last showed;
 * that reference is how late network replies are matched to the right row.
 */
public class MsgsListViewAdapter extends BaseAdapter {
    /**
     * The adapter holds this list by reference. Every part reads it by position, and the response
     * callbacks also write fetched UserInfo and Group objects into its elements.
     */
    public   ArrayList<Msg_session> lstData;
    private LayoutInflater layoutInflater;
    private Activity activity;
    /**
     * Built once in the constructor and used for every remote avatar load, whether from getView or
     * from RootHandler.
     */
    private DisplayImageOptions options;
    /**
     * The pattern comes from the dateformat46 string resource and is passed to
     * DateFormat.getDateForSeconds to render the last-message time.
     */
    private SimpleDateFormat df;
    private Gson gson;
    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built the adapter, the thread that also touches the row views.
     */
    private RootHandler handler;
    /**
     * Applies fetched user or group data to one visible row after a network reply arrives.
     */
    private class RootHandler extends Handler{
        /**
         * In each message, arg1 is the session's index in lstData and obj is the Item_info holder
         * that issued the request.
         */
        public final static int UPDATE_LISTVIEW_ITEM_NOTIFICATION=3;
        public final static int UPDATE_LISTVIEW_ITEM_USER=4;
        public final static int UPDATE_LISTVIEW_ITEM_GROUP=5;
        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
            int position=msg.arg1;
            // A recycled holder may now be showing another session. The holder's session is
            // compared by reference with the element at arg1, and the update is dropped on a
            // mismatch so a late reply cannot repaint another row.
            Item_info item_info=(Item_info)msg.obj;;
            Msg_session msgSession=lstData.get(position);
            if(item_info.msgSession!=msgSession){
                return;
            }
                        switch (msg.what){
                            // Uses the same avatar and name fallbacks as the group branch of
                            // getView, so a row looks the same whether filled there or here.
                            case UPDATE_LISTVIEW_ITEM_GROUP:
                                //设置头响应
                                item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                                //设置信息
                                Bitmap bitmap_head=null;
                                // Prefers the bitmap_head already in memory, then bitmap_cg_head;
                                // either one avoids a network image load.
                                if(msgSession.getGroup().getBitmap_head()!=null) {
                                    bitmap_head = msgSession.getGroup().getBitmap_head();
                                }else{
                                    bitmap_head = msgSession.getGroup().getBitmap_cg_head();
                                }
                                if(bitmap_head!=null){
                                    item_info.img_icon.setImageBitmap(bitmap_head);
                                }else{
                                        // With no bitmap, the head path is tried first and then
                                        // cg_head. A null or empty path clears the icon instead of
                                        // loading.
                                        String head_string=null;
                                        if(msgSession.getGroup().getHead()!=null){
                                                 head_string=msgSession.getGroup().getHead();
                                        }else{
                                                 head_string=msgSession.getGroup().getCg_head();
                                        }

                                        if(head_string!=null && !head_string.equals("")){
                                            // The stored head value is a relative path appended to
                                            // the fixed server base before ImageLoader fetches it
                                            // with the shared options.
                                            ImageLoader.getInstance().displayImage("http://chat-api.example/"+head_string, item_info.img_icon, options);
                                        }else{
                                            item_info.img_icon.setImageBitmap(null);
                                        }
                                }
                                // Falls back from name to cg_name; nullToEmpty turns a missing
                                // name into a blank label.
                                String names=null;
                                if(msgSession.getGroup().getName()!=null){
                                    names=msgSession.getGroup().getName();
                                }else{
                                    names=msgSession.getGroup().getCg_name();
                                }
                                item_info.tv_name.setText(StringUtil.nullToEmpty(names));
                                break;
                            // Same avatar logic as the user branch of getView: the in-memory
                            // bitmap first, then the remote head path, else a cleared icon.
                            case UPDATE_LISTVIEW_ITEM_USER:
                                //设置头响应
                                item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                                //设置信息
                                Bitmap bitmap = msgSession.getUserInfo().getBitmap_head();
                                if(bitmap!=null){
                                    item_info.img_icon.setImageBitmap(bitmap);
                                }else{
                                    if(msgSession.getUserInfo().getHead()!=null && !msgSession.getUserInfo().getHead().equals("")){
                                        ImageLoader.getInstance().displayImage("http://chat-api.example/"+msgSession.getUserInfo().getHead(), item_info.img_icon, options);
                                    }else{
                                        item_info.img_icon.setImageBitmap(null);
                                    }
                                }
                                item_info.tv_name.setText(StringUtil.nullToEmpty(msgSession.getUserInfo().getName()));
                                break;
                            // Notification rows keep the fixed icon and app name set in getView,
                            // so only the content text changes here. It uses the formatted
                            // variants that include the user's name. Message types other than 33
                            // and 31 leave the text empty.
                            case UPDATE_LISTVIEW_ITEM_NOTIFICATION:
                                //设置内容显示
                                String contentString = "";
                                switch (msgSession.getCm_msg_type()) {
                                    case 33:
                                        contentString =String.format(activity.getString(R.string.apply_friend1), msgSession.getUserInfo().getName());
                                        break;
                                    case 31:
                                        contentString =String.format(activity.getString(R.string.apply_in_group1), msgSession.getUserInfo().getName());
                                        break;
                                }
                                item_info.tv_conten.setText(contentString);
                                break;
                        }
        }
    }
    /**
     * Singleton used for logging, for the current user's ucode in requests, and for starting the
     * profile screen.
     */
    private MainApplication mainApplication=MainApplication.getInstance();
    public MsgsListViewAdapter(Activity activity,ArrayList<Msg_session> lstData) {
        super();
        this.lstData = lstData;
        this.activity = activity;
        layoutInflater = LayoutInflater.from(activity);

        // head_default covers loading, an empty URI and failure. resetViewBeforeLoading clears a
        // recycled view's old picture before a new load starts, and results are cached in memory
        // and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default)  //设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.head_default)//设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.head_default)  //设置图片加载/解码过程中错误时候显示的图片
                .resetViewBeforeLoading(true)  //设置图片在下载前是否重置，复位
                .cacheInMemory(true) //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)  //设置下载的图片是否缓存在SD卡中
                .build();
        df = new SimpleDateFormat(activity.getString(R.string.dateformat46));
        handler=new RootHandler();
        gson=new Gson();
    }

    @Override
    public int getCount() {
        // The row count is the size of lstData, so every index passed to getView is valid for the
        // list at that moment.
        return lstData.size();
    }

    @Override
    public Object getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids shift whenever sessions are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
            Item_info item_info=null;
            // A recycled row carries its holder as its tag. Only a new row is inflated and its
            // child views looked up.
            if(convertView!=null){
                item_info=(Item_info)convertView.getTag();
            }else{
                item_info=new Item_info();
                convertView=layoutInflater.inflate(R.layout.item_listview_users_msg,null);
                item_info.img_icon=(ImageView)convertView.findViewById(R.id.img_icon);
                item_info.tv_time_lastmsg=(TextView)convertView.findViewById(R.id.tv_time_lastmsg);
                item_info.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
                item_info.tv_msg_nmb=(TextView)convertView.findViewById(R.id.tv_msg_nmb);
                item_info.tv_conten=(TextView)convertView.findViewById(R.id.tv_conten);
                // Stores the holder so later binds of this view skip the findViewById lookups.
                convertView.setTag(item_info);
            }
        Msg_session msgSession=lstData.get(position);
        // The holder records its session before any request starts; RootHandler compares against
        // this reference when a reply arrives.
        item_info.msgSession=msgSession;
        // A null entry returns the view untouched, so a recycled row keeps what it showed before.
        if(msgSession!=null){
            //设置头和名称
            switch(msgSession.getCm_obj_type()){
                case 1: //用户
                    //获取用户头像信息
                    Bitmap bitmap=null;
                    // With no user loaded, a request starts while the row shows the default head
                    // and a blank name. The request's reply later fills them through RootHandler.
                    if(msgSession.getUserInfo()==null){
                        getData_userinfo_info(msgSession.getTargetid(), item_info, msgSession.getCm_obj_type());
                        item_info.img_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.head_default));
                        item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                        item_info.tv_name.setText("");
                    }else{
                        bitmap=msgSession.getUserInfo().getBitmap_head();
                        //设置头响应
                        item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                        //设置信息
                        if(bitmap!=null){
                            // Cancels any load still pending for this recycled ImageView from an
                            // earlier session; otherwise that load could finish later and replace
                            // the local bitmap.
                            ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                            item_info.img_icon.setImageBitmap(bitmap);
                        }else{
                            if(msgSession.getUserInfo().getHead()!=null && !msgSession.getUserInfo().getHead().equals("")){
                                ImageLoader.getInstance().displayImage("http://chat-api.example/"+msgSession.getUserInfo().getHead(), item_info.img_icon, options);
                            }else{
                                item_info.img_icon.setImageBitmap(null);
                            }
                        }
                        item_info.tv_name.setText(StringUtil.nullToEmpty(msgSession.getUserInfo().getName()));
                    }

                    break;
                case 2: //群组
                    // With no group loaded, group info is requested and ic_nearby_user is shown as
                    // a placeholder until the reply arrives.
                    if(msgSession.getGroup()==null){
                        getData_groupinfo(msgSession.getTargetid(),item_info);
                        item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                        item_info.tv_name.setText("");
                        item_info.img_icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_nearby_user));
                    }else{
                        //设置头响应
                        item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                        Bitmap  bitmap_head=null;
                        if(msgSession.getGroup().getBitmap_head()!=null) {
                            bitmap_head = msgSession.getGroup().getBitmap_head();
                        }else{
                            bitmap_head = msgSession.getGroup().getBitmap_cg_head();
                        }
                        //设置信息
                        if(bitmap_head!=null){
                            // Cancels an older pending load on this recycled view so it cannot
                            // overwrite the group bitmap set next.
                            ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                            item_info.img_icon.setImageBitmap(bitmap_head);
                        }else {
                            String head_string=null;
                            if(msgSession.getGroup().getHead()!=null){
                                head_string=msgSession.getGroup().getHead();
                            }else {
                                head_string=msgSession.getGroup().getCg_head();
                            }

                            if(head_string!=null && !head_string.equals("")){

                                ImageLoader.getInstance().displayImage("http://chat-api.example/"+head_string, item_info.img_icon, options);
                            }else{
                                item_info.img_icon.setImageBitmap(null);
                            }
                        }
                        String name = null;

                        if(msgSession.getGroup().getName()!=null){
                            name=msgSession.getGroup().getName();
                        }else {
                            name= msgSession.getGroup().getCg_name();
                        }
                        item_info.tv_name.setText(StringUtil.nullToEmpty(name));
                    }

                    break;
                case 3: //通知
                    // Notification rows always show the launcher icon and the app name, whatever
                    // the session's target.
                    LoadLocalImageUtil.getInstance().displayFromDrawable(R.drawable.ic_launcher, item_info.img_icon);
                    // A listener is attached for every row type, but onClick acts only for type 1
                    // sessions, so group and notification avatars do nothing when tapped.
                    item_info.img_icon.setOnClickListener(new HeadOnClickListener(position));
                    item_info.tv_name.setText(activity.getString(R.string.app_name));
                    break;
            }
            //设置最后内容内容显示
            if(msgSession.getCm_obj_type()==3){
                if(msgSession.getUserInfo()==null){
                    // Passes object type 3 so the reply updates only notification sessions with
                    // this target id, not user rows that share it.
                    getData_userinfo_info(msgSession.getTargetid(), item_info, msgSession.getCm_obj_type());
                    String contentString = "";
                    switch (msgSession.getCm_msg_type()) {
                        case 33:
                            contentString = activity.getString(R.string.apply_friend);
                            break;
                        case 31:
                            contentString = activity.getString(R.string.apply_in_group);
                            break;
                    }
                    item_info.tv_conten.setText(contentString);
                }else{
                    String contentString = "";
                    switch (msgSession.getCm_msg_type()) {
                        case 33:
                            contentString =String.format(activity.getString(R.string.apply_friend1), msgSession.getUserInfo().getName());
                            break;
                        case 31:
                            contentString =String.format(activity.getString(R.string.apply_in_group1), msgSession.getUserInfo().getName());
                            break;
                    }
                    item_info.tv_conten.setText(contentString);
                }
            }else{
                // Other rows map the message type to a preview. Types 10, 11 and any unlisted type
                // show the stored last text, type 22 shows nothing, and the rest show fixed
                // labels.
                switch (msgSession.getCm_msg_type()) {
                    case 10:
                    case 11:
                        item_info.tv_conten.setText(StringUtil.nullToEmpty(msgSession.getMsg_last()));
                        break;
                    case 20:
                        item_info.tv_conten.setText(activity.getString(R.string.app_img));
                        break;
                    case 21:
                        item_info.tv_conten.setText(activity.getString(R.string.app_voice));
                        break;
                    case 61:
                        item_info.tv_conten.setText(activity.getString(R.string.app_location_info));
                        break;
                    case 71:
                        item_info.tv_conten.setText(activity.getString(R.string.app_user_info));
                        break;
                    case 22:
                        item_info.tv_conten.setText("");
                        break;
                    case 33:
                        item_info.tv_conten.setText(activity.getString(R.string.app_friend_request));
                        break;
                    case 31:
                        item_info.tv_conten.setText(activity.getString(R.string.app_group_request));
                        break;
                    case 41:
                        item_info.tv_conten.setText(activity.getString(R.string.app_remove_friend));
                        break;
                    case 51:
                        item_info.tv_conten.setText(activity.getString(R.string.app_out_group));
                        break;
                    default:
                        item_info.tv_conten.setText(StringUtil.nullToEmpty(msgSession.getMsg_last()));
                        break;
                }
            }
            //显示最后消息时间
            if(msgSession.getTime_msg_last()!=0){
                String date_time= DateFormat.getDateForSeconds(msgSession.getTime_msg_last(), df);
                item_info.tv_time_lastmsg.setText(date_time);
            }else{
                item_info.tv_time_lastmsg.setText("");
            }
            //设置显示未读计数
            if(msgSession.getUnread_count()>0){
                item_info.tv_msg_nmb.setText(""+msgSession.getUnread_count());
                if(item_info.tv_msg_nmb.getVisibility()!=View.VISIBLE){
                    item_info.tv_msg_nmb.setVisibility(View.VISIBLE);
                }

            }else{
                if(item_info.tv_msg_nmb.getVisibility()!=View.GONE){
                    item_info.tv_msg_nmb.setVisibility(View.GONE);
                }
            }
        }
        return convertView;
    }
    /**
     * View holder kept as the row's tag. msgSession is the session the row was last bound to and
     * serves as the token that RootHandler checks.
     */
    public static class Item_info{
        ImageView img_icon;
        TextView tv_time_lastmsg;
        TextView tv_name;
        TextView tv_msg_nmb;
        TextView tv_conten;
        Msg_session msgSession;
    }
    /**
     * Posts the user's ucode and the group id to the groupinfo API. The holder goes along as a
     * ParamInfo under the name item_info, the same name as the handler's item_info property.
     */
    private void getData_groupinfo(long cg_id,Item_info item_info){
        RequestParams params=new RequestParams();
        params.put("ucode",mainApplication.getUserInfo().getUcode(activity));
        params.put("cg_id",cg_id);
        ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("item_info",item_info);
        lstParamInfo.add(paramInfo);
        APIUtil.request(this, 2, "api/chatgroup/groupinfo" ,params, Chatgroup_groupinfo_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * Requests user details by uid. The caller's object type is also sent so the reply updates
     * only sessions of that type, 1 or 3.
     */
    private void getData_userinfo_info(long uid,Item_info item_info,int target_Cm_obj_type){
        RequestParams params=new RequestParams();
        params.put("ucode",mainApplication.getUserInfo().getUcode(activity));
        params.put("uid",uid);
        ArrayList<APIUtil.ParamInfo> lstParamInfo=new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo=new APIUtil.ParamInfo("item_info",item_info);
        lstParamInfo.add(paramInfo);
        APIUtil.ParamInfo paramInfo1=new APIUtil.ParamInfo("target_Cm_obj_type",target_Cm_obj_type);
        lstParamInfo.add(paramInfo1);
        APIUtil.request(this, 2, "api/userinfo/info",params, Userinfo_info_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * Handles the user-info reply: stores the parsed user, then attaches it to the first matching
     * session and asks RootHandler to redraw that row.
     */
    public class Userinfo_info_HttpResponseHandler  extends BaseAsyncHttpResponseHandler {
        private Item_info item_info;
        private int target_Cm_obj_type;
        public int getTarget_Cm_obj_type() {
            return target_Cm_obj_type;
        }
        public void setTarget_Cm_obj_type(int target_Cm_obj_type) {
            this.target_Cm_obj_type = target_Cm_obj_type;
        }

        public Item_info getItem_info() {
            return item_info;
        }

        public void setItem_info(Item_info item_info) {
            this.item_info = item_info;
        }

        /**
         * The callback is registered in the constructor, so every instance is ready before a
         * response arrives.
         */
        public Userinfo_info_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String content) {
                    mainApplication.logUtil.d("data:" + content);
                    Gson gson = new Gson();
                    UserInfo userInfo_urt=null;
                                     try{
                                         // A parse failure is printed and leaves the result null,
                                         // in which case nothing is stored and no row is updated.
                                         userInfo_urt= (UserInfo) DataUtil.getInstance().getBean(content, UserInfo.class);
                                     }catch (Exception e) {
                                         e.printStackTrace();
                                     }
                    if (userInfo_urt != null) {
                        // The user is saved to the local database before the list changes.
                        UserInfoDaoImpl userInfoDao = new UserInfoDaoImpl(activity);
                        userInfoDao.insert(userInfo_urt);
                        Message msg=new Message();
                        // A linear scan finds the first session whose object type equals the
                        // requested one and whose target id equals the returned uid. Only that
                        // session is updated, and only one message is sent.
                        for(int i=0;i<lstData.size();i++){
                            Msg_session msgSession=lstData.get(i);
                            // The type check keeps a reply requested for a notification from
                            // filling a user row with the same target id, and the reverse.
                            if(msgSession.getCm_obj_type()==target_Cm_obj_type&&msgSession.getTargetid()==userInfo_urt.getUid()){
                                switch (msgSession.getCm_obj_type()){
                                    case 1:
                                        msgSession.setUserInfo(userInfo_urt);
                                        msg.arg1=i;
                                        // The holder sent is the one from the original request.
                                        // RootHandler discards the update if that holder has since
                                        // been rebound to another session.
                                        msg.obj=item_info;
                                        msg.what=RootHandler.UPDATE_LISTVIEW_ITEM_USER;
                                        handler.sendMessage(msg);
                                        // The callback returns false on every path, whether or not
                                        // a row was updated.
                                        return false;
                                    case 3:
                                        msgSession.setUserInfo(userInfo_urt);
                                        msg.arg1=i;
                                        msg.obj=item_info;
                                        msg.what=RootHandler.UPDATE_LISTVIEW_ITEM_NOTIFICATION;
                                        handler.sendMessage(msg);
                                        return false;
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Captures the row position at bind time and looks up the session only when the avatar is
     * tapped.
     */
    private class HeadOnClickListener implements View.OnClickListener {
        private int position;
        public HeadOnClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            Bundle bundle=new Bundle();
            Msg_session msgSession=lstData.get(position);
            mainApplication.logUtil.d("msgSession.getUid()"+msgSession.getTargetid());
            switch (msgSession.getCm_obj_type()){
                case 1:
                    // The profile screen always gets the uid, and also gets the full UserInfo when
                    // it has already been loaded.
                    bundle.putLong("uid",msgSession.getTargetid());
                    if(msgSession.getUserInfo()!=null){
                        // Clears the cached head bitmap from the shared UserInfo before putting it
                        // in the Bundle as a Serializable. Later binds of this row then load the
                        // head by its path.
                        msgSession.getUserInfo().setBitmap_head(null);
                        bundle.putSerializable(UserInfo.class.getName(), msgSession.getUserInfo());

                    }
                    mainApplication.startActivity(activity, UserInfoFinalActivity.class, -1, false, bundle);
                    break;
            }
        }

    }

    /**
     * Handles the group-info reply the same way as the user handler, but parses with Gson directly
     * and matches only type 2 sessions by cg_id.
     */
    public class Chatgroup_groupinfo_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        Item_info  item_info;

        public Item_info getItem_info() {
            return item_info;
        }

        public void setItem_info(Item_info item_info) {
            this.item_info = item_info;
        }

        public Chatgroup_groupinfo_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init(){
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String content) {
                    mainApplication.logUtil.d("data:" + content);
                    Gson gson = new Gson();
                    Group group_urt=null;
                    try{
                        group_urt=gson.fromJson(content, Group.class);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (group_urt != null) {
                        GroupDaoImpl groupDao=new GroupDaoImpl(activity);
                        // The group is saved to the local database before it is attached to the
                        // list entry.
                        groupDao.insert(group_urt);
                        Message msg=new Message();
                        for(int i=0;i<lstData.size();i++){
                            Msg_session msgSession=lstData.get(i);
                            // Only the first type 2 session whose target id equals the returned
                            // cg_id is updated; other sessions with that group id keep no group
                            // until a later request.
                            if(msgSession.getCm_obj_type()==2 &&msgSession.getTargetid()== group_urt.getCg_id()){
                                msgSession.setGroup(group_urt);
                                msg.arg1=i;
                                msg.obj=item_info;
                                msg.what=RootHandler.UPDATE_LISTVIEW_ITEM_GROUP;
                                // The message carries the requesting holder, so RootHandler
                                // repaints only if that row still shows this session.
                                handler.sendMessage(msg);
                                return false;
                            }
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
    }
}
