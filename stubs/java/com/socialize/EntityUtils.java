package com.socialize;

import android.app.Activity;

import com.socialize.entity.Entity;
import com.socialize.listener.entity.EntityGetListener;

/**
 * Stand-in for the Socialize service (not part of the app): hands back the entity with zero counts.
 */
public class EntityUtils {

	public static void getEntity(Activity activity, String key, EntityGetListener listener) {
		listener.onGet(Entity.newInstance(key, key));
	}
}
