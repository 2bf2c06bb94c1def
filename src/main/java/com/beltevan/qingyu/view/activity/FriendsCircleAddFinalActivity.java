/*
 * Lets the user write a text post and attach images before publishing it. Each image picked under
 * request code 10 is decoded, saved as a JPEG in the app cache and uploaded on its own; the upload
 * callback parses the reply into an Img, appends it to imgs and messages the inner Handler, which
 * resizes and refreshes the image grid. Pressing the right title button checks that the text is
 * not empty, joins the adapter's image names with commas and posts both. When the post succeeds,
 * its callback shows the server message and messages the Handler, which closes the screen through
 * mainApplication.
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
import android.widget.RelativeLayout;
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
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class FriendsCircleAddFinalActivity extends BaseFinalActivity implements View.OnClickListener {
	/**
	 * request Code
	 */
	public static final int requestCode = 11;

	/**
	 * 商家ID
	 */
	public static final String MERCHANTS_ID = "merchantsid";
	/**
	 * Created once in onCreate. Both response handlers post Messages here, so it must exist before
	 * any request can complete.
	 */
	private CommentAddActivityHandler handler;
	private TitelCustom titelCustom;

	@ViewInject(id = R.id.edt_content)
	private EditText edt_content;

	private GridView gridView_imgs;
	/**
	 * Uploaded images, filled by the upload callback. The grid adapter is built over this list in
	 * initUI_gridView_imgs, so the list is created in onCreate before initUI runs.
	 */
	private ArrayList<Img> imgs;
	private ImgsShowGridViewAdapter imgsShowGridViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendscircle_add);
		if (handler == null) {
			handler = new CommentAddActivityHandler();
		}
		if (getIntent() != null) {
		}
		if (imgs == null) {
			imgs = new ArrayList<Img>();
		}
		initUI();
	}

	private void initUI() {
		this.getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());// 整个活动点击后软键盘消失
		titelCustom = (TitelCustom) this.findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);
		titelCustom.tv_title_right.setBackgroundResource(R.drawable.bg_title_right_btn);
		titelCustom.tv_title_right.setTextColor(this.getResources().getColor(R.color.white));
		// The cast assumes the right title view sits in a RelativeLayout. The 10 dp top and bottom
		// margins are converted to pixels with SystemUtil.dip2px.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titelCustom.tv_title_right.getLayoutParams();
		layoutParams.topMargin = SystemUtil.dip2px(this, 10);
		layoutParams.bottomMargin = SystemUtil.dip2px(this, 10);
		titelCustom.tv_title_right.setLayoutParams(layoutParams);

		gridView_imgs = (GridView) this.findViewById(R.id.gridView_imgs);
		initUI_gridView_imgs();
	}

	private void initUI_gridView_imgs() {
		imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(this, imgs, true);
		gridView_imgs.setAdapter(imgsShowGridViewAdapter);
		// Rows are the image count divided by 4, rounded up, and each row is passed as a quarter.
		// For example, 5 images give 5/4 = 1 with a remainder, so 2 rows and 0.5; 8 give exactly 2
		// rows and 0.5; 0 give 0.
		if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
			ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4) * (1.0f / 4.0f));
		} else {
			ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4 + 1) * (1.0f / 4.0f));
		}
	}

	/**
	 * 上传图片 getData_file_uploadImag<br>
	 */
	private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
		RequestParams params = new RequestParams();
		// The image goes up as multipart. The filePath ParamInfo travels with the request, and the
		// handler's filePath field is what onCallbackSuccess later copies onto the Img.
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		try {
			params.put("image", image);
			ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
			lstParamInfo.add(paramInfo);
			APIUtil.request(FriendsCircleAddFinalActivity.this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
		} catch (FileNotFoundException e) {
			// No request was sent, so the progress entry added in onActivityResult must be cleared
			// here or the dialog would stay up.
			e.printStackTrace();
			progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}

	}

	/**
	 * 新增朋友圈信息 getData_friendscircle_add<br>
	 */
	private void getData_friendscircle_add(String content, String img) {
		RequestParams params = new RequestParams();
		params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		params.put("content", content);
		params.put("img", img);

		APIUtil.request(FriendsCircleAddFinalActivity.this, 2, "api/friendcircle/add", params, Friendscircle_add_HttpResponseHandler.class);
	}

	/**
	 * Runs on the thread that created it in onCreate, so the grid and finish calls below happen
	 * there rather than in the HTTP callbacks. Codes 3 and 4 are handled as no-ops.
	 */
	private class CommentAddActivityHandler extends Handler {
		public static final int MERCHANTS_ADDCONTENTS_SUCCESS = 1;
		public static final int FILE_UPLOADIMAG_SUCCESS = 2;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage" + " msg.what:" + msg.what);
			// 此处可以更新UI
			switch (msg.what) {
				case MERCHANTS_ADDCONTENTS_SUCCESS:
					// Reached only after the post request reports success.
					mainApplication.finishActivity(FriendsCircleAddFinalActivity.this, -1, -1, FriendsCircleAddFinalActivity.this.getIntent());
					break;
				case FILE_UPLOADIMAG_SUCCESS:
					// The same row calculation as initUI_gridView_imgs, redone because imgs has
					// just grown, before the adapter is told to redraw.
					if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
						ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4) * (1.0f / 4.0f));
					} else {
						ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4 + 1) * (1.0f / 4.0f));
					}
					imgsShowGridViewAdapter.notifyDataSetChanged();
					break;
				case UPDATE_LISTVIEW:
					break;
				case INIT_SELECTLISTVIEWFRAGMENT_DISTRICT:
					break;
				default:
					break;
			}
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
			FriendsCircleAddFinalActivity.this.progressDialogFragment.removeProgress(FriendsCircleAddFinalActivity.this.getString(R.string.app_handle_img));
		}

		/**
		 * Every instance gets the activity's progress dialog and its success callback here, at
		 * construction.
		 */
		public File_uploadImag_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			this.setProgressDialogFragment(FriendsCircleAddFinalActivity.this.progressDialogFragment);
			this.setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					Gson gson = new Gson();
					try {
						Img img = gson.fromJson(data, Img.class);
						imgs.add(img);
						img.setPath_sd(File_uploadImag_HttpResponseHandler.this.filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					msg.what = CommentAddActivityHandler.FILE_UPLOADIMAG_SUCCESS;
					FriendsCircleAddFinalActivity.this.handler.sendMessage(msg);

					return false;
				}
			});
		}
	}

	public class Friendscircle_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Friendscircle_add_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			this.setProgressDialogFragment(FriendsCircleAddFinalActivity.this.progressDialogFragment);
			// This handler overrides the ResultInfo form of onCallbackSuccess, paired with
			// setIfReturnAllData(true).
			this.setIfReturnAllData(true);
			this.setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					try {
						// A missing status or message only skips the toast; the finish message
						// below is still sent.
						Toast.makeText(FriendsCircleAddFinalActivity.this, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = CommentAddActivityHandler.MERCHANTS_ADDCONTENTS_SUCCESS;
					FriendsCircleAddFinalActivity.this.handler.sendMessage(msg);
					return false;

				}
			});
		}
	}

	/**
	 * 响应requestCode ，resultCode和Intent，必须和request时发送的一致
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Any other request code is ignored, and a null data Intent under code 10 does
			// nothing.
			case 10:// 图库
				ContentResolver cr = this.getContentResolver();
				if (data != null) {
					String filename_last = null;
					progressDialogFragment.addProgress(getString(R.string.app_handle_img));

					Uri mImageCaptureUri;
					Bitmap bitmap;
					// A standard picker returns a content URI. The custom gallery returns file
					// names as extras and leaves getData null.
					if (data.getData() != null) {// 如果是标准图库
						mImageCaptureUri = data.getData();// content://media/external/images/media/1235
						bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
					} else {// 如果是自定义图库
						mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

						filename_last = data.getStringExtra("filename");// 获得裁剪后的图片的名字
						String filename_temporary = data.getStringExtra("filename_temporary");// 获得拍照后得到的图片的名字

						try {
							// A non-empty photo name from the camera takes precedence. Otherwise
							// the cropped name is looked up under the QingYu/pic folder of
							// external storage. Both are decoded with 800 passed as the size
							// argument.
							if (filename_temporary != null && !"".equals(filename_temporary)) {
								mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last：" + Environment.getExternalStorageDirectory() + File.separator + filename_temporary);
								bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
							} else {
								mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last：" + Environment.getExternalStorageDirectory() + File.separator + filename_last);
								bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
							}

						} catch (Exception e) {
							e.printStackTrace();
							progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
							break;
						}
						// This branch also sets the URI to MediaStore's external images URI, which
						// is then passed here with the decoded bitmap.
						bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
					}
					mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
					mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
					mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
					// Picked images are first written into the imgCache folder inside the app's
					// cache directory.
					String newFolderPath = this.getCacheDir().getPath() + "/imgCache";
					String img_path;
					if (mImageCaptureUri != null || filename_last == null) {
						img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
						mainApplication.logUtil.d("img_path:" + img_path);
						img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
					}
					// The name is built from the current time in milliseconds, so two picks within
					// the same millisecond would share one name.
					String fileName = "img_" + System.currentTimeMillis() + ".jpg";
					mainApplication.logUtil.d("fileName:" + fileName);

					File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
					// Only a saved, non-empty file is uploaded; otherwise the progress entry is
					// cleared here, since no upload's onFinish will clear it.
					if (newFile != null && newFile.length() > 0) {
						mainApplication.logUtil.d("压缩成功");
						getData_file_uploadImag(newFile, bitmap, newFile.getAbsolutePath());
					} else {
						mainApplication.logUtil.d("压缩失败");
						progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
					}
				}

				break;
			default:
		}
	}

	@Override
	public void onBackPressed() {
		// Closes the screen directly, so the finishActivity path used after a successful post is
		// not taken.
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_title_left:// 返回
				this.finish();
				break;
			case R.id.tv_title_right:// 保存
				// Continues only when Validator reports the content field as not empty, using the
				// comment_info string.
				if (!Validator.checkIsNull(this, edt_content, getString(R.string.comment_info))) {
					String img = null;
					// Names are joined with commas, so a.jpg and b.jpg become "a.jpg,b.jpg". With
					// no images, img stays null and is sent as-is.
					for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
						if (img == null) {
							img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
						} else {
							img = img + "," + imgsShowGridViewAdapter.lstData.get(i).getImagename();
						}
					}
					// The text is trimmed before sending, so surrounding whitespace is never
					// posted.
					getData_friendscircle_add(edt_content.getText().toString().trim(), img);
				}
				break;
			default:
				break;
		}
	}
}
