/*
 * Shows one user's album photos in a GridView and lets the title bar's right button add a photo.
 * The first onCreateView builds the grid adapter and requests api/photo/lists for the activity's
 * uid. A picked image comes back through onActivityResult, which decodes it, saves a JPEG copy
 * under the cache's imgCache folder and posts it to api/photo/add. The response handler classes
 * are passed to APIUtil.request together with this fragment. They change the adapter's lstData and
 * send a RootHandler message, which refreshes the grid and recomputes its height.
 */
package com.beltevan.qingyu.userinfo;

import android.app.Activity;
import android.app.Fragment;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.common.CCUtil;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 首页，个人空间<br/>
 * UserAlbumFragment
 */
public class UserAlbumFragment extends Fragment implements View.OnClickListener {
	/**
	 * Set from getActivity() in onCreateView; every handler and request reads mainApplication,
	 * progressDialogFragment, titelCustom or uid through it, so none of them may run before the
	 * first onCreateView.
	 */
	private UserAlbumUniteActivity userAlbumUniteActivity;

	/**
	 * Kept across onCreateView calls, so the layout is inflated and the photo list requested only
	 * once; later calls return the same view.
	 */
	private View view_root;
	private GridView gridView_imgs;
	private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;

	/**
	 * Created in onCreate with the no-argument Handler constructor, so it is bound to the Looper
	 * of the thread running onCreate and its messages touch the views on that thread.
	 */
	private RootHandler handler;

	private class RootHandler extends Handler {
		public static final int UPDATE_UI_IMG_PHOTO = 1;
		public static final int FILE_UPLOADIMAG_SUCCESS = 2;
		public static final int PHOTO_ADD_SUCCESS = 3;
		public static final int PHOTO_DELETE_SUCCESS = 4;

		@Override
		public void handleMessage(Message msg) {
			userAlbumUniteActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
			// Every case ends with the same refresh. The grid's height is set from the column
			// count, the item count and 10dp spacing, so it must be recomputed after any change to
			// lstData, also while the fragment is not shown: its view is kept for the next showing.
			switch (msg.what) {
			case UPDATE_UI_IMG_PHOTO:
				imgsShowGridViewAdapter.notifyDataSetChanged();
				ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(), imgsShowGridViewAdapter.getCount(), SystemUtil.dip2px(userAlbumUniteActivity, 10));
				break;
			// 上传文件成功
			case FILE_UPLOADIMAG_SUCCESS:
				imgsShowGridViewAdapter.notifyDataSetChanged();
				Img img = null;
				if (msg.obj != null) {
					img = (Img) msg.obj;

				}
				ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(), imgsShowGridViewAdapter.getCount(), SystemUtil.dip2px(userAlbumUniteActivity, 10));

