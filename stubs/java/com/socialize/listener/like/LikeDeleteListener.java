package com.socialize.listener.like;

import com.socialize.error.SocializeException;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here.
 */
public interface LikeDeleteListener {

	public void onDelete();

	public void onError(SocializeException error);
}
