package com.valdaza.file.manager.filelist;

import android.view.View;

/**
 * Called when a file of a FileList is long-pressed.
 */
public interface OnFileLongClickListener {
	public void onFileLongClick(View longClickView, FileInfo fileInfo);
}
