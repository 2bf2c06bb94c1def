/*
 * Lets the user compose a post with a title, content, an anonymity switch and images, then submits
 * it to a server endpoint chosen by the "add_type" intent extra. Images chosen in the gallery or
 * taken with the camera come back through onActivityResult; they are decoded, re-saved as a JPEG
 * in the cache directory and uploaded. The upload handler appends the returned Img to the shared
 * imgs list and posts to RootHandler, which rebuilds the image grid. On submit, image names are
 * joined with commas and sent; the add handlers parse the created object, and RootHandler puts it
 * into the launching intent and finishes the screen. A draft can be saved as a SaveAdd row keyed
 * by current user and add_type, and onCreate reads it back into the views.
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
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
import com.beltevan.qingyu.adapter.ImgsShowGridViewAdapter;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.SwitchButton;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.FiltrationDialogFragment;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.pojo.Item_data_info;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.Tong;
import com.beltevan.qingyu.pojo.XY;
import com.beltevan.qingyu.pojo.XZ;
import com.beltevan.qingyu.pojo.db.SaveAdd;
import com.beltevan.qingyu.pojo.db.SaveAddDaoImpl;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.Validator;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 *  找人 或者招人都用这个类（但是不用根据上个界面传的type，只根据add_type（主要是区分TL，XY，XZ）即可）
 *
 */
public class DGAddFinalActivity extends BaseFinalActivity implements View.OnClickListener{
    // 添加类型
    public static final int ADD_TYPE_TL = 9;
    /**
     * The ADD_TYPE_* values arrive through the "add_type" extra. Each one picks the title text,
     * the endpoint, the result extra key and the draft row.
     */
    public static final int ADD_TYPE_XY = 10;
    public static final int ADD_TYPE_XZ = 11;
    public static final int ADD_TYPE_XR = 12;
    public static final int ADD_TYPE_XW = 13;
    public static final int ADD_TYPE_RL = 14;

    public static final String MERCHANTS_ID = "merchantsid";
    public static final int requestCode = 14;
    // 区分添加的类型
    private int add_type = -1;
    /**
     * Read from the "add_type_child" extra; it is sent to the server as "type" and stored with a
     * saved draft.
     */
    private int add_type_child = -1; //子类别
    private long merchantsid = -1;

    /**
     * Dispatches upload and add results to the thread that created it, which is the thread running
     * onCreate.
     */
    private RootHandler handler;

    private TitelCustom titelCustom;

    @ViewInject(id = R.id.sb)
    private SwitchButton sb;

