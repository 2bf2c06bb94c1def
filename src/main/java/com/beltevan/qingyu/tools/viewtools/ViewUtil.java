package com.beltevan.qingyu.tools.viewtools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.SystemUtil;

public class ViewUtil {
    private static String TAG = "ViewUtil";

    /**
     * The work waits for the next layout, when measured widths exist. Nothing is added if the
     * observer is no longer alive.
     */
    public static void setTextView_textNewline(TextView view, float offset) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            SetTextView_textNewline setTextView_textNewline = new SetTextView_textNewline(view, offset);
            vto.addOnGlobalLayoutListener(setTextView_textNewline);
        }
    }

    /**
     * Moves trailing characters onto a new line when the last line plus offset would be wider than
     * the view.
     */
    private static class SetTextView_textNewline implements OnGlobalLayoutListener {
        TextView tv;
        float offset;
        SetTextView_textNewline(TextView tv, float offset) {
            this.tv = tv;
            this.offset = offset;
        }
        @Override
        public void onGlobalLayout() {
            // Removed first so this runs once. Without that, the layout pass triggered by setText
            // below would call it again and add another break.
            tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            Log.d(TAG, "photograph_button.viewTreeObserver.onGlobalLayout. w:"
                    + tv.getMeasuredWidth() + ";h:" + tv.getMeasuredHeight());
            float viewW = tv.getMeasuredWidth();
            float textW = StringUtil.getTextViewWidth(tv);
            // This passes only when the text has width. With a zero-width view the remainder below
            // is NaN, so the overflow test fails and nothing is inserted.
            if(textW/viewW>0) {
                float textSize = (tv.getText().length());
                float textW_each = textW/textSize;
                // The remainder of the single-line text width by the view width approximates how
                // full the last wrapped line is, assuming every character has the average width.
                float lastlLineW = textW%viewW;
                if(offset+lastlLineW>viewW) {
                    float newlineW = offset+lastlLineW-viewW;
                    int newlineIndex = (int)(Math.ceil(newlineW/textW_each));//倒数的字位
                    String oldStrng = tv.getText().toString();
                    StringBuffer sb = new StringBuffer(oldStrng);
                    // When more characters overflow than the text holds, the whole text moves.
                    sb.insert(Math.max(0, oldStrng.length()-1-newlineIndex),"\r\n");
                    tv.setText(sb.toString());
                }
            }
        }
    }

    public static void setViewHigh_GridView(GridView gridview, float numColumns, float dataNum, int offset) {
        // Rows over columns: 10 items in 4 columns fill 3 rows, giving scale 3/4, so a grid 400
        // wide gets height 300 plus the offset.
        float scale1 = 1/numColumns * (float) (Math.ceil(dataNum/numColumns));
        setViewHigh(gridview, scale1, offset);
    }

    public static void setViewHigh(View view, float scale1, int offset) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            SetViewHigh setViewHigh1 = new SetViewHigh(view, scale1, offset);
            vto.addOnGlobalLayoutListener(setViewHigh1);
        }

    }

    public static void setViewHigh(View view, float scale1) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            SetViewHigh setViewHigh1 = new SetViewHigh(view, scale1, 0);
            vto.addOnGlobalLayoutListener(setViewHigh1);
        }

    }

    public static class SetViewHigh implements OnGlobalLayoutListener {
        private View view;
        private float scale;
        private int offset;

        public SetViewHigh(View view, float scale, int offset) {
            this.view = view;
            this.scale = scale;
            this.offset = offset;
        }

        public SetViewHigh(View view, float scale, Boolean isSetMinHeight) {
            this.view = view;
            this.scale = scale;
        }

        // 按宽度乘以比例设置高度
        @Override
        public void onGlobalLayout() {
            // Removed before touching the layout params, because setLayoutParams requests a new
            // layout that would call this again on every pass.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            ViewGroup.LayoutParams lp_view = view.getLayoutParams();
            // Truncated to int: width 400 with scale 0.75 and offset 10 gives height 310.
            lp_view.height = (int) (view.getMeasuredWidth() * scale) + offset;
            view.setLayoutParams(lp_view);
        }
    }

    /**
     * 输入框外点击时隐藏键盘
     * v.setOnTouchListener(new OnTouchListener_softInput_hide());
     */
    public static class OnTouchListener_softInput_hide implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Acts on ACTION_DOWN only. HIDE_NOT_ALWAYS leaves the keyboard up if it was
                    // shown with SHOW_FORCED.
                    InputMethodManager imm = (InputMethodManager) v
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own touch and click
            // handling still run.
            return false;
        }
    }

    /**
     * Not static, so an instance needs an enclosing ViewUtil (outer.new ...). A resource id of 0
     * means no drawable on that side.
     */
    public class OnTouchListener_button_drawableTop implements OnTouchListener {
        int img_resid_bg = 0, img_resid_start = 0, img_resid_top = 0, img_resid_end = 0, img_resid_bottom = 0, img_resid_bg_down = 0, img_resid_start_down = 0, img_resid_top_down = 0, img_resid_end_down = 0, img_resid_bottom_down = 0;
        Drawable img_drawable_start, img_drawable_top, img_drawable_end, img_drawable_bottom, img_drawable_start_down, img_drawable_top_down, img_drawable_end_down, img_drawable_bottom_down;

        public OnTouchListener_button_drawableTop(Context context, int img_resid_bg,
                                                  int img_resid_bg_down,
                                                  int img_resid_start,
                                                  int img_resid_start_down,
                                                  int img_resid_top,
                                                  int img_resid_top_down, int img_resid_end,
                                                  int img_resid_end_down,
                                                  int img_resid_bottom,
                                                  int img_resid_bottom_down) {
            this.img_resid_bg = img_resid_bg;
            this.img_resid_start = img_resid_start;
            this.img_resid_top = img_resid_top;
            this.img_resid_end = img_resid_end;
            this.img_resid_bottom = img_resid_bottom;
            this.img_resid_bg_down = img_resid_bg_down;
            this.img_resid_start_down = img_resid_start_down;
            this.img_resid_top_down = img_resid_top_down;
            this.img_resid_end_down = img_resid_end_down;
            this.img_resid_bottom_down = img_resid_bottom_down;
            init(context);
        }

        private void init(Context context) {
            Resources resources = context.getResources();
            // Bounds must be set because setCompoundDrawables draws each drawable within its own
            // bounds. Each one is sized to its minimum width and height.
            img_drawable_start = (img_resid_start != 0) ? resources.getDrawable(img_resid_start) : null;
            if (img_drawable_start != null) {

                img_drawable_start.setBounds(0, 0, img_drawable_start.getMinimumWidth(), img_drawable_start.getMinimumHeight());
            }
            img_drawable_top = (img_resid_top != 0) ? resources.getDrawable(img_resid_top) : null;
            if (img_drawable_top != null) {

                img_drawable_top.setBounds(0, 0, img_drawable_top.getMinimumWidth(), img_drawable_top.getMinimumHeight());
            }
            img_drawable_end = (img_resid_end != 0) ? resources.getDrawable(img_resid_end) : null;
            if (img_drawable_end != null) {
                img_drawable_end.setBounds(0, 0, img_drawable_end.getMinimumWidth(), img_drawable_end.getMinimumHeight());
            }
            img_drawable_bottom = (img_resid_bottom != 0) ? resources.getDrawable(img_resid_bottom) : null;
            if (img_drawable_bottom != null) {
                img_drawable_bottom.setBounds(0, 0, img_drawable_bottom.getMinimumWidth(), img_drawable_bottom.getMinimumHeight());
            }

            img_drawable_start_down = (img_resid_start_down != 0) ? resources.getDrawable(img_resid_start_down) : null;
            if (img_drawable_start_down != null) {
                img_drawable_start_down.setBounds(0, 0, img_drawable_start_down.getMinimumWidth(), img_drawable_start_down.getMinimumHeight());
            }
            img_drawable_top_down = (img_resid_top_down != 0) ? resources.getDrawable(img_resid_top_down) : null;
            if (img_drawable_top_down != null) {
                img_drawable_top_down.setBounds(0, 0, img_drawable_top_down.getMinimumWidth(), img_drawable_top_down.getMinimumHeight());
            }
            img_drawable_end_down = (img_resid_end_down != 0) ? resources.getDrawable(img_resid_end_down) : null;
            if (img_drawable_end_down != null) {
                img_drawable_end_down.setBounds(0, 0, img_drawable_end_down.getMinimumWidth(), img_drawable_end_down.getMinimumHeight());
            }
            img_drawable_bottom_down = (img_resid_bottom_down != 0) ? resources.getDrawable(img_resid_bottom_down) : null;
            if (img_drawable_bottom_down != null) {
                img_drawable_bottom_down.setBounds(0, 0, img_drawable_bottom_down.getMinimumWidth(), img_drawable_bottom_down.getMinimumHeight());
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Works only for Button views and subclasses; any other view fails the cast.
            Button btn = (Button) v;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btn.setCompoundDrawables(img_drawable_start_down, img_drawable_top_down, img_drawable_end_down, img_drawable_bottom_down);
                if (img_resid_bg_down != 0)
                    v.setBackgroundResource(img_resid_bg_down);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (img_resid_bg != 0)
                    v.setBackgroundResource(img_resid_bg);
                btn.setCompoundDrawables(img_drawable_start, img_drawable_top, img_drawable_end, img_drawable_bottom);
            }
            return false;
        }
    }

    /**
     * color and color_down are color resource ids passed to getColor, not ARGB values.
     */
    public static class OnTouchListener_view_bg_color implements OnTouchListener {
        int color = 0;
        int color_down = 0;

        public OnTouchListener_view_bg_color(int color_down) {
            this.color_down = color_down;
        }

        public OnTouchListener_view_bg_color(int color, int color_down) {
            this.color = color;
            this.color_down = color_down;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundColor(v.getResources().getColor(color_down));
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // CANCEL is handled like UP, so a touch that slides off does not leave the pressed
                // color. A color of 0 is replaced once by transparent and kept.
                if (color == 0) {
                    color = android.R.color.transparent;
                }
                v.setBackgroundColor(v.getResources().getColor(color));
            }
            return false;
        }
    }

    /**
     * Shows img2 while pressed and img1 after release or cancel. The image view changed need not
     * be the touched view.
     */
    public static class OnTouchListener_view_Img implements OnTouchListener {
        private int img1,img2;
        private ImageView imageView;

        public OnTouchListener_view_Img(ImageView imageView,int img1,int img2) {
            this.imageView = imageView;
            this.img1 = img1;
            this.img2 = img2;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "onTouch OnTouchListener_view_transparency event.getAction():"+event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                imageView.setImageResource(img2);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                imageView.setImageResource(img1);
            }
            return false;
        }
    }
    public static class OnTouchListener_view_transparency implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Log.d(TAG, "onTouch OnTouchListener_view_transparency event.getAction():"+event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               v.setAlpha(0.25f);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1);
            }
            // This sits outside the action checks, so for the title-left views the keyboard is
            // hidden on every touch event, not only on press.
            if(v.getId()==R.id.tv_title_left||v.getId()==R.id.img_title_left) {
                SystemUtil.hiddenKeyBord2(v);
            }
            return false;
        }
    }

    /**
     * Zero is the empty count that textview_showNum may hide.
     */
    public static final int EMPTY_COUNT = 0;

    /**
     * @param tvUnreadSum
     * @param unreadSum
     * @param hideWhenZero 是否为0时隐藏
     */
    public static void textview_showNum(TextView tvUnreadSum, long unreadSum, boolean hideWhenZero) {
        // Only a zero count with hideWhenZero set hides the view; otherwise the number, including 0, is
        // shown. Visibility is set only when it differs.
        if (hideWhenZero&&unreadSum == EMPTY_COUNT) {
            if (tvUnreadSum.getVisibility() != View.GONE) {
                tvUnreadSum.setVisibility(View.GONE);
            }
        } else {
            if (tvUnreadSum.getVisibility() != View.VISIBLE) {
                tvUnreadSum.setVisibility(View.VISIBLE);
            }
            tvUnreadSum.setText(unreadSum + "");
        }
    }

    public static void setHint_ofTextChanged_TextWatcher(
            TextView search_edit, String hint) {
        search_edit.addTextChangedListener(new Hint_ofTextChanged_TextWatcher(search_edit, hint));
    }

    public static class Hint_ofTextChanged_TextWatcher implements TextWatcher {
        private TextView search_edit;
        private String hint;

        public Hint_ofTextChanged_TextWatcher(TextView search_edit, String hint) {
            this.search_edit = search_edit;
            this.hint = hint;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The hint is cleared while text is present and restored once the text is empty.
            // Without a view or a hint nothing changes.
            if (search_edit != null && hint != null) {
                if (s == null || s.toString().equals("")) {
                    search_edit.setHint(hint);
                } else {
                    search_edit.setHint("");
                }
            }
        }
    }
}
