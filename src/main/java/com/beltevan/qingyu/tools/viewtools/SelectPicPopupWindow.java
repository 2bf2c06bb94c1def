package com.beltevan.qingyu.tools.viewtools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.FinalVarible;
import com.beltevan.qingyu.tools.BitmapUtil;

import java.io.File;

/**
 * A bottom panel that gets a picture: take a photo, pick one from the gallery, or cancel.
 * In: "filename" (name for the photo) and optional "type", which is echoed back.
 * Out, RESULT_OK: a gallery pick carries its Uri as data; a photo carries "filename", the photo
 * being external storage/QingYu/pic/filename, or, when the camera only gave a thumbnail (no
 * external storage), "filename_temporary", the full path of that thumbnail saved in the cache.
 * Cancel gives RESULT_CANCELED with no data.
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;

	private String filename;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_picselete);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		// A touch outside the panel cancels.
		setFinishOnTouchOutside(true);

		filename = savedInstanceState != null ? savedInstanceState.getString("filename")
				: getIntent().getStringExtra("filename");
		if (filename == null || "".equals(filename)) {
			filename = "img_" + System.currentTimeMillis() + ".jpg";
		}
		type = getIntent().getIntExtra("type", -1);

		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filename", filename);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_photo: {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File photo = getPhotoFile();
			if (photo != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			}
			start(intent, TAKE_PHOTO);
			break;
		}
		case R.id.btn_pick_photo: {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			start(intent, PICK_PHOTO);
			break;
		}
		default:
			finish();
			break;
		}
	}

	private void start(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.pictureIsNull, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/** external storage/QingYu/pic/filename, or null when there is no external storage. */
	private File getPhotoFile() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + FinalVarible.PIC_PATH);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, filename);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		Intent result = new Intent();
		if (type != -1) {
			result.putExtra("type", type);
		}
		if (requestCode == PICK_PHOTO) {
			if (data == null || data.getData() == null) {
				Toast.makeText(this, R.string.pictureIsNull, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			result.setData(data.getData());
		} else {
			result.putExtra("filename", filename);
			File photo = getPhotoFile();
			if (photo == null || photo.length() == 0) {
				// The camera wrote no file: keep the thumbnail it returned instead.
				Bitmap thumbnail = data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data")
						: null;
				File temporary = BitmapUtil.save_BitmapToFile(thumbnail,
						getCacheDir().getPath() + FinalVarible.PIC_PATH_IN_CACHE, filename);
				if (temporary == null) {
					Toast.makeText(this, photo == null ? R.string.nosdcartosavePic : R.string.pictureIsNull,
							Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				result.putExtra("filename_temporary", temporary.getAbsolutePath());
			}
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
