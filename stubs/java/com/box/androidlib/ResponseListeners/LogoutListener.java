package com.box.androidlib.ResponseListeners;

import java.io.IOException;

/**
 * Plain stand-in for the Box SDK, which is not rebuilt here.
 */
public interface LogoutListener {

	public void onComplete(String status);

	public void onIOException(IOException e);
}
