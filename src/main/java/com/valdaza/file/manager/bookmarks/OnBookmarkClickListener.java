/*
 * Callback for a tap on a bookmark row, given the row's view and the saved path.
 */
package com.valdaza.file.manager.bookmarks;

import android.view.View;

public interface OnBookmarkClickListener {
	public void onBookmarkClick(View view, String path);
}
