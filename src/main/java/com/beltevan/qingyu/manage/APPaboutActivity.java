/*
 * Shows the about screen: the installed version name, rows that open other screens, and an update
 * check against the server. onCreate finds the views, fills in the local version, then requests
 * the latest version. The response handler parses the JSON into an AppVersion, and compareInfo
 * compares it part by part with the local version name. When the server's version is newer,
 * compareInfo posts UPDATE_APK to the main-thread handler, which records hasnew and version, shows
 * the download dialog and changes the status label. The version row's click reads those two fields
 * and either offers to open the download address or says the app is current.
 */
package com.beltevan.qingyu.manage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AppVersion;
import com.beltevan.qingyu.service.AppUpdateService;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

/**
 * hasnew and the version field are written only inside RootHandler and are read by onClick and
 * showUpdateDialog.
 */
public class APPaboutActivity extends BaseFinalActivity implements View.OnClickListener {
    public static final String UID = "uid";
    private TitelCustom titelCustom;
    private TextView text_isnewversion, version_number;
    private ViewGroup tbr_qpf;
    private ViewGroup tbr_hyy;
    private ViewGroup tbr_bbgx;
    private ViewGroup tbr_yhxy;
    private ViewGroup tbr_bzyfk;
    
    private RootHandler handler;
    
