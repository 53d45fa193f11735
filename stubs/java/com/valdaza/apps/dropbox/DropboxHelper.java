package com.valdaza.apps.dropbox;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;

/**
 * Stand-in for the Dropbox helper (not part of the app): Dropbox is a sign-in service that is not
 * available here. The helper is never signed in, and logging in only notes that it can't be done.
 */
public class DropboxHelper {

	private static DropboxHelper sInstance;

	public DropboxAPI<?> mApi = new DropboxAPI<Object>();

	public DropboxHelper(Context context) {
	}

	public static DropboxHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DropboxHelper(context);
		}
		return sInstance;
	}

	public boolean isLoggedIn() {
		return false;
	}

	public void logIn() {
		Log.i("DropboxHelper", "Dropbox sign-in is not available");
	}

	public void onActivityResume() {
	}

}
