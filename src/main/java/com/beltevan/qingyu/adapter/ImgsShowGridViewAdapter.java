/*
 * Shows lstData as a grid of images, plus one trailing add cell when isAdd; the add cell opens
 * SelectPicPopupWindow for a result under request code 10. getView chooses, per position, between
 * the add cell, an in-memory Bitmap and an ImageLoader load. The view's tag holds the url last
 * requested for it, so rebinding the same url starts no second load. Once a load completes, its
 * listener makes the image clickable to open it full size.
 */
package com.beltevan.qingyu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ImgsShowGridViewAdapter extends BaseAdapter {

    /**
     * When not -1, sent to the picker as the "type" extra.
     */
    public int type = -1;

    private MainApplication mainApplication = MainApplication.getInstance();
    private boolean isAdd;
    private LayoutInflater layoutInflater;
    private Activity activity;
    public ArrayList<Img> lstData;
    private DisplayImageOptions options;


    public ImgsShowGridViewAdapter(Activity activity, ArrayList<Img> lstData, boolean isAdd) {
        this.activity = activity;
        this.lstData = lstData;
        this.isAdd = isAdd;
        layoutInflater = LayoutInflater.from(activity);

        // These options are used only by the full-size viewer opened on click, not by the grid's
        // own loads.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_default) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.head_default)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.head_default)       // 设置图片加载/解码过程中错误时候显示的图片
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565) //RGB_565占用内存少，默认的是ARGB_8888
                .cacheOnDisk(true)    //启用磁盘缓存
                .build();                                   // 构建完成

    }

    @Override
    public int getCount() {
        // Example: 4 images with isAdd give 5 cells, the last being the add cell.
        return (isAdd) ? lstData.size() + 1 : lstData.size();
    }

    @Override
    public Object getItem(int position) {
        return position < lstData.size() ? lstData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The add-cell slot keeps its position as id; beyond it -1.
        return position <= lstData.size() ? position : -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        mainApplication.logUtil.d("getView");
        Item_info item_info;
        // The slot at lstData.size() always gets a newly inflated view. Other positions reuse
        // convertView together with the Item_info stored in its tag.
        if (convertView == null || position == lstData.size()) {
            convertView = layoutInflater.inflate(R.layout.item_img_ct_browse, null);
            item_info = new Item_info();
            item_info.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(item_info);
        } else {
            item_info = (Item_info) convertView.getTag();
        }

        // Sizing is delegated to ViewUtil.setViewHigh with a ratio of 1 for both the cell and its
        // image.
        ViewUtil.setViewHigh(convertView, (float) 1);
        ViewUtil.setViewHigh(item_info.imageView, (float) 1);
        // Only reachable when isAdd, because without it getCount stops at the last image.
        if (position == lstData.size()) {
            item_info.imageView.setImageResource(R.drawable.addimg2);
            item_info.imageView.setOnClickListener(new OnClickListener_addImg());
        } else {
            Img img = lstData.get(position);
            if (img != null) {
                // A null entry is skipped, leaving the reused view's image and listener as they
                // were.
                Bitmap bitmap = lstData.get(position).getBitmap();
                mainApplication.logUtil.e("bitmap:" + bitmap);
                mainApplication.logUtil.e("img.getPath_sd():" + img.getPath_sd());
                if (bitmap == null) {
                    String url = !TextUtils.isEmpty(img.getPhoto()) ? img.getPhoto()
                            : !TextUtils.isEmpty(img.getName()) ? img.getName()
                            : !TextUtils.isEmpty(img.getUrl()) ? img.getUrl()
                            : !TextUtils.isEmpty(img.getPath_sd()) ? "file://" + img.getPath_sd() : "";
                    url = LoadLocalImageUtil.getImageUrl(url);
                    mainApplication.logUtil.e("imageUrl:" + url);
                    // A load starts only when the tag differs from the url, so rebinding the same
                    // url keeps the current image and click action. The tag is set after
                    // displayImage so the next bind can compare against it.
                    if (item_info.imageView.getTag() == null || !item_info.imageView.getTag().equals(url)) {   //解决重复加载问题
                        item_info.imageView.setOnClickListener(null);
                        ImageLoader.getInstance().displayImage(url, item_info.imageView, new ImageLoadingListener_ClickShowImg(item_info.imageView, position));
                        item_info.imageView.setTag(url);
                    }
                } else {
                    // An in-memory bitmap cancels any pending load and clears the tag, so moving
                    // back to a url later starts a fresh load.
                    ImageLoader.getInstance().cancelDisplayTask(item_info.imageView);
                    item_info.imageView.setTag(null);
                    item_info.imageView.setImageBitmap(bitmap);
                    item_info.imageView.setOnClickListener(new BitmapUtil.OnClickListener_showImg(bitmap));
                }
            }
        }
        return convertView;
    }

    private class OnClickListener_addImg implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (MainApplication.Config.DEVELOPER_MODE) {
                try {
                    Method m = StrictMode.class.getMethod("incrementExpectedActivityCount", new Class[]{Class.class});
                    m.invoke(null, new Object[]{SelectPicPopupWindow.class});   //增加StrictMode预期的activity数目
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
            }

            Intent intent = new Intent(activity, SelectPicPopupWindow.class);
            String filename_last = "img_" + System.currentTimeMillis() + ".jpg";
            intent.putExtra("filename", filename_last);
            if (type != -1) {
                intent.putExtra("type", type);
            }

            activity.startActivityForResult(intent, 10);
        }
    }

    private class Item_info {
        ImageView imageView;
    }

    /**
     * The listener sets no image on completion, because ImageLoader has already shown the bitmap
     * in the view. It only adds the click that opens the image and a long-click handler.
     * failed_rid and cancelled_rid stay 0 unless set, so those callbacks change nothing by
     * default.
     */
    public class ImageLoadingListener_ClickShowImg implements ImageLoadingListener {

        ImageView imageView;
        int cancelled_rid = 0, failed_rid = 0, started_rid;
        private int position;

        public ImageLoadingListener_ClickShowImg(ImageView imageView, int position) {
            this.imageView = imageView;
            this.started_rid = R.drawable.default_image;
            this.position = position;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            if (started_rid != 0) {
                imageView.setImageResource(started_rid);
            }
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            if (failed_rid != 0) {
                imageView.setImageResource(failed_rid);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            // Needs a non-empty uri and a bitmap. Returning true from onLongClick marks the long
            // press as handled, so it does not also count as a click.
            if (imageView != null && !TextUtils.isEmpty(imageUri) && loadedImage != null) {
                imageView.setOnClickListener(new BitmapUtil.OnClickListener_showImg2(imageUri, options));   //设置点击事件，点击打开图片
                imageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        mainApplication.logUtil.d("onLongClick");
                        return true;
                    }
                });
            }

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (cancelled_rid != 0) {
                imageView.setImageResource(cancelled_rid);
            }
        }
    }

    public class LstDataKeys {
        public final static String ID = "id";
        public final static String URL = "url";
        public final static String BITMAP = "bitmap";
    }
}