				break;
			// 添加图片成功
			case PHOTO_ADD_SUCCESS:
				imgsShowGridViewAdapter.notifyDataSetChanged();
				ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(), imgsShowGridViewAdapter.getCount(), SystemUtil.dip2px(userAlbumUniteActivity, 10));
				break;
			case PHOTO_DELETE_SUCCESS:
				imgsShowGridViewAdapter.notifyDataSetChanged();
				ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(), imgsShowGridViewAdapter.getCount(), SystemUtil.dip2px(userAlbumUniteActivity, 10));
				break;
			// A message with any other what does nothing here, for example the Message the add
			// callback sends before its PHOTO_ADD_SUCCESS one, whose what stays 0.
			default:
				break;
			}
		}
	}

	/**
	 * 获取用户个人空间图片
	 */
	public class Photo_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		public Photo_lists_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}

		private void init() {
			// 设置回调函数
			setCallback(new Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					userAlbumUniteActivity.mainApplication.logUtil.d("data:" + data);

					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Img>>() {
					}.getType();

					ArrayList<Img> imgs_crt = null;
					try {
						imgs_crt = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A null from Gson, which it returns for an empty body, and a caught parse
					// error both end here with nothing added.
					if (imgs_crt != null && imgs_crt.size() > 0) {
						imgsShowGridViewAdapter.lstData.addAll(imgs_crt);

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
	 * 添加图片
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
			// Removes the progress entry keyed by the same app_handle_img string that
			// onActivityResult added before decoding the picked image.
			userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
			super.onFinish();
		}

		private void init() {

			// Paired with the ResultInfo overload of onCallbackSuccess below; the list and upload
			// handlers set no such flag and override the String overload instead.
			setIfReturnAllData(true);

			// 设置回调函数
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					userAlbumUniteActivity.mainApplication.logUtil.d("resultInfo:" + resultInfo);

					Message msg = new Message();

					Gson gson = new Gson();

					Message message = new Message();
					if (resultInfo != null) {
						if (resultInfo.getStatus() != null) {

							// 添加成功
							if (resultInfo.getStatus().getCode() == 0) {
								String s = null;
								// Uses the server's own status message when present, otherwise the
								// generic app_succeed string.
								if (resultInfo.getStatus().getMsg() != null) {
									s = resultInfo.getStatus().getMsg();
								} else {
									s = getString(R.string.app_succeed);
								}
								Toast toast = Toast.makeText(userAlbumUniteActivity, s, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();

								handler.sendMessage(message);

								// 返回了新添加的图片
								if (resultInfo.getData() != null) {
									// The returned data object is turned back into JSON text with
									// toString and parsed again as a single Img.
									Img img = gson.fromJson(resultInfo.getData().toString(), Img.class);
									// Added to lstData before the message is sent, so the
									// handler's getCount already includes the new photo when it
									// resizes the grid.
									imgsShowGridViewAdapter.lstData.add(img);

									msg.obj = img;
									msg.what = RootHandler.PHOTO_ADD_SUCCESS;
									handler.sendMessage(msg);
								}
							}

						}

					}
					return false;
				}
			});
		}
	}

	/**
	 * 删除图片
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

			// Same flag as the add handler, so the callback below receives the whole ResultInfo.
			setIfReturnAllData(true);

			// 设置回调函数
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					userAlbumUniteActivity.mainApplication.logUtil.d("resultInfo:" + resultInfo);
					Message message = new Message();

					if (resultInfo != null) {
						if (resultInfo.getStatus() != null) {

							// 删除成功
							if (resultInfo.getStatus().getCode() == 0) {

								// Unlike the add handler, the toast text is built by CCUtil from
								// the ResultInfo rather than read from the status message here.
								String s = CCUtil.getInstance().getShowMsg_ofResultInfo(userAlbumUniteActivity, resultInfo);
								Toast toast = Toast.makeText(userAlbumUniteActivity, s, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();

								// Only a refresh is requested; this callback itself does not
								// remove any item from lstData.
								message.what = RootHandler.PHOTO_DELETE_SUCCESS;
								handler.sendMessage(message);

							}
						}

					}
					return false;
				}
			});
		}
	}

	/**
	 * 文件上传
	 */
	public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

		/**
		 * 文件路径
		 */
		private String filePath;

		/**
		 * 文件路径
		 * 
		 * @return 文件路径
		 */
		public String getFilePath() {
			return filePath;
		}

		/**
		 * 文件路径
		 */
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		/**
		 * 原图片
		 */
		private Bitmap bitmap;

		/**
		 * 原图片
		 * 
		 * @return 原图片
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/**
		 * 原图片
		 * 
		 * @param bitmap
		 *            原图片
		 */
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

			// Closes the same app_handle_img progress entry as the add handler.
			userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}

		private void init() {

			// 设置回调函数
			setCallback(new Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {

					userAlbumUniteActivity.mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();

					Gson gson = new Gson();
					try {
						// If the body parses to null, setPath_sd throws and the catch below skips
						// both the list insert and the refresh.
						Img img = gson.fromJson(data, Img.class);
						img.setPath_sd(filePath);
						imgsShowGridViewAdapter.lstData.add(img);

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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made here so it exists before any request can be started from onCreateView.
		handler = new RootHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The host must be a UserAlbumUniteActivity; any other activity makes this cast throw.
		userAlbumUniteActivity = (UserAlbumUniteActivity) getActivity();

		if (view_root == null) {
			view_root = inflater.inflate(R.layout.fragment_album_user, container, false);

			// 初始化界面对象
			initUI(view_root);

			// 从服务器获取数据
			getData_photo_lists(userAlbumUniteActivity.uid);

		}

		// Runs on every onCreateView, not only the first, so the title button is pointed at this
		// fragment again each time the view is reused.
		updateUI();

		return view_root;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// The title button belongs to the activity, so this fragment listens to it only while
		// visible and drops the listener when hidden.
		if (hidden) {
			userAlbumUniteActivity.titelCustom.img_title_right.setOnClickListener(null);
		} else {
			userAlbumUniteActivity.titelCustom.img_title_right.setOnClickListener(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 10 is the one onClick passes to startActivityForResult; cancelled results
		// and a null intent do nothing and add no progress entry.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 10:
				// 获取系统ContentProvider解析者
				ContentResolver cr = userAlbumUniteActivity.getContentResolver();
				Uri mImageCaptureUri = null;
				String filename_last = null;

				if (data != null) {
					Bitmap bitmap;

					// From here each path must remove this entry: the decode catch and a failed
					// save remove it directly, while a sent add request leaves it to
					// Photo_add_HttpResponseHandler.onFinish.
					userAlbumUniteActivity.progressDialogFragment.addProgress(getString(R.string.app_handle_img));
					// A returned content Uri is decoded directly; otherwise the image is read from
					// file names in the extras, and the Uri is set to the external images table
					// for the portrait step.
					if (data.getData() != null) {
						mImageCaptureUri = data.getData();
						bitmap = BitmapUtil.getBitmap(getActivity(), cr, mImageCaptureUri);
					} else {
						mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						filename_last = data.getStringExtra("filename");
						String filename_temporary = data.getStringExtra("filename_temporary");

						try {
							// If the temporary name is null or empty, the bitmap is read from
							// QingYu/pic under external storage using the name returned in
							// "filename". Both branches pass the same 800 to decodeFileUpright.
							if (filename_temporary == null || "".equals(filename_temporary)) {
								bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
							} else {
								userAlbumUniteActivity.mainApplication.logUtil.d("filename_last：" + filename_temporary);
								bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
							}
						} catch (Exception e) {
							e.printStackTrace();
							userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
							// Leaves the switch, so nothing is saved or uploaded when decoding
							// throws.
							break;
						}
						// Passes the decoded bitmap, the resolver and the Uri to
						// BitmapUtil.getBitmap_portrait and keeps the bitmap it returns.
						bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
					}

					userAlbumUniteActivity.mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
					userAlbumUniteActivity.mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
					userAlbumUniteActivity.mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());

					// 缓存文件夹路径
					String newFolderPath = userAlbumUniteActivity.getCacheDir().getPath() + "/imgCache";
					if (mImageCaptureUri != null || filename_last == null) {
						String img_path = BitmapUtil.getFilePath(getActivity(), mImageCaptureUri);
						userAlbumUniteActivity.mainApplication.logUtil.d("img_path:" + img_path);
						img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
					}
					// 用来存储新文件文件名
					String fileName = "img_" + System.currentTimeMillis() + ".jpg";
					userAlbumUniteActivity.mainApplication.logUtil.d("fileName:" + fileName);
					File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
					// Only a file that exists and is non-empty is uploaded; otherwise the result
					// is logged and its progress entry is removed.
					if (newFile != null && newFile.length() > 0) {
						userAlbumUniteActivity.mainApplication.logUtil.d("压缩成功");

						// 与服务器交互存储数据
						getData_photo_add(newFile, bitmap);

					} else {
						userAlbumUniteActivity.mainApplication.logUtil.d("压缩失败");
						userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
					}

				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_title_right:

			// In developer mode the hidden StrictMode.incrementExpectedActivityCount is called by
			// reflection so StrictMode's instance counting expects one more SelectPicPopupWindow;
			// if the call fails the exception is only printed.
			if (MainApplication.Config.DEVELOPER_MODE) {
				try {
					Method m = StrictMode.class.getMethod("incrementExpectedActivityCount", Class.class);
					m.invoke(null, SelectPicPopupWindow.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}

			Intent intent = new Intent(userAlbumUniteActivity, SelectPicPopupWindow.class);
			// Passed as the filename extra; onActivityResult reads an extra of the same key from
			// the returned intent when it gets no content Uri.
			String filename_last = "img_" + System.currentTimeMillis() + ".jpg";
			intent.putExtra("filename", filename_last);
			// Started from the fragment, so the result comes back to this fragment's
			// onActivityResult with request code 10.
			startActivityForResult(intent, 10);

			break;
		default:
			break;
		}

	}

	/**
	 * 初始化UI
	 * 
	 * @param view_root
	 */
	private void initUI(View view_root) {
		gridView_imgs = (GridView) view_root.findViewById(R.id.gridView_imgs);
		initUI_gridView_imgs();
	}

	/**
	 * 初始化UI
	 */
	private void initUI_gridView_imgs() {

		// Starts with an empty list that the photo-list response fills. The delete callback sends
		// the photo value of the tapped item to the server and returns false.
		imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(userAlbumUniteActivity, new ArrayList<Img>(), false, true, new ImgsShow2GridViewAdapter.DeleteImgInterface() {
			@Override
			public boolean onDeleteImg(int position) {

				// 服务器删除
				getData_photo_delete(imgsShowGridViewAdapter.lstData.get(position).getPhoto());
				return false;
			}
		});
		gridView_imgs.setAdapter(imgsShowGridViewAdapter);

		// Sizes the grid for zero items; the handler resizes it after each response that changes
		// lstData.
		ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(), imgsShowGridViewAdapter.getCount(), SystemUtil.dip2px(userAlbumUniteActivity, 10));

	}

	/**
	 * 更新数据
	 */
	private void updateUI() {
		// Called from onCreateView; onHiddenChanged sets and clears the same listener afterwards.
		userAlbumUniteActivity.titelCustom.img_title_right.setOnClickListener(this);

	}

	/**
	 * 删除图片
	 */
	private void getData_photo_delete(String photo) {
		RequestParams params = new RequestParams();
		// Each request carries the user's ucode from the application's user info together with its
		// own fields.
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
		params.put("photo", photo);
		APIUtil.request(this, 2, "api/photo/delete", params, Photo_delete_HttpResponseHandler.class);
	}

	/**
	 * 添加图片
	 */
	private void getData_photo_add(File image, Bitmap bitmap) {
		RequestParams params = new RequestParams();
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
		try {
			// If put throws FileNotFoundException, the exception is printed and the add request
			// below is still sent, without the image field.
			params.put("image", image);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		APIUtil.request(this, 2, "api/photo/add", params, Photo_add_HttpResponseHandler.class);
	}

	/**
	 * 从服务器获取数据
	 * 
	 * @param uid
	 *            用户uid
	 */
	private void getData_photo_lists(long uid) {
		RequestParams params = new RequestParams();
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
		// uid comes from the host activity and is passed as a long request parameter.
		params.put("uid", uid);
		APIUtil.request(this, 2, "api/photo/lists", params, Photo_lists_HttpResponseHandler.class);
	}

	/**
	 * 上传img数据
	 * 
	 * @param filePath
	 *            文件路径
	 */
	private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
		RequestParams params = new RequestParams();
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
		// Here the request is inside the try, so a missing file sends nothing, unlike
		// getData_photo_add.
		try {
			params.put("image", image);
			ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
			lstParamInfo.add(paramInfo);
			APIUtil.request(this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
