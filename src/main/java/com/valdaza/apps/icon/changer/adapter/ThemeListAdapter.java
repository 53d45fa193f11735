/*
 * Lists themes as rows of title, description and an optional icon, with each row read from an
 * object map. setListItems has to provide the list before use, because getCount reads it directly.
 * getView reuses rows through a ViewHolder tag, then setItem fills the text. It starts an
 * ImageLoader request only when "icon" holds a String path. Rows without one cancel any pending
 * request on their ImageView and hide it.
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

import com.jrummyapps.thememanager.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;

public class ThemeListAdapter extends BaseAdapter {
	private static final String TAG = "IconListAdapter";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private List<HashMap<String, Object>> mListItems;
	private LayoutInflater mInflater;

	private DisplayImageOptions options;

	public ThemeListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Loaded images are cached in memory and on disk so scrolling back does not reload them.
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		// Out-of-range positions come back as null.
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

	public List<HashMap<String, Object>> getListItems() {
		return mListItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Views are looked up only when a row is first inflated; recycled rows get them from the
		// tag.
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

		// A position past the list end yields no row.
		if (position >= mListItems.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			return null;
		}

		holder.setItem(getItem(position));

		return convertView;
	}

	public void setListItems(List<HashMap<String, Object>> list) {
		mListItems = list;
	}

	class ViewHolder {
		private TextView mTitle;
		private ImageView mIcon;
		private TextView mSummary;

		/**
		 * "title" and "description" are cast to String, so they must be strings or absent. "icon"
		 * is used only when it is a String.
		 */
		public void setItem(HashMap<String, Object> item) {
			final String imgPath;

			String title = (String) item.get("title");
			String desc = (String) item.get("description");
			Object img = item.get("icon");
			if (img != null && img instanceof String)
				imgPath = (String) img;
			else
				imgPath = null;

			mTitle.setText(title);
			mSummary.setText(desc);
			// The summary is always made visible, even when the description is null, because a
			// reused row may have had it hidden.
			mSummary.setVisibility(View.VISIBLE);

			if (imgPath != null) {
				// The icon stays invisible until the load completes, and again after a failure or
				// cancel.
				imageLoader.displayImage(imgPath, mIcon, options, new ImageLoadingListener() {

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
			} else {
				// Cancelling matters for a recycled row: an earlier row's pending request could
				// otherwise still deliver its image into this view.
				imageLoader.cancelDisplayTask(mIcon);
				mIcon.setVisibility(View.GONE);
			}
		}
	}
}