    /**
     * Starts false, so until a newer version is reported the version row shows the "latest
     * version" dialog.
     */
    private boolean hasnew = false;
    private AppVersion version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);
        if (handler == null)
            handler = new RootHandler();
        // initUI must run first because updateUI and the later response both write to views it
        // looks up; the request goes out last.
        initUI();
        updateUI();
        getData_action_appversion();
    }

    /**
     * 访问服务器，获取版本信息
     */
    private void getData_action_appversion() {
        RequestParams params = new RequestParams();
        // Only the user's ucode is sent; the version to compare against comes back in the response
        // body.
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        APIUtil.request(this, 2, "api/action/appversion", params,
                Action_appversion_HttpResponseHandler.class);
    }

    /**
     * 版本信息响应成功处理
     */
    public class Action_appversion_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        public Action_appversion_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            // This handler overrides the String form of onCallbackSuccess and does not call
            // setIfReturnAllData, so it parses the raw body with Gson itself.
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {

                    mainApplication.logUtil.d("data:" + data);
                    try {
                        AppVersion appAndAd;
                        // Any error while parsing or comparing is caught and printed, and the
                        // screen keeps its current state. This includes a version part that
                        // Integer.parseInt rejects inside compareInfo.
                        appAndAd = new Gson().fromJson(data, AppVersion.class);
                        if (appAndAd != null) {
                            compareInfo(appAndAd);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }

    @SuppressLint("HandlerLeak")
    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 1;
        public static final int UPDATE_UI_IMG_PHOTO = 2;
        public static final int UPDATE_APK = 4;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_APK:
                    hasnew = true;
                    // version is stored before showUpdateDialog runs because that dialog's confirm
                    // branch reads version.getNumber() for the file name.
                    version = (AppVersion) msg.obj;
                    showUpdateDialog(version.getS_addr());
                    text_isnewversion.setText(R.string.found_last_version);
                    break;

                // Code 24 records the version and updates the label without opening the dialog,
                // and code 16 clears hasnew. Within this class only UPDATE_APK is ever sent, from
                // compareInfo.
                case 24:
                    hasnew = true;
                    version = (AppVersion) msg.obj;
                    text_isnewversion.setText(R.string.found_last_version);
                    break;
                case 16:
                    hasnew = false;
                    text_isnewversion.setText(R.string.latest_version);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_title_left:
                finish();
                break;
            case R.id.tbr_qpf:
                mainApplication.startActivity(APPaboutActivity.this, QuPFActivity.class, -1, false, null);
                break;
            case R.id.tbr_hyy:
                mainApplication.startActivity(APPaboutActivity.this, HYYActivity.class, -1, false, null);
                break;
            case R.id.tbr_bbgx:
                // The update dialog appears only when hasnew is set and a version is held. When
                // hasnew is false, a single-button dialog says the app is already current.
                if (hasnew) {
                    if (version != null) {
                        new DialogUtil(APPaboutActivity.this).commonDialog2(2, getString(R.string.prompt),
                                getString(R.string.cancel), getString(R.string.update_now), null,
                                getString(R.string.found_last_version), new DialogUtil.DialogCallBack() {
                                    @Override
                                    public void resulthandlerI(int button) {
                                        switch (button) {
                                            // Only button 2 acts: it opens the server's download
                                            // address with ACTION_VIEW so another app handles it.
                                            case 2:
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                Uri content_url = Uri.parse(version.getS_addr());
                                                intent.setData(content_url);
                                                startActivity(intent);
                                                break;
                                        }
                                    }
                                });
                    }
                } else {
                    new DialogUtil(APPaboutActivity.this).commonDialog2(1, getString(R.string.prompt), null,
                            getString(R.string.sure), null, getString(R.string.latest_version), null);
                }
                break;
            case R.id.tbr_bzyfk:
                mainApplication.startActivity(APPaboutActivity.this, FeedBackActivity.class, -1, false, null);
                break;
        }
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        this.titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        this.tbr_qpf = (ViewGroup) findViewById(R.id.tbr_qpf);
        tbr_qpf.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_qpf.setOnClickListener(this);

        this.tbr_hyy = (ViewGroup) findViewById(R.id.tbr_hyy);
        tbr_hyy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hyy.setOnClickListener(this);

        this.tbr_bbgx = (ViewGroup) findViewById(R.id.tbr_bbgx);
        tbr_bbgx.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_bbgx.setOnClickListener(this);

        this.tbr_yhxy = (ViewGroup) findViewById(R.id.tbr_yhxy);
        tbr_yhxy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_yhxy.setOnClickListener(this);

        this.tbr_bzyfk = (ViewGroup) findViewById(R.id.tbr_bzyfk);
        tbr_bzyfk.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_bzyfk.setOnClickListener(this);

        text_isnewversion = (TextView) findViewById(R.id.text_isnewversion);
        version_number = (TextView) findViewById(R.id.version_number);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void updateUI() {
        // Shows the installed version name, with null shown as an empty string.
        String versionCode = SystemUtil.getVersionName(this);
        version_number.setText(StringUtil.nullToEmpty(versionCode));
    }

    /**
     * 数据对比
     */
    private void compareInfo(AppVersion version) {
        // Both versions are trimmed, and a null server number becomes an empty string. Identical
        // strings skip the comparison, and no update is reported.
        String local_appversion = SystemUtil.getVersionName(this).trim();
        String receive_appversion = StringUtil.nullToEmpty(version.getNumber()).trim();
        boolean isupdate = false;
        if (!local_appversion.equals(receive_appversion)) {
            // Splitting on runs of non-alphanumeric characters turns "1.2.3" into 1, 2, 3. The
            // loop walks the server's parts, and the first unequal pair decides the result.
            String localNum[] = local_appversion.split("[^a-zA-Z0-9]+");
            String recevieNum[] = receive_appversion.split("[^a-zA-Z0-9]+");
            for (int i = 0; i < recevieNum.length; i++) {
                // a missing local part counts as 0
                int local_num = i < localNum.length ? Integer.parseInt((localNum[i].trim())) : 0;
                int rece_num = Integer.parseInt((recevieNum[i].trim()));
                if (rece_num > local_num) {
                    isupdate = true;
                    break;
                } else if (rece_num < local_num) {
                    isupdate = false;
                    break;
                }
            }
        }
        if (isupdate) {
            // The result is posted to the handler instead of touching views here; the AppVersion
            // travels in msg.obj.
            Message msg = new Message();
            msg.what = RootHandler.UPDATE_APK;
            msg.obj = version;
            handler.sendMessage(msg);
        }
    }

    /**
     * 有新版本更新
     */
    private void showUpdateDialog(String url) {
        // Only button 2 acts. It starts AppUpdateService with the download URL and a file name
        // built from the version number; for example, 2.1.0 gives QingYu_2.1.0.apk.
        new DialogUtil(this).commonDialog2(2, "", getString(R.string.cancel), getString(R.string.sure), "",
                getString(R.string.get_newVersion), new DialogUtil.DialogCallBack() {
                    @Override
                    public void resulthandlerI(int button) {
                        switch (button) {

                            case 2:
                                // 点击了确定:下载新版本
                                Intent intent = new Intent(APPaboutActivity.this, AppUpdateService.class);
                                intent.putExtra("url", url);
                                intent.putExtra("fileName", "QingYu_" + version.getNumber() + ".apk");
                                startService(intent);


                                break;
                        }
                    }
                });

    }

}
