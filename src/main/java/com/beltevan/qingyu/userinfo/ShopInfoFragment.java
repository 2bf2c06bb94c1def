/*
 * Shows a merchant profile (icon, name, phone, address, industry, latest offer, introduction, a
 * public-visibility switch and an image grid) and saves every edit to the server. The ShopInfo
 * bean comes from the host activity's intent extras; if none is there, it is fetched, and the
 * fetch handler replaces shopInfo and posts UPDATE_UI to RootHandler, which calls updateUI. Each
 * edit (dialog confirm, map or industry picker result, switch toggle, uploaded head image) writes
 * into the shared shopInfo and calls getData_useredit_edit_merchants, which posts the whole bean.
 * Images go through request code 10: the result is decoded, saved compressed to the cache,
 * uploaded, and the upload handler messages RootHandler to save or to resize the grid.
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
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.beltevan.qingyu.definewidget.activity.Map2Activity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.pojo.AddressInfo;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.ShopInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.HYselectActivity;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 商家信息
 */
public class ShopInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onCreate; the fragment relies on it for uid, mainApplication,
     * userInfo and progressDialogFragment, so it must be attached to a UserInfoUniteActivity or
     * the cast throws ClassCastException.
     */
    private UserInfoUniteActivity userInfoUniteActivity;
    /**
     * The single bean every edit writes into and every save sends in full. It is replaced
     * wholesale by the fetch response and by a successful edit response, and most handlers check
     * it for null before use.
     */
    public ShopInfo shopInfo;
    /** Fragment视图 */
    private View view_root;
    /** 图标布局 */
    private ViewGroup tbr_icon;
    /** 名称布局 */
    private ViewGroup tbr_name;
    /** 客服电话布局 */
    private ViewGroup tbr_phone;
    /** 选择地址布局 */
    private ViewGroup tbr_address;
    /** 选择行业布局 */
    private ViewGroup tbr_hy;
    /** 设置是否对外展示开关 */
    private SwitchButton sb_show_external;
    /** 图标 */
    private ImageView img_icon;
    /** 地址 */
    private TextView tv_address;
    /** 名称 */
    private TextView tv_name;
    /** 客服电话 */
    private TextView tv_phone;
    /** 行业 */
    private TextView tv_hy;

    /** 最新优惠布局 */
    private ViewGroup tbr_zxyh;
    /** 最新优惠 */
    private TextView tv_zxyh;
    /** 简介布局 */
    private ViewGroup tbr_jj;
    /** 简介 */
    private TextView tv_jj;
    /** 图片集合 */
    private GridView gridView_imgs;

    /**
     * Grid adapter whose lstData holds the uploaded grid images; their names are joined into the
     * licenseimage field on every save.
     */
    private ImgsShow2GridViewAdapter imgsShowGridViewAdapter;
    /**
     * Last industry value returned by the industry picker; it is also copied into shopInfo as
     * industryid.
     */
    private String hy;
    /**
     * Last category value returned by the industry picker; it is also copied into shopInfo as
     * classifyid.
     */
    private String category;

    /** 消息处理对象 */
    private RootHandler handler;

    /**
     * One dialog instance reused by the name, phone, introduction and latest-offer rows; each
     * click resets its title, input type and callback before showing it.
     */
    private EditTextDialogFragment editTextDialogFragment;

    /**
     * Image options for the merchant icon: the head_default drawable is shown while loading, for
     * an empty URI and on failure, and results are cached in memory and on disk.
     */
    private DisplayImageOptions options1;

    /**
     * The handler is created first because the fetch started at the end of this method posts its
     * result to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new RootHandler();
        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default)// 正在加载
                .showImageForEmptyUri(R.drawable.head_default)// 加载空
                .showImageOnFail(R.drawable.head_default)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).build();

        userInfoUniteActivity = (UserInfoUniteActivity) getActivity();

        // The uid extra defaults to -1L when the key is missing, and it is written onto the
        // activity rather than kept locally.
        if (userInfoUniteActivity.getIntent() != null) {
            Bundle bundle = userInfoUniteActivity.getIntent().getExtras();
            if (bundle != null) {
                userInfoUniteActivity.uid = bundle.getLong("uid", -1L);
                if (userInfoUniteActivity.uid == userInfoUniteActivity.mainApplication
                        .getUserInfo().getUid()) {
                    // The bean travels in the extras under ShopInfo's class name as the key.
                    shopInfo = (ShopInfo) bundle
                            .getSerializable(ShopInfo.class.getName());
                } else {
                    shopInfo = (ShopInfo) bundle
                            .getSerializable(ShopInfo.class.getName());
                }
            }
        }

        // Only when no bean came with the intent is it fetched. The request is asynchronous, so
        // the first updateUI in onCreateView finds shopInfo null and leaves the fields empty until
        // UPDATE_UI arrives.
        if (shopInfo == null) {
            getData_userinfo_info_merchants(userInfoUniteActivity.uid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is cached so inflation, listener setup and dialog creation happen once,
        // while updateUI runs on every call so the fields reflect the current shopInfo whenever
        // the view is recreated.
        if (view_root == null) {
            view_root = inflater.inflate(R.layout.fragment_shopinfo, container, false);
            initUI();
        }

        updateUI();
        return view_root;
    }

    @Override
    public void onDetach() {
        if (userInfoUniteActivity.getIntent() != null) {
        }
        super.onDetach();
    }

    /**
     * Only RESULT_OK results are handled: request code 10 is the image picker, 18 the map address
     * picker and HYselectActivity.requestCode the industry picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10:
                    ContentResolver cr = userInfoUniteActivity.getContentResolver();
                    String filename_last = null;
                    if (data != null) {

                        // A progress entry keyed by the app_handle_img string is added here; it is
                        // removed with the same string on a decode failure, a compression failure
                        // or in the upload handler's onFinish.
                        userInfoUniteActivity.progressDialogFragment
                                .addProgress(getString(R.string.app_handle_img));
                        Uri mImageCaptureUri = null;
                        Bitmap bitmap = null;

                        // The picker returns either a content Uri in data, or file names in the
                        // "filename" and "filename_temporary" extras with no Uri.
                        if (data.getData() != null) {
                            mImageCaptureUri = data.getData();
                            bitmap = BitmapUtil.getBitmap(getActivity(), cr,
                                    mImageCaptureUri);
                        } else {
                            // Without a returned Uri the media store's external images Uri is
                            // used, so the orientation step and getFilePath below still get a Uri.
                            mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                            filename_last = data
                                    .getStringExtra("filename");
                            String filename_temporary = data
                                    .getStringExtra("filename_temporary");

                            try {
                                // The temporary file path is preferred when it is non-empty;
                                // otherwise the path is built from external storage, the
                                // QingYu/pic folder and the returned file name.
                                if (filename_temporary != null
                                        && !"".equals(filename_temporary)) {
                                    userInfoUniteActivity.mainApplication.logUtil
                                            .d("filename_last：" + filename_temporary);
                                    bitmap = BitmapUtil.decodeFileUpright(
                                            filename_temporary, 800);
                                } else {
                                    bitmap = BitmapUtil.decodeFileUpright(Environment
                                            .getExternalStorageDirectory()
                                            .getPath()
                                            + "/QingYu/pic/"
                                            + File.separator + filename_last, 800);
                                }
                            } catch (Exception e) {
                                // A decode failure removes the progress entry and breaks out of
                                // the switch, so nothing is saved or uploaded.
                                e.printStackTrace();
                                userInfoUniteActivity.progressDialogFragment
                                        .removeProgress(getString(R.string.app_handle_img));
                                break;
                            }
                            // The decoded bitmap is passed with the Uri to
                            // BitmapUtil.getBitmap_portrait, and its result replaces the bitmap.
                            bitmap = BitmapUtil.getBitmap_portrait(cr,
                                    mImageCaptureUri, bitmap);
                        }
                        userInfoUniteActivity.mainApplication.logUtil
                                .d("mImageCaptureUri:" + mImageCaptureUri);
                        userInfoUniteActivity.mainApplication.logUtil
                                .d("bitmap.getWidth()" + bitmap.getWidth());
                        userInfoUniteActivity.mainApplication.logUtil
                                .d("bitmap.getHeight()" + bitmap.getHeight());

                        // 创建新文件夹保存压缩后的图片
                        String newFolderPath = userInfoUniteActivity
                                .getCacheDir().getPath()
                                + "/imgCache";
                        // filename_last is recomputed as the last segment of the path resolved
                        // from the Uri; for example a resolved path of /sdcard/DCIM/a.jpg yields
                        // a.jpg.
                        if (mImageCaptureUri != null || filename_last == null) {
                            String img_path = BitmapUtil.getFilePath(getActivity(),
                                    mImageCaptureUri);
                            userInfoUniteActivity.mainApplication.logUtil
                                    .d("img_path:" + img_path);
                            filename_last = img_path.substring(
                                    img_path.lastIndexOf("/") + 1, img_path.length());
                        }

                        // 压缩后图片名字
                        String fileName = "img_"
                                + System.currentTimeMillis() + ".jpg";
                        // The compressed copy is named img_ plus the current epoch milliseconds
                        // plus .jpg, so successive picks get distinct files in the imgCache
                        // folder.
                        userInfoUniteActivity.mainApplication.logUtil.d("fileName:"
                                + fileName);
                        File newFile = BitmapUtil.save_BitmapToFile(bitmap,
                                newFolderPath, fileName);
                        // Only a saved file with non-zero length is uploaded. Otherwise the
                        // failure is logged and the progress entry is removed.
                        if (newFile != null && newFile.length() > 0) {
                            userInfoUniteActivity.mainApplication.logUtil
                                    .d("压缩成功");
                            // The "type" extra tells head from grid image; the icon row sends 1,
                            // and -1 is used if it is absent. Type 1 shows the local file in
                            // img_icon right away, before the upload returns.
                            int type = data.getIntExtra("type", -1);

                            if (type == 1)
                                LoadLocalImageUtil.getInstance()
                                        .displayFromSDCard(
                                                newFile.getAbsolutePath(),
                                                img_icon);
                            getData_file_uploadImag(newFile, type);
                        } else {
                            userInfoUniteActivity.mainApplication.logUtil
                                    .d("压缩失败");
                            userInfoUniteActivity.progressDialogFragment
                                    .removeProgress(getString(R.string.app_handle_img));
                        }
                    }
                    break;
                case 18:// 地址选择器

                    // Latitude and longitude default to 0 when missing, and both must be non-zero
                    // to be stored. The edit is posted only when the address is non-empty, so
                    // coordinates returned with an empty address stay in shopInfo until the next
                    // save.
                    String address = data.getStringExtra("address");
                    double latitude = data.getDoubleExtra("latitude", 0);
                    double longitude = data.getDoubleExtra("longitude", 0);

                    if (latitude != 0 && longitude != 0) {
                        shopInfo.setLat(String.valueOf(latitude));
                        shopInfo.setLng(String.valueOf(longitude));
                    }

                    if (address != null && !"".equals(address)) {
                        tv_address.setText(address);
                        shopInfo.setAddress(address);
                        getData_useredit_edit_merchants();
                    }

                    break;
                case HYselectActivity.requestCode:// 行业选择器

                    hy = data.getStringExtra("hy");
                    category = data.getStringExtra("category");

                    // Both values must be non-empty; the label becomes hy followed by category
                    // formatted through the app_brackets string, and the two values go to
                    // industryid and classifyid before saving.
                    if (!TextUtils.isEmpty(hy) && !TextUtils.isEmpty(category)) {
                        // 执行发布行业信息
                        tv_hy.setText(hy
                                + String.format(getString(R.string.app_brackets),
                                category));
                        shopInfo.setIndustryid(hy);
                        shopInfo.setClassifyid(category);

                        getData_useredit_edit_merchants();

                    }

                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tbr_icon :
                // In developer mode StrictMode's incrementExpectedActivityCount is called by
                // reflection for SelectPicPopupWindow, followed by System.gc(); any reflection
                // exception is printed and the picker still opens.
                if (MainApplication.Config.DEVELOPER_MODE) {
                    try {
                        Method m = StrictMode.class.getMethod(
                                "incrementExpectedActivityCount", Class.class);
                        m.invoke(null, SelectPicPopupWindow.class);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    System.gc();
                }

                Intent intent = new Intent(userInfoUniteActivity,
                        SelectPicPopupWindow.class);
                // The picker receives a timestamped file name and type 1 (head image); its result
                // comes back to onActivityResult under request code 10.
                String filename_last = "img_"
                        + System.currentTimeMillis() + ".jpg";
                intent.putExtra("filename", filename_last);
                intent.putExtra("type", 1);
                startActivityForResult(intent, 10);

                break;
            case R.id.tbr_address : {
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                // When the bean has non-empty latitude and longitude, they are parsed into an
                // AddressInfo titled with the shop name so the map opens at the saved spot;
                // otherwise no bundle is passed. Either way the result returns under request code
                // 18.
                if (shopInfo != null
                        && shopInfo.getLat() != null
                        && !shopInfo.getLat().equals("")
                        && shopInfo.getLng() != null
                        && !shopInfo.getLng().equals("")) {
                    bundle = new Bundle();
                    AddressInfo addressInfo = new AddressInfo();
                    addressInfo.setLatitude(Double.parseDouble(shopInfo.getLat()));
                    addressInfo.setLongitude(Double.parseDouble(shopInfo.getLng()));
                    addressInfo.setTitel(shopInfo.getName());
                    bundle.putSerializable(AddressInfo.class.getName(), addressInfo);
                    userInfoUniteActivity.mainApplication.startActivityForResult(
                            this, Map2Activity.class, 4,
                            18, bundle);
                } else {
                    userInfoUniteActivity.mainApplication.startActivityForResult(
                            this, Map2Activity.class, 4,
                            18, null);
                }
            }
            break;
            case R.id.tbr_hy : {
                Bundle bundle = new Bundle();

                // The industry picker is opened with an empty bundle; its result is handled in
                // onActivityResult under HYselectActivity.requestCode.
                userInfoUniteActivity.mainApplication.startActivityForResult(
                        this, HYselectActivity.class, 4,
                        HYselectActivity.requestCode, bundle);

            }
            break;
            case R.id.tbr_name:
                // One dialog instance serves every text field. The title, input type and callback
                // are reset before each show, and the isAdded check stops a second tap from
                // showing it twice.
                if (shopInfo != null && editTextDialogFragment != null
                        && !editTextDialogFragment.isAdded()) {
                    // The title is the app_please_input string followed by the field label; the
                    // same pattern is used for every row that uses the dialog.
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.sjmc);
                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_TEXT;
                    editTextDialogFragment
                            .setOnCallback(new EditTextDialogFragment.OnCallback() {

                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    // The trimmed text is accepted as is, so an empty name is also
                                    // saved.
                                    String text = editText.getText().toString().trim();
                                    tv_name.setText(text);
                                    shopInfo.setName(text);

                                    getData_useredit_edit_merchants();

                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                    editTextDialogFragment.show(getFragmentManager(),
                            EditTextDialogFragment.class.getName());
                    // Committing the show transaction at once makes isAdded() true immediately,
                    // which is what lets the guard above reject a fast second tap.
                    getFragmentManager().executePendingTransactions();
                }
                break;
            case R.id.tbr_phone :
                //设置客服电话
                if (shopInfo != null && editTextDialogFragment != null
                        && !editTextDialogFragment.isAdded()) {
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.app_tel);
                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_PHONE;

                    editTextDialogFragment
                            .setOnCallback(new EditTextDialogFragment.OnCallback() {

                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    // The same number is written to the phone, telephone and tel
                                    // fields, so whichever one updateUI picks first shows the new
                                    // value.
                                    String text = editText.getText().toString().trim();
                                    tv_phone.setText(text);

                                    shopInfo.setPhone(text);

                                    shopInfo.setTelephone(text);
                                    shopInfo.setTel(text);

                                    getData_useredit_edit_merchants();

                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                    editTextDialogFragment.show(getFragmentManager(),
                            EditTextDialogFragment.class.getName());
                    getFragmentManager().executePendingTransactions();
                }
            break;
            case R.id.tbr_jj :
                // 设置简介
                if (shopInfo != null && editTextDialogFragment != null
                        && !editTextDialogFragment.isAdded()) {
                    editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.sjjj);

                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_TEXT;

                    editTextDialogFragment
                            .setOnCallback(new EditTextDialogFragment.OnCallback() {

                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    // The introduction limit is 80 characters, or 500 when the
                                    // logged-in user's is_vip is 1. For example, a 120-character
                                    // text is saved for a VIP user but rejected with the
                                    // maxinputchar toast for others; a rejected text leaves
                                    // shopInfo and the label unchanged and posts nothing.
                                    int length = 80;
                                    String text = editText.getText().toString().trim();

                                    switch (userInfoUniteActivity.mainApplication
                                            .getUserInfo().getIs_vip()) {
                                        case 1:
                                            length = 500;
                                            break;
                                    }

                                    if (text.length() <= length) {
                                        tv_jj.setText(text);

                                        shopInfo.setIntroduction(text);

                                        getData_useredit_edit_merchants();
                                    } else {
                                        Toast.makeText(
                                                getActivity(),
                                                String.format(getActivity().getString(
                                                        R.string.maxinputchar), length),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                    editTextDialogFragment.show(getFragmentManager(),
                            EditTextDialogFragment.class.getName());
                    getFragmentManager().executePendingTransactions();
                }
                break;
            case R.id.tbr_zxyh : // 设置最新优惠
                if (shopInfo != null && editTextDialogFragment != null
                        && !editTextDialogFragment.isAdded()) {
                    editTextDialogFragment.strTitle =getString(R.string.app_please_input) + getString(R.string.zxyh);

                    editTextDialogFragment.edtInputType = InputType.TYPE_CLASS_TEXT;

                    editTextDialogFragment
                            .setOnCallback(new EditTextDialogFragment.OnCallback() {

                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    String text = editText.getText().toString()
                                            .trim();

                                    // The latest offer is limited to 10 characters after trimming;
                                    // longer text shows the zxyhxianzhi toast and nothing is
                                    // saved.
                                    if (text.length() <= 10) {
                                        tv_zxyh.setText(text);

                                        shopInfo.setPreferential(text);

                                        getData_useredit_edit_merchants();
                                    } else {
                                        Toast.makeText(
                                                getActivity(),
                                                getActivity().getString(
                                                        R.string.zxyhxianzhi),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                    editTextDialogFragment.show(getFragmentManager(),
                            EditTextDialogFragment.class.getName());
                    getFragmentManager().executePendingTransactions();
                }
                break;
        }

    }

    /**
     * 初始化UI
     */
    private void initUI() {
        // Every row gets the same pressed-transparency touch listener and routes clicks to
        // onClick; the visibility switch is not wired here but in updateUI.
        tbr_icon = (ViewGroup) view_root.findViewById(R.id.tbr_icon);
        tbr_icon.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_icon.setOnClickListener(this);

        tbr_name = (ViewGroup) view_root.findViewById(R.id.tbr_name);
        tbr_name.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_name.setOnClickListener(this);

        tbr_zxyh = (ViewGroup) view_root.findViewById(R.id.tbr_zxyh);
        tbr_zxyh.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_zxyh.setOnClickListener(this);

        tbr_jj = (ViewGroup) view_root.findViewById(R.id.tbr_jj);
        tbr_jj.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_jj.setOnClickListener(this);

        tbr_phone = (ViewGroup) view_root.findViewById(R.id.tbr_phone);
        tbr_phone.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_phone.setOnClickListener(this);

        tbr_address = (ViewGroup) view_root.findViewById(R.id.tbr_address);
        tbr_address.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_address.setOnClickListener(this);

        tbr_hy = (ViewGroup) view_root.findViewById(R.id.tbr_hy);
        tbr_hy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hy.setOnClickListener(this);

        sb_show_external = (SwitchButton) view_root
                .findViewById(R.id.sb_show_external);

        img_icon = (ImageView) view_root.findViewById(R.id.img_icon);
        tv_address = (TextView) view_root.findViewById(R.id.tv_address);
        tv_name = (TextView) view_root.findViewById(R.id.tv_name);
        tv_zxyh = (TextView) view_root.findViewById(R.id.tv_zxyh);
        tv_jj = (TextView) view_root.findViewById(R.id.tv_jj);

        tv_phone = (TextView) view_root.findViewById(R.id.tv_phone);
        tv_hy = (TextView) view_root.findViewById(R.id.tv_hy);
        gridView_imgs = (GridView) view_root
                .findViewById(R.id.gridView_imgs);

        // The dialog must exist before updateUI runs, because updateUI writes its edtLength
        // without a null check.
        initUI_editTextDialogFragment();
        initUI_gridView_imgs();

        // Hint-on-text-change watchers are attached to the introduction and latest-offer labels,
        // using the same prompt text as their dialogs.
        ViewUtil.setHint_ofTextChanged_TextWatcher(tv_jj,
                getString(R.string.app_please_input) + getString(R.string.sjjj));
        ViewUtil.setHint_ofTextChanged_TextWatcher(tv_zxyh,
                getString(R.string.app_please_input) + getString(R.string.zxyh));
    }

    /**
     * 初始化ImgsShowGridView
     */
    private void initUI_gridView_imgs() {
        // The adapter starts with an empty list and type 2; images are added only by grid uploads
        // in the upload handler.
        imgsShowGridViewAdapter = new ImgsShow2GridViewAdapter(
                userInfoUniteActivity, new ArrayList<Img>(), true, true, null);
        imgsShowGridViewAdapter.type = 2;
        // The grid height is 0.25 per row of four, with the row count rounded up; for example 5
        // images give 2 rows and 0.5, 4 give 1 row and 0.25, and the empty list gives 0.
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);
        // 4列 每行高度设置为0.25

        if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
            ViewUtil.setViewHigh(gridView_imgs,
                    (imgsShowGridViewAdapter.getCount() / 4) * 0.25f);
        } else {
            ViewUtil.setViewHigh(gridView_imgs,
                    (imgsShowGridViewAdapter.getCount() / 4 + 1) * 0.25f);
        }

    }

    /**
     * EditText弹窗控件初始化设置
     */
    private void initUI_editTextDialogFragment() {
        // Created once per view inflation and centered; the callbacks set on each click capture
        // this fragment's fields.
        editTextDialogFragment = new EditTextDialogFragment();
        editTextDialogFragment.gravity = Gravity.CENTER;
    }

    /**
     * 通过Handler消息通知 Handler想要实时刷新的控件等的所在Activity主线程可以有直接权限对控件的props进行操作 刷新UI
     */
    private void updateUI() {

        // With no bean yet, nothing is filled in. A non-empty head name is appended to a fixed
        // base URL and loaded with options1; otherwise the default_image drawable is shown.
        if (shopInfo != null) {
            if(shopInfo.getHead()!=null&&!shopInfo.getHead().equals("")){
                BitmapUtil.displayNetImage("http://shop.example/"+shopInfo.getHead(),
                        options1, img_icon, userInfoUniteActivity.mainApplication.setings
                                .getNetType(),true,null);
            }else{
                img_icon.setImageDrawable(getResources().getDrawable(R.drawable.default_image));
            }

            // The industry label is built here with literal parentheses, while the picker result
            // uses the app_brackets format; missing values become empty strings, so an empty bean
            // shows "()".
            tv_hy.setText(StringUtil.nullToEmpty(shopInfo.getIndustryid())+
                    "("+StringUtil.nullToEmpty(shopInfo.getClassifyid())+")");
            tv_name.setText(StringUtil.nullToEmpty(shopInfo.getName()));
            tv_jj.setText(StringUtil.nullToEmpty(shopInfo.getIntroduction()));
            tv_zxyh.setText(StringUtil.nullToEmpty(shopInfo.getPreferential()));
            tv_address.setText(StringUtil.nullToEmpty(shopInfo.getAddress()));

            // Fallback order for the displayed number is telephone, then tel, then phone. Each is
            // passed through StringUtil.nullToEmpty before being compared with "".
            String show_phone = StringUtil. nullToEmpty(shopInfo.getTelephone());
            if(show_phone.equals(""))
                show_phone =  StringUtil. nullToEmpty(shopInfo.getTel());
            if(show_phone.equals(""))
                show_phone =  StringUtil. nullToEmpty(shopInfo.getPhone());
            tv_phone.setText(show_phone);

            // is_show equal to 1 checks the switch. The check state is set before the listener is
            // attached in this call; each later toggle writes 1 or 0 and posts the whole bean.
            sb_show_external.setChecked(shopInfo.getIs_show() == 1);
            sb_show_external.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    shopInfo.setIs_show(isChecked ? 1 : 0);
                    getData_useredit_edit_merchants();
                }
            });

            // 是否是会员
            if (userInfoUniteActivity.userInfo.getIs_vip() == 1) {
                editTextDialogFragment.edtLength = 500;
            } else {
                editTextDialogFragment.edtLength = 80;
            }
        }

    }

    /**
     * 上传图片(type 1为头像, 2为图片集合)
     */
    private void getData_file_uploadImag(File image, int type) {
        // The request carries the user code, the compressed file and the image type; the type goes
        // to APIUtil in a ParamInfo list alongside the handler class.
        RequestParams params = new RequestParams();
        params.put("ucode", userInfoUniteActivity.mainApplication.getUserInfo()
                .getUcode(getActivity()));
        try {
            params.put("image", image);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("type", type);
            lstParamInfo.add(paramInfo);

            APIUtil.request(this, 2,
                    "api/file/uploadimg", params,
                    File_uploadImag_HttpResponseHandler.class, lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件上传图片 HttpResponseHandler
     */
    public class File_uploadImag_HttpResponseHandler extends
			BaseAsyncHttpResponseHandler {

        /**
         * Decides in the success callback whether the uploaded image becomes the head (1) or is
         * added to the grid (2).
         */
        private int type;
        private Bitmap bitmap;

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

        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        /**
         * The progress entry added in onActivityResult is removed here, so it goes away whether
         * the upload succeeds or fails.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            userInfoUniteActivity.progressDialogFragment
                    .removeProgress(getString(R.string.app_handle_img));
        }

        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                // The response is parsed as an Img. Type 1 stores its name as the head and posts
                // FILE_UPLOADIMAG_SUCCESS_HEAD; type 2 appends it to the grid list and posts
                // FILE_UPLOADIMAG_SUCCESS. Any other type leaves msg.what at 0, which RootHandler
                // ignores. Parse errors are printed and no message is sent.
                @Override
                public boolean onCallbackSuccess(String data) {
                    userInfoUniteActivity.mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    Gson gson = new Gson();

                    try {
                        Img img = gson.fromJson(data, Img.class);

                        if (img != null) {

                            switch (type) {
                                case 1:
                                    shopInfo.setHead(img.getImagename());
                                    msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS_HEAD;
                                    break;
                                case 2:

                                    imgsShowGridViewAdapter.lstData.add(img);
                                    msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
                                    break;
                            }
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
     * 获取商家信息
     */
    private void getData_userinfo_info_merchants(long uid) {

        // The merchant is looked up by the uid taken from the intent, with the current user's code
        // for authorization.
        RequestParams params = new RequestParams();
        params.put("ucode", userInfoUniteActivity.mainApplication.getUserInfo()
                .getUcode(getActivity()));

        params.put("uid", uid);

        APIUtil.request(this, 2,
                "api/userinfo/info_merchants", params,
                Userinfo_info_merchants_HttpResponseHandler.class);
    }

    /**
     * 获取商家信息 HttpResponseHandler
     */
    public class Userinfo_info_merchants_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {
        public Userinfo_info_merchants_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                // A parsed bean replaces shopInfo, and UPDATE_UI is posted so the fields are
                // refreshed through RootHandler; if parsing fails the old value is kept and
                // nothing is posted.
                @Override
                public boolean onCallbackSuccess(String data) {
                    userInfoUniteActivity.mainApplication.logUtil.d("data:" + data);

                    ShopInfo shopInfo_urt = null;
                    Gson gson = new Gson();

                    try {
                        shopInfo_urt = gson.fromJson(data, ShopInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (shopInfo_urt != null) {

                        shopInfo = shopInfo_urt;

                        Message msg = new Message();
                        msg.what = RootHandler.UPDATE_UI;
                        handler.sendMessage(msg);
                    }
                    return false;
                }

            });
        }
    }


    /**
     * 编辑商家信息
     */
    private void getData_useredit_edit_merchants() {

        // 遍历图片集合
        String img = null;
        // Grid image names are joined with commas into licenseimage; for example images a.jpg and
        // b.jpg give "a.jpg,b.jpg", and an empty grid leaves it null. The whole bean is then
        // turned into request parameters, so shopInfo must be non-null when this runs.
        for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
            if (img == null)
                img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
            else
                img = img + "," + imgsShowGridViewAdapter.lstData.get(i).getImagename();
        }

        shopInfo.setLicenseimage(img);
        RequestParams params = DataUtil.getInstance().getRequestParams_ofBean(
                shopInfo);
        params.put("ucode", userInfoUniteActivity.mainApplication.getUserInfo()
                .getUcode(getActivity()));

        APIUtil.request(this, 2,
                "api/useredit/edit_merchants", params,
                Useredit_edit_merchants_HttpResponseHandler.class);

    }

    /**
     * 编辑商家信息 HttpResponseHandler
     */
    public class Useredit_edit_merchants_HttpResponseHandler
			extends
			BaseAsyncHttpResponseHandler {
        public Useredit_edit_merchants_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {

            // The shared progress dialog is passed to the base handler, and all returned data is
            // requested so the ResultInfo callback receives the status and data.
            setProgressDialogFragment(userInfoUniteActivity.progressDialogFragment);

            setIfReturnAllData(true);

            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    userInfoUniteActivity.mainApplication.logUtil.d("data:" + data);

                    return false;
                }

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {

                    userInfoUniteActivity.mainApplication.logUtil.d("resultInfo:" + resultInfo);
                    Toast toast = null;
                    String showMsg = null;
                    if (resultInfo != null) {

                        if (resultInfo.getStatus() != null) {

                            if (resultInfo.getStatus().getCode() == 0) {

                                if (resultInfo.getStatus().getMsg() != null
                                        && !resultInfo.getStatus().getMsg().equals(""))
                                    showMsg = resultInfo.getStatus().getMsg();
                                else
                                    showMsg =getString(R.string.app_update)+getString(R.string.app_succeed);

                                toast = Toast.makeText(userInfoUniteActivity,
                                        showMsg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                // 更新数据
                                try {
                                    ShopInfo shopInfo1 = (ShopInfo) DataUtil
                                            .getInstance().getBean(
                                                    resultInfo.getData().toString(),
                                                    ShopInfo.class);

                                    if (shopInfo1 != null) {
                                        shopInfo = shopInfo1;
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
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
     * 消息处理类
     */
    private class RootHandler extends Handler {
        /**
         * handleMessage acts on UPDATE_UI, FILE_UPLOADIMAG_SUCCESS_HEAD and
         * FILE_UPLOADIMAG_SUCCESS. The handler is built in onCreate with the no-argument
         * constructor, so it runs on the thread that created it.
         */
        public static final int UPDATE_UI = 1;
        public static final int UPDATE_UI_IMG_PHOTO = 2;
        public static final int UPDATE_LISTVIEW = 3;
        public static final int CHATSENDTEXT_TEXT_SUCCESS = 4;
        public static final int FILE_UPLOADIMAG_SUCCESS_HEAD = 6;
        public static final int FILE_UPLOADIMAG_SUCCESS = 7;

        public RootHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            userInfoUniteActivity.mainApplication.logUtil.d("handleMessage msg.what:"
                    + msg.what);

            switch (msg.what) {
                case UPDATE_UI:
                    // updateUI runs only while the fragment is visible; otherwise the next
                    // onCreateView call shows the new bean.
                    if (ShopInfoFragment.this.isVisible())
                        updateUI();
                    break;
                case FILE_UPLOADIMAG_SUCCESS_HEAD:
                    // A new head name set by the upload handler reaches the server only through
                    // this save.
                    getData_useredit_edit_merchants();
                    break;
                case FILE_UPLOADIMAG_SUCCESS:
                    // The grid height is recomputed with the same rounded-up rows-of-four rule as
                    // initUI_gridView_imgs before notifying the adapter; for example a fifth image
                    // raises it from 0.25 to 0.5.
                    if (imgsShowGridViewAdapter.getCount() % 4 == 0) {
                        ViewUtil.setViewHigh(gridView_imgs,
                                (imgsShowGridViewAdapter.getCount() / 4) * 0.25f);
                    } else {
                        ViewUtil.setViewHigh(gridView_imgs,
                                (imgsShowGridViewAdapter.getCount() / 4 + 1) * 0.25f);
                    }

                    imgsShowGridViewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
