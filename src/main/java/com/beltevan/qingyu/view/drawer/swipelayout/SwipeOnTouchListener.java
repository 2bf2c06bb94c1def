package com.beltevan.qingyu.view.drawer.swipelayout;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class SwipeOnTouchListener implements View.OnTouchListener {
	/**
	 * Static, so only one row's scroll view among all rows using this listener is tracked as open
	 * at a time.
	 */
	private static HorizontalScrollView _currentActiveHSV = null;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean isHandled = true;
		SwipeViewHolder2 holder = (SwipeViewHolder2) v.getTag();

		// A touch on any other row first closes the open row and consumes the event, so that touch
		// does not also scroll the new row.
		if (_currentActiveHSV != null && _currentActiveHSV != holder.hSView) {
			// Close current active
			_currentActiveHSV.smoothScrollTo(0, 0);
			_currentActiveHSV = null;
		} else {
			switch (event.getAction()) {

			// On finger lift, snap to the closest action panel (either the left panel or the right-panel). 
			case MotionEvent.ACTION_UP:
				int scrollX = holder.hSView.getScrollX();
				// Child 1 of the container is the action panel. Rows snap at half its width: for a
				// 200px panel, lifting below 100 closes the row and 100 or more opens it to 200.
				int actionW = holder.viewContainer.getChildAt(1).getWidth();

				if (scrollX < actionW / 2) {
					holder.hSView.smoothScrollTo(0, 0);
					_currentActiveHSV = null;
				} else {
					holder.hSView.smoothScrollTo(actionW, 0);
					_currentActiveHSV = holder.hSView;
				}
				break;

			default:
				// Let the scroll view handle other events
				isHandled = false;
				break;
			}
		}

		return isHandled;
	}
}
