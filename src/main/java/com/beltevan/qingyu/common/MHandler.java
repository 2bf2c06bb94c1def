package com.beltevan.qingyu.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * One request to FinalVarible.URL + path, made by the constructor. The outcome reaches the
 * DataCallBack as a Message on the main thread: what 0 with the reply's data text under "data"
 * in getData(); what 1 when the server answered an error code (arg1 = code, "msg" = its text);
 * what -1 when the server could not be reached.
 */
public class MHandler extends Handler {
	private static final AsyncHttpClient client = new AsyncHttpClient();

	private final DataCallBack dataCallBack;

	/**
	 * @param showLoading   show a loading dialog until the reply comes
	 * @param cacheShare    with cacheKey, where the data of a successful reply is kept (may be null)
	 * @param showNetError  toast when the server can't be reached
	 * @param unused        false from every caller; the request is always a form POST
	 */
	public MHandler(Activity activity, String path, RequestParams params, boolean showLoading,
			final SharedPreferences cacheShare, final String cacheKey, final boolean showNetError, boolean unused,
			DataCallBack dataCallBack) {
		super(Looper.getMainLooper());
		this.dataCallBack = dataCallBack;
		final Dialog loading = showLoading ? DialogUtil.loadingDialog(activity, null, true) : null;

		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				// getResultInfo already toasts an error code and handles an expired session.
				ResultInfo resultInfo = DataUtil.getInstance().getResultInfo(body);
				Message message = MHandler.this.obtainMessage();
				Bundle bundle = new Bundle();
				if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
					String data = resultInfo.getData() == null ? null : resultInfo.getData().toString();
					message.what = 0;
					bundle.putString("data", data);
					if (cacheShare != null && cacheKey != null && data != null) {
						SharedUtil.commitInfo(cacheShare, cacheKey, data);
					}
				} else {
					message.what = 1;
					if (resultInfo != null && resultInfo.getStatus() != null) {
						message.arg1 = resultInfo.getStatus().getCode();
						bundle.putString("msg", resultInfo.getStatus().getMsg());
					}
				}
				message.setData(bundle);
				MHandler.this.sendMessage(message);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				MainApplication.getInstance().logUtil.e("MHandler: " + error);
				if (showNetError) {
					Toast.makeText(MainApplication.getInstance(), R.string.app_connectServerDataException,
							Toast.LENGTH_SHORT).show();
				}
				MHandler.this.sendMessage(MHandler.this.obtainMessage(-1));
			}

			@Override
			public void onFinish() {
				if (loading != null && loading.isShowing()) {
					loading.dismiss();
				}
			}
		};

		client.post(FinalVarible.URL + path, params, responseHandler);
	}

	@Override
	public void handleMessage(Message msg) {
		if (dataCallBack != null) {
			dataCallBack.returnMessage(msg);
		}
	}

	public interface DataCallBack {
		void returnMessage(Message message);
	}
}
