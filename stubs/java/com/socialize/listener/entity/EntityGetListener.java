package com.socialize.listener.entity;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;

/**
 * Stand-in for the Socialize service (not part of the app): the listener of an entity fetch.
 */
public interface EntityGetListener {

	public void onGet(Entity entity);

	public void onError(SocializeException error);
}
