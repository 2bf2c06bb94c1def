/*
 * Lets the user write a comment with a star rating and attached photos for one merchant, then
 * posts it to the server. Each photo picked elsewhere comes back through onActivityResult, where
 * it is decoded, saved as a JPEG in the app cache and uploaded. The upload handler parses the
 * returned Img, appends it to the shared imgs list and posts a message to the main-thread handler,
 * which resizes and refreshes the photo grid. The title bar's right button validates the text and
 * sends the content, score and comma-joined image names; on success the handler closes the
 * activity with RESULT_OK. A progress entry keyed by one string resource spans each photo from
 * decoding until its upload finishes.
 */
package com.beltevan.qingyu.view.activity;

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
import android.widget.RatingBar;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShowGridViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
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

public class CommentAddFinalActivity extends BaseFinalActivity  implements View.OnClickListener{
    public static final String MERCHANTS_ID = "merchantsid";
	public static final int requestCode = 11;
	/**
	 * Created in onCreate on the main thread, so messages sent from the HTTP callbacks are handled
	 * there, where views may be touched.
	 */
	private CommentAddActivityHandler handler;
    private long merchantsid = -1; //商家ID，默认不存在。

    /**
     * Bound from the layout by the afinal ViewInject annotation, like ratingBar below, so no
     * findViewById call appears for either.
     */
    @ViewInject(id =R.id.edt_content)
    private EditText edt_content; //意见输入框
    @ViewInject(id =R.id.ratingBar)
    private RatingBar ratingBar; //评分

