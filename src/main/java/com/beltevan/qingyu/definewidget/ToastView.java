/*
 * Shows toasts with a custom layout that copy the position and background of the platform's
 * default toast. The constructor builds a throwaway standard toast only to read its vertical
 * offset and background. Each initToast call inflates R.layout.toast, sets the message text and
 * shows it at the bottom with that offset.
 */
package com.beltevan.qingyu.definewidget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltevan.qingyu.R;

public class ToastView {

    private Context context;
    private int y;
    private Drawable drawable;
    private LayoutInflater inflater;

    @SuppressWarnings("deprecation")
    public ToastView(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Never shown; created only to read the default toast's settings.
        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        LinearLayout toastview = (LinearLayout) toast.getView();
        this.y = toast.getYOffset();
        this.drawable = toastview.getBackground();
    }

    /**
     * 显示toast
     *
     * @param message 显示内容
     * @param time    显示时间
     */
    public void initToast(String message, int time) {
        View toastRoot = inflater.inflate(R.layout.toast, null);
        TextView messView = (TextView) toastRoot.findViewById(R.id.message);
        messView.setText(message);
        Toast toastStart = new Toast(context);
        toastStart.setGravity(Gravity.BOTTOM, 0, y);
        // Expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toastStart.setDuration(time);
        toastStart.setView(toastRoot);
        // The same drawable instance is reused by every toast this object shows.
        toastRoot.setBackgroundDrawable(drawable);
        toastStart.show();
    }

    /**
     * 显示toast
     *
     * @param id   显示内容资源id
     * @param time 显示时间,值：Toast.LENGTH_SHORT，Toast.LENGTH_LONG
     */
    public void initToast(int id, int time) {
        View toastRoot = inflater.inflate(R.layout.toast, null);
        TextView messView = (TextView) toastRoot.findViewById(R.id.message);
        // The text is looked up from the string resource id.
        messView.setText(id);
        Toast toastStart = new Toast(context);
        toastStart.setGravity(Gravity.BOTTOM, 0, y);
        toastStart.setDuration(time);
        toastStart.setView(toastRoot);
        toastRoot.setBackgroundDrawable(drawable);
        toastStart.show();
    }
}
