/*
 * A group details screen that shows a chat group's icon, name, introduction, member count and
 * region, then fetches the group again from the server by its id and redraws with the result. An
 * action dialog offers joining, leaving, deleting or opening the group chat, depending on
 * membership and on whether the screen was opened in edit mode. Each request is answered by an
 * inner response handler class, whose success callback posts a numbered message to the activity's
 * Handler; that Handler refreshes the views, rewrites the action list or closes the screen. The
 * shared group field is the state all of these read and replace. It is sent back to the caller
 * only after an edit or a delete.
 */
package com.beltevan.qingyu.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.adapter.FiltrationListViewAdapter;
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
import com.beltevan.qingyu.pojo.db.DGBaseDaoImpl;
import com.beltevan.qingyu.pojo.db.Group;
import com.beltevan.qingyu.pojo.db.GroupDaoImpl;
import com.beltevan.qingyu.pojo.db.Msg_session;
import com.beltevan.qingyu.talk.TalkActivity;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * The activity handles clicks for the title bar buttons and the member and address rows through
 * its own onClick. It expects a Group in the launch extras, because setup reads that group's id
 * and membership flag without a null check.
 */
public class GroupInfoFinalActivity extends BaseFinalActivity implements View.OnClickListener {

    public static final String UID = "uid";
    public static final int requestcode = 22;

    /**
     * Created in onCreate with the no-argument Handler constructor on the main thread, so it is
     * bound to the main Looper and every response callback's UI work runs there.
     */
    private GroupInfoActivityHandler handler;


    private TitelCustom titelCustom;
    private ImageView img_icon;

    private TextView tv_name;

    private TextView tv_conten;

    private TextView tv_qcy;
    private TextView tv_address;
    /**
     * Injected through the annotation, not looked up in initUI. initUI changes its visibility
     * without calling findViewById, so injection must already be done when initUI runs.
     */
    @ViewInject(id = R.id.img_address)
    private ImageView img_address;

    private ViewGroup tbr_qcy;
    private ViewGroup tbr_address;

    /**
     * Rebuilt each time the group info arrives, because the entries it lists depend on the group's
     * membership flag.
     */
    private FiltrationDialogFragment filtrationDialogFragment;
    private FiltrationListViewAdapter filtrationListViewAdapter;

    /**
     * Reused for every join attempt; a new callback is set on it before each show.
     */
    private EditTextDialogFragment editTextDialogFragment;

    /**
     * Every loading, empty-URI and failure state shows the same default image. Results are cached
     * both in memory and on disk.
     */
    private DisplayImageOptions options;
    private ArrayList<Img> imgs;

    /**
     * The group being shown. It starts as the launch extra and is later replaced by the server
     * copy, by a copy returned from the member list screen, or changed in place by an address
     * choice or a successful leave.
     */
    private Group group;
    /**
     * Read from the launch extras, and false when missing. When true, the address row is clickable
     * and a delete entry is added to the action list.
     */
    private boolean isEdit;

