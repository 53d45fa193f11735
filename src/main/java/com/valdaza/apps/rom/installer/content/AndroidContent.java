package com.valdaza.apps.rom.installer.content;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.views.AndroidView;

/**
 * The base of the ROM installer's screens: an AndroidView around a root view, with a handler
 * on the main thread.
 */
public class AndroidContent extends AndroidView {

	protected Handler mHandler = getHandler();

	public AndroidContent(Context context, View rootView) {
		super(context, (ViewGroup) rootView);
	}

	protected void init() {
	}

	public void runOnUiThread(Runnable runnable) {
		mHandler.post(runnable);
	}

	public void showShortToast(String message) {
		Util.showShortToast(getContext(), message);
	}

}
