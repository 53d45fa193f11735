package com.valdaza.apps.app.manager.cloud.box;

import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.box.BoxHelper;

/**
 * Stand-in for the app manager's Box transfers (not part of the app): Box is a sign-in service that
 * is not available here (see com.box.androidlib), so no one is signed in and every transfer fails
 * at once.
 */
public class BoxAppDeleter {

	public interface BoxAppDeleteListener {
		void onStart(int numberOfFiles);
		void onProgress();
		void onFinished(CloudApp app);
		void onFailed(CloudApp app);
	}

	public BoxAppDeleter(BoxHelper box) {
	}

	public void execute(CloudApp app, BoxAppDeleteListener listener) {
		if (listener != null) listener.onFailed(app);
	}

}
