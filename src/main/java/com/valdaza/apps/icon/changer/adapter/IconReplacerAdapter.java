/*
 * Builds a list for reviewing icon replacements from maps with typed values. A row is either a
 * section title, an icon found in an installed APK, or an icon missing from the system. getView
 * picks the background by row kind, tags both ImageViews with the row's map, and lets
 * ViewHolder.setItem choose a layout state. Icon drawables are read from zip files on background
 * threads by loadNewImage and loadOriginalImage. The results are cached back into the same map
 * under "new_icon_img" and "original_icon_img", so later binds reuse them. setListItems must run
 * before the adapter is queried.
 */
package com.valdaza.apps.icon.changer.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.icon.changer.data.ThemeInstaller;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class IconReplacerAdapter extends BaseAdapter {
	private static final String TAG = "IconGridAdapter";
	private static final int TITLE_COLOR = 0xff2e2e2e;
	/**
	 * Static and overwritten by every constructor, so the background loaders use the resources of
	 * the most recently created adapter.
	 */
	private static Resources res;
	/**
	 * Built once when the class loads by appending 1000 periods in a loop.
	 */
	private static final String DOTS = getDots();
	private List<HashMap<String, Object>> mListItems;
	private LayoutInflater mInflater;
	/**
	 * Created on the thread that constructs the adapter, so posted results run on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;

	public IconReplacerAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		res = context.getResources();
	}

	// Trailing dots appended to the "will replace" text
	private static String getDots() {
		String dots = "";
		for (int i = 0; i < 1000; i++)
			dots += ".";
		return dots;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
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

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ic_list_icon_details, null);
			holder = new ViewHolder();

			holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.mOrgIcon = (ImageView) convertView.findViewById(R.id.original_icon);
			holder.mNewIcon = (ImageView) convertView.findViewById(R.id.new_icon);
			holder.mTextView = (TextView) convertView.findViewById(R.id.replace_text);
			holder.mFilename = (TextView) convertView.findViewById(R.id.filename);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Positions beyond the list produce no row.
		if (position >= mListItems.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			return null;
		}

		HashMap<String, Object> listItem = getItem(position);

		// Every map must carry a Boolean "is_title", because it is unboxed directly.
		if (holder.isTitle(listItem))
			convertView.setBackgroundColor(TITLE_COLOR);
		else
			convertView.setBackgroundColor(Color.TRANSPARENT);

		// The tags identify which map each view currently shows, so an asynchronous result can
		// tell whether its view was recycled for another row.
		holder.mNewIcon.setTag(listItem);
		holder.mOrgIcon.setTag(listItem);
		holder.setItem(listItem);

		return convertView;
	}

	/**
	 * Reads the image named by "new_icon_path" out of the zip at "zip_path" off the UI thread. It
	 * stores the result in the map and sets it on the view only if the view's tag is still the
	 * same map. A null result is stored too, so the next bind starts another load.
	 */
	public void loadNewImage(final ImageView newImageView, final HashMap<String, Object> listItem) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final String zipPath = (String) listItem.get("zip_path");
				final String newIconPath = (String) listItem.get("new_icon_path");
				final Drawable newImage = ThemeInstaller.getIconFromZIP(res, zipPath, newIconPath);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listItem.put("new_icon_img", newImage);
						// Compared by identity: a recycled view now tagged with a different map
						// keeps its current image.
						if (newImageView.getTag() == listItem)
							newImageView.setImageDrawable(newImage);
					}
				});
			}
		}.start();
	}

	/**
	 * When "found_in_apk" is true, reads "original_icon_path" from the APK at the package's
	 * sourceDir. Otherwise it produces no image. The cache is written before the recycle check, so
	 * the work is kept even if the view moved on.
	 */
	public void loadOriginalImage(final ImageView orgImageView, final HashMap<String, Object> item) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final boolean isInAPK = (Boolean) item.get("found_in_apk");

				Drawable image = null;

				if (isInAPK) {
					final PackageInfo pkgInfo = (PackageInfo) item.get("package_info");
					final String originalIconPath = (String) item.get("original_icon_path");
					final String apkPath = pkgInfo.applicationInfo.sourceDir;
					image = ThemeInstaller.getIconFromZIP(res, apkPath, originalIconPath);
				}

				final Drawable originalImage = image;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						item.put("original_icon_img", originalImage);
						if (orgImageView.getTag() != item)
							return;
						if (isInAPK) {
							// The original icon is made visible only for a checked row, matching
							// setMatchingIcon, which hides it for unchecked rows.
							if (orgImageView.getVisibility() != ImageView.VISIBLE && (Boolean) item.get("checked"))
								orgImageView.setVisibility(ImageView.VISIBLE);

							orgImageView.setImageDrawable(originalImage);
						} else {
							orgImageView.setVisibility(ImageView.GONE);
						}
					}
				});
			}
		}.start();
	}

	public void setListItems(List<HashMap<String, Object>> list) {
		mListItems = list;
	}

	class ViewHolder {
		private TextView mTextView, mFilename;
		private ImageView mOrgIcon, mNewIcon;
		private CheckBox mCheckBox;

		public boolean isTitle(HashMap<String, Object> item) {
			return (Boolean) item.get("is_title");
		}

		/**
		 * Each state below resets the typeface, size and visibilities it uses, because one holder
		 * is reused across title, matching and missing rows.
		 */
		public void setItem(HashMap<String, Object> item) {
			if (isTitle(item)) {
				setTitle(item);
			} else {
				boolean foundInAPK = (Boolean) item.get("found_in_apk");
				if (foundInAPK) {
					setMatchingIcon(item);
				} else {
					setMissingIcon(item);
				}
			}
		}

		/**
		 * Expects "new_icon_path", a Boolean "checked", and optionally the cached drawables. A
		 * cached drawable is shown at once; a missing one triggers a background load.
		 */
		public void setMatchingIcon(HashMap<String, Object> item) {
			mTextView.setTypeface(null, Typeface.NORMAL);
			mTextView.setTextSize(16);

			mCheckBox.setVisibility(CheckBox.VISIBLE);
			mFilename.setVisibility(View.VISIBLE);

			final String newIconPath = (String) item.get("new_icon_path");

			// Keeps only the last path segment. For example, "res/drawable/stat_sys_wifi.png"
			// gives "stat_sys_wifi.png".
			final String filename = new File("/" + newIconPath).getName();
			mFilename.setText(filename);

			Object newImg_ = item.get("new_icon_img");
			Object origImg_ = item.get("original_icon_img");

			if (newImg_ == null)
				loadNewImage(mNewIcon, item);
			else
				mNewIcon.setImageDrawable((Drawable) newImg_);

			if (origImg_ == null)
				loadOriginalImage(mOrgIcon, item);
			else
				mOrgIcon.setImageDrawable((Drawable) origImg_);

			boolean checked = (Boolean) item.get("checked");
			mCheckBox.setChecked(checked);

			// Checked rows show the replace text in white with the original icon visible.
			// Unchecked rows show the skip text in red and hide the original.
			if (checked) {
				mTextView.setText(mContext.getString(R.string.will_replace) + DOTS);
				mOrgIcon.setVisibility(ImageView.VISIBLE);
				mTextView.setTextColor(Color.WHITE);
			} else {
				mTextView.setText(mContext.getString(R.string.will_be_skipped));
				mOrgIcon.setVisibility(ImageView.GONE);
				mTextView.setTextColor(Color.RED);
			}
		}

		/**
		 * There is no original to compare against, so the checkbox and the original icon are
		 * hidden and only the new icon is loaded or reused.
		 */
		public void setMissingIcon(HashMap<String, Object> item) {
			mTextView.setText(mContext.getString(R.string.file_not_on_system));
			mTextView.setTypeface(null, Typeface.NORMAL);
			mTextView.setTextColor(Color.WHITE);
			mTextView.setTextSize(16);

			mFilename.setVisibility(View.VISIBLE);
			final String newIconPath = (String) item.get("new_icon_path");
			final String filename = new File("/" + newIconPath).getName();
			mFilename.setText(filename);

			mCheckBox.setVisibility(CheckBox.GONE);
			mOrgIcon.setVisibility(ImageView.GONE);

			Object newImg = item.get("new_icon_img");
			if (newImg == null)
				loadNewImage(mNewIcon, item);
			else
				mNewIcon.setImageDrawable((Drawable) newImg);
		}

		/**
		 * Title rows show "title_name" in bold at 22 and put "title_img" in the new-icon slot.
		 * They hide the checkbox, the original icon and the filename.
		 */
		public void setTitle(HashMap<String, Object> item) {
			mTextView.setTextColor(Color.WHITE);
			mCheckBox.setVisibility(CheckBox.GONE);
			mOrgIcon.setVisibility(ImageView.GONE);
			mFilename.setVisibility(View.GONE);

			mTextView.setText((String) item.get("title_name"));
			mTextView.setTypeface(null, Typeface.BOLD);
			mTextView.setTextSize(22);

			mNewIcon.setImageDrawable((Drawable) item.get("title_img"));
		}
	}
}
