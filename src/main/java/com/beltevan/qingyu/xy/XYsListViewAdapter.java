/*
 * Renders XY rows from a list shared with XYsFinalActivity, using an Item_info holder stored as
 * each row view's tag. Each row shows an avatar, a name that is blank when the entry is anonymous,
 * sign, content, distance, a sex badge and an age. A delete link is visible only when the entry's
 * uid matches the logged-in user. Confirming the delete calls method_delete_fate, which records
 * the row index in the position field and posts "api/fate/delete". On success,
 * Topic_delete_HttpResponseHandler removes the recorded item and refreshes. Because one field
 * carries the index from request to callback, only one delete at a time is tracked.
 */
package com.beltevan.qingyu.xy;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.common.http.APIUtil;
import com.beltevan.qingyu.common.http.BaseAsyncHttpResponseHandler;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.XY;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DateFormat;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.Logger;
import com.beltevan.qingyu.tools.StringUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class XYsListViewAdapter extends BaseAdapter {
    private MainApplication mainApplication = MainApplication.getInstance();
    /**
     * The same list object the activity passes in, so removals here also change the activity's
     * xys.
     */
    public ArrayList<XY> lstData;
    private LayoutInflater layoutInflater;
    private UsersListViewAdapterHandler handler;
    /**
     * The default head image is shown while loading, for an empty URI and on failure.
     * resetViewBeforeLoading clears the image a recycled row still holds.
     */
    private DisplayImageOptions options;
    /**
     * Index of the delete awaiting a reply, or null when none is pending.
     */
    private Integer position;
    private Activity context;

    public XYsListViewAdapter(Activity context, ArrayList<XY> lstData) {
        this.lstData = lstData;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        handler = new UsersListViewAdapterHandler();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default)
                .showImageForEmptyUri(R.drawable.head_default)
                .showImageOnFail(R.drawable.head_default)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
    }

    @Override
    public Object getItem(int position) {
        return lstData.get(position);
    }

    @Override
    public int getCount() {
        return lstData.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the activity's item click uses it as the index into the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Item_info item_info = null;
        if (convertView != null) {
            // A recycled row already carries its Item_info in its tag, so the view lookups are
            // skipped.
            item_info = (Item_info) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.item_listview_tls_xy, null);
            item_info = new Item_info(convertView);
        }
        // set on every bind so a recycled row deletes its current item
        item_info.tv_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.e("item_info.tv_time", "onClick");
                // Repeats the visibility rule, so entries owned by other users never reach the
                // confirm dialog.
                if (lstData.get(position).getUid() == mainApplication.getUserInfo().getUid()) {
                    // The entry's sign is filled into the confirmation text.
                    String message = String.format(context.getString(R.string.are_you_sure_to_delete_order), lstData.get(position).getSign());
                    new DialogUtil(context).commonDialog2(
                            2, context.getString(R.string.prompt),
                            context.getString(R.string.cancel), context
                                    .getString(R.string.sure), null,
                            message, new DialogUtil.DialogCallBack() {
                                @Override
                                public void resulthandlerI(int button) {
                                    if (button == 2) {// 点击了删除按钮
                                        // position is the final index captured when this row was
                                        // last bound.
                                        method_delete_fate(position, false, false);
                                    }
                                }
                            });
                }
            }
        });

        XY xy = lstData.get(position);
        // For a null entry the row keeps whatever a recycled view last showed.
        if (xy != null) {
            if (xy.getUid() == mainApplication.getUserInfo().getUid()) {
                item_info.tv_del.setVisibility(View.VISIBLE);
            } else {
                item_info.tv_del.setVisibility(View.INVISIBLE);
            }
            // A null or empty head clears the image; otherwise the head value is appended to the
            // image base URL.
            if (xy.getHead() != null && !xy.getHead().equals("")) {
                BitmapUtil.displayNetImage("http://images.example/" + xy.getHead(), options, item_info.img_icon, mainApplication.setings.getNetType(), false, null);
            } else {
                item_info.img_icon.setImageBitmap(null);
            }
            switch (xy.getIs_anonymity()) {//是否匿名0否1是
                case 1://匿名
                    item_info.tv_name.setText("");
                    break;
                default:
                    item_info.tv_name.setText(StringUtil.nullToEmpty(xy.getName()));
                    break;
            }

            // The literal text "null" is treated as empty, like null and "".
            if (xy.getSign() != null && !xy.getSign().equals("") && !xy.getSign().equals("null")) {
                item_info.tv_titel.setText(StringUtil.nullToEmpty(xy.getSign()));
            } else {
                item_info.tv_titel.setText("");
            }

            if (xy.getContent() != null && !xy.getContent().equals("") && !xy.getContent().equals("null")) {
                item_info.tv_conten.setText(StringUtil.nullToEmpty(xy.getContent()));
            } else {
                item_info.tv_conten.setText("");
            }

            // A nonzero distance is divided by 1000 and shown with two decimals, so 1234 gives
            // "1.23km". The default locale may use a comma. Zero is appended as it is.
            if (xy.getDistance() != 0) {
                item_info.tv_jl.setText(String.format("%.2f", xy.getDistance() / 1000.0F) + "km");
            } else {
                item_info.tv_jl.setText(xy.getDistance() + "km");
            }

            // Any value other than 0 or 1 leaves the icon and background a recycled row already
            // had.
            switch (xy.getSex()) {//0男 1 女
                case 0://男
                    item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_boy, 0, 0, 0);
                    item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_boy);
                    break;
                case 1://女
                    item_info.tv_age.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sex_girl, 0, 0, 0);
                    item_info.tv_age.setBackgroundResource(R.drawable.gb_user_age_girl);
                    break;
                default:
                    break;
            }

            if (xy.getBirthday() != null && !xy.getBirthday().equals("")) {
                int age = DateFormat.getAge(xy.getBirthday());
                // A negative age from DateFormat.getAge shows as blank.
                if (age >= 0) {
                    item_info.tv_age.setText(age + "");
                } else {
                    item_info.tv_age.setText("");
                }
            } else {
                item_info.tv_age.setText("");
            }

        }

        return convertView;
    }

    private class Item_info {
        ImageView img_icon;
        TextView tv_jl;
        TextView tv_name;
        TextView tv_age;
        TextView tv_conten;
        TextView tv_titel;
        TextView tv_del;

        private Item_info(View convertView) {
            img_icon = (ImageView) convertView
                    .findViewById(R.id.img_icon);
            tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            tv_age = (TextView) convertView.findViewById(R.id.tv_age);
            tv_conten = (TextView) convertView.findViewById(R.id.tv_conten);
            tv_titel = (TextView) convertView.findViewById(R.id.tv_titel);
            tv_del = (TextView) convertView.findViewById(R.id.tv_del);

            // Stored as the tag so getView can reuse this holder when the view is recycled.
            convertView.setTag(this);
        }
    }

    /**
     * 删除缘分
     *
     * @param position 下标
     */
    public void method_delete_fate(Integer position, boolean ifTopAdd, boolean ifBottomAdd) {
        // Recorded for the success callback; a second delete before the first reply overwrites it.
        this.position = position;
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(context));
        params.put("fateid", lstData.get(position).getFateid());
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
        APIUtil.ParamInfo urlParamInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
        lstParamInfo.add(urlParamInfo);
        urlParamInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
        lstParamInfo.add(urlParamInfo);
        // Each delete request gets its own new progress dialog.
        urlParamInfo = new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(context));
        lstParamInfo.add(urlParamInfo);
        // Topic_delete_HttpResponseHandler is a non-static inner class, so creating it needs an
        // XYsListViewAdapter instance; this adapter is passed with the class.
        APIUtil.request(XYsListViewAdapter.this, 2, "api/fate/delete", params, Topic_delete_HttpResponseHandler.class, lstParamInfo);
    }

    /**
     * 删除缘分
     */
    public class Topic_delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {
        private ProgressDialogFragment progressDialogFragment;

        public Topic_delete_HttpResponseHandler() {
            init();
        }

        private void init() {
            setProgressDialogFragment(this.progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    XYsListViewAdapter.this.mainApplication.logUtil.e("data:" + data);
                    Message msg = new Message();
                    if (XYsListViewAdapter.this.position != null) {
                        // Looks up the item at the recorded index and removes it with
                        // remove(Object), which drops the first element equal to it.
                        lstData.remove(lstData.get(XYsListViewAdapter.this.position));
                    }
                    // Clearing the index stops a repeated callback from removing a second row.
                    XYsListViewAdapter.this.position = null;
                    XYsListViewAdapter.this.notifyDataSetChanged();
                    return false;
                }
            });
        }
    }

    private class UsersListViewAdapterHandler extends Handler {
        public static final int UPDATE_UI = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                default:
                    break;
            }
        }

    }


}
