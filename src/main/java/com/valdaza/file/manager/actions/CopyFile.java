package com.valdaza.file.manager.actions;

import android.content.Context;
import android.os.Handler;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

/**
 * Copies files on a background thread, as root where the app can't, behind a progress dialog.
 * One file can be copied to a named file (which is replaced), or several into a folder, where an
 * existing name gets a " - Copy" name unless overwriting is set.
 */
public class CopyFile {

	public interface OnFinishedListener {
		public void OnFinished(boolean succeeded);
	}

	private final Context mContext;
	private final File[] mFiles;
	private final File mDestination;
	private final boolean mIntoFolder;
	private boolean mOverwriteFiles;
	private String mPermissionMode;
	private String mUid, mGid;
	private OnFinishedListener mOnFinishedListener;

	public CopyFile(Context context, File file, File destFile) {
		mContext = context;
		mFiles = new File[] { file };
		mDestination = destFile;
		mIntoFolder = false;
		mOverwriteFiles = true;
	}

	public CopyFile(Context context, File[] files, File destDir) {
		mContext = context;
		mFiles = files;
		mDestination = destDir;
		mIntoFolder = true;
	}

	public void setOnFinishedListener(OnFinishedListener listener) {
		mOnFinishedListener = listener;
	}

	public void setOverwriteFiles(boolean overwrite) {
		mOverwriteFiles = overwrite;
	}

	/**
	 * Octal mode, such as "0644", given to each copy.
	 */
	public void setPermissionMode(String mode) {
		mPermissionMode = mode;
	}

	public void setUidAndGid(String uid, String gid) {
		mUid = uid;
		mGid = gid;
	}

	public void copy() {
		final EasyDialog dialog = new EasyDialog.Builder(mContext).setTitle(R.string.please_wait)
				.setCancelable(false).setIndeterminateProgress(R.string.dm_copying_files).show();
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				boolean success = true;
				for (File file : mFiles)
					success &= copy(file);
				final boolean result = success;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (mOnFinishedListener != null)
							mOnFinishedListener.OnFinished(result);
					}
				});
			}
		}.start();
	}

	private boolean copy(File file) {
		File dest = mIntoFolder ? new File(mDestination, file.getName()) : mDestination;
		if (!mOverwriteFiles)
			dest = FileUtils.getCopyFile(dest);
		boolean success = FileUtils.copy(file, dest)
				|| (file.isDirectory() ? RootCommands.cp(file, dest) : Root.copy(file, dest));
		if (success && mPermissionMode != null)
			success = RootCommands.chmod(dest, mPermissionMode);
		if (success && mUid != null)
			success = RootCommands.chown(dest.getAbsolutePath(), mUid, mGid);
		return success;
	}
}
