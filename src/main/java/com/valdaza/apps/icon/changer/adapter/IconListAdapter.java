/*
 * Feeds list rows that show an icon, a title and an optional summary, each taken from a string
 * map. setListItems must be called before the list view queries the adapter, because getCount
 * dereferences the stored list. getView reuses rows through a ViewHolder kept in the row's tag,
 * then hands the row's map to setItem. setItem takes the icon from the StatusBarIcons.thumbnails
 * cache when it holds the row's name. Otherwise it starts an asynchronous ImageLoader request on a
 * thumbnail or icon path. The summary line is hidden when the map has no description.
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

public class IconListAdapter extends BaseAdapter {
	private static final String TAG = "IconListAdapter";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private List<HashMap<String, String>> mListItems;
	private LayoutInflater mInflater;

	private DisplayImageOptions options;

	public IconListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Caching in memory and on disk lets rows that scroll back into view skip reloading their
		// image.
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		// An out-of-range position returns null rather than an exception.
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

		// Only a freshly inflated row needs its three views looked up; a reused row gets them back
		// from its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dialog_iconic_list_item, null);
			holder = new ViewHolder();

			holder.mIcon = (ImageView) convertView.findViewById(R.id.list_item_icon);
			holder.mTitle = (TextView) convertView.findViewById(R.id.list_item_title);
			holder.mSummary = (TextView) convertView.findViewById(R.id.list_item_summary);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// No row is produced for a position past the end of the current list.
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
		private TextView mSummary;

		/**
		 * Expects "name" and "icon", and optionally "thumbnail_file" and "desc"; all are plain
		 * string values.
		 */
		public void setItem(HashMap<String, String> map) {
			String imgPath = map.get("icon");
			String title = map.get("name");
			String desc = map.get("desc");

			mTitle.setText(title);

			boolean setIcon = false;

			// A cached bitmap for this title is shown at once, and no loader request is made.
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

				// When "thumbnail_file" is missing or empty, the full "icon" path is loaded
				// instead.
				if (thumb == null || thumb.equals(""))
					thumb = imgPath;

				// The icon is hidden while the request runs and after a failure or cancel, and
				// shown only on completion.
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

			// The summary is set explicitly for every bind, because a reused row may still show
			// the previous item's summary. A description of "" behaves like no description and
			// collapses the line.
			if (desc != null && !desc.equals("")) {
				mSummary.setText(desc);
				mSummary.setVisibility(TextView.VISIBLE);
			} else {
				mSummary.setVisibility(TextView.GONE);
			}
		}
	}
}
