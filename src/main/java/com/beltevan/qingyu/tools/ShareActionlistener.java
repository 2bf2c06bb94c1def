/*
 * Turns share SDK callbacks into toasts. platformActionListener is handed to a share call and
 * posts each success, error or cancel as a Message to the handler field. The handler's
 * handleMessage picks a string resource and shows it with ToastView. The no-argument Handler binds
 * to the Looper of the thread that constructed this object, so the toasts run on that thread. The
 * constructor's context supplies every string and toast.
 */
package com.beltevan.qingyu.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qq.QQClientNotExistException;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.definewidget.ToastView;

import java.util.HashMap;

public class ShareActionlistener {
    private static final String TAG = "ShareActionlistener";
    private Context context;
    /**
     * Private what codes that link each listener callback to its handler case; they need only be
     * distinct within this handler.
     */
    private final int SHARE_SUC = 8193;
    private final int SHARE_ERROR = 8194;
    private final int SHARE_CANCEL = 8195;

    public ShareActionlistener(Context context) {
        this.context = context;
    }

    //分享监听器
    public PlatformActionListener platformActionListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
            // The platform travels in obj so that the handler can decide by its name whether to
            // show a toast.
            Message msg = handler.obtainMessage();
            msg.obj = platform;
            msg.what = SHARE_SUC;
            handler.sendMessage(msg);
        }

        @Override
        public void onError(Platform platform, int i, Throwable throwable) {
            Message msg = handler.obtainMessage();
            // The SDK's int argument goes in arg1 and the Throwable goes in obj; the handler reads
            // only obj.
            msg.arg1 = i;
            msg.obj = throwable;
            msg.what = SHARE_ERROR;
            handler.sendMessage(msg);
        }

        @Override
        public void onCancel(Platform platform, int i) {
            // Cancel carries no data, so every cancel shows the same toast whatever the platform.
            handler.sendEmptyMessage(SHARE_CANCEL);
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHARE_SUC:
                    // Successes on Wechat, WechatMoments and QQ show nothing, and any other
                    // platform shows share_completed. A success with no platform object is
                    // ignored.
                    if (msg.obj != null) {
                        Platform platform = (Platform) msg.obj;
                        String platname = platform.getName();
                        if (platname.equals(Wechat.NAME)) {
                            //去掉分享成功提示
                        } else if (platname.equals(WechatMoments.NAME)) {
                            //去掉分享成功提示
                        } else if (platname.equals(QQ.NAME)) {
                            //去掉分享成功提示
                        } else {
                            String successtext = context.getString(R.string.share_completed);
                            new ToastView(context).initToast(successtext, Toast.LENGTH_SHORT);
                        }
                    }
                    break;
                case SHARE_ERROR: {
                    // obj holds the Throwable from onError, and its toString is logged before a
                    // message is chosen.
                    Logger.i(TAG, "msg:" + msg.obj.toString());
                    String failtext;
                    // Specific client exceptions are checked before the general Throwable branch.
                    // A missing WeChat client and an unsupported timeline both map to
                    // wechat_client_inavailable, and a missing QQ client maps to
                    // qq_client_inavailable.
                    if (msg.obj instanceof WechatClientNotExistException)
                        failtext = context.getString(R.string.wechat_client_inavailable);
                    else if (msg.obj instanceof WechatTimelineNotSupportedException)
                        failtext = context.getString(R.string.wechat_client_inavailable);
                    else if (msg.obj instanceof QQClientNotExistException)
                        failtext = context.getString(R.string.qq_client_inavailable);
                    else if (msg.obj instanceof Throwable) {
                        if (msg.obj.toString() == null) {
                            failtext = context.getString(R.string.share_failed);
                        } else {
                            // Any other Throwable whose text contains prevent duplicate
                            // publication gets prevent_duplicate, and the rest get share_failed.
                            if (msg.obj.toString().contains("prevent duplicate publication")) {
                                failtext = context.getString(R.string.prevent_duplicate);
                            } else {
                                failtext = context.getString(R.string.share_failed);
                            }
                        }
                    } else {
                        if (msg.obj.toString().contains("error")) {
                            failtext = context.getString(R.string.share_failed);
                        } else {
                            failtext = context.getString(R.string.share_failed);
                        }
                    }
                    new ToastView(context).initToast(failtext, Toast.LENGTH_SHORT);
                }
                break;
                // Values of what other than these three codes pass through the switch without a
                // toast.
                case SHARE_CANCEL:
                    new ToastView(context).
                            initToast(context.getString(R.string.share_canceled), Toast.LENGTH_SHORT);
                    break;
            }
        }
    };
}
