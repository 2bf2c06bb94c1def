package com.beltevan.qingyu.definewidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Switch;

import com.beltevan.qingyu.R;

/**
 * The on/off switch of the settings screens: a platform Switch whose thumb, track, texts and sizes
 * may be given by the layout's SwitchButton attributes. A tap or a drag toggles it and fires the
 * OnCheckedChangeListener.
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
		Drawable thumb = a.getDrawable(R.styleable.SwitchButton_thumb);
		if (thumb != null) {
			setThumbDrawable(thumb);
		}
		Drawable track = a.getDrawable(R.styleable.SwitchButton_track);
		if (track != null) {
			setTrackDrawable(track);
		}
		if (a.hasValue(R.styleable.SwitchButton_textOn)) {
			setTextOn(a.getText(R.styleable.SwitchButton_textOn));
		}
		if (a.hasValue(R.styleable.SwitchButton_textOff)) {
			setTextOff(a.getText(R.styleable.SwitchButton_textOff));
		}
		if (a.hasValue(R.styleable.SwitchButton_thumbTextPadding)) {
			setThumbTextPadding(a.getDimensionPixelSize(R.styleable.SwitchButton_thumbTextPadding, 0));
		}
		if (a.hasValue(R.styleable.SwitchButton_switchMinWidth)) {
			setSwitchMinWidth(a.getDimensionPixelSize(R.styleable.SwitchButton_switchMinWidth, 0));
		}
		if (a.hasValue(R.styleable.SwitchButton_switchPadding)) {
			setSwitchPadding(a.getDimensionPixelSize(R.styleable.SwitchButton_switchPadding, 0));
		}
		int appearance = a.getResourceId(R.styleable.SwitchButton_switchTextAppearance, 0);
		if (appearance != 0) {
			setSwitchTextAppearance(context, appearance);
		}
		a.recycle();
	}
}
