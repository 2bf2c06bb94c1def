/*
 * Shows a blacklist of UserInfo records in a ListView, one row per user with head image, name,
 * signature text and distance. Rows are recycled through a view holder kept in each row's tag. New
 * rows inflate the blacklist item layout and look up their four child views once. lstData is the
 * caller's list, held by reference, so the caller edits it and calls notifyDataSetChanged to
 * refresh the rows.
 */
package com.beltevan.qingyu.adapter;

import android.content.Context;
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
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 黑名单列表 adapter
 */
public class UsersHMDListViewAdapter extends BaseAdapter {

    private MainApplication mainApplication = MainApplication.getInstance();

    public ArrayList<UserInfo> lstData;
    private LayoutInflater layoutInflater;
    private UsersListViewAdapterHandler handler;
    private Context context;
    private DisplayImageOptions options;

    public UsersHMDListViewAdapter(Context context, ArrayList<UserInfo> lstData) {
        super();
        this.lstData = lstData;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        handler = new UsersListViewAdapterHandler();
        // All three placeholder states use the default head drawable. resetViewBeforeLoading
        // blanks a reused row before its new image arrives, and results are cached in memory and
        // on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default).showImageForEmptyUri(R.drawable.head_default).showImageOnFail(
                R.drawable.head_default).resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).build();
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
        // Row ids are the positions themselves, so they are not stable across list edits.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item_info item_info;
        if (convertView != null) {
            // 当前项依然显示,如果 convertView 不为空,就不需要重复创建View,直接使用即可
            item_info = (Item_info) convertView.getTag();
        } else {
            // 当前项在屏幕中已经被移除了,为了避免浪费资源,所为为空,这种情况,就需要重新创建View
            item_info = new Item_info();
            // With a null parent, layout params on the item's root are not resolved against the
            // ListView.
            convertView = layoutInflater.inflate(R.layout.item_listview_users_hmd, null);
            item_info.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            item_info.tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);
            item_info.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            item_info.tv_conten = (TextView) convertView.findViewById(R.id.tv_conten);
            convertView.setTag(item_info);
        }

        UserInfo userInfo = lstData.get(position);
        if (userInfo != null) {
            // A null or empty head path clears the image so a reused row does not show the
            // previous user's picture. Otherwise the path is joined to a fixed server prefix and
            // loaded with the app's current network type.
            if (userInfo.getHead() != null && !userInfo.getHead().equals("")) {
                BitmapUtil.displayNetImage("http://server.example/" + userInfo.getHead(), options, item_info.img_icon, mainApplication.setings
                        .getNetType(), false, null);
            } else {
                item_info.img_icon.setImageBitmap(null);
            }
            item_info.tv_name.setText(StringUtil.nullToEmpty(userInfo.getName()));
            item_info.tv_conten.setText(StringUtil.nullToEmpty(userInfo.getSign()));

            // Distance is divided by 1000 and printed with two decimals plus "km", e.g. 850 gives
            // "0.85km". A distance of exactly 0 blanks the label rather than showing "0.00km".
            if (userInfo.getDistance() != 0) {
                item_info.tv_jl.setText((String.format("%.2f", userInfo.getDistance() / 1000f)) + "km");
            } else {
                item_info.tv_jl.setText("");
            }
        }
        return convertView;
    }

    /**
     * Holder for the row's four child views, stored in the row tag when the row is first inflated.
     */
    private class Item_info {
        ImageView img_icon;
        TextView tv_name;
        TextView tv_conten;
        TextView tv_jl;
    }

    /**
     * Created in the constructor. handleMessage only logs msg.what, since its switch has just a
     * default branch.
     */
    private class UsersListViewAdapterHandler extends Handler {

        public final static int UPDATE_UI = 5;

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
