/*
 * Touches reach onInterceptTouchEvent first, which claims them once a horizontal move passes the
 * touch slop or a page animation is running; onTouchEvent then scrolls with the finger and, on
 * release, picks a page from velocity or position. snapToPage starts the Scroller and
 * computeScroll moves the view each frame until it stops. currentPage changes only in snapToPage,
 * and onLayout uses it to keep the page aligned.
 */
package com.beltevan.qingyu.definewidget.scrollview_util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontal pager: each child is one page as wide and high as this view, laid side by side. A
 * horizontal drag moves the pages and, on release, it settles on the nearest page, or on the next or
 * previous one after a quick swipe.
 */
public class ScrollLayout extends ViewGroup {
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float lastX;
	private boolean dragging;
	private int currentPage;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		touchSlop = conf.getScaledTouchSlop();
		// Four times the platform minimum, so only a fast swipe jumps a page; slower releases go
		// to the nearest page.
		minFlingVelocity = conf.getScaledMinimumFlingVelocity() * 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i × width; with width 1080, page 2 starts at 2160.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// After a size change the scroll is reset to the current page, unless a snap animation is
		// still moving it.
		if (changed && scroller.isFinished()) {
			scrollTo(currentPage * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				// Catching a page mid-animation claims the gesture at once.
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					// lastX moves to the crossing point so the first scroll does not jump by the
					// slop.
					lastX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				downX = lastX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// With three pages of 1080 the scroll stays within 0 to 2160.
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				int target = Math.max(0, Math.min(max, getScrollX() + (int) (lastX - x)));
				scrollTo(target, 0);
				lastX = x;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				int page;
				// Positive velocity means the finger moves right, which shows the previous page.
				if (velocity > minFlingVelocity) {
					page = currentPage - 1;
				} else if (velocity < -minFlingVelocity) {
					page = currentPage + 1;
				} else {
					// Nearest page: scrollX 1700 with width 1080 gives round(1.57) = 2.
					page = getWidth() > 0 ? Math.round(getScrollX() / (float) getWidth()) : currentPage;
				}
				snapToPage(page);
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
		}
		return true;
	}

	private void snapToPage(int page) {
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		int dx = currentPage * getWidth() - getScrollX();
		// Duration grows with distance, capped: dx 200 takes 500 ms, dx 250 or more takes 600 ms.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2 + 100));
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
