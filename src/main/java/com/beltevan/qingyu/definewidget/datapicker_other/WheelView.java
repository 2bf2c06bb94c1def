/*
 * Drags, flings, taps and the release snap all turn the wheel through moveBy, which keeps
 * currentItem and offset consistent; onDraw only reads that pair. Flings, taps and snaps run on
 * the Scroller, and computeScroll passes its per-frame change to moveBy, ending with settle.
 * onMeasure sizes the view from TEXT_SIZE and the adapter's widest item.
 */
package com.beltevan.qingyu.definewidget.datapicker_other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A picker wheel: shows five items of its adapter around the current one, which sits between two
 * lines in the middle. Dragging or flinging turns the wheel, tapping an item above or below the
 * middle turns it to that item, and on release it settles with one item in the middle.
 */
public class WheelView extends View {
	/**
	 * Rows measured into the height; onDraw also paints one row past each edge so rows sliding in
	 * are not blank.
	 */
	private static final int VISIBLE_ITEMS = 5;

	/** Text size in px; DefineWheelMain sets it from the screen height. */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter;
	private int currentItem;
	/** How far, in px, the items are moved down from their rest place. */
	private int offset;
	/**
	 * Scroller y already applied; each scroll starts at 0, so this resets with it and
	 * computeScroll passes only the change.
	 */
	private int lastScrollY;
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final Scroller scroller;
	private final GestureDetector detector;

	public WheelView(Context context) {
		super(context);
		paint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFFBBBBBB);
		linePaint.setStrokeWidth(Math.max(1, context.getResources().getDisplayMetrics().density));
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling so a touch grabs the wheel, and keeps a scrolling parent
				// from taking the drag.
				scroller.forceFinished(true);
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is positive when the finger moves up, so it is negated to move the rows with
				// the finger.
				moveBy((int) -dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// With 48px rows in a 240px view, a tap at y 170 gives round(50 / 48) = 1, and -48
				// - offset brings the next item to the middle.
				int rows = Math.round((e.getY() - getHeight() / 2f) / itemHeight());
				if (rows != 0) {
					lastScrollY = 0;
					scroller.startScroll(0, 0, 0, -rows * itemHeight() - offset, 300);
					invalidate();
				}
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		offset = 0;
		// Width depends on getMaximumLength, so a new adapter needs a new layout.
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		scroller.forceFinished(true);
		currentItem = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		offset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	private int itemHeight() {
		return TEXT_SIZE * 2;
	}

	/** Turns the wheel by dy px (positive = down), stopping at the first and last item. */
	private void moveBy(int dy) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		int h = itemHeight();
		offset += dy;
		// With 48px rows, item 3 and offset 10, a drag of 20 makes offset 30, past half a row, so
		// item 2 becomes current with offset -18.
		while (offset > h / 2 && currentItem > 0) {
			currentItem--;
			offset -= h;
		}
		while (offset < -h / 2 && currentItem < count - 1) {
			currentItem++;
			offset += h;
		}
		// Rows cannot move past the first or last item; with an empty adapter both tests hold, so
		// offset stays 0.
		if ((currentItem == 0 && offset > 0) || (currentItem >= count - 1 && offset < 0)) {
			offset = 0;
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		boolean handled = detector.onTouchEvent(event);
		int action = event.getActionMasked();
		// After a fling the Scroller still runs and computeScroll settles when it ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			settle();
		}
		return handled || action == MotionEvent.ACTION_UP;
	}

	private void settle() {
		if (offset != 0) {
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, -offset, 200);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			moveBy(y - lastScrollY);
			lastScrollY = y;
			// When the snap ends offset is 0, so settle starts nothing and the frame loop stops.
			if (scroller.isFinished()) {
				settle();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(TEXT_SIZE);
		int maxLength = adapter == null ? 0 : adapter.getMaximumLength();
		int width = (int) (paint.measureText("0") * Math.max(1, maxLength)) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = itemHeight();
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, linePaint);
		canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, linePaint);
		if (adapter == null) {
			return;
		}
		paint.setTextSize(TEXT_SIZE);
		float baseline = -(paint.descent() + paint.ascent()) / 2f;
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			String text = adapter.getItem(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * h + offset;
			// Fraction of two and a half rows from the middle, capped at 1: one row away at rest
			// gives 0.4, alpha 255 × 0.72 = 183.
			float distance = Math.min(1f, Math.abs(y - centerY) / (h * (VISIBLE_ITEMS / 2f)));
			paint.setColor(i == 0 && Math.abs(offset) < h / 2 ? Color.BLACK
					: Color.argb((int) (255 * (1 - 0.7f * distance)), 0x66, 0x66, 0x66));
			CharSequence shown = TextUtils.ellipsize(text, paint, getWidth(), TextUtils.TruncateAt.END);
			canvas.drawText(shown, 0, shown.length(), getWidth() / 2f, y + baseline, paint);
		}
	}
}
