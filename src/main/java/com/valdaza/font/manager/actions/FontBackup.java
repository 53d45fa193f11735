/*
 * Copies font files between the system font directory and a backup directory, using dialogs to
 * pick the action and the files. show offers Backup, Restore or Cancel and calls backupFonts or
 * restoreFonts. restoreFonts fills mBackups and mCheckedItems, which the restore dialog's
 * listeners then read and change, so both fields belong to the dialog opened last. Backup copies
 * every entry it lists without asking, while restore copies only the ticked backups, sets their
 * mode and owner, and then offers a reboot.
 */
package com.valdaza.font.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.jrummyapps.fontinstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Backups/Restores <code>{@link FontInstallerActivity#SYSTEM_FONTS}</code> contents to/from
 * <code>{@link FontInstallerActivity#BACKUP_DIR}</code>.
 */
public class FontBackup {

	private Context mContext;
	/**
	 * Names of the entries in BACKUP_DIR as listed by the last restoreFonts call; indexes match
	 * mCheckedItems and the dialog rows.
	 */
	private String[] mBackups;
	private boolean[] mCheckedItems;

	public FontBackup(Context context) {
		mContext = context;
	}

	/**
	 * Copies the contents of <code>{@link FontInstallerActivity#SYSTEM_FONTS}</code>
	 * to <code>{@link FontInstallerActivity#BACKUP_DIR}</code>
	 * 
	 * @return always true
	 */
	public boolean backupFonts() {
		// listFiles gives null when SYSTEM_FONTS cannot be listed; then nothing is copied and no
		// backup directory is created.
		File[] system_fonts = FontInstallerActivity.SYSTEM_FONTS.listFiles();
		if (system_fonts != null) {
			FontInstallerActivity.BACKUP_DIR.mkdirs();
			CopyFile copy = new CopyFile(mContext, system_fonts, FontInstallerActivity.BACKUP_DIR);
			copy.setOverwriteFiles(true);
			copy.copy();
		}
		return true;
	}

	/**
	 * Copies the contents of <code>{@link FontInstallerActivity#BACKUP_DIR}</code>
	 * to <code>{@link FontInstallerActivity#SYSTEM_FONTS}</code>
	 */
	public void restoreFonts() {
		// list() is null if BACKUP_DIR is missing or cannot be listed; an empty directory instead
		// gives a zero-length array and a dialog with no rows.
		mBackups = FontInstallerActivity.BACKUP_DIR.list();

		if (mBackups == null) {
			Toast.makeText(
					mContext,
					mContext.getString(R.string.tst_no_backup_found),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Every backup starts ticked, so pressing Restore without changes restores all of them.
		final int numBackups = mBackups.length;
		mCheckedItems = new boolean[numBackups];
		for (int i = 0; i < numBackups; i++) {
			mCheckedItems[i] = true;
		}

		new EasyDialog.Builder(mContext)
				.setTitle(mContext.getString(R.string.db_restore))
				.setMultiChoiceItems(mBackups, mCheckedItems,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// which is the row index, the same index used into mBackups.
								mCheckedItems[which] = isChecked;
							}
						})
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.db_restore,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								List<File> backups = new ArrayList<File>();
								// Only ticked rows become files under BACKUP_DIR; for example,
								// with three backups and the second unticked, two files are
								// copied.
								for (int i = 0; i < mCheckedItems.length; i++) {
									if (mCheckedItems[i])
										backups.add(new File(FontInstallerActivity.BACKUP_DIR,
												mBackups[i]));
								}

								CopyFile copy = new CopyFile(mContext,
										backups.toArray(new File[] {}),
										FontInstallerActivity.SYSTEM_FONTS);
								// The reboot prompt is shown whatever value succeeded has.
								copy.setOnFinishedListener(new CopyFile.OnFinishedListener() {
									@Override
									public void OnFinished(boolean succeeded) {
										FontInstaller.promptReboot(mContext);
									}
								});
								copy.setOverwriteFiles(true);
								// Mode 0644 and owner 1000:1000 match what installExistingFont
								// gives the system fonts it overwrites.
								copy.setPermissionMode("0644");
								copy.setUidAndGid("1000", "1000");
								copy.copy();
							}
						}).show();
	}

	public void show() {
		final String[] items = {
				mContext.getString(R.string.db_backup),
				mContext.getString(R.string.db_restore),
				mContext.getString(R.string.db_cancel) };

		new EasyDialog.Builder(mContext)
				.setTitle(
						mContext.getString(R.string.a_backup_and_restore))
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Row 0 is backup and row 1 is restore; row 2, Cancel, only dismisses the
						// dialog.
						if (which == 0) {
							backupFonts();
						} else if (which == 1) {
							restoreFonts();
						}
					}
				}).show();
	}

}
