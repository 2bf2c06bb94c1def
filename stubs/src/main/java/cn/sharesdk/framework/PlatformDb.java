/* Stand-in for ShareSDK's PlatformDb (not served by any registry): the platform account of this
 * device. The account id is made once per install and kept in the stand-in's SharedPreferences
 * file, so the same device always signs in as the same account; putUserId chooses another one. */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public class PlatformDb {
    static final String PREFS = "sharesdk_standin";

    private final SharedPreferences prefs;
    private final String platformName;

    PlatformDb(Context context, String platformName) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.platformName = platformName;
    }

    public synchronized String getUserId() {
        String id = prefs.getString(platformName + ".userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            prefs.edit().putString(platformName + ".userId", id).commit();
        }
        return id;
    }

    public synchronized void putUserId(String userId) {
        prefs.edit().putString(platformName + ".userId", userId).commit();
    }

    public String getUserName() {
        String id = getUserId();
        return platformName + " user " + id.substring(0, Math.min(6, id.length()));
    }

    boolean isSignedIn() {
        return prefs.getBoolean(platformName + ".signedIn", false);
    }

    void setSignedIn() {
        prefs.edit().putBoolean(platformName + ".signedIn", true).commit();
    }
}
