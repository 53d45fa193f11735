package com.box.androidlib.ResponseListeners;

import java.io.IOException;

/**
 * Stand-in for the Box SDK (not part of the app): the listener of a logout.
 */
public interface LogoutListener {

	public void onComplete(String status);

	public void onIOException(IOException e);
}
