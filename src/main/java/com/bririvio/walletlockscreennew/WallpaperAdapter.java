/*
 * Gives a grid one square thumbnail per URL, with each image loaded by Picasso, fitted to the
 * thumbnail size and cropped to the centre.
 */
package com.bririvio.walletlockscreennew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class WallpaperAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Worked from the full display width when the adapter is built. A 1080 px display gives
	 * 1080/3-10 = 350, and the height is the same, so the thumbnails are square.
	 */
	int thumbWidth = Resources.getSystem().getDisplayMetrics().widthPixels/3-10;
	int thumbHeight = thumbWidth;
	/**
	 * Kept apart from urls.length. getUrl indexes urls directly, so count must not be larger than
	 * the array.
	 */
	int count;
	public String[] urls;

	public WallpaperAdapter(Context c, String[] urls, int count) {
		context = c;
		this.count = count;
		this.urls = urls;
	}

	public String getUrl(int pos){
		return urls[pos];
	}
	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return getUrl(position);
	}

	public long getItemId(int position) {
		// Every item has id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;

		// A recycled view keeps its size, padding and background, so only the image is loaded
		// again. Picasso drops the view's earlier request when a new one targets it.
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(thumbWidth, thumbHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setPadding(8, 8, 8, 8);
			imageView.setBackgroundColor(Color.argb(50, 0, 0, 0));
		} else {
			imageView = (ImageView) convertView;
		}

		String url = getUrl(position);
		Picasso.with(context).load(url).resize(thumbWidth, thumbHeight).placeholder(R.drawable.loader).centerCrop().into(imageView);
		return imageView;
	}


}
