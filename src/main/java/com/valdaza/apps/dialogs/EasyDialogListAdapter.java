/*
 * Binds each ListItem of the shared list to a row inflated from easy_dialog_list_item, reusing
 * recycled rows passed in as convertView. getView sets the icon and sub-label, hiding each when
 * null, then shows at most one right-hand mark by comparing mType exactly with the type constants.
 * The sub-label's theme colours are read from an inflated row into mSubLabelColors, so recycled
 * rows that had a custom colour can be reset. mTypeface, when set, applies to both labels of each
 * row bound afterwards.
 */
package com.valdaza.apps.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.jrummyapps.ui.R;

import java.util.List;

/**
 * Shows ListItems as rows of icon, label and sub-label. The type decides the mark on the right:
 * none, a radio button or a check box, each showing the item's checked flag.
 */
public class EasyDialogListAdapter extends BaseAdapter {

	/**
	 * These are compared with == in getView, so any value but the two choice types, such as 1,
	 * shows no mark.
	 */
	public static final int TYPE_ITEMS = 1;
	public static final int TYPE_SINGLE_CHOICE = 2;
	public static final int TYPE_MULTI_CHOICE = 4;

	private Context mContext;
	private List<ListItem> mListItems;
	private int mType;

	Typeface mTypeface;

	/**
	 * This is captured from each freshly inflated row, all made from the same layout.
	 */
	private ColorStateList mSubLabelColors;

	/**
	 * The list is kept, not copied, so changes to it show after notifyDataSetChanged.
	 */
	public EasyDialogListAdapter(Context context, List<ListItem> listItems, int type) {
		mContext = context;
		mListItems = listItems;
		mType = type;
	}

	public List<ListItem> getListItems() {
		return mListItems;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public ListItem getItem(int position) {
		return mListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.easy_dialog_list_item, parent, false);
			// This is read before any item colour is applied, so it holds the layout's default
			// colours.
			mSubLabelColors = ((TextView) convertView.findViewById(R.id.easy_item_sublabel)).getTextColors();
		}
		ListItem item = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.easy_item_icon);
		TextView label = (TextView) convertView.findViewById(R.id.easy_item_label);
		TextView subLabel = (TextView) convertView.findViewById(R.id.easy_item_sublabel);
		CompoundButton radio = (CompoundButton) convertView.findViewById(R.id.easy_item_radio);
		CompoundButton checkBox = (CompoundButton) convertView.findViewById(R.id.easy_item_checkbox);

		icon.setImageDrawable(item.icon);
		icon.setVisibility(item.icon == null ? View.GONE : View.VISIBLE);
		label.setText(item.label);
		subLabel.setText(item.subLabel);
		subLabel.setVisibility(item.subLabel == null ? View.GONE : View.VISIBLE);
		// A colour of 0 keeps the theme's text colour.
		if (item.subLabelColor != 0) {
			subLabel.setTextColor(item.subLabelColor);
		} else if (mSubLabelColors != null) {
			// A recycled row may still carry a previous item's custom colour.
			subLabel.setTextColor(mSubLabelColors);
		}
		if (mTypeface != null) {
			label.setTypeface(mTypeface);
			subLabel.setTypeface(mTypeface);
		}
		radio.setVisibility(mType == TYPE_SINGLE_CHOICE ? View.VISIBLE : View.GONE);
		checkBox.setVisibility(mType == TYPE_MULTI_CHOICE ? View.VISIBLE : View.GONE);
		// Both marks get the flag even when hidden; only the visible one shows it.
		radio.setChecked(item.checked);
		checkBox.setChecked(item.checked);
		return convertView;
	}

}
