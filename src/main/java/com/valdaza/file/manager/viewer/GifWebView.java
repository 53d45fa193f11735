package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.webkit.WebView;

/**
 * Shows a GIF (given by URL) in a WebView, which animates it.
 */
public class GifWebView extends WebView {

	public GifWebView(Context context, String url) {
		super(context);
		// file:// pages are refused unless allowed (the default since API 30)
		getSettings().setAllowFileAccess(true);
		loadUrl(url);
	}
}
