/*
 * Renders a contact list from lstData in which each UserInfo is either a person row or a section
 * header row. A person row has a uid other than -1 and shows an avatar and name. A header row
 * shows getLxr_index. isEnabled disables any entry with a non-null index string. getView reuses
 * convertView only when its Item_info holds the views the row type needs. Tapping a person's
 * avatar opens UserInfoFinalActivity with that uid in a Bundle.
 */
package com.beltevan.qingyu.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.db.UserInfo;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.beltevan.qingyu.view.activity.UserInfoFinalActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class LXRListViewAdapter extends BaseAdapter {

    private MainApplication mainApplication = MainApplication.getInstance();
    private LayoutInflater layoutInflater;
    private Activity activity;
    private DisplayImageOptions options;
    /**
     * Holds the caller's list itself; every method indexes it directly, so positions must stay
     * within its size.
     */
    public ArrayList<UserInfo> lstData;

    public LXRListViewAdapter(Activity activity, ArrayList<UserInfo> lstData) {
        this.lstData = lstData;
        this.activity = activity;
        layoutInflater = LayoutInflater.from(activity);

        // head_default stands in for the avatar while loading, for an empty uri and on failure;
        // results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.head_default)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.head_default)       // 设置图片加载/解码过程中错误时候显示的图片
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)    //启用磁盘缓存
                .build();                                   // 构建完成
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
        return position;
    }

    /**
     * Any entry with a non-null index string is not selectable, whatever its uid. Other entries
     * fall back to BaseAdapter's default, which is true.
     */
    @Override
    public boolean isEnabled(int position) {
        UserInfo userInfo = lstData.get(position);
        if (userInfo.getLxr_index() != null) {
            return false;
        }
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserInfo userInfo = lstData.get(position);
        Item_info item_info = null;
        // uid -1 marks a header entry. A null entry matches neither branch, so convertView is
        // returned as passed.
        if (userInfo != null && userInfo.getUid() != -1) {
            if (convertView != null) {
                item_info = (Item_info) convertView.getTag();
            }
            // A reused header view has tv_index but no img_icon, so it is discarded and a person
            // layout is inflated instead.
            if (item_info == null || item_info.img_icon == null) {
                item_info = new Item_info();
                convertView = layoutInflater.inflate(R.layout.item_listview_lxr, null);
                item_info.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
                item_info.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                item_info.img_icon.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
                convertView.setTag(item_info);
            }

            // A cached head bitmap is shown directly after cancelling any pending load on the
            // view, so a late download cannot replace it. Otherwise getHead is appended to a fixed
            // server prefix and loaded with options.
            Bitmap bitmap = userInfo.getBitmap_head();
            if (bitmap != null) {
                ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                item_info.img_icon.setImageBitmap(bitmap);
            } else {
                ImageLoader.getInstance().displayImage("http://server.example/" + userInfo.getHead(), item_info.img_icon, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }

            item_info.tv_name.setText(StringUtil.nullToEmpty(userInfo.getName()));

            // The listener reads lstData.get(position) at click time, so it uses whichever entry
            // sits at that index when tapped.
            item_info.img_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("uid", lstData.get(position).getUid());
                    mainApplication.logUtil.d("lstData.get(position).getUid()" + lstData.get(position).getUid());
                    mainApplication.startActivity(activity, UserInfoFinalActivity.class, -1, Boolean.valueOf(false), bundle);
                }
            });
            // Clears any touch-consuming listener so the row reacts to taps normally.
            convertView.setOnTouchListener(null);
        } else if (userInfo != null) {
            if (convertView != null) {
                item_info = (Item_info) convertView.getTag();
            }
            // A reused person view has no tv_index, so the header layout is inflated instead.
            if (item_info == null || item_info.tv_index == null) {
                item_info = new Item_info();
                convertView = layoutInflater.inflate(R.layout.item_listview_lxr_index, null);
                item_info.tv_index = (TextView) convertView.findViewById(R.id.tv_index);
                convertView.setTag(item_info);
            }
            item_info.tv_index.setText(StringUtil.nullToEmpty(userInfo.getLxr_index()));
            // Returning true consumes every touch, so a header row shows no press feedback and
            // raises no item click.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;    //返回true，表示不执行系统的方法
                }
            });
        }

        return convertView;
    }

    private class Item_info {
        ImageView img_icon;
        TextView tv_index, tv_name;
    }
}
