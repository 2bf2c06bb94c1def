/*
 * Shows a merchant's photo album as a grid and lets the user add and delete photos through server
 * requests. onCreateView builds the view once, asks the server for the photo list and binds the
 * activity's title-right button. Tapping that button opens a picture chooser. onActivityResult
 * decodes the picked or captured image, saves a compressed copy in the cache and uploads it. Each
 * response handler is an inner class that edits the adapter's lstData and then posts a message to
 * RootHandler, which refreshes the grid and resizes it to its item count. The progress entry added
 * before decoding is removed on decode failure, on save failure, or when the add request finishes.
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
 * 商家相册片段
 */
public class ShopAlbumFragment extends Fragment implements View.OnClickListener{
	
	/**
	 * Host activity, cast in onCreateView. Every request, toast, log and progress call goes
	 * through it, so the fragment must sit inside a UserAlbumUniteActivity.
	 */
	private UserAlbumUniteActivity userAlbumUniteActivity;
	/**
	 * Kept across onCreateView calls so the grid and its loaded photos survive a view rebuild
	 * without a second list request.
	 */
	private View view_root;
	/**
	 * Created in onCreate on the main thread, so the UI work posted to it by the response
	 * callbacks runs on that thread.
	 */
	private RootHandler handler;
	private GridView gridView_imgs;
	/**
	 * Holds lstData, the list each response handler appends to, and maxItems, which updateUI sets.
	 */
	private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before onCreateView, so it exists by the time any request started there can answer.
		this.handler = new RootHandler();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		userAlbumUniteActivity = (UserAlbumUniteActivity) getActivity();
		// Inflation, grid setup and the list request happen only on the first call. Later calls
		// return the same view. Because the list handler appends to lstData, a second request
		// would add the photos twice. updateUI runs on every call.
		if(view_root == null){
			view_root = inflater.inflate(R.layout.fragment_album_user, container, false);
			initUI(view_root);
			//得相册数据
			getData_photo_lists(userAlbumUniteActivity.uid);
		}
		//更新界面显示
		updateUI();
		return view_root;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The title-right button belongs to the activity, so this fragment listens to it only
		// while shown and clears its listener when hidden.
		if(hidden){
			//隐藏
			userAlbumUniteActivity.titelCustom.img_title_right.setOnClickListener(null);
		}else{
			//显示
			userAlbumUniteActivity.titelCustom.img_title_right.setOnClickListener(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. A cancelled chooser leaves the album unchanged and
		// adds no progress entry.
		if(resultCode ==  userAlbumUniteActivity.RESULT_OK){
			switch (requestCode) {
			// 10 is the request code onClick uses when starting SelectPicPopupWindow.
			case 10:{//拍照和图片选择 返回结果
					//此处的文件分为 拍照 与 图库 两部分
					ContentResolver cr = userAlbumUniteActivity.getContentResolver();
					Uri mImageCaptureUri = null;
					Bitmap bitmap = null;
					String filename_last = null;
					if(data != null){
						userAlbumUniteActivity.progressDialogFragment.addProgress(getString(R.string.app_handle_img));
						// A result carrying a URI is taken as a gallery pick and decoded from that
						// URI. Otherwise the image is a camera capture read from a file.
						if(data.getData() != null){//.e.g 图库
							mImageCaptureUri = data.getData();
							bitmap = BitmapUtil.getBitmap(this.getActivity(), cr, mImageCaptureUri);
						}else{//e.g. 拍照
							// The camera branch has no URI of its own, so the external images
							// collection URI is used for the orientation step in
							// getBitmap_portrait and for the path lookup below.
							mImageCaptureUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							filename_last = data.getStringExtra("filename");
							String filename_temporary = data.getStringExtra("filename_temporary");
							try {
								// An empty or absent filename_temporary falls back to the
								// chooser's file name under external storage. For example,
								// filename img_5.jpg gives <external>/QingYu/pic//img_5.jpg, the
								// double slash coming from File.separator added after the trailing
								// slash.
								if(filename_temporary == null || "".equals(filename_temporary)){
									bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" +File.separator + filename_last, 800);
								}else{
									userAlbumUniteActivity.mainApplication.logUtil.d("filename_last："+filename_temporary);
									bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
								}
							} catch (Exception e) {
								e.printStackTrace();
								userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
								// break leaves the switch, so a decode failure ends result
								// handling with the progress entry removed and nothing uploaded.
								break;
							}
							bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
						}
						userAlbumUniteActivity.mainApplication.logUtil.d("mImageCaptureUri:"+mImageCaptureUri);
						userAlbumUniteActivity.mainApplication.logUtil.d("bitmap.getWidth()"+bitmap.getWidth());
						userAlbumUniteActivity.mainApplication.logUtil.d("bitmap.getHeight()"+bitmap.getHeight());
						
						// Compressed copies go under imgCache in the app's cache directory.
						String newFolderPath = userAlbumUniteActivity.getCacheDir().getPath()+"/imgCache";
						
						String fileName = null;
						// mImageCaptureUri is set in both branches above, so this condition holds
						// whenever data is non-null. Either way the file is named from the clock,
						// e.g. img_123.jpg when currentTimeMillis returns 123.
						if(mImageCaptureUri != null || filename_last ==null){
							String img_path= BitmapUtil.getFilePath(this.getActivity(), mImageCaptureUri); 
							userAlbumUniteActivity.mainApplication.logUtil.d("img_path:"+img_path);  
							img_path = img_path.substring(img_path.lastIndexOf("/")+ 1,img_path.length());
							fileName = "img_"+System.currentTimeMillis()+".jpg";
						}else{
							fileName = "img_"+System.currentTimeMillis()+".jpg";
						}
						userAlbumUniteActivity.mainApplication.logUtil.d("fileName:"+fileName);
						
						File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
						// Only a file that was written and is non-empty is uploaded.
						// Photo_add_HttpResponseHandler.onFinish removes the progress entry added
						// above; the else branch removes it when no upload starts.
						if(newFile != null && newFile.length()>0){
							userAlbumUniteActivity.mainApplication.logUtil.d("压缩成功");
							getData_photo_add(newFile,bitmap);
						}else{
							userAlbumUniteActivity.mainApplication.logUtil.d("压缩失败");
							userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 页面点击事件处理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_title_right:{//添加照片
				// Only in developer mode. StrictMode.incrementExpectedActivityCount is looked up
				// by reflection and called with SelectPicPopupWindow.class; any failure is printed
				// and ignored, and the picker still opens.
				if(MainApplication.Config.DEVELOPER_MODE){
					try {
						Method m = StrictMode.class.getMethod(
								"incrementExpectedActivityCount",
								new Class[] { Class.class });
						m.invoke(null, new Object[] { SelectPicPopupWindow.class });
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.gc();
				}
				Intent intent_SelectPicPopupWindow = new Intent(userAlbumUniteActivity,SelectPicPopupWindow.class);
				// The time-based name goes to the chooser. onActivityResult reads a filename extra
				// from the result intent to find a camera file when no temporary path comes back.
				String filename_last = "img_"+System.currentTimeMillis()+".jpg";
				intent_SelectPicPopupWindow.putExtra("filename", filename_last);
				// Started from the fragment, so the result returns to this fragment's
				// onActivityResult with request code 10.
				startActivityForResult(intent_SelectPicPopupWindow, 10);
				break;
			}
			default:
				break;
		}
	}
	
	
	
	/**
	 * UI初始化
	 * @param view_root
	 */
	private void initUI(View view_root) {
		gridView_imgs = (GridView) view_root.findViewById(R.id.gridView_imgs);
		initUI_gridView_imgs();
	}
	/**
	 * 初始化相册图片网格
	 */
	private void initUI_gridView_imgs() {
		// The adapter starts with an empty list. The list, upload and add handlers fill lstData
		// later.
		imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(userAlbumUniteActivity, new ArrayList<Img>(),false,true,new ImgsShow2GridViewAdapter.DeleteImgInterface() {
			// 删除一张图片的接口回调
			@Override
			public boolean onDeleteImg(int position) {
				// Sends the item's getPhoto value to the delete request. This callback itself does
				// not change lstData.
				getData_photo_delete(imgsShowGridViewAdapter.lstData.get(position).getPhoto());
				return false;
			}
		});
		gridView_imgs.setAdapter(imgsShowGridViewAdapter);
		// Sizes the grid for its current item count, with a spacing of 10dp converted to pixels.
		// At this point the adapter is empty, so it is sized for zero items.
		ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(),imgsShowGridViewAdapter.getCount(),SystemUtil.dip2px(userAlbumUniteActivity, 10));
	}
	
	/**
	 * 更新界面显示
	 */
	private void updateUI(){
		userAlbumUniteActivity.titelCustom.img_title_right.setOnClickListener(this);
		// VIP users (is_vip 1) get maxItems 12 and everyone else 7. This runs on each
		// onCreateView, so a VIP change takes effect the next time the view is created.
		if(userAlbumUniteActivity.mainApplication.getUserInfo().getIs_vip() == 1){//VIP
			imgsShowGridViewAdapter.maxItems = 12;
		}else{
			imgsShowGridViewAdapter.maxItems = 7;
		}
	}
	
	/**
	 * 实现一个Handler并重写handleMessage方法来处理消息
	 */
	private class RootHandler extends Handler {
		/**UI更新相册照片**/
		public static final int UPDATE_UI_IMG_PHOTO = 1;
		public static final int FILE_UPLOADIMAG_SUCCESS = 2;
		public static final int PHOTO_ADD_SUCCESS = 3;
		public static final int PHOTO_DELETE_SUCCESS = 4;
		
		@Override
		public void handleMessage(Message msg){
			userAlbumUniteActivity.mainApplication.logUtil.d("handleMessage msg.what:"+msg.what);
			// Every message refreshes the grid, also while the fragment is not shown: the response
			// callbacks have already changed lstData, and the view is kept for the next showing.
			switch (msg.what) {
			case UPDATE_UI_IMG_PHOTO:{
					imgsShowGridViewAdapter.notifyDataSetChanged();
					ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(),imgsShowGridViewAdapter.getCount(),SystemUtil.dip2px(userAlbumUniteActivity, 10));
				}
				break;
			case FILE_UPLOADIMAG_SUCCESS:{//多图分享上传成功
					imgsShowGridViewAdapter.notifyDataSetChanged();
					Img img = (Img)msg.obj;
					ViewUtil.setViewHigh_GridView(gridView_imgs,gridView_imgs.getNumColumns(), imgsShowGridViewAdapter.getCount(),SystemUtil.dip2px(userAlbumUniteActivity, 10));
				}
				break;
			case PHOTO_ADD_SUCCESS:{//图片添加成功
					imgsShowGridViewAdapter.notifyDataSetChanged();
					ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(),imgsShowGridViewAdapter.getCount(),SystemUtil.dip2px(userAlbumUniteActivity, 10));
				}
				break;
			case PHOTO_DELETE_SUCCESS:{//图片删除成功
				    imgsShowGridViewAdapter.notifyDataSetChanged();
					ViewUtil.setViewHigh_GridView(gridView_imgs, gridView_imgs.getNumColumns(),imgsShowGridViewAdapter.getCount(),SystemUtil.dip2px(userAlbumUniteActivity, 10));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 删除图片接口
	 * @param photo（商家图片）
	 */
	private void getData_photo_delete(String photo) {
		RequestParams params = new RequestParams();
		// ucode identifies the signed-in user for every request this fragment sends.
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(this.getActivity()));
		params.put("photo",photo);
		APIUtil.request(ShopAlbumFragment.this, 2, "api/photo/delete_merchants", params,  Photo_delete_HttpResponseHandler.class);
	}
	
	/**
	 * 图片添加
	 * @param image
	 * @param bitmap
	 */
	private void getData_photo_add(File image,Bitmap bitmap) {
		RequestParams params = new RequestParams();
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(this.getActivity()));
		try {
			// If the file cannot be found, the exception is only printed and the request is still
			// sent, without the image part.
			params.put("image", image);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		APIUtil.request(ShopAlbumFragment.this, 2, "api/photo/add_merchants", params,  Photo_add_HttpResponseHandler.class);
	}

	/**
	 * 图片列表请求接口
	 * @param uid
	 */
	private void getData_photo_lists(long uid) {
		RequestParams params = new RequestParams();
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(this.getActivity()));
		// uid selects whose album is listed and comes from the host activity; ucode is always the
		// signed-in user's.
		params.put("uid",uid);
		APIUtil.request(ShopAlbumFragment.this, 2, "api/photo/lists_merchants", params,  Photo_lists_HttpResponseHandler.class);
	}

	/**
	 * 文件上传接口
	 * @param image（文件）
	 * @param bitmap
	 * @param filePath
	 */
	private void getData_file_uploadImag(File image,Bitmap bitmap,String filePath) {
		RequestParams params = new RequestParams();
		params.put("ucode", userAlbumUniteActivity.mainApplication.getUserInfo().getUcode(this.getActivity()));
		try {
			params.put("image", image);
			ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
			APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath",filePath);
			lstParamInfo.add(paramInfo);
			// The ParamInfo list carries filePath along with the request. A missing file skips the
			// request entirely, unlike in getData_photo_add.
			APIUtil.request(ShopAlbumFragment.this, 2, "api/file/uploadimg", params,  File_uploadImag_HttpResponseHandler.class,lstParamInfo);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 文件上传回调处理
	 */
	public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		private Bitmap bitmap;
		private String filePath;

		public File_uploadImag_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		/**
		 * 缓存数据
		 * @return
		 */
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
			// Removes the same progress entry that onActivityResult adds, keyed by the
			// app_handle_img string.
			userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}
		/**
		 * 初始化
		 */
		private void init(){
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					userAlbumUniteActivity.mainApplication.logUtil.d("data:"+data);
					Message msg = new Message();
					Gson gson = new Gson();
					// A parse failure is only printed: nothing is added to lstData and no refresh
					// message is sent.
					try {
							//1.转成对象
							Img img = gson.fromJson(data, Img.class);
							img.setPath_sd(filePath);
							//2.添加到数据容器
							imgsShowGridViewAdapter.lstData.add(img);
							msg.obj = img;
							msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
							handler.sendMessage(msg);//更新UI
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		}
	}
	/**
	 * 图片列表处理类
	 */
	public class Photo_lists_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Photo_lists_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		/**
		 * 其他业务初始化
		 */
		private void init(){
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					userAlbumUniteActivity.mainApplication.logUtil.d("data:"+data);
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Img>>(){}.getType();
					ArrayList<Img> imgs_crt = null;
					try {
						imgs_crt = gson.fromJson(data, type);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An empty or unparsable response leaves the grid as it is. A non-empty one is
					// appended to whatever lstData already holds.
					if(imgs_crt != null && imgs_crt.size() > 0){
						imgsShowGridViewAdapter.lstData.addAll(imgs_crt);
						Message msg = new Message();
						msg.what = RootHandler.UPDATE_UI_IMG_PHOTO;
						handler.sendMessage(msg);//更新UI
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * 图片添加处理类
	 */
	public class Photo_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		private Bitmap bitmap;
		public Photo_add_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		/**
		 * 缓存数据
		 * @return
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		@Override
		public void onFinish() {
			// The progress entry is removed before super.onFinish, whatever the callback did.
			userAlbumUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
			super.onFinish();
		}
		private void init() {
			// Like the delete handler, this pairs setIfReturnAllData(true) with the ResultInfo
			// form of onCallbackSuccess, whereas the list and upload handlers use the String form.
			setIfReturnAllData(true);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					userAlbumUniteActivity.mainApplication.logUtil.d("resultInfo:"+resultInfo);
					Message msg = new Message();
					Gson gson = new Gson();
					Message message = new Message();
					// Status code 0 is the only success case. Any other result shows no toast here
					// and leaves lstData unchanged.
					if(resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0){
						// Shows the server's message if there is one, otherwise app_succeed.
						String s = resultInfo.getStatus().getMsg()!=null?resultInfo.getStatus().getMsg():getString(R.string.app_succeed);
						Toast toast=Toast.makeText(userAlbumUniteActivity, s, Toast.LENGTH_SHORT);
					    toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show(); 
						handler.sendMessage(message);
							//1.转成对象
							if(resultInfo.getData()!= null){
								// data is turned back into JSON with toString and parsed into an
								// Img. That Img is appended and drawn through PHOTO_ADD_SUCCESS.
								// Null data shows the toast but adds nothing.
								Img img = gson.fromJson(resultInfo.getData().toString(), Img.class);
								//2.添加到数据容器
								imgsShowGridViewAdapter.lstData.add(img);
								msg.obj = img;
								msg.what = RootHandler.PHOTO_ADD_SUCCESS;
								handler.sendMessage(msg);//更新UI
						   }
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * 图片删除处理类
	 */
	public class Photo_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler{
		private Bitmap bitmap;
		public Photo_delete_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		/**
		 * 缓存数据
		 * @return
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		@Override
		public void onFinish() {
			super.onFinish();
		}
		private void init() {
			setIfReturnAllData(true);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					userAlbumUniteActivity.mainApplication.logUtil.d("resultInfo:"+resultInfo);
					Message message = new Message();
					if(resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0){
						// The toast text is whatever CCUtil derives from the result.
						String s = CCUtil.getInstance().getShowMsg_ofResultInfo(userAlbumUniteActivity, resultInfo);
						Toast toast=Toast.makeText(userAlbumUniteActivity, s, Toast.LENGTH_SHORT);
					    toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show(); 
						// The refresh redraws lstData as it stands; this handler removes nothing
						// from it.
						message.what = RootHandler.PHOTO_DELETE_SUCCESS;
						handler.sendMessage(message);
					}
					return false;
				}
			});
		}
	}
	
}
