/*
 * Shows a list of users, each row with an avatar, name, signature, a sex-styled age badge and an
 * add-friend button. getView reuses rows through the Item_info holder and fills each one from
 * lstData. Tapping add-friend opens the one shared text dialog, and confirming it posts the
 * entered text for that user through getData_chatsendtext_text. The server reply reaches
 * Chatsendtext_text_HttpResponseHandler, which shows the returned message as a toast.
 */
package com.beltevan.qingyu.friendadd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.definewidget.dialog.EditTextDialogFragment;
import com.beltevan.qingyu.pojo.ResultInfo;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class UsersInstalledListViewAdapter extends BaseAdapter {

    private UsersListViewAdapterHandler handler;

    private MainApplication mainApplication = MainApplication.getInstance();

    private LayoutInflater layoutInflater;

    /**
     * Public, so the caller can keep editing this same list; getCount and getView read it directly
     * on each call.
     */
    public ArrayList<UserInfo> lstData;

    private BaseFinalActivity activity;

    /**
     * A single dialog instance serves every row; the click handler replaces its callback each time
     * before showing it.
     */
    private EditTextDialogFragment editTextDialogFragment;

    /**
     * Every image uses head_default while loading, for an empty URI and on failure. The view is
     * reset before loading so a reused row does not keep the previous user's picture, and results
     * are cached in memory and on disk.
     */
    private DisplayImageOptions options;

    public UsersInstalledListViewAdapter(BaseFinalActivity activity, ArrayList<UserInfo> lstData) {
        this.lstData = lstData;
        this.activity = activity;
		layoutInflater = LayoutInflater.from(activity);
        handler = new UsersListViewAdapterHandler();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default) // resource or drawable
                .showImageForEmptyUri(R.drawable.head_default) // resource or drawable
                .showImageOnFail(R.drawable.head_default) // resource or drawable
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        editTextDialogFragment = new EditTextDialogFragment(activity.getString(R.string.addFriends));
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public Object getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it is not stable when lstData changes order or size.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Item_info item_info;
        // A reused row already carries its Item_info as the tag, set in the Item_info constructor,
        // so the child views are not looked up again.
        if (convertView != null) {
            item_info = (Item_info) convertView.getTag();
        } else{
			convertView = layoutInflater.inflate(R.layout.item_listview_users_installed, null);
            item_info = new Item_info(convertView);
		}

        UserInfo userInfo = lstData.get(position);

        if (userInfo != null) {
            // Only a non-null, non-empty head path is loaded over the network; otherwise the
            // bitmap is cleared so a reused row shows no avatar.
            if (userInfo.getHead() != null && !userInfo.getHead().equals("")) {
                BitmapUtil.displayNetImage("http://qingyu.example/" + userInfo.getHead(), options, item_info.img_icon, mainApplication.setings.getNetType(), false, null);
            } else{
                item_info.img_icon.setImageBitmap(null);
            }

            item_info.tv_name.setText(StringUtil.nullToEmpty(userInfo.getName()));
            item_info.tv_conten.setText(StringUtil.nullToEmpty(userInfo.getSign()));

            // Only 0 and 1 restyle the badge; any other value leaves the drawable and background
            // from the row's previous use.
            switch (userInfo.getSex()) {
                case 0:
                    item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_boy, 0, 0, 0);
                    item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_boy);
                    break;
                case 1:
                    item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_girl, 0, 0, 0);
                    item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_girl);
                    break;
            }

            // A negative age, or a null or empty birthday, shows empty text.
            if (userInfo.getBirthday() != null && !userInfo.getBirthday().equals("")) {
                // For example, a birthday that DateFormat.getAge turns into 25 shows "25"; a
                // negative result shows empty text.
                int age = DateFormat.getAge(userInfo.getBirthday());
                if (age >= 0) {
                    item_info.tv_age.setText("" + age);
                } else {
                    item_info.tv_age.setText("");
                }
            } else {
                item_info.tv_age.setText("");
            }

            //添加到好友
            item_info.tv_addFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the shared dialog is added, further clicks do nothing, so it is
                    // never shown twice.
                    if (editTextDialogFragment.isAdded()) {
                    } else {
                        // The callback is set again on each click so that it captures this row's
                        // position, not the position of a row opened earlier.
                        editTextDialogFragment.setOnCallback(new EditTextDialogFragment.OnCallback() {
                            @Override
                            public boolean onOK(View v, EditText editText) {
                                // Reads the user again when the dialog is confirmed, using the
                                // final position captured by this getView call.
                                UserInfo userInfo = lstData.get(position);
                                if (userInfo != null) {
                                    getData_chatsendtext_text(userInfo.getUid(), 3, 30, editText.getText().toString().trim());
                                }

                                return false;
                            }

                            @Override
                            public boolean onCancel(View v) {
                                return false;
                            }
                        });
                        editTextDialogFragment.show(activity.getFragmentManager(), EditTextDialogFragment.class.getName());
                        // show only queues a fragment transaction; running it at once makes
                        // isAdded true straight away, so a fast second tap sees the dialog as
                        // added.
                        activity.getFragmentManager().executePendingTransactions();
                    }
                }
            });
        }

		return convertView;
    }

    /**
     * Holds the five child views of one row, found once per inflated row and kept as the row's
     * tag.
     */
    private class Item_info {
        ImageView img_icon;
        TextView tv_name;
        TextView tv_age;
        TextView tv_conten;
        TextView tv_addFriend;

        Item_info(View convertView) {
            img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            tv_age = (TextView) convertView.findViewById(R.id.tv_age);
            tv_conten = (TextView) convertView.findViewById(R.id.tv_conten);
            tv_addFriend = (TextView) convertView.findViewById(R.id.tv_addFriend);

            // The add-friend button gets a touch listener from ViewUtil that changes its
            // transparency while pressed.
            tv_addFriend.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
            convertView.setTag(this);
        }
    }

    /**
     * Sends the user's ucode, the target id, the two type codes and the trimmed text as request
     * parameters; the reply is handled by an instance of Chatsendtext_text_HttpResponseHandler.
     */
    private void getData_chatsendtext_text(long cm_obj_id, int cm_obj_type, int cm_msg_type, String text) {
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
        params.put("cm_obj_id", cm_obj_id);
        params.put("cm_obj_type", cm_obj_type);
        params.put("cm_msg_type", cm_msg_type);
        params.put("text", text);
        APIUtil.request(UsersInstalledListViewAdapter.this, 2, "api/chatsendtext/text", params, Chatsendtext_text_HttpResponseHandler.class);
    }

    private class UsersListViewAdapterHandler extends Handler {
        public static final int UPDATE_UI = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);

            switch (msg.what) {

            }
        }
    }

    public class Chatsendtext_text_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        public Chatsendtext_text_HttpResponseHandler(Looper looper) {
            super(looper);
            init();
        }

        private void init() {
            setProgressDialogFragment(UsersInstalledListViewAdapter.this.activity.progressDialogFragment);
            // With setIfReturnAllData(true) the callback receives the whole ResultInfo, including
            // status, rather than only the data part.
            setIfReturnAllData(true);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(ResultInfo resultInfo) {
                    UsersInstalledListViewAdapter.this.mainApplication.logUtil.d("resultInfo:" + resultInfo);

                    if (resultInfo != null && resultInfo.getStatus() != null) {
                        // A toast appears only when the status code is 0 and the message is
                        // non-empty; any other reply is just logged.
                        if (resultInfo.getStatus().getCode() == 0
                                && resultInfo.getStatus().getMsg() != null && !"".equals(resultInfo.getStatus().getMsg())) {
                            Toast.makeText(UsersInstalledListViewAdapter.this.activity, resultInfo.getStatus().getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return false;
                }
            });
        }
    }
}
