/*
 * Binds a list of string maps to grid cells, each showing an icon and a name. setListItems must
 * supply the list before the grid queries the adapter, because getCount reads it directly. getView
 * inflates or reuses a cell and passes the row's map to ViewHolder.setItem. setItem prefers a
 * bitmap already held in StatusBarIcons.thumbnails under the row's name. Otherwise it asks the
 * shared ImageLoader to fetch a thumbnail or icon path asynchronously.
 */
package com.valdaza.apps.icon.changer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.icon.changer.data.StatusBarIcons;
import com.jrummyapps.thememanager.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class IconGridAdapter extends BaseAdapter {
	private static final String TAG = "IconGridAdapter";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private List<HashMap<String, String>> mListItems;
	private LayoutInflater mInflater;

	private DisplayImageOptions options;

	public IconGridAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Each load is cached in memory and on disk, so a cell scrolled back into view is redrawn
		// without re-reading its source.
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		// A position past the end yields null instead of throwing.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled cell already carries its ViewHolder as its tag, so the id lookups run only
		// once per inflated cell.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ic_icon_grid, null);
			holder = new ViewHolder();

			holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.mTitle = (TextView) convertView.findViewById(R.id.name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Covers a position beyond the current list, for instance after a shorter list was set; no
		// cell is returned then.
		if (position >= mListItems.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			return null;
		}

		holder.setItem(getItem(position));

		return convertView;
	}

	public void setListItems(List<HashMap<String, String>> list) {
		mListItems = list;
	}

	class ViewHolder {
		private TextView mTitle;
		private ImageView mIcon;

		/**
		 * The "name" value must be present, because its length is read below.
		 */
		public void setItem(HashMap<String, String> map) {
			String imgPath = map.get("icon");
			String title = map.get("name");

			mTitle.setText(title);

			// The title is marked selected only when it has 12 or more characters. For example,
			// "Battery" (7) stays unselected and "Signal strength" (15) is selected.
			mTitle.setSelected(title.length() >= 12);

			boolean setIcon = false;

			// A ready bitmap keyed by the title takes priority over any file load, and no loader
			// request is made in that case.
			if (StatusBarIcons.thumbnails != null) {
				Bitmap img = StatusBarIcons.thumbnails.get(title);
				if (img != null) {
					mIcon.setImageBitmap(img);
					mIcon.setVisibility(ImageView.VISIBLE);
					setIcon = true;
				}
			}

			if (!setIcon) {
				String thumb = map.get("thumbnail_file");

				// An absent or empty "thumbnail_file" falls back to the "icon" path.
				if (thumb == null || thumb.equals(""))
					thumb = imgPath;

				// The icon stays invisible while loading and after a failure or cancel, and
				// becomes visible only once the bitmap arrives.
				imageLoader.displayImage(thumb, mIcon, options, new ImageLoadingListener() {

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						mIcon.setVisibility(ImageView.INVISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						mIcon.setVisibility(ImageView.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						mIcon.setVisibility(ImageView.INVISIBLE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						mIcon.setVisibility(ImageView.INVISIBLE);
					}
				});
			}
		}
	}
}
