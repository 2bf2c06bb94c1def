/*
 * Inflates custom_title into itself, keeps its parts in public fields, then applies the title_*
 * attributes in one pass and recycles the TypedArray at the end. The parts must be found before
 * the attributes are applied, and nothing may read the TypedArray after recycle. setPart and
 * setImage are the shared steps for each part's visibility, touch listener and image.
 */
package com.beltevan.qingyu.definewidget.titel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;

/**
 * The title bar of the screens (layout custom_title): a back image or text on the left, the
 * title, and up to two images and a text button on the right, each set from the layout's
 * title_* attributes. The screens bind the clicks to the public views.
 */
public class TitelCustom extends LinearLayout {
	public ImageView img_title_left;
	public TextView tv_title_left;
	public TextView tv_title_tv;
	public TextView tv_title_right;
	public ImageView img_title_right;
	public ImageView img2_title_right;

	public TitelCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot is true, so the layout's views become children of this LinearLayout and
		// findViewById below finds them.
		LayoutInflater.from(context).inflate(R.layout.custom_title, this, true);
		img_title_left = (ImageView) findViewById(R.id.img_title_left);
		tv_title_left = (TextView) findViewById(R.id.tv_title_left);
		tv_title_tv = (TextView) findViewById(R.id.tv_title_tv);
		tv_title_right = (TextView) findViewById(R.id.tv_title_right);
		img_title_right = (ImageView) findViewById(R.id.img_title_right);
		img2_title_right = (ImageView) findViewById(R.id.img2_title_right);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.titelCustom_attr);
		// An absent attribute gives null, which TextView shows as empty text; the same holds for
		// the two side texts.
		tv_title_tv.setText(a.getString(R.styleable.titelCustom_attr_title_name));
		// Colours apply only when given, so otherwise the layout's own background and text colour
		// stay.
		if (a.hasValue(R.styleable.titelCustom_attr_title_color_bg)) {
			setBackgroundColor(a.getColor(R.styleable.titelCustom_attr_title_color_bg, 0));
		}
		if (a.hasValue(R.styleable.titelCustom_attr_title_color_text)) {
			tv_title_tv.setTextColor(a.getColor(R.styleable.titelCustom_attr_title_color_text, 0));
		}
		// Only the left image shows by default; the left text, the right images and the right
		// button stay hidden unless their show attribute is true.
		setPart(a, img_title_left, true, R.styleable.titelCustom_attr_title_left_show,
				R.styleable.titelCustom_attr_title_left_defOnTouch);
		setImage(a, img_title_left, R.styleable.titelCustom_attr_title_left_img_src);
		setPart(a, tv_title_left, false, R.styleable.titelCustom_attr_title_left_tv_show,
				R.styleable.titelCustom_attr_title_left_tv_defOnTouch);
		tv_title_left.setText(a.getString(R.styleable.titelCustom_attr_title_left_tv_text));
		setPart(a, img_title_right, false, R.styleable.titelCustom_attr_title_right_img_show,
				R.styleable.titelCustom_attr_title_right_img_defOnTouch);
		setImage(a, img_title_right, R.styleable.titelCustom_attr_title_right_img_src);
		setPart(a, img2_title_right, false, R.styleable.titelCustom_attr_title_right_img2_show,
				R.styleable.titelCustom_attr_title_right_img2_defOnTouch);
		setImage(a, img2_title_right, R.styleable.titelCustom_attr_title_right_img2_src);
		setPart(a, tv_title_right, false, R.styleable.titelCustom_attr_title_right_btn_show,
				R.styleable.titelCustom_attr_title_right_btn_defOnTouch);
		tv_title_right.setText(a.getString(R.styleable.titelCustom_attr_title_right_btn_text));
		if (a.hasValue(R.styleable.titelCustom_attr_title_right_btn_img_src)) {
			tv_title_right.setBackgroundResource(
					a.getResourceId(R.styleable.titelCustom_attr_title_right_btn_img_src, 0));
		}
		findViewById(R.id.v_bottom).setVisibility(
				a.getBoolean(R.styleable.titelCustom_attr_title_v_bottom_show, false) ? VISIBLE : GONE);
		a.recycle();
	}

	/** Shows or hides a part, and gives it the pressed look when defOnTouch is set. */
	private void setPart(TypedArray a, View view, boolean showByDefault, int showAttr, int touchAttr) {
		view.setVisibility(a.getBoolean(showAttr, showByDefault) ? VISIBLE : GONE);
		// defOnTouch defaults to true, so every part gets the listener unless the layout turns it
		// off; the listener is set even on hidden parts.
		if (a.getBoolean(touchAttr, true)) {
			view.setOnTouchListener(new ViewUtil.OnTouchListener_view_transparency());
		}
	}

	private void setImage(TypedArray a, ImageView view, int srcAttr) {
		// Without a src attribute the image set in custom_title is kept.
		if (a.hasValue(srcAttr)) {
			view.setImageResource(a.getResourceId(srcAttr, 0));
		}
	}
}
