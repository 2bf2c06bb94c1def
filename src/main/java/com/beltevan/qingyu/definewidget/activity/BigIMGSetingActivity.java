/*
 * Lets the user pick one large image and stores its path under a preference key that the caller
 * supplies. onCreate reads that key from the "data" extra, sets up the title bar, then shows
 * either the image already stored under the key or a default drawable. Tapping the image opens
 * SelectPicPopupWindow, and onActivityResult decodes what comes back, saves a copy into
 * QingYu/pic/final and puts that copy's path into the shared img field. The title bar's right
 * button commits that path to preferences and finishes with the Img in the result intent.
 */
package com.beltevan.qingyu.definewidget.activity;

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
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

import java.io.File;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 设置大图
 */
public class BigIMGSetingActivity extends BaseFinalActivity implements
		View.OnClickListener {
	/**
	 * Public for callers; inside onActivityResult a parameter with the same name shadows it, and
	 * the picker here is started with request code 10.
	 */
	public static final int requestCode = 35;
	private RootHandler handler;
	private TitelCustom titelCustom;
	/**
	 * Filled from R.id.img_current by the ViewInject annotation, which also routes its clicks to
	 * onClick; initUI and initCache use it after setContentView.
	 */
	@ViewInject(click = "onClick", id = R.id.img_current)
	private ImageView img_current;
	/**
	 * Preference key passed in the "data" extra; when it is null, initCache never loads
	 * preferences, user_share stays null and the confirm branch in onClick does nothing.
	 */
	private String imgSavePath;
	private SharedPreferences user_share;
	/**
	 * Path of the image on screen: the stored value at start, then the saved copy after each
	 * successful pick.
	 */
	private Img img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bigimgseting);
		if (handler == null) {
			handler = new RootHandler();
		}
		if (getIntent() != null) {
			imgSavePath = getIntent().getStringExtra("data");
		}
		img = new Img();
		// 初始化UI界面
		initUI();
		// 初始化缓存
		initCache();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_left:
			finish();
			break;
		case R.id.tv_title_right:
			// Confirm needs both an image path and a preference key; otherwise the tap is ignored
			// and the activity stays open.
			if (img.getPath_sd() != null && !"".equals(img.getPath_sd())) {
				if (imgSavePath != null && !"".equals(imgSavePath)) {
					SharedUtil.commitInfo(user_share, imgSavePath,
							img.getPath_sd());
					Intent intent = getIntent();
					// The bitmap is dropped before the Img is put into the result, so only the
					// path is carried by the intent.
					img.setBitmap(null);
					intent.putExtra(Img.class.getName(), img);
					mainApplication.finishActivity(this, RESULT_OK, -1, intent);
				}
			}
			break;
		case R.id.img_current:
			// In developer mode this raises StrictMode's expected instance count for the popup
			// class through reflection; a failed lookup or call is only printed, and the picker
			// still opens.
			if (MainApplication.Config.DEVELOPER_MODE) {
				try {
					java.lang.reflect.Method m = StrictMode.class.getMethod(
							"incrementExpectedActivityCount", Class.class);
					m.invoke(null, SelectPicPopupWindow.class);// 这就是最核心的代码
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			// Gives the popup a fresh name of the form img_<current millis>.jpg, which may come
			// back in the "filename" extra.
			final String filename_last = "img_"
					+ System.currentTimeMillis() + ".jpg";
			intent.putExtra("filename", filename_last);
			startActivityForResult(intent, 10);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 10:
				ContentResolver cr = getContentResolver();
				String filename_last = null;
				if (data == null) {
					// 用户放弃上传了的
					return;
				}
				Uri mImageCaptureUri = null;
				Bitmap bitmap = null;
				// The result has two shapes: a content Uri in getData, decoded through the
				// resolver, or file names in extras, decoded from disk and then passed with the
				// media store Uri to getBitmap_portrait.
				if (data.getData() != null) {
					mImageCaptureUri = data.getData();
					bitmap = BitmapUtil.getBitmap(this, cr,
							mImageCaptureUri);
				} else {
					mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					filename_last = data.getStringExtra("filename");
					String filename_temporary = data
							.getStringExtra("filename_temporary");
					try {
						// A non-empty filename_temporary is decoded as given; otherwise the file
						// is looked up by filename_last under QingYu/pic on external storage.
						if (filename_temporary != null
								&& !"".equals(filename_temporary)) {
							mainApplication.logUtil
									.d("Environment.getExternalStorageDirectory()+File.separator+filename_last："
											+ Environment
													.getExternalStorageDirectory()
											+ File.separator
											+ filename_temporary);
							bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 1024);
						} else {
							mainApplication.logUtil
									.d("Environment.getExternalStorageDirectory()+File.separator+filename_last："
											+ Environment
													.getExternalStorageDirectory()
											+ File.separator
											+ filename_last);
							bitmap = BitmapUtil
									.decodeFileUpright(
											(Environment
													.getExternalStorageDirectory()
													.getPath()
													+ "/QingYu/pic/"
													+ File.separator + filename_last),
											1024);

						}
					} catch (Exception e) {
						// Any decode error drops this result without touching the preview or img.
						e.printStackTrace();
						return;
					}
					bitmap = BitmapUtil.getBitmap_portrait(cr,
							mImageCaptureUri, bitmap);
				}
				mainApplication.logUtil.d("mImageCaptureUri:"
						+ mImageCaptureUri);
				mainApplication.logUtil.d("bitmap.getWidth()"
						+ bitmap.getWidth());
				mainApplication.logUtil.d("bitmap.getHeight()"
						+ bitmap.getHeight());
				// The chosen image is saved again as a new timestamped JPEG in QingYu/pic/final,
				// and that copy, not the source file, becomes img's path.
				String newFolderPath = Environment
						.getExternalStorageDirectory()
						+ "/QingYu/pic/final";
				String fileName = "img_"
						+ System.currentTimeMillis() + ".jpg";
				if (mImageCaptureUri != null || filename_last == null) {
					String img_path = BitmapUtil.getFilePath(this,
							mImageCaptureUri);
					mainApplication.logUtil.d("img_path:" + img_path);
					// Keeps the last path segment, e.g. /x/QingYu/pic/img_1.jpg gives img_1.jpg.
					filename_last = img_path.substring(
							img_path.lastIndexOf("/") + 1, img_path.length());
				}
				mainApplication.logUtil.d("fileName:" + fileName);
				File newFile = BitmapUtil.save_BitmapToFile(bitmap,
						newFolderPath, fileName);
				// Only a written, non-empty file updates the preview and img; on failure the
				// earlier path stays, so confirm keeps the previous choice.
				if (newFile != null && newFile.length() > 0) {
					mainApplication.logUtil
							.d(getString(R.string.app_img_succeed));
					img_current.setImageBitmap(bitmap);
					img.setPath_sd(newFile.getAbsolutePath());
				} else {
					mainApplication.logUtil
							.d(getString(R.string.app_img_Failure));
				}
				break;
			}
		}
	}

	/**
	 * 初始化缓存
	 */
	private void initCache() {
		// The stored path defaults to an empty string, which selects the default drawable below.
		if (imgSavePath != null) {
			user_share = getSharedPreferences("user_share", 0);
			img.setPath_sd(user_share.getString(imgSavePath, ""));
		}
		if (!"".equals(img.getPath_sd())) {
			// 从存储中读取图片
			LoadLocalImageUtil.getInstance().displayFromSDCard(
					img.getPath_sd(), img_current);
		} else {
			// 给定默认值
			LoadLocalImageUtil.getInstance().displayFromDrawable(
					R.drawable.bg_talk_def1, img_current);
		}
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
		// 初始化事件
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.tv_title_right.setOnClickListener(this);
		img_current.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
	}

	/**
	 * Created once in onCreate; of its codes only SOFTWARE_CONTENTS_SUCCESS is acted on, by
	 * closing the activity, and every message is logged.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_UI = 1;
		public static final int UPDATE_LISTVIEW = 3;// 更新图片
		public static final int SOFTWARE_CONTENTS_SUCCESS = 4;// 软件升级更新返回
		private RootHandler() {
		}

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
