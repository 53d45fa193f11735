/*
 * Renders generic rows of up to three parts, an icon, a title and a summary, from maps keyed by
 * the KEY_ constants. Each value may be given directly or as an Android resource id. Any part that
 * is absent or of another type has its view hidden. getView recycles rows through a ViewHolder
 * stored in the row's tag. setListItems must be called first, because getCount and getItem read
 * the list without a null check.
 */
package com.valdaza.apps.icon.changer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jrummyapps.thememanager.R;

import java.util.HashMap;
import java.util.List;

public class IconicListAdapter extends BaseAdapter {
	private List<HashMap<String, Object>> mItems;
	private LayoutInflater mInflater;
	private Context mContext;

	public IconicListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public HashMap<String, Object> getItem(int position) {
		// Unlike the bounds checks in getView, this lets an out-of-range position throw
		// IndexOutOfBoundsException.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<HashMap<String, Object>> getListItems() {
		return mItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row has its views looked up once and cached in the holder; a recycled row reuses
		// them.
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

		// Returns no row when the position lies beyond the list.
		if (position >= mItems.size()) {
			Log.d("IconicListAdapter", "position out of range in adapter");
			return null;
		}

		holder.setItem(mItems.get(position));

		return convertView;
	}

	public void setListItems(List<HashMap<String, Object>> items) {
		mItems = items;
	}

	/**
	 * Map keys read by ViewHolder.setItem; callers fill their maps with these names.
	 */
	public static final String KEY_ICON = "icon";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SUMMARY = "summary";

	public class ViewHolder {
		private TextView mTitle;
		private ImageView mIcon;
		private TextView mSummary;

		private void setItem(HashMap<String, Object> item) {
			Object icon = item.get(KEY_ICON);
			Object title = item.get(KEY_TITLE);
			Object summary = item.get(KEY_SUMMARY);

			// A Drawable is shown as is and an Integer is treated as a drawable resource id.
			// Anything else, including null, collapses the icon.
			if (icon != null && icon instanceof Drawable) {
				mIcon.setImageDrawable((Drawable) icon);
				mIcon.setVisibility(ImageView.VISIBLE);
			} else if (icon != null && icon instanceof Integer) {
				mIcon.setImageResource((Integer) icon);
				mIcon.setVisibility(ImageView.VISIBLE);
			} else {
				mIcon.setVisibility(ImageView.GONE);
			}

			// A String is shown directly and an Integer is resolved through getString as a string
			// resource id. Any other value hides the title.
			if (title != null && title instanceof String) {
				mTitle.setText((String) title);
				mTitle.setVisibility(TextView.VISIBLE);
			} else if (title != null && title instanceof Integer) {
				mTitle.setText(mContext.getString((Integer) title));
				mTitle.setVisibility(TextView.VISIBLE);
			} else {
				mTitle.setVisibility(TextView.GONE);
			}

			// Same rule as the title, so a row can omit its summary and show only the title line.
			if (summary != null && summary instanceof String) {
				mSummary.setText((String) summary);
				mSummary.setVisibility(TextView.VISIBLE);
			} else if (summary != null && summary instanceof Integer) {
				mSummary.setText(mContext.getString((Integer) summary));
				mSummary.setVisibility(TextView.VISIBLE);
			} else {
				mSummary.setVisibility(TextView.GONE);
			}

		}
	}
}