    private TitelCustom titelCustom;
    private GridView gridView_imgs;
    private ImgsShowGridViewAdapter imgsShowGridViewAdapter;
    /**
     * Holds the Img entries returned by uploads. It is handed to the grid adapter when the adapter
     * is built and appended to by the upload callback, so it must exist before initUI runs, which
     * onCreate ensures.
     */
    private ArrayList<Img> imgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment_add);

		if (handler == null) {
			handler = new CommentAddActivityHandler();
		}
        // The merchant id is read from the "uid" long extra; when that extra is absent it stays -1
        // and is still sent as merchantsid.
        if(getIntent()!=null){
            merchantsid = getIntent().getLongExtra("uid",-1);
        }
        if(imgs == null){
            imgs = new ArrayList<>();
        }

        initUI();
	}

	private void initUI() {
        //1.hide soft keyboard
        this.getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.tv_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);

        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);
        initUI_gridView_imgs();
    }

    private void initUI_gridView_imgs() {
        imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(this, imgs,true);
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);
        // Rows are the image count divided by four, rounded up, and each row adds 0.25 to the
        // value passed to setViewHigh. For 5 images, 5/4 is 1, plus 1 gives 2 rows and 0.5; 8
        // images give exactly 2 rows and also 0.5; 0 images give 0.
        if(imgsShowGridViewAdapter.getCount()%4==0){
            ViewUtil.setViewHigh(gridView_imgs, (float)((imgsShowGridViewAdapter.getCount() / 4)*0.25) );
        }else{
            ViewUtil.setViewHigh(gridView_imgs, (float)(((imgsShowGridViewAdapter.getCount() / 4)+1)*0.25) );
        }
    }

    /**
     * Sends the saved JPEG with the user's ucode as a multipart upload to api/file/uploadimg, with
     * the local path carried as a named "filePath" parameter beside the handler class. If the file
     * can't be opened, no request starts, so the progress entry is removed here instead of in the
     * handler's onFinish.
     */
    private void getData_file_uploadImag(File file,Bitmap bitmap,String filePath) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("ucode",mainApplication.getUserInfo().getUcode(this));
        try {
            requestParams.put("image", file);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);
            APIUtil.request(this, 2, "api/file/uploadimg",
                    requestParams, CommentAddFinalActivity.File_uploadImag_HttpResponseHandler.class,lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }
    }

    /**
     * Posts the comment to api/merchants/addcontents. When no photo was uploaded, img is null and
     * the "img" field is left out of the request instead of being sent empty.
     */
    private void getData_merchants_addcontents(int score,String contents,String img) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("ucode",mainApplication.getUserInfo().getUcode(this));
        requestParams.put("merchantsid",merchantsid);
        requestParams.put("contents",contents);
        requestParams.put("score",score);
        if(img!=null){
            requestParams.put("img",img);
        }
        APIUtil.request(this, 2,"api/merchants/addcontents", requestParams, CommentAddFinalActivity.Merchants_addcontents_HttpResponseHandler.class);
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
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only request code 10 is handled. A null Intent, such as from a cancelled picker, changes
        // nothing and adds no progress entry.
        switch (requestCode) {
            case 10:
                ContentResolver cr = getContentResolver();
                Uri mImageCaptureUri  = null;
                Bitmap bitmap = null;
                File newFile = null;
                String filename_last = null;
                if(data!=null){
                    // This progress entry is keyed by its string and is removed by the upload
                    // handler's onFinish, or here when no upload starts, with the same string. All
                    // places must use the same resource.
                    progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                    // A photo arrives either as a content Uri from the picker or as file names in
                    // extras. With extras, a non-empty "filename_temporary" is decoded as a full
                    // path; otherwise "filename" is looked up under QingYu/pic on external
                    // storage.
                    if(data.getData()!=null){
                        mImageCaptureUri  = data.getData();
                        bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
                    }else{
                        mImageCaptureUri  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        filename_last = data.getStringExtra("filename");
                        String filename_temporary= data.getStringExtra("filename_temporary");

                        try {
                            if(filename_temporary!=null&&!"".equals(filename_temporary)){
                                mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last："+ Environment.getExternalStorageDirectory()+File.separator+filename_temporary);
                                bitmap = BitmapUtil.decodeFileUpright(filename_temporary,800);
                            }else{
                                mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last："+ Environment.getExternalStorageDirectory()+File.separator+filename_last);
                                bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/"+File.separator+filename_last,800);
                            }
                        }  catch (Exception e) {
                            e.printStackTrace();
                            // A decode failure clears the progress entry, and the break leaves the
                            // switch, so no save or upload is tried.
                            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                            break;

                        }
                        // Only photos from the extras path are passed through getBitmap_portrait,
                        // using the generic external images Uri; the content Uri path has no such
                        // step.
                        bitmap = BitmapUtil.getBitmap_portrait(cr,mImageCaptureUri,bitmap);
                    }
                    mainApplication.logUtil.d("mImageCaptureUri:"+ mImageCaptureUri);
                    mainApplication.logUtil.d("bitmap.getWidth()"+ bitmap.getWidth());
                    mainApplication.logUtil.d("bitmap.getHeight()"+ bitmap.getHeight());

                    // Saved copies go into imgCache inside the app's cache directory.
                    String newFolderPath = getCacheDir().getPath()+"/imgCache";
                    String fileName = null;
                    String img_path = null;
                    if(mImageCaptureUri!=null||filename_last==null){
                        img_path = BitmapUtil.getFilePath(this,mImageCaptureUri);
                        mainApplication.logUtil.d("img_path:" + img_path);
                        fileName = img_path.substring(img_path.lastIndexOf("/")+1,img_path.length());
                    }
                    // Whatever name was derived from the source path above, the saved file is
                    // named from the current time in milliseconds, so separate picks get separate
                    // cache files.
                    fileName = "img_"+System.currentTimeMillis()+".jpg";
                    mainApplication.logUtil.d("fileName:" + fileName);
                    newFile = BitmapUtil.save_BitmapToFile(bitmap,newFolderPath,fileName);
                    // Only a saved file with non-zero length is uploaded. A failed save is logged
                    // and its progress entry is removed.
                    if(newFile!=null&&newFile.length()>0){
                        mainApplication.logUtil.d("压缩成功");
                        getData_file_uploadImag(newFile,bitmap,newFile.getAbsolutePath());
                    }else{
                        mainApplication.logUtil.d("压缩失败");
                        progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
			case R.id.tv_title_left:
                finish();
				break;
			case R.id.tv_title_right:
                // The comment is sent only when Validator.checkIsNull returns false for the
                // content field, with comment_info given as the field's label.
                if(!Validator.checkIsNull(this, edt_content,getString(R.string.comment_info))){
                    String img = null;
                    // Image names are joined with commas in the adapter's list order, so "a.jpg"
                    // and "b.jpg" become "a.jpg,b.jpg". With no images, img stays null.
                    for(int i=0;i<imgsShowGridViewAdapter.lstData.size();i++){
                        if(img == null){
                            img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
                        }else{
                            img += ","+imgsShowGridViewAdapter.lstData.get(i).getImagename();
                        }
                    }
                    // The rating is multiplied by 20 and truncated to int, so 3.5 stars sends 70
                    // and 5 stars sends 100. The content is trimmed before sending.
                    getData_merchants_addcontents((int)(ratingBar.getRating()*20),edt_content.getText().toString().trim(),img);
                }
				break;
			default:
				break;
		}
	}

	private class CommentAddActivityHandler extends Handler {
        public static final int MERCHANTS_ADDCONTENTS_SUCCESS = 1;
        public static final int FILE_UPLOADIMAG_SUCCESS = 2;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4;
		@Override
		public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
            switch (msg.what) {
                case MERCHANTS_ADDCONTENTS_SUCCESS:
                    // On a successful post the activity is closed through mainApplication with
                    // RESULT_OK, passing its own launch Intent as the result data.
                    mainApplication.finishActivity(CommentAddFinalActivity.this, RESULT_OK, -1, getIntent());
                    break;
                case FILE_UPLOADIMAG_SUCCESS:
                    // Uses the same row calculation as initUI_gridView_imgs, now with the newly
                    // added Img counted. The height is set before notifyDataSetChanged redraws the
                    // cells.
                    if(imgsShowGridViewAdapter.getCount()%4==0){
                        ViewUtil.setViewHigh(gridView_imgs, (float)((imgsShowGridViewAdapter.getCount() / 4)*0.25) );
                    }else{
                        ViewUtil.setViewHigh(gridView_imgs, (float)(((imgsShowGridViewAdapter.getCount() / 4)+1)*0.25) );
                    }
                    imgsShowGridViewAdapter.notifyDataSetChanged();
                    break;
            }
		}
	}

    /**
     * Handles the response to the comment post. It sets setIfReturnAllData(true) and overrides the
     * ResultInfo form of onCallbackSuccess, while the upload handler overrides the String form.
     */
    public class Merchants_addcontents_HttpResponseHandler extends BaseAsyncHttpResponseHandler{

        public Merchants_addcontents_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }
        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:"+resultInfo);
                    // Any failure reading the status message, such as a missing status, only skips
                    // the toast; the finish message is still sent.
                    try {
                        Toast.makeText(CommentAddFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = CommentAddActivityHandler.MERCHANTS_ADDCONTENTS_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }

    public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
        /**
         * The success callback copies filePath into the parsed Img as path_sd. In this class the
         * field is set only through setFilePath.
         */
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

        /**
         * loopj calls onFinish after both success and failure, so once an upload request has
         * started, its progress entry is cleared here either way.
         */
        @Override
        public void onFinish() {
            super.onFinish();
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
                    // If the response does not parse into an Img, nothing is added to imgs, but
                    // the message is still sent, so the grid is re-measured and redrawn anyway.
                    try {
                        Img img = gson.fromJson(data,Img.class);
                        imgs.add(img);
                        img.setPath_sd(filePath);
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
