package com.valdaza.apps.app.manager.cloud.box;

import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.box.BoxHelper;

import java.util.List;

/**
 * Stand-in for the app manager's Box transfers (not part of the app): Box is a sign-in service that
 * is not available here (see com.box.androidlib), so no one is signed in and every transfer fails
 * at once.
 */
public class BoxCloudAppLister {

	public interface OnListCloudAppListener {
		void onFailed();
		void onFinished(List<CloudApp> backups);
		void onFound(CloudApp cloudApp);
	}

	public BoxCloudAppLister(BoxHelper box) {
	}

	public void list(OnListCloudAppListener listener) {
		listener.onFailed();
	}

}
