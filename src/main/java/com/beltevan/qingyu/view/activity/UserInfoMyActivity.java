/*
 * Shows one user's profile, lets the user edit it field by field, and sends each change to the
 * server. onCreate takes a uid from the extras. If it matches the logged-in user, the
 * application's own UserInfo instance is reused; otherwise a serialized UserInfo from the extras
 * is used, or the profile is fetched from api/userinfo/info. Each editable row opens a picker: the
 * shared text dialog, the sex or emotional list, a date picker, AddressActivity or the picture
 * picker. The picker writes one field into userInfo and its TextView, then getData_useredit_edit
 * posts the whole object. An avatar is decoded, saved to the cache, and uploaded; RootHandler then
 * chains the upload into a profile edit.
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
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.AddressActivity;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * 我的资料
 */
public class UserInfoMyActivity extends BaseFinalActivity implements View.OnClickListener {
	/**
	 * Extras key for the profile owner's id, read as a long with -1 as the default when absent.
	 */
	public static final String UID = "uid";

	/**
	 * Response handlers post UPDATE_UI and FILE_UPLOADIMAG_SUCCESS to this handler, so the
	 * follow-up work runs on the thread that created it in onCreate.
	 */
	private RootHandler handler;

	private TitelCustom titelCustom;

	private ViewGroup tbr_icon;
	private ViewGroup	tbr_name;
	private ViewGroup	tbr_sex;
	private ViewGroup	tbr_address_def;
	private ViewGroup	tbr_birthday ;
	private ViewGroup	tbr_ah;
	private ViewGroup	tbr_gqzt ;
	private ViewGroup	tbr_profession;
	private ViewGroup	tbr_syzs;
	private ViewGroup	tbr_hometown ;
	private ViewGroup tbr_sign;
	private ImageView img_icon;    //头像
	private TextView tv_name;
	private TextView tv_sex;
	private TextView	tv_address_def;
	private TextView	tv_birthday ;
	private TextView	tv_ah;
	private TextView	tv_gqzt ;
	private TextView	tv_profession;
	private TextView	tv_syzs;
	private TextView  tv_hometown ;
	private TextView tv_sign;

	
	/**
	 * The list holds two items with ids 0 and 1, and the click callback maps the clicked id back
	 * through the adapter's lstData.
	 */
	private FiltrationListViewAdapter filtrationListViewAdapter_sex;
	private FiltrationDialogFragment filtrationDialogFragment_sex;

	private FiltrationListViewAdapter filtrationListViewAdapter_emotional;
	private FiltrationDialogFragment filtrationDialogFragment_emotional;

