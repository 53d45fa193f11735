package com.valdaza.font.manager.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdaza.font.manager.types.Font;
import com.jrummyapps.fontinstaller.R;

import java.util.List;

/**
 * Binds Font items to rows. With previews on, each name is drawn in its own typeface once that
 * has been loaded; togglePreview switches every row back to the default face and again.
 */
public class FontListAdapter extends BaseAdapter {

	private List<Font> mFonts;
	private LayoutInflater mInflater;
	private boolean mShowPreview = true;

	public FontListAdapter(Activity activity) {
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return mFonts.size();
	}

	@Override
	public Font getItem(int position) {
		return mFonts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the same list instance passed to setListItems, so callers filter it in place.
	 */
	public List<Font> getListItems() {
		return mFonts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fi_list_item, null);
		}
		Font font = mFonts.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(font.getName());
		name.setTypeface(mShowPreview && font.getTypeface() != null ? font.getTypeface()
				: Typeface.DEFAULT);
		convertView.findViewById(R.id.favorite).setVisibility(
				font.isFavorite() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	public void setListItems(List<Font> list) {
		this.mFonts = list;
	}

	public void togglePreview() {
		mShowPreview = !mShowPreview;
		notifyDataSetChanged();
	}
}
