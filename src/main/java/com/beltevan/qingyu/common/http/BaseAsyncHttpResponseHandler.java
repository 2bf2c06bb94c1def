/*
 * Wraps the async HTTP handler so that each request shows and hides a progress entry and passes
 * the parsed server result to an optional Callback. The library calls onStart first, then
 * onSuccess or onFailure, then onFinish. The entry added under msg in onStart is removed under the
 * same msg in onFinish, so msg should stay unchanged while a request runs. On HTTP 200 the body is
 * parsed once into a ResultInfo, and ifReturnAllData decides whether the whole object or only its
 * data text is delivered. On failure the callback may take the error; otherwise a centered toast
 * is shown.
 */
package com.beltevan.qingyu.common.http;

import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class BaseAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    //是否在list顶部添加数据
    public boolean ifTopAdd = false;
    //是否在list底部添加数据
    public boolean ifBottomAdd = false;
    //是否返回全部数据 true返回全部数据 false返回data
    private boolean ifReturnAllData = false;
    /**
     * Optional; when null, success results go nowhere and every failure ends in the toast.
     */
    private Callback callback;
    private ProgressDialogFragment progressDialogFragment;
    /**
     * Key passed to both addProgress and removeProgress, which must match for the entry to be
     * removed.
     */
    private String msg;

    public BaseAsyncHttpResponseHandler() {
        super();
    }

    public BaseAsyncHttpResponseHandler(Looper looper) {
        super(looper);
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isIfTopAdd() {
        return ifTopAdd;
    }

    public void setIfTopAdd(boolean ifTopAdd) {
        this.ifTopAdd = ifTopAdd;
    }

    /**
     * Boxed overload for callers holding a Boolean; unboxing makes a null argument throw
     * NullPointerException.
     */
    public void setIfTopAdd(Boolean ifTopAdd) {
        this.ifTopAdd = ifTopAdd;
    }

    public boolean isIfBottomAdd() {
        return ifBottomAdd;
    }

    public void setIfBottomAdd(boolean ifBottomAdd) {
        this.ifBottomAdd = ifBottomAdd;
    }

    public void setIfBottomAdd(Boolean ifBottomAdd) {
        this.ifBottomAdd = ifBottomAdd;
    }

    public boolean isIfReturnAllData() {
        return ifReturnAllData;
    }

    public void setIfReturnAllData(boolean ifReturnAllData) {
        this.ifReturnAllData = ifReturnAllData;
    }

    public void setIfReturnAllData(Boolean ifReturnAllData) {
        this.ifReturnAllData = ifReturnAllData;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public ProgressDialogFragment getProgressDialogFragment() {
        return progressDialogFragment;
    }

    public void setProgressDialogFragment(ProgressDialogFragment progressDialogFragment) {
        this.progressDialogFragment = progressDialogFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.getInstance().logUtil.d("onStart");
        if (progressDialogFragment != null) {
            progressDialogFragment.addProgress(msg);
        }
    }

    @Override
    public void onFinish() {
        if (progressDialogFragment != null) {
            progressDialogFragment.removeProgress(msg);
        }
        super.onFinish();
    }

    @Override
    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
        MainApplication.getInstance().logUtil.d(this.getClass().getName() + ".onSuccess()");
        if (arg0 == 200) {
            MainApplication.getInstance().logUtil.d("arg0==200");
            // Decodes the body with the platform default charset.
            String strResult = new String(arg2);
            ResultInfo resultInfo = DataUtil.getInstance().getResultInfo(strResult);
            if (ifReturnAllData) {
                if (callback != null) {
                    // A true return ends handling here; a false one also reaches the end of the
                    // method, because nothing follows this branch.
                    boolean result = callback.onCallbackSuccess(resultInfo);
                    if (result) {
                        return;
                    }
                }
            } else {
                if (callback != null) {
                    // Without a result or its data the callback is not called at all; otherwise it
                    // receives the toString text of the data object, and its return value is
                    // ignored.
                    if (resultInfo != null && resultInfo.getData() != null) {
                        callback.onCallbackSuccess(resultInfo.getData().toString());
                    }
                }
            }
        } else {
            // Non-200 success codes are only logged; the callback hears nothing.
            MainApplication.getInstance().logUtil.d("arg0!=200");
        }
    }

    @Override
    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
        MainApplication.getInstance().logUtil.d(this.getClass().getName() + ".onFailure()");
        MainApplication.getInstance().logUtil.d("arg0:" + arg0);
        MainApplication.getInstance().logUtil.d("arg1:" + arg1);
        MainApplication.getInstance().logUtil.d("Throwable1:" + arg3.toString());
        if (callback != null) {
            // Returning true suppresses the generic error toast below.
            boolean result = callback.onCallbackFailure(arg0, arg1, arg2, arg3);
            if (result) {
                return;
            }
        }
        Toast toast = Toast.makeText(MainApplication.getInstance().getApplicationContext(), MainApplication.getInstance().getString(R.string.app_connectServerDataException), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    /**
     * Each method returns whether the callback fully handled the result; the handler only reads
     * that flag for the ResultInfo form and the failure form.
     */
    public interface OnCallback {
        /**
         * 返回结果集回调方法
         *
         * @return true 调用方不需要在自己执行返回数据处理
         * false 调用方还要执行返回数据处理
         */
        boolean onCallbackSuccess();

        boolean onCallbackSuccess(String data);

        boolean onCallbackSuccess(ResultInfo resultInfo);

        boolean onCallbackFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3);
    }

    /**
     * No-op base whose methods all return false, so subclasses override only what they need; being
     * an inner class, it is created through a handler instance, as in handler.new Callback() { ...
     * }.
     */
    public class Callback implements OnCallback {

        @Override
        public boolean onCallbackSuccess() {
            return false;
        }

        @Override
        public boolean onCallbackSuccess(String data) {
            return false;
        }

        @Override
        public boolean onCallbackSuccess(ResultInfo resultInfo) {
            return false;
        }

        @Override
        public boolean onCallbackFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
            return false;
        }
    }
}
