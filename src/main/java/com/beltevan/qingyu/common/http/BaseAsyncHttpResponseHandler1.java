/*
 * Runs the same request flow as the ProgressDialogFragment handler but waits through a
 * CustomProgressDialog count, which is on by default. onStart adds to the dialog's loading count
 * with a fixed loading string and onFinish subtracts from it, so each request balances its own
 * addition. On HTTP 200 the body is parsed into a ResultInfo and delivered to the Callback
 * according to isReturnAllData. Every failure ends in a centered error toast, and the callback is
 * never asked about failures.
 */
package com.beltevan.qingyu.common.http;

import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.dialog.CustomProgressDialog;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.DataUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class BaseAsyncHttpResponseHandler1 extends AsyncHttpResponseHandler {
    //是否在list顶部添加数据
    private boolean ifTopAdd = false;
    //是否在list底部添加数据
    private boolean ifBottomAdd = false;
    //是否显示等待dialog
    private boolean isShowProgressDialog = true;
    //是否返回全部数据 true返回全部数据 false返回data
    private boolean isReturnAllData = false;
    private Callback callback;
    /**
     * Must be set before a request starts while isShowProgressDialog is true, because onStart and
     * onFinish call it without a null check.
     */
    private CustomProgressDialog customProgressDialog;

    public BaseAsyncHttpResponseHandler1() {
        super();
    }

    public BaseAsyncHttpResponseHandler1(Looper looper) {
        super(looper);
    }

    public boolean ifTopAdd() {
        return ifTopAdd;
    }

    public void setTopAdd(boolean ifTopAdd) {
        this.ifTopAdd = ifTopAdd;
    }

    public boolean ifBottomAdd() {
        return ifBottomAdd;
    }

    public void setBottomAdd(boolean ifBottomAdd) {
        this.ifBottomAdd = ifBottomAdd;
    }

    public boolean isShowProgressDialog() {
        return isShowProgressDialog;
    }

    /**
     * Change this only before sending; setting it to false between onStart and onFinish would skip
     * the subtraction and leave the count raised.
     */
    public void setShowProgressDialog(boolean showProgressDialog) {
        this.isShowProgressDialog = showProgressDialog;
    }

    public boolean isReturnAllData() {
        return isReturnAllData;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.isReturnAllData = returnAllData;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public CustomProgressDialog getCustomProgressDialog() {
        return customProgressDialog;
    }

    public void setCustomProgressDialog(CustomProgressDialog customProgressDialog) {
        this.customProgressDialog = customProgressDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.getInstance().logUtil.d("onStart");
        if (isShowProgressDialog) {
            // Adds one to the dialog's loading count with the shared loading text resource.
            customProgressDialog.iLoadingTypeCount_Add(R.string.app_dialog_progress_loading);
        }
    }

    @Override
    public void onFinish() {
        if (isShowProgressDialog) {
            customProgressDialog.iLoadingTypeCount_subtract();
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
            if (isReturnAllData) {
                if (callback != null) {
                    // The parsed object is passed without a null check, and a true return simply
                    // ends the method.
                    boolean result = callback.onCallbackSuccess(resultInfo);
                    if (result) {
                        return;
                    }
                }
            } else {
                if (callback != null) {
                    // Only non-null data reaches the callback, as its toString text, and the
                    // return value is ignored.
                    if (resultInfo != null && resultInfo.getData() != null) {
                        callback.onCallbackSuccess(resultInfo.getData().toString());
                    }
                }
            }
        } else {
            // Non-200 success codes are only logged.
            MainApplication.getInstance().logUtil.d("arg0!=200");
        }
    }

    @Override
    public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
        MainApplication.getInstance().logUtil.d(this.getClass().getName() + ".onFailure()");
        MainApplication.getInstance().logUtil.d("arg0:" + arg0);
        MainApplication.getInstance().logUtil.d("arg1:" + arg1);
        MainApplication.getInstance().logUtil.d("Throwable1:" + arg3.toString());
        // Shown on every failure, with no callback hook before it.
        Toast toast = Toast.makeText(MainApplication.getInstance().getApplicationContext(), MainApplication.getInstance().getString(R.string.app_connectServerDataException), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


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

        /**
         * Takes no arguments; the handler above never invokes it.
         */
        boolean onCallbackFailure();
    }

    /**
     * No-op base returning false everywhere; as an inner class it is created through a handler
     * instance, as in handler.new Callback() { ... }.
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
        public boolean onCallbackFailure() {
            return false;
        }
    }
}
