/*
 * Binds a list of Theme objects to rows that show icon, name, developer, price and rating. getView
 * reuses rows through a ViewHolder kept in each view's tag, and the holder fills the row from one
 * Theme. An icon comes from the Theme when it already holds a drawable; otherwise the shared image
 * loader fetches the icon URL and stores the result back in the Theme. setListItems must be called
 * before the list asks for a count, since mThemes is assigned only there.
 */
package com.valdaza.apps.theme.chooser.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valdaza.apps.theme.chooser.types.Theme;
import com.valdaza.apps.theme.chooser.util.MainUtil;
import com.jrummyapps.themechooserthemes.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class ThemeListAdapter extends BaseAdapter {

	private static final String TAG = "ThemeListAdapter";

	private List<Theme> mThemes;
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources resources;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public ThemeListAdapter(Context context) {
		mContext = context;
		resources = context.getResources();
		mInflater = LayoutInflater.from(context);

		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// While an icon downloads, the default app icon is shown; loaded images are cached in
		// memory and on disc.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.sym_def_app_icon)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}

	@Override
	public int getCount() {
		return mThemes.size();
	}

	@Override
	public Theme getItem(int position) {
		return mThemes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when the list changes.
		return position;
	}

	public List<Theme> getListItems() {
		return mThemes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated only when there is none to reuse; its child views are looked up
		// once and kept in the holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tc_list_item, null);
			holder = new ViewHolder();

			holder.mIconPlaceholder = (LinearLayout)convertView.findViewById(R.id.icon_placeholder);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			holder.mName = (TextView) convertView.findViewById(R.id.name);
			holder.mDeveloper = (TextView) convertView.findViewById(R.id.developer);
			holder.mPrice = (TextView) convertView.findViewById(R.id.price);
			holder.mRatingBar = (RatingBar) convertView.findViewById(R.id.rating);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the end of the list yields null instead of a row.
		if (position >= mThemes.size()) {
			Log.i(TAG, "WTF: position out of range in adapter");
			return null;
		}
		holder.setItem(getItem(position));
		return convertView;
	}

	public void setListItems(List<Theme> list) {
		mThemes = list;
	}

	class ViewHolder {
		private LinearLayout mIconPlaceholder;
		private ImageView mIcon;
		private TextView mName;
		private TextView mDeveloper;
		private TextView mPrice;
		private RatingBar mRatingBar;

		private void setItem(final Theme theme) {
			mName.setText(theme.getName());
			mDeveloper.setText(theme.getDeveloper());
			mPrice.setText(theme.getPrice());
			mRatingBar.setRating(theme.getRatingValue());

			loadIcon(theme);
			// Tapping the icon area opens the quick action popup for this row's theme.
			mIconPlaceholder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainUtil.showQuickAction(mContext, theme, v);
				}
			});
		}

		private void loadIcon(final Theme theme) {
			Drawable icon = theme.getIcon();
			// When the theme already has an icon, any pending download for this reused ImageView
			// is cancelled, so a late result for an earlier row cannot replace it.
			if (icon != null) {
				imageLoader.cancelDisplayTask(mIcon);
				mIcon.setImageDrawable(icon);
			} else {
				imageLoader.displayImage(theme.getIconUrl(), mIcon, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Saving the bitmap in the theme lets later bindings of the same theme
						// skip the loader.
						theme.setIcon(new BitmapDrawable(resources, loadedImage));
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {}
				});
			}
		}
	}
}
