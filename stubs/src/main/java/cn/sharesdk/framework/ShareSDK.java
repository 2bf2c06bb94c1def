/* Stand-in for ShareSDK's ShareSDK entry class (not served by any registry): keeps the application
 * context and hands out one Platform object per platform name (QQ, Wechat, WechatMoments). */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    private static Context appContext;
    private static final Map<String, Platform> platforms = new HashMap<>();

    public static synchronized void initSDK(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            appContext = app;
            platforms.clear();
        }
    }

    public static synchronized Platform getPlatform(String name) {
        if (appContext == null || name == null) {
            return null;
        }
        Platform p = platforms.get(name);
        if (p == null) {
            if (QQ.NAME.equals(name)) {
                p = new QQ(appContext);
            } else if (Wechat.NAME.equals(name)) {
                p = new Wechat(appContext);
            } else if (WechatMoments.NAME.equals(name)) {
                p = new WechatMoments(appContext);
            } else {
                // Only these three names give a platform in this stub; ShareSDK also serves other
                // platforms, such as Sina Weibo, when their libraries are bundled.
                return null;
            }
            platforms.put(name, p);
        }
        return p;
    }

    public static Platform getPlatform(Context context, String name) {
        initSDK(context);
        return getPlatform(name);
    }
}
