/*
 * Lets the user compose a post with a title, content, optional images and a type chosen by a
 * switch. Images picked through onActivityResult are decoded, saved as a JPEG in the app cache and
 * uploaded. The upload callback parses the reply into an Img, appends it to imgs and posts
 * FILE_UPLOADIMAG_SUCCESS to RootHandler, which resizes and refreshes the grid. The right title
 * item checks the text fields, joins the uploaded image names and posts the topic. Its callback
 * parses the returned Tong and sends TOPIC_ADD_SUCCESS, so the activity finishes with RESULT_OK
 * and that Tong.
 */
package com.beltevan.qingyu.tl;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShowGridViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.Tong;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 描述:发步图帖界面
 */
public class TLAddFinalActivity extends BaseFinalActivity implements View.OnClickListener {
    public static final String MERCHANTS_ID = "merchantsid";//商家Id
    /**
     * The list screen starts this activity with this code and matches it in its own
     * onActivityResult to pick up the new Tong.
     */
    public static final int requestCode = 14;
    /**
     * Created in onCreate; both response handlers report success to it by message instead of
     * touching the views themselves.
     */
    private RootHandler handler;//根handler
    //商家id
    private long merchantsid = -1;
    private TitelCustom titelCustom;
    @ViewInject(id = R.id.edt_titel)
    private EditText edt_titel;
    @ViewInject(id = R.id.edt_content)
    private EditText edt_content;
    //!--显示图片-gridView-start--
    private GridView gridView_imgs;
    private ImgsShowGridViewAdapter imgsShowGridViewAdapter;
    /**
     * Passed to the grid adapter when the grid is built; the upload callback appends each uploaded
     * Img here before the refresh message is sent.
     */
    private ArrayList<Img> imgs;
    //!--显示图片-gridView-end--
    @ViewInject(id = R.id.sb)
    private SwitchButton sb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tl_add);
        if (handler == null)
            handler = new RootHandler();
        //!--接收商家id-start--
        if (getIntent() != null) {
            // Reads the long extra "uid"; merchantsid keeps -1 when the extra is absent.
            merchantsid = getIntent().getLongExtra("uid", -1);
        }
        // Built before initUI because the grid adapter is created with this list.
        if (imgs == null)
            imgs = new ArrayList<>();
        //!--接收商家id-end--
        initUI();
    }

    /**
     * Hides the soft keyboard on touches to the window, routes both title items to onClick and
     * builds the image grid.
     */
    private void initUI() {
        //全局控件的触屏事件 -start
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        //全局控件的触屏事件 -end
        //!--titelCustom-start--
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.tv_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);
        //!--titelCustom-end--
        //!--显示图片-gridView-start--
        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);
        initUI_gridView_imgs();
        //!--显示图片-gridView-end--

    }

    //!--显示图片-gridView-start--
    private void initUI_gridView_imgs() {
        imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(this, imgs, true);
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);
        // Rows are count / 4 rounded up, and 0.25 is passed per row: 5 items give 5 / 4 = 1 plus
        // one more row, so 0.5; 8 items give exactly 2 rows, also 0.5; 0 items give 0.
        if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
            ViewUtil.setViewHigh(gridView_imgs, 0.25f * (imgsShowGridViewAdapter.getCount() / 4));
        } else {
            ViewUtil.setViewHigh(gridView_imgs, 0.25f * (imgsShowGridViewAdapter.getCount() / 4 + 1));
        }
    }
