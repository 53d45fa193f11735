package com.socialize;

import android.app.Activity;
import android.widget.Toast;

import com.socialize.entity.Entity;

/**
 * Stand-in for the Socialize service (not part of the app): comments cannot be read or sent, which
 * a toast says.
 */
public class CommentUtils {

	public static void showCommentView(Activity activity, Entity entity) {
		Toast.makeText(activity, "Comments are not available", Toast.LENGTH_LONG).show();
	}
}
