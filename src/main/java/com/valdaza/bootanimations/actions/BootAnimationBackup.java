/*
 * Offers a backup-and-restore menu for the installed boot animation. show() lists Backup, Restore
 * and Cancel. backup() copies the file at the preference-chosen install location into BACKUP_DIR
 * under the same file name. restore() lists that folder and passes the chosen file, wrapped as a
 * BootAnimation, to BootAnimationInstaller. The install location is looked up on each backup, so a
 * changed setting takes effect without a new instance.
 */
package com.valdaza.bootanimations.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.bootanimations.data.ServerData;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.util.BootLocationUtil;
import com.jrummyapps.bootanimations.R;

import java.io.File;

/**
 * Backs up the installed boot animation to <code>{@link #BACKUP_DIR}</code> and restores a backup
 * to the install location.
 */
public class BootAnimationBackup {

	/**
	 * Backups sit in a subfolder of the boot animations folder and are named after the installed
	 * file, so backups taken from locations with the same file name share one path.
	 */
	public static final File BACKUP_DIR = new File(ServerData.BOOT_ANIMATIONS_DIR, "backups");

	private Context mContext;

	public BootAnimationBackup(Context context) {
		mContext = context;
	}

	private String getLocation() {
		return BootLocationUtil.getBootAnimationLocation(
				PreferenceManager.getDefaultSharedPreferences(mContext));
	}

	/**
	 * Copies the installed boot animation (read as root) into the backup folder under its own
	 * name.
	 */
	public void backup() {
		File current = new File(getLocation());
		// The folder is created before the copy so the destination's parent exists. The result is
		// ignored because mkdirs returns false when the folder is already there.
		BACKUP_DIR.mkdirs();
		// The && skips the root copy when nothing is installed at the location.
		boolean ok = current.exists()
				&& RootCommands.cp(current, new File(BACKUP_DIR, current.getName()));
		Toast.makeText(mContext, ok ? "Backed up " + current : "No boot animation at " + current,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Lets the user pick a backup and installs it like any other boot animation.
	 */
	public void restore() {
		final File[] backups = BACKUP_DIR.listFiles();
		// listFiles gives null when the folder is missing or unreadable and an empty array when it
		// holds nothing; both cases end with this toast.
		if (backups == null || backups.length == 0) {
			Toast.makeText(mContext, R.string.tst_no_backup_found, Toast.LENGTH_LONG).show();
			return;
		}
		// Row i of the dialog is backups[i], so the click index maps straight back to the file.
		String[] names = new String[backups.length];
		for (int i = 0; i < backups.length; i++)
			names[i] = backups[i].getName();
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.db_restore)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The backup is described by its own name, path and a generic zip icon,
						// then installed the same way as any other boot animation.
						BootAnimation ba = new BootAnimation();
						ba.setName(backups[which].getName());
						ba.setPath(backups[which].getAbsolutePath());
						ba.setZipFile(backups[which]);
						ba.setIcon(mContext.getResources().getDrawable(R.drawable.fb_zip));
						new BootAnimationInstaller(mContext).install(ba);
					}
				}).show();
	}

	public void show() {
		final String[] items = {
				mContext.getString(R.string.db_backup),
				mContext.getString(R.string.db_restore),
				mContext.getString(R.string.db_cancel) };

		new EasyDialog.Builder(mContext)
				.setTitle(R.string.dt_backup_and_restore)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Row 2 (Cancel) only dismisses the dialog.
						if (which == 0) {
							backup();
						} else if (which == 1) {
							restore();
						}
					}
				}).show();
	}
}
