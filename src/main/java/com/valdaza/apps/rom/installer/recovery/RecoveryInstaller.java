/*
 * Asks the user to confirm flashing a recovery, then installs it on a background thread. The
 * worker reuses the download file if it already exists, and otherwise downloads it from the
 * recovery's URL. It then runs the recovery's install command as root, falling back to its
 * secondary command. On success the recovery's key is stored in RomPrefs, and a success or failure
 * toast is shown through a Handler.
 */
package com.valdaza.apps.rom.installer.recovery;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.jrummyapps.rominstaller.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.recovery.RecoveryParser.Recovery;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.util.main.Util;

import java.io.File;

/**
 * Downloads a recovery image of the manifest and flashes it as root.
 */
public class RecoveryInstaller {

	public interface FlashListener {
	}

	private final Context mContext;

	public RecoveryInstaller(Context context) {
		mContext = context;
	}

	public static File getRecoveryDownloadDirectory(Context context) {
		return new File(Root.getSdcardPath(), "romtoolbox/recoveries");
	}

	public void requestInstall(final Recovery recovery, FlashListener listener) {
		// A null recovery shows no dialog.
		if (recovery == null) return;
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.flash)
				.setMessage(recovery.displayName)
				.setNegativeButton(R.string.db_cancel, null)
				.setPositiveButton(R.string.flash, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						install(recovery);
					}

				}).show();
	}

	private void install(final Recovery recovery) {
		// Created on the thread handling the dialog click, so the worker's toast is shown on that
		// thread.
		final Handler handler = new Handler();
		new Thread() {

			@Override
			public void run() {
				File file = recovery.getDownloadFile(mContext);
				file.getParentFile().mkdirs();
				// Short-circuit order matters: an existing file skips the download, a failed
				// download skips both install commands, and the secondary command runs only when
				// the primary one fails.
				boolean success = (file.exists() || NetworkUtil.downloadFromUrl(recovery.url, file.getPath()))
						&& (Root.executeAsRoot(recovery.getInstallCommand(mContext)).success()
						|| Root.executeAsRoot(recovery.getSecondaryInstallCommand(mContext)).success());
				if (success) {
					// Stored only on success, so the saved key names the last recovery flashed.
					new RomPrefs(mContext).setString(RomPrefs.KEY_CURRENT_RECOVERY, recovery.getRecoveryKey());
				}
				Util.showShortToast(handler, mContext, mContext.getString(success ? R.string.success : R.string.failed));
			}

		}.start();
	}

}
