/*
 * Feeds a grid of boot logo tiles, each a string map with "icon" and "title" entries, and loads
 * the icons asynchronously through the shared image loader with memory and disk caching. Views are
 * recycled through a ViewHolder kept as the view tag. Each load paints the tile background with
 * the icon's top-left pixel colour. setListItems must be called before the grid asks for a count,
 * because the list starts out null.
 */
package com.valdaza.boot.logos.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jrummyapps.bootlogochanger.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class IconGridAdapter extends BaseAdapter {

	private static final String TAG = "IconGridAdapter";

	class ViewHolder {
		private ImageView mIcon;
		private LinearLayout mIconBackground;
		private TextView mTitle;

		public void setItem(HashMap<String, String> item) {
			String icon = item.get("icon");
			String title = item.get("title");

			mTitle.setText(title);
			// Marks titles of 12 or more characters as selected, which a TextView needs before it
			// can run a marquee scroll; shorter titles stay unselected.
			mTitle.setSelected(title.length() >= 12);

			imageLoader.displayImage(icon, mIcon, options,
					new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							// The view was bound again meanwhile; that load sets the visibility.
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// The background is hidden from load start until success, so a
							// recycled tile does not show the previous icon's colour under a new
							// image.
							mIconBackground.setVisibility(View.VISIBLE);
							int color = loadedImage.getPixel(0, 0);
							mIconBackground.setBackgroundColor(color);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							mIconBackground.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							mIconBackground.setVisibility(View.INVISIBLE);
						}

					});
		}
	}

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LayoutInflater mInflater;
	private DisplayImageOptions options;

	private List<HashMap<String, String>> mListItems;

	public IconGridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		// Initialises the process-wide ImageLoader singleton with default settings;
		// BootLogoInstaller calls init on the same instance.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	/**
	 * Out-of-range positions return null instead of throwing.
	 */
	@Override
	public HashMap<String, String> getItem(int position) {
		try {
			return mListItems.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<HashMap<String, String>> getListItems() {
		return mListItems;
	}

	/**
	 * Inflates and looks up child views only when no recycled view is offered; otherwise the
	 * holder comes from the tag set on first inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bl_icon_grid, null);

			holder = new ViewHolder();
			holder.mIconBackground = (LinearLayout) convertView
					.findViewById(R.id.icon_background);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.mTitle = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (position >= mListItems.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			return null;
		} else {
			holder.setItem(getItem(position));
		}

		return convertView;
	}

	public void setListItems(List<HashMap<String, String>> list) {
		mListItems = list;
	}

}
