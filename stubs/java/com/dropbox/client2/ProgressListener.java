package com.dropbox.client2;

/**
 * Stand-in for version 1 of the Dropbox SDK (not part of the app): a transfer's progress listener,
 * never called.
 */
public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 500;
	}

}
