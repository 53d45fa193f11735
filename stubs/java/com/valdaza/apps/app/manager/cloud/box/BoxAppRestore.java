package com.valdaza.apps.app.manager.cloud.box;

import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.box.BoxHelper;

/**
 * Stand-in for the app manager's Box transfers (not part of the app): Box is a sign-in service that
 * is not available here (see com.box.androidlib), so no one is signed in and every transfer fails
 * at once.
 */
public class BoxAppRestore {

	public interface OnRestoreListener {
		void onCancelled();
		void onDownloadStarted(int numberOfFiles, int filesSize);
		void onFailed();
		void onFinished();
		void onProgress(long progress, long total);
		void onRestoreFiles();
	}

	public BoxAppRestore(BoxHelper box) {
	}

	public void execute(CloudApp app, OnRestoreListener listener) {
		if (listener != null) listener.onFailed();
	}

	public void cancel() {
	}

}
