/*
 * Lets the user compose a topic with a title, content, attached images and a switch that chooses
 * its type. A picked or captured image comes back through onActivityResult. It is decoded, saved
 * as a JPEG in the cache folder and uploaded. The upload handler parses the returned Img, appends
 * it to imgs (the list the grid adapter was built on) and tells the handler to rebuild the grid.
 * Tapping the title's right button checks both fields, joins the image names with commas and posts
 * the topic. The add handler passes the returned Topic to the handler, which puts it on the intent
 * and finishes the activity.
 */
package com.beltevan.qingyu.gkht;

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
import com.beltevan.qingyu.pojo.Topic;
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
 * 广开话通 发表
 */
public class GKHTAddFinalActivity extends BaseFinalActivity implements View.OnClickListener{

    /**
     * 商家ID
     */
    public static final String MERCHANTS_ID = "merchantsid";

    /**
     * Note that onActivityResult handles request code 10, not this constant.
     */
    public static final int requestCode = 11;

    /**
     * 商家ID
     */
    private long merchantsid = -1;
    /**
     * 标题名
     */
    private String title = "GKHT";

    private CommentAddActivityHandler handler;

    /**
     * 顶部
     */
    private TitelCustom titelCustom;


    @ViewInject(id = R.id.edt_titel)
    private EditText edt_titel;

    @ViewInject(id = R.id.edt_content)
    private EditText edt_content;

    /**
     * 多张图片
     */
    private GridView gridView_imgs;
    /**
     * Filled by the upload callback and passed to ImgsShowGridViewAdapter, so the grid and the
     * submit step both see the uploaded images.
     */
    private ArrayList<Img> imgs;
    /**
     * 多张图片适配器
     */
    private ImgsShowGridViewAdapter imgsShowGridViewAdapter;