	/**
	 * One instance serves every text row; each click replaces its title and callback before
	 * showing it, so only the callback of the last row tapped is live.
	 */
	private EditTextDialogFragment editTextDialogFragment;
	/**
	 * The profile being edited. Every edit mutates this object and the whole object is submitted.
	 * When the uid is the logged-in user's, it is the same instance that mainApplication holds.
	 */
	private UserInfo userInfo;
	/**
	 * Stays -1 when no extras are passed, and that value is then sent as the uid in the fetch
	 * request.
	 */
	private long uid = -1;
	/**
	 * Avatar display options: head_default is shown while loading, for an empty URI and on
	 * failure; results are cached in memory and on disk.
	 */
	private DisplayImageOptions options1;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_userinfo_my);
		if (handler == null) {
			handler = new RootHandler();
		}
		options1 = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default).showImageForEmptyUri(R.drawable.head_default).showImageOnFail(R.drawable.head_default).resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
		// The serialized UserInfo is looked up under the class's full name and may be absent,
		// which leaves userInfo null and triggers the fetch below.
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				uid = bundle.getLong(UID, -1);
				if (uid == mainApplication.getUserInfo().getUid()) {
					userInfo = mainApplication.getUserInfo();
				}else {
					userInfo = (UserInfo)bundle.getSerializable(UserInfo.class.getName());
				}
				
			}
		}
		// initUI must run before updateUI or any network callback, since both write into the views
		// it looks up.
		initUI();
		// With no profile at hand, it is requested; Userinfo_info_HttpResponseHandler later posts
		// UPDATE_UI, which fills the views.
		if (userInfo == null) {
			getData_userinfo_info(uid);
		}else {
			updateUI();
		}
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK results are handled, so a cancelled picker leaves the avatar and fields
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 10 is the request code used when the tbr_icon row starts SelectPicPopupWindow.
			case 10:
				ContentResolver cr = getContentResolver();
				Bitmap bitmap = null;
				String filename_last = null;
				if (data != null) {
					// This progress entry is keyed by the app_handle_img text. It is removed on a
					// decode failure, on a failed save, or in the upload handler's onFinish.
					progressDialogFragment.addProgress(getString(R.string.app_handle_img));
					Uri mImageCaptureUri;
					// A data Uri means a picked image. Otherwise the result carries file names in
					// the extras filename and filename_temporary, and the image is decoded from
					// those files.
					if (data.getData() != null) {
						mImageCaptureUri = data.getData();
						bitmap = BitmapUtil.getBitmap(this, cr, mImageCaptureUri);
					} else {
						mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						filename_last = data.getStringExtra("filename");
						String filename_temporary = data.getStringExtra("filename_temporary");
						try {
							// The temporary file is preferred. Otherwise the named file under
							// QingYu/pic on external storage is used. Both are decoded upright
							// with 800 passed as the size argument.
							if (filename_temporary != null && !"".equals(filename_temporary)) {// 照片进行优化
								mainApplication.logUtil.d("filename_last：" + filename_temporary);
								bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
							} else {
								bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);// 照片进行优化
							}
						} catch (Exception e) {
							e.printStackTrace();
							progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
							// Breaking out of the switch here skips saving and uploading entirely.
							break;
						}
						// The decoded bitmap is passed through getBitmap_portrait together with
						// the media-store Uri before it is shown or saved.
						bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);// 处理图片不能正确显示
					}
					mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
					mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
					mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
					// Compressed copies go into the app's private cache directory, in the imgCache
					// folder.
					String newFolderPath = getCacheDir().getPath() + "/imgCache";
					String fileName = null;
					if (mImageCaptureUri == null && filename_last != null) {
						fileName = filename_last;
					} else {
						String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
						mainApplication.logUtil.d("img_path:" + img_path);
						fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
					}
					// The saved name is always img_ plus the current milliseconds, so each pick
					// writes a new file rather than overwriting an older one.
					fileName = "img_" + System.currentTimeMillis() + ".jpg";
					mainApplication.logUtil.d("fileName:" + fileName);
					File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
					// A non-empty file counts as a successful save. The preview is set at once,
					// before the upload confirms, and the upload receives both the file and its
					// absolute path.
					if (newFile != null && newFile.length() > 0) {
						mainApplication.logUtil.d("压缩成功");
						img_icon.setImageBitmap(bitmap);
						getData_file_uploadImag(newFile, bitmap, newFile.getAbsolutePath());
					} else {
						mainApplication.logUtil.d("压缩失败");
						progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
					}
				}
				break;
			// Type 1 is the hometown and type 2 is offenwhere, the same values that were put in the
			// bundle.
			case AddressActivity.requestCode:
				String address = data.getStringExtra("address");
				int type = data.getIntExtra("type", -1);
				// The result is dropped if the address is empty, the type is missing, or the
				// profile has not loaded yet; otherwise the matching field is stored and
				// submitted.
				if (address != null && !"".equals(address) && type != -1 && userInfo != null) {
					switch (type) {
					case 1:
						tv_hometown.setText(address);
						userInfo.setHometown(address);
						getData_useredit_edit();
						break;
					case 2:
						tv_address_def.setText(address);
						userInfo.setOffenwhere(address);
						getData_useredit_edit();
						break;

					}
				}
				
				break;
				default:break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		
		// Most rows do nothing until userInfo is loaded; the avatar, both address rows and the
		// back button work without it.
		switch (v.getId()) {
		case R.id.tbr_syzs://事业职数
			if (userInfo !=null ) {
				// The isAdded check keeps a second tap from showing the shared dialog twice.
				if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
					// The title and callback must be reassigned on every show because the same
					// dialog instance is shared by six rows.
					editTextDialogFragment.strTitle = getString(R.string.app_please_input)+getString(R.string.syzs);
					editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
						

						@Override
						public boolean onOK(View v, EditText editText) {
							String text = editText.getText().toString().trim();
							tv_syzs.setText(text);
							userInfo.setIndustry(text);
							getData_useredit_edit();
							return false;
						}

						@Override
						public boolean onCancel(View v) {
							return false;
						}
					});
					editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
					// executePendingTransactions commits the show at once, so isAdded is already
					// true if the row is tapped again quickly.
					getFragmentManager().executePendingTransactions();
				}
			}
			break;
		case R.id.tbr_sex:
			if (userInfo != null && filtrationDialogFragment_sex != null && !filtrationDialogFragment_sex.isAdded()) {
				filtrationDialogFragment_sex.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
				getFragmentManager().executePendingTransactions();
			}
			break;
		case R.id.tbr_birthday:
			if (userInfo !=null) {
				// The picker starts at the current date, not at the stored birthday.
				Date date = new Date();
				// The date picker reports back through this one-off Handler rather than through
				// RootHandler.
				DialogUtil.showDatePickerDialog(date, UserInfoMyActivity.this, new Handler(){
					@Override
					public void handleMessage(android.os.Message msg) {
						switch (msg.what) {
						// The message carries the chosen date as a String. Any other message is
						// ignored.
						case DialogUtil.WHAT_DATE://出生日期
							String time = StringUtil.nullToEmpty((String)msg.obj);
							tv_birthday.setText(time);
							userInfo.setBirthday(time);
							getData_useredit_edit();
							break;

						default:
							break;
						}
					};
				});
			}
			break;
		case R.id.tbr_icon:
			// In developer mode, StrictMode's incrementExpectedActivityCount is called by
			// reflection for SelectPicPopupWindow, and a garbage collection is requested. A
			// failure is only printed.
			if (MainApplication.Config.DEVELOPER_MODE) {
				try {
					Method m = StrictMode.class.getMethod("incrementExpectedActivityCount", Class.class);
					m.invoke(null, SelectPicPopupWindow.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}
			Intent intent = new Intent(this, SelectPicPopupWindow.class);
			// This name goes to the picker in the filename extra; onActivityResult later reads
			// filename and filename_temporary back from the result intent.
			String filename_last = "img_" + System.currentTimeMillis() + ".jpg";
			intent.putExtra("filename", filename_last);
			startActivityForResult(intent, 10);
			break;
			case R.id.tbr_name:
				if (userInfo !=null ) {
					if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
						editTextDialogFragment.strTitle = getString(R.string.nickname_hint);
						editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
							

							@Override
							public boolean onOK(View v, EditText editText) {
								String text = editText.getText().toString().trim();
								tv_name.setText(text);
								userInfo.setName(text);
								getData_useredit_edit();
								return false;
							}

							@Override
							public boolean onCancel(View v) {
								return false;
							}
						});
						editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						getFragmentManager().executePendingTransactions();
					}
				}
				break;
			case R.id.tbr_sign:
				if (userInfo !=null ) {
					if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
						editTextDialogFragment.strTitle = getString(R.string.app_please_input)+getString(R.string.app_sign_GX);
						editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
							

							@Override
							public boolean onOK(View v, EditText editText) {
								String text = editText.getText().toString().trim();
								tv_sign.setText(text);
								userInfo.setSign(text);
								getData_useredit_edit();
								return false;
							}

							@Override
							public boolean onCancel(View v) {
								return false;
							}
						});
						editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						getFragmentManager().executePendingTransactions();
					}
				}
				break;
			case R.id.tbr_ah://爱好
				if (userInfo !=null ) {
					if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
						editTextDialogFragment.strTitle = getString(R.string.app_please_input)+getString(R.string.ah);
						editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
							

							@Override
							public boolean onOK(View v, EditText editText) {
								String text = editText.getText().toString().trim();
								tv_ah.setText(text);
								userInfo.setInterest(text);
								getData_useredit_edit();
								return false;
							}

							@Override
							public boolean onCancel(View v) {
								return false;
							}
						});
						editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						getFragmentManager().executePendingTransactions();
					}
				}
				break;
			case R.id.tbr_gqzt://感情状态
				if (userInfo !=null ) {
					if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
						editTextDialogFragment.strTitle = getString(R.string.app_please_input)+getString(R.string.gqzt);
						editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
							

							@Override
							public boolean onOK(View v, EditText editText) {
								String text = editText.getText().toString().trim();
								tv_gqzt.setText(text);
								// The typed text is matched against the emotional array, and the
								// matching index is stored as a string: text equal to the third
								// entry stores "2". When nothing matches, only the label changes
								// and the stored value stays as it was.
								String[] arrEmotional = getResources().getStringArray(R.array.emotional);//感情状态
								for (int i = 0; i < arrEmotional.length; i++) {
									if (arrEmotional[i].equals(text)) {
										userInfo.setEmotional(i+"");
									}
								}
								
								getData_useredit_edit();
								return false;
							}

							@Override
							public boolean onCancel(View v) {
								return false;
							}
						});
						editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						getFragmentManager().executePendingTransactions();
					}
				}
				break;
			case R.id.tbr_profession:
				if (userInfo !=null ) {
					if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
						editTextDialogFragment.strTitle = getString(R.string.app_please_input)+getString(R.string.profession);
						editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
				
							
							@Override
							public boolean onOK(View v, EditText editText) {
								String text = editText.getText().toString().trim();
								tv_profession.setText(text);
								// The same text is written to both the occupation and the
								// professional fields.
								userInfo.setOccupation(text);
								userInfo.setProfessional(text);
								getData_useredit_edit();
								return false;
							}
				
							@Override
							public boolean onCancel(View v) {
								return false;
							}
						});
						editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
						getFragmentManager().executePendingTransactions();
					}
				}
				break;
			case R.id.tbr_address_def:
				// The type value travels to AddressActivity and comes back in the result; 2 routes
				// the address to the tv_address_def row in onActivityResult.
				Bundle bundle = new Bundle();
				bundle.putInt("type", 2);
				mainApplication.startActivityForResult(this, AddressActivity.class, 4, AddressActivity.requestCode, bundle);
				break;
			case R.id.tbr_hometown:
				Bundle bundle1 = new Bundle();
				// Type 1 routes the returned address to the hometown row.
				bundle1.putInt("type", 1);
				mainApplication.startActivityForResult(this, AddressActivity.class, 4, AddressActivity.requestCode, bundle1);
				break;	
			case R.id.img_title_left:
				finish();
				break;

		default:
			break;
		}
	}
	private void initUI() {
		getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
		titelCustom = (TitelCustom)findViewById(R.id.titelCustom);
		titelCustom.img_title_left.setOnClickListener(this);
		titelCustom.img_title_right.setOnClickListener(this);
		
		tbr_icon = (ViewGroup)findViewById(R.id.tbr_icon);
		tbr_icon.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_icon.setOnClickListener(this);
		tbr_name= (ViewGroup)findViewById(R.id.tbr_name);
		tbr_name.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_name.setOnClickListener(this);
		tbr_sex= (ViewGroup)findViewById(R.id.tbr_sex);
		tbr_sex.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_sex.setOnClickListener(this);
		
		//出生日期
		tbr_birthday= (ViewGroup)findViewById(R.id.tbr_birthday);
		tbr_birthday.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_birthday.setOnClickListener(this);
		tbr_sign = (ViewGroup)findViewById(R.id.tbr_sign);
		tbr_sign.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_sign.setOnClickListener(this);
		tbr_ah= (ViewGroup)findViewById(R.id.tbr_ah);
		tbr_ah.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_ah.setOnClickListener(this);
		tbr_gqzt= (ViewGroup)findViewById(R.id.tbr_gqzt);
		tbr_gqzt.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_gqzt.setOnClickListener(this);
		tbr_profession= (ViewGroup)findViewById(R.id.tbr_profession);
		tbr_profession.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_profession.setOnClickListener(this);
		tbr_address_def= (ViewGroup)findViewById(R.id.tbr_address_def);
		tbr_address_def.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_address_def.setOnClickListener(this);
		tbr_syzs= (ViewGroup)findViewById(R.id.tbr_syzs);
		tbr_syzs.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_syzs.setOnClickListener(this);
		tbr_hometown= (ViewGroup)findViewById(R.id.tbr_hometown);
		tbr_hometown.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		tbr_hometown.setOnClickListener(this);
		img_icon = (ImageView)findViewById(R.id.img_icon);    //头像
		tv_address_def = (TextView)findViewById(R.id.tv_address_def);
		tv_name = (TextView)findViewById(R.id.tv_name);
		tv_sex = (TextView)findViewById(R.id.tv_sex);
		tv_birthday = (TextView)findViewById(R.id.tv_birthday);
		tv_ah = (TextView)findViewById(R.id.tv_ah);
		tv_gqzt= (TextView)findViewById(R.id.tv_gqzt);
		tv_profession = (TextView)findViewById(R.id.tv_profession);
		tv_syzs= (TextView)findViewById(R.id.tv_syzs);
		tv_sign = (TextView)findViewById(R.id.tv_sign);
		tv_hometown = (TextView)findViewById(R.id.tv_hometown);
		// The dialogs are built after the views are found, because their callbacks write to tv_sex
		// and tv_gqzt.
		initUI_editTextDialogFragment();
		initUI_FiltrationDialogFragment_sex();
		initUI_FiltrationDialogFragment_emotional();
	}
	/**
	 * FiltrationDialogFragment_emotional：感情状态
	 */
	private void initUI_FiltrationDialogFragment_emotional() {
		// Each item's id equals its array index, so the clicked item's id doubles as the index
		// into R.array.emotional.
		ArrayList<Item_data_info> lstItemDataInfos = new ArrayList<Item_data_info>();
		String[] arrEmotional = getResources().getStringArray(R.array.emotional);
		for (int i = 0; i < arrEmotional.length; i++) {
			Item_data_info itemDataInfo = new Item_data_info();
			itemDataInfo.setId(i);
			itemDataInfo.setTitel(arrEmotional[i]);
			lstItemDataInfos.add(itemDataInfo);
		}
		
		filtrationListViewAdapter_emotional = new FiltrationListViewAdapter(this, lstItemDataInfos);
		filtrationDialogFragment_emotional = new FiltrationDialogFragment(filtrationListViewAdapter_emotional, new FiltrationDialogFragment.OnItemClick_Callback() {
			
			@Override
			public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mainApplication.logUtil.d("id:" + id);
				// The id from the click selects an entry in lstData, and that entry's own id is
				// the array index used for the label; the current profile is then submitted.
				int index = filtrationListViewAdapter_emotional.lstData.get((int)id).getId();
				updateUI_tv_gqzt(index);
				getData_useredit_edit();
				return false;
			}
		});
	}
	/**
	 * FiltrationDialogFragment_sex:性别
	 */
	private void initUI_FiltrationDialogFragment_sex() {
		// The ids 0 and 1 are the same codes that updateUI_tv_sex maps back to the men and women
		// strings.
		ArrayList<Item_data_info> lstItemDataInfos = new ArrayList<Item_data_info>();
		Item_data_info itemDataInfo = new Item_data_info();//男
		itemDataInfo.setId(0);
		itemDataInfo.setTitel(getString(R.string.app_men));
		lstItemDataInfos.add(itemDataInfo);
		
		Item_data_info itemDataInfo1 = new Item_data_info();//女
		itemDataInfo1.setId(1);
		itemDataInfo1.setTitel(getString(R.string.app_women));
		lstItemDataInfos.add(itemDataInfo1);
		
		filtrationListViewAdapter_sex = new FiltrationListViewAdapter(this, lstItemDataInfos);
		filtrationDialogFragment_sex = new FiltrationDialogFragment(filtrationListViewAdapter_sex, new FiltrationDialogFragment.OnItemClick_Callback() {
			
			@Override
			public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mainApplication.logUtil.d("id:" + id);
				int index = filtrationListViewAdapter_sex.lstData.get((int)id).getId();
				
				// An id other than 0 or 1 leaves the profile untouched and sends nothing.
				switch (index) {
				case 0://男
					userInfo.setSex(0);
					updateUI_tv_sex();
					getData_useredit_edit();
					break;
				case 1://女
					userInfo.setSex(1);
					updateUI_tv_sex();
					getData_useredit_edit();
					break;

				default:
					break;
				}
				return false;
			}
		});
	}
	private void initUI_editTextDialogFragment() {
		editTextDialogFragment = new EditTextDialogFragment();
		editTextDialogFragment.gravity = Gravity.CENTER;
	}
	private void updateUI() {
		if (userInfo !=null) {
			// A non-empty head name is appended to the image base address and loaded from the
			// network with options1; otherwise the default_image drawable is set.
			if (userInfo.getHead() != null &&!userInfo.getHead().equals("") ) {//头像
				BitmapUtil.displayNetImage("http://images.example/"+userInfo.getHead(), options1, img_icon, mainApplication.setings.getNetType(), true, null);
			}else {
				img_icon.setImageDrawable(getResources().getDrawable(R.drawable.default_image));
			}
			tv_name.setText(StringUtil.nullToEmpty(userInfo.getName()));
			updateUI_tv_sex();
			tv_address_def.setText(StringUtil.nullToEmpty(userInfo.getOffenwhere()));
			tv_birthday.setText(StringUtil.nullToEmpty(userInfo.getBirthday()));
			tv_ah.setText(StringUtil.nullToEmpty(userInfo.getInterest()));
			tv_sign.setText(StringUtil.nullToEmpty(userInfo.getSign()));
			// 3 is the fallback whenever emotional is null or not a number, since parseInt throws
			// and the catch keeps 3; the label then shows the fourth emotional entry if the array
			// has one.
			int index = 3;
			try {
				index = Integer.parseInt(userInfo.getEmotional());
			} catch (Exception e) {
				e.printStackTrace();
			}
			updateUI_tv_gqzt(index);
			tv_profession.setText(StringUtil.nullToEmpty(userInfo.getOccupation()));
			tv_hometown.setText(StringUtil.nullToEmpty(userInfo.getHometown()));
			tv_syzs.setText(StringUtil.nullToEmpty(userInfo.getIndustry()));
			
		}
	}
	/**
	 * 性别
	 */
	private void updateUI_tv_sex() {
		if (userInfo !=null) {
			// A sex value other than 0 or 1 leaves the label as it was.
			switch (userInfo.getSex()) {
			case 0:
				tv_sex.setText(getString(R.string.app_men));
				break;
			case 1:
				tv_sex.setText(getString(R.string.app_women));
				break;
				default:break;
			}
		}
	}
	
	/**
	 * 感情状态
	 */
	private void updateUI_tv_gqzt(int index) {
		// An index outside the array leaves the label unchanged; with three entries, index 3
		// matches nothing.
		String[] arrEmotional = getResources().getStringArray(R.array.emotional);//感情状态
		for (int i = 0; i < arrEmotional.length; i++) {
			if (index == i) {
				tv_gqzt.setText(arrEmotional[i]);
			}
		}
	}


	/**
	 * Handler's no-argument constructor binds it to the looper of the thread that constructs it,
	 * which is the thread running onCreate.
	 */
	private class RootHandler extends Handler {
		public static final int UPDATE_UI = 0X1;
		public static final int UPDATE_UI_IMG_PHOTO = 0X2;
		/**
		 * These evaluate to 3, 4 and 6. Only UPDATE_UI (1) and FILE_UPLOADIMAG_SUCCESS (6) are
		 * acted on below; every other code is only logged.
		 */
		public static final int UPDATE_LISTVIEW = UPDATE_UI + 2;
		public static final int CHATSENDTEXT_TEXT_SUCCESS = UPDATE_UI + 3;
		public static final int FILE_UPLOADIMAG_SUCCESS = UPDATE_UI+5;

		@Override
		public void handleMessage(Message msg) {
			mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

			switch (msg.what) {
			case UPDATE_UI:
				updateUI();
				break;
			case FILE_UPLOADIMAG_SUCCESS:
				// By now the upload handler has already put the new image name into userInfo, so
				// the full profile submit carries the new head.
				getData_useredit_edit();//头像
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 上传资料 api/useredit/edit
	 * 
	 */
	private void getData_useredit_edit() {
		 // Every field of userInfo is turned into a request parameter by DataUtil, and the
		 // logged-in user's ucode is added. The response handler is passed as a class, not an
		 // instance.
		 RequestParams params = DataUtil.getInstance().getRequestParams_ofBean(userInfo);
		 params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		 APIUtil.request(this, 2, "api/useredit/edit", params, Useredit_edit_HttpResponseHandler.class);
	}


	@SuppressWarnings("unused")
	public class Useredit_edit_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Useredit_edit_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		private void init() {
			setProgressDialogFragment(UserInfoMyActivity.this.progressDialogFragment);
			setIfReturnAllData(true);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					return false;
				}

				@Override
				public boolean onCallbackSuccess(ResultInfo resultInfo) {
					mainApplication.logUtil.d("resultInfo:" + resultInfo);
					if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
						String showMsg;
						if (resultInfo.getStatus().getMsg() != null) {
							showMsg = resultInfo.getStatus().getMsg();
						} else {
							showMsg = getString(R.string.app_succeed);
						}
						Toast toast = Toast.makeText(UserInfoMyActivity.this, showMsg, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						try {
							// Only the head is copied back from the response, so a new avatar name
							// assigned by the server replaces the local one. A parse failure keeps
							// the local head.
							UserInfo userInfo1 = (UserInfo)DataUtil.getInstance().getBean(resultInfo.getData().toString(), UserInfo.class);
						    if (userInfo1 !=null) {
						    	userInfo.setHead(userInfo1.getHead());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						//保存 ucode
						userInfo.setUcode(mainApplication.getUserInfo().getUcode(UserInfoMyActivity.this));//设置userInfo
						mainApplication.userInfo = userInfo;
					}
					return false;
				}
			});
		}
	}
	/**
	 * 获取资料 api/userinfo/info
	 * 
	 */
	private void getData_userinfo_info(long uid) {
		 RequestParams params = new RequestParams();
		 params.put("ucode", mainApplication.getUserInfo().getUcode(this));
		 params.put("uid", uid);
		 APIUtil.request(this, 2, "api/userinfo/info", params, Userinfo_info_HttpResponseHandler.class);
	}
	

	@SuppressWarnings("unused")
	public class Userinfo_info_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		public Userinfo_info_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		private void init() {
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {
				@Override
				public boolean onCallbackSuccess(String data) {
					// The response body is parsed with Gson. On success, the profile is saved
					// through UserInfoDaoImpl, becomes userInfo, and UPDATE_UI is posted so
					// updateUI fills the views; on a parse failure, nothing changes.
					mainApplication.logUtil.d("data:" + data);
					Gson gson = new Gson();
					UserInfo userInfo_urt = null;
					try {
						userInfo_urt = gson.fromJson(data, UserInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (userInfo_urt != null) {
						UserInfoDaoImpl userInfoDao = new UserInfoDaoImpl(UserInfoMyActivity.this);
						userInfoDao.insert(userInfo_urt);
						userInfo = userInfo_urt;
						//发送消息
						Message msg = new Message();
						msg.what = RootHandler.UPDATE_UI;
						handler.sendMessage(msg);
					}
					return false;
				}
			});
		}
	}



	@SuppressWarnings("unused")
	public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
		/**
		 * getData_file_uploadImag passes a ParamInfo named filePath together with this handler
		 * class; filePath is copied into the parsed Img as its path_sd.
		 */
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

		public File_uploadImag_HttpResponseHandler(Looper looper) {
			super(looper);
			init();
		}
		@Override
		public void onFinish() {
			super.onFinish();
			// The progress entry added in onActivityResult is removed here after super.onFinish,
			// whatever the upload's outcome.
			UserInfoMyActivity.this.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
		}

		private void init() {
			setProgressDialogFragment(UserInfoMyActivity.this.progressDialogFragment);
			setCallback(new BaseAsyncHttpResponseHandler.Callback() {

				@Override
				public boolean onCallbackSuccess(String data) {
					mainApplication.logUtil.d("data:" + data);
					Message msg = new Message();
					Gson gson = new Gson();
					Img img;
					try {
						// The reply is parsed as an Img, and its imagename becomes the profile's
						// head. FILE_UPLOADIMAG_SUCCESS then makes RootHandler submit the profile.
						// A parse failure sends no message and leaves the head unchanged.
						img = gson.fromJson(data, Img.class);
						img.setPath_sd(filePath);
						userInfo.setHead(img.getImagename());//头像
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
	/**
	 * api/file/uploadimg 上传文件 
	 * ucode String 是 校验码 
	 * image File 是 文件 
	 * filePath String
	 * 
	 */
	private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
		 // The upload sends the ucode and the image file. If the file cannot be found, params.put
		 // throws FileNotFoundException and no request is made.
		 RequestParams params = new RequestParams();
		 params.put("ucode", mainApplication.getUserInfo().getUcode(this));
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
