package com.valdaza.apps.quickaction;

import android.content.Context;

/**
 * QuickAction whose items run in a row (HORIZONTAL) or in a column (VERTICAL, the default).
 */
public class QuickAction3D extends QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public QuickAction3D(Context context) {
		this(context, VERTICAL);
	}

	public QuickAction3D(Context context, int orientation) {
		super(context, orientation);
	}
}
