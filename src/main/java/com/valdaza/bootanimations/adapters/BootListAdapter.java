/*
 * A list adapter that shows BootAnimation items in rows inflated from ba_list_item_boot, and
 * reuses each inflated row through a ViewHolder stored as the row's tag. The list must be supplied
 * with setListItems before the adapter is queried. Each bind fills in the name, an optional
 * summary, a favorite mark and the download state. The icon comes either from the item's stored
 * drawable or from the shared ImageLoader, which on success stores the bitmap back on the item.
 * Three flags, set before binding, control the summary, cache use and the download indicator.
 */
package com.valdaza.bootanimations.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.download.util.Downloader;
import com.jrummyapps.bootanimations.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class BootListAdapter extends BaseAdapter {

	private static final String TAG = "BootListAdapter";
	private List<BootAnimation> mBoots;
	private LayoutInflater mInflater;

	/**
	 * ImageLoader.getInstance returns the library's process-wide singleton, so every adapter
	 * shares one loader and its caches.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	private boolean mShowDownloadIndicator = true;
	private boolean mShowSummary = true;
	/**
	 * While false, every bind goes through the image loader, even when the item already holds an
	 * icon.
	 */
	private boolean mLoadFromCache = false;

	public BootListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);

		// Configures the shared loader with defaults from the context before any displayImage call
		// made by this adapter.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// The stub drawable is shown while an icon loads. Memory and disk caching let rows that
		// scroll back into view reuse the fetched bitmap.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.fb_video).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		// Reads mBoots directly, so setListItems must have been called first.
		return mBoots.size();
	}

	@Override
	public BootAnimation getItem(int position) {
		return mBoots.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id is tied to a slot and not to a particular
		// animation.
		return position;
	}

	/**
	 * Returns the stored list itself, which is the list the rows are drawn from, so an index taken
	 * from a click maps to the same item.
	 */
	public List<BootAnimation> getListItems() {
		return mBoots;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A fresh row has its child views looked up once and cached in the holder; recycled rows
		// reuse that holder from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ba_list_item_boot, null);
			viewHolder = new ViewHolder();
			viewHolder.mIcon = (ImageView) convertView
					.findViewById(R.id.boot_icon);
			viewHolder.mName = (TextView) convertView
					.findViewById(R.id.boot_name);
			viewHolder.mDesc = (TextView) convertView
					.findViewById(R.id.boot_summary);
			viewHolder.mFavorite = (ImageView) convertView
					.findViewById(R.id.favorite);
			viewHolder.mDownload = (ImageView) convertView
					.findViewById(R.id.download_status);
			viewHolder.mPrgLayout = (LinearLayout) convertView
					.findViewById(R.id.download_layout);
			viewHolder.mPrgText = (TextView) convertView
					.findViewById(R.id.progress_text);
			viewHolder.mPrgBar = (ProgressBar) convertView
					.findViewById(R.id.download_progress);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A position past the end of the list is logged, and no row is returned for it.
		if (position >= mBoots.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			return null;
		}
		viewHolder.setBootAnim(mBoots.get(position));
		return convertView;
	}

	public void setListItems(List<BootAnimation> list) {
		this.mBoots = list;
	}

	public void setLoadFromCache(boolean loadFromCache) {
		this.mLoadFromCache = loadFromCache;
	}

	public void setShowDownloadIndicator(boolean show) {
		this.mShowDownloadIndicator = show;
	}

	public void setShowSummary(boolean showSummary) {
		this.mShowSummary = showSummary;
	}

	/**
	 * A non-static inner class, so binding reads the adapter's current flags, image loader and
	 * options.
	 */
	class ViewHolder {
		private TextView mName;
		private TextView mDesc;
		private ImageView mIcon;
		private ImageView mFavorite;
		private ImageView mDownload;
		private LinearLayout mPrgLayout;
		private TextView mPrgText;
		private ProgressBar mPrgBar;

		private boolean isEmpty(String txt) {
			// Whitespace-only text counts as empty, so a summary of "  " hides the summary view.
			return txt == null || txt.trim().equals("");
		}

		private void setBootAnim(final BootAnimation anim) {
			// In cache mode an item that already has an icon skips the loader. The pending task on
			// this ImageView is cancelled first, so a load started while the recycled row showed
			// another item cannot overwrite the icon.
			if (mLoadFromCache && anim.getIcon() != null) {
				imageLoader.cancelDisplayTask(mIcon);
				mIcon.setImageDrawable(anim.getIcon());
			} else {
				imageLoader.displayImage(anim.getIconUrl(), mIcon, options,
						new ImageLoadingListener() {

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// Keeps the loaded bitmap on the item, so a later bind in cache
								// mode uses it without the loader.
								anim.setIcon(new BitmapDrawable(loadedImage));
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
						});
			}
			mName.setText(anim.getName());
			// The summary flag wins; with it on, the summary appears only when it has non-blank
			// text.
			if (!mShowSummary) {
				mDesc.setVisibility(View.GONE);

			} else if (!isEmpty(anim.getSummary())) {
				mDesc.setText(anim.getSummary());
				mDesc.setVisibility(View.VISIBLE);
			} else {
				mDesc.setVisibility(View.GONE);
			}
			if (anim.isFavorite()) {
				mFavorite.setVisibility(View.VISIBLE);
			} else {
				mFavorite.setVisibility(View.GONE);
			}

			if (anim.getDownloadStatus() == BootAnimation.DownloadStatus.Downloading) {
				Downloader downloader = anim.getDownloader();
				if (downloader != null) {
					// A negative progress is clamped, so -1 shows "0%" and an empty bar; the
					// maximum of 100 makes the value a percentage.
					int p = downloader.getProgress();
					if (p < 0)
						p = 0;
					mPrgText.setText(p + "%");
					mPrgBar.setProgress(p);
					mPrgBar.setMax(100);
				}
				mPrgLayout.setVisibility(View.VISIBLE);
				// Only the Downloaded state gets the check mark; every other state shows the
				// download icon.
				mDownload.setImageResource(R.drawable.download);
			} else if (anim.getDownloadStatus() == BootAnimation.DownloadStatus.Downloaded) {
				mPrgLayout.setVisibility(View.GONE);
				mDownload.setImageResource(R.drawable.check_mark);
			} else {
				mPrgLayout.setVisibility(View.GONE);
				mDownload.setImageResource(R.drawable.download);
			}

			// With the indicator off, the status icon is hidden after its image has been chosen
			// above.
			if (!mShowDownloadIndicator) {
				mDownload.setVisibility(View.GONE);
			}
		}
	}
}
