package com.socialize;

import android.app.Activity;

import com.socialize.entity.Entity;
import com.socialize.entity.View;
import com.socialize.listener.view.ViewAddListener;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: a view is recorded on the
 * phone only and counts for nothing.
 */
public class ViewUtils {

	public static void view(Activity activity, Entity entity, ViewAddListener listener) {
		listener.onCreate(new View());
	}
}
