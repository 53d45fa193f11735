/*
 * Callback for a long press on a bookmark row, given the row's view and the saved path.
 */
package com.valdaza.file.manager.bookmarks;

import android.view.View;

public interface OnBookmarkLongClickListener {
	public void onBookmarkLongClick(View view, String path);
}
