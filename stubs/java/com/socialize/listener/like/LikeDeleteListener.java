package com.socialize.listener.like;

import com.socialize.error.SocializeException;

/**
 * Stand-in for the Socialize service (not part of the app): the listener of an unlike.
 */
public interface LikeDeleteListener {

	public void onDelete();

	public void onError(SocializeException error);
}
