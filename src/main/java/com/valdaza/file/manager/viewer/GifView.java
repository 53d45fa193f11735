/*
 * Decodes a GIF with GifDecoder and shows its frames one after another by reposting a single
 * Runnable on the view's message queue. play restarts the loop from frame 0, and detaching the
 * view stops it.
 */
package com.valdaza.file.manager.viewer;

import android.content.Context;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Plays a GIF file frame by frame, with GifDecoder, over and over.
 */
public class GifView extends ImageView {

	private final GifDecoder mDecoder = new GifDecoder();
	private int mFrame;

	private final Runnable mNextFrame = new Runnable() {
		public void run() {
			// With no decoded frames, for example after setGif failed to open the file, the loop
			// ends here and nothing is reposted.
			if (mDecoder.getFrameCount() == 0)
				return;
			setImageBitmap(mDecoder.getFrame(mFrame));
			int delay = mDecoder.getDelay(mFrame);
			// Wraps after the last frame, so with 3 frames the order is 0, 1, 2, 0.
			mFrame = (mFrame + 1) % mDecoder.getFrameCount();
			postDelayed(this, delay > 0 ? delay : 100);
		}
	};

	public GifView(Context context) {
		super(context);
	}

	public void setGif(String path) {
		try {
			mDecoder.read(new FileInputStream(path));
		} catch (FileNotFoundException e) {
		}
	}

	public void play() {
		// Drops any pending frame first, so calling play twice never runs two loops at once.
		removeCallbacks(mNextFrame);
		mFrame = 0;
		mNextFrame.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mNextFrame);
		super.onDetachedFromWindow();
	}
}
