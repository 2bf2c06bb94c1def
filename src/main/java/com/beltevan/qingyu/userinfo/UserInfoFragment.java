/*
 * Shows one user's profile and lets each row be edited in place. onCreate works out whose profile
 * to show from the host activity's intent. A uid equal to the logged-in user's uid reuses the
 * application's UserInfo; otherwise a serialized UserInfo from the extras is used, and when
 * neither gives one, api/userinfo/info is requested. Each row click opens an editor: the shared
 * text dialog, a sex or emotional-state list, a date picker, the address screen or the picture
 * picker. The chosen value is written into the host activity's userInfo and its label, and then
 * the whole bean is posted to api/useredit/edit. An avatar pick is decoded, saved to a cache file
 * and uploaded. The upload callback stores the returned image name as head and posts
 * FILE_UPLOADIMAG_SUCCESS to RootHandler, which then sends the edit request. State lives on the
 * host activity (uid, userInfo, the progress dialog), so every handler reads it through
 * userInfoUniteActivity.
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
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.pojo.db.UserInfoDaoImpl;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DataUtil;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.SharedUtil;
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
 * 个人信息界面
 */
public class UserInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity that holds the shared uid, userInfo, progressDialogFragment and
     * mainApplication that every method and response handler here reads and writes.
     */
    private UserInfoUniteActivity userInfoUniteActivity;
    /**
     * Kept across onCreateView calls so that inflation and initUI happen once per fragment
     * instance while updateUI still runs on every call.
     */
    private View view_root;

    /**
     * Clickable rows. Each one is registered with this fragment as its click listener in initUI
     * and is dispatched by id in onClick.
     */
    private ViewGroup tbr_icon;
    private ViewGroup tbr_name;
    private ViewGroup tbr_sex;
    private ViewGroup tbr_birthday;
    private ViewGroup tbr_sign;
    private ViewGroup tbr_gqzt;
    private ViewGroup tbr_ah;
    private ViewGroup tbr_syzs;
    private ViewGroup tbr_hometown;
    private ViewGroup tbr_profession;
    private ViewGroup tbr_address_def;

    /**
     * Value views filled by updateUI and also set directly by the edit callbacks, so a label
     * changes before the server confirms the edit.
     */
    private ImageView img_icon;
    private TextView tv_name;
    private TextView tv_sex;
    private TextView tv_birthday;
    private TextView tv_sign;
    private TextView tv_gqzt;
    private TextView tv_ah;
    private TextView tv_syzs;
    private TextView tv_hometown;
    private TextView tv_profession;
    private TextView tv_address_def;

    /**
     * The cast throws ClassCastException if the fragment is attached to any activity other than
     * UserInfoUniteActivity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        userInfoUniteActivity = (UserInfoUniteActivity) activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfoUniteActivity = (UserInfoUniteActivity) getActivity();
        // The handler must exist before getData_userinfo_info runs below, because the info
        // response posts UPDATE_UI to it.
        handler = new RootHandler();
        // Image options for the avatar. head_default is shown while loading, for an empty URI and
        // on failure, and results are cached in memory and on disk. updateUI passes them to
        // BitmapUtil.displayNetImage.
        options1 = new DisplayImageOptions.Builder()
                .showImageOnLoading( R.drawable.head_default)
                .showImageForEmptyUri(  R.drawable.head_default)
                .showImageOnFail(  R.drawable.head_default)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        if (userInfoUniteActivity.getIntent() != null) {
            Bundle bundle = userInfoUniteActivity.getIntent().getExtras();
            if (bundle != null) {
                // A missing uid extra gives -1, which then takes the else branch below unless the
                // logged-in uid is also -1.
                userInfoUniteActivity.uid = bundle.getLong("uid", -1);
                // For the logged-in user the application's own object is shared, so edits made
                // here also change mainApplication's copy. For example, logged-in uid 42 and extra
                // uid 42 take this branch.
                if (userInfoUniteActivity.uid == userInfoUniteActivity.mainApplication.getUserInfo().getUid()) {
                    userInfoUniteActivity.userInfo = userInfoUniteActivity.mainApplication.getUserInfo();
                } else {
                    // Another user's profile is read from the extra stored under the UserInfo
                    // class name. It is null when the caller did not put one.
                    userInfoUniteActivity.userInfo = (UserInfo) bundle.getSerializable(UserInfo.class.getName());
                }
            }
        }
        // With no bean yet, updateUI does nothing and the labels stay empty until the info
        // response arrives and posts UPDATE_UI.
        if (userInfoUniteActivity.userInfo == null) {
            getData_userinfo_info(userInfoUniteActivity.uid);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated view, such as after returning from the back stack, reuses the inflated tree
        // and its listeners. Only the refresh below runs again.
        if (view_root == null) {
            view_root = inflater.inflate(R.layout.fragment_userinfo, container, false);
            initUI();
        }
        updateUI();
        return view_root;
    }

    /**
     * Response handler for api/useredit/edit. It is built by APIUtil.request from its class and
     * the main looper.
     */
    public class Useredit_edit_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {
        public Useredit_edit_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            // Shows the host activity's shared progress dialog while the edit request runs.
            setProgressDialogFragment(userInfoUniteActivity.progressDialogFragment);
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    userInfoUniteActivity.mainApplication.logUtil.d("data:" + data);
                    return false;
                }

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    userInfoUniteActivity.mainApplication.logUtil.d("resultInfo:"
                            + resultInfo);
                    // Status code 0 counts as success. Any other code, or a missing status, leaves
                    // the bean, the application copy and the saved preferences unchanged.
                    if (resultInfo != null && resultInfo.getStatus() != null
                            && resultInfo.getStatus().getCode() == 0) {
                        // The toast shows the server's message and falls back to the app_succeed
                        // string when the message is null.
                        String showMsg = "";
                        if (resultInfo.getStatus().getMsg() != null) {
                            showMsg = resultInfo.getStatus().getMsg();
                        } else {
                            showMsg = UserInfoFragment.this.getString(R.string.app_succeed);
                        }
                        Toast toast = Toast.makeText(userInfoUniteActivity, showMsg,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        try {
                            // Only head is taken from the returned bean, so a server-assigned
                            // avatar name replaces the local one. A parse failure is logged and
                            // the rest of the success path still runs.
                            UserInfo userInfo1 = (UserInfo) DataUtil.getInstance()
                                    .getBean(resultInfo.getData().toString(),
                                            UserInfo.class);
                            if (userInfo1 != null) {
                                userInfoUniteActivity.userInfo.setHead(userInfo1.getHead());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Copies the logged-in user's ucode onto the edited bean before it is
                        // stored, so the saved JSON keeps that value.
                        userInfoUniteActivity.userInfo.setUcode(userInfoUniteActivity.mainApplication.getUserInfo()
                                .getUcode(UserInfoFragment.this.getActivity()));
                        // The edited bean becomes the application's current user. For another
                        // user's profile, this replaces the logged-in user's object.
                        userInfoUniteActivity.mainApplication.userInfo = userInfoUniteActivity.userInfo;
                        // Saved as the login saves it, so that the next start shows the edits.
                        SharedUtil.commitInfo(userInfoUniteActivity.getSharedPreferences("user_share", Activity.MODE_PRIVATE),
                                "user_info", new Gson().toJson(userInfoUniteActivity.userInfo));
                    }
                    return false;
                }
            });
        }
    }

    ;

    /**
     * Response handler for api/userinfo/info. It parses the raw response string into a UserInfo,
     * stores it in the local database, makes it the host activity's userInfo and asks RootHandler
     * to refresh the labels.
     */
    public class Userinfo_info_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {
        public Userinfo_info_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    userInfoUniteActivity.mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    UserInfo userInfo_urt = null;
                    try {
                        // A malformed body is logged and leaves userInfo_urt null. Nothing is then
                        // stored and no refresh is posted.
                        userInfo_urt = gson.fromJson(data, UserInfo.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (userInfo_urt != null) {
                        UserInfoDaoImpl userInfoDao = new UserInfoDaoImpl(
                                userInfoUniteActivity);
                        userInfoDao.insert(userInfo_urt);
                        userInfoUniteActivity.userInfo = userInfo_urt;
                        // The refresh goes through RootHandler, which skips it while the fragment
                        // is not visible. onCreateView calls updateUI again when the view is next
                        // shown.
                        Message msg = new Message();
                        msg.what = RootHandler.UPDATE_UI;
                        UserInfoFragment.this.handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    ;

    /**
     * Response handler for api/file/uploadimg. filePath is read in the success callback and copied
     * into the parsed Img as its path_sd.
     */
    public class File_uploadImag_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {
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

        /**
         * Removes the app_handle_img progress entry that onActivityResult added before decoding
         * the picture, so the spinner ends with the upload request.
         */
        public void onFinish() {
            super.onFinish();
            userInfoUniteActivity.progressDialogFragment
                    .removeProgress(UserInfoFragment.this.getString(R.string.app_handle_img));
        }

        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    userInfoUniteActivity.mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    Gson gson = new Gson();
                    try {
                        // The server's image name becomes the bean's head. The message that
                        // follows makes RootHandler send the edit request, so the profile on the
                        // server points at the new image. A parse failure is logged and neither
                        // happens.
                        Img img = gson.fromJson(data, Img.class);
                        img.setPath_sd(filePath);
                        userInfoUniteActivity.userInfo.setHead(img.getImagename());
                        msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
                        UserInfoFragment.this.handler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }
    }

    ;

    /**
     * Created in onCreate and used by the response handlers to pass results back to this fragment.
     */
    private RootHandler handler;

    /**
     * Only UPDATE_UI and FILE_UPLOADIMAG_SUCCESS are acted on. The other constants fall through to
     * default and are ignored.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 1;
        public static final int UPDATE_UI_IMG_PHOTO = 2;
        public static final int UPDATE_LISTVIEW = 3;
        public static final int CHATSENDTEXT_TEXT_SUCCESS = 4;
        public static final int FILE_UPLOADIMAG_SUCCESS = 6;

        public void handleMessage(Message msg) {
            userInfoUniteActivity.mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_UI:
                    // Skipped while the fragment is hidden or detached from its view. The next
                    // onCreateView refreshes from the same bean.
                    if (isVisible()) {
                        updateUI();
                    }
                    break;
                case FILE_UPLOADIMAG_SUCCESS:
                    // Second step of an avatar change: the upload has set head, and this posts the
                    // whole bean, including the new head, to the edit API.
                    getData_useredit_edit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Must run after view_root is inflated. Each row gets the transparency touch feedback from
     * ViewUtil and this fragment as its click listener, and then the value views and the dialogs
     * are set up once.
     */
    private void initUI() {
        tbr_icon = (ViewGroup) view_root.findViewById(R.id.tbr_icon);
        tbr_icon.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_icon.setOnClickListener(this);
        tbr_name = (ViewGroup) view_root.findViewById(R.id.tbr_name);
        tbr_name.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_name.setOnClickListener(this);
        tbr_sex = (ViewGroup) view_root.findViewById(R.id.tbr_sex);
        tbr_sex.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_sex.setOnClickListener(this);
        tbr_birthday = (ViewGroup) view_root.findViewById(R.id.tbr_birthday);
        tbr_birthday.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_birthday.setOnClickListener(this);
        tbr_sign = (ViewGroup) view_root.findViewById(R.id.tbr_sign);
        tbr_sign.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_sign.setOnClickListener(this);
        tbr_ah = (ViewGroup) view_root.findViewById(R.id.tbr_ah);
        tbr_ah.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_ah.setOnClickListener(this);
        tbr_gqzt = (ViewGroup) view_root.findViewById(R.id.tbr_gqzt);
        tbr_gqzt.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_gqzt.setOnClickListener(this);
        tbr_profession = (ViewGroup) view_root.findViewById(R.id.tbr_profession);
        tbr_profession.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_profession.setOnClickListener(this);
        tbr_address_def = (ViewGroup) view_root.findViewById(R.id.tbr_address_def);
        tbr_address_def.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_address_def.setOnClickListener(this);
        tbr_syzs = (ViewGroup) view_root.findViewById(R.id.tbr_syzs);
        tbr_syzs.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_syzs.setOnClickListener(this);
        tbr_hometown = (ViewGroup) view_root.findViewById(R.id.tbr_hometown);
        tbr_hometown.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_hometown.setOnClickListener(this);

        img_icon = (ImageView) view_root.findViewById(R.id.img_icon);
        tv_address_def = (TextView) view_root.findViewById(R.id.tv_address_def);
        tv_name = (TextView) view_root.findViewById(R.id.tv_name);
        tv_sex = (TextView) view_root.findViewById(R.id.tv_sex);
        tv_birthday = (TextView) view_root.findViewById(R.id.tv_birthday);
        tv_ah = (TextView) view_root.findViewById(R.id.tv_ah);
        tv_gqzt = (TextView) view_root.findViewById(R.id.tv_gqzt);
        tv_profession = (TextView) view_root.findViewById(R.id.tv_profession);
        tv_syzs = (TextView) view_root.findViewById(R.id.tv_syzs);
        tv_sign = (TextView) view_root.findViewById(R.id.tv_sign);
        tv_hometown = (TextView) view_root.findViewById(R.id.tv_hometown);

        // The dialogs are built once here and reused by every later click, so their state, such as
        // the text dialog's title and callback, carries over between uses.
        initUI_editTextDialogFragment();
        initUI_FiltrationDialogFragment_sex();
        initUI_FiltrationDialogFragment_emotional();
    }

    /**
     * Avatar loading options built in onCreate.
     */
    private DisplayImageOptions options1;
    /**
     * One text dialog shared by the name, sign, interest, profession, hometown and industry rows.
     */
    private EditTextDialogFragment editTextDialogFragment;
    private FiltrationDialogFragment filtrationDialogFragment_sex;
    private FiltrationListViewAdapter filtrationListViewAdapter_sex;
    private FiltrationDialogFragment filtrationDialogFragment_emotional;
    private FiltrationListViewAdapter filtrationListViewAdapter_emotional;

    /**
     * Builds the emotional-state list from the emotional string array. Each item's id is its array
     * index, so the value stored in the bean is that index as a string, and updateUI parses it
     * back. For example, picking the third entry stores "2".
     */
    private void initUI_FiltrationDialogFragment_emotional() {
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<>();
        String arrEmotional[] = getResources().getStringArray(R.array.emotional);
        for (int i = 0; i < arrEmotional.length; i++) {
            Item_data_info itemDataInfo = new Item_data_info();
            itemDataInfo.setId(i);
            itemDataInfo.setTitel(arrEmotional[i]);
            itemDataInfos.add(itemDataInfo);
        }
        filtrationListViewAdapter_emotional = new FiltrationListViewAdapter(
                userInfoUniteActivity, itemDataInfos);
        filtrationDialogFragment_emotional = new FiltrationDialogFragment(
                filtrationListViewAdapter_emotional, new FiltrationDialogFragment.OnItemClick_Callback() {

            @Override
            public boolean onItemClick(AdapterView<?> parent, View view,
                                       int position, long id) {
                userInfoUniteActivity.mainApplication.logUtil.d("id:" + id);
                // The clicked item is looked up in the adapter's list by the row id that the
                // callback receives, and its stored id is used as the index.
                int index = filtrationListViewAdapter_emotional.lstData.get(
                        (int) id).getId();
                userInfoUniteActivity.userInfo.setEmotional("" + index);
                // The label is changed at once from the index, and then the edit request posts the
                // whole bean. A failed request leaves the new label showing.
                updateUI_tv_gqzt(index);
                getData_useredit_edit();
                return false;
            }
        }, getString(R.string.app_please_select));
    }

    /**
     * Two fixed entries, id 0 for men and id 1 for women. The clicked id is written to the bean's
     * sex through the switch below.
     */
    private void initUI_FiltrationDialogFragment_sex() {
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<>();
        Item_data_info itemDataInfo = new Item_data_info();
        itemDataInfo.setId(0);
        itemDataInfo.setTitel(getString(R.string.app_men));
        itemDataInfos.add(itemDataInfo);
        Item_data_info itemDataInfo1 = new Item_data_info();
        itemDataInfo1.setId(1);
        itemDataInfo1.setTitel(getString(R.string.app_women));
        itemDataInfos.add(itemDataInfo1);
        filtrationListViewAdapter_sex = new FiltrationListViewAdapter(
                userInfoUniteActivity, itemDataInfos);
        filtrationDialogFragment_sex = new FiltrationDialogFragment(
                filtrationListViewAdapter_sex, new FiltrationDialogFragment.OnItemClick_Callback() {

            @Override
            public boolean onItemClick(AdapterView<?> parent, View view,
                                       int position, long id) {
                userInfoUniteActivity.mainApplication.logUtil.d("id:" + id);
                switch (filtrationListViewAdapter_sex.lstData.get((int) id)
                        .getId()) {
                    // Both cases update the label and post the edit. An id other than 0 or 1
                    // changes nothing.
                    case 0:
                        userInfoUniteActivity.userInfo.setSex(0);
                        updateUI_tv_sex();
                        getData_useredit_edit();
                        break;
                    case 1:
                        userInfoUniteActivity.userInfo.setSex(1);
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

    /**
     * Created without a title or callback. Each onClick case sets both just before showing it.
     */
    private void initUI_editTextDialogFragment() {
        editTextDialogFragment = new EditTextDialogFragment();
        editTextDialogFragment.gravity = Gravity.CENTER;
    }

    /**
     * Does nothing while userInfo is null. Every field passes through StringUtil.nullToEmpty
     * before display.
     */
    private void updateUI() {
        if (userInfoUniteActivity.userInfo != null) {
            // A non-empty head is loaded from the fixed server prefix followed by the head name,
            // with the settings' network type passed to BitmapUtil. A null or empty head shows the
            // default_image drawable.
            if (userInfoUniteActivity.userInfo.getHead() != null && !userInfoUniteActivity.userInfo.getHead().equals("")) {
                BitmapUtil.displayNetImage("http://server.example/" + userInfoUniteActivity.userInfo.getHead(), this.options1, this.img_icon, userInfoUniteActivity.mainApplication.setings.getNetType(), true, null);
            } else {
                img_icon.setImageDrawable(getResources().getDrawable(R.drawable.default_image));
            }
            // Each text field is null-safe through StringUtil.nullToEmpty, so a missing value
            // clears the label rather than leaving stale text.
            tv_name.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getName()));

            updateUI_tv_sex();
            tv_address_def.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo
                    .getOffenwhere()));
            tv_birthday.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getBirthday()));
            tv_ah.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getInterest()));
            tv_sign.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getSign()));
            // 3 is the fallback when emotional is null or not a number. For example, "abc" throws
            // inside parseInt, is logged, and index 3 is used.
            int index = 3;
            try {
                index = Integer.parseInt(userInfoUniteActivity.userInfo.getEmotional());
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateUI_tv_gqzt(index);
            tv_profession
                    .setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getOccupation()));
            tv_hometown.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getHometown()));
            tv_syzs.setText(StringUtil.nullToEmpty(userInfoUniteActivity.userInfo.getIndustry()));
        }
    }

    /**
     * Only values 0 and 1 set the label. Any other sex value leaves the previous text in place.
     */
    private void updateUI_tv_sex() {
        if (userInfoUniteActivity.userInfo != null) {
            switch (userInfoUniteActivity.userInfo.getSex()) {
                case 0:
                    tv_sex.setText(getString(R.string.app_men));
                    break;
                case 1:
                    tv_sex.setText(getString(R.string.app_women));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The text is set only when index lies in 0 to length-1 of the emotional array. For example,
     * index 5 with a four-entry array leaves the label unchanged.
     */
    private void updateUI_tv_gqzt(int index) {
        String arrEmotional[] = getResources().getStringArray(R.array.emotional);
        for (int i = 0; i < arrEmotional.length; i++) {
            if (index == i) {
                tv_gqzt.setText(arrEmotional[i]);
            }
        }
    }

    /**
     * Uploads the saved avatar file with the logged-in ucode. filePath goes to APIUtil.request as
     * a ParamInfo named filePath next to the handler class. When the file cannot be opened, the
     * exception is logged and no request is made.
     */
    private void getData_file_uploadImag(File image, Bitmap bitmap, String filePath) {
        RequestParams params = new RequestParams();
        params.put("ucode",
                userInfoUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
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

    /**
     * Requests the profile for the uid stored on the host activity, authenticated with the
     * logged-in user's ucode.
     */
    private void getData_userinfo_info(long uid) {
        RequestParams params = new RequestParams();
        params.put("ucode",
                userInfoUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
        params.put("uid", userInfoUniteActivity.uid);
        APIUtil.request(this, 2,
                "api/userinfo/info", params,
                Userinfo_info_HttpResponseHandler.class);
    }

    /**
     * The entire bean is flattened into request parameters, so every edit resends all profile
     * fields and not only the changed one.
     */
    private void getData_useredit_edit() {
        RequestParams params = DataUtil.getInstance().getRequestParams_ofBean(
                userInfoUniteActivity.userInfo);
        // ucode is put after the bean's fields. RequestParams keeps one value per key, so the
        // logged-in ucode is the one sent.
        params.put("ucode",
                userInfoUniteActivity.mainApplication.getUserInfo().getUcode(getActivity()));
        APIUtil.request(this, 2,
                "api/useredit/edit", params, Useredit_edit_HttpResponseHandler.class);
    }

    /**
     * Results other than RESULT_OK are ignored. Request code 10 comes from the avatar row.
     */
    @Override
        public void onActivityResult (int requestCode, int resultCode, Intent data){
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case 10:// 选择头像图片
                    {
                        // The resolver is used both to decode a gallery picture and to correct the
                        // orientation of a camera picture.
                        ContentResolver cr=userInfoUniteActivity.getContentResolver();
                        Uri mImageCaptureUri = null;
                        Bitmap bitmap = null;
                        String filename_last = null;

                        // A null intent leaves this case without adding a progress entry or
                        // changing the avatar.
                        if (data != null) {
                            // Added before decoding and removed by the upload handler's onFinish,
                            // by the decode-failure path or by the save-failure branch below.
                            userInfoUniteActivity.progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                            // A content URI in the intent means a picture picked from the gallery,
                            // decoded straight from that URI.
                            if (data.getData() != null) {
                                mImageCaptureUri = data.getData();
                                bitmap = BitmapUtil.getBitmap(getActivity(), cr, mImageCaptureUri);
                            } else {
                                // With no URI, the picture is a file named in the extras, and the
                                // media store URI stands in so that the orientation and path
                                // helpers below get a non-null URI.
                                mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                filename_last = data.getStringExtra("filename");
                                String filename_temporary =data.getStringExtra("filename_temporary");
                                try {
                                    // A temporary file path from the picker is used first.
                                    // Otherwise the file is looked up under QingYu/pic on external
                                    // storage by the filename that onClick put in the intent.
                                    if (filename_temporary != null && !"".equals(filename_temporary)) {
                                        userInfoUniteActivity.mainApplication.logUtil.d("filename_last：" + filename_temporary);
                                        bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
                                    } else {
                                        bitmap = BitmapUtil.decodeFileUpright(Environment
                                                .getExternalStorageDirectory().getPath()
                                                + "/QingYu/pic/"
                                                + File.separator + filename_last, 800);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A decode failure removes the progress entry and ends this
                                    // case through the break.
                                    userInfoUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                                    break;
                                }
                                // The decoded bitmap is passed through getBitmap_portrait with the
                                // resolver and URI, and its result replaces the bitmap that is
                                // saved and shown.
                                bitmap = BitmapUtil.getBitmap_portrait(cr, mImageCaptureUri, bitmap);
                            }
                            userInfoUniteActivity.mainApplication.logUtil.d("mImageCaptureUri:" + mImageCaptureUri);
                            userInfoUniteActivity.mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                            userInfoUniteActivity.mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());
                            // The compressed copy goes into the app's private cache directory
                            // under imgCache.
                            String newFolderPath = userInfoUniteActivity.getCacheDir().getPath() + "/imgCache";
                            String fileName = "";
                            if (mImageCaptureUri != null || filename_last == null) {
                                String img_path = BitmapUtil.getFilePath(getActivity(), mImageCaptureUri);
                                userInfoUniteActivity.mainApplication.logUtil.d("img_path:" + img_path);
                                fileName = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                            }
                            // The saved name is img_ followed by the current time in milliseconds
                            // and .jpg, so each pick writes a new cache file.
                            fileName = "img_" + System.currentTimeMillis()
                                    + ".jpg";
                            userInfoUniteActivity.mainApplication.logUtil.d("fileName:" + fileName);
                            File newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);
                            // A missing or zero-length file counts as a failed save. Then the
                            // progress entry is removed here, because no upload will run to remove
                            // it.
                            if (newFile != null && newFile.length() > 0) {
                                userInfoUniteActivity.mainApplication.logUtil.d("压缩成功");
                                // The local bitmap is shown at once, before the server confirms,
                                // and the upload then carries the file's absolute path as
                                // filePath.
                                img_icon.setImageBitmap(bitmap);
                                getData_file_uploadImag(newFile, bitmap, newFile.getAbsolutePath());
                            } else {
                                userInfoUniteActivity.mainApplication.logUtil.d("压缩失败");
                                userInfoUniteActivity.progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                            }
                        }
                        break;
                    }
                    // The address screen returns the address text and a type. Type 1 fills
                    // hometown and type 2 fills offenwhere. An empty address or a missing type
                    // (-1) changes nothing.
                    case AddressActivity.requestCode: {
                        String address = data.getStringExtra("address");
                        int type = data.getIntExtra("type", -1);
                        if (address != null && !"".equals(address) && type != -1) {
                            // Each accepted type updates its label and bean field and then posts
                            // the whole bean through the edit request.
                            switch (type) {
                                case 1:
                                    tv_hometown.setText(address);
                                    userInfoUniteActivity.userInfo.setHometown(address);
                                    getData_useredit_edit();
                                    break;
                                case 2:
                                    tv_address_def.setText(address);
                                    userInfoUniteActivity.userInfo.setOffenwhere(address);
                                    getData_useredit_edit();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Dispatches row clicks by view id. The text rows need a loaded userInfo and a dialog not
         * already shown, and each writes the trimmed input into its label and bean field before
         * posting the edit.
         */
        @Override
        public void onClick (View v){
            switch (v.getId()) {
                case R.id.tbr_icon:
                    // Only in developer mode: StrictMode's hidden incrementExpectedActivityCount
                    // is called by reflection for SelectPicPopupWindow, so that StrictMode's
                    // instance counting allows another instance of it. Any reflection failure is
                    // only logged.
                    if (MainApplication.Config.DEVELOPER_MODE) {
                        try {
                            Method m = StrictMode.class.getMethod("incrementExpectedActivityCount", Class.class);
                            m.invoke(null, SelectPicPopupWindow.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        System.gc();
                    }
                    Intent intent = new Intent(userInfoUniteActivity, SelectPicPopupWindow.class);
                    // The name is made here so that a camera picture can be found later.
                    // onActivityResult reads the same extra key to locate the file.
                    String filename_last = "img_" + System.currentTimeMillis() + ".jpg";
                    intent.putExtra("filename", filename_last);// "filename"这个值要全局统一
                    // Request code 10 selects the avatar branch in onActivityResult.
                    startActivityForResult(intent, 10);
                    break;
                case R.id.tbr_name:
                    if (userInfoUniteActivity.userInfo != null) {
                        // One EditTextDialogFragment serves every text field. Each click replaces
                        // its title and callback, and the isAdded check keeps a second show
                        // from stacking while one is open.
                        if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
                            editTextDialogFragment.strTitle = getString(R.string.nickname_hint);
                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    // Trimmed text, which may be empty. An empty name is still
                                    // stored and posted.
                                    String text = editText.getText().toString().trim();
                                    tv_name.setText(text);
                                    userInfoUniteActivity.userInfo.setName(text);
                                    getData_useredit_edit();
                                    return false;
                                }

                                @Override
                                public boolean onCancel(View v) {
                                    return false;
                                }
                            });
                            editTextDialogFragment.show(getFragmentManager(), EditTextDialogFragment.class.getName());
                            // Runs the show transaction now, so isAdded is true right away and a
                            // quick second click cannot show the dialog twice.
                            getFragmentManager().executePendingTransactions();
                        }
                    }
                    break;
                case R.id.tbr_sex:
                    // The sex list is shown without a userInfo check. The dialog is added to this
                    // fragment's FragmentManager under the FiltrationDialogFragment class name.
                    if (filtrationDialogFragment_sex != null && !filtrationDialogFragment_sex.isAdded()) {
                        filtrationDialogFragment_sex.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                        getFragmentManager().executePendingTransactions();
                    }
                    break;
                case R.id.tbr_birthday:
                    if (userInfoUniteActivity.userInfo != null) {
                        // The picker posts the chosen time string in obj. Other message codes are
                        // ignored.
                        DialogUtil.showDatePickerDialog(new Date(), userInfoUniteActivity, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case DialogUtil.WHAT_DATE:
                                        // A null obj becomes an empty string, which then clears
                                        // the label and the stored birthday.
                                        String time = StringUtil.nullToEmpty((String) msg.obj);
                                        tv_birthday.setText(time);
                                        userInfoUniteActivity.userInfo.setBirthday(time);
                                        getData_useredit_edit();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                    break;
                case R.id.tbr_sign:
                    if (userInfoUniteActivity.userInfo != null) {
                        if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
                            editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.app_sign_GX);
                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    String text = editText.getText().toString().trim();
                                    tv_sign.setText(text);
                                    userInfoUniteActivity.userInfo.setSign(text);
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
                case R.id.tbr_ah:
                    if (userInfoUniteActivity.userInfo != null) {
                        if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
                            editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.ah);
                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    String text = editText.getText().toString().trim();
                                    tv_ah.setText(text);
                                    userInfoUniteActivity.userInfo.setInterest(text);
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
                case R.id.tbr_gqzt:
                    if (userInfoUniteActivity.userInfo != null) {
                        // Shares the FiltrationDialogFragment tag with the sex list. Each dialog
                        // is guarded by its own isAdded check.
                        if (filtrationDialogFragment_emotional != null
                                && !filtrationDialogFragment_emotional.isAdded()) {
                            filtrationDialogFragment_emotional.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                            getFragmentManager().executePendingTransactions();
                        }
                    }
                    break;
                case R.id.tbr_profession:
                    if (userInfoUniteActivity.userInfo != null) {
                        if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
                            editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.profession);
                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    String text = editText.getText().toString().trim();
                                    tv_profession.setText(text);
                                    userInfoUniteActivity.userInfo.setOccupation(text);
                                    // Profession is written to both occupation and professional.
                                    // updateUI reads occupation back into this label.
                                    userInfoUniteActivity.userInfo.setProfessional(text);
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
                    // Opens the address screen through mainApplication. The result comes back to
                    // this fragment's onActivityResult under AddressActivity.requestCode.
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 2);
                    // Type 2 routes the result to offenwhere.
                    userInfoUniteActivity.mainApplication.startActivityForResult(this, AddressActivity.class, 4, AddressActivity.requestCode, bundle);
                    break;
                case R.id.tbr_hometown:

                    // Hometown is edited here as free text through the shared dialog. The type 1
                    // address branch in onActivityResult also writes hometown, but no row here
                    // launches the address screen with type 1.
                    if (userInfoUniteActivity.userInfo != null) {
                        if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
                            editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.hometown);
                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    String text = editText.getText().toString().trim();
                                    tv_hometown.setText(text);
                                    userInfoUniteActivity.userInfo.setHometown(text);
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
                case R.id.tbr_syzs:
                    if (userInfoUniteActivity.userInfo != null) {
                        if (editTextDialogFragment != null && !editTextDialogFragment.isAdded()) {
                            // The syzs row edits the bean's industry field, which updateUI shows
                            // in tv_syzs.
                            editTextDialogFragment.strTitle = getString(R.string.app_please_input) + getString(R.string.syzs);
                            editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                                @Override
                                public boolean onOK(View v, EditText editText) {
                                    String text = editText.getText().toString().trim();
                                    tv_syzs.setText(text);
                                    userInfoUniteActivity.userInfo.setIndustry(text);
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
                default:
                    break;
            }
        }
}