    @ViewInject(id = R.id.sb)
    private SwitchButton sb;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gkht_add);

        if (handler == null) {
            handler = new CommentAddActivityHandler();
        }
        if (getIntent() != null) {
            // The id is read from the "uid" extra with -1 as default, and the title from an extra
            // whose key is the string resource R.string.title.
            merchantsid = getIntent().getLongExtra("uid", -1);
            title = getIntent().getStringExtra(getString(R.string.title));
        }

        if (imgs == null) {
            imgs = new ArrayList<Img>();
        }

        initUI();
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

		/* 顶部 */
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.tv_title_tv.setText(title);
        titelCustom.tv_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);


        /* 多张图片 */
        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);
        initUI_gridView_imgs();
    }

    /**
     * A new adapter is built on each call, so the grid shows the current contents of imgs; the
     * upload success message calls this again after each image.
     */
    private void initUI_gridView_imgs() {
        imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(GKHTAddFinalActivity.this, imgs, true);
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);

        // 每行4张，每行高度占0.25
        if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
            ViewUtil.setViewHigh(gridView_imgs, imgsShowGridViewAdapter.getCount() / 4 * 0.25F);
        } else {
            ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4 + 1) * 0.25F);
        }
    }

    /**
     * If the file cannot be opened, RequestParams throws FileNotFoundException and no request is
     * sent.
     */
    private void getData_file_uploadImag(File file, Bitmap bitmap, String filePath) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));

        try {
            params.put("image", file);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);
            // The local path is passed as a ParamInfo named filePath; the upload handler's
            // callback stores its filePath on the Img it parses.
            APIUtil.request(GKHTAddFinalActivity.this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * img is sent only when it is non-null, so a topic with no images leaves out the "img"
     * parameter.
     */
    private void getData_topic_add(String title, String content, String img, int type) {
            RequestParams params = new RequestParams();
            params.put("ucode", mainApplication.getUserInfo().getUcode(this));
            params.put("title", title);
            params.put("content", content);
            params.put("type", type);

            if (img != null) {
                params.put("img", img);
            }
            APIUtil.request(GKHTAddFinalActivity.this, 2, "api/topic/add", params, Topic_add_HttpResponseHandler.class);
    }

    /**
     * Carries the local file path and bitmap of one upload next to the standard response handling.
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

        @Override
        public void onFinish() {
            super.onFinish();
            // Removes the progress entry added in onActivityResult; it runs when the upload
            // finishes, whatever the outcome.
            GKHTAddFinalActivity.this.progressDialogFragment.removeProgress(GKHTAddFinalActivity.this.getString(R.string.app_handle_img));
        }

        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(GKHTAddFinalActivity.this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    GKHTAddFinalActivity.this.mainApplication.logUtil.d("data:" + data);

                    Message msg = new Message();
                    Gson gson = new Gson();
                    try {
                        // The response data is parsed with Gson into an Img, which is tagged with
                        // the local path and appended to the list the grid shares.
                        Img img = gson.fromJson(data, Img.class);
                        img.setPath_sd(filePath);
                        GKHTAddFinalActivity.this.imgs.add(img);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The success message is sent even when parsing fails, so the grid is rebuilt
                    // either way.
                    msg.what = CommentAddActivityHandler.FILE_UPLOADIMAG_SUCCESS;
                    GKHTAddFinalActivity.this.handler.sendMessage(msg);

                    return false;
                }
            });
        }
    }

    public class Topic_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Topic_add_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(GKHTAddFinalActivity.this.progressDialogFragment);
            // With this flag the callback gets the full ResultInfo, while the upload handler,
            // which does not set it, overrides the String form of the callback instead.
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    GKHTAddFinalActivity.this.mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    try {
                        // A missing status or message throws inside the try and is only printed,
                        // so processing goes on.
                        Toast.makeText(GKHTAddFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();

                    /* 发表返回数据 */
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            Topic topic = gson.fromJson(resultInfo.getData().toString(), Topic.class);
                            if (topic != null) {
                                msg.obj = topic;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    msg.what = CommentAddActivityHandler.TOPIC_ADD_SUCCESS;
                    GKHTAddFinalActivity.this.handler.sendMessage(msg);
                    return false;
                }
            });
        }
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
        // -1 is Activity.RESULT_OK, so cancelled or failed picks are ignored.
        if (resultCode == -1) {
            switch (requestCode) {
                case 10:
                    ContentResolver cr = this.getContentResolver();
                    Uri mImageCaptureUri = null;
                    String filename_last = null;
                    String filename_capture = null;
                    Bitmap bitmap = null;
                    if (data != null) {
                        // Each path below removes this entry again: on a decode exception, on a
                        // failed save, or in the upload handler's onFinish.
                        progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                        // A returned URI is decoded straight from the content resolver; without
                        // one, the file name extras are used instead.
                        if (data.getData() != null) {
                            mImageCaptureUri = data.getData();
                            bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
                        } else {
                            mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            filename_last = data.getStringExtra("filename");
                            filename_capture = data.getStringExtra("filename_temporary");//          拍照的路径
                            try {
                                // A capture path in "filename_temporary" is preferred; otherwise
                                // the "filename" extra is looked up under QingYu/pic on external
                                // storage.
                                if (filename_capture != null && !"".equals(filename_capture)) {
                                    mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last：" + Environment.getExternalStorageDirectory() + File.separator + filename_capture);
                                    bitmap = BitmapUtil.decodeFileUpright(filename_capture, 800);
                                } else {
                                    mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last：" + Environment.getExternalStorageDirectory() + File.separator + filename_last);
                                    bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                                // Returns before any save or upload, after the progress entry has
                                // been removed.
                                return;
                            }

                            // The decoded bitmap is passed with the media store URI to
                            // BitmapUtil.getBitmap_portrait, and its result replaces it.
                            bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
                        }

                        mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                        mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                        mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());

                        // The image is saved in the app's cache directory, in the imgCache
                        // subfolder.
                        String newFolderPath = this.getCacheDir().getPath() + "/imgCache";
                        String fileName = null;
                        if (mImageCaptureUri == null && filename_last != null) {
                            fileName = filename_last;
                        } else {
                            String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                            mainApplication.logUtil.d("img_path:" + img_path);
                            fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                        }
                        mainApplication.logUtil.d("fileName:" + fileName);
                        // The saved file is always named from the current time in milliseconds, as
                        // in img_<millis>.jpg.
                        fileName = "img_" + System.currentTimeMillis() + ".jpg";

                        File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                        // Uploads only when the file was written and is non-empty. Otherwise the
                        // failure is logged and the progress entry is removed.
                        if (null != newFile && newFile.length() > 0) {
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
    }

	@Override
	public void onBackPressed() {
	    finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title_left:
			finish();
			break;
		case R.id.tv_title_right:
			// Each Validator.checkIsNull returns true for an empty field and the submit stops
			// there, so no request is sent.
			if (Validator.checkIsNull(this, edt_titel, getString(R.string.app_titel))) {
				return;
			}
			if (Validator.checkIsNull(this, edt_content, getString(R.string.app_content))) {
				return;
			}

			// Joins the image names with commas, for example "a.jpg,b.jpg"; it stays null when the
			// grid adapter has no images.
			String img = null;
			for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
				if (img == null) {
					img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
				} else{
					img = img + "," + imgsShowGridViewAdapter.lstData.get(i).getImagename();
				}
			}

			// The switch's state picks the topic type: 1 when checked, 0 otherwise.
			int type = 0;
			if (sb.isChecked()) {
				type = 1;
			} else{
				type = 0;
			}
            getData_topic_add(edt_titel.getText().toString().trim(), edt_content.getText().toString().trim(), img, type);

			break;
		}

	}

    /**
     * Runs on the main thread's looper, so the HTTP callbacks post messages here to change the UI.
     */
    private class CommentAddActivityHandler extends Handler {
    	public static final int TOPIC_ADD_SUCCESS = 1;
        public static final int FILE_UPLOADIMAG_SUCCESS = 2;
        public static final int UPDATE_LISTVIEW = 3;
        public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

            switch (msg.what) {

            // Reuses the launching intent, or a new one if there is none, to carry the created
            // Topic back before the activity finishes.
            case TOPIC_ADD_SUCCESS:
            	Intent intent = GKHTAddFinalActivity.this.getIntent();
            	if (intent == null) {
            		intent = new Intent();
				}
            	intent.putExtra(Topic.class.getName(), (Topic)(msg.obj));
            	mainApplication.finishActivity(GKHTAddFinalActivity.this, -1, -1, intent);
            	break;
            case FILE_UPLOADIMAG_SUCCESS:
                // Rebuilds the grid so it shows the image just appended to imgs.
                initUI_gridView_imgs();
                break;
            }
        }
    }

}
