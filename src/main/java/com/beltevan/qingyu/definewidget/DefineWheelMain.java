/*
 * Builds a row of scrolling wheels inside a given LinearLayout, one wheel for each inner list of
 * strings, and reads back their current selections. Construction stores the layout and data, reads
 * the screen height, and then builds the wheels, so the text size follows the device. getTime
 * joins each wheel's current item with commas, in the same order as the lists.
 */
package com.beltevan.qingyu.definewidget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.beltevan.qingyu.definewidget.datapicker_other.ArrayWheelAdapter;
import com.beltevan.qingyu.definewidget.datapicker_other.ScreenInfo;
import com.beltevan.qingyu.definewidget.datapicker_other.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮类，自定义显示数据、获取当期所选数据
 */
public class DefineWheelMain {
    private Activity context;
    /**
     * Kept in the same order as showdata; getTime reads the wheels in this order.
     */
    private List<WheelView> wvs = new ArrayList<>();
    private List<List<String>> showdata = new ArrayList<List<String>>();
    private LinearLayout view;
    public int screenheight;

    public DefineWheelMain(Activity context, LinearLayout view, List<List<String>> showdata) {
        this.view = view;
        this.showdata = showdata;
        this.context = context;
        setView(view);
        ScreenInfo screenInfo = new ScreenInfo(context);
        // Must be set before initPicker, which sizes the text from it.
        screenheight = screenInfo.getHeight();
        initPicker(0);
    }

    public DefineWheelMain(Activity context, LinearLayout view, List<List<String>> showdata, int position) {
        this.view = view;
        this.showdata = showdata;
        this.context = context;
        setView(view);
        ScreenInfo screenInfo = new ScreenInfo(context);
        screenheight = screenInfo.getHeight();
        initPicker(position);
    }

    public View getView() {
        return view;
    }

    public void setView(LinearLayout view) {
        this.view = view;
    }

    /**
     * Each call appends new wheels to both the layout and wvs without removing earlier ones, so a
     * second call doubles the row.
     */
    public void initPicker(int position) {
        LinearLayout.LayoutParams layoutParams = null;

        // Integer division runs first: a height of 1920 gives 1920 / 100 = 19, times 4 = 76; any
        // height under 100 gives 0.
        int size = this.screenheight / 100 * 4;

        int count = 0;
        for (List<String> aShowdata : showdata) {
            WheelView wView = new WheelView(context);
            // Zero width with weight 1 splits the row width equally among all wheels.
            layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.gravity = Gravity.CENTER;
            // Leaves a 1-pixel gap between neighbours and none before the first wheel.
            if (count > 0) {
                layoutParams.leftMargin = 1;
            }
            wView.setLayoutParams(layoutParams);
            String[] strings = aShowdata.toArray(new String[aShowdata.size()]);
            ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
                    strings, 8);
            wView.setAdapter(adapter);
            wView.TEXT_SIZE = size;
            // The same position is applied to every wheel, whatever the length of its list.
            wView.setCurrentItem(position);
            view.addView(wView);
            wvs.add(wView);
            count++;
        }
    }

    /**
     * The separator goes after every wheel but the last, so three wheels give the form a,b,c, and
     * no wheels give an empty string.
     */
    public String getTime() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < wvs.size(); i++) {
            WheelView wheelView = wvs.get(i);
            if (i == wvs.size() - 1) {
                sb.append(wheelView.getCurrentItem());
            } else {
                sb.append(wheelView.getCurrentItem()).append(",");
            }
        }
        return sb.toString();
    }
}
