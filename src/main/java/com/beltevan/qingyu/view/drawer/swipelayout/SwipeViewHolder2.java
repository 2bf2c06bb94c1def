/*
 * Holds one list row's horizontal scroll view and its item container, found once by id, for the
 * swipe touch listener that reads it from the touched view's tag.
 */
package com.beltevan.qingyu.view.drawer.swipelayout;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.beltevan.qingyu.R;

public class SwipeViewHolder2 {
	HorizontalScrollView hSView;
	LinearLayout viewContainer;

	SwipeViewHolder2(View rowView) {
		viewContainer = (LinearLayout) rowView.findViewById(R.id.item_view_container);
		hSView = (HorizontalScrollView) rowView.findViewById(R.id.hsv);
	}

	public void initWeight(int screenWidth) {
		
	}
}
