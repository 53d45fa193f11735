package com.valdaza.apps.gdrive;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Google Drive helper (not part of the app): Google Drive is a sign-in service
 * that is not available here. The helper is never signed in, and logging in only notes that it
 * can't be done.
 */
public class DriveHelper {

	public DriveHelper(Context context) {
	}

	public DriveHelper init(boolean logIn) {
		return this;
	}

	public boolean isLoggedIn() {
		return false;
	}

	public void logIn() {
		Log.i("DriveHelper", "Google Drive sign-in is not available");
	}

	/** No sign-in is ever started, so no result is ever this helper's. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
