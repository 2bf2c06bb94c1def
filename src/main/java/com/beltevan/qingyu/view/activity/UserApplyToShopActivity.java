/*
 * Collects a user's application to become a merchant: each row of the form opens an editor (a text
 * dialog, a picture picker, a map or an industry picker), writes the answer into one ShopInfo and
 * shows it on screen. Pictures come back from the picker, are decoded, saved to the cache folder
 * and uploaded. The upload callback records the returned image name in shopInfo or in the grid
 * adapter and posts a message to RootHandler, which runs on the main thread. The title's done
 * button checks the industry choice, joins the grid's image names and posts every shopInfo field.
 * On a code-0 reply the returned ShopInfo replaces the field, and RootHandler finishes with
 * RESULT_OK carrying it.
 */
package com.beltevan.qingyu.view.activity;

import android.app.Activity;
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.ImgsShow2GridViewAdapter;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.activity.BaseActivity;
import com.beltevan.qingyu.definewidget.activity.Map2Activity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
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

/**
 * Handles its own clicks: initUI registers this activity on every row and on both title views, and
 * onClick dispatches on the view id.
 */
public class UserApplyToShopActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Bridge from the network callbacks back to the UI: the upload and apply handlers send it
     * message codes defined in RootHandler.
     */
    private RootHandler handler;
    /**
     * The single form model. Each editor writes into it, the upload callback sets its head, and
     * submit sends all its bean fields. A successful reply replaces it with the server's copy
     * before it is returned to the caller.
     */
    private ShopInfo shopInfo;


    /**
     * 外部操作界面
     */
    private TitelCustom titelCustom;
    private ImageView img_icon;//头像
    private ViewGroup tbr_icon;//头像
    private TextView tv_name;//商家名称
    private ViewGroup tbr_name;//商家名称
    private TextView tv_zxyh;//最新优惠
    private ViewGroup tbr_zxyh;//最新优惠
    private TextView tv_jj;//商家简介
    private ViewGroup tbr_jj;//商家简介
    private TextView tv_phone;//商家电话
    private ViewGroup tbr_phone;//商家电话
    private TextView tv_address;//商家地址
    private ViewGroup tbr_address;//商家地址
    private SwitchButton sb_show_external;//是否外部显示
    private TextView tv_hy;
    private ViewGroup tbr_hy;
    private GridView gridView_imgs;
    /**
     * Rebuilt on every call to initUI_gridView_imgs. Its lstData holds the uploaded images that
     * submit joins into the license image field, so a rebuild must pass that list back in to keep
     * them.
     */
    private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;
    private ViewGroup layout_imgs;


    /**
     * One instance is shared by the name, intro, offer and phone rows, and each row overwrites its
     * title, input type and callback before showing it.
     */
    private EditTextDialogFragment editTextDialogFragment;//输入框对话框
    /**
     * 图片操作
     */
    private DisplayImageOptions options1;

    /**
     * Industry and category returned by HYselectActivity. Submit goes ahead only when both are
     * non-empty, and they become shopInfo's industry id and classify id.
     */
    private String hy;
    private String category;

    public static final int request_Code = 0X001;//请求码


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainApplication.logUtil.d("onCreate");
        setContentView(R.layout.activity_user_apply_toshop);

        // The no-argument Handler constructor binds to the current thread's looper, here the main
        // one, so handleMessage may touch views.
        handler = new RootHandler();

        // Head placeholder shown while loading, for an empty URI and on failure; updateUI uses it
        // only when shopInfo has a head name.
        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default)
                .showImageForEmptyUri(R.drawable.head_default)
                .showImageOnFail(R.drawable.head_default)
                .resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                .build();

        Bundle bundle = null;
        if (getIntent() != null) {
            bundle = getIntent().getExtras();
        }

        // Starts from an empty ShopInfo, so the form opens blank with the default icon and is
        // filled only through the editors.
        shopInfo = new ShopInfo();

        // initUI must run first, because updateUI writes to the views that initUI looks up.
        initUI();
        updateUI();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. 10 comes from SelectPicPopupWindow and 18 from Map2Activity,
        // matching the codes used in onClick.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Picture result. A non-null data URI is decoded directly from the content
                // resolver; otherwise the result carries file names and the bitmap is decoded from
                // disk.
                case 10: {
                    ContentResolver cr = getContentResolver();
                    if (data != null) {
                        // The progress entry is keyed by this string, and every exit below must
                        // remove it with the same string or the progress dialog stays up.
                        progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                        String filename_last = null;
                        Bitmap bitmap;

                        Uri mImageCaptureUri;
                        if (data.getData() != null) {
                            mImageCaptureUri = data.getData();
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
                                    bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath()
                                            + "/QingYu/pic/" + File.separator + filename_last, 800);
                                }
                            } catch (Exception e) {
                                // A decode failure drops the progress entry and breaks out of the
                                // switch, so nothing is saved or uploaded.
                                e.printStackTrace();
                                progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                                break;
                            }
                            // Orientation correction through the content resolver; only the
                            // file-based path passes through this step.
                            bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
                        }
                        mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                        mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                        mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());

                        // Whatever the source, the uploaded file is a new img_<millis>.jpg written
                        // under imgCache in the app's private cache directory.
                        String newFolderPath = getCacheDir().getPath() + "/imgCache";
                        if (mImageCaptureUri != null || filename_last == null) {
                            String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                            mainApplication.logUtil.d("img_path:" + img_path);
                            String fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                        }

                        String fileName = "img_" + System.currentTimeMillis() + ".jpg";
                        mainApplication.logUtil.d("fileName:" + fileName);
                        File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                        // Only a non-empty saved file is uploaded. The progress entry added above
                        // is removed in File_uploadImag_HttpResponseHandler.onFinish after an
                        // upload request, or in the else branch below when nothing is uploaded.
                        if (newFile != null && newFile.length() > 0) {
                            mainApplication.logUtil.d("压缩成功");
                            // Type is read from the result extras and is -1 when absent. Type 1 is
                            // the head, which appears on screen before the upload finishes. Any
                            // other value is still uploaded, and the upload callback decides what
                            // to do with it.
                            int type = data.getIntExtra("type", -1);
                            if (type == 1) {//头像
                                img_icon.setImageBitmap(bitmap);
                            }
                            // The absolute path is sent with the upload so the callback can store
                            // it on the returned Img.
                            getData_file_uploadImag(newFile, bitmap, type, newFile.getAbsolutePath());

                        } else {
                            mainApplication.logUtil.d("压缩失败");
                            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                        }

                    }
                }
                break;
                // Industry picker result. hy and category are always overwritten, but the label
                // changes only when both are non-empty: hy A with category B shows A followed by B
                // formatted through app_brackets. If either is empty, submit will refuse.
                case HYselectActivity.requestCode: {
                    hy = data.getStringExtra("hy");
                    category = data.getStringExtra("category");
                    if (!TextUtils.isEmpty(hy) && !TextUtils.isEmpty(category)) {
                        tv_hy.setText(hy + String.format(getString(R.string.app_brackets), category));
                    }
                }
                break;
                // Map result. Coordinates are stored only when both are non-zero, so a result with
                // latitude 0 keeps the earlier values. The address is stored and shown only when
                // non-empty. Both are kept in shopInfo as strings.
                case 18: {

                    String address = data.getStringExtra("address");
                    int districtId = data.getIntExtra("districtId", -1);

                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longitude = data.getDoubleExtra("longitude", 0);
                    if (latitude != 0 && longitude != 0) {
                        shopInfo.setLat(String.valueOf(latitude));
                        shopInfo.setLng(String.valueOf(longitude));
                    }
                    if (address != null && !"".equals(address)) {
                        tv_address.setText(address);
                        shopInfo.setAddress(address);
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
            // 用户位置信息
            case R.id.tbr_address: {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                // When shopInfo already holds both coordinates, the map opens on them with the
                // shop name as title, passed as an AddressInfo keyed by its class name; otherwise
                // it opens with no extras. The stored strings always come from doubles in the map
                // branch, so parsing them back holds. Request code 18 routes the answer to that
                // branch.
                if (shopInfo != null && shopInfo.getLat() != null && !"".equals(shopInfo.getLat()) && shopInfo.getLng() != null && !"".equals(shopInfo.getLng())) {
                    bundle = new Bundle();
                    AddressInfo addressInfo = new AddressInfo();
                    addressInfo.setLatitude(Double.parseDouble(shopInfo.getLat()));
                    addressInfo.setLongitude(Double.parseDouble(shopInfo.getLng()));
                    addressInfo.setTitel(shopInfo.getName());
                    bundle.putSerializable(AddressInfo.class.getName(), addressInfo);
                    this.mainApplication.startActivityForResult(this, Map2Activity.class, 4, 18, bundle);
                } else {
                    this.mainApplication.startActivityForResult(this, Map2Activity.class, 4, 18, null);
                }
            }
            break;
            case R.id.tbr_hy: {//行业信息
                Bundle bundle = new Bundle();
                // The request code is taken from HYselectActivity itself, the same constant as the
                // case label in onActivityResult.
                this.mainApplication.startActivityForResult(this, HYselectActivity.class, 4, HYselectActivity.requestCode, bundle);
            }
            break;
            // 用户头像
            case R.id.tbr_icon: {
                // In developer mode only, StrictMode.incrementExpectedActivityCount is called by
                // reflection for the popup activity class, so StrictMode's instance counting
                // expects one more of it. A failed lookup or call is only printed.
                if (MainApplication.Config.DEVELOPER_MODE) {
                    try {
                        Method incrementExpectedActivityCountMethod = StrictMode.class.getMethod("incrementExpectedActivityCount", Class.class);
                        incrementExpectedActivityCountMethod.invoke(null, SelectPicPopupWindow.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.gc();
                }
                Intent intent = new Intent(this, SelectPicPopupWindow.class);
                // The picker gets a file name and type 1. The request-10 branch of
                // onActivityResult reads the filename and type keys back from the returned data,
                // so the keys on both sides must match.
                String filename_last = "img_" + System.currentTimeMillis() + ".jpg";
                intent.putExtra("filename", filename_last);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 10);
            }
            break;
            // 商家名称
            case R.id.tbr_name: {
                // The visibility check stops a second show while the shared dialog is open. On OK
                // the trimmed input replaces the name even when it is empty.
                if (shopInfo != null && editTextDialogFragment != null && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.sjmc);
                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_TEXT;
                    editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {

                        @Override
                        public boolean onOK(View v, EditText editText) {
                            String str = editText.getText().toString().trim();
                            tv_name.setText(str);
                            shopInfo.setName(str);
                            return false;
                        }

                        @Override
                        public boolean onCancel(View v) {
                            return false;
                        }
                    });
                    editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                }
            }
            break;
            // 简介
            case R.id.tbr_jj: {
                // Same pattern as the name row; the trimmed text goes to the introduction field.
                if (shopInfo != null && editTextDialogFragment != null && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.sjjj);
                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_TEXT;
                    editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {

                        @Override
                        public boolean onOK(View v, EditText editText) {
                            String str = editText.getText().toString().trim();
                            tv_jj.setText(str);
                            shopInfo.setIntroduction(str);
                            return false;
                        }

                        @Override
                        public boolean onCancel(View v) {
                            return false;
                        }
                    });
                    editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                }
            }
            break;
            // 最新优惠
            case R.id.tbr_zxyh: {
                // Same pattern; the trimmed text goes to the preferential field.
                if (shopInfo != null && editTextDialogFragment != null && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.zxyh);
                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_TEXT;
                    editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {

                        @Override
                        public boolean onOK(View v, EditText editText) {
                            String str = editText.getText().toString().trim();
                            tv_zxyh.setText(str);
                            shopInfo.setPreferential(str);
                            return false;
                        }

                        @Override
                        public boolean onCancel(View v) {
                            return false;
                        }
                    });
                    editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                }
            }
            break;
            // 电话
            case R.id.tbr_phone: {
                // Uses the phone keypad input type and writes the same trimmed value into the
                // phone, telephone and tel fields, so all three agree when the bean is sent.
                if (shopInfo != null && editTextDialogFragment != null && !editTextDialogFragment.isVisible()) {
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.app_tel);
                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_PHONE;
                    editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {

                        @Override
                        public boolean onOK(View v, EditText editText) {
                            String str = editText.getText().toString().trim();
                            tv_phone.setText(str);
                            shopInfo.setPhone(str);
                            shopInfo.setTelephone(str);
                            shopInfo.setTel(str);
                            return false;
                        }

                        @Override
                        public boolean onCancel(View v) {
                            return false;
                        }
                    });
                    editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                }
            }
            break;
            // 返回
            case R.id.img_title_left: {
                // The back arrow finishes without submitting, and nothing entered is returned.
                setResult_type(Activity.RESULT_CANCELED);
            }
            break;
            // 完成
            case R.id.tv_title_right: {
                // Checks and sending happen in getData_merchants_appliymerchant; the activity
                // finishes only after a successful server reply.
                getData_merchants_appliymerchant();
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back is handled like the title back arrow and finishes with RESULT_CANCELED.
        setResult_type(Activity.RESULT_CANCELED);
    }

	

    /**
     * Code 7 rebuilds the image grid after an upload appended to it, and code 1 finishes with
     * RESULT_OK. Code 6, sent after a head upload, has no case and falls to default; the icon was
     * already set in onActivityResult.
     */
    private class RootHandler extends Handler {

        public static final int MERCHANTS_APPLIYMERCHANT_SUCCESS = 1;
        public static final int FILE_UPLOADIMAG_SUCCESS_HEAD = 6;
        public static final int FILE_UPLOADIMAG_SUCCESS = 7;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case FILE_UPLOADIMAG_SUCCESS:
                    // The adapter's own list is passed back in, so the rebuilt adapter keeps the
                    // uploaded images and the grid height is recomputed for the new count.
                    initUI_gridView_imgs(imgsShowGridViewAdapter.lstData);
                    break;
                case MERCHANTS_APPLIYMERCHANT_SUCCESS: {
                    setResult_type(Activity.RESULT_OK);
                }
                break;


                default:
                    break;
            }
        }

    }

    /**
     * Reply handler for the merchant application post. It shares this activity's progress dialog
     * through setProgressDialogFragment.
     */
    public class Merchants_appliymerchant_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        public Merchants_appliymerchant_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);

                    // Only status code 0 counts as success, and the server's message, when
                    // present, replaces the default success text. Any other code or a null status
                    // does nothing here, and the form stays open.
                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        String showMsg = getString(R.string.apply_for_succeed);
                        if (resultInfo.getStatus().getMsg() != null && !"".equals(resultInfo.getStatus().getMsg())) {
                            showMsg = resultInfo.getStatus().getMsg();
                        }
                        Toast toast = Toast.makeText(UserApplyToShopActivity.this, showMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        try {
                            // The reply data is parsed into a ShopInfo, and only a non-null result
                            // replaces the field and triggers the finish. A parse exception is
                            // printed and leaves the form open, though the success toast has
                            // already been shown.
                            ShopInfo shopInfo = (ShopInfo) DataUtil.getInstance().getBean(resultInfo.getData().toString(), ShopInfo.class);
                            if (shopInfo != null) {
                                UserApplyToShopActivity.this.shopInfo = shopInfo;
                                Message msg = new Message();
                                msg.what = RootHandler.MERCHANTS_APPLIYMERCHANT_SUCCESS;
                                handler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    return false;
                }

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    return false;
                }
            });
        }

    }


    /**
     * Reply handler for image uploads. filePath and type hold the values for each request, under
     * the same names as the ParamInfo entries built in getData_file_uploadImag.
     */
    public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        private String filePath;
        private int type;
        private Bitmap bitmap;

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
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
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }

        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    Gson gson = new Gson();
                    try {
                        // The raw reply is parsed straight into an Img and tagged with the local
                        // path. Type 1 stores the image name as shopInfo's head, and type 2
                        // appends it to the grid adapter's list. For any other type msg.what stays
                        // 0, which RootHandler ignores.
                        Img img = gson.fromJson(data, Img.class);
                        if (img != null) {
                            img.setPath_sd(filePath);
                            switch (type) {
                                case 1: {
                                    shopInfo.setHead(img.getImagename());
                                    msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS_HEAD;
                                }
                                break;
                                case 2: {
                                    imgsShowGridViewAdapter.lstData.add(img);
                                    msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
                                }
                                break;
                            }
                            // Sent for every Img that parses, whatever the type. A parse failure
                            // is printed and sends nothing.
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

            });
        }

    }

    /**
     * Only RESULT_OK carries data: the launching intent, or a new one if there is none, with
     * shopInfo keyed by ShopInfo's class name. Every other result passes a null intent.
     */
    private void setResult_type(int result_type) {
        Intent intent = null;
        if (result_type == Activity.RESULT_OK) {
            intent = getIntent();
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra(ShopInfo.class.getName(), shopInfo);
        }

        this.mainApplication.finishActivity(this, -1, result_type, intent);
    }

    /**
     * 初始化UI
     */
    private void initUI() {
        // Touching the window outside the inputs hides the soft keyboard.
        this.getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);

        tbr_icon = (ViewGroup) findViewById(R.id.tbr_icon);
        // Every row gets the same transparency touch feedback and sends its clicks to onClick.
        tbr_icon.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_icon.setOnClickListener(this);

        tbr_name = (ViewGroup) findViewById(R.id.tbr_name);
        tbr_name.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_name.setOnClickListener(this);

        tbr_zxyh = (ViewGroup) findViewById(R.id.tbr_zxyh);
        tbr_zxyh.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_zxyh.setOnClickListener(this);

        tbr_jj = (ViewGroup) findViewById(R.id.tbr_jj);
        tbr_jj.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_jj.setOnClickListener(this);

        tbr_phone = (ViewGroup) findViewById(R.id.tbr_phone);
        tbr_phone.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_phone.setOnClickListener(this);

        tbr_address = (ViewGroup) findViewById(R.id.tbr_address);
        tbr_address.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_address.setOnClickListener(this);

        tbr_hy = (ViewGroup) findViewById(R.id.tbr_hy);
        tbr_hy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hy.setOnClickListener(this);

        sb_show_external = (SwitchButton) findViewById(R.id.sb_show_external);
        sb_show_external.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch writes 1 or 0 straight into is_show, the same field updateUI reads to
                // set the switch.
                shopInfo.setIs_show(isChecked ? 1 : 0);
            }
        });

        img_icon = (ImageView) findViewById(R.id.img_icon);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_zxyh = (TextView) findViewById(R.id.tv_zxyh);
        tv_jj = (TextView) findViewById(R.id.tv_jj);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_hy = (TextView) findViewById(R.id.tv_hy);
        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);
        layout_imgs = (ViewGroup) findViewById(R.id.layout_imgs);

        // The dialog and the grid are set up after their views are found, and the grid starts with
        // an empty list.
        initUI_editTextDialogFragment();
        initUI_gridView_imgs(null);

        // Hints for the intro and offer labels, using the same text as the dialog titles for those
        // rows.
        ViewUtil.setHint_ofTextChanged_TextWatcher(tv_jj, getString(R.string.app_please_input) + getString(R.string.sjjj));
        ViewUtil.setHint_ofTextChanged_TextWatcher(tv_zxyh, getString(R.string.app_please_input) + getString(R.string.zxyh));
    }

    private void initUI_gridView_imgs(ArrayList<Img> imgs) {
        // Always creates a new adapter, and a null list becomes a fresh empty one. The height
        // passed to setViewHigh is the row count at four items per row times 0.25f: 0 items give
        // 0, 4 give 0.25, and 5 give two rows, 0.5.
        imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(this, (imgs == null ? (new ArrayList<Img>()) : imgs), true, true, null);
        imgsShowGridViewAdapter.type = 2;
        imgsShowGridViewAdapter.maxItems = 1;
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);
        if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
            ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4) * (0.25f));
        } else {
            ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4 + 1) * (0.25f));
        }
    }

    /**
     * 初始化 输入框
     */
    private void initUI_editTextDialogFragment() {
        editTextDialogFragment = new EditTextDialogFragment();
        editTextDialogFragment.gravity = Gravity.CENTER;
        // The input length limit depends on the logged-in user: 500 when is_vip is 1, otherwise
        // 80. The user info must therefore be present when onCreate runs.
        if (mainApplication.getUserInfo().getIs_vip() == 1) {
            editTextDialogFragment.edtLength = 500;
        } else {
            editTextDialogFragment.edtLength = 80;
        }
    }

    private void updateUI() {
        if (shopInfo != null) {
            // With a head name, the icon loads from a fixed base address plus that name; otherwise
            // the default image is shown. The other fields show null as empty text.
            if (shopInfo.getHead() != null && !"".equals(shopInfo.getHead())) {
                BitmapUtil.displayNetImage("http://api.example/" + shopInfo.getHead(), options1, img_icon, mainApplication.setings.getNetType(), true, null);
            } else {
                img_icon.setImageDrawable(getResources().getDrawable(R.drawable.default_image));
            }
            tv_name.setText(StringUtil.nullToEmpty(shopInfo.getName()));
            tv_jj.setText(StringUtil.nullToEmpty(shopInfo.getIntroduction()));
            tv_zxyh.setText(StringUtil.nullToEmpty(shopInfo.getPreferential()));
            tv_address.setText(StringUtil.nullToEmpty(shopInfo.getAddress()));
            tv_phone.setText(StringUtil.nullToEmpty(shopInfo.getPhone()));
            sb_show_external.setChecked((shopInfo.getIs_show() == 1 ? true : false));
        }
    }

    private void getData_file_uploadImag(File image, Bitmap bitmap, int type, String filePath) {
        // Multipart post carrying the user's ucode and the image file; attaching the file can
        // throw FileNotFoundException, which is printed.
        RequestParams params = new RequestParams();

        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        try {
            params.put("image", image);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
            // filePath and type are handed to APIUtil as named values together with the handler
            // class, under the same names as the handler's properties.
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);
            paramInfo = new APIUtil.ParamInfo("type", type);
            lstParamInfo.add(paramInfo);
            APIUtil.request(this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void getData_merchants_appliymerchant() {
        // Industry and category are the only fields checked before sending. Without both, a
        // centred toast asks for the selection and nothing is posted.
        if (TextUtils.isEmpty(hy) || TextUtils.isEmpty(category)) {
            Toast toast = Toast.makeText(MainApplication.getInstance().getApplicationContext(), MainApplication.getInstance().getString(R.string.app_select_hy), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        String img = null;
        // Joins the uploaded image names with commas, so a.jpg and b.jpg give "a.jpg,b.jpg". With
        // no images, img stays null.
        for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
            if (img == null) {
                img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
            } else {
                img += ("," + imgsShowGridViewAdapter.lstData.get(i).getImagename());
            }
        }
        shopInfo.setLicenseimage(img);
        shopInfo.setIndustryid(hy);
        shopInfo.setClassifyid(category);
        // DataUtil turns every bean field of shopInfo into a request parameter, and ucode is added
        // afterwards.
        RequestParams params = DataUtil.getInstance().getRequestParams_ofBean(shopInfo);
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        APIUtil.request(this, 2, "api/merchants/appliymerchants", params, Merchants_appliymerchant_HttpResponseHandler.class);
    }
}
