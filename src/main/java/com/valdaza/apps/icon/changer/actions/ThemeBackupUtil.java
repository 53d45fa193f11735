/*
 * Backs up the original icons from installed APKs into a zip before a theme install. createBackup
 * asks for a name, defaulting to the current time. doBackup then extracts each checked icon on a
 * worker thread into a per-package folder under the temp directory. The main-thread handler next
 * dismisses the progress dialog and zips the temp directory into the icon backup directory. When
 * the archive is done, the temp directory is deleted, the completion listener is told, and the
 * backup is added to ThemeBackupList. promptBackup only asks whether to back up, install without
 * one, or cancel, and leaves the action to its listener.
 */
package com.valdaza.apps.icon.changer.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.data.ThemeBackupList;
import com.valdaza.apps.icon.changer.util.Consts;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipException;

public class ThemeBackupUtil extends IconAction {

	private static final String TAG = "ThemeBackup";

	private static final String KEY_FILE_TO_EXTRACT = "file_to_extract";
	private static final String KEY_OUTPUT_DIR = "output_dir";
	private static final String KEY_APK_SOURCE_DIR = "apk_source_dir";

	private EasyDialog mPbarDialog;
	/**
	 * Built in doBackup and read by the worker thread; each entry maps the three KEY_ constants to
	 * strings.
	 */
	private List<HashMap<String, String>> mFilesToBackup;
	private OnBackupCompleteListener mOnBackupCompleteListener;

	/**
	 * After the zip is written: deletes the temp directory, then notifies the
	 * listener. Then it adds the archive to ThemeBackupList when one exists. A failure adding it
	 * is only logged.
	 */
	private Archive.OnArchiveCreatedListener mOnArchiveCreatedListener = new Archive.OnArchiveCreatedListener() {
		@Override
		public void OnArchiveCreated(boolean success, File archive) {
			onComplete();
			if (mOnBackupCompleteListener != null)
				mOnBackupCompleteListener.onBackupComplete(success, archive);
			ThemeBackupList themeBackupList = ThemeBackupList.getThemeBackupList();
			if (themeBackupList != null) {
				try {
					themeBackupList.addBackupToList(ThemeBackupList.convertFileToThemeBackup(archive));
				} catch (Exception e) {
					Log.e(TAG, "Failed adding " + archive + " to backup list", e);
				}
			}
		}
	};

	/**
	 * Set by setDefaultBackupName and by every edit in the name dialog; createBackupArchive
	 * appends .zip to it when missing.
	 */
	private String mBackupName = null;

	private static final int MSG_UPDATE_PROGRESS = 0;
	private static final int MSG_DISMISS_DIALOG = 1;
	private static final int MSG_CREATE_ARCHIVE = 2;

