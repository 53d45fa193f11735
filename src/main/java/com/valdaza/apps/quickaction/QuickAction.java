package com.valdaza.apps.quickaction;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu of action items shown under an anchor view, one item under the other. Tapping an item
 * closes the popup and reports the item's position and action id to the listener.
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	protected Context mContext;
	private LinearLayout mTrack;
	private List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	/** Icon size in pixels; 0 keeps each icon's own size. */
	private int mImageSize;
	private Typeface mTypeface;

	public QuickAction(Context context) {
		this(context, LinearLayout.VERTICAL);
	}

	protected QuickAction(Context context, int orientation) {
		super(context);
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		setContentView(mTrack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xf0222222));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/**
	 * Builds the item's view now, so ActionItem.getView() works from here on. Icon size and
	 * typeface must therefore be set before the items are added.
	 */
	public void addActionItem(final ActionItem item) {
		final int pos = mActionItems.size();
		mActionItems.add(item);
		View view = item.createView(mContext, mImageSize, mTypeface);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null) mListener.onItemClick(QuickAction.this, pos, item.getActionId());
			}
		});
		mTrack.addView(view);
	}

	public ActionItem getActionItem(int index) {
		return mActionItems.get(index);
	}

	public void setImageSize(int size) {
		mImageSize = size;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
