package com.beltevan.qingyu.definewidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of fixed-size cells (setmCellWidth/setmCellHeight, in px): children fill the cells left to
 * right and wrap to a new row when the width is used up; the height grows with the rows. Each child
 * is inset a little inside its cell so that neighbours don't touch.
 */
public class FixGridLayout extends ViewGroup {
	private int mCellWidth;
	private int mCellHeight;
	private final int inset;

	public FixGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inset = Math.round(2 * context.getResources().getDisplayMetrics().density);
	}

	public void setmCellWidth(int w) {
		mCellWidth = w;
		requestLayout();
	}

	public void setmCellHeight(int h) {
		mCellHeight = h;
		requestLayout();
	}

	private int columns(int width) {
		int inner = width - getPaddingLeft() - getPaddingRight();
		return mCellWidth > 0 ? Math.max(1, inner / mCellWidth) : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		int width;
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = getPaddingLeft() + getPaddingRight() + count * mCellWidth;
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int childW = MeasureSpec.makeMeasureSpec(Math.max(0, mCellWidth - 2 * inset), MeasureSpec.EXACTLY);
		int childH = MeasureSpec.makeMeasureSpec(Math.max(0, mCellHeight - 2 * inset), MeasureSpec.EXACTLY);
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(childW, childH);
		}
		int cols = columns(width);
		int rows = (count + cols - 1) / cols;
		int height = getPaddingTop() + getPaddingBottom() + rows * mCellHeight;
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cols = columns(r - l);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int x = getPaddingLeft() + (i % cols) * mCellWidth + inset;
			int y = getPaddingTop() + (i / cols) * mCellHeight + inset;
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}
}
