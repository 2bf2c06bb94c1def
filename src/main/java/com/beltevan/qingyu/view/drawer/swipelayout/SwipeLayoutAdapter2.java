/*
 * For a new row, getView inflates item_swipe, puts the content layout at child 0 and the action
 * layout at child 1 of viewContainer, and tags the scroll view with the holder for reuse. On every
 * call it widens the content to the list's width, which pushes the action view off to the right
 * until the row is scrolled. It then hands both views to the subclass binders.
 */
package com.beltevan.qingyu.view.drawer.swipelayout;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.beltevan.qingyu.R;

import java.util.ArrayList;

/**
 * A list adapter whose rows slide sideways: each row (layout item_swipe) is a HorizontalScrollView
 * holding the content view, as wide as the list, followed by the action view that a swipe reveals.
 * Subclasses bind the two views; rows are reused with their views.
 */
public abstract class SwipeLayoutAdapter2<T> extends BaseAdapter {
	private final Activity activity;
	private final int contentLayout;
	private final int actionLayout;
	private final ArrayList<T> list;
	/**
	 * One instance serves as the touch listener of every row's scroll view.
	 */
	private final SwipeOnTouchListener swipeOnTouchListener = new SwipeOnTouchListener();

	public SwipeLayoutAdapter2(Activity activity, int contentLayout, int actionLayout, ArrayList<T> list) {
		this.activity = activity;
		this.contentLayout = contentLayout;
		this.actionLayout = actionLayout;
		this.list = list;
	}

	public abstract void setContentView(View contentView, int position, HorizontalScrollView parent);

	public abstract void setActionView(View actionView, int position, HorizontalScrollView parent);

	@Override
	public int getCount() {
		// A null list counts as empty.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeViewHolder2 holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.item_swipe, parent, false);
			holder = new SwipeViewHolder2(convertView);
			// The order of these two adds fixes child 0 as content and child 1 as action, which
			// the binding below relies on.
			holder.viewContainer.addView(inflater.inflate(contentLayout, holder.viewContainer, false));
			holder.viewContainer.addView(inflater.inflate(actionLayout, holder.viewContainer, false));
			holder.hSView.setTag(holder);
			holder.hSView.setOnTouchListener(swipeOnTouchListener);
		} else {
			// The tag set on creation is read back through the view with id hsv, which therefore
			// has to be the holder's hSView.
			holder = (SwipeViewHolder2) convertView.findViewById(R.id.hsv).getTag();
			// A reused row may have been left scrolled open; scrolling back to 0 shows its content
			// again.
			holder.hSView.scrollTo(0, 0);
		}
		// Before the list is laid out its width is 0, so the screen width stands in.
		int width = parent.getWidth() > 0 ? parent.getWidth()
				: activity.getResources().getDisplayMetrics().widthPixels;
		View contentView = holder.viewContainer.getChildAt(0);
		// The cast needs viewContainer to be a LinearLayout: inflating the content with it as
		// parent gives the content that container's kind of params.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
		lp.width = width;
		contentView.setLayoutParams(lp);
		setContentView(contentView, position, holder.hSView);
		setActionView(holder.viewContainer.getChildAt(1), position, holder.hSView);
		return convertView;
	}
}
