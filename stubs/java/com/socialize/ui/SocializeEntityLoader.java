package com.socialize.ui;

import android.app.Activity;
import android.content.Context;

import com.socialize.entity.Entity;

/**
 * Stand-in for the Socialize service (not part of the app): opens an entity in the app. The
 * stand-in never calls one.
 */
public interface SocializeEntityLoader {

	public boolean canLoad(Context context, Entity entity);

	public void loadEntity(Activity activity, Entity entity);
}
