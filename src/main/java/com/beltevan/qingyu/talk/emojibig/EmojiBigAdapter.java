/*
 * Builds one page of a grid of large emoji images. The constructor copies the slice of the full
 * list that belongs to page i, and getView decodes each item's drawable resource into a recycled
 * ImageView. Item_info holds that ImageView and stores itself as the row view's tag, so a recycled
 * row reuses it without another findViewById.
 */
package com.beltevan.qingyu.talk.emojibig;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beltevan.qingyu.R;

import java.util.ArrayList;
import java.util.List;

public class EmojiBigAdapter extends BaseAdapter {
    public static final int Emoji_big_NumColumns = 4;  //列数
    public static final int Emoji_big_Rows = 2;        //行数


    private Context context;
    private PackageManager pm;
    public List<EmojiBigBean> bigBeanList;

    public EmojiBigAdapter(Context context, List<EmojiBigBean> lstData, int i) {
        this.context = context;
        pm = context.getPackageManager();
        bigBeanList = new ArrayList<EmojiBigBean>();
        // With 4 columns and 2 rows each page holds 8 items. Page 1 gives start 8 and end 16, so a
        // list of 11 yields items 8 to 10, and a page past the end stays empty.
        int start = i * Emoji_big_NumColumns * Emoji_big_Rows;  //每页开始
        int end = start + Emoji_big_NumColumns * Emoji_big_Rows;  //每页结束
        for (; start < lstData.size()&&start<end; start++) {
            bigBeanList.add(lstData.get(start));
        }
    }

    @Override
    public int getCount() {
        return bigBeanList.size();
    }

    @Override
    public Object getItem(int position) {

        return bigBeanList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item_info viewHolder = null;
        final int pos = position;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_gridview_talk_emoji_big, null);

            viewHolder = new Item_info(convertView);

        } else {
            // A recycled view already carries its Item_info as its tag, which the Item_info
            // constructor set.
            viewHolder = (Item_info) convertView.getTag();
        }
        final EmojiBigBean bigBean = bigBeanList.get(pos);
        if (bigBean != null) {

            // A failed decode is only printed, and the recycled view keeps whatever image it
            // showed before.
            try {

                int drawableID = bigBean.getDrawableID();
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableID);

                viewHolder.img.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return convertView;
    }

    class Item_info {

        ImageView img;

        Item_info(View item) {
            img = (ImageView) item.findViewById(R.id.img);

            item.setTag(this);
        }
    }

}
