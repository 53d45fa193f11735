package com.socialize;

import android.app.Activity;

import com.socialize.entity.Entity;
import com.socialize.entity.View;
import com.socialize.listener.view.ViewAddListener;

/**
 * Stand-in for the Socialize service (not part of the app): a view is recorded on the phone only
 * and counts for nothing.
 */
public class ViewUtils {

	public static void view(Activity activity, Entity entity, ViewAddListener listener) {
		listener.onCreate(new View());
	}
}
