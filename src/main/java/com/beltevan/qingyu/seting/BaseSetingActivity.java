/*
 * Builds and runs a settings screen for the chat background, image downloads over WIFI only, chat
 * text size and clearing locally stored chat data, plus two request helpers for album privacy and
 * hidden status. onCreate opens the "user_share" preferences and calls initUI, which binds the
 * rows, restores saved state from mainApplication.setings and preferences, then creates one
 * FiltrationDialogFragment and two adapter and callback pairs. onClick loads one of those pairs
 * into the shared dialog before showing it, and the chosen item is written back to
 * mainApplication.setings, preferences or the local database. The background row instead opens
 * BigIMGSetingActivity, whose result comes back through onActivityResult. The two request helpers
 * pass a response handler class to APIUtil, and on a zero status code that handler shows a
 * centered toast and copies the sent value into the user info.
 */
package com.beltevan.qingyu.seting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.ToastView;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.activity.BigIMGSetingActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.Setings;
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg;
import com.beltevan.qingyu.pojo.db.MsgDaoImpl;
import com.beltevan.qingyu.tools.ClickTool;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.SharedUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class BaseSetingActivity extends BaseFinalActivity implements View.OnClickListener{

    public static final String UID = "uid";
    private RootHandler handler;//主线程消息处理
    private ToastView toastView;
    /**
     * Handle to the "user_share" preference file; initCache and the text-size callback open the
     * same file again by name instead of using this field.
     */
    private SharedPreferences user_share;
    private TitelCustom titelCustom;//标题栏

    private ViewGroup tbr_icon;//点击设置聊天背景
    private ImageView img_icon;//聊天背景

    private TextView tv_textSize;    //点击设置字体
    private ViewGroup tbr_textSize;    //点击设置字体
    private ViewGroup tbr_download_pic_ofWIFI;    //仅WIFI下载图片
    private ViewGroup tbr_clearCache;    //清除缓存
    private SwitchButton sb_download_pic_ofWIFI;//仅WIFI下载图片switchbutton

    //筛选的listview的适配器
    private FiltrationDialogFragment filtrationDialogFragment;
    private FiltrationListViewAdapter filtrationListViewAdapter_textsize;
    private FiltrationDialogFragment.OnItemClick_Callback onItemClick_Callback_textsize;//字体大小选择回调

    private FiltrationListViewAdapter filtrationListViewAdapter_clearCache;
    private FiltrationDialogFragment.OnItemClick_Callback onItemClick_Callback_clearCache;//清除缓存选择回调


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seting_base);
        // A new handler is made only when none exists yet, so a handler set earlier is kept.
        if(handler==null) handler = new RootHandler();
        toastView = new ToastView(this);
        // Must be assigned before initUI, because the WIFI switch listener attached there writes
        // through this field.
        user_share = this.getSharedPreferences("user_share", MODE_PRIVATE);

        initUI();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any code other than RESULT_OK are ignored, so a cancelled picker leaves the
        // current background in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case BigIMGSetingActivity.requestCode:
                    Img bg_msg = (Img) data.getSerializableExtra(Img.class.getName());
                    // Only a non-null Img with a non-empty SD path replaces the preview; otherwise
                    // the image set by initCache stays.
                    if(bg_msg!=null && bg_msg.getPath_sd()!=null && !"".equals(bg_msg.getPath_sd())) {
                        img_icon.setImageBitmap(null);
                        LoadLocalImageUtil.getInstance().displayFromSDCard(bg_msg.getPath_sd(), img_icon);
                    }
                    break;

            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tbr_icon://设置聊天背景
            {
                Bundle bundle = new Bundle();
                bundle.putString("data", "img_path_chat");//查那个数据
                // "img_path_chat" is the same key that initCache reads from user_share.
                mainApplication.startActivityForResult(this, BigIMGSetingActivity.class, RESULT_OK, BigIMGSetingActivity.requestCode, bundle);
            }
            break;
            case R.id.tbr_textSize:
                // When ClickTool reports a double click, the tap does nothing, so fast repeated
                // taps open at most one dialog.
                if(!ClickTool.isDoubleClick()){
                    if(filtrationDialogFragment!=null && !filtrationDialogFragment.isAdded()){
                        // One dialog fragment serves both lists. Its adapter, callback and title
                        // are swapped in before every show, and the isAdded check keeps a second
                        // show from stacking on an open dialog.
                        filtrationDialogFragment.adapterInfo.setAdapter(filtrationListViewAdapter_textsize);
                        filtrationDialogFragment.onItemClick_callback = onItemClick_Callback_textsize;
                        filtrationDialogFragment.strTitle = getString(R.string.chat_text_size);
                        filtrationDialogFragment.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                        // Running pending transactions right away commits the show now, so isAdded
                        // is already true if another tap arrives before the next frame.
                        getFragmentManager().executePendingTransactions();
                    }
                }
                break;
            case R.id.tbr_clearCache:
                if(!ClickTool.isDoubleClick()){
                    // Same show sequence as the text-size row, but with the clear-cache list,
                    // callback and title.
                    if(filtrationDialogFragment!=null && !filtrationDialogFragment.isAdded()){
                        filtrationDialogFragment.adapterInfo.setAdapter(filtrationListViewAdapter_clearCache);
                        filtrationDialogFragment.onItemClick_callback = onItemClick_Callback_clearCache;
                        filtrationDialogFragment.strTitle = getString(R.string.shelect_clearData);
                        filtrationDialogFragment.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                        getFragmentManager().executePendingTransactions();
                    }
                }
                break;
            case R.id.img_title_left://返回
                finish();
                break;
        }
    }


    /**
     * 设置相册隐私
     */
    private void getData_useredit_photo_prive(short hide_type) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this) );
        params.put("hide_type", hide_type);

        //构建要修改的参数
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("photo_prive", hide_type);
        lstParamInfo.add(paramInfo);
        APIUtil.request(this, 2, "api/useredit/photo_prive", params, Useredit_photo_prive_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * Declared as an inner class, so each instance is tied to an activity, which the toast and the
     * getString calls use.
     */
    public class Useredit_photo_prive_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        short photo_prive;

        public short getPhoto_prive() {
            return photo_prive;
        }

        public void setPhoto_prive(short photo_prive) {
            this.photo_prive = photo_prive;
        }

        public Useredit_photo_prive_HttpResponseHandler(Looper looper) { super(looper); init(); }

        private void init() {
            setIfReturnAllData(true);//返回全部数据
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    Message m = new Message();
                    // Success means a non-null result with a status whose code is 0; any other
                    // response shows nothing and changes no user info.
                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        String s=null;
                        if (resultInfo.getStatus().getMsg() != null) {
                            s = resultInfo.getStatus().getMsg();
                        } else {
                            // With no server message, the toast text is the settings label
                            // followed by the success label.
                            s =  getString(R.string.Seting) + getString(R.string.app_succeed);
                        }
                        Toast toast = Toast.makeText(BaseSetingActivity.this, s, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Copies this handler's photo_prive field into the user info; that field
                        // is 0 unless setPhoto_prive was called before the response.
                        mainApplication.getUserInfo().setPhoto_prive(photo_prive);

                    }

                    // Returns false whether or not the status code was 0.
                    return false;
                }
            });
        }
    }

    /**
     * 设置隐身状态
     */
    private void getData_userhide_hide(short hide_type) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this) );
        params.put("hide_type", hide_type);

        APIUtil.request(this, 2, "api/userhide/hide", params, Userhide_hide_HttpResponseHandler.class);
    }

    public class Userhide_hide_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        short hide_type;

        public short getHide_type() {
            return hide_type;
        }

        public void setHide_type(short hide_type) {
            this.hide_type = hide_type;
        }

        /**
         * The Looper goes to the base handler, and init then sets the callback, so every instance
         * is ready as soon as it is built.
         */
        public Userhide_hide_HttpResponseHandler(Looper looper) { super(looper); init(); }

        private void init() {
            setIfReturnAllData(true);//返回全部数据
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    Message m = new Message();
                    if (resultInfo != null && resultInfo.getStatus() != null && resultInfo.getStatus().getCode() == 0) {
                        String s=null;
                        if (resultInfo.getStatus().getMsg() != null) {
                            s = resultInfo.getStatus().getMsg();
                        } else {
                            s =  getString(R.string.Seting) + getString(R.string.app_succeed);
                        }
                        Toast toast = Toast.makeText(BaseSetingActivity.this, s, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // The hide type is saved as a decimal string, for example 1 becomes "1".
                        mainApplication.getUserInfo().setIs_show(hide_type + "");
                    }

                    return false;
                }
            });
        }
    }


    /**
     * Message handler for the main thread; handleMessage logs each message's what value and then
     * returns through default without acting on it.
     */
    private class RootHandler extends Handler {
        public static final int UPDATE_UI = 1;
        public static final int UPDATE_UI_IMG_PHOTO = 2;//更新头像
        public static final int UPDATE_LISTVIEW = 3;
        public static final int CHATSENDTEXT_TEXT_SUCCESS = 4;
        public static final int FILE_UPLOADIMAG_SUCCESS = 6;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                default:
                    return;
            }
        }

    }

    private void initUI() {
        // The window's root view gets the touch listener that hides the soft keyboard.
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());

        //自定义标题栏
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        sb_download_pic_ofWIFI = (SwitchButton) findViewById(R.id.sb_download_pic_ofWIFI);

        tbr_icon = (ViewGroup) findViewById(R.id.tbr_icon);
        tbr_icon.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_icon.setOnClickListener(this);
        img_icon = (ImageView) findViewById(R.id.img_icon);
        // Must run after img_icon is found, since initCache draws into it.
        initCache();


        tbr_download_pic_ofWIFI = (ViewGroup) findViewById(R.id.tbr_download_pic_ofWIFI);
        tbr_download_pic_ofWIFI.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_download_pic_ofWIFI.setOnClickListener(this);
        tbr_clearCache=(ViewGroup)findViewById(R.id.tbr_clearCache);
        tbr_clearCache.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_clearCache.setOnClickListener(this);
        tbr_textSize=(ViewGroup)findViewById(R.id.tbr_textSize);
        tbr_textSize.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
        tbr_textSize.setOnClickListener(this);
        tv_textSize=(TextView) findViewById(R.id.tv_textSize);//设置显示已设置的字体大小


        //图片设置
        switch (mainApplication.setings.getNetType()){
            case Setings.WIFI:
                sb_download_pic_ofWIFI.setChecked(true);
                break;
            default:
                sb_download_pic_ofWIFI.setChecked(false);
                break;
        }
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not write the preference again. Checked writes WIFI and unchecked writes ALL, the same
        // value that checks the switch above.
        sb_download_pic_ofWIFI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mainApplication.logUtil.d("isChecked:" + isChecked);
                if (isChecked) {
                    // Saves the choice under "base_seting_netTYpe" in preferences and in the
                    // in-memory settings, so both change together.
                    SharedUtil.commitInfo(user_share ,"base_seting_netTYpe", Setings.WIFI);
                    mainApplication.setings.setNetType(Setings.WIFI);
                } else {
                    SharedUtil.commitInfo(user_share,"base_seting_netTYpe", Setings.ALL);
                    mainApplication.setings.setNetType(Setings.ALL);
                }
            }
        });
        String[] text_size=getResources().getStringArray(R.array.text_size);
        // Text size values 0 to 2 select the matching label from the text_size array; any other
        // value leaves the text from the layout.
        switch (mainApplication.setings.getText_size()){
            case 0:
                tv_textSize.setText(text_size[0]);
                break;
            case 1:
                tv_textSize.setText(text_size[1]);
                break;
            case 2:
                tv_textSize.setText(text_size[2]);
                break;
        }

        // The dialog and both adapter and callback pairs have to exist before the first row click,
        // since onClick only swaps existing objects into the dialog.
        initUI_FiltrationDialogFragment();
        init_FiltrationListViewAdapter_clearCache();
        init_FiltrationListViewAdapter_textSize();
    }
    private void initUI_FiltrationDialogFragment(){
        filtrationDialogFragment=new FiltrationDialogFragment();
    }
    private void initCache(){
        // Reads the stored background path with "" as the default, so a missing key and a stored
        // empty path both show the bg_talk_def1 drawable.
        String bg_msg = getSharedPreferences("user_share", MODE_PRIVATE).getString("img_path_chat", "");
        if(!bg_msg.equals("")){
            LoadLocalImageUtil.getInstance().displayFromSDCard(bg_msg,img_icon);
        }else{
            LoadLocalImageUtil.getInstance().displayFromDrawable(R.drawable.bg_talk_def1,img_icon);
        }
    }

    //筛选的listview的适配器
    private void init_FiltrationListViewAdapter_clearCache(){
        // Builds one list item for each clearCache string, with the array index as its id, so the
        // callback's id selects the action.
        ArrayList<Item_data_info> itemDataInfos=new ArrayList<>();
        String[] clearCache=getResources().getStringArray(R.array.clearCache);
        for(int i=0;i<clearCache.length;i++){
            Item_data_info itemDataInfo=new Item_data_info();
            itemDataInfo.setId(i);
            itemDataInfo.setTitel(clearCache[i]);
            itemDataInfos.add(itemDataInfo);
        }
        filtrationListViewAdapter_clearCache=new FiltrationListViewAdapter( this, itemDataInfos);
        onItemClick_Callback_clearCache = new FiltrationDialogFragment.OnItemClick_Callback() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Id 0 clears only messages and message sessions; id 1 clears more tables; any
                // other id does nothing.
                switch ((int) id){
                    case 0:
                        // MsgDaoImpl runs the raw delete statements; passing a null argument array
                        // means the SQL has no bound parameters.
                        MsgDaoImpl daoImpl = new MsgDaoImpl(BaseSetingActivity.this);
                        daoImpl.execSql("delete from t_msg  ", (Object[]) null);
                        daoImpl.execSql("delete from t_msg_session  ", (Object[]) null);
                        break;
                    case 1:
                        // This wider clear also empties the group, saveadd and userInfo tables,
                        // run through a DGBaseDaoImpl made for Msg.
                        DGBaseDaoImpl daoImpl1 = new DGBaseDaoImpl(BaseSetingActivity.this, Msg.class);
                        daoImpl1.execSql("delete from t_msg  ", (Object[]) null);
                        daoImpl1.execSql("delete from t_group  ", (Object[]) null);
                        daoImpl1.execSql("delete from t_msg_session  ", (Object[]) null);
                        daoImpl1.execSql("delete from t_saveadd  ", (Object[]) null);
                        daoImpl1.execSql("delete from t_userInfo  ", (Object[]) null);
                        break;

                }
                // Returns false for every id, including ids with no action.
                return false;
            }
        };
    }

    //筛选的listview的适配器
    private void init_FiltrationListViewAdapter_textSize(){
        // Items are built from the text_size array in order with id = index, the same array initUI
        // uses to label tv_textSize.
        ArrayList<Item_data_info> itemDataInfos=new ArrayList<>();
        String[] text_size=getResources().getStringArray(R.array.text_size);
        for(int i=0;i<text_size.length;i++){
            Item_data_info itemDataInfo=new Item_data_info();
            itemDataInfo.setId(i);
            itemDataInfo.setTitel(text_size[i]);
            itemDataInfos.add(itemDataInfo);
        }
        filtrationListViewAdapter_textsize=new FiltrationListViewAdapter( this, itemDataInfos);
        onItemClick_Callback_textsize = new FiltrationDialogFragment.OnItemClick_Callback() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is used both as the stored size and as an index into text_size; for
                // example id 2 stores 2 in settings and shows text_size[2].
                String[] text_size = getResources().getStringArray(R.array.text_size);
                mainApplication.setings.setText_size((int) id);
                tv_textSize.setText(text_size[(int) id]);
                // Preferences keep the size label string under "chat_text_size", while
                // mainApplication.setings keeps the int id that initUI reads back.
                SharedPreferences chat_share = getSharedPreferences("user_share", MODE_PRIVATE);
                SharedUtil.commitInfo(chat_share, "chat_text_size", text_size[(int) id]);
                return false;
            }
        };
    }

}
