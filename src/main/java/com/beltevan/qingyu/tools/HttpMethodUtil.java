/*
 * Wraps a few server calls and one dialog as static helpers. The ad fetch and the report both go
 * through MHandler with a DataCallBack. The image upload runs UploadImage on an AsyncTask and
 * parses the JSON reply with Gson. Results reach callers either as messages to a caller-supplied
 * Handler or as toasts. The report dialog collects a reason and passes it to method_Jubao.
 */
package com.beltevan.qingyu.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.ResultSate;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.Map;

public class HttpMethodUtil {
    private static final String TAG = "HttpMethodUtil";

    /**
     * 接口：广告
     */
    public static void method_getAd(final Activity mActivity,
                                    final Handler handler,
                                    final SharedPreferences base_share, int tag) {

        RequestParams params = new RequestParams();
        // The tag is sent as the type field and is also appended to the key string passed below,
        // so each type gets its own key; for example, tag 2 gives Index_ad_2.
        params.add("type", tag + "");

        MHandler advertismentTask = new MHandler(mActivity, "",
                params, true, base_share, "Index_ad" + "_" + tag, false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                // Only what 0 is forwarded: the same Message object is re-tagged to 18 before
                // sending, so the receiving handler must switch on 18, not 0. Other codes are
                // dropped, and nothing is sent when no handler was given.
                switch (message.what) {
                    case 0: {
                        if (handler != null) {
                            message.what = 18;
                            handler.sendMessage(message);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

        });
    }

    /**
     * 接口：上传图片
     */
    public static void method_updateImage(final Activity mActivity,
                                          final String methodurl,
                                          final Map<String, String> textparams,
                                          final Map<String, File> files,
                                          final Handler handler) {
        // The upload runs off the main thread in doInBackground, and onPostExecute then runs on
        // the main thread, where it shows toasts and messages the handler.
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            Dialog pgdDialog;
            // Set only in the background catch block and read in onPostExecute, so a thrown upload
            // can be told apart from an empty reply.
            boolean uploadFailed;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {

                // Starts empty and stays empty if the upload throws, in which case onPostExecute
                // shows the generic failure toast.
                String result = "";
                try {
                    // methodurl is appended to the fixed base address exactly as given, with no
                    // separator added.
                    String url = "http://server.example/" + methodurl;

                    UploadImage upload = new UploadImage();
                    result = upload.upload(url, textparams, files);
                    Logger.i(TAG, "result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                    uploadFailed = true;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (uploadFailed) {
                    new ToastView(mActivity).initToast(mActivity.getString(R.string.handlefail), Toast.LENGTH_SHORT);
                    return;
                }
                // Otherwise an empty or null result gives no toast and no message to the handler.
                if (result == null || result.equals(""))
                    return;
                Gson json = new Gson();
                // The reply must be JSON matching ResultInfo; a reply with no body or no status
                // stops here without any toast.
                ResultInfo resultInfo = json.fromJson(result, ResultInfo.class);
                if (resultInfo == null || resultInfo.getStatus() == null)
                    return;
                ResultSate state = resultInfo.getStatus();
                // Code 0 counts as success: every uploaded local file is deleted by its absolute
                // path and message 16 is sent to the handler. Any other code shows the server
                // message as a toast.
                if (state.getCode() == 0) {
                    for (Map.Entry<String, File> file : files.entrySet()) {
                        File imagfile = file.getValue();
                        String srcpath = imagfile.getAbsolutePath();
                        FileUtil.deleteLocalFile(srcpath);
                    }
                    handler.sendEmptyMessage(16);
                } else {
                    String infos = state.getMsg();
                    // A null, empty or literal "null" message falls back to the generic handlefail
                    // string.
                    if (infos == null || infos.equals("") || infos.equals("null"))
                        infos = mActivity.getString(R.string.handlefail);
                    new ToastView(mActivity).initToast(infos, Toast.LENGTH_SHORT);
                }
            }
        };
        // The string argument reaches doInBackground but is not read there.
        task.execute("");
    }



    /***
     * 举报
     */

    public static void showJubaoDialog(final Activity context,final String uid,final String topic_id) {
        final Dialog dlg = new Dialog(context, R.style.CustomDialog);
        Window layout = dlg.getWindow();
        layout.setContentView(R.layout.dialog_jiubao);
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // The dialog takes five sixths of the display width, and the division comes first in
        // integer arithmetic; a 1080-pixel display gives 1080 / 6 * 5 = 900.
        width = width / 6 * 5;
        lp.width = width;
        dlg.getWindow().setAttributes(lp);
        // Neither back nor an outside tap closes the dialog; only button1, or button2 with a
        // non-empty reason, dismisses it.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        final EditText edit_reason = (EditText) layout.findViewById(R.id.edit_reason);
        layout.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        layout.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reason is trimmed, so input of only spaces counts as empty and keeps the
                // dialog open with a prompt toast.
                String reasons = edit_reason.getText().toString().trim();
                if (reasons.equals("")) {
                    Toast.makeText(context, R.string.shenqingjubao_promt_empty,
                            Toast.LENGTH_SHORT).show();
                } else {
                    dlg.dismiss();
                    RequestParams params = new RequestParams();
                    params.add("uid", uid);
                    params.add("topic_id",topic_id );
                    params.add("content", reasons);

                    // The uid, topic id and reason are posted through method_Jubao after the
                    // dialog has closed.
                    method_Jubao(context, params);


                }

            }
        });
        dlg.show();
    }
    /**
     * 接口：举报
     */
    public static void method_Jubao(final Activity mActivity,
                                    final RequestParams params) {

        // Posts to the report endpoint; on what 0 the keyboard is hidden and a success toast is
        // shown, and other codes produce nothing here.
        MHandler reportRequest = new MHandler(mActivity, "api/uidreport/report",
                params, true, null, null, false, false, new MHandler.DataCallBack() {
            @Override
            public void returnMessage(Message message) {
                switch (message.what) {
                    case 0: {

                        SystemUtil.hiddenKeyBord(mActivity);
                        Toast.makeText(mActivity, "举报成功", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }
}