	/**
	 * The handler binds to the Looper of the thread that constructs this object, so messages sent
	 * from the worker thread run there; constructing it on a thread with no Looper throws.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Skipped once the Activity is finishing, because the dialog belongs to it.
				if (mPbarDialog != null && !isFinishing()) mPbarDialog.incrementProgress();
				break;
			case MSG_DISMISS_DIALOG:
				if (mPbarDialog != null && !isFinishing()) mPbarDialog.dismiss();
				break;
			// Handled after every progress and dismiss message, because all of them are queued in
			// order from the same worker thread.
			case MSG_CREATE_ARCHIVE:
				createBackupArchive();
				break;
			}
		};
	};

	public ThemeBackupUtil(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public ThemeBackupUtil(Context context, int themeId) {
		super(context, themeId);
	}

	private void createBackupArchive() {
		// A name of "backup" becomes "backup.zip", while "x.zip" is kept as it is.
		if (!mBackupName.endsWith(".zip"))
			mBackupName = mBackupName + ".zip";
		File archive = new File(Consts.ICON_BACKUP_DIR, mBackupName);
		archive.getParentFile().mkdirs();
		// Zips the top-level entries of the temp directory, which are the per-package folders
		// doBackup created.
		File[] filesToArchive = new File(Consts.TMP_DIR).listFiles();
		Archive backup = new Archive(mContext, archive, filesToArchive, Archive.ArchiveType.Zip);
		backup.setOnArchiveCreatedListener(mOnArchiveCreatedListener);
		try {
			backup.create();
		} catch (Exception e) {
			Log.e(TAG, "Failed creating backup", e);
		}
	}

	/**
	 * Keeps only rows that are not titles, were found in the APK and are checked. Each kept row's
	 * output folder is TMP_DIR plus the package name plus the parent of the icon path, so
	 * "res/drawable/a.png" in com.example goes under TMP_DIR + "com.example/res/drawable". A row
	 * missing any of the three Boolean keys throws a NullPointerException on unboxing.
	 */
	private List<HashMap<String, String>> getFilesToBackup(List<HashMap<String, Object>> selectedItems) {
		List<HashMap<String, String>> filesToBackup = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, Object> item : selectedItems) {
			if ((Boolean) item.get("is_title")) continue;
			if ((Boolean) item.get("found_in_apk") && (Boolean) item.get("checked")) {
				String original_icon_path = (String) item.get("original_icon_path");
				PackageInfo info = (PackageInfo) item.get("package_info");
				String outputDir = new File(Consts.TMP_DIR + info.packageName + File.separator + original_icon_path).getParent();
				HashMap<String, String> backupInfo = new HashMap<String, String>();
				backupInfo.put(KEY_FILE_TO_EXTRACT, original_icon_path);
				backupInfo.put(KEY_APK_SOURCE_DIR, info.applicationInfo.sourceDir);
				backupInfo.put(KEY_OUTPUT_DIR, outputDir);
				filesToBackup.add(backupInfo);
			}
		}
		return filesToBackup;
	}

	/**
	 * A context that is not an Activity is treated as never finishing.
	 */
	private boolean isFinishing() {
		if (mContext != null && mContext instanceof Activity) {
			return ((Activity) mContext).isFinishing();
		}
		return false;
	}

	/**
	 * Deletion is done before the listener hears of the backup, so it cannot remove the files of
	 * an install that the listener starts in the same temp directory.
	 */
	private void onComplete() {
		FileUtils.deleteDirectory(new File(Consts.TMP_DIR));
	}

	private void setDefaultBackupName() {
		// hh is the 12-hour clock with no AM/PM marker, so 2:05:09 PM and 2:05:09 AM both give the
		// time part 02-05-09.
		mBackupName = new SimpleDateFormat("dd-MM-yyyy_hh-mm-ss").format(new Date());
	}

	private void setTmpDIR() {
		// Removes files left by an earlier run, so the zip holds only this backup's extractions.
		File tmpDIR = new File(Consts.TMP_DIR);
		if (tmpDIR.exists()) {
			FileUtils.deleteDirectory(tmpDIR);
		}
		tmpDIR.mkdirs();
	}

	public void createBackup(final List<HashMap<String, Object>> selectedItems) {
		setDefaultBackupName();
		new EasyDialog.Builder(mContext, mThemeId)
		.setTitle(R.string.dt_theme_backup)
		.setEditText(
				mBackupName, mBackupName, new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s,
							int start, int before, int count) {
						// The name is tracked on every keystroke, so OK reads the current text
						// without querying the field.
						mBackupName = s.toString();
					}
				})
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						dlg.dismiss();
					}
				})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						// OK does nothing, and the dialog stays open, when the name is blank or a
						// file with that name, with or without .zip, already exists in the backup
						// directory.
						if (!(mBackupName.trim().equals("") || new File(Consts.ICON_BACKUP_DIR, mBackupName).exists() || new File(Consts.ICON_BACKUP_DIR, mBackupName + ".zip").exists())) {
							dlg.dismiss();
							doBackup(selectedItems);
						}
					}
				})
				.show();
	}

	public void doBackup(final List<HashMap<String, Object>> selectedItems) {
		mFilesToBackup = getFilesToBackup(selectedItems);
		// The bar's maximum is the number of files, and each extraction attempt adds one step
		// whether it succeeds or fails.
		mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(R.string.please_wait)
				.setMessage(R.string.dm_backing_up_files)
				.setTitleBarProgress(true)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setHorizontalProgress(mFilesToBackup.size(), 0, "")
				.show();

		new Thread() {
			public void run() {

				// Gives this thread a Looper without ever starting the loop, so it only satisfies
				// code that requires one to exist.
				Looper.prepare();

				setTmpDIR();

				for (HashMap<String, String> backupInfo : mFilesToBackup) {
					String fileToExtract = backupInfo.get(KEY_FILE_TO_EXTRACT);
					String outputDir = backupInfo.get(KEY_OUTPUT_DIR);
					String apkSourceDir = backupInfo.get(KEY_APK_SOURCE_DIR);
					try {
						File outFile = new File(outputDir);
						// A failure on one file is logged, and the backup carries on with whatever
						// else was extracted.
						if (!outFile.exists()) outFile.mkdirs();
						ArchiveUtil.unzipSingleFile(apkSourceDir, outputDir, fileToExtract);
					} catch (ZipException e) {
						Log.e(TAG, "Failed to extract " + fileToExtract, e);
					} catch (IOException e) {
						Log.e(TAG, "Failed to extract " + fileToExtract, e);
					}
					mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
				}

				// The dismiss message is queued before the archive is created, so the progress
				// dialog is gone before zipping starts.
				mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				mHandler.sendEmptyMessage(MSG_CREATE_ARCHIVE);
			}
		}.start();
	}

	/**
	 * The choices reported by the three buttons in promptBackup.
	 */
	public enum BackupChoice {
		INSTALL_WITHOUT_BACKUP,
		CANCEL_INSTALL,
		BACKUP_AND_INSTALL
	}

	/**
	 * Cancelling with back dismisses the dialog without calling the listener; only the three
	 * buttons report a choice.
	 */
	public void promptBackup(final OnPromptBackupListener listener) {
		new EasyDialog.Builder(mContext, mThemeId)
		.setCancelable(true)
		.setCanceledOnTouchOutside(false)
		.setIcon(R.drawable.tb_refresh)
		.setTitle(R.string.dt_theme_backup)
		.setMessage(R.string.dm_theme_backup)
		.setNegativeButton(R.string.db_theme_backup_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				listener.onButtonClicked(BackupChoice.INSTALL_WITHOUT_BACKUP);
			}
		})
		.setNeutralButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				listener.onButtonClicked(BackupChoice.CANCEL_INSTALL);
			}
		})
		.setPositiveButton(R.string.db_theme_backup_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				listener.onButtonClicked(BackupChoice.BACKUP_AND_INSTALL);
			}
		}).show();
	}

	public interface OnBackupCompleteListener {
		public void onBackupComplete(boolean success, File backupFile);
	}

	public interface OnPromptBackupListener {
		public void onButtonClicked(BackupChoice choice);
	}

	/**
	 * The listener is called from OnArchiveCreated after the temp directory is deleted, with the
	 * success flag and file passed straight from Archive.
	 */
	public void setOnBackupCompleteListener(OnBackupCompleteListener listener) {
		mOnBackupCompleteListener = listener;
	}
}
