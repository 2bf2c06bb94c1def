/*
 * Lets the user write a new post with a title, content and uploaded images, and sends it to the
 * server. A picked image comes back through onActivityResult, is decoded, saved as a JPEG in the
 * cache and uploaded; File_uploadImag_HttpResponseHandler appends the returned Img to imgs and
 * CommentAddActivityHandler refreshes the grid. The right title button joins the image names and
 * posts them with the text. Love_add_HttpResponseHandler parses the reply into a QYB, and
 * CommentAddActivityHandler closes the activity with it as an OK result.
 */
package com.beltevan.qingyu.qyb;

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
import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.QYB;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class QYBAddFinalActivity extends BaseFinalActivity implements View.OnClickListener {
    private TitelCustom titelCustom;
    /**
     * edt_titel and edt_content are bound through their ViewInject annotations; the title bar and
     * grid are looked up by hand in initUI.
     */
    @ViewInject(id = R.id.edt_titel)
    private EditText edt_titel;
    @ViewInject(id = R.id.edt_content)
    private EditText edt_content;
    private GridView gridView_imgs;
    /**
     * Created once in onCreate and shared by both response handlers, which post TOPIC_ADD_SUCCESS
     * or FILE_UPLOADIMAG_SUCCESS to it.
     */
    private CommentAddActivityHandler handler;
    private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;
    /**
     * Images uploaded so far, in upload order; the upload callback appends each one and the grid
     * adapter is built over it.
     */
    private ArrayList<Img> imgs;
    public static final int requestCode=11;
    public static final String MERCHANTS_ID="merchantsid";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qyb_add);
        if (handler == null)
            handler = new CommentAddActivityHandler();
        if (getIntent() != null) {

        }
        // imgs must exist before initUI, because the grid adapter is constructed with it there.
        if (imgs == null)
            imgs = new ArrayList<>();
        // initUI runs last because it builds the grid adapter from imgs and wires the title
        // buttons to onClick, which reads that adapter.
        initUI();
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        // Both title-bar buttons route to onClick: left closes the screen, right validates and
        // submits.
        titelCustom.tv_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);
        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);
        initUI_gridView_imgs();
    }

    /**
     * 初始化图片列表
     */
    private void initUI_gridView_imgs() {
        // The grid shows imgs through this adapter; onClick later reads the adapter's lstData to
        // build the image list for the post.
        imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(this, imgs, true,true,null);
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);
    }

    /**
     * 上传图片
     */
    private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
        RequestParams params = new RequestParams();
        // Every request this activity makes carries the signed-in user's ucode.
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        try {
            // params.put with a File throws FileNotFoundException when the file is missing; the
            // catch only prints it, so no request is made.
            params.put("image", image);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);
            // The response handler is given as a class together with a filePath entry; its
            // callback stores its filePath field on the uploaded Img as the local path.
            APIUtil.request(this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加
     *
     * @param title        标题
     * @param content      内容
     * @param img          图片
     */
    private void getData_love_add(String title, String content, String img) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("title", title);
        params.put("content", content);
        // With no uploaded images img is null, and the img field is left out of the request rather
        // than sent empty.
        if (img != null) {
            params.put("img", img);
        }
        // A successful reply goes to Love_add_HttpResponseHandler, which leads to this screen
        // being closed.
        APIUtil.request(this, 2, "api/love/add", params, Love_add_HttpResponseHandler.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 is handled; the result code is not examined, and a null data is
        // what skips all the work.
        switch (requestCode) {
            // 从本地相册里取图片返回
            case 10: {
                ContentResolver cr = getContentResolver();
                Bitmap bitmap = null;
                String filename_last = null;
                if (data != null) {
                    // This progress entry is removed either by the upload handler's onFinish or
                    // below when decoding or saving the image fails.
                    progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                    Uri mImageCaptureUri = null;
                    // The result arrives in one of two shapes. It is either a content URI in data,
                    // or file names in the extras, which are decoded here with 800 as decodeFileUpright's
                    // second argument. A temporary file path takes precedence over a name under
                    // QingYu/pic on external storage.
                    if (data.getData() != null) {
                        mImageCaptureUri = data.getData();
                        // A content URI is decoded straight through the content resolver, with no
                        // separate orientation step.
                        bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
                    } else {
                        mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        filename_last = data.getStringExtra("filename");
                        String filename_temporary = data.getStringExtra("filename_temporary");
                        try {
                            if (filename_temporary != null && !"".equals(filename_temporary)) {
                                mainApplication.logUtil.d("filename_last：" + filename_temporary);
                                bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
                            } else {
                                bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                            // break leaves the switch, so after a decode failure nothing is saved
                            // or uploaded.
                            break;
                        }
                        // For file-name results the orientation step is applied against the
                        // general external images URI, not a specific item.
                        bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
                    }
                    mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                    mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                    mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
                    // The copy to upload is written under imgCache in the app's cache directory.
                    String newFolderPath = getCacheDir().getPath() + "/imgCache";
                    String fileName = null;
                    if (mImageCaptureUri != null || filename_last == null) {
                        String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                        mainApplication.logUtil.d("img_path:" + img_path);
                        fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                    }
                    // The saved name is img_ followed by the current time in milliseconds and
                    // .jpg, for example img_1234567890123.jpg.
                    fileName = "img_" + System.currentTimeMillis() + ".jpg";

                    mainApplication.logUtil.d("fileName:" + fileName);
                    File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                    // Only a saved, non-empty file is uploaded; otherwise the progress entry is
                    // removed here, because no upload handler will run to remove it.
                    if (newFile != null && newFile.length() > 0) {
                        mainApplication.logUtil.d("压缩成功");
                        getData_file_uploadImag(newFile, bitmap, newFile.getAbsolutePath());
                    } else {
                        mainApplication.logUtil.d("压缩失败");
                        progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without setting a result, the same as the left title button.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                finish();
                break;
            case R.id.tv_title_right:
                // Submission goes ahead only when neither checkIsNull call flags its field; the
                // title is checked first and the content is not checked if it fails. Both texts
                // are trimmed before sending.
                if (!Validator.checkIsNull(this, edt_titel, getString(R.string.app_titel)) && !Validator.checkIsNull(this, edt_content, getString(R.string.app_content))) {
                    String img = null;
                    // Image names are joined with commas in adapter order, so a.jpg and b.jpg give
                    // "a.jpg,b.jpg"; with no images img stays null.
                    for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
                        if (img == null) {
                            img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
                        } else {
                            img += "," + imgsShowGridViewAdapter.lstData.get(i).getImagename();
                        }
                    }
                    getData_love_add(edt_titel.getText().toString().trim(), edt_content.getText().toString().trim(),
                            img);
                }
                break;
        }
    }

    /**
     * ********************** 添加评论和回复处理器**********************
     */
    private class CommentAddActivityHandler extends Handler {
        /**
         * 更新列表成功
         */
        public static final int UPDATE_LISTVIEW = 3;
        /**
         * 列表添加话题
         */
        public static final int TOPIC_ADD_SUCCESS = 1;
        /**
         * 图片上传成功
         */
        public static final int FILE_UPLOADIMAG_SUCCESS = 2;
        /**
         * 地区选项卡
         */
        public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4;

        public CommentAddActivityHandler() {

        }

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case TOPIC_ADD_SUCCESS:
                    // The QYB extra is added to the activity's own intent, or to a new one if
                    // getIntent is null; msg.obj is null when the reply held no parseable post.
                    Intent intent = getIntent();
                    if (intent == null)
                        intent = new Intent();
                    intent.putExtra(QYB.class.getName(), (QYB) msg.obj);
                    // The screen is closed through mainApplication with RESULT_OK and the intent
                    // carrying the new post.
                    mainApplication.finishActivity(QYBAddFinalActivity.this, RESULT_OK, -1, intent);
                    break;
                case FILE_UPLOADIMAG_SUCCESS:
                    // Invalidating the grid makes it redraw from the adapter, including the Img
                    // the upload callback just appended.
                    imgsShowGridViewAdapter.notifyDataSetInvalidated();
                    break;
            }
        }

    }

    /**
     * 增加
     */
    public class Love_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {


        /**
         * init wires the progress dialog and callback during construction; as an inner class the
         * handler reaches this activity's progressDialogFragment, handler and mainApplication.
         */
        public Love_add_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            // With setIfReturnAllData(true) this handler overrides the ResultInfo form of
            // onCallbackSuccess and reads both the status and the data from it.
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        // The toast is inside a try so that a missing status does not stop the
                        // result from being delivered.
                        Toast.makeText(QYBAddFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            // The data payload is reparsed from its string form into a QYB; any
                            // parse error leaves msg.obj null.
                            QYB qyb = gson.fromJson(resultInfo.getData().toString(), QYB.class);
                            if (qyb != null) {
                                msg.obj = qyb;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // TOPIC_ADD_SUCCESS is sent whether or not a QYB was parsed, so every
                    // successful reply leads to finishActivity.
                    msg.what = CommentAddActivityHandler.TOPIC_ADD_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }

    /**
     * 上传图片
     */
    public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        private Bitmap bitmap;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        /**
         * Local path of the uploaded file, copied onto the resulting Img as path_sd; if it is not
         * set before the success callback runs, path_sd is null.
         */
        private String filePath;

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
            super.onFinish();
            // onFinish, not the success callback, removes the progress entry that onActivityResult
            // added for this upload.
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    Gson gson = new Gson();
                    try {
                        // A reply that fails to parse leaves imgs unchanged, but the grid is still
                        // refreshed below.
                        Img img = gson.fromJson(data, Img.class);
                        img.setPath_sd(filePath);
                        imgs.add(img);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    msg.what = CommentAddActivityHandler.FILE_UPLOADIMAG_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }
}
