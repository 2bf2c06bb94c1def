/*
 * Lets the user pick or photograph a background image, shows it, and stores its saved path in
 * shared preferences when the title's right button is tapped. onCreate creates the Img holder and
 * wires the title buttons. initCache then loads the stored path from "user_share" and displays
 * that file or a default drawable. Tapping the image starts SelectPicPopupWindow for result with
 * request code 10. onActivityResult decodes the returned image, saves a copy under the external
 * "QingYu/pic/final" folder, shows it and records the new path in img, which the right button
 * later commits before finishing with RESULT_OK.
 */
package com.beltevan.qingyu.manage;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

import java.io.File;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

public class HYYActivity extends BaseFinalActivity implements
		android.view.View.OnClickListener {

	public final static String UID = "uid";
	private RootHandler handler;
	@ViewInject(id = R.id.img_current, click = "onClick")
	private ImageView img_current;
	private SharedPreferences user_share;
	private TitelCustom titelCustom;
	/**
	 * Holds the path of the image currently shown; the right button commits it only when it is
	 * non-empty.
	 */
	private Img img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hyy);

		if (handler == null) {
			handler = new RootHandler();
		}

		// Must exist before initCache, which writes the stored path into it.
		img = new Img();

		initUI();
		initCache();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.img_title_left:// 标题栏左侧按钮
			finish();
			break;

		case R.id.tv_title_right:
			// A path is present only if initCache found a stored one or onActivityResult saved a
			// file; otherwise the tap does nothing and the screen stays open.
			if (img.getPath_sd() != null && !"".equals(img.getPath_sd())) {
				SharedUtil.commitInfo(user_share, "img_path_name",
						img.getPath_sd());
				mainApplication.finishActivity(this, RESULT_OK, 0,
						null);
			}

			break;

		case R.id.img_current:// 选择图片

			// In developer mode, reflectively calls StrictMode's hidden
			// incrementExpectedActivityCount to tell it to expect one more popup instance; any
			// failure is printed and ignored.
			if (MainApplication.Config.DEVELOPER_MODE) {
				try {

					Method m = StrictMode.class.getMethod(
							"incrementExpectedActivityCount", Class.class);

					m.invoke(null, SelectPicPopupWindow.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}

			Intent intent = new Intent(HYYActivity.this,
					SelectPicPopupWindow.class);
			
			// Handed to the popup, which may send it back as the "filename" extra when a photo is
			// taken.
			String filename_last = "img_" + System.currentTimeMillis() + ".jpg";

			intent.putExtra("filename", filename_last);
			startActivityForResult(intent, 10);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Matches the request code passed to startActivityForResult in onClick.
			case 10:
				Bitmap bitmap;
				Uri mImageCaptureUri = null;
				String filename_last = null;
				ContentResolver cr = getContentResolver();

				// 取得返回的Uri,基本上选择照片的时候返回的是以Uri形式，但是在拍照中有得机子呢Uri是空的，所以要特别注意
				if (data != null) {
					if (data.getData() != null) {
						mImageCaptureUri = data.getData();

						// 将Uri携带的图片数据内容(优化处理过)取出来
						bitmap = BitmapUtil
								.getBitmap(HYYActivity.this, cr, mImageCaptureUri);
					} else {
						// Camera case with no data URI: the media store URI stands in so the later
						// orientation fix and getFilePath still receive a non-null URI.
						mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						filename_last = data.getStringExtra("filename");
						String filename_temporary = data
								.getStringExtra("filename_temporary");

						// 将拍出的照片数据内容(优化处理过)取出来
						try {
							// Prefers the temporary file name; otherwise builds the path from
							// external storage plus "/QingYu/pic/" and the returned file name,
							// decoding with an 800 limit.
							if (null != filename_temporary && !"".equals(filename_temporary)) {
								
								mainApplication.logUtil.d("filename_last："+filename_temporary);
								
								bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
							} else {
								bitmap = BitmapUtil.decodeFileUpright(
										Environment
												.getExternalStorageDirectory()
												.getPath()
												+ "/QingYu/pic/"
												+ File.separator + filename_last,
										800);
							}

						} catch (Exception e) {
							e.printStackTrace();
							// A decode failure leaves the switch, so nothing is saved, shown or
							// recorded.
							break;
						}

						bitmap = BitmapUtil.getBitmap_portrait(cr,mImageCaptureUri, bitmap);
					}
				} else {
					// No result data means no image to process.
					break;
				}

				
				mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
				mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
				mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
				
				String newFolderPath = Environment
						.getExternalStorageDirectory() + "/QingYu/pic/final";
				
				// Both branches above leave mImageCaptureUri non-null, so this block runs and
				// filename_last becomes the last path segment, e.g. ".../DCIM/a.jpg" gives
				// "a.jpg".
				if (mImageCaptureUri != null || filename_last == null) {
					String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
					mainApplication.logUtil.d("img_path:"+img_path);
					
					filename_last = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
					
				}
				
				// The saved copy gets a fresh timestamp name, so every accepted pick writes a new
				// file into the final folder.
				String fileName = "img_"+System.currentTimeMillis()+".jpg";
				mainApplication.logUtil.d("fileName:"+fileName);
				File newFile = BitmapUtil.save_BitmapToFile(bitmap,
						newFolderPath, fileName);
				// Only a non-empty saved file updates the preview and img; on failure the previous
				// path stays in effect.
				if (newFile != null && newFile.length() > 0){
					
						mainApplication.logUtil.d(getString(R.string.app_img_succeed));

						img_current.setImageBitmap(bitmap);

						// 得到目标路径
						img.setPath_sd(newFile.getAbsolutePath());

						
				} else {
					mainApplication.logUtil.d(getString(R.string.app_img_Failure));
				}

				break;

			default:
				break;
			}

		}
	}

	// 缓存中获取背景图片路径并显示
	private void initCache() {
		// Reads the same "img_path_name" key the right button commits, defaulting to "" when
		// nothing was saved.
		user_share = getSharedPreferences("user_share", MODE_PRIVATE);
		img.setPath_sd(user_share.getString("img_path_name", ""));

		if (!"".equals(img.getPath_sd())) {
			LoadLocalImageUtil.getInstance().displayFromSDCard(img.getPath_sd(),
					img_current);
		} else {
			LoadLocalImageUtil.getInstance().displayFromDrawable(
					R.drawable.bg_login, img_current);
		}
		
	}

	private void initUI() {

		// 隐藏键盘
		getWindow().getDecorView().setOnTouchListener(
				new ViewUtil.OnTouchListener_softInput_hide());

		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);

		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);

		img_current
				.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

	}

	/**
	 * Reacts only to SOFTWARE_CONTENTS_SUCCESS by finishing; every other message code is ignored.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_UI = 1;
		public static final int UPDATE_LISTVIEW = 3;
		public static final int SOFTWARE_CONTENTS_SUCCESS = 4;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			switch (msg.what) {
			case SOFTWARE_CONTENTS_SUCCESS:
				finish();
				break;

			default:
				break;
			}
		}
	}

}
