/*
 * Base for icon dialog actions, holding the Context and the dialog theme id that subclasses pass
 * to EasyDialog.Builder.
 */
package com.valdaza.apps.icon.changer.actions;

import android.content.Context;

import com.valdaza.apps.dialogs.EasyDialog;

public class IconAction {
	
	protected Context mContext;
	protected int mThemeId;
	
	public IconAction(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	public IconAction(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}
}
