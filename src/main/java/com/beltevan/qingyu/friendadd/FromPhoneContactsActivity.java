/*
 * Lets the user invite phone contacts by SMS and shows which contacts' numbers already belong to
 * users of the service. initUI wires two lists and starts GetContacts on a worker thread. That
 * thread reads every visible contact's numbers into contactsList as "name\nnumber" and posts a
 * comma-joined number string to RootHandler. On the main thread the handler binds the uninstalled
 * list and sends the numbers to api/checkphone/check, and the response replaces the installed
 * list's data. Checked rows are tracked in threadList, whose size drives the selection label and
 * the SMS confirmation.
 */
package com.beltevan.qingyu.friendadd;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.ExitApp;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.titel.TitelCustom;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 添加朋友-从手机通讯录添加Activity
 */
public class FromPhoneContactsActivity extends BaseFinalActivity implements
        View.OnClickListener {

    @ViewInject(id = R.id.lv_installed)
    private ListView lv_installed;
    @ViewInject(id = R.id.lv_uninstalled)
    private ListView lv_uninstalled;
    /**
     * afinal binds this view and routes its clicks to onClick through the click attribute.
     */
    @ViewInject(click = "onClick", id = R.id.tv_msg_submit)
    private TextView tv_msg_submit;
    @ViewInject(id = R.id.tv_sum_installed)
    private TextView tv_sum_installed;//已安装好友数量
    @ViewInject(id = R.id.tv_sum_uninstalled)
    private TextView tv_sum_uninstalled;//未安装好友数量

    /**
     * Each entry has the form "name\nnumber"; it is filled on the worker thread and read on the
     * main thread once the handler message arrives.
     */
    private ArrayList<String> contactsList;/* 联系人 */
    /**
     * Holds only the number part of each checked row, so it can be passed straight to the SMS
     * sender.
     */
    private ArrayList<String> threadList;/* 选择的电话号码 */
    private TextView tv_select_num;
    private CheckedTextView checkBox_all;

    private RootHandler handler;
    /**
     * Kept equal to threadList.size() by updateTotalSelectNum and updateList.
     */
    private int selectnum=0;//被选中item数量

    private Thread thread;
    /**
     * Set in onDestroy so RootHandler ignores results delivered after the Activity is gone.
     */
    private boolean destroyed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfriend_from_phone_contacts);

        handler = new RootHandler();
        initUI();
    }

    private void initUI() {
        getWindow().getDecorView().setOnTouchListener(new ViewUtil.OnTouchListener_softInput_hide());
        TitelCustom titelCustom = (TitelCustom) findViewById(R.id.titelCustom);
        titelCustom.tv_title_left.setOnClickListener(this);
        tv_select_num = (TextView) findViewById(R.id.tv_select_num);
        tv_msg_submit.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());

        // Both counts show "?" until the contacts are read and the server answers.
        String nums = String.format(getString(R.string.sum_installed), "?");
        tv_sum_installed.setText(nums);
        String nums_un = String.format(getString(R.string.sum_uninstalled), "?");
        tv_sum_uninstalled.setText(nums_un);

        // tv_select_num must be found before this call; threadList is still null here, so
        // selectnum keeps 0 and the label reads 0.
        updateTotalSelectNum();
        //已安装
        initUI_lv_installed();
        //未安装
        initUI_lv_uninstalled();
    }

    /**
     * 安装的用户
     */
    private void initUI_lv_installed() {
        // Starts empty; Checkphone_check_HttpResponseHandler fills the adapter's lstData later.
        ArrayList<UserInfo> userinfos = new ArrayList<>();
        UsersInstalledListViewAdapter usersInstalledListViewAdapter = new UsersInstalledListViewAdapter(this, userinfos);
        lv_installed.setAdapter(usersInstalledListViewAdapter);

        lv_installed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle bundle = new Bundle();
                // Indexes lstData by the row id cast to int, so it relies on the adapter's ids
                // matching list positions.
                UserInfo userInfo=((UsersInstalledListViewAdapter) lv_installed.getAdapter()).lstData.get((int) id);
                bundle.putLong("uid", userInfo.getUid());
                if (userInfo != null) {
                    // The head bitmap is dropped before the object goes into the Bundle as a
                    // Serializable.
                    userInfo.setBitmap_head(null);
                    bundle.putSerializable(UserInfo.class.getName(), userInfo);
                }
                mainApplication.logUtil.d("userInfo.getUid()"+userInfo.getUid());
                // Opens the user's profile screen with the uid and the user object in the Bundle.
                mainApplication.startActivity(FromPhoneContactsActivity.this, UserInfoFinalActivity.class, -1,false, bundle);
            }
        });
    }


    private void initUI_lv_uninstalled() {
        lv_uninstalled.setItemsCanFocus(false);
        // In multiple-choice mode ListView flips a row's checked state before calling the item
        // listener, so isChecked() in that listener reads the new state.
        lv_uninstalled.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.contactsList = new ArrayList<String>();
        threadList = new ArrayList<String>();

        checkBox_all = (CheckedTextView) this.findViewById(R.id.check_text_checkal);
        checkBox_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row count comes from the adapter set by updateList, so select-all spans
                // every loaded row.
                int total = lv_uninstalled.getAdapter().getCount();
                // The box's state before this click picks the branch: unchecked selects all rows,
                // checked clears them.
                if (!((CheckedTextView) v).isChecked()) {
                    // Cleared first, so that numbers checked one by one before are not counted twice.
                    threadList.clear();
                    for (int i = 0; i < total; i++) {
                        lv_uninstalled.setItemChecked(i, true);
                        String num = contactsList.get(i);
                        // Keeps what follows the first newline, e.g. "Ann\n555 0100" becomes "555
                        // 0100"; without a newline, indexOf gives -1 and the whole string is kept.
                        num = num.substring(num.indexOf("\n") + 1, num.length());
                        threadList.add(num);
                    }
                    updateTotalSelectNum();
                    ((CheckedTextView) v).setChecked(true);
                } else {
                    ((CheckedTextView) v).setChecked(false);
                    for (int i = 0; i < total; i++) {
                        lv_uninstalled.setItemChecked(i, false);
                    }
                    threadList.clear();
                    updateTotalSelectNum();
                }
            }
        });
        lv_uninstalled.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The number is parsed from the row's displayed text, which has the same
                // "name\nnumber" form as contactsList.
                String num = ((CheckedTextView) view).getText().toString();
                String phonenum = num.substring(num.indexOf("\n") + 1, num.length());
                if (((CheckedTextView) view).isChecked()) {
                    threadList.add(phonenum);
                } else {
                    // remove(Object) drops only the first equal entry, so a number shared by two
                    // checked rows stays once after one of them is unchecked.
                    if (threadList.contains(phonenum))
                        threadList.remove(phonenum);
                }
                updateTotalSelectNum();
            }
        });

        // Runs before the worker starts, so the list is still empty and the label shows 0;
        // updateList sets the real count.
        String nums = String.format(getString(R.string.sum_uninstalled),  "" + contactsList.size());
        tv_sum_uninstalled.setText(nums);

        //从数据库中读取数据
        thread = new Thread(new GetContacts());
        thread.start();

        // RootHandler closes this when no number qualifies; otherwise the HTTP handler's onFinish
        // closes it.
        progressDialogFragment.addProgress(null);
    }

    class GetContacts implements Runnable {
        public void run() {
            //读取联系人  /* 取得联系人名字 */
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID,};
            // Restricts the query to contacts in visible groups, sorted by display name with
            // localized collation.
            String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '" + ("1") + "'";
            String[] selectionArgs = null;
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
            ContentResolver cr = getContentResolver();
            // Runs on the worker thread, so the contacts provider is queried off the main thread.
            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

            Cursor phonecur = null;
            StringBuffer sb = new StringBuffer();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    /* 取得联系人名字 */
                    int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    String name = cursor.getString(nameFieldColumnIndex);
                    String contactId = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    /* 取得电话号码 */
                    phonecur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                    // One phone query runs per contact, selected by its CONTACT_ID, and every
                    // qualifying number of that contact becomes its own list entry.
                    while (phonecur.moveToNext()) {
                        String strPhoneNumber = phonecur
                                .getString(phonecur
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Numbers of four characters or fewer are skipped: "1234" is dropped,
                        // "12345" is kept.
                        if (strPhoneNumber.length() > 4) {
                            contactsList.add(name + "\n" + strPhoneNumber);
                            // Builds a comma-joined string without a leading comma, e.g. "555010"
                            // and then "555010,555020".
                            if (sb.length() == 0) {
                                sb.append(strPhoneNumber);
                            } else {
                                sb.append(',').append(strPhoneNumber);
                            }
                        }
                    }
                    // Each phone cursor is closed as soon as its numbers are read.
                    phonecur.close();
                }
                if (cursor != null)
                    cursor.close();

                if (Build.VERSION.SDK_INT < 14)// 4.0以下才会执行
                    if (phonecur != null)
                        phonecur.close();
            }
            // obj stays null when no number qualified, and the handler reads that as nothing to
            // check on the server.
            Message msg = new Message();
            if (sb.length() > 0) {
                msg.obj = sb.toString();
            }
            msg.what = RootHandler.UPDATE_LISTVIEW_UNINSTALLED;
            // handler was created on the main thread in onCreate, so the list update runs there,
            // not on this worker.
            handler.sendMessage(msg);
        }
    }

    private void updateList() {
        if (contactsList != null) {
            // ArrayAdapter shows contactsList directly; the row layout must yield CheckedTextView
            // rows, because the click code casts them.
            lv_uninstalled.setAdapter(new ArrayAdapter<String>(
                    FromPhoneContactsActivity.this,
                    R.layout.activity_msg_phonecontacts_item, contactsList)
            );
            if (threadList != null) selectnum = threadList.size();
            String nums = String.format(getString(R.string.sum_uninstalled), "" + contactsList.size());
            tv_sum_uninstalled.setText(nums);
        }
    }

    /**
     * 更新选中电话数量
     */
    private void updateTotalSelectNum() {
        // If threadList were null, selectnum would keep its previous value.
        if (threadList != null) selectnum = threadList.size();
        String nums = String.format(getString(R.string.selectPhoneContactsNum), "" + selectnum);
        tv_select_num.setText(nums);
    }

    private class RootHandler extends Handler {
        public static final int UPDATE_LISTVIEW_UNINSTALLED = 2;
        public static final int UPDATE_LISTVIEW_INSTALLED = 3;


        @Override
        public void handleMessage(Message msg) {
            // Drops results that arrive after onDestroy, e.g. from a worker that finished late.
            if (destroyed) return;
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_LISTVIEW_UNINSTALLED: {
                    updateList();
                    String phone = (String) msg.obj;
                    //向服务器查询这些号码中已安装应用的用户
                    if (phone != null) {
                        // The progress stays on here; the HTTP handler's onFinish removes it.
                        getData_checkphone_check(phone);
                    } else {
                        progressDialogFragment.removeProgress(null);
                        // With no numbers there is no server call, so the installed count shows
                        // the adapter's current size, which is 0 unless it was filled earlier.
                        UsersInstalledListViewAdapter usersInstalledListViewAdapter = (UsersInstalledListViewAdapter)lv_installed.getAdapter();

                        String nums = String.format(getString(R.string.sum_installed), "" + usersInstalledListViewAdapter.lstData.size());
                        tv_sum_installed.setText(nums);
                    }
                }
                break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        ExitApp.getInstance().removeActivity(this);
        destroyed = true;
        // Clears queued messages; a message sent later by a still-running worker is stopped by the
        // destroyed flag.
        handler.removeCallbacksAndMessages(null);
        // contactsList is cleared only when the worker is not running, since the worker may still
        // be appending to it.
        if (thread == null || !thread.isAlive())
            contactsList.clear();
        threadList.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_left:
                this.finish();
                break;
            case R.id.tv_msg_submit:

                // The dialog text carries how many numbers are selected.
                String content = String.format(getString(R.string.whetherSureInvitetheseContacts) , "" + threadList.size());
                DialogUtil dialogUtil = new DialogUtil(this);
                dialogUtil.commonDialog2(2, getString(R.string.prompt),
                        getString(R.string.cancel),
                        getString(R.string.sure),
                        null,
                        content,
                        new DialogUtil.DialogCallBack() {
                            @Override
                            public void resulthandlerI(int button) {
                                // The SMS goes out only when the dialog callback reports button 2.
                                if (button == 2) {
                                    SystemUtil.sendSMSTOMorePerson(FromPhoneContactsActivity.this, threadList, getString(R.string.invite_friends_content));
                                }
                            }
                        });

                // Logs the selected numbers right after the dialog is set up.
                mainApplication.logUtil.d(threadList.toString());
                break;
        }

    }

    /**
     * 根据手机号码判断列表中是否已经安装应用对该用户进行处理
     */
    private void getData_checkphone_check(String phone) {
        RequestParams params = new RequestParams();
        // Sends the user's ucode together with all contact numbers as one comma-joined string.
        params.put("ucode", mainApplication.getUserInfo().getUcode(this));
        params.put("phone", phone);
        APIUtil.request(FromPhoneContactsActivity.this, 2, "api/checkphone/check", params, Checkphone_check_HttpResponseHandler.class);
    }

    /**
     * 检查手机号是否已安装应用 网络回调
     */
    public class Checkphone_check_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        /**
         * As an inner class, its callback can reach the Activity's lv_installed and
         * tv_sum_installed directly.
         */
        public Checkphone_check_HttpResponseHandler() {
            init();
        }
        private void init() {
            setCallback(new BaseAsyncHttpResponseHandler.Callback() {

                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.d("data:" + data);
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<UserInfo>>() {
                    }.getType();
                    ArrayList<UserInfo> userInfos_crt = null;
                    try {
                        // A parse error is printed and leaves userInfos_crt null, so the list is
                        // emptied and the count shows 0.
                        userInfos_crt = gson.fromJson(data, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    UsersInstalledListViewAdapter usersInstalledListViewAdapter = (UsersInstalledListViewAdapter)lv_installed.getAdapter();
                    usersInstalledListViewAdapter.lstData.clear();//清空数据
                    if (userInfos_crt != null && userInfos_crt.size() > 0) {
                        usersInstalledListViewAdapter.lstData.addAll(userInfos_crt);
                    }
                    usersInstalledListViewAdapter.notifyDataSetChanged();//刷新数据

                    String nums = String.format(getString(R.string.sum_installed), "" + usersInstalledListViewAdapter.lstData.size());
                    tv_sum_installed.setText(nums);
                    return false;
                }
            });
        }

        @Override
        public void onFinish() {
            // Closes the progress opened in initUI_lv_uninstalled before the base handler's own
            // finish step.
            progressDialogFragment.removeProgress(null);
            super.onFinish();
        }

    }

}
