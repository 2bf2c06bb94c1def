/*
 * Polls a chat endpoint every 2000 ms while a user with a ucode is logged in, and stores the
 * returned messages locally. Each message updates its per-conversation session row, and the
 * results are sent out as a local broadcast with a status-bar notification. onStartCommand posts
 * GetMsg_Runnable on handler, and each run sends a request answered by
 * Chatgetmsg_msg_HttpResponseHandler. Type-80 messages are read receipts that mark stored rows
 * read instead of being inserted. Polling stops through the shared isStop flag plus
 * removeCallbacks, either in onDestroy or when the server reports code 10001.
 */
package com.beltevan.qingyu.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.ResultSate;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.view.activity.LoginActivity;
import com.beltevan.qingyu.view.activity.NotificationMsgFinalActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class GetMsgService extends Service {
    private final static String TAG = "GetMsgService";
    /**
     * The single polling task posted on handler; each start command removes the old task's pending
     * post before replacing it, and onDestroy and the 10001 branch stop it through this reference.
     */
    public GetMsg_Runnable getMsg_Runnable;
    private MainApplication mainApplication;
    private ArrayList<Msg> msgArrayList;
    /**
     * Pattern "HH:mm" is used both to parse the quiet-hours bounds and to format the current time,
     * so all three values become times of day that can be compared directly.
     */
    private SimpleDateFormat sdf;
    private Gson gson;
    private Handler handler;

    /**
     * Binding hands back no interface (null), but the service still registers with ExitApp here as
     * it does in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, " onBind");
        ExitApp.getInstance().addService(this);
        return null;
    }

    @Override
    public void onCreate() {
        this.mainApplication = MainApplication.getInstance();
        mainApplication.logUtil.d("onCreate");
        sdf = new SimpleDateFormat("HH:mm");
        gson = new Gson();
        // A no-argument Handler attaches to the looper of the thread running onCreate, the
        // service's main thread, so every poll and every repost runs there.
        handler = new Handler();
        ExitApp.getInstance().addService(this);
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        mainApplication.logUtil.d("TrackLogService onStartCommand begin");
        mainApplication.logUtil.d("Thread.currentThread().getId()" + Thread.currentThread().getId());
        // Removing the earlier task's pending post keeps repeated start commands from leaving
        // several polling loops running at once.
        if (getMsg_Runnable != null) {
            handler.removeCallbacks(getMsg_Runnable);
        }
        getMsg_Runnable = new GetMsg_Runnable();
        // The first poll happens one full interval (2000 ms) after the start command, not
        // immediately.
        handler.postDelayed(getMsg_Runnable, getMsg_Runnable.duration);

        mainApplication.logUtil.d("TrackLogService onStartCommand end");

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        mainApplication.logUtil.d("TrackLogService onDestroy begin");

        // The flag is set before removing callbacks so that a run already in progress does not
        // post itself again after removal.
        getMsg_Runnable.setIsStop(true);
        handler.removeCallbacks(getMsg_Runnable);

        mainApplication.logUtil.d("TrackLogService onDestroy end");
        ExitApp.getInstance().removeService(this);
        super.onDestroy();
    }

    /**
     * Opens NotificationMsgFinalActivity for sessions of object type 3 and TalkActivity for all
     * others, passing the session as an extra keyed by the Msg_session class name.
     */
    @TargetApi(11)
    private void addNotification(String msg_text, Msg_session msg_session) {
        Intent intent = null;
        if (msg_session.getCm_obj_type() == 3) {
            intent = new Intent(this, NotificationMsgFinalActivity.class);

        } else {
            intent = new Intent(this, TalkActivity.class);
        }

        intent.putExtra(Msg_session.class.getName(), msg_session);
        // Request code 0 and FLAG_UPDATE_CURRENT make every notification reuse one PendingIntent
        // with the newest session's extras, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // 通过通知管理器来发起通知。如果id不同，则每click，在statusbar顶部都会出现一个通知
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).setContentTitle(getString(R.string.app_name)).setContentText(msg_text);
        Notification notification = builder.getNotification();
        // Voice and shake both on gives DEFAULT_ALL, voice only gives DEFAULT_SOUND, and shake
        // only gives DEFAULT_VIBRATE. Inside quiet hours, or with both off, defaults is left
        // unset, so no default sound or vibration is added.
        if (mainApplication.setings.isMsg_seting_voice() && mainApplication.setings.isMsg_seting_shake()) {
            if (!inNotdisturbanceTime()) {
                notification.defaults = Notification.DEFAULT_ALL;
            }
        } else if (mainApplication.setings.isMsg_seting_voice()) {
            if (!inNotdisturbanceTime()) {
                notification.defaults = Notification.DEFAULT_SOUND;
            }
        } else if (mainApplication.setings.isMsg_seting_shake()) {
            if (!inNotdisturbanceTime()) {
                notification.defaults = Notification.DEFAULT_VIBRATE;
            }

        }

        // The fixed id 2 means each new notification replaces the previous one instead of
        // stacking.
        nm.notify(2, notification);
    }

    /**
     * Returns false when quiet hours are disabled; otherwise it checks whether the current HH:mm
     * lies between the configured start and end, with both bounds inclusive.
     */
    private boolean inNotdisturbanceTime() {
        boolean in_notdisturbancetime = mainApplication.setings.isMsg_seting_notdisturbance();
        if (in_notdisturbancetime) {
            try {
                long startDate = DateFormat.getDateToTimestamp(mainApplication.setings.getMsg_seting_time_start(), sdf);
                long endDate = DateFormat.getDateToTimestamp(mainApplication.setings.getMsg_seting_time_end(), sdf);
                String currentDateString = sdf.format(new Date());
                // Formatting now as HH:mm and parsing it again puts the current time on the same
                // date base as the two bounds, so only the time of day is compared.
                long currentDate = DateFormat.getDateToTimestamp(currentDateString, sdf);
                if (startDate <= endDate) {
                    // For example, with start 09:00 and end 17:00, the time 12:30 is inside and
                    // 18:00 is outside; equal bounds match only that one minute.
                    if (startDate <= currentDate && currentDate <= endDate) {
                        in_notdisturbancetime = true;
                    } else {
                        in_notdisturbancetime = false;
                    }
                } else {
                    // range wraps past midnight
                    if (startDate <= currentDate || currentDate <= endDate) {
                        in_notdisturbancetime = true;
                    } else {
                        in_notdisturbancetime = false;
                    }
                }
            } catch (Exception e) {
                // When parsing fails, the flag keeps the setting's value of true, so the time is
                // treated as within quiet hours.
                e.printStackTrace();
            }

        }
        return in_notdisturbancetime;
    }

    /**
     * Response handler for the polling request; the class is passed to APIUtil.request, and its
     * callback does all the storing, broadcasting and logout handling.
     */
    public class Chatgetmsg_msg_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Chatgetmsg_msg_HttpResponseHandler() {
            super();
            init();
        }

        private void init() {
            setIfReturnAllData(true);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    if (resultInfo != null) {
                        ResultSate resultStatus = resultInfo.getStatus();
                        if (resultStatus != null) {
                            switch (resultStatus.getCode()) {
                                case 0:

                                    mainApplication.logUtil.e("resultInfo.getData():" + resultInfo.getData());
                                    // Skips null data and data equal to "[]" or "{}" before
                                    // handing the text to DataUtil to parse into Msg beans.
                                    if (resultInfo.getData() != null && !"[]".equals(resultInfo.getData())
                                            && !"{}".equals(resultInfo.getData().toString())) {
                                        ArrayList<Msg> msgArrayList = DataUtil.getInstance().getBeanList(resultInfo.getData().toString(),
                                                Msg.class);

                                        if (msgArrayList != null && msgArrayList.size() > 0) {
                                            Boolean isHasNewData = false;
                                            MsgDaoImpl msgDao = new MsgDaoImpl(mainApplication);
                                            DGBaseDaoImpl<Msg_session> baseDao = new DGBaseDaoImpl<Msg_session>(mainApplication,
                                                    Msg_session.class);
                                            // Collects one entry per distinct session id touched
                                            // by this batch, each holding that session's latest
                                            // state.
                                            ArrayList<Msg_session> msgSessionArrayList = new ArrayList<Msg_session>();

                                            Msg msg;
                                            for (int i = 0; i < msgArrayList.size(); i++) {
                                                msg = msgArrayList.get(i);
                                                // Tags each message with the local uid, which also
                                                // scopes the session lookups below to the current
                                                // account.
                                                msg.setUid_current(mainApplication.getUserInfo().getUid());

                                                // Type 80 is a read receipt whose body is JSON
                                                // carrying a cm_id; the stored message with that id
                                                // is marked read, the receipt itself is not
                                                // inserted, and a cm_id of -1 is ignored.
                                                if (msg.getCm_msg_type() == 80) {

                                                    try {
                                                        Msg.Msg_isReaded msg_isReaded =
                                                                gson.fromJson(msg.getCm_msg(), Msg.Msg_isReaded.class);
                                                        if (msg_isReaded != null) {
                                                            if (msg_isReaded.getCm_id() != -1) {
                                                                msgDao.execSql("update t_msg set is_read = 1 where cm_id = ? ",
                                                                        new String[]{msg_isReaded.getCm_id() + ""});

                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        // A body that fails to parse skips only the read
                                                        // update; the receipt still goes through the session
                                                        // handling below.
                                                        e.printStackTrace();
                                                    }


                                                } else {

                                                    // Ordinary messages are stored unread, and the row
                                                    // id returned by insert is copied onto the bean, so
                                                    // the broadcast list carries database ids.
                                                    msg.setIs_read((short) 0);
                                                    msg.setId((int) msgDao.insert(msg));
                                                }

                                                List<Msg_session> msgSessionList = null;
                                                // The existing session is found by sender id for
                                                // type 1 and by cm_obj_id for type 2; type 3 keeps
                                                // one session per account whatever the target. Other
                                                // types leave the list null, so they are handled as
                                                // new sessions.
                                                switch (msg.getCm_obj_type()) {
                                                    case 1:
                                                        msgSessionList = baseDao.find(new String[]{"id", "unread_count"},
                                                                " cm_obj_type = ? and uid_current = ? and targetid= ? ",
                                                                new String[]{msg.getCm_obj_type() + "",
                                                                        mainApplication.getUserInfo().getUid() + "",
                                                                        msg.getCm_user_id() + ""},
                                                                null, null, null, null);
                                                        break;
                                                    case 2:

                                                        msgSessionList = baseDao.find(new String[]{"id", "unread_count"},
                                                                " cm_obj_type = ? and uid_current = ? and targetid= ? ",
                                                                new String[]{msg.getCm_obj_type() + "",
                                                                        mainApplication.getUserInfo().getUid() + "",
                                                                        msg.getCm_obj_id() + ""},
                                                                null, null, null, null);

                                                        break;
                                                    case 3:

                                                        msgSessionList = baseDao.find(new String[]{"id", "unread_count"},
                                                                " cm_obj_type = ? and uid_current = ?",
                                                                new String[]{"3",
                                                                        mainApplication.getUserInfo().getUid() + ""},
                                                                null, null, null, null);
                                                        break;

                                                }
                                                Msg_session msgSession = new Msg_session();
                                                msgSession.setCm_obj_type(msg.getCm_obj_type());
                                                msgSession.setUid_current(msg.getUid_current());
                                                msgSession.setTime_msg_last(msg.getCm_time());
                                                // targetid is filled from the same field the lookup
                                                // used: cm_obj_id for type 2 and the sender id for
                                                // the other types.
                                                if (msg.getCm_obj_type() != 2) {
                                                    msgSession.setTargetid(msg.getCm_user_id());
                                                } else {
                                                    msgSession.setTargetid(msg.getCm_obj_id());
                                                }
                                                msgSession.setCm_msg_type(msg.getCm_msg_type());
                                                boolean isExists_in_t_msg_session = false;

                                                if (msgSessionList != null && msgSessionList.size() > 0) {
                                                    isExists_in_t_msg_session = true;
                                                }
                                                // An existing session keeps its row id. A receipt
                                                // shows the read1 text and leaves the unread count
                                                // as it is, while a normal message becomes the last
                                                // text and adds one to the count (3 becomes 4).
                                                if (isExists_in_t_msg_session) {

                                                    msgSession.setId(msgSessionList.get(0).getId());

                                                    if (msg.getCm_msg_type() == 80) {

                                                        msgSession.setMsg_last(getString(R.string.read1));
                                                        msgSession.setUnread_count(msgSessionList.get(0).getUnread_count());
                                                    } else {
                                                        msgSession.setMsg_last(msg.getCm_msg());
                                                        msgSession.setUnread_count(msgSessionList.get(0).getUnread_count() + 1);
                                                    }
                                                    baseDao.update(msgSession);
                                                } else {

                                                    // A read receipt with no stored session creates no
                                                    // row, but its session object is still added to the
                                                    // batch list below.
                                                    if (msg.getCm_msg_type() != 80) {
                                                        msgSession.setUnread_count(1);
                                                        msgSession.setMsg_last(msg.getCm_msg());
                                                        msgSession.setId((int) baseDao.insert(msgSession));
                                                    }

                                                }
                                                boolean isHasmsgSession = false;
                                                // Each pass queries the table again, so counts build
                                                // up within a batch. For example, three new messages
                                                // in one new conversation give an insert with 1,
                                                // then updates with 2 and 3, and one list entry
                                                // holding 3.
                                                for (int j = 0; j < msgSessionArrayList.size(); j++) {
                                                    if (msgSession.getId() == msgSessionArrayList.get(j).getId()) {
                                                        // A replaced entry keeps its place in the list, and
                                                        // only sessions seen for the first time are
                                                        // appended.
                                                        msgSessionArrayList.set(j, msgSession);
                                                        isHasmsgSession = true;
                                                        break;
                                                    }
                                                }
                                                if (!isHasmsgSession) {
                                                    msgSessionArrayList.add(msgSession);
                                                }

                                                // Set for every parsed message, receipts included,
                                                // so any non-empty batch leads to a broadcast.
                                                isHasNewData = true;
                                            }
                                            if (isHasNewData) {
                                                Intent intent = new Intent();
                                                // Local broadcast carrying all parsed messages as
                                                // "data" and the touched sessions as "data2".
                                                intent.setAction("data_updeted_chat");
                                                if (msgArrayList.size() > 0) {
                                                    intent.putExtra("data", msgArrayList);
                                                }
                                                if (msgSessionArrayList.size() > 0) {
                                                    intent.putExtra("data2", msgSessionArrayList);

                                                    // Uses the last session in the list, which is the
                                                    // last one appended. For example, messages in A, B,
                                                    // A give [A, B], so B is notified even though the
                                                    // newest message is in A.
                                                    Msg_session msg_session_last = msgSessionArrayList.get(msgSessionArrayList.size() - 1);
                                                    // Image (20) and record (21) messages show fixed
                                                    // strings, read receipts (80) show nothing, and any
                                                    // other type shows the session's last text.
                                                    switch (msg_session_last.getCm_msg_type()) {
                                                        case 20:
                                                            addNotification(mainApplication.getString(R.string.app_img), msg_session_last);
                                                            break;
                                                        case 21:
                                                            addNotification(mainApplication.getString(R.string.app_record), msg_session_last);
                                                            break;
                                                        case 80:
                                                            break;
                                                        default:
                                                            addNotification(msg_session_last.getMsg_last(), msg_session_last);
                                                            break;
                                                    }
                                                }
                                                mainApplication.lbm.sendBroadcast(intent);
                                            }
                                        }
                                    }
                                    break;
                                // Not logged in: the user is cleared and polling is stopped, then
                                // the service is stopped. The login screen is opened with
                                // FLAG_ACTIVITY_NEW_TASK because it is started from the
                                // application context, not from an activity.
                                case 10001://未登录
                                    mainApplication.userInfo = null;
                                    getMsg_Runnable.setIsStop(true);
                                    handler.removeCallbacks(getMsg_Runnable);

                                    Intent stopIntent = new Intent(mainApplication, GetMsgService.class);
                                    mainApplication.stopService(stopIntent);
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mainApplication.startActivity(intent);
                                    break;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public boolean onCallbackFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    System.gc();
                    return true;
                }
            });
        }
    }

    /**
     * Runs every duration ms on handler and sends a request only while a user with a non-null
     * ucode is present. It posts itself again right after the request call returns, so the loop
     * keeps going while logged out, just without requests.
     */
    private class GetMsg_Runnable implements Runnable {
        /**
         * Set from onDestroy or from the 10001 branch; once true, the next run makes no new post.
         */
        public volatile Boolean isStop = false;
        private long duration = 2000;

        public void setIsStop(Boolean isStop) {
            this.isStop = isStop;
        }

        @Override
        public void run() {
            if (mainApplication != null) {
                if (mainApplication.getUserInfo() != null && mainApplication.getUserInfo().getUcode(getApplicationContext()) != null) {
                    RequestParams params = new RequestParams();
                    // The ucode is the only request parameter, and the request is sent to
                    // api/chatgetmsg/msg.
                    params.put("ucode", mainApplication.getUserInfo().getUcode(getApplicationContext()));
                    APIUtil.request(GetMsgService.this, 2, "api/chatgetmsg/msg", params,
                            Chatgetmsg_msg_HttpResponseHandler.class);
                }
            }
            if (!isStop) {
                handler.postDelayed(this, duration);
            }
        }

    }

}
