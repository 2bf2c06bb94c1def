/*
 * Adapter that renders each EmojiBigInstopBean as a row with an icon, a name and a CheckBox. It
 * reads the list it was given directly, so the owning activity adds or removes items and then
 * calls notifyDataSetChanged. Each row's CheckBox mirrors the checked state the parent ListView
 * holds for that position. Row views are recycled through the Item_info holder stored as the
 * view's tag.
 */
package com.beltevan.qingyu.talk.emojibig;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 描述：表情商店我的商品listviewAdapter
 */
public class EmojiBigMyListViewAdapter extends BaseAdapter {

    private MainApplication mainApplication = MainApplication.getInstance();
    /**
     * Same ArrayList object the caller passes in; whatever the caller adds or removes is what
     * getCount and getView see.
     */
    public ArrayList<EmojiBigInstopBean> lstData;
    private LayoutInflater layoutInflater;
    private Context context;
    private DisplayImageOptions options;
    private UsersListViewAdapterHandler handler;


    public EmojiBigMyListViewAdapter(Context context, ArrayList<EmojiBigInstopBean> lstData) {
        this.lstData = lstData;
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        handler = new UsersListViewAdapterHandler();
        // One option set for all rows: the default head image stands in while loading, for empty
        // URIs and on failure, and loaded images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.head_default) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.head_default) // 设置图片加载或解码过程中发生错误显示的图片
                .resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .build(); // 创建配置过的DisplayImageOption对象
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
        // The position doubles as the id, so the id handed to item click listeners equals the row
        // position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item_info item_info = null;
        // A recycled view already carries its holder as tag, set in the Item_info constructor.
        if (convertView != null) {
            item_info = (Item_info) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.item_listview_emojibig_my, null);
            item_info = new Item_info(convertView);
        }
        EmojiBigInstopBean emojiBigInstopBean = lstData.get(position);
        if (null != emojiBigInstopBean) {
            // Null and empty icon strings both go to the default-image branch.
            if (emojiBigInstopBean.getIcon() != null && !emojiBigInstopBean.getIcon().equals("")) {
                // The icon string is appended to a fixed host prefix to form the image URL.
                BitmapUtil.displayNetImage("http://host.example/"+emojiBigInstopBean.getIcon(), options, item_info.img_icon, mainApplication.setings.getNetType(), false, null);
            } else {
                // Cancels any load still pending on this recycled ImageView, so an image requested
                // for an earlier row cannot replace the default set next.
                ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                item_info.img_icon.setImageResource(R.drawable.head_default);
            }
            item_info.tv_name.setText(StringUtil.nullToEmpty(emojiBigInstopBean.getName()));

            // The parent is cast to ListView so the row can read the list's choice state.
            ListView listView =(ListView)parent;
            if(listView.isItemChecked(position)){
            }
            mainApplication.logUtil.d("listView.isItemChecked(position):"+listView.isItemChecked(position));
            // Sets the CheckBox from the ListView's checked state on every bind, so a recycled row
            // never keeps the previous row's tick.
            item_info.cb.setChecked(listView.isItemChecked(position));
            mainApplication.logUtil.d("item_info.cb.isChecked():"+item_info.cb.isChecked());
        }
        return convertView;
    }

    /**
     * View holder that finds the three child views once per inflated row and registers itself as
     * that row's tag.
     */
    public class Item_info {
        ImageView img_icon;
        TextView tv_name;
        CheckBox cb;

        private Item_info(View convertView) {
            img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            cb = (CheckBox) convertView.findViewById(R.id.cb);
            convertView.setTag(this);
        }
    }

    private class UsersListViewAdapterHandler extends Handler {

        public static final int UPDATE_UI = 5;

        @Override
        public void handleMessage(Message msg) {
            mainApplication.logUtil.d("handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                case UPDATE_UI:

                    break;
                default:
                    break;
            }
        }
    }
}
