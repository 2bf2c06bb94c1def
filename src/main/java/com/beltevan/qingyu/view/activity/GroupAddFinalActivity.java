/*
 * Runs a screen that creates a chat group from a photo, a name, an optional introduction and an
 * address found by a one-time location fix. A picked photo is decoded, saved as a JPEG in the
 * cache and uploaded. The upload callback stores the server's Img in img and posts
 * FILE_UPLOADIMAG_SUCCESS so the handler shows the local copy. The location callback writes
 * coordinates into mainApplication.addressInfo and fills the address. Submitting needs img and
 * sends the group form. Its callback posts GROUP_ADD_SUCCESS, and the handler finishes with
 * RESULT_OK and the new Group.
 */
package com.beltevan.qingyu.view.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * As the click listener it serves the four rows and both title buttons, and as the location
 * listener it gets the single fix requested in init_gd.
 */
public class GroupAddFinalActivity extends BaseFinalActivity implements View.OnClickListener,
        AMapLocationListener {

    public static final String MERCHANTS_ID = "merchantsid";

    public static final int requestCode = 13;

    /**
     * Fields marked with ViewInject are bound from the layout by id when the content view is set,
     * so they are usable from initUI onwards.
     */
    @ViewInject(id = R.id.img_photo)
    private ImageView img_photo;
    @ViewInject(id = R.id.tv_groupName)
    private TextView tv_groupName;
    @ViewInject(id = R.id.tv_presentation)
    private TextView tv_presentation;
    @ViewInject(id = R.id.tv_address)
    private TextView tv_address;

    /**
     * The click attribute names the method that receives taps on these rows, so all four rows go
     * through the same switch in onClick.
     */
    @ViewInject(click = "onClick", id = R.id.tbr_photo)
    private ViewGroup tbr_photo;
    @ViewInject(click = "onClick", id = R.id.tbr_groupName)
    private ViewGroup tbr_groupName;
    @ViewInject(click = "onClick", id = R.id.tbr_presentation)
    private ViewGroup tbr_presentation;
    @ViewInject(click = "onClick", id = R.id.tbr_address)
    private ViewGroup tbr_address;

    /**
     * Keeps -1 when the launching intent has no "uid" extra.
     */
    private long merchantsid = -1;

    private TitelCustom titelCustom;
    /**
     * Created in onCreate on the main thread, so messages posted from the HTTP callbacks run their
     * UI work on that thread.
     */
    private CommentAddActivityHandler handler;
    /**
     * One dialog instance serves both the name and the introduction rows; each tap resets its
     * title and callback before showing it.
     */
    private EditTextDialogFragment editTextDialogFragment;
    /**
     * Stays null until a photo upload succeeds; submit is refused while it is null, and it
     * supplies both the server image name and the local path.
     */
    private Img img;

    /**
     * Set to null by stopLocation, which makes a second stop a no-op.
     */
    private LocationManagerProxy mLocationManagerProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_add);

        if (handler == null) {
            handler = new CommentAddActivityHandler();
        }

        if (getIntent() != null) {
            merchantsid = getIntent().getLongExtra("uid", -1);
        }

        // Must follow setContentView, because it reads the injected row fields and calls
        // findViewById.
        initUI();

        init_gd();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the location listener before the activity is torn down, so no fix is
        // delivered to a destroyed screen.
        stopLocation();
        super.onDestroy();
    }

    /**
     * 根据控件的ID获取对应的控件实例
     */
    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());

        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);

        // Left title button cancels and right title button submits, both dispatched by id in
        // onClick.
        titelCustom.tv_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);

        // Each row gets its own listener instance for pressed feedback, in addition to the click
        // binding from the annotation.
        tbr_photo.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_groupName.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_presentation.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_address.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        editTextDialogFragment = new EditTextDialogFragment();
    }

    // 初始化高德
    private void init_gd() {
        mainApplication.logUtil.d("init_gd");
        // With the -1 interval below, this asks for a single fix, so the callback normally runs at
        // most once per screen.
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);

        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用removeUpdates()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用destroy()方法
        // 其中如果间隔时间为-1，则定位只定一次,
        // 在单次定位情况下，定位无论成功与否，都无需调用removeUpdates()方法移除请求，定位sdk内部会移除
        mLocationManagerProxy.requestLocationData(
                "lbs", -1, 50, this);

        // GPS is switched off, so the fix comes from the network provider named "lbs" in the
        // request above.
        mLocationManagerProxy.setGpsEnable(false);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        mainApplication.logUtil.d("onLocationChanged");
        mainApplication.logUtil.d("aMapLocation：" + aMapLocation);
        // The null check comes before reading the exception, since a null location can be
        // delivered.
        if (aMapLocation != null)
            mainApplication.logUtil.d("aMapLocation.getAMapException().getErrorCode()："
                    + aMapLocation.getAMapException().getErrorCode());
        // Only an error code of 0 counts as a usable fix; otherwise neither addressInfo nor the
        // address text changes, and submit later sends whatever coordinates addressInfo already
        // held.
        if (aMapLocation != null
                && aMapLocation.getAMapException().getErrorCode() == 0) {

            // addressInfo lives on the application object and is shared state; submit reads its
            // longitude and latitude from here rather than from this callback.
            mainApplication.addressInfo.setLongitude(aMapLocation.getLongitude());
            mainApplication.addressInfo.setLatitude(aMapLocation.getLatitude());

            mainApplication.addressInfo.setProvincename(aMapLocation
                    .getProvince()); // 获取省份
            mainApplication.addressInfo.setCityname(aMapLocation.getCity()); // 获取城市
            mainApplication.addressInfo.setDistrictname(aMapLocation
                    .getDistrict()); // 获取区域

            mainApplication.logUtil.d("longitude:"
                    + mainApplication.addressInfo.getLongitude());
            mainApplication.logUtil.d("latitude:"
                    + mainApplication.addressInfo.getLatitude());

            String desc = "";
            // The SDK's extras bundle may carry a human-readable "desc", which is preferred over
            // the structured address.
            Bundle locBundle = aMapLocation.getExtras();
            if (locBundle != null) {
                desc = locBundle.getString("desc");
            }

            mainApplication.logUtil.d("desc:" + desc);

            String address = aMapLocation.getAddress();
            mainApplication.logUtil.d("address:" + address);

            if (desc != null && !"".equals(desc)) {
                tv_address.setText(desc);
            } else {
                if (address != null && !"".equals(address)) {
                    tv_address.setText(address);
                } else {
                    tv_address.setText(mainApplication.addressInfo.getLongitude()
                            + "."
                            + mainApplication.addressInfo.getLatitude());
                }
            }

        }
    }

    /**
     * Removes the listener and then releases the proxy through the SDK's own destory method;
     * onDestroy is the only caller here.
     */
    private void stopLocation() {
        // 停止定位
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destory();
        }
        mLocationManagerProxy = null;
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Handler:跳转动作
     */
    private class CommentAddActivityHandler extends Handler {
        /**
         * GROUP_ADD_SUCCESS carries the created Group in obj, or null when the server data was
         * missing or unparsable. FILE_UPLOADIMAG_SUCCESS carries nothing, because img was already
         * set by the upload callback.
         */
        public static final int GROUP_ADD_SUCCESS = 1;
        public static final int FILE_UPLOADIMAG_SUCCESS = 2;
        public static final int UPDATE_LISTVIEW = 3;
        public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4;

        @Override
        public void handleMessage(android.os.Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case GROUP_ADD_SUCCESS:

                    // Reuses the launching intent, so the caller gets its own extras back along
                    // with the Group stored under the class name.
                    Intent intent = getIntent();
                    if (intent == null) {
                        intent = new Intent();
                    }
                    intent.putExtra(Group.class.getName(), (Group) msg.obj);

                    // Finishing with RESULT_OK happens even when obj is null, in which case the
                    // Group extra is null.
                    mainApplication.finishActivity(GroupAddFinalActivity.this, RESULT_OK, -1, intent);

                    break;
                // Shows the compressed file whose path the upload callback attached to img, not
                // the server copy.
                case FILE_UPLOADIMAG_SUCCESS:
                    // 加载本地图片
                    LoadLocalImageUtil.getInstance().displayFromSDCard(
                            img.getPath_sd(), img_photo);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code 10 is handled. If data is null, as on cancel, nothing
        // happens and no progress is shown.
        switch (requestCode) {
            case 10:// 相册选取的图片
                ContentResolver cr = this.getContentResolver();
                Bitmap bitmap = null;
                String filename_last = null;
                if (data != null) {
                    // This progress entry is removed by the upload handler's onFinish, or directly
                    // on the decode and save failure paths below.
                    progressDialogFragment.addProgress(getString(R.string.app_handle_img));

                    Uri mImageCaptureUri;
                    // A returned URI means a gallery pick. Without one, the picker's string extras
                    // name a file to decode instead.
                    if (data.getData() != null) {// 直接相册选择
                        mImageCaptureUri = data.getData();
                        bitmap = BitmapUtil.getBitmap(this, cr,
                                mImageCaptureUri);
                    } else {
                        // The generic external images URI stands in for the source here; it is
                        // passed to getBitmap_portrait and later to getFilePath.
                        mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        filename_last = data.getStringExtra("filename");
                        String filename_temporary = data
                                .getStringExtra("filename_temporary");

                        try {
                            // An empty or missing temporary name falls back to the file named by
                            // "filename" under the app's pic folder on external storage.
                            if (filename_temporary == null || "".equals(filename_temporary)) {
                                bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
                            } else {
                                mainApplication.logUtil.d("filename_last：" + filename_temporary);
                                bitmap = BitmapUtil
                                        .decodeFileUpright(filename_temporary, 800);
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                            break;
                        }
                        bitmap = BitmapUtil.getBitmap_portrait(cr,
                                mImageCaptureUri, bitmap);
                    }
                    mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                    mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                    mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());

                    // The compressed copy goes into the app's private cache, so the upload reads a
                    // file this activity wrote itself.
                    String newFolderPath = getCacheDir().getPath()
                            + "/imgCache";

                    String fileName;
                    if (mImageCaptureUri == null && filename_last != null) {
                        fileName = filename_last;
                    } else {
                        String img_path = BitmapUtil.getFilePath(this,
                                mImageCaptureUri);
                        mainApplication.logUtil.d("img_path:" + img_path);
                        fileName = img_path.substring(
                                img_path.lastIndexOf("/") + 1,
                                img_path.length());
                    }
                    // Whichever branch ran above, the saved name always ends up as img_ followed
                    // by the current millis and .jpg.
                    fileName = "img_"
                            + System.currentTimeMillis()
                            + ".jpg";
                    mainApplication.logUtil.d("fileName:" + fileName);
                    File newFile = BitmapUtil.save_BitmapToFile(bitmap,
                            newFolderPath, fileName);
                    // Only a file with non-empty content is uploaded; the progress stays shown
                    // until the upload's onFinish.
                    if (newFile != null && newFile.length() > 0) {
                        mainApplication.logUtil.d("压缩成功");
                        getData_file_uploadImag(newFile, bitmap,
                                newFile.getAbsolutePath());
                    } else {
                        mainApplication.logUtil.d("压缩失败");
                        progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setting a result means the caller receives a cancelled result.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tbr_photo:// 点击图像

                // In developer mode, StrictMode's expected activity count is raised by reflection
                // for the picker class before it starts; any failure is only logged.
                if (MainApplication.Config.DEVELOPER_MODE) {
                    try {
                        java.lang.reflect.Method m = StrictMode.class
                                .getMethod(
                                        "incrementExpectedActivityCount",
                                        Class.class);
                        m.invoke(null, SelectPicPopupWindow.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }

                Intent intent = new Intent(this, SelectPicPopupWindow.class);

                // onActivityResult reads a "filename" extra of the same key from the returned data
                // on its non-URI path.
                String filename_last = "img_"
                        + System.currentTimeMillis() + ".jpg";
                intent.putExtra("filename", filename_last);

                // Request code 10 is the one case onActivityResult handles.
                startActivityForResult(intent, 10);

                break;

            case R.id.tv_title_left:
                finish();
                break;
            case R.id.tv_title_right:// 提交数据
                // The photo must be uploaded first. After that, the request is sent only when
                // checkIsNull returns false for both name and address; the introduction may be
                // empty.
                if (img == null) {
                    new ToastView(GroupAddFinalActivity.this).initToast(
                            getString(R.string.app_headIsNull),
                            Toast.LENGTH_SHORT);
                } else if (!Validator.checkIsNull(this, tv_groupName,
                        getString(R.string.group_name))
                        && !Validator.checkIsNull(this, tv_address,
                        getString(R.string.group_address))) {
                    // Coordinates come from the shared addressInfo, not from the address text,
                    // which the user cannot edit through any row here.
                    getData_chatgroup_add(
                            tv_groupName.getText().toString().trim(), img.getImagename(), tv_presentation
                                    .getText().toString().trim(),
                            tv_address.getText().toString().trim(),
                            mainApplication.addressInfo.getLongitude(),
                            mainApplication.addressInfo.getLatitude()
                    );
                }
                break;
            case R.id.tbr_groupName:// 群名
                // The isVisible check keeps a second tap from showing the same fragment twice.
                if (editTextDialogFragment != null
                        && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.group_name);
                    editTextDialogFragment
                            .setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View view, EditText editText) {
                                    // Copies the dialog's text into the row; the group name is
                                    // trimmed only when submitted.
                                    tv_groupName.setText(editText.getText());
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View view) {
                                    return false;
                                }
                            });

                    editTextDialogFragment.show(getFragmentManager(),
                            EditTextDialogFragment.class.getName());
                }

                break;
            case R.id.tbr_presentation:// 介绍
                if (editTextDialogFragment != null
                        && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.group_presentation);
                    editTextDialogFragment
                            .setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View view, EditText editText) {
                                    tv_presentation.setText(editText.getText());
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View view) {
                                    return false;
                                }
                            });

                    editTextDialogFragment.show(getFragmentManager(),
                            EditTextDialogFragment.class.getName());
                }

                break;

            default:
                break;
        }
    }

    /**
     * APIUtil.request is given this class rather than an instance, together with the Looper-taking
     * constructor shown here.
     */
    public class Chatgroup_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        public Chatgroup_add_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(GroupAddFinalActivity.this.progressDialogFragment);

            // With this flag set, the overridden success callback is the ResultInfo variant. The
            // upload handler, which does not set it, overrides the String variant.
            setIfReturnAllData(true);

            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    GroupAddFinalActivity.this.mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    // A failure while reading the status message is only logged, so the success
                    // message is still sent below.
                    try {
                        Toast toast = Toast.makeText(GroupAddFinalActivity.this, resultInfo
                                .getStatus().getMsg(), Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    android.os.Message msg = new android.os.Message();
                    // The data is turned back into JSON text through toString and parsed as a
                    // Group. On null data or a parse error, obj stays null.
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            Group group = gson.fromJson(
                                    resultInfo.getData().toString(), Group.class);
                            if (group != null) {
                                msg.obj = group;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg.what = CommentAddActivityHandler.GROUP_ADD_SUCCESS;
                    GroupAddFinalActivity.this.handler.sendMessage(msg);
                    return false;
                }
            });
        }

    }

    /**
     * Sends the form fields for a new group, with cg_head set to the image name the server
     * returned from the upload.
     */
    private void getData_chatgroup_add(String cg_name, String cg_head,
                                      String cg_introduction, String cg_address, double cg_lng,
                                      double cg_lat) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cg_name", cg_name);
        params.put("cg_head", cg_head);
        params.put("cg_introduction", cg_introduction);
        params.put("cg_address", cg_address);
        // Doubles are sent as strings through concatenation, for example 116.4 becomes "116.4".
        params.put("cg_lng", "" + cg_lng);
        params.put("cg_lat", "" + cg_lat);

        // The response is handled by Chatgroup_add_HttpResponseHandler, which posts
        // GROUP_ADD_SUCCESS to the handler.
        APIUtil.request(this, 2, "api/chatgroup/add", params,
                Chatgroup_add_HttpResponseHandler.class);

    }

    /**
     * getData_file_uploadImag passes the compressed file's path to APIUtil.request as a ParamInfo
     * named "absolutePath", which matches this field and its setter.
     */
    public class File_uploadImag_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public File_uploadImag_HttpResponseHandler() {
            super();
            init();
        }

        private String absolutePath;
        private Bitmap bitmap;

        public String getAbsolutePath() {
            return absolutePath;
        }

        public void setAbsolutePath(String absolutePath) {
            this.absolutePath = absolutePath;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void onFinish() {
            // Removes the image progress on every completion, success or failure, pairing with the
            // addProgress in onActivityResult.
            super.onFinish();
            GroupAddFinalActivity.this.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }

        private void init() {
            setProgressDialogFragment(GroupAddFinalActivity.this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    GroupAddFinalActivity.this.mainApplication.logUtil.d("data:" + data);

                    android.os.Message msg = new android.os.Message();

                    Gson gson = new Gson();
                    try {
                        // On a parse error, img keeps its previous value and no message is posted,
                        // so the photo shown and the submit check do not change.
                        Img img_crt = gson.fromJson(data, Img.class);
                        // Attaching the local path lets the FILE_UPLOADIMAG_SUCCESS case show the
                        // photo from the device.
                        img_crt.setPath_sd(absolutePath);
                        // Assigning the outer img is what allows the title's submit button to
                        // proceed.
                        img = img_crt;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    msg.what = CommentAddActivityHandler.FILE_UPLOADIMAG_SUCCESS;
                    GroupAddFinalActivity.this.handler.sendMessage(msg);

                    return false;
                }
            });
        }
    }

    private void getData_file_uploadImag(File image, Bitmap bitmap,
                                         String absolutePath) {
        RequestParams params = new RequestParams();
        // The user code is sent with the multipart image so the server can tie the upload to the
        // current user.
        params.put("ucode", mainApplication.getUserInfo().getUcode(
                GroupAddFinalActivity.this));
        try {
            // RequestParams throws FileNotFoundException if the file cannot be opened, which goes
            // to the catch below.
            params.put("image", image);

            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("absolutePath",
                    absolutePath);
            lstParamInfo.add(paramInfo);

            // The response goes to File_uploadImag_HttpResponseHandler, whose onFinish removes the
            // progress added in onActivityResult.
            APIUtil.request(this, 2, "api/file/uploadimg",
                    params, File_uploadImag_HttpResponseHandler.class,
                    lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // No request was sent on this path, so no onFinish will run; the progress has to be
            // removed here instead.
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }

    }
}
