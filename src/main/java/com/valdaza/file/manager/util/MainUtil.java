package com.valdaza.file.manager.util;

import android.content.Context;

import com.valdaza.apps.views.AndroidView;

/**
 * Small helpers shared by the file browser and the tools that borrow its dialogs.
 */
public class MainUtil {

	/**
	 * The theme of the browser's dialogs.
	 */
	public static int getDialogTheme() {
		return android.R.style.Theme_Holo_Dialog;
	}

	public static float convertDpToPixel(float dp, Context context) {
		return AndroidView.convertDpToPixel(dp, context);
	}
}
