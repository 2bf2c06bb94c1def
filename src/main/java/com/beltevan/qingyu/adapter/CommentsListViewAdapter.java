/*
 * Fills a list with comment rows showing name, text, time, a star rating and a grid of attached
 * images. Each row caches its child views in a holder stored as the view's tag, so a recycled row
 * only needs to be rebound. Each holder owns its own ImgsShowGridViewAdapter, whose list is
 * refilled from the comment on every bind. The grid height is then scaled by the number of
 * four-image rows. The comment list is held by reference, so callers change it and then call
 * notifyDataSetChanged.
 */
package com.beltevan.qingyu.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beltevan.qingyu.R;
import com.beltevan.qingyu.common.MainApplication;
import com.beltevan.qingyu.pojo.Comment;
import com.beltevan.qingyu.pojo.Img;
import com.beltevan.qingyu.tools.StringUtil;
import com.beltevan.qingyu.tools.viewtools.ViewUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class CommentsListViewAdapter extends BaseAdapter {

	private MainApplication mainApplication = MainApplication.getInstance();
	public ArrayList<Comment> lstData;
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	private Activity activity;

	public CommentsListViewAdapter(Activity activity,
			ArrayList<Comment> lstData) {
		// Kept by reference, so edits the caller makes to this list show up after the adapter is
		// notified.
		this.lstData = lstData;
		this.activity = activity;
		this.layoutInflater = LayoutInflater.from(activity);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.head_default)
				.showImageForEmptyUri(R.drawable.head_default)
				.showImageOnFail(R.drawable.head_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public int getCount() {
		return lstData.size();
	}

	@Override
	public Object getItem(int position) {
		return lstData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * View holder attached to each inflated row through setTag.
	 */
	private class Item_info {
		TextView tv_name;
		TextView tv_content;
		TextView tv_time;
		GridView gridView_imgs;
		ImgsShowGridViewAdapter imgsShowGridViewAdapter;
		RatingBar ratingBar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_info item_info = null;
		if (convertView != null) {
			item_info = (Item_info) convertView.getTag();
		} else {
			item_info = new Item_info();
			convertView = layoutInflater.inflate(
					R.layout.item_listview_comment, null);
			item_info.gridView_imgs = (GridView) convertView
					.findViewById(R.id.gridView_imgs);
			// Each new row gets its own grid adapter that starts empty, so rows never share image
			// lists.
			item_info.imgsShowGridViewAdapter = new ImgsShowGridViewAdapter(
					activity, new ArrayList<Img>(), false);
			item_info.gridView_imgs
					.setAdapter(item_info.imgsShowGridViewAdapter);

			item_info.ratingBar = (RatingBar) convertView
					.findViewById(R.id.ratingBar);
			item_info.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			item_info.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			item_info.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(item_info);
		}
		// A null entry leaves a recycled row showing the previous comment's content.
		Comment comment = lstData.get(position);
		if (comment != null) {
			item_info.tv_name.setText(StringUtil.nullToEmpty(comment
					.getName()));
			item_info.tv_content.setText(StringUtil.nullToEmpty(comment
					.getContents()));
			item_info.tv_time.setText(StringUtil.nullToEmpty(comment
					.getTime_show()));
			// Divides the score by 20 to get the star rating, so a score of 80 becomes 4.0 stars.
			item_info.ratingBar.setRating((comment.getScore() / 20f));
			if (comment.getImgs() != null && comment.getImgs().size() > 0) {
				if (item_info.imgsShowGridViewAdapter.lstData.size() > 0) {
					// Cleared before adding so that a recycled row does not keep the previous
					// comment's images.
					item_info.imgsShowGridViewAdapter.lstData.clear();
				}
				item_info.imgsShowGridViewAdapter.lstData.addAll(comment
						.getImgs());
				item_info.imgsShowGridViewAdapter.notifyDataSetChanged();
			} else {
				if (item_info.imgsShowGridViewAdapter.lstData.size() > 0) {
					item_info.imgsShowGridViewAdapter.lstData.clear();
				}
				// Notifies even when there are no images so that the grid drops stale cells from
				// an earlier bind.
				item_info.imgsShowGridViewAdapter.notifyDataSetChanged();
			}

			// The row count uses integer division by 4, plus one for a partial row, at 0.25 per
			// row: 8 images give 2 rows and 0.5; 5 images give 1 + 1 = 2 rows and 0.5; 0 images
			// give 0.
			if (item_info.imgsShowGridViewAdapter.getCount() % 4 == 0) {
				ViewUtil.setViewHigh(item_info.gridView_imgs, ((float) (item_info.imgsShowGridViewAdapter
						.getCount() / 4)) * 0.25f);
			} else {
				ViewUtil.setViewHigh(item_info.gridView_imgs, ((float) (item_info.imgsShowGridViewAdapter
						.getCount() / 4 + 1)) * 0.25f);
			}
		}
		return convertView;
	}
}
