package com.socialize;

import android.app.Activity;
import android.widget.Toast;

import com.socialize.entity.Entity;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: comments cannot be read or
 * sent, which a toast says.
 */
public class CommentUtils {

	public static void showCommentView(Activity activity, Entity entity) {
		Toast.makeText(activity, "Comments are not available", Toast.LENGTH_LONG).show();
	}
}
