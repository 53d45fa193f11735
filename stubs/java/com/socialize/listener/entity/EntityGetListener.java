package com.socialize.listener.entity;

import com.socialize.entity.Entity;
import com.socialize.error.SocializeException;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here.
 */
public interface EntityGetListener {

	public void onGet(Entity entity);

	public void onError(SocializeException error);
}
