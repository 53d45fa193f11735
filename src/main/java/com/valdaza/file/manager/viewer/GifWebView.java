package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.webkit.WebView;

/**
 * Shows a GIF (given by URL) in a WebView, which animates it.
 */
public class GifWebView extends WebView {

	public GifWebView(Context context, String url) {
		super(context);
		loadUrl(url);
	}
}
