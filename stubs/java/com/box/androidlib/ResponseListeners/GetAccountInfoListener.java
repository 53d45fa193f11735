package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.User;

import java.io.IOException;

/**
 * Stand-in for the Box SDK (not part of the app): the listener of an account info request.
 */
public interface GetAccountInfoListener {

	public void onComplete(User user, String status);

	public void onIOException(IOException e);
}
