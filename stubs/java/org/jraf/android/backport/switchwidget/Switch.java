package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for jraf's backport of the Switch widget (not part of the app): on the API levels this
 * app runs on, the framework's own Switch is that widget.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
