/*
 * Shows a GIF file whose path comes from the launching intent's data URI, using one of two
 * renderers chosen by an int extra under KEY_VIEW. The web-view renderer loads the file as a file
 * URI, and the decoder renderer is given the raw path and started with play(). Either way the
 * renderer sits centered in a full-screen LinearLayout.
 */
package com.valdaza.file.manager.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

public class GifViewer extends Activity {

	public static final int GIF_DECODER = 152;
	public static final int GIF_WEBVIEW = 153;
	public static final String KEY_VIEW = "view";

	private int view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			setTheme(android.R.style.Theme_Holo_NoActionBar);

		super.onCreate(savedInstanceState);

		String uri = getIntent().getData().getPath();
		Bundle b = getIntent().getExtras();
		// Stays -1 when there are no extras; a bundle without KEY_VIEW yields 0 from getInt, so
		// both cases, and any unknown value, fall through to the web view.
		int viewpref = -1;
		if (b != null)
			viewpref = b.getInt(KEY_VIEW);

		switch (viewpref) {
		case GIF_DECODER:
			view = GIF_DECODER;
			break;
		case GIF_WEBVIEW:
			view = GIF_WEBVIEW;
			break;
		default:
			view = GIF_WEBVIEW;
			break;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);

		if (view == GIF_WEBVIEW) {
			GifWebView web = new GifWebView(this, "file://" + uri);
			web.setBackgroundColor(Color.TRANSPARENT);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			web.setLayoutParams(lp);
			layout.addView(web);
			setContentView(layout);
		} else {
			GifView gif = new GifView(this);
			layout.addView(gif);
			setContentView(layout);
			gif.setGif(uri);
			gif.play();
		}
	}

}