//!--显示图片-gridView-end--


    private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
        // Sends the user's ucode and the saved JPEG; the filePath entry goes to APIUtil.request
        // with the handler class, and the handler has a matching filePath setter that its success
        // callback relies on. If the file cannot be opened the exception is printed and no request
        // is made.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        try {
            params.put("image", image);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);
            APIUtil.request(this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers the shared progress dialog and the success callback when constructed.
     */
    public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        private String filePath;
        private Bitmap bitmap;

        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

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


        @Override
        public void onFinish() {
            super.onFinish();
            // Removes the image-processing progress entry that onActivityResult added before
            // decoding.
            TLAddFinalActivity.this.progressDialogFragment.removeProgress(TLAddFinalActivity.this.getString(R.string.app_handle_img));
        }

        private void init() {
            setProgressDialogFragment(TLAddFinalActivity.this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    Gson gson = new Gson();
                    try {
                        // Stores the local path on the parsed Img before adding it. A parse
                        // failure is only printed, yet the success message is still sent, so the
                        // grid is refreshed either way.
                        final Img img = gson.fromJson(data, Img.class);
                        img.setPath_sd(filePath);
                        imgs.add(img);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
                    handler.sendMessage(msg);

                    return false;
                }
            });
        }
    }


    //!-- 帖子添加 -start--
    private void getData_tong_Add(String title, String content, String img, int type) {
        // The img parameter is left out of the request when no image was uploaded.
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("title", title);
        params.put("content", content);
        params.put("type", type);
        if (img != null)
            params.put("img", img);
        APIUtil.request(this, 2, "api/tong/Add", params, Tong_Add_HttpResponseHandler.class);
    }

    public class Tong_Add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        public Tong_Add_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(TLAddFinalActivity.this.progressDialogFragment);
            // Selects the callback form that receives the whole ResultInfo rather than just its
            // data.
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {

                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        // Shows the server's status message; a missing status is caught so the
                        // Tong is still handled.
                        Toast.makeText(TLAddFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    // msg.obj stays null when there is no data or parsing fails, and the list
                    // screen then reloads its visible lists instead of inserting an item.
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            final Tong tong = gson.fromJson(resultInfo.getData().toString(), Tong.class);
                            if (tong != null) msg.obj = tong;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg.what = RootHandler.TOPIC_ADD_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }

    //!-- 帖子添加 -end--


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    //获取图片公共入口
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 is handled; with null data nothing happens and no progress entry is
        // added.
        switch (requestCode) {
            case 10:
                final ContentResolver cr = this.getContentResolver();
                String filename_last = null;
                Bitmap bitmap;
                final Uri mImageCaptureUri;
                if (data != null) {
                    progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                    // A content Uri is read directly; otherwise the image comes from the
                    // "filename" or "filename_temporary" extras.
                    if (data.getData() != null) {
                        mImageCaptureUri = data.getData();
                        bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
                    } else {
                        mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        filename_last = data.getStringExtra("filename");
                        final String filename_temporary = data.getStringExtra("filename_temporary");
                        try {
                            // With no temporary path, the file is looked up by name in the
                            // QingYu/pic folder of external storage.
                            if (filename_temporary == null || "".equals(filename_temporary)) {
                                // decodeFileUpright is called with 800 on both file paths.
                                bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + File.separator
                                        + "QingYu/pic/" + File.separator + filename_last, 800);
                            } else {
                                mainApplication.logUtil.d("filename_last：" + filename_temporary);
                                bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
                            }

                        } catch (Exception e) {
                            // On a decode failure the progress entry is removed and break leaves
                            // the switch, so nothing is saved or uploaded.
                            e.printStackTrace();
                            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                            break;
                        }
                        // Applies portrait handling to the decoded file image, using the media
                        // store's external images Uri.
                        bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
                    }
                    mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                    mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                    mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
                    // Compressed copies are written to imgCache under the app's cache directory.
                    final String newFolderPath = getCacheDir().getPath() + "/" + "imgCache";
                    if (mImageCaptureUri != null || filename_last == null) {
                        // Logs the file path resolved for the source Uri.
                        String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                        mainApplication.logUtil.d("img_path:" + img_path);
                        img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                    }
                    // The name is "img_" plus the current milliseconds, so each pick gets its own
                    // file.
                    String fileName = "img_" + System.currentTimeMillis() + ".jpg";//默认拍照生成的文件名
                    mainApplication.logUtil.d("fileName:" + fileName);
                    final File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                    // Only a file that exists and is non-empty is uploaded. Otherwise a log line
                    // is written and the progress entry is removed.
                    if (newFile != null && newFile.length() > 0) {
                        mainApplication.logUtil.d("压缩成功");
                        getData_file_uploadImag(newFile, bitmap, newFile.getAbsolutePath());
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

        // Finishes without setting a result, so the list screen receives RESULT_CANCELED and adds
        // nothing.
        finish();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                finish();
                break;
            case R.id.tv_title_right:
                // Stops when checkIsNull reports the field empty.
                if (Validator.checkIsNull(this, edt_titel, getString(R.string.app_titel)))
                    return;
                if (Validator.checkIsNull(this, edt_content, getString(R.string.app_content)))
                    return;
                String img = null;//图片信息，
                // Joins names with commas: a.jpg and b.jpg give "a.jpg,b.jpg"; with no images img
                // stays null and is not sent.
                for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
                    if (img == null) {
                        img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
                    } else {
                        img += "," + imgsShowGridViewAdapter.lstData.get(i).getImagename();
                    }
                }
                int type=sb.isChecked()?1:0;
                getData_tong_Add(edt_titel.getText().toString().trim(), edt_content.getText().toString().trim(), img, type);
                break;
        }
    }

    //root根handler
    private class RootHandler extends Handler {
        static final int TOPIC_ADD_SUCCESS = 1;
        static final int FILE_UPLOADIMAG_SUCCESS = 2;
        static final int UPDATE_LISTVIEW = 3;
        static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4;//初始化区域筛选fragment


        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case TOPIC_ADD_SUCCESS:
                    // The Tong is stored under its class name, the same key the list screen reads
                    // back.
                    Intent intent = getIntent();//获取启动本页面Intent，如果为null则新建一个 Intent
                    if (intent == null) intent = new Intent();
                    intent.putExtra(Tong.class.getName(), (Tong) msg.obj);
                    // Hands RESULT_OK and the intent to mainApplication.finishActivity to close
                    // this screen.
                    mainApplication.finishActivity(TLAddFinalActivity.this, RESULT_OK, RESULT_OK, intent);
                    break;
                case FILE_UPLOADIMAG_SUCCESS:
                    // Same row calculation as initUI_gridView_imgs, run after each upload so the
                    // grid grows with the list.
                    if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
                        ViewUtil.setViewHigh(gridView_imgs, 0.25f * (imgsShowGridViewAdapter.getCount() / 4));
                    } else {
                        ViewUtil.setViewHigh(gridView_imgs, 0.25f * (imgsShowGridViewAdapter.getCount() / 4 + 1));
                    }
                    imgsShowGridViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
