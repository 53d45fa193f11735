package com.socialize.listener.like;

import com.socialize.entity.Like;
import com.socialize.error.SocializeException;

/**
 * Stand-in for the Socialize service (not part of the app): the listener of a like.
 */
public interface LikeAddListener {

	public void onCreate(Like like);

	public void onError(SocializeException error);
}
