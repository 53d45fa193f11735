package com.box.androidlib;

import com.box.androidlib.ResponseListeners.GetAccountInfoListener;
import com.box.androidlib.ResponseListeners.LogoutListener;

/**
 * Stand-in for the Box SDK (not part of the app): no one is ever signed in, so no token is valid
 * for an account, and logging out always succeeds.
 */
public class Box {

	private Box() {
	}

	public static Box getInstance(String apiKey) {
		return new Box();
	}

	public void getAccountInfo(String authToken, GetAccountInfoListener listener) {
		listener.onComplete(null, "not_logged_in");
	}

	public void logout(String authToken, LogoutListener listener) {
		listener.onComplete("logout_ok");
	}
}
