/*
 * Lists large emoji packs with an icon, a name, a free or VIP label and a download button, and
 * runs a timed download for the tapped pack. A tap opens a horizontal ProgressDialog and starts a
 * thread running ProgressDialogRunnable, which posts progress to ProgressDialog_Handler every 500
 * ms. When the run completes, the runnable marks the pack as downloaded and saves it, and the
 * handler joins the thread, dismisses the dialog and refreshes the list. The progressDialog,
 * thread and progressDialogRunnable fields hold the single current download and are shared by the
 * click listener, the dialog callbacks, the worker and the handler.
 */
package com.beltevan.qingyu.talk.emojibig;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.beltevan.qingyu.definewidget.activity.BaseFinalActivity;
import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class EmojiBigInStopListViewAdapter extends BaseAdapter {

    private MainApplication mainApplication = MainApplication.getInstance();

    private BaseFinalActivity baseActivity;
    public ArrayList<EmojiBigInstopBean> lstData;
    private LayoutInflater layoutInflater;
    /**
     * The loading, empty-URI and failure cases all show the default head image, and
     * resetViewBeforeLoading clears a recycled view before its new image arrives.
     */
    private DisplayImageOptions options;//加载图片

    private ProgressDialog progressDialog;  //进度条
    private Thread thread;  //线程
    private ProgressDialog_Handler handler;  //进度条处理类
    private ProgressDialogRunnable progressDialogRunnable;   //进度条Runnable


    public EmojiBigInStopListViewAdapter(BaseFinalActivity baseActivity, ArrayList<EmojiBigInstopBean> lstData) {
        this.lstData = lstData;
        this.baseActivity = baseActivity;
        layoutInflater = LayoutInflater.from(baseActivity);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.head_default) // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.head_default) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.head_default) // 设置图片加载或解码过程中发生错误显示的图片
                .resetViewBeforeLoading(true) // 设置图片在下载前是否重置，复位
                .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(true) // 设置下载的图片是否缓存在SD卡中
                .build();

        // The no-argument Handler constructor binds to the looper of the thread that builds it, so
        // the adapter must be built on the UI thread for handleMessage to touch the dialog and the
        // list.
        handler = new ProgressDialog_Handler();
    }

    public int getCount() {
        return lstData.size();
    }

    public Object getItem(int position) {
        return lstData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * 每行的样式封装
     */
    private class Item_info {

        ImageView img_icon;
        TextView tv_name;
        TextView tv_type;
        TextView tv_download;

        Item_info(View view) {
            img_icon = (ImageView) view.findViewById(R.id.img_icon);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
            tv_type = (TextView) view.findViewById(R.id.tv_type);
            tv_download = (TextView) view.findViewById(R.id.tv_download);
            // Storing the holder as the tag lets getView skip the findViewById lookups when a row
            // view is recycled.
            view.setTag(this);
        }

    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        Item_info item_info;
        if (convertView != null) {
            item_info = (Item_info) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.item_listview_emojibig_instop, null);
            item_info = new Item_info(convertView);
        }


        final EmojiBigInstopBean emojiBigInstopBean = lstData.get(position);
        if (emojiBigInstopBean != null) {


            // Only a non-empty icon name is loaded from the network. Otherwise any pending load
            // for this recycled ImageView is cancelled first, so a late result from an earlier row
            // cannot replace the default image.
            if (emojiBigInstopBean.getIcon() != null && !emojiBigInstopBean.getIcon().equals("")) {

                BitmapUtil.displayNetImage("http://emoji-server.example/" + emojiBigInstopBean.getIcon(), options, item_info.img_icon, mainApplication.setings.getNetType(), false, null);

            } else {
                ImageLoader.getInstance().cancelDisplayTask(item_info.img_icon);
                item_info.img_icon.setImageResource(R.drawable.head_default);
            }

            item_info.tv_name.setText(StringUtil.nullToEmpty(emojiBigInstopBean.getName()));


            // Any isused value other than 0 is shown as downloaded, with no click action.
            if (emojiBigInstopBean.getIsused() == 0) {//未下载
                item_info.tv_download.setText(baseActivity.getString(R.string.app_download));
                item_info.tv_download.setBackgroundResource(R.drawable.bg_bt_download);
                item_info.tv_download.setTextColor(baseActivity.getResources().getColor(R.color.white));
                item_info.tv_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only one download runs at a time, because the dialog, thread and
                        // runnable are single fields that a second start would overwrite. The
                        // final position parameter makes the worker update the row that was
                        // tapped.
                        if (progressDialog == null || !progressDialog.isShowing()) {  //防止不断的点击按钮加载dialog
                            init_progressDialog(StringUtil.nullToEmpty(lstData.get(position).getName()));   //初始化progressDialog
                            progressDialogRunnable = new ProgressDialogRunnable(position);
                            thread = new Thread(progressDialogRunnable);  //开启一个新的线程
                            thread.start();
                        }
                    }
                });
            } else {
                item_info.tv_download.setText(baseActivity.getString(R.string.app_downloaded));
                item_info.tv_download.setBackgroundResource(R.drawable.bg_bt_addfriend);
                item_info.tv_download.setTextColor(baseActivity.getResources().getColor(R.color.light_dark));
                // The listener must be cleared because a recycled view may still carry the
                // download listener of an earlier row that was not yet downloaded.
                item_info.tv_download.setOnClickListener(null);
            }

            if (emojiBigInstopBean.getType() == 1) {//1为收费
                item_info.tv_type.setText(baseActivity.getString(R.string.vip));
            } else {
                item_info.tv_type.setText(baseActivity.getString(R.string.free));
            }


        }
        return convertView;
    }


    //初始化progressDialog
    public void init_progressDialog(String titel) {
        // Each call builds a new dialog and replaces the field. Both cancel paths read
        // progressDialogRunnable, which the click listener assigns right after this call returns,
        // before any user input is handled.
        String strWait = baseActivity.getResources().getString(R.string.app_await);
        String strCancel = baseActivity.getResources().getString(R.string.cancel);
        progressDialog = new ProgressDialog(baseActivity);
        // 设置ProgressDialog 进度条样式
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // 设置ProgressDialog 标题
        progressDialog.setTitle(baseActivity.getResources().getString(R.string.app_downloading) + titel);
        // 设置ProgressDialog 提示信息
        progressDialog.setMessage(strWait);
        // 设置ProgressDialog 标题图标
        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);

        // 设置ProgressDialog 进度条最大值
        progressDialog.setMax(100);

        // The worker only sees the flag at its next loop check, after up to 500 ms of sleep. It
        // then posts stop, so the handler dismisses the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,  //取消按钮click事件
                strCancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        progressDialogRunnable.isStop = true;  //停止当前的线程 根据这个值判断while循环是否继续进行
                    }
                });


        // 设置ProgressDialog 是否可以按退回按键取消
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                progressDialogRunnable.isStop = true;  //按退回键取消时同样停止当前的线程
            }
        });

        progressDialog.show();

        // Progress starts at 0, and the dialog can only be closed by the button or the back key,
        // both of which stop the worker.
        progressDialog.setProgress(0);
        progressDialog.setCanceledOnTouchOutside(false);


    }


    /**
     * Runs on the worker thread. progress and position are used only there, while isStop is
     * written from the UI thread.
     */
    private class ProgressDialogRunnable implements Runnable {
        int progress = 0;
        /**
         * volatile makes the UI thread's write visible to the worker's loop.
         */
        volatile boolean isStop = false;  //根据这个值判断while循环是否继续进行
        int position;

        ProgressDialogRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            // Progress starts at 0 and grows by 10 after each check. An uncancelled run therefore
            // makes 11 passes, about 5.5 seconds, and posts the values 10 through 110.
            while (!isStop && progress <= 100) {

                try {
                    // An interrupt is only printed; the loop goes on and still posts the next
                    // step.
                    Thread.sleep(500);//休眠500毫秒
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg = new Message();
                msg.what = ProgressDialog_Handler.run;
                progress += 10;
                msg.arg1 = progress;
                handler.sendMessage(msg);
            }
            // Getting here without isStop set means every step finished. The database write runs
            // on this worker thread, not the UI thread.
            if (!isStop) {  ///..下载结束  如果不是点击取消则执行
                //...下载完成后修改该表情包下状态为已下载
                EmojiBigInStopDaoImpl emojiBigInStopDao = new EmojiBigInStopDaoImpl(baseActivity);
                // The shared list item is changed in place, so the row shows as downloaded once
                // the handler calls notifyDataSetChanged.
                lstData.get(position).setIsused(1);  //1为已下载
                // insert upserts by id, so a pack already stored is updated instead of duplicated.
                emojiBigInStopDao.insert(lstData.get(position), false);

                Message msg = new Message();
                msg.what = ProgressDialog_Handler.end;
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = ProgressDialog_Handler.stop;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Runs on the looper it was built on and applies the worker's messages to the current
     * progressDialog field.
     */
    public class ProgressDialog_Handler extends Handler {
        public static final int run = 1;
        public static final int stop = 2;
        public static final int end = 3;

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case run:
                    progressDialog.setProgress(msg.arg1); //更新进度
                    break;
                case stop:
                    progressDialog.dismiss();   //结束对话框
                    break;
                case end:
                    try {
                        // The end message is the worker's last action, so join waits only for run
                        // to return.
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    progressDialog.dismiss();   //结束对话框
                    // Redraws the rows so the tapped pack now shows the downloaded button with no
                    // click listener.
                    notifyDataSetChanged();
                    break;
            }
        }
    }

}
