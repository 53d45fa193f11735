package com.socialize;

import android.app.Activity;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;
import com.socialize.listener.like.LikeAddListener;
import com.socialize.listener.like.LikeDeleteListener;

/**
 * Stand-in for the Socialize service (not part of the app): likes cannot be sent, so both calls
 * report an error.
 */
public class LikeUtils {

	private static final String UNAVAILABLE = "Socialize is not available";

	public static void like(Activity activity, Entity entity, LikeAddListener listener) {
		listener.onError(new SocializeException(UNAVAILABLE));
	}

	public static void unlike(Activity activity, String key, LikeDeleteListener listener) {
		listener.onError(new SocializeException(UNAVAILABLE));
	}
}
