/*
 * Shows a grid of Img items and, in edit mode, lets the user add photos from the picker screen and
 * delete them on the server. The list comes from the IMGS extra and, when IS_GET_DATA and a uid
 * are given, from api/photo/lists. An added photo is decoded, saved as a JPEG in the cache folder
 * and posted to api/photo/add. Each request's response object is an inner handler class. On
 * success it changes the shared imgs list and posts a message to RootHandler, which refreshes the
 * grid on the thread that created it. On leaving, the list is returned with RESULT_OK only when
 * IS_RETURN_DATA was set.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.common.CCUtil;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Province;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 类名称：ImgsShowActivity
 */
public class ImgsShowActivity extends BaseActivity implements View.OnClickListener {

    private TitelCustom titelCustom;
    private GridView gridView_imgs;

    private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;

    /**
     * Shared list: the grid adapter is built on it, and the response handlers append to it before
     * asking RootHandler to redraw.
     */
    private ArrayList<Img> imgs;
    private boolean isGetData;
    /**
     * Stays -1 unless the UID extra is given; -1 means the server list is never fetched.
     */
    private long uid;

    /**
     * 是否返回数据
     */
    private boolean isReturnData;

    /**
     * 是否可以编辑
     */
    private boolean isEdit;

    public static final String IMGS = "imgs";
    /**
     * 是否返回
     */
    public static final String IS_RETURN_DATA = "isReturnData";
    /**
     * 是否获取数据
     */
    public static final String IS_GET_DATA = "isGetData";
    /**
     * 用户ID
     */
    public static final String UID = "uid";
    /**
     * 是否编辑
     */
    public static final String IS_EDIT = "isEdit";

