package com.valdaza.apps.quickaction;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdaza.liberty.toolboxprp.R;

/**
 * One entry of a QuickAction: an icon (R.id.iv_icon) beside a title. Titles and icons given as
 * resource ids are resolved when the QuickAction builds the view.
 */
public class ActionItem {

	private int mActionId = -1;
	private String mTitle;
	private int mTitleId;
	private Drawable mIcon;
	private int mIconId;
	private Integer mIconColorFilter;
	private Integer mTextColor;
	private View mView;

	public ActionItem() {
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	/** The string resource id given to setTitle(int), or 0. */
	public int getStringId() {
		return mTitleId;
	}

	/** Null until the item is added to a QuickAction. */
	public View getView() {
		return mView;
	}

	public void setActionId(int actionId) {
		mActionId = actionId;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public void setIcon(int resId) {
		mIconId = resId;
	}

	public void setIconColorFilter(int color) {
		mIconColorFilter = color;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitle(int resId) {
		mTitleId = resId;
	}

	View createView(Context context, int imageSize, Typeface typeface) {
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		ImageView icon = new ImageView(context);
		icon.setId(R.id.iv_icon);
		if (mIconId != 0) icon.setImageResource(mIconId);
		else icon.setImageDrawable(mIcon);
		if (mIconColorFilter != null) icon.setColorFilter(mIconColorFilter);
		int size = imageSize > 0 ? imageSize : LinearLayout.LayoutParams.WRAP_CONTENT;
		layout.addView(icon, new LinearLayout.LayoutParams(size, size));
		TextView title = new TextView(context);
		title.setText(mTitleId != 0 ? context.getString(mTitleId) : mTitle);
		title.setTextColor(mTextColor != null ? mTextColor : 0xffffffff);
		if (typeface != null) title.setTypeface(typeface);
		title.setPadding(pad, 0, 0, 0);
		layout.addView(title);
		mView = layout;
		return layout;
	}
}
