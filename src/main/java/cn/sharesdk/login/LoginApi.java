/*
 * Runs a login through a ShareSDK platform and reports each outcome as a toast on the main thread.
 * login() checks the platform's stored authorization; if it is still valid, login() reuses the
 * stored user id, otherwise it asks the platform for the current user's profile, and the results
 * arrive in platformActionListener. The listener and login() turn outcomes into Messages for a
 * main-looper Handler, whose callback is handleMessage, and each successful login also posts the
 * user id on EventBus under the tag "authersuc". setPlatform must be called before login, or login
 * does nothing, and login must run before any message is handled because it sets the context that
 * handleMessage uses.
 */
package cn.sharesdk.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;
import cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException;

import com.beltevan.qingyu.R;

import java.util.HashMap;

import org.simple.eventbus.EventBus;

public class LoginApi implements Handler.Callback {
	private Context context;
	private OnLoginListener loginListener;
	private String platform;
	private static final int MSG_AUTH_CANCEL = 1;
	private static final int MSG_AUTH_ERROR = 2;
	private static final int MSG_AUTH_COMPLETE = 3;
	private static final int MSG_USERID_FOUND = 4;
	private Handler handler;
	public LoginApi() {
		// Bound to the main looper so that toasts raised from SDK callback threads are shown on
		// the UI thread, with this object as the callback.
		handler = new Handler(Looper.getMainLooper(), this);
	}

	/**
	 * Only events for the user-info action are forwarded; events for any other action are dropped,
	 * although onError still prints the stack trace.
	 */
	PlatformActionListener platformActionListener = new PlatformActionListener() {
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			if (action == Platform.ACTION_USER_INFOR) {
				Message msg = new Message();
				msg.what = MSG_AUTH_COMPLETE;
				msg.arg2 = action;
				msg.obj = new Object[] { plat.getName(), res };
				handler.sendMessage(msg);
				// Posted right after the message is queued, so "authersuc" subscribers can receive
				// the id before the toast appears.
				EventBus.getDefault().post(plat.getDb().getUserId(),
						"authersuc");
			}
		}

		public void onError(Platform plat, int action, Throwable t) {
			if (action == Platform.ACTION_USER_INFOR) {
				Message msg = new Message();
				msg.what = MSG_AUTH_ERROR;
				msg.arg2 = action;
				// The throwable travels as obj so that handleMessage can pick the toast text by
				// its type.
				msg.obj = t;
				handler.sendMessage(msg);
			}
			t.printStackTrace();
		}

		public void onCancel(Platform plat, int action) {
			if (action == Platform.ACTION_USER_INFOR) {
				Message msg = new Message();
				msg.what = MSG_AUTH_CANCEL;
				msg.arg2 = action;
				msg.obj = plat;
				handler.sendMessage(msg);
			}
		}
	};

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setOnLoginListener(OnLoginListener login) {
		this.loginListener = login;
	}

	public void login(Context context) {
		// The application context is kept rather than the caller's, and handleMessage relies on it
		// for toasts and string resources.
		this.context = context.getApplicationContext();

		if (this.platform != null) {
			ShareSDK.initSDK(context);
			Platform plat = ShareSDK.getPlatform(this.platform);
			if (plat != null) {
				// With valid authorization no request is made; the toast and the event happen only
				// when the stored id is non-empty, so an empty id produces no feedback at all.
				if (plat.isAuthValid()) {
					String userId = plat.getDb().getUserId();
					plat.getDb().getUserName();
					if (!TextUtils.isEmpty(userId)) {
						handler.sendEmptyMessage(MSG_USERID_FOUND);
						EventBus.getDefault().post(plat.getDb().getUserId(),
								"authersuc");
					}
				} else {
					plat.SSOSetting(false);
					plat.setPlatformActionListener(platformActionListener);
					// Requests the user's profile; completion, error or cancel comes back through
					// the listener set just above.
					plat.showUser(null);
				}
			}
		}
	}

	/**
	 * Returns false for every message, so the Handler treats each one as not consumed.
	 */
	public boolean handleMessage(Message msg) {
		String text;
		switch (msg.what) {
		case MSG_AUTH_CANCEL: {
			text = "canceled";
			Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_AUTH_ERROR: {
			// An error message with a null obj shows no toast.
			if (msg.obj != null) {
				if (msg.obj instanceof WechatClientNotExistException) {
					text = this.context.getResources().getString(
							R.string.wechat_client_inavailable);
				} else if (msg.obj instanceof WechatTimelineNotSupportedException) {
					text = this.context.getResources().getString(
							R.string.wechat_client_inavailable);
				} else if (msg.obj instanceof Throwable
						&& msg.obj.toString() != null
						&& msg.obj.toString().contains(
								"prevent duplicate publication")) {
					text = this.context.getResources().getString(
							R.string.prevent_duplicate);
				} else {
					text = this.context.getResources().getString(
							R.string.share_failed);
				}
				Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case MSG_AUTH_COMPLETE: {
			text = this.context.getString(R.string.auth_complete);
			Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		case MSG_USERID_FOUND: {
			text = this.context.getString(R.string.userid_found);
			Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
		}
			break;
		}
		return false;
	}

}
