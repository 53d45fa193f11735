// Stand-in for the Dropbox SDK (v1), a sign-in service that is not available here.
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);

	public long progressInterval() {
		return 500;
	}

}