    private GridView gridView_imgs;
    private ImgsShowGridViewAdapter imgsShowGridViewAdapter;
    /**
     * Images attached to the post. The upload callback and draft restore both add to this list,
     * and the grid adapter is rebuilt from it.
     */
    private ArrayList<Img> imgs;
    private FiltrationListViewAdapter filtrationListViewAdapter;
    private FiltrationDialogFragment filtrationDialogFragment;
    // 这里是内容的输入
    @ViewInject(id = R.id.edt_titel)
    private EditText edt_titel;
    @ViewInject(id = R.id.edt_content)
    private EditText edt_content;
    private SaveAddDaoImpl saveAddDao;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dg_add);

        // The handler and the image list are created only when still null.
        if(handler==null){
            handler = new RootHandler();
        }
        if (getIntent()!=null){
            // Each extra defaults to -1 when absent. With add_type -1, no title is set and
            // getData_Add sends nothing.
            merchantsid = getIntent().getLongExtra("uid",-1);
            add_type = getIntent().getIntExtra("add_type",-1);
            add_type_child = getIntent().getIntExtra("add_type_child",-1);
        }
        if(imgs==null){
            imgs = new ArrayList<Img>();
        }
        // The DAO must exist before getData_Add_DB runs at the end of onCreate.
        saveAddDao = new SaveAddDaoImpl(this);
        initUI();

        // This must come after initUI. updateUI writes into views and adapters that initUI sets
        // up, and it skips draft images while imgsShowGridViewAdapter is still null.
        updateUI(getData_Add_DB());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 10 is shared by the gallery and the camera; which one answered is
            // decided by whether the result carries a data URI.
            case 10: //相册或者相机都走这一个
                ContentResolver cr = this.getContentResolver();
                Uri mImageCaptureUri = null;
                Bitmap bitmap = null;
                String filename_last = null;
                // A null result (for example a cancelled picker) leaves the screen unchanged.
                if(data!=null){
                    // This progress entry is removed in
                    // File_uploadImag_HttpResponseHandler.onFinish once an upload request has
                    // finished, or here when decoding or compression fails.
                    progressDialogFragment.addProgress(getString(R.string.app_handle_img));
                    if (data.getData() != null) {// 相册
                        // 获得图片的uri
                        mImageCaptureUri = data.getData();
                        bitmap = BitmapUtil.getBitmap(this,cr,mImageCaptureUri);
                    } else {// 相机
                        // The camera result carries no URI, so the media-store content URI is
                        // used, and the file is located through the "filename_temporary" or
                        // "filename" extra.
                        mImageCaptureUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        filename_last = data.getStringExtra("filename");
                        String filename_temporary = data.getStringExtra("filename_temporary");
                        try {
                            // A non-empty temporary path is decoded directly. Otherwise the path
                            // is built from the external storage root, the QingYu/pic folder and
                            // the "filename" extra.
                            if(filename_temporary!=null&&!"".equals(filename_temporary)){
                                // 获取图片
                                mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last："+Environment.getExternalStorageDirectory()
                                        +File.separator+filename_temporary);
                                bitmap = BitmapUtil.decodeFileUpright(filename_temporary, 800);
                            }else{
                                // 获取图片
                                mainApplication.logUtil.d("Environment.getExternalStorageDirectory()+File.separator+filename_last："+Environment.getExternalStorageDirectory()
                                        +File.separator+filename_last);
                                bitmap = BitmapUtil.decodeFileUpright(Environment.getExternalStorageDirectory().getPath() + "/QingYu/pic/" + File.separator + filename_last, 800);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The progress entry is removed here because a decode exception means
                            // no upload request is ever started.
                            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                            break;
                        }
                        // Only camera images pass through getBitmap_portrait, which receives the
                        // media-store URI and the decoded bitmap; gallery images keep the bitmap
                        // from getBitmap.
                        bitmap = BitmapUtil.getBitmap_portrait(cr,mImageCaptureUri,bitmap);
                    }
                    mainApplication.logUtil.d("mImageCaptureUri:"+mImageCaptureUri);
                    mainApplication.logUtil.d("bitmap.getWidth()" + bitmap.getWidth());
                    mainApplication.logUtil.d("bitmap.getHeight()" + bitmap.getHeight());

                    File newFile = null;
                    String newFolderPath = getCacheDir().getPath() + "/imgCache";
                    // mImageCaptureUri is set in both branches above, so this block runs for every
                    // image that gets this far. The substring keeps the text after the last slash,
                    // e.g. "/a/b/c.jpg" becomes "c.jpg".
                    if(mImageCaptureUri!=null||filename_last==null){
                        // 获取图片路径
                        String img_path = BitmapUtil.getFilePath(this, mImageCaptureUri);
                        mainApplication.logUtil.d("img_path:"+img_path);
                        filename_last = img_path.substring(img_path.lastIndexOf("/") + 1, img_path.length());
                    }
                    // Each image is saved as "img_" plus the current milliseconds plus ".jpg" in
                    // the cache folder imgCache, so repeated picks get separate files.
                    String fileName = "img_" + System.currentTimeMillis() + ".jpg";
                    mainApplication.logUtil.d("fileName:"+fileName);
                    newFile = BitmapUtil.save_BitmapToFile(bitmap, newFolderPath, fileName);

                    // Only a saved file with non-zero length is uploaded. In every other case no
                    // request starts, so the progress entry must be removed here.
                    if (newFile != null && newFile.length() > 0) {
                        mainApplication.logUtil.d("压缩成功");
                        getData_file_uploadImag(newFile,bitmap,newFile.getAbsolutePath());
                    }else{
                        mainApplication.logUtil.d("压缩失败");
                        progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly, without offering the save/discard dialog that the left
        // title button shows.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                // The left title button opens the save/discard dialog; the dialog is shown again
                // only when it is not already visible.
                if (filtrationDialogFragment != null) {
                    if (!filtrationDialogFragment.isVisible()) {
                        filtrationDialogFragment.show(getFragmentManager(), FiltrationDialogFragment.class.getName());
                    }
                }
                break;
            case R.id.tv_title_right:
                // The content check only runs when the title check passes. Submission goes ahead
                // only when neither check reports an empty field.
                if (!Validator.checkIsNull(this, edt_titel, getString(R.string.app_titel))
                        && !Validator.checkIsNull(this, edt_content, getString(R.string.app_content))) {
                    String img = null;
                    // Image names are joined with commas, e.g. "a.jpg" and "b.jpg" give
                    // "a.jpg,b.jpg". With no images, img stays null and getData_Add leaves out the
                    // "img" parameter.
                    for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
                        if(img==null){
                            img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
                        }else{
                            img += ","+imgsShowGridViewAdapter.lstData.get(i).getImagename();
                        }
                    }
                    // The switch maps to 1 for an anonymous post and 0 otherwise.
                    int is_anonymity = 0;
                    if (sb.isChecked()){
                        is_anonymity = 1;
                    }
                    getData_Add(edt_titel.getText().toString().trim(), edt_content.getText().toString().trim(), img, add_type_child,is_anonymity);
                }
                break;
        }
    }


    private void initUI(){
        // Installs ViewUtil's soft-input touch listener on the window's decor view.
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        // Both title buttons go to onClick, which tells them apart by view id.
        titelCustom.tv_title_left.setOnClickListener(this);
        titelCustom.tv_title_right.setOnClickListener(this);
        initUI_Title();

        gridView_imgs = (GridView) findViewById(R.id.gridView_imgs);
        initUI_gridView_imgs();

        initUI_FiltrationDialogFragment();
    }

    /**
     * 初始化标题
     */
    private void initUI_Title(){
        // Sets the title for TL, XY, XR, XW and RL. Any other add_type keeps the title text from
        // the layout.
        switch(add_type){
            case ADD_TYPE_TL:
                titelCustom.tv_title_tv.setText(getString(R.string.tl_add));
                break;
            case ADD_TYPE_XY:
                titelCustom.tv_title_tv.setText(getString(R.string.xy_add));
                break;
            case ADD_TYPE_XR:
                titelCustom.tv_title_tv.setText(getString(R.string.fx_fbxr));
                break;
            case ADD_TYPE_XW:
                titelCustom.tv_title_tv.setText(getString(R.string.fx_fbxw));
                break;
            case ADD_TYPE_RL:
                titelCustom.tv_title_tv.setText(getString(R.string.fx_fbrl));
                break;
        }
    }

    private void initUI_gridView_imgs(){
        // Rebuilt each time an upload succeeds, so the grid reflects the current imgs list.
        imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(this,imgs,true);
        gridView_imgs.setAdapter(imgsShowGridViewAdapter);
        // Row count is getCount()/4 rounded up, and the height factor is rows times 0.25f. For
        // example, 5 items give 5/4+1 = 2 rows, so 0.5f; 8 items give 2 rows, also 0.5f; 0 items
        // give 0f.
        if(imgsShowGridViewAdapter.getCount()%4==0){
            ViewUtil.setViewHigh(gridView_imgs, imgsShowGridViewAdapter.getCount() / 4
                    * 0.25f);
        }else{
            ViewUtil.setViewHigh(gridView_imgs, (imgsShowGridViewAdapter.getCount() / 4 + 1)
                    * 0.25f);
        }
    }

    private void initUI_FiltrationDialogFragment(){
        //过滤框选项：保存 / 不保存
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
        // Item id 0 means save the draft and id 1 means discard it. The click callback switches on
        // these ids, not on list positions.
        Item_data_info itemDataInfo = new Item_data_info();
        itemDataInfo.setId(0);
        itemDataInfo.setTitel(getString(R.string.save_add));
        itemDataInfos.add(itemDataInfo);
        itemDataInfo = new Item_data_info();
        itemDataInfo.setId(1);
        itemDataInfo.setTitel(getString(R.string.save_add_no));
        itemDataInfos.add(itemDataInfo);
        filtrationListViewAdapter = new FiltrationListViewAdapter(this, itemDataInfos);
        filtrationDialogFragment = new FiltrationDialogFragment(filtrationListViewAdapter, new FiltrationDialogFragment.OnItemClick_Callback() {
            @Override
            public boolean onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainApplication.logUtil.d("id:"+id);

                // The clicked row id is cast to int and used as an index into the adapter's list,
                // and that item's stored id picks the action.
                switch(filtrationListViewAdapter.lstData.get((int)id).getId()){
                    case 0: {
                        // The draft is filled from the current screen state: user uid, raw
                        // (untrimmed) title and content, the switch, the comma-joined image names
                        // and both type values. It is then inserted, and the screen is finished.
                        SaveAdd saveAdd = new SaveAdd();
                        saveAdd.setUid_current(mainApplication.getUserInfo().getUid());
                        saveAdd.setTitle(edt_titel.getText().toString());
                        saveAdd.setContent(edt_content.getText().toString());
                        if (sb != null) {
                            if (sb.isChecked()) {
                                // The draft stores the switch state both as type and as
                                // is_anonymity; updateUI turns the switch on when either field is
                                // 1.
                                saveAdd.setType(1);
                                saveAdd.setIs_anonymity(1);
                            } else {
                                saveAdd.setType(0);
                                saveAdd.setIs_anonymity(0);
                            }
                        }
                        if(imgsShowGridViewAdapter!=null){
                            String img = null;
                            for (int i = 0; i < imgsShowGridViewAdapter.lstData.size(); i++) {
                                if(img==null){
                                    img = imgsShowGridViewAdapter.lstData.get(i).getImagename();
                                }else{
                                    img += ","+imgsShowGridViewAdapter.lstData.get(i).getImagename();
                                }
                            }
                            saveAdd.setImg(img);
                        }
                        saveAdd.setAdd_type(add_type);
                        saveAdd.setAdd_type_child(add_type_child);
                        saveAddDao.insert(saveAdd);
                        finish();
                        }break;
                    // Discard finishes the screen without writing anything.
                    case 1: finish();break;
                }



                return false;
            }
        }, null);
    }

    /**
     * A null draft leaves every view as it is.
     */
    private void updateUI(SaveAdd saveAdd){
        if(saveAdd!=null){
            edt_titel.setText(StringUtil.nullToEmpty(saveAdd.getTitle()));
            edt_content.setText(StringUtil.nullToEmpty(saveAdd.getContent()));
            if (sb != null) {
                if (saveAdd.getType()==1||saveAdd.getIs_anonymity()==1) {
                    sb.setChecked(true);
                } else {
                    sb.setChecked(false);
                }
            }
            if(saveAdd.getImg()!=null&&imgsShowGridViewAdapter!=null){
                try {
                    // The comma list is split back into Img objects that carry only the image
                    // name. They are appended to imgs, after anything already in it.
                    String[] sourceStrArray = saveAdd.getImg().split(",");
                    for (int i = 0; i < sourceStrArray.length; i++) {
                        Img img = new Img();
                        img.setImagename(sourceStrArray[i]);
                        imgs.add(img);
                    }
                    imgsShowGridViewAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 只用最新的那个数据就可以了
     * @return
     */
    private SaveAdd getData_Add_DB(){
        // Takes the first row the DAO returns for the current user's uid and this add_type, or
        // null when there is none. The query has no ordering of its own.
        List<SaveAdd> saveAdds = saveAddDao.rawQuery("select * from t_saveadd where uid_current= ? and add_type = ?",
                new String[]{"" + mainApplication.getUserInfo().getUid(), "" + add_type});
        if(saveAdds!=null&&saveAdds.size()>0){
            return saveAdds.get(0);
        }else{
            return null;
        }
    }

    /**
     * 上传文件
     * @param image
     */
    private void getData_file_uploadImag(File image ,Bitmap bitmap,String filePath) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        try {
            // RequestParams.put for a File throws FileNotFoundException when the file is missing.
            // That path removes the progress entry, because no request is sent.
            params.put("image", image);
            ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<APIUtil.ParamInfo>();
            // filePath is sent to APIUtil.request as an extra named parameter together with the
            // handler class.
            APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("filePath", filePath);
            lstParamInfo.add(paramInfo);

            // The upload result arrives in File_uploadImag_HttpResponseHandler, whose onFinish
            // removes the image progress entry.
            APIUtil.request(this, 2, "api/file/uploadimg", params, File_uploadImag_HttpResponseHandler.class, lstParamInfo);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }
    }

    /**
     * 增加的接口
     * @param title 标题
     * @param content 内容
     * @param type 子类别
     */
    private void getData_Add(String title, String content, String img,int type,int is_anonymity) {
        // Nothing is sent when the "add_type" extra was missing.
        if (add_type != -1){ // 看看传进来的类型
            RequestParams params = new RequestParams();
            params.put("ucode", mainApplication.getUserInfo().getUcode(this));
            params.put("title",title);
            params.put("content",content);
            params.put("type", type);
            params.put("is_anonymity",is_anonymity);
            if (img!=null){
                params.put("img",img);
            }
            // onClick passes add_type_child as type, so this puts the same value under "type"
            // again.
            if (add_type_child != -1){
                params.put("type",add_type_child);
            }
            String requestMode = null;
            Class<?> cls = null;
            // TL posts to api/tong/Add and XY posts to api/fate/add. XR, XW and RL all post to
            // api/looking/add with the same handler.
            switch (add_type) {
                case ADD_TYPE_TL:
                    requestMode = "api/tong/Add";
                    cls = Tong_Add_HttpResponseHandler.class;
                    break;
                case ADD_TYPE_XY:
                    requestMode = "api/fate/add";
                    cls = Fate_add_HttpResponseHandler.class;
                    break;
                case ADD_TYPE_XR:
                    requestMode = "api/looking/add";
                    cls = Looking_add_HttpResponseHandler.class;
                    break;
                case ADD_TYPE_XW:
                    requestMode = "api/looking/add";
                    cls = Looking_add_HttpResponseHandler.class;
                    break;
                case ADD_TYPE_RL:
                    requestMode = "api/looking/add";
                    cls = Looking_add_HttpResponseHandler.class;
                    break;
            }
            APIUtil.request(this, 2, requestMode, params,cls);
        }
    }



    ///////////////////////////////////////////////
    // handler
    ///////////////////////////////////////////////
    private class RootHandler extends Handler {
        /**
         * Message codes handled in handleMessage are FILE_UPLOADIMAG_SUCCESS and ADD_SUCCESS.
         */
        public final static int ADD_SUCCESS = 1;
        public final static int FILE_UPLOADIMAG_SUCCESS = 2;
        public final static int UPDATE_LISTVIEW = 3;
        public final static int INIT_SELECTLISTVIEWFRAGMENT_DISTRICT = 4; // 初始化地区


        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case FILE_UPLOADIMAG_SUCCESS:
                    // Recreates the grid adapter from imgs and recomputes the grid height, so a
                    // newly uploaded image appears.
                    initUI_gridView_imgs();
                    break;
                case ADD_SUCCESS:
                    // The created object goes back in the launching intent, with its class name as
                    // the key.
                    Intent intent = getIntent();
                    if (intent == null) {
                        intent = new Intent();
                    }
                    switch (add_type){
                        case ADD_TYPE_TL:
                            intent.putExtra(Tong.class.getName(), (Tong) msg.obj);
                            break;
                        case ADD_TYPE_XY:
                            intent.putExtra(XY.class.getName(), (XY) msg.obj);
                            break;
                        // XZ, XR, XW and RL all return the result as an XZ under the XZ class-name
                        // key. When the response could not be parsed, msg.obj is null and null is
                        // stored.
                        case ADD_TYPE_XZ:
                        case ADD_TYPE_XR:
                        case ADD_TYPE_XW:
                        case ADD_TYPE_RL:
                            intent.putExtra(XZ.class.getName(), (XZ) msg.obj);
                            break;
                    }

                    // mainApplication.finishActivity receives this activity, the two -1 arguments
                    // and the intent carrying the result.
                    mainApplication.finishActivity(DGAddFinalActivity.this, -1, -1, intent);
                    break;
            }

        }
    }


    /**
     * Add-post response handler for XY. It parses the response data into an XY and sends
     * ADD_SUCCESS to RootHandler.
     */
    public class Fate_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Fate_add_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            // With setIfReturnAllData(true), the callback overrides the ResultInfo overload, so
            // the server status message can be shown.
            setIfReturnAllData(true);
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    mainApplication.logUtil.d("resultInfo:" + resultInfo);

                    // The server's status message is shown as a toast. A failure while building or
                    // showing it is swallowed so the result still reaches the handler.
                    try {
                        Toast toast = Toast.makeText(DGAddFinalActivity.this,
                                resultInfo.getStatus().getMsg(),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Message msg = new Message();
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            // The data is turned back into text with toString() and parsed by
                            // Gson. On a parse failure msg.obj stays null, but ADD_SUCCESS is
                            // still sent, so the screen closes either way.
                            XY xy = gson.fromJson(resultInfo.getData().toString(), XY.class);
                            if (xy != null) {
                                msg.obj = xy;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg.what = RootHandler.ADD_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }

    /**
     * Add-post response handler for TL. It works like the XY handler but parses a Tong.
     */
    public class Tong_Add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Tong_Add_HttpResponseHandler(Looper looper) {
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

                    try {
                        Toast toast = Toast.makeText(DGAddFinalActivity.this,
                                resultInfo.getStatus().getMsg(),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Message msg = new Message();
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            // Same as the XY handler: a parse failure leaves msg.obj null and
                            // still finishes the screen through ADD_SUCCESS.
                            Tong tong = gson.fromJson(resultInfo.getData().toString(), Tong.class);
                            if (tong != null) {
                                msg.obj = tong;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg.what = RootHandler.ADD_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }

    /**
     * Add-post response handler for XR, XW and RL. It works like the XY handler but parses an XZ.
     */
    public class Looking_add_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Looking_add_HttpResponseHandler(Looper looper) {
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

                    try {
                        Toast toast = Toast.makeText(DGAddFinalActivity.this,
                                resultInfo.getStatus().getMsg(),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Message msg = new Message();
                    if (resultInfo.getData() != null) {
                        Gson gson = new Gson();
                        try {
                            // Same as the XY handler: a parse failure leaves msg.obj null and
                            // still finishes the screen through ADD_SUCCESS.
                            XZ xz = gson.fromJson(resultInfo.getData().toString(), XZ.class);
                            if (xz != null) {
                                msg.obj = xz;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg.what = RootHandler.ADD_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }
    }


    /**
     * 上传文件
     */
    public class File_uploadImag_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        /**
         * filePath is copied onto the uploaded Img as path_sd. It stays null unless setFilePath is
         * called.
         */
        private String filePath;
        private Bitmap bitmap;
        public File_uploadImag_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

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
            // Removes the entry added in onActivityResult after the request ends, whatever its
            // outcome.
            progressDialogFragment.removeProgress(getString(R.string.app_handle_img));
        }

        private void init() {
            setProgressDialogFragment(progressDialogFragment);
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Message msg = new Message();
                    Gson gson = new Gson();
                    try {
                        // The parsed Img is appended to the shared imgs list and tagged with the
                        // local file path. FILE_UPLOADIMAG_SUCCESS is sent even if parsing throws,
                        // so the grid is rebuilt either way.
                        Img img = gson.fromJson(data, Img.class);
                        imgs.add(img);
                        img.setPath_sd(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    msg.what = RootHandler.FILE_UPLOADIMAG_SUCCESS;
                    handler.sendMessage(msg);
                    return false;
                }
            });
        }

    }
}
