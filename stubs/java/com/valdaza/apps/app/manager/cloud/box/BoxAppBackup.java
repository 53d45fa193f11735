package com.valdaza.apps.app.manager.cloud.box;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.box.BoxHelper;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the app manager's Box transfers (not part of the app): Box is a sign-in service that
 * is not available here (see com.box.androidlib), so no one is signed in and every transfer fails
 * at once.
 */
public class BoxAppBackup {

	public interface OnUploadBackupListener {
		void onStart();
		void onStartUploading(List<File> files);
		void onStartUploadFile(File file);
		void onProgress(File file, long progress);
		void onFinished();
		void onFailed(String error);
		void onCleanUp();
		void onCancelled();
	}

	private OnUploadBackupListener mListener;

	public BoxAppBackup(BoxHelper box, AppInfo app) {
	}

	public BoxAppBackup setBackupData(boolean backupData) {
		return this;
	}

	public BoxAppBackup setOnUploadBackupListener(OnUploadBackupListener listener) {
		mListener = listener;
		return this;
	}

	public void execute() {
		if (mListener != null) mListener.onFailed("Not signed in to Box");
	}

	public void cancel() {
	}

}
