/*
 * Binds a list of comments to rows that show the author's avatar, name, time, emoji-rendered text
 * and a grid of images, all loaded from the API host. Long-pressing one of your own comments opens
 * a confirm dialog whose confirm button calls method_delete_loveContents, which records the row in
 * the shared position field and posts a delete request. delete_HttpResponseHandler captures the
 * comment at that position when it is created and, on success, removes it from lstData, clears
 * position and refreshes the list. Item_info caches each row's views in the row's tag, so recycled
 * rows skip the lookups.
 */
package com.beltevan.qingyu.qyb;

import android.app.Activity;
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
import com.beltevan.qingyu.definewidget.FixGridLayout;
import com.beltevan.qingyu.definewidget.dialog.ProgressDialogFragment;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.talk.EmojiUtil;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.DialogUtil;
import com.beltevan.qingyu.tools.HelperUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class QYBCommentsListViewAdapter extends BaseAdapter {
    /**
     * The adapter reads and removes items in this list directly; callers that change it must call
     * notifyDataSetChanged.
     */
    public ArrayList<Comment> lstData;
    private LayoutInflater layoutInflater;
    private MainApplication mainApplication = MainApplication.getInstance();
    /**
     * The default head drawable is the placeholder while loading, for an empty URI and on failure,
     * for avatars and comment images alike; images are cached in memory and on disk.
     */
    private DisplayImageOptions options;
    private Activity activity;
    /**
     * Row awaiting deletion: set by method_delete_loveContents and cleared after a successful
     * delete. null means no delete is pending.
     */
    private Integer position;

    public QYBCommentsListViewAdapter(Activity activity, ArrayList<Comment> lstData) {
        this.lstData = lstData;
        this.activity = activity;
        this.layoutInflater = LayoutInflater.from(activity);
        options = new DisplayImageOptions.Builder().showImageOnLoading(
                R.drawable.head_default)
                .showImageForEmptyUri(R.drawable.head_default)
                .showImageOnFail(R.drawable.head_default).resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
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
        // The row index doubles as the id, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Item_info item_info;
        // A recycled row brings its Item_info from the tag; a new row is inflated and tagged once.
        if (convertView != null) {
            item_info = (Item_info) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.item_listview_qyb_comment, null);
            item_info = new Item_info(convertView);
            convertView.setTag(item_info);
        }
        // The listener is replaced on every bind because it captures position, which differs when
        // a row view is reused.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Deletion is offered only on comments whose uid matches the signed-in user's.
                if (lstData.size() > 0 && lstData.get(position).getUid() == mainApplication.getUserInfo().getUid()) {
                    // 显示是否删除对话框
                    String msg = String.format(activity.getString(R.string.are_you_sure_to_delete_order), lstData.get(position).getContents());
                    DialogUtil dialogUtil = new DialogUtil(activity);
                    dialogUtil.commonDialog2(2, activity.getString(R.string.prompt), activity.getString(R.string.cancel), activity.getString(R.string.sure), null, msg, new DialogUtil.DialogCallBack() {
                        @Override
                        public void resulthandlerI(int button) {
                            switch (button) {
                                case 2:
                                    // Button value 2 from the dialog starts the delete for this
                                    // row; any other button does nothing.
                                    method_delete_loveContents(position, false, false);
                                    break;
                            }
                        }
                    });
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // 获取项目
        Comment comment = lstData.get(position);

        // The bottom divider is hidden on the last row only; with 3 comments, position 2 hides it
        // and positions 0 and 1 show it.
        if (lstData.size() - 1 == position) {
            item_info.v_bottom.setVisibility(View.GONE);
        } else {
            item_info.v_bottom.setVisibility(View.VISIBLE);
        }
        if (comment != null) {
            // The avatar URL is the API host prefix plus the comment's head path, loaded with the
            // current network type from settings.
            BitmapUtil.displayNetImage("http://api.example/" + comment.getHead(),
                    options,
                    item_info.img_icon,
                    mainApplication.setings.getNetType(),
                    true,
                    null);
            // A null name, time or content shows as an empty string.
            item_info.tv_name.setText(StringUtil.nullToEmpty(comment.getCurrname()));
            item_info.tv_time.setText(StringUtil.nullToEmpty(comment.getTime_show()));
            // EmojiUtil converts the content using the fixed alternation of slash-prefixed emoji
            // tokens given as the third argument.
            item_info.tv_content.setText(EmojiUtil.getExpressionString(activity, StringUtil.nullToEmpty(comment.getContents()), "/\u5927\u7b11|/\u5c0f\u7b11|/\u7b11|/\u5f00\u5fc3|/\u7728\u773c|/\u82b1\u75f4|/\u98de\u543b|/\u4eb2\u4eb2|/\u5446|/\u55ef|/\u563f\u563f|/\u8c03\u76ae|/\u5927\u8c03\u76ae|/\u4e0d\u5f00\u5fc3|/\u5f97\u610f|/\u5927\u6c57|/\u82e6\u607c|/\u5931\u843d|/\u7126\u6025|/\u5c0f\u6c57|/\u5927\u51b7|/\u51b7|/\u76b1\u7709|/\u9f3b\u6d95|/\u5927\u54ed|/\u5c0f\u54ed|/\u56f0|/\u5413|/\u5e73\u5e38|/\u9163\u7761|/\u53e3\u7f69|/\u68d2|/\u4e0d\u68d2|/OK|/\u6253\u4f60|/\u8036|/\u55e8|/\u9f13\u638c|/\u592a\u9633|/\u96e8|/\u4e91|/\u96ea\u4eba|/\u6708\u4eae|/\u95ea\u7535|/\u9ec4\u5fc3|/\u5916\u661f\u4eba|/\u84dd\u5fc3|/\u7eff\u5fc3|/\u7ea2\u5fc3|/\u5fc3\u788e"));
            // 删除所有图片
            item_info.photos.removeAllViews();
            // 添加图片
            int j=0;
            // The grid is cleared first because a recycled view still holds the previous comment's
            // images; then one image view is added per Img in list order, with j counting from 0
            // as each view's id.
            if (comment.getImgs() != null && comment.getImgs().size() > 0) {
                for (Img img : comment.getImgs()) {
                    ImageView imageView = HelperUtil.createImageview(activity);
                    imageView.setTag(comment.getImgs());
                    imageView.setId(j);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    // The image name is preferred over its URL, both under the same API host; with
                    // neither set the image view is still added but nothing is loaded into it.
                    if(img.getName()!=null && !img.getName().equals("")){
                        BitmapUtil.displayNetImage("http://api.example/"+img.getName(),
                                options,
                                imageView,
                                mainApplication.setings.getNetType(),
                                true,
                                null);
                    }else if(img.getUrl()!=null && !img.getUrl().equals("")){
                        BitmapUtil.displayNetImage("http://api.example/"+img.getUrl(),
                                options,
                                imageView,
                                mainApplication.setings.getNetType(),
                                true,
                                null);
                    }
                    item_info.photos.addView(imageView);
                    j++;
                }
            }
        }
        return convertView;
    }

    /**
     * 删除评论
     */
    private void method_delete_loveContents(Integer position, boolean ifTopAdd, boolean ifBottomAdd) {
        // Stored before the request because delete_HttpResponseHandler reads this field when it is
        // created, to pick the comment to remove.
        this.position = position;
        RequestParams params = new RequestParams();
        params.put("ucode", mainApplication.getUserInfo().getUcode(activity));
        // The server identifies the comment by contentsid, not by its list position.
        params.put("contentsid", lstData.get(position).getContentsid());
        ArrayList<APIUtil.ParamInfo> lstParamInfo = new ArrayList<>();
        // ifTopAdd and ifBottomAdd go along as request info; the only caller, the long-press
        // dialog, passes false for both.
        APIUtil.ParamInfo paramInfo = new APIUtil.ParamInfo("ifTopAdd", ifTopAdd);
        lstParamInfo.add(paramInfo);
        paramInfo = new APIUtil.ParamInfo("ifBottomAdd", ifBottomAdd);
        lstParamInfo.add(paramInfo);
        paramInfo = new APIUtil.ParamInfo("progressDialogFragment", new ProgressDialogFragment(activity));
        lstParamInfo.add(paramInfo);
        APIUtil.request(this, 2, "api/love/delete_contents", params, delete_HttpResponseHandler.class, lstParamInfo);
    }

    private class Item_info {
        private ImageView img_icon;
        private TextView tv_titel;
        private TextView tv_name;
        private TextView tv_time;
        private TextView tv_jl;
        private TextView tv_comment_num;
        private TextView tv_content;
        private FixGridLayout photos;
        private View v_bottom;
        /**
         * Looks up every row view once per inflated row; the photo grid cells are fixed at 75 dp
         * square, converted to pixels for this activity's display.
         */
        private Item_info(View convertView) {
            photos = (FixGridLayout) convertView.findViewById(R.id.fixgrid_photos);
            //设置图片显示的尺寸
            photos.setmCellHeight(SystemUtil.dip2px(activity, 75));
            photos.setmCellWidth(SystemUtil.dip2px(activity, 75));

            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            tv_titel = (TextView) convertView.findViewById(R.id.tv_titel);
            tv_comment_num = (TextView) convertView.findViewById(R.id.tv_comment_num);
            tv_jl = (TextView) convertView.findViewById(R.id.tv_jl);

            img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            v_bottom = convertView.findViewById(R.id.v_bottom);
        }
    }

    /**
     * 删除评论结果处理器
     */
    public class delete_HttpResponseHandler extends BaseAsyncHttpResponseHandler {

        private ProgressDialogFragment progressDialogFragment;
        private Comment comment;

        public delete_HttpResponseHandler() {
            init();
        }

        private void init() {
            // The comment is fixed when the handler is created, so later changes to position do
            // not change which comment is removed.
            comment = position != null ? lstData.get(position) : null;
            setProgressDialogFragment(progressDialogFragment);
            setCallback(new Callback() {
                @Override
                public boolean onCallbackSuccess(String data) {
                    mainApplication.logUtil.e("data:" + data);
                    Message msg = new Message();
                    // Removes by object equality the comment captured when this request was
                    // made. A null comment skips the removal, but the list is still refreshed.
                    if (comment != null)
                        lstData.remove(comment);
                    // Clearing both afterwards leaves no delete pending, so a handler created
                    // later without a new method_delete_loveContents call captures nothing.
                    comment = null;
                    position = null;
                    // Refreshing makes getView rebind the rows, so positions and the last-row
                    // divider match the shorter list.
                    notifyDataSetChanged();
                    return false;
                }
            });
        }
    }
}