    /**
     * Set only when an address is chosen. It decides whether leaving the screen passes the group
     * back to the caller.
     */
    private boolean isEdited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupinfo);

        if (handler == null) {
            handler = new GroupInfoActivityHandler();
        }
        if (imgs == null) {
            imgs = new ArrayList<Img>();
        }
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).build();

        // The extras must be read before initUI, since both the address row setup and the action
        // list use isEdit and group.
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                group = (Group) bundle.getSerializable(Group.class.getName());
                isEdit = bundle.getBoolean("isEdit", false);
            }
        }

        //初始化控件
        initUI();
        // Runs after initUI because it writes into the views that initUI looks up. It first shows
        // the group passed in, before the server copy arrives.
        updateUI();


        // The server reply later replaces group and redraws through the handler's UPDATE_UI
        // message.
        getData_groupinfo(group.getCg_id());

    }

    private void initUI() {
        // A touch anywhere on the window goes to the helper listener named for hiding the soft
        // keyboard.
        getWindow().getDecorView().setOnTouchListener(
                new ViewUtil.OnTouchListener_softInput_hide());
        titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.img_title_left.setOnClickListener(this);
        titelCustom.img_title_right.setOnClickListener(this);

        img_icon = (ImageView) findViewById(R.id.img_icon);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_conten = (TextView) findViewById(R.id.tv_conten);

        tv_qcy = (TextView) findViewById(R.id.tv_qcy);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tbr_qcy = (ViewGroup) findViewById(R.id.tbr_qcy);
        tbr_address = (ViewGroup) findViewById(R.id.tbr_address);

        // The member row is always clickable, whether or not the screen is in edit mode.
        tbr_qcy.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        tbr_qcy.setOnClickListener(this);
        // The address row gets its listeners only in edit mode; otherwise its arrow icon is hidden
        // and taps on the row do nothing.
        if (isEdit) {
            if (img_address.getVisibility() != View.VISIBLE) {
                img_address.setVisibility(View.VISIBLE);
            }
            tbr_address
                    .setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
            tbr_address.setOnClickListener(this);
        } else {
            if (img_address.getVisibility() != View.GONE) {
                img_address.setVisibility(View.GONE);
            }
        }


        initUI_FiltrationDialogFragment();
        initUI_editTextDialogFragment();
    }

    private void initUI_editTextDialogFragment() {
        editTextDialogFragment = new EditTextDialogFragment();
    }

    /**
     * Builds the action entries from the current group and wraps them in a new adapter and dialog.
     * Ids are 0 join, 1 leave, 2 delete and 3 group chat, and the click switch below keys on
     * these. For example, a member in edit mode gets leave, group chat and delete, in that order.
     * A non-member without edit mode gets only join.
     */
    private void initUI_FiltrationDialogFragment() {
        ArrayList<Item_data_info> itemDataInfos = new ArrayList<Item_data_info>();
        // Membership is 1 for a member; any other value is treated as not joined.
        if (group.getIn_group() == 1) {
            Item_data_info itemDataInfo = new Item_data_info();
            itemDataInfo.setId(1);
            itemDataInfo.setTitel(getString(R.string.group_out));
            itemDataInfos.add(itemDataInfo);
            itemDataInfo = new Item_data_info();
            itemDataInfo.setId(3);
            itemDataInfo.setTitel(getString(R.string.group_msg));
            itemDataInfos.add(itemDataInfo);
        } else {
            Item_data_info itemDataInfo = new Item_data_info();
            itemDataInfo.setId(0);
            itemDataInfo.setTitel(getString(R.string.group_join));
            itemDataInfos.add(itemDataInfo);
        }

        // Delete is offered in edit mode whatever the membership is.
        if (isEdit) {
            Item_data_info itemDataInfo = new Item_data_info();
            itemDataInfo.setId(2);
            itemDataInfo.setTitel(getString(R.string.group_delete));
            itemDataInfos.add(itemDataInfo);
        }

        filtrationListViewAdapter = new FiltrationListViewAdapter(this,
                itemDataInfos);
        // 选择对话框
        filtrationDialogFragment = new FiltrationDialogFragment(
                filtrationListViewAdapter,
                new FiltrationDialogFragment.OnItemClick_Callback() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                        mainApplication.logUtil.d("id:" + id);
                        // The clicked row id is used as an index into the adapter's list, and the
                        // entry's own id, not its position, selects the action.
                        switch (filtrationListViewAdapter.lstData.get((int) id)
                                .getId()) {
                            case 0:
                                //加入讨论组
                                if (group != null && editTextDialogFragment != null && !editTextDialogFragment.isVisible()) {
                                    editTextDialogFragment.strTitle = getString(R.string.group_join);
                                    editTextDialogFragment
                                            .setOnCallback(new EditTextDialogFragment.OnCallback() {
                                                @Override
                                                public boolean onOK(View v, EditText editText) {
                                                    // The trimmed text from the dialog is sent as a text
                                                    // message addressed to this group's id.
                                                    getData_chatsendtext_text(group.getCg_id(), 3, 31, editText.getText().toString().trim());
                                                    return false;
                                                }

                                                @Override
                                                public boolean onCancel(View v) {
                                                    return false;
                                                }
                                            });
                                    editTextDialogFragment.show(getFragmentManager(),
                                            EditTextDialogFragment.class.getName());
                                }
                                break;
                            case 1:
                                //等出讨论组
                                getData_chatgroup_out_group(group.getCg_id());
                                break;
                            case 2:
                                //删除讨论组
                                getData_chatgroup_delete(group.getCg_id());
                                break;
                            case 3:
                                //组群聊天
                                if (group.getCg_id() != -1) {

                                    Msg_session msg_session;
                                    Bundle bundle = new Bundle();

                                    DGBaseDaoImpl<Msg_session> daoImpl = new DGBaseDaoImpl<Msg_session>(GroupInfoFinalActivity.this, Msg_session.class);
                                    List<Msg_session> msg_sessionList = null;
                                    try {
                                        // Looks for a stored session of this user with this group
                                        // as target and object type 2. A failed query is only
                                        // printed, and the code falls through to create a new
                                        // session.
                                        msg_sessionList = daoImpl.rawQuery("select * from t_msg_session where uid_current = ? and cm_obj_type = '2' and targetID = ?",
                                                new String[]{
                                                        "" + mainApplication.getUserInfo().getUid(),
                                                        "" + group.getCg_id()}
                                        );

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // When several rows match, the first one is used.
                                    if (msg_sessionList != null && msg_sessionList.size() > 0) {
                                        msg_session = msg_sessionList.get(0);
                                    } else {
                                        // A new session starts with zero unread messages and the
                                        // same user, type and target that the lookup used.
                                        msg_session = new Msg_session();
                                        msg_session.setTargetid(group.getCg_id());
                                        msg_session.setCm_obj_type(2);
                                        msg_session.setUid_current(mainApplication.getUserInfo().getUid());
                                        msg_session.setUnread_count(0);
                                    }
                                    // The session carries the current group to the chat screen.
                                    msg_session.setGroup(group);
                                    // The head bitmap is cleared before the session is placed in
                                    // the bundle as a Serializable, so the image is not carried
                                    // along with it.
                                    msg_session.getGroup().setBitmap_head(null);
                                    bundle.putSerializable(Msg_session.class.getName(), msg_session);

                                    mainApplication.logUtil.d("msg_session.getTargetid()" + msg_session.getTargetid());
                                    mainApplication.startActivity(GroupInfoFinalActivity.this, TalkActivity.class, -1, false, bundle);
                                }
                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });

    }

    /**
     * Does nothing when group is null. A local bitmap is preferred over the network image, and
     * only the local bitmap gets a tap-to-enlarge listener.
     */
    private void updateUI() {
        if (group != null) {
            if (group.getBitmap_cg_head() != null) {
                img_icon.setImageBitmap(group.getBitmap_cg_head());
                img_icon.setOnClickListener(new BitmapUtil.OnClickListener_showImg(group.getBitmap_cg_head()));
            } else {
                // An icon path that is null or empty loads nothing, so the view keeps whatever
                // image it already shows.
                if (group.getCg_head() != null && !group.getCg_head().equals("")) {
                    BitmapUtil.displayNetImage("http://images.example/" + group.getCg_head(), options, img_icon, mainApplication.setings.getNetType(), true, null);
                }
            }
            tv_name.setText(StringUtil.nullToEmpty(group.getCg_name()));

            tv_conten.setText(StringUtil.nullToEmpty(group.getCg_introduction()));

            // Shown as current over maximum members; for example 12 members of a 50 cap displays
            // "12/50".
            String qcy = group.getCg_mem_count() + "/" + group.getCg_max_count();
            tv_qcy.setText(qcy);
            // Province, city and district names are joined with no separator, and a null part
            // becomes empty. For example a null province, a city "A" and a district "B" display
            // "AB".
            tv_address.setText(StringUtil.nullToEmpty(StringUtil.nullToEmpty(group.getProvincename())
                    + StringUtil.nullToEmpty(group.getCityname())
                    + StringUtil.nullToEmpty(group.getDistrictname())));
        }
    }

    /**
     * The handler is passed as a class, not as an instance. Its Looper constructor and init set up
     * the success callback.
     */
    private void getData_groupinfo(long cg_id) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cg_id", cg_id);
        APIUtil.request(this, 2, "api/chatgroup/groupinfo",
                params, Chatgroup_groupinfo_HttpResponseHandler.class);
    }

    /**
     * Parses the reply body as a Group, stores it locally and makes it the shown group.
     */
    public class Chatgroup_groupinfo_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Chatgroup_groupinfo_HttpResponseHandler(Looper looper) {
            super(looper);
            // Registers the callback during construction, so it is in place before any reply is
            // handled.
            init();
        }

        private void init() {
            setCallback(new Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    Group group_urt = null;
                    try {
                        // A parse failure is only printed; group_urt then stays null and nothing
                        // is updated.
                        group_urt = gson.fromJson(data,
                                Group.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (group_urt != null) {
                        GroupDaoImpl userInfo_Dao = new GroupDaoImpl(GroupInfoFinalActivity.this);
                        // The value returned by the insert is cast to int and stored as the
                        // group's id.
                        group_urt.setId((int) userInfo_Dao.insert(group_urt));
                        group = group_urt;
                        // The callback only posts a message; the views are refreshed inside the
                        // handler on the main thread.
                        Message msg = new Message();
                        msg.what = GroupInfoActivityHandler.UPDATE_UI;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sends one text message to an object; the join dialog is its only caller here.
     */
    private void getData_chatsendtext_text(long cm_obj_id, int cm_obj_type, int cm_msg_type, String text) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cm_obj_id", cm_obj_id);
        params.put("cm_obj_type", cm_obj_type);
        params.put("cm_msg_type", cm_msg_type);
        params.put("text", text);
        APIUtil.request(this, 2,
                "api/chatsendtext/text", params,
                Chatsendtext_text_HttpResponseHandler.class);
    }

    /**
     * Unlike the info handler, it shows the shared progress dialog and asks for the full result
     * object, so the status code and message can be checked.
     */
    public class Chatsendtext_text_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Chatsendtext_text_HttpResponseHandler(Looper looper) {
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
                    // Only status code 0 counts as success; a null result or status does nothing.
                    if (resultInfo != null
                            && resultInfo.getStatus() != null
                            && resultInfo.getStatus().getCode() == 0) {
                        // A non-empty server message is shown as a short toast before the list is
                        // refreshed.
                        if (resultInfo.getStatus().getMsg() != null
                                && !"".equals(resultInfo.getStatus().getMsg())) {
                            Toast toast = Toast.makeText(
                                    GroupInfoFinalActivity.this, resultInfo.getStatus().getMsg(),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        Message msg = new Message();
                        // Success is posted as an add-member success, so the handler refreshes the
                        // action list the same way for a join message and for an add-member reply.
                        msg.what = GroupInfoActivityHandler.CHATGROUP_ADDMEMBER_SUCCESS;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sends the current user's uid along with the group id.
     */
    private void getData_chatgroup_addmember(long cg_id) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("uid", mainApplication.getUserInfo().getUid());
        params.put("cg_id", cg_id);
        APIUtil.request(this, 2,
                "api/chatgroup/addmember", params,
                Chatgroup_addmember_HttpResponseHandler.class);
    }

    /**
     * Same status check and toast as the text handler, followed by the same add-member message.
     */
    public class Chatgroup_addmember_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Chatgroup_addmember_HttpResponseHandler(Looper looper) {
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
                    if (resultInfo != null
                            && resultInfo.getStatus() != null
                            && resultInfo.getStatus().getCode() == 0) {
                        if (resultInfo.getStatus().getMsg() != null
                                && !"".equals(resultInfo.getStatus().getMsg())) {
                            Toast toast = Toast.makeText(
                                    GroupInfoFinalActivity.this, resultInfo.getStatus().getMsg(),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        Message msg = new Message();
                        msg.what = GroupInfoActivityHandler.CHATGROUP_ADDMEMBER_SUCCESS;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Leaves the group identified by cg_id for the user given by the ucode.
     */
    private void getData_chatgroup_out_group(long cg_id) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cg_id", cg_id);
        APIUtil.request(this, 2,
                "api/chatgroup/out_group", params,
                Chatgroup_out_group_HttpResponseHandler.class);
    }

    /**
     * On success it clears the membership flag and asks the handler to swap the member entries for
     * join.
     */
    public class Chatgroup_out_group_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Chatgroup_out_group_HttpResponseHandler(Looper looper) {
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
                    if (resultInfo != null
                            && resultInfo.getStatus() != null
                            && resultInfo.getStatus().getCode() == 0) {
                        if (resultInfo.getStatus().getMsg() != null
                                && !"".equals(resultInfo.getStatus().getMsg())) {
                            Toast toast = Toast.makeText(
                                    GroupInfoFinalActivity.this, resultInfo.getStatus().getMsg(),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        // Clearing the flag here means that any later rebuild of the action list
                        // from group offers join.
                        group.setIn_group(0);
                        Message msg = new Message();
                        msg.what = GroupInfoActivityHandler.CHATGROUP_DELETEMEMBER_SUCCESS;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Deletes the group identified by cg_id.
     */
    private void getData_chatgroup_delete(long cg_id) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("cg_id", cg_id);
        APIUtil.request(this, 2,
                "api/chatgroup/delete", params,
                Chatgroup_delete_HttpResponseHandler.class);
    }

    /**
     * On success it posts the delete message, which closes the screen and reports the deletion.
     */
    public class Chatgroup_delete_HttpResponseHandler extends
            BaseAsyncHttpResponseHandler {

        public Chatgroup_delete_HttpResponseHandler(Looper looper) {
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
                    if (resultInfo != null
                            && resultInfo.getStatus() != null
                            && resultInfo.getStatus().getCode() == 0) {
                        if (resultInfo.getStatus().getMsg() != null
                                && !"".equals(resultInfo.getStatus().getMsg())) {
                            Toast toast = Toast.makeText(
                                    GroupInfoFinalActivity.this, resultInfo.getStatus().getMsg(),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }

                        Message msg = new Message();
                        msg.what = GroupInfoActivityHandler.CHATGROUP_DELETE_SUCCESS;
                        handler.sendMessage(msg);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Handles two results: an address choice, which edits the group and marks it edited, and a
     * member screen result, which replaces the group.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AddressActivity.requestCode:
                if (resultCode == RESULT_OK) {
                    int provinceId;
                    int cityId;
                    int districtId;
                    String address;
                    // -1 marks an id that was not returned, and each such id leaves the group's
                    // current value in place.
                    provinceId = data.getIntExtra("provinceId", -1);
                    cityId = data.getIntExtra("cityId", -1);
                    districtId = data.getIntExtra("districtId", -1);
                    address = data.getStringExtra("address");
                    // The label changes only for a non-empty address, while the ids are applied
                    // one by one. A reply with ids but no address therefore changes the group
                    // without changing the label.
                    if (address != null && !"".equals(address)) {
                        tv_address.setText(address);
                    }
                    if (provinceId != -1) {
                        group.setCg_provinceid(provinceId);
                    }
                    if (cityId != -1) {
                        group.setCg_cityid(cityId);
                    }
                    if (districtId != -1) {
                        group.setCg_districtid(districtId);
                    }
                    // Set whenever the result is OK, even if no id or address was returned.
                    isEdited = true;
                }

                break;
            case GroupUsersFinalActivity.requestcode:
                // Read whatever the result code is, as long as data is present. It does not set
                // isEdited.
                if (data != null) {
                    Group group_crt = (Group) data.getSerializableExtra(Group.class.getName());
                    if (group_crt != null) {
                        group = group_crt;
                        updateUI();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Matches the title bar back button: the group goes back in the launch intent only after an
     * edit, and otherwise the screen simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (isEdited) {
            Intent intent = getIntent();
            intent.putExtra(Group.class.getName(), group);
            mainApplication.finishActivity(this, -1, -1, intent);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_title_left:
                //返回
                if (isEdited) {
                    Intent intent = getIntent();
                    intent.putExtra(Group.class.getName(), group);
                    mainApplication.finishActivity(this, -1, -1, intent);
                } else {
                    finish();
                }
                break;
            case R.id.img_title_right:
                //显示操作对话框
                if (filtrationDialogFragment != null && !filtrationDialogFragment.isVisible()) {
                    filtrationDialogFragment.show(getFragmentManager(),
                            FiltrationDialogFragment.class.getName());
                }
                break;
            case R.id.tbr_qcy:
                Bundle bundle;
                // When a launch intent exists, its extras are passed on as they are; otherwise a
                // bundle is built from the current isEdit and group.
                if (getIntent() != null) {
                    bundle = getIntent().getExtras();
                } else {
                    bundle = new Bundle();
                    bundle.putSerializable("isEdit", isEdit);
                    bundle.putSerializable(Group.class.getName(), group);
                }
                mainApplication.startActivityForResult(this, GroupUsersFinalActivity.class, -1, GroupUsersFinalActivity.requestcode, bundle);
                break;
            case R.id.tbr_address:
                // Opened with no extras; the chosen ids and text come back in onActivityResult.
                mainApplication.startActivityForResult(this, AddressActivity.class, -1, AddressActivity.requestCode, null);
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the main Looper and turns each response handler's message code into a change to the
     * views, the action list or the screen.
     */
    private class GroupInfoActivityHandler extends Handler {

        /**
         * Message codes: 1 redraw from the new group, 2 refresh after a join or add, 3 update the
         * list after leaving, 4 close after a delete.
         */
        public static final int UPDATE_UI = 1;
        public static final int CHATGROUP_ADDMEMBER_SUCCESS = 2;
        public static final int CHATGROUP_DELETEMEMBER_SUCCESS = 3;
        public static final int CHATGROUP_DELETE_SUCCESS = 4;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_UI:
                    // The list is rebuilt before the redraw, because the server copy may hold a
                    // different membership flag than the launch extra.
                    initUI_FiltrationDialogFragment();
                    updateUI();
                    break;
                case CHATGROUP_ADDMEMBER_SUCCESS:

                    for (int i = 0; i < filtrationListViewAdapter.lstData.size(); i++) {
                        if (getString(R.string.group_out).equals(filtrationListViewAdapter.lstData.get(i).getTitel())) {
                        }
                    }
                    // Only tells the adapter to redraw; this branch does not add or remove any
                    // entries.
                    filtrationListViewAdapter.notifyDataSetChanged();
                    break;
                case CHATGROUP_DELETEMEMBER_SUCCESS:
                    // After leaving, the list is matched by its localized titles, not by id. The
                    // leave and group chat entries are removed, and join is inserted at the top
                    // when it is not already present.
                    boolean isExistJoin = false;
                    for (int i = 0; i < filtrationListViewAdapter.lstData.size(); i++) {
                        if (getString(R.string.group_out).equals(filtrationListViewAdapter.lstData.get(i).getTitel())
                                || getString(R.string.group_msg).equals(filtrationListViewAdapter.lstData.get(i).getTitel())) {
                            filtrationListViewAdapter.lstData.remove(i);
                            // Stepping the index back after a removal makes the next pass read the
                            // element that moved into this slot, so two matching entries in a row
                            // are both removed.
                            i--;
                            continue;
                        }
                        if (getString(R.string.group_join).equals(filtrationListViewAdapter.lstData.get(i).getTitel())) {
                            isExistJoin = true;
                        }
                    }
                    if (!isExistJoin) {
                        Item_data_info itemDataInfo = new Item_data_info();
                        itemDataInfo.setId(0);
                        itemDataInfo.setTitel(getString(R.string.group_join));
                        // Inserted at index 0, so join appears at the top of whatever entries are
                        // left, such as delete in edit mode.
                        filtrationListViewAdapter.lstData.add(0, itemDataInfo);
                    }
                    filtrationListViewAdapter.notifyDataSetChanged();
                    break;
                case CHATGROUP_DELETE_SUCCESS:
                    // The result reuses the launch intent with "is_delete" set to true and the
                    // last known group, so the caller can tell a deletion from an edit.
                    Intent intent = getIntent();
                    intent.putExtra("is_delete", true);
                    intent.putExtra(Group.class.getName(), group);
                    mainApplication.finishActivity(GroupInfoFinalActivity.this, -1, -1, intent);
                    break;
                default:
                    break;
            }
        }
    }

}
