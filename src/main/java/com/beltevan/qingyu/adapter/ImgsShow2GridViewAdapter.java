/*
 * Fills a GridView with square image cells from lstData. It can add one trailing "add" cell that
 * opens SelectPicPopupWindow for a result, and a delete badge on each cell. getCount sizes the
 * grid from lstData, isAdd and maxItems. getView chooses, per position, between the add cell, an
 * in-memory Bitmap, and an asynchronous ImageLoader load whose listener checks the view's tag
 * before applying the result. Deletion asks DeleteImgInterface first; lstData is the caller's own
 * list, so the caller calls notifyDataSetChanged after changing it.
 */
package com.beltevan.qingyu.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.LoadLocalImageUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.beltevan.qingyu.tools.viewtools.SelectPicPopupWindow;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ImgsShow2GridViewAdapter extends BaseAdapter {

    /**
     * When not -1, sent to the picker as the "type" extra; at -1 the extra is left out.
     */
    public int type = -1;
    /**
     * Upper bound on the number of cells, add cell included; -1 means no limit.
     */
    public int maxItems = -1;

    private MainApplication mainApplication = MainApplication.getInstance();
    private boolean isdelete;
    private boolean isAdd;
    private LayoutInflater layoutInflater;
    private Activity activity;
    /**
     * Holds the caller's list itself, not a copy; getView indexes it directly on every bind.
     */
    public ArrayList<Img> lstData;
    private DisplayImageOptions options;
    private DeleteImgInterface deleteImgInterface;


    public ImgsShow2GridViewAdapter(Activity activity, ArrayList<Img> lstData, boolean isAdd, boolean isdelete,
                                    DeleteImgInterface deleteImgInterface) {
        this.activity = activity;
        this.lstData = lstData;
        this.isAdd = isAdd;
        this.isdelete = isdelete;
        this.deleteImgInterface = deleteImgInterface;
        layoutInflater = LayoutInflater.from(activity);

        // Only passed to the full-size viewer opened by a click after a load; the grid's own
        // displayImage call uses no options.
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
        // Reserves one extra slot for the add cell when isAdd, then clamps to maxItems. Example: 3
        // images, isAdd, maxItems 9 gives 4 cells; 9 images gives min(10, 9) = 9, so the add cell
        // drops out once the list is full.
        int count;
        if (isAdd) {
            count = lstData.size() + 1;
        } else {
            count = lstData.size();
        }
        if (maxItems != -1) {
            count = Math.min(count, maxItems);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // The add-cell slot (position == size) yields null instead of throwing.
        return position < lstData.size() ? lstData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The add-cell slot keeps its position as id; anything past it gets -1.
        return position <= lstData.size() ? position : -1;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        mainApplication.logUtil.d("getView");
        Item_info item_info;
        // The add cell always gets a freshly inflated view instead of reusing convertView, using
        // the same test as the add-cell branch below. Item_info's constructor stores itself as the
        // view's tag, and that tag is what the else branch reads back.
        if (convertView == null || position == lstData.size() && isAdd && (maxItems == -1 || position < maxItems)) {
            convertView = layoutInflater.inflate(R.layout.item_img_ct_browse2_delete, null);
            item_info = new Item_info(convertView);
        } else {
            item_info = (Item_info) convertView.getTag();
        }

        // Relies on the parent being a GridView; the cast throws otherwise.
        GridView gridView = (GridView) parent;
        RelativeLayout.LayoutParams LayoutParams1 = (RelativeLayout.LayoutParams) item_info.imageView.getLayoutParams();
        AbsListView.LayoutParams LayoutParams_convertView = (AbsListView.LayoutParams) convertView.getLayoutParams();
        if (LayoutParams_convertView == null) {
            LayoutParams_convertView = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // GridView.getNumColumns and getHorizontalSpacing need API 16, so older versions fall back
        // to ViewUtil. Example: width 720, 3 columns and spacing 10 give a height of 720 / 3 - 10
        // = 230 px, with integer division.
        if (SystemUtil.getAndroidSDKVersion() >= 16) {
            LayoutParams1.height = gridView.getWidth() / gridView.getNumColumns() - gridView.getHorizontalSpacing();
            LayoutParams_convertView.height = gridView.getWidth() / gridView.getNumColumns() - gridView.getHorizontalSpacing();
            item_info.imageView.setLayoutParams(LayoutParams1);
            convertView.setLayoutParams(LayoutParams_convertView);
        } else {
            // Hands the sizing to ViewUtil.setViewHigh with a ratio of 1.0 for both the cell and
            // its image.
            ViewUtil.setViewHigh(convertView, 1.0F);
            ViewUtil.setViewHigh(item_info.imageView, 1.0F);
        }

        // A new listener is set on every bind so it captures the current position. If the callback
        // returns true, it has handled the deletion and the list is left untouched. If the
        // callback is null or returns false, the item is removed here and the grid is refreshed.
        if (isdelete) {
            item_info.img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (deleteImgInterface == null || !deleteImgInterface.onDeleteImg(position)) {
                        lstData.remove(position);
                        notifyDataSetChanged();
                    }
                }
            });
            item_info.img_delete.setVisibility(View.VISIBLE);
        } else {
            item_info.img_delete.setVisibility(View.GONE);
        }

        mainApplication.logUtil.d("position:" + position);
        mainApplication.logUtil.d("item_info.imageView.getId():" + item_info.imageView.getId());
        mainApplication.logUtil.d("item_info.imageView.getTag():" + item_info.imageView.getTag());
        // This is the add cell: the slot right after the last image, shown only while maxItems
        // still leaves room. Its delete badge is hidden even in delete mode.
        if (position == lstData.size() && isAdd && (maxItems == -1 || position < maxItems)) {
            item_info.imageView.setImageResource(R.drawable.addimg2);
            item_info.imageView.setOnClickListener(new OnClickListener_addImg());
            item_info.img_delete.setVisibility(View.GONE);
        } else {
            // A null entry is skipped, so the cell keeps whatever image and listener the reused
            // view already had.
            Img img = lstData.get(position);
            if (img != null) {
                Bitmap bitmap = lstData.get(position).getBitmap();
                mainApplication.logUtil.d("bitmap:" + bitmap);
                mainApplication.logUtil.d("img.getPath_sd():" + img.getPath_sd());
                if (bitmap == null) {
                    String url = !TextUtils.isEmpty(img.getPhoto()) ? img.getPhoto()
                            : !TextUtils.isEmpty(img.getName()) ? img.getName()
                            : !TextUtils.isEmpty(img.getUrl()) ? img.getUrl()
                            : !TextUtils.isEmpty(img.getPath_sd()) ? "file://" + img.getPath_sd() : "";
                    url = LoadLocalImageUtil.getImageUrl(url);
                    mainApplication.logUtil.d("imageUrl:" + url);
                    // The tag records which url this view is now bound to, and the listener
                    // compares it on completion. The click action is cleared until a load
                    // succeeds.
                    item_info.imageView.setTag(url);
                    item_info.imageView.setOnClickListener(null);
                    ImageLoader.getInstance().displayImage(url, item_info.imageView, new ImageLoadingListener_ClickShowImg(item_info.imageView, position, url));
                } else {
                    // A bitmap already in memory wins. Any pending load on this view is cancelled,
                    // and the tag is cleared so that a late completion fails the tag check and
                    // cannot overwrite the image.
                    ImageLoader.getInstance().cancelDisplayTask(item_info.imageView);
                    item_info.imageView.setTag(null);
                    item_info.imageView.setImageBitmap(bitmap);
                    item_info.imageView.setOnClickListener(new BitmapUtil.OnClickListener_showImg(bitmap));
                }
            }
        }
        return convertView;
    }

    /**
     * Launches the picker with a new file name of the form img_<current millis>.jpg. In developer
     * mode it first calls StrictMode.incrementExpectedActivityCount through reflection; any
     * exception is printed and the launch still goes ahead.
     */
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

            // The picker's result returns to the activity's onActivityResult under request code
            // 10.
            activity.startActivityForResult(intent, 10);
        }
    }

    /**
     * View holder; its constructor tags the row view with itself, which getView relies on when it
     * reuses convertView.
     */
    private class Item_info {
        ImageView imageView;
        ImageView img_delete;

        private Item_info(View convertView) {
            img_delete = (ImageView) convertView.findViewById(R.id.img_delete);
            imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(this);
        }

    }

    /**
     * Callback for one load, bound to one image view, position and url. The start callback shows
     * default_image. failed_rid and cancelled_rid stay 0 unless set, and at 0 those callbacks
     * leave the image as it is.
     */
    public class ImageLoadingListener_ClickShowImg implements ImageLoadingListener {

        ImageView imageView;
        int cancelled_rid = 0, failed_rid = 0, started_rid;
        private int position;
        private String url;

        public ImageLoadingListener_ClickShowImg(ImageView imageView, int position, String url) {
            this.imageView = imageView;
            this.started_rid = R.drawable.default_image;
            this.position = position;
            this.url = url;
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
            // A failed load leaves the cell with no click action.
            imageView.setOnClickListener(null);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            mainApplication.logUtil.d("position:" + position);
            mainApplication.logUtil.d("url:" + url);
            mainApplication.logUtil.d("view.getId():" + view.getId());
            mainApplication.logUtil.d("view.getTag():" + view.getTag());
            mainApplication.logUtil.d("imageView.getId():" + imageView.getId());
            mainApplication.logUtil.d("imageView.getTag():" + imageView.getTag());

            // Applies the result only while the view's tag still equals this listener's url,
            // meaning the view was not rebound to another url or to an in-memory bitmap meanwhile.
            // A click then opens the full image with options.
            if (imageView != null && loadedImage != null && url != null && imageView.getTag() != null && url.equals(imageView.getTag().toString())) {   //解决重复加载问题
                imageView.setOnClickListener(new BitmapUtil.OnClickListener_showImg2(imageUri, options));   //设置点击事件，点击打开图片
                imageView.setImageBitmap(loadedImage);
                if (lstData.size() > position) {
                }
            }
            // Compares against the list size now, so this only fires if the list has shrunk to
            // this position since the load began. Example: a load for position 2 finishes after
            // one of three items was deleted; size is now 2, so the cell becomes the add cell.
            if (position == lstData.size() && isAdd && (maxItems == -1 || position < maxItems)) { //加载成功之后还要添加一个新的加号
                imageView.setImageResource(R.drawable.addimg2);
                imageView.setOnClickListener(new OnClickListener_addImg());
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (cancelled_rid != 0) {
                imageView.setImageResource(cancelled_rid);
            }
        }
    }

    /**
     * Returning true takes over the deletion and the adapter leaves lstData unchanged; returning
     * false lets the adapter remove the item and refresh.
     */
    public static interface DeleteImgInterface {
        public boolean onDeleteImg(int position);
    }
}
