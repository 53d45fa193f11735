/*
 * Copies a boot animation's zip to the install location chosen in preferences using root commands,
 * after first checking that the file is a valid zip. install shows a progress dialog with a
 * Minimize button, then starts a worker thread. The worker remounts the destination's mount
 * read-write if one is found, copies the zip, sets mode 0755 and remounts it read-only. Results
 * come back through mHandler: the progress dialog is dismissed unless it was minimized, and the
 * result goes to the OnInstallListener if one is set, or else to a toast.
 */
package com.valdaza.bootanimations.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.util.BootLocationUtil;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.bootanimations.R;

import java.io.File;

public class BootAnimationInstaller {
	
	private static final String TAG = "BootAnimationInstaller";
	
	/**
	 * Bundle key that carries the copy result from the worker to mHandler.
	 */
	private static final String KEY_RESULT = "result";
	
	private static final int DISMISS_PROGRESS = 0;
	private static final int INSTALL_COMPLETE = 1;
	
	private Context mContext;
	private int mThemeId;
	
	/**
	 * Resolved once in the constructor, so a later change to the preference does not affect an
	 * existing installer.
	 */
	private String mInstallLocation;
	
	private EasyDialog mPbarDialog;
	private OnInstallListener mOnInstallListener;
	
	/**
	 * Set by the Minimize button, which has already dismissed the dialog, so DISMISS_PROGRESS then
	 * leaves it alone.
	 */
	private boolean mIsMinimized;
	
	/**
	 * OnInstalled receives the copy result; OnFailed is called only when the user acknowledges the
	 * corrupt-zip dialog.
	 */
	public interface OnInstallListener {
		public void OnInstalled(boolean result);
		public void OnFailed();
	}
	
	public BootAnimationInstaller(Context context) {
		this(context, MainUtil.getDialogTheme());
	}
	
	public BootAnimationInstaller(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
		mInstallLocation = BootLocationUtil.getBootAnimationLocation(
				PreferenceManager.getDefaultSharedPreferences(mContext));
	}
	
	/**
	 * Bound to the constructing thread's looper by the no-argument constructor, so listener
	 * callbacks and toasts run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS:
				if (!mIsMinimized && mPbarDialog != null) {
					mPbarDialog.dismiss();
				}
				break;
			case INSTALL_COMPLETE:
				final boolean result = msg.getData().getBoolean(KEY_RESULT);
				if (mOnInstallListener != null) {
					mOnInstallListener.OnInstalled(result);
				} else {
					if (result) {
						Toast.makeText(mContext,
								R.string.tst_install_complete,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(mContext, R.string.tst_install_failed,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * When FileUtils.isZipFile rejects the path, it shows a dialog and returns false, and install
	 * stops before the progress dialog or thread is created.
	 */
	private boolean checkZipFile(String zipFile) {
		if (!FileUtils.isZipFile(zipFile)) {
			new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(false)
				.setCancelable(true)
				.setTitle(R.string.dt_corrupt_zip)
				.setMessage(R.string.dm_ba_corrupt_zip)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mOnInstallListener != null) {
							mOnInstallListener.OnFailed();
						}
					}
				})
				.show();
			return false;
		}
		return true;
	}
	
	public void install(final BootAnimation bootAnimation) {
		if (!checkZipFile(bootAnimation.getZipFile().getAbsolutePath())) {
			return;
		}
		mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setIcon(bootAnimation.getIcon())
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(mContext.getString(
						R.string.db_installing, bootAnimation.getName()))
				.setPositiveButton(R.string.db_minimize, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mIsMinimized = true;
						dialog.dismiss();
					}
				}).show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				boolean result;
				File zipFile = bootAnimation.getZipFile();
				// The remount targets the mount that contains the destination path; if none
				// matches, the copy runs without remounting.
				File installLocation = new File(mInstallLocation);
				Remounter.Mount m = Remounter.getMountFromPath(installLocation.getAbsolutePath());
				if (m != null) {
					Remounter.remount(m, "rw");
				}
				Log.i(TAG, "Copying " + zipFile + " to " + installLocation);
				// result reflects only the copy; the chmod outcome is not checked.
				result = RootCommands.cp(zipFile, installLocation);
				RootCommands.chmod(installLocation, "0755");
				if (m != null) {
					Remounter.remount(m, "ro");
				}
				mHandler.sendEmptyMessage(DISMISS_PROGRESS);
				Message msgComplete = mHandler.obtainMessage(INSTALL_COMPLETE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_RESULT, result);
				msgComplete.setData(data);
				msgComplete.setTarget(mHandler);
				// The delay lets the progress dialog be dismissed before the listener or toast
				// reports the result.
				mHandler.sendMessageDelayed(msgComplete, 500);
			}
		}.start();
	}
	
	/**
	 * The handler reads the listener when the result message arrives, so it must be set before
	 * then to receive OnInstalled.
	 */
	public void setOnInstallListener(OnInstallListener listener) {
		mOnInstallListener = listener;
	}
	
}
