/*
 * A TimePicker that, on each touch-down, asks its ancestors not to intercept the gesture, so an
 * enclosing scrolling view leaves the drag to the picker.
 */
package com.valdaza.apps.rom.installer.updates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.TimePicker;

public class CustomTimePicker extends TimePicker {
	
	public CustomTimePicker(Context context) {
		super(context);
	}

	public CustomTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Keep scrolling parents from stealing touches from the picker
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			ViewParent p = getParent();
			if (p != null)
				p.requestDisallowInterceptTouchEvent(true);
		}
		// Returning false means the picker itself never takes events away from its own child
		// controls.
		return false;
	}
}
