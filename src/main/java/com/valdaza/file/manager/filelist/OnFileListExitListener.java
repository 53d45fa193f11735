package com.valdaza.file.manager.filelist;

/**
 * Called when the user leaves a FileList (the exit toolbar item or the back key at the top).
 */
public interface OnFileListExitListener {
	public void onFileListExit();
}
