package com.valdaza.file.manager.filelist;

import android.view.View;

/**
 * Called when a file of a FileList is clicked and the FileList does not open it itself.
 */
public interface OnFileClickListener {
	public void onFileClicked(View clickView, FileInfo fileInfo);
}
