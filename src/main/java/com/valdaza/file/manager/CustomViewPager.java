package com.valdaza.file.manager;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that leaves horizontal drags on the given scroll views (toolbars, navigation bar) to
 * them instead of turning the page.
 */
public class CustomViewPager extends ViewPager {

	private int[] mScrollViewIds;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewIds(int[] ids) {
		mScrollViewIds = ids;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mScrollViewIds != null) {
			Rect rect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				for (int id : mScrollViewIds) {
					View view = getChildAt(i).findViewById(id);
					if (view != null && view.isShown() && view.getGlobalVisibleRect(rect)
							&& rect.contains((int) event.getRawX(), (int) event.getRawY()))
						return false;
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}
}