    public static final int requestCode = 10;
    /**
     * Created in onCreate on the main thread, so its handleMessage runs there even when response
     * callbacks post from elsewhere.
     */
    private RootHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imgs_show);

        mainApplication = MainApplication.getInstance();

        handler = new RootHandler();

        // Every extra is optional; missing ones leave imgs null, uid -1 and all three flags false.
        if(getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                imgs = (ArrayList<Img>)bundle.getSerializable(IMGS);
                isGetData = bundle.getBoolean(IS_GET_DATA, false);
                uid = bundle.getLong(UID, -1);
                isReturnData = bundle.getBoolean(IS_RETURN_DATA, false);
                isEdit = bundle.getBoolean(IS_EDIT, false);
            }
        }


        // The adapter and the handlers both use imgs directly, so it must exist before initUI.
        if (imgs == null) {
            imgs = new ArrayList<>();
        }

        initUI();

        // Fetching needs both the flag and a real uid; either one alone loads nothing from the
        // server.
        if (isGetData && uid !=-1) {
            getData_photo_lists(uid);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a null data intent changes nothing and shows no progress.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ImgsShowActivity.requestCode:
                    Uri mImageCaptureUri = null;

                    Bitmap bitmap;
                    String filename_last = null;
                    ContentResolver cr = ImgsShowActivity.this.getContentResolver();

                    // This progress entry is removed in three places:
                    // Photo_add_HttpResponseHandler.onFinish, the decode failure below, and the
                    // failed-save branch below.
                    if (data != null) {
                        // This progress entry is removed by
                        // Photo_add_HttpResponseHandler.onFinish, which uses the same string, or
                        // below when no upload starts.
                        progressDialogFragment.addProgress(ImgsShowActivity.this.getString(R.string.app_handle_img));
                        // A content Uri in the result means a gallery pick; without one the picker
                        // is taken to have shot a photo and named its file in extras.
                        if (data.getData() != null) {
                            //相册
                            mImageCaptureUri = data.getData();

                            bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
                        } else {
                            //拍照
                            mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                            filename_last = data.getStringExtra("filename");
                            String filename_temporary = data.getStringExtra("filename_temporary");
                            try {
                                // Prefers the temporary file path. Otherwise the path is built
                                // from "filename" under QingYu/pic on external storage. Both are
                                // decoded with decodeFileUpright using 800.
                                if(filename_temporary != null && !"".equals(filename_temporary)){
                                    mainApplication.logUtil.d("filename_last：" + filename_temporary);

                                    bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
                                }else{
                                    bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
                                }

                            } catch (Exception e) {
                                // On a decode failure the progress entry is removed and break
                                // leaves the switch, so nothing is saved or uploaded.
                                e.printStackTrace();
                                progressDialogFragment.removeProgress(ImgsShowActivity.this.getString(R.string.app_handle_img));
                                break;
                            }


                            // The decoded camera bitmap is passed with the content resolver and
                            // Uri, and the returned bitmap replaces it before saving.
                            bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
                        }

                        mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                        mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                        mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());

                        // Picked images are written under the app's private cache, in an imgCache
                        // subfolder.
                        String newFolderPath = ImgsShowActivity.this.getCacheDir().getPath() + "/imgCache";

                        String fileName = null;
                        if (mImageCaptureUri != null || filename_last == null) {
                            String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                            mainApplication.logUtil.d("img_path:" + img_path);

                            fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                        }

                        // The saved file is always named from the current time as
                        // img_<millis>.jpg, so repeated picks do not reuse a name.
                        fileName = "img_" + System.currentTimeMillis() + ".jpg";

                        mainApplication.logUtil.d("fileName:" + fileName);

                        File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                        // Uploading starts only when the saved file exists and is non-empty; a
                        // zero-length or null result ends the progress without any request.
                        if (newFile != null && newFile.length() > 0) {
                            mainApplication.logUtil.d("压缩成功");

                            getData_photo_add(newFile, bitmap);
                        } else {
                            mainApplication.logUtil.d("压缩失败");
                            progressDialogFragment.removeProgress(ImgsShowActivity.this.getString(R.string.app_handle_img));
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the current list with RESULT_OK when the caller asked for data, and
        // otherwise cancels with no result.
        if (isReturnData) {
            setResultOK();
        } else {
            mainApplication.finishActivity(this, -1, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                if (isReturnData) {
                    setResultOK();
                } else {
                    mainApplication.finishActivity(this, -1, Activity.RESULT_CANCELED, null);
                }
                break;
            case R.id.img_title_right: {
                // Only in developer mode, the hidden StrictMode method
                // incrementExpectedActivityCount is called through reflection for
                // SelectPicPopupWindow, then a garbage collection is requested; any reflection
                // failure is just printed.
                if (MainApplication.Config.DEVELOPER_MODE) {
                    try {
                        Method m;
                        m = StrictMode.class.getMethod("incrementExpectedActivityCount", Class.class);
                        m.invoke(null, SelectPicPopupWindow.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    System.gc();
                }

                /**接下来才是显示dialog**/
                Intent intent = new Intent(this, SelectPicPopupWindow.class);
                // The picker receives a fresh img_<millis>.jpg name under the "filename" key, the
                // same key onActivityResult reads back for a camera shot.
                String filename_last = "img_" + System.currentTimeMillis() + ".jpg";
                intent.putExtra("filename", filename_last);
                startActivityForResult(intent, ImgsShowActivity.requestCode);
            }
            break;
            default:
                break;
        }
    }

    private void initUI() {
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);

        // The add button is shown and wired only in edit mode; otherwise it is hidden and has no
        // listener.
        if (isEdit) {
            titelCustom.img_title_right.setVisibility(View.VISIBLE);
            titelCustom.img_title_right.setOnClickListener(this);
        } else {
            titelCustom.img_title_right.setVisibility(View.GONE);
        }

        initUI_gridView_imgs();
    }

    private void initUI_gridView_imgs() {
        if (isEdit) {
            // The edit-mode adapter gets a delete callback that sends the tapped item's photo
            // value to api/photo/delete; the callback itself does not remove the item from imgs.
            imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(this, imgs, false, true, new ImgsShow2GridViewAdapter.DeleteImgInterface() {
                @Override
                public boolean onDeleteImg(int position) {
                    getData_photo_delete(imgs.get(position).getPhoto());
                    return false;
                }
            });
        } else {
            imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(this, imgs, false, false, null);
        }
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);

    }

    /**
     * resultCode -1 is the value of Activity.RESULT_OK. Each bitmap is set to null first, so only
     * the other Img fields go into the returned extra.
     */
    private void setResultOK() {
        if (imgs != null) {
            Intent intent = getIntent();

            for (Img img : imgs) {
                img.setBitmap(null);
            }
            intent.putExtra(ImgsShowActivity.IMGS, imgs);
            mainApplication.finishActivity(this, -1, -1, intent);
        }
    }

    /**
     * Response handler for api/photo/delete; a status code of 0 counts as success, and success
     * shows the server's message and asks RootHandler to redraw the grid.
     */
    public class Photo_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        private Bitmap bitmap;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Photo_delete_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }

        private void init() {
            // Like the add handler, this is set together with the ResultInfo form of
            // onCallbackSuccess, while the list handlers use the String form.
            setIfReturnAllData(true);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);

                    Message message = new Message();

                    // Any other code, a missing status or a null ResultInfo shows nothing and
                    // sends no message.
                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        String showMsg = CCUtil.getInstance().getShowMsg_ofResultInfo(ImgsShowActivity.this, resultInfo);
                        Toast toast = Toast.makeText(ImgsShowActivity.this, showMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        message.what = RootHandler.PHOTO_DELETE_SUCCESS;
                        handler.sendMessage(message);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Response handler for api/photo/add; on success it shows a toast, appends the returned Img to
     * imgs and posts PHOTO_ADD_SUCCESS.
     */
    public class Photo_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        private Bitmap bitmap;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Photo_add_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        @Override
        public void onFinish() {
            // Runs on every outcome, so the progress entry added in onActivityResult is removed
            // whether the upload worked or not.
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
            super.onFinish();
        }

        private void init() {
            setIfReturnAllData(true);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);

                    Message msg = new Message();
                    Gson gson = new Gson();

                    Message message = new Message();

                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        String showMsg = "";
                        // The toast text is the server's message when present, otherwise the
                        // app_succeed string.
                        if (resultInfo.getStatus().getMsg() != null) {
                            showMsg = resultInfo.getStatus().getMsg();
                        } else {
                            showMsg = getString(R.string.app_succeed);
                        }
                        Toast toast = Toast.makeText(ImgsShowActivity.this, showMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        handler.sendMessage(message);

                        if (resultInfo.getData() != null) {
                            // The data object is turned back into JSON text and read as one Img,
                            // which is appended before the redraw message is sent.
                            Img img = gson.fromJson(resultInfo.getData().toString(), Img.class);
                            imgs.add(img);
                            msg.obj = img;
                            msg.what = RootHandler.PHOTO_ADD_SUCCESS;
                            handler.sendMessage(msg);
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Parses the api/photo/lists response as a JSON array of Img and appends it to imgs.
     */
    public class Photo_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Photo_lists_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Img>>() {
                    }.getType();

                    ArrayList<Img> imgs_crt = null;
                    try {
                        imgs_crt = gson.fromJson(data, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty or null list sends no redraw message.
                    if (imgs_crt != null && imgs_crt.size() > 0) {
                        imgs.addAll(imgs_crt);
                        Message msg = new Message();
                        msg.what = RootHandler.UPDATE_UI_IMG_PHOTO;
                        handler.sendMessage(msg);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Variant list handler that also hands progressDialogFragment to the base handler and always
     * posts a redraw, even when nothing was added.
     */
    public class Photo_lists_HttpResponseHandler2 extends BaseAsyncHttpResponseHandler {
        public Photo_lists_HttpResponseHandler2(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Province>>() {
                    }.getType();

                    ArrayList<Img> imgs_crt = (ArrayList<Img>) gson.fromJson(data, type);
                    if (imgs_crt != null && imgs_crt.size() > 0) {
                        imgs.addAll(imgs_crt);
                    }
                    handler.sendEmptyMessage(RootHandler.UPDATE_UI_IMG_PHOTO);

                    return false;
                }
            });
        }
    }


    /**
     * Response handler for api/file/uploadimg; on success it appends the parsed Img, stores
     * filePath on it as path_sd and posts FILE_UPLOADIMAG_SUCCESS.
     */
    public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        private String filePath;
        private Bitmap bitmap;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        @Override
        public void onFinish() {
            // Removes the same progress entry as the add handler, but only after the base onFinish
            // has run.
            super.onFinish();
            progressDialogFragment.removeProgress(ImgsShowActivity.this.getString(R.string.app_handle_img));
        }

        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);

                    Message msg = new Message();
                    Gson gson = new Gson();

                    try {
                        // A response that does not parse as an Img is only printed, and no item is
                        // added.
                        Img img = gson.fromJson(data, Img.class);
                        imgs.add(img);
                        img.setPath_sd(filePath);
                        msg.obj = img;
                        msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
        }
    }

    /**
     * 获取相册图片列表
     */
    private void getData_photo_lists(long uid) {
        // The request carries the user's ucode and the uid whose album is listed; the reply goes
        // to Photo_lists_HttpResponseHandler.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", uid);
        APIUtil.request(ImgsShowActivity.this, 2, "api/photo/lists", params, ImgsShowActivity.Photo_lists_HttpResponseHandler.class);
    }

    /**
     * 上传单个图片
     */
    private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));

        try {
            // If the file cannot be opened, the catch below skips the request entirely, so no
            // upload is sent.
            params.put("image", image);

            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
            // The local path is passed to APIUtil.request as a ParamInfo named filePath, next to
            // the handler class.
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);

            APIUtil.request(ImgsShowActivity.this, 2, "api/file/uploadimg", params, ImgsShowActivity.File_uploadImag_HttpResponseHandler.class, lstParamInfo);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传单个图片
     */
    private void getData_photo_add(File image, Bitmap bitmap) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));

        try {
            // Unlike the uploadimg request, a FileNotFoundException here is only printed, and the
            // request below is still sent without the image part.
            params.put("image", image);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        APIUtil.request(ImgsShowActivity.this, 2, "api/photo/add", params, ImgsShowActivity.Photo_add_HttpResponseHandler.class);
    }

    /**
     * 删除单个图片
     */
    private void getData_photo_delete(String photo) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));

        // The photo value comes from the Img chosen in the adapter's delete callback.
        params.put("photo", photo);

        APIUtil.request(ImgsShowActivity.this, 2, "api/photo/delete", params, ImgsShowActivity.Photo_delete_HttpResponseHandler.class);
    }


    /**
     * Every message type redraws the grid from imgs; the handlers change imgs before posting, so
     * the adapter sees the new items. Any what value without a case is logged and ignored.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_UI_IMG_PHOTO = 1;
        public static final int FILE_UPLOADIMAG_SUCCESS = 2;
        public static final int PHOTO_ADD_SUCCESS = 3;
        public static final int PHOTO_DELETE_SUCCESS = 4;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_UI_IMG_PHOTO:
                    imgsShowGridViewAdapter.notifyDataSetChanged();
                    break;
                case FILE_UPLOADIMAG_SUCCESS: {
                    imgsShowGridViewAdapter.notifyDataSetChanged();

                    Img img = (Img) msg.obj;
                }
                break;
                case PHOTO_ADD_SUCCESS:
                    imgsShowGridViewAdapter.notifyDataSetChanged();
                    break;
                case PHOTO_DELETE_SUCCESS:
                    imgsShowGridViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
