package com.beltevan.qingyu.talk;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.beltevan.qingyu.R;

import java.util.List;

/**
 * The small-face grid: one ImageView (layout emoji_item) per EmojiInfo, showing the drawable named
 * by its srcName as a bitmap; getItem gives the EmojiInfo, whose display name the caller inserts.
 */
public class EmojiAdapter extends BaseAdapter {
	private final Context context;
	private final List<EmojiInfo> emojis;

	public EmojiAdapter(Context context, List<EmojiInfo> emojis) {
		this.context = context;
		this.emojis = emojis;
	}

	@Override
	public int getCount() {
		return emojis == null ? 0 : emojis.size();
	}

	@Override
	public Object getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.emoji_item, parent, false);
		}
		int resId = context.getResources().getIdentifier(emojis.get(position).getSrcName(), "drawable",
				context.getPackageName());
		imageView.setImageBitmap(resId == 0 ? null : BitmapFactory.decodeResource(context.getResources(), resId));
		return imageView;
	}
}
