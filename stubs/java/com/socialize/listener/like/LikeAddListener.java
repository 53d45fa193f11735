package com.socialize.listener.like;

import com.socialize.entity.Like;
import com.socialize.error.SocializeException;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here.
 */
public interface LikeAddListener {

	public void onCreate(Like like);

	public void onError(SocializeException error);
}
