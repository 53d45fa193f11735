package com.box.androidlib.ResponseListeners;

import com.box.androidlib.DAO.User;

import java.io.IOException;

/**
 * Plain stand-in for the Box SDK, which is not rebuilt here.
 */
public interface GetAccountInfoListener {

	public void onComplete(User user, String status);

	public void onIOException(IOException e);
}
