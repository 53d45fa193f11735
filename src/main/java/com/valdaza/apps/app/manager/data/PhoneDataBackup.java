/*
 * Shows the dialogs that back up, restore and delete phone data, and runs the chosen jobs. There
 * are two kinds of backup. XML exports (bookmarks, call logs, contacts, playlists, settings, SMS,
 * user dictionary) are written by ExportTask and read back by ImportTask. Tar.gz archives are made
 * by DeviceDataBackup and are offered only on rooted devices. Each list row stores its title
 * string id in item.data, and that id decides its file, its export type number and its
 * DeviceDataBackup call. XML work always runs first and then chains into the archive work. The
 * constructor must run before any file lookup, because the lookup reads the static preferences it
 * sets.
 */
package com.valdaza.apps.app.manager.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valdaza.apps.app.manager.backup.BackupConsts;
import com.valdaza.apps.app.manager.backup.BackupTask;
import com.valdaza.apps.app.manager.backup.exporter.ExportTask;
import com.valdaza.apps.app.manager.backup.parser.ImportTask;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.util.DeviceDataBackup;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.appmanager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PhoneDataBackup {

	/**
	 * Archive names inside the app_data folder. Backup, restore and file lookup all build paths
	 * from these, so renaming one leaves existing archives unlisted.
	 */
	public static final String FNAME_ACCOUNTS = "accounts.tar.gz";
	public static final String FNAME_BLUETOOTH = "bluetoothd.tar.gz";
	public static final String FNAME_DATA_USAGE = "data_usage.tar.gz";
	public static final String FNAME_LOCATION = "location.tar.gz";
	public static final String FNAME_MMS = "mms.tar.gz";
	public static final String FNAME_WALLPAPER = "wallpaper.tar.gz";
	public static final String FNAME_WIDGETS = "appwidgets.tar.gz";
	public static final String FNAME_WIFI = "wifi.tar.gz";

	/**
	 * Parallel by index with XML_EXPORT_STRING_IDS: the non-root dialog loops over this array's
	 * length and indexes both, so the two must stay the same length (7).
	 */
	private static final int[] XML_EXPORT_DRAWABLE_IDS = new int[] { R.drawable.ic_action_bookmark_blue,
			R.drawable.ic_action_phone_start_blue, R.drawable.ic_action_phone_start_blue,
			R.drawable.ic_action_list_blue, R.drawable.ic_action_settings_blue, R.drawable.ic_action_sms_blue,
			R.drawable.ic_action_book_blue };

	/**
	 * The title ids handled as XML exports; isStringIdFromXmlExportStringIds uses this to tell XML
	 * rows from archive rows.
	 */
	private static final int[] XML_EXPORT_STRING_IDS = new int[] { R.string.bookmarks, R.string.calllogs,
			R.string.contacts, R.string.playlists, R.string.settings, R.string.smsmessages, R.string.userdictionary };

	/**
	 * Created when the class is initialized, so it uses the looper of that thread; the worker
	 * threads post every dialog and toast change through it.
	 */
	static final Handler mHandler = new Handler();

	/**
	 * Parallel by index with TITLE_IDS (15 entries each); the root and restore loops bound on this
	 * length and index both arrays with it.
	 */
	private static final int[] DRAWABLE_IDS = new int[] { R.drawable.ic_action_user_blue,
			R.drawable.ic_action_tiles_large_blue, R.drawable.ic_action_bluetooth_blue,
			R.drawable.ic_action_bookmark_blue, R.drawable.ic_action_phone_start_blue, R.drawable.ic_action_users_blue,
			R.drawable.ic_action_clock_blue, R.drawable.ic_action_bargraph_blue, R.drawable.ic_action_list_blue,
			R.drawable.ic_action_settings_blue, R.drawable.ic_action_sms_blue, R.drawable.ic_action_sms_blue,
			R.drawable.ic_action_book_blue, R.drawable.ic_action_brush_blue, R.drawable.ic_action_wifi_blue };

	private static final int[] TITLE_IDS = new int[] { R.string.accounts, R.string.app_widgets,
			R.string.bluetooth_pairing, R.string.bookmarks, R.string.calllogs, R.string.contacts,
			R.string.country_language_and_timezone, R.string.data_usage, R.string.playlists, R.string.settings,
			R.string.smsmessages, R.string.mms, R.string.userdictionary, R.string.wallpaper, R.string.wifi_settings };

	/**
	 * Static but replaced by every constructor call; the static file lookup and the worker threads
	 * read it to find the backup root.
	 */
	private static SharedPreferences mSharedPrefs;

	/**
	 * The list dialog shown most recently, backup or restore; the delete paths remove rows from it
	 * and refresh or dismiss it.
	 */
	private EasyDialog mBackupDialog;
	/**
	 * Progress dialog shared by the archive backup and restore threads; updateProgressMessage
	 * rewrites its text.
	 */
	private EasyDialog mProgressDialog;

	private Context mContext;
	/**
	 * Reset to false whenever a backup dialog is built and set by the root dialog's positive
	 * button before export starts. The export's onFinished reads it to decide whether to chain
	 * backupPhoneData.
	 */
	private boolean mBackupDeviceData;

	public PhoneDataBackup(Context c) {
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		mContext = c;
	}

	private void askDelete(final ListItem item) {
		// The file is resolved before the dialog opens, so the Yes handler deletes the file of the
		// row that was long-pressed.
		final File file = getBackupFileFromStringId((Integer) item.data);
		new EasyDialog.Builder(mContext)
				.setTitle(item.label)
				.setIcon(item.icon)
				.setTitleFont(Font.getRobotoRegular(mContext.getAssets()))
				.setMainFont(Font.getRobotoLight(mContext.getAssets()))
				.setMessage(R.string.dm_ask_delete_phone_data_backup)
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						file.delete();
						// If this was the last row, the whole dialog is closed instead of being
						// left empty. The row is removed without checking whether delete()
						// succeeded.
						if (mBackupDialog.getListItems().size() == 1)
							mBackupDialog.dismiss();
						else {
							mBackupDialog.getListItems().remove(item);
							mBackupDialog.getListAdapter().notifyDataSetChanged();
						}
					}
				}).show();
	}

	private void backupPhoneData(final List<ListItem> items) {
		// Shown on the calling thread; the worker thread below only changes it by posting through
		// mHandler.
		mProgressDialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_HOLO).setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.prg_backing_up).setIndeterminateHorizontalProgress("").show();
		new Thread() {
			@Override
			public void run() {
				// Gives the worker thread a Looper, so code on it that needs Looper.myLooper(),
				// such as creating a Handler, does not throw; loop() is never started.
				Looper.prepare();
				// Must match the path built in getBackupFileFromStringId and restorePhoneData, or
				// the restore dialog will not find these archives. Example: a backup dir of
				// /sdcard/b gives /sdcard/b/App_Backups/app_data.
				final String appBackupDir = AppUtils.getBackupDir(mSharedPrefs) + "/App_Backups/app_data";
				// Creates the folder with root commands before any archive is written into it.
				RootCommands.mkdir(appBackupDir);
				for (final ListItem item : items) {
					if (item.checked) {
						final int titleId = (Integer) item.data;
						// Only the eight archive ids make an archive. XML rows that are checked
						// fall to the else branch and do not change the progress text.
						boolean didBackup = true;
						if (titleId == R.string.accounts) {
							final File file = new File(appBackupDir, FNAME_ACCOUNTS);
							DeviceDataBackup.backupAccounts(mContext, file);
						} else if (titleId == R.string.app_widgets) {
							final File file = new File(appBackupDir, FNAME_WIDGETS);
							DeviceDataBackup.backupAppWidgets(mContext, file);
						} else if (titleId == R.string.bluetooth_pairing) {
							final File file = new File(appBackupDir, FNAME_BLUETOOTH);
							DeviceDataBackup.backupBluetoothPairings(mContext, file);
						} else if (titleId == R.string.country_language_and_timezone) {
							final File file = new File(appBackupDir, FNAME_LOCATION);
							DeviceDataBackup.backupCountryLanguageAndTimeZoneData(mContext, file);
						} else if (titleId == R.string.data_usage) {
							final File file = new File(appBackupDir, FNAME_DATA_USAGE);
							DeviceDataBackup.backupDataUsage(mContext, file);
						} else if (titleId == R.string.wallpaper) {
							final File file = new File(appBackupDir, FNAME_WALLPAPER);
							DeviceDataBackup.backupWallpaper(mContext, file);
						} else if (titleId == R.string.wifi_settings) {
							final File file = new File(appBackupDir, FNAME_WIFI);
							DeviceDataBackup.backupWifiAccessPoints(mContext, file);
						} else if (titleId == R.string.mms) {
							final File file = new File(appBackupDir, FNAME_MMS);
							DeviceDataBackup.backupMms(mContext, file);
						} else
							didBackup = false;
						if (didBackup) {
							updateProgressMessage(titleId);
						}
					}
				}
				// Runs once after every checked row has been handled; mHandler is the same handler
				// the progress updates go through.
				mProgressDialog.dismiss(mHandler);
			}
		}.start();
	}

	private void deleteSelectedBackups() {
		for (ListItem item : mBackupDialog.getCheckedItems()) {
			File file = getBackupFileFromStringId((Integer) item.data);
			// A row is kept only when its file exists, delete() returned false and the file still
			// exists. A null file, or one already missing, still removes the row.
			if (file != null && !(file.delete()) && file.exists())
				continue;
			mBackupDialog.getListItems().remove(item);
		}
		// With no rows left the dialog closes; otherwise the adapter is told the list shrank.
		if (mBackupDialog.getListItems().isEmpty()) {
			mBackupDialog.dismiss();
		} else {
			mBackupDialog.getListAdapter().notifyDataSetChanged();
		}
		// The success toast shows even when some rows could not be deleted.
		Toast t = Toast.makeText(mContext, R.string.tst_success_multi_delete, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	private void export(final List<ListItem> items, int[] page) {
		// A 0 to 100 horizontal dialog handed to ExportTask; page holds the export type ids from
		// getSelectedBackupIds.
		ProgressDialog progress = new ProgressDialog(mContext);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setProgress(0);
		progress.setMax(100);
		progress.setMessage("");
		new ExportTask(progress, page, new BackupTask.OnBackupTaskListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgressUpdate(int progress) {
			}

			@Override
			public void onFinished() {
				// The only chaining point after export: archive backup starts after the XML export
				// finishes. A cancelled export starts nothing.
				if (mBackupDeviceData) {
					backupPhoneData(items);
				}
			}

			@Override
			public void onCancelled() {
			}
		}).execute();
	}

	/**
	 * Maps a title id to its backup file. XML ids map to "<name>_export.xml" in BackupConsts.DIR
	 * (SMS uses "messages"), archive ids map into app_data, and any other id returns null. XML ids
	 * return before the preferences are read.
	 */
	private static File getBackupFileFromStringId(int id) {
		if (id == R.string.bookmarks)
			return new File(BackupConsts.DIR, "bookmarks" + "_export.xml");
		if (id == R.string.calllogs)
			return new File(BackupConsts.DIR, "calllogs" + "_export.xml");
		if (id == R.string.contacts)
			return new File(BackupConsts.DIR, "contacts" + "_export.xml");
		if (id == R.string.playlists)
			return new File(BackupConsts.DIR, "playlists" + "_export.xml");
		if (id == R.string.settings)
			return new File(BackupConsts.DIR, "settings" + "_export.xml");
		if (id == R.string.smsmessages)
			return new File(BackupConsts.DIR, "messages" + "_export.xml");
		if (id == R.string.userdictionary)
			return new File(BackupConsts.DIR, "userdictionary" + "_export.xml");
		final String appBackupDir = AppUtils.getBackupDir(mSharedPrefs) + "/App_Backups/app_data";
		if (id == R.string.accounts)
			return new File(appBackupDir, FNAME_ACCOUNTS);
		if (id == R.string.app_widgets)
			return new File(appBackupDir, FNAME_WIDGETS);
		if (id == R.string.bluetooth_pairing)
			return new File(appBackupDir, FNAME_BLUETOOTH);
		if (id == R.string.country_language_and_timezone)
			return new File(appBackupDir, FNAME_LOCATION);
		if (id == R.string.data_usage)
			return new File(appBackupDir, FNAME_DATA_USAGE);
		if (id == R.string.wallpaper)
			return new File(appBackupDir, FNAME_WALLPAPER);
		if (id == R.string.wifi_settings)
			return new File(appBackupDir, FNAME_WIFI);
		if (id == R.string.mms)
			return new File(appBackupDir, FNAME_MMS);
		return null;
	}

	// Maps checked title ids to the export type ids used by ExportTask
	private int[] getSelectedBackupIds(List<ListItem> list) {
		// Converts checked title ids in list order, not sorted order. Example: checking bookmarks,
		// contacts and wifi gives [1, 8]; wifi has no export number and is dropped. With nothing
		// matched it returns an empty array, never null.
		List<Integer> selection = new ArrayList<Integer>();
		for (ListItem item : list) {
			if (item.checked) {
				int id = (Integer) item.data;
				if (id == R.string.bookmarks) {
					selection.add(1);
				} else if (id == R.string.calllogs) {
					selection.add(2);
				} else if (id == R.string.contacts) {
					selection.add(8);
				} else if (id == R.string.playlists) {
					selection.add(5);
				} else if (id == R.string.settings) {
					selection.add(6);
				} else if (id == R.string.smsmessages) {
					selection.add(3);
				} else if (id == R.string.userdictionary) {
					selection.add(4);
				}
			}
		}
		int[] result = new int[selection.size()];
		for (int i = 0; i < result.length; ++i)
			result[i] = selection.get(i);
		return result;
	}

	private boolean isDeviceDataBackupNeeded(List<ListItem> list) {
		// Without root this is always false, so archive rows are never backed up or restored. With
		// root it returns true on the first checked row that is not an XML id.
		Root root = new Root(mContext);
		if (!root.isRooted())
			return false;
		for (ListItem item : list) {
			if (item.checked)
				if (!isStringIdFromXmlExportStringIds((Integer) item.data))
					return true;
		}
		return false;
	}

	private boolean isStringIdFromXmlExportStringIds(int id) {
		// Linear scan over the seven XML title ids.
		for (int element : XML_EXPORT_STRING_IDS) {
			if (id == element) {
				return true;
			}
		}
		return false;
	}

	private void restorePhoneData(final List<ListItem> items) {
		mProgressDialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_HOLO).setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.prg_restoring).setIndeterminateHorizontalProgress("").show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// Same path as in backupPhoneData and getBackupFileFromStringId; the restore calls
				// are a mirror of the backup calls.
				String appBackupDir = AppUtils.getBackupDir(mSharedPrefs) + "/App_Backups/app_data";
				Log.i("PhoneDataBackup", "Restoring data...");
				for (final ListItem item : items) {
					if (item.checked) {
						final int titleId = (Integer) item.data;
						boolean didRestore = true;
						if (titleId == R.string.accounts) {
							final File file = new File(appBackupDir, FNAME_ACCOUNTS);
							DeviceDataBackup.restoreAccounts(mContext, file);
						} else if (titleId == R.string.app_widgets) {
							final File file = new File(appBackupDir, FNAME_WIDGETS);
							DeviceDataBackup.restoreAppWidgets(mContext, file);
						} else if (titleId == R.string.bluetooth_pairing) {
							final File file = new File(appBackupDir, FNAME_BLUETOOTH);
							DeviceDataBackup.restoreBluetoothPairings(mContext, file);
						} else if (titleId == R.string.country_language_and_timezone) {
							final File file = new File(appBackupDir, FNAME_LOCATION);
							DeviceDataBackup.restoreCountryLanguageAndTimeZoneData(mContext, file);
						} else if (titleId == R.string.data_usage) {
							final File file = new File(appBackupDir, FNAME_DATA_USAGE);
							DeviceDataBackup.restoreDataUsage(mContext, file);
						} else if (titleId == R.string.wallpaper) {
							final File file = new File(appBackupDir, FNAME_WALLPAPER);
							DeviceDataBackup.restoreWallpaper(mContext, file);
						} else if (titleId == R.string.wifi_settings) {
							final File file = new File(appBackupDir, FNAME_WIFI);
							DeviceDataBackup.restoreWifiAccessPoints(mContext, file);
						} else if (titleId == R.string.mms) {
							final File file = new File(appBackupDir, FNAME_MMS);
							DeviceDataBackup.restoreMms(mContext, file);
						} else
							didRestore = false;
						if (didRestore) {
							updateProgressMessage(titleId);
						}
					}
				}
				// After every checked row is restored, one posted runnable shows the toast, closes
				// the progress dialog and opens the reboot prompt, in that order.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "Restore complete", Toast.LENGTH_LONG).show();
						mProgressDialog.dismiss();
						RebootHelper.getPromptRebootDialog(mContext).show();
					}
				});
			}
		}.start();
	}

	private void updateProgressMessage(int id) {
		// Turns the resource id of the row just finished into its title text.
		updateProgressMessage(mContext.getString(id));
	}

	private void updateProgressMessage(final String msg) {
		// Posted because both callers run on worker threads. The builder's text is changed first,
		// and rebuild() then applies it to the dialog on screen.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.getBuilder().setIndeterminateHorizontalProgress(msg);
				mProgressDialog.rebuild();
			}
		});
	}

	/**
	 * Deletes the XML files and archives of all 15 titles whether or not the device is rooted; no
	 * dialog is touched.
	 */
	public void deleteAllBackups() {
		for (int i = 0; i < TITLE_IDS.length; i++) {
			File file = getBackupFileFromStringId(TITLE_IDS[i]);
			if (file != null && file.exists())
				file.delete();
		}
	}

	public void showBackupOptions() {
		final Root root = new Root(mContext);
		// Root status alone picks the list: all 15 rows with root, the seven XML rows without.
		if (root.isRooted())
			showBackupOptionsForRootUsers();
		else
			showBackupOptionsForNonRootUsers();
	}

	public void showBackupOptionsForNonRootUsers() {
		final List<ListItem> items = new ArrayList<ListItem>();
		final Resources res = mContext.getResources();
		mBackupDeviceData = false;
		// Only XML rows are listed here, so the positive button only ever starts an export.
		for (int i = 0; i < XML_EXPORT_DRAWABLE_IDS.length; i++) {
			Drawable icon = res.getDrawable(XML_EXPORT_DRAWABLE_IDS[i]);
			String title = mContext.getString(XML_EXPORT_STRING_IDS[i]);
			ListItem item = new ListItem(icon, title, true);
			item.data = XML_EXPORT_STRING_IDS[i];
			items.add(item);
		}
		mBackupDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.btn_backup_important_data)
				.setTitleCheckBox(true, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						mBackupDialog.checkAll(checked);
					}
				}).setMultiChoiceItems(items, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.btn_backup, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int[] xmlBackupIds = getSelectedBackupIds(items);
						// With no XML row checked, pressing Backup does nothing.
						boolean xmlBackupNeeded = xmlBackupIds != null && xmlBackupIds.length > 0;
						if (xmlBackupNeeded)
							export(items, xmlBackupIds);
					}
				}).show();
	}

	public void showBackupOptionsForRootUsers() {
		final List<ListItem> items = new ArrayList<ListItem>();
		final Resources res = mContext.getResources();
		mBackupDeviceData = false;
		// Lists all 15 titles, XML rows and archive rows together.
		for (int i = 0; i < DRAWABLE_IDS.length; i++) {
			Drawable icon = res.getDrawable(DRAWABLE_IDS[i]);
			String title = mContext.getString(TITLE_IDS[i]);
			ListItem item = new ListItem(icon, title, true);
			item.data = TITLE_IDS[i];
			items.add(item);
		}
		mBackupDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.btn_backup_important_data)
				.setTitleCheckBox(true, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						mBackupDialog.checkAll(checked);
					}
				}).setMultiChoiceItems(items, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.btn_backup, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int[] xmlBackupIds = getSelectedBackupIds(items);
						// Must be set before export(), whose onFinished reads it to chain the
						// archive backup.
						mBackupDeviceData = isDeviceDataBackupNeeded(items);
						boolean xmlBackupNeeded = xmlBackupIds != null && xmlBackupIds.length > 0;
						// XML first, archives chained after it. Example: only wifi checked gives
						// an empty id array and mBackupDeviceData true, so backupPhoneData runs
						// directly.
						if (xmlBackupNeeded)
							export(items, xmlBackupIds);
						else if (mBackupDeviceData)
							backupPhoneData(items);
					}
				}).show();
	}

	public void showRestoreDialog() {
		final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		final List<ListItem> items = new ArrayList<ListItem>();
		final Resources res = mContext.getResources();
		// Adds only titles whose backup file exists, so the restore list reflects what is on disk.
		for (int i = 0; i < DRAWABLE_IDS.length; i++) {
			final File file = getBackupFileFromStringId(TITLE_IDS[i]);
			if (file != null && file.exists()) {
				Drawable icon = res.getDrawable(DRAWABLE_IDS[i]);
				String title = mContext.getString(TITLE_IDS[i]);
				ListItem item = new ListItem(icon, title, true);
				item.data = TITLE_IDS[i];
				item.subLabelColor = 0xFFC7C7C7;
				// The sub-label is the file's modified date; XML files with more than zero entries
				// append text such as " - 42 entries".
				item.subLabel = sdf.format(file.lastModified());
				if (file.getName().toLowerCase().endsWith("xml")) {
					int entryCount = BackupTask.getEntryCount(file);
					if (entryCount > 0)
						item.subLabel = item.subLabel + String.format(" - %d entries", entryCount);
				}
				items.add(item);
			}
		}
		// With no backups an info dialog is shown and the method returns before mBackupDialog or
		// the long-press listener is set.
		if (items.isEmpty()) {
			new EasyDialog.Builder(mContext).setIcon(R.drawable.ic_action_phone)
					.setTitle(R.string.dt_no_backup_found).setMessage(R.string.dm_no_phone_data_backup)
					.setTitleFont(Font.getRobotoRegular(mContext.getAssets()))
					.setMainFont(Font.getRobotoLight(mContext.getAssets()))
					.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			return;
		}
		mBackupDialog = new EasyDialog.Builder(mContext)
				.setTitle(R.string.btn_restore_important_data)
				.setTitleCheckBox(true, new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton v, boolean checked) {
						mBackupDialog.checkAll(checked);
					}
				}).setMultiChoiceItems(items, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNeutralButton(R.string.db_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog stays open unless deleting empties its list.
						deleteSelectedBackups();
					}
				}).setPositiveButton(R.string.btn_restore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Reads the checked rows from the dialog that was clicked; XML and archive
						// rows are both passed on and each step picks its own kind.
						final List<ListItem> checked = ((EasyDialog) dialog).getCheckedItems();
						final int[] xmlBackupIds = getSelectedBackupIds(checked);
						// Repeats the root check, so on a device without root checked archive rows
						// are skipped.
						final boolean data = isDeviceDataBackupNeeded(checked);
						final boolean xml = xmlBackupIds != null && xmlBackupIds.length > 0;
						Log.i("PhoneDataBackup", "Restoring from " + (data ? "tar" : "") + (data && xml ? " & " : "")
								+ (xml ? "xml" : "") + " files...");
						if (xml)
							new XmlRestore(mContext, checked).restore(new XmlRestore.OnFinishedListener() {
								@Override
								public void onFinished() {
									Log.i("PhoneDataBackup", "Finished importing. data:" + data);
									if (data)
										restorePhoneData(checked);
								}
							});
						else if (data)
							restorePhoneData(checked);
					}
				}).show();
		// Set after show(); the long-pressed position indexes the local items list, which is built
		// in the same order as the shown rows.
		mBackupDialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				askDelete(items.get(position));
				return true;
			}
		});
	}

	/**
	 * Imports the given rows one after another. Each ImportTask's onFinished calls restore again
	 * for the next row, and the listener fires once the index passes the end. A cancelled import
	 * stops the chain, so the listener and any archive restore never run.
	 */
	static class XmlRestore {
		interface OnFinishedListener {
			void onFinished();
		}

		private Context mContext;
		private List<ListItem> mItems;
		private int mRestoreIndex;

		public XmlRestore(Context context, List<ListItem> items) {
			mContext = context;
			mRestoreIndex = 0;
			mItems = items;
		}

		public void restore(final OnFinishedListener listener) {
			// End of the chain: the index is reset to 0, so the same object can be run again.
			if (mRestoreIndex >= mItems.size()) {
				Log.i("XmlRestore", "restore complete. notify: " + (listener != null));
				mRestoreIndex = 0;
				if (listener != null)
					listener.onFinished();
				return;
			}
			final ListItem item = mItems.get(mRestoreIndex);
			// Moved forward before the task starts, so the completion callback goes on to the next
			// row.
			++mRestoreIndex;
			ProgressDialog progress = new ProgressDialog(mContext);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
			progress.setMax(100);
			progress.setMessage("");
			final File file = getBackupFileFromStringId((Integer) item.data);
			Log.i("XmlRestore", "Restoring " + file);
			// Archive rows (.tar.gz) and missing files fail this test and are skipped straight
			// away by a direct recursive call.
			if (file != null && file.exists() && file.getName().toLowerCase().endsWith("xml")) {
				// The entry count read from the file is passed to ImportTask along with the row
				// label.
				int entryCount = BackupTask.getEntryCount(file);
				new ImportTask(progress, item.label, file, entryCount, new BackupTask.OnBackupTaskListener() {
					@Override
					public void onStart() {
						Log.i("XmlRestore", "onStart | " + item.label);
					}

					@Override
					public void onProgressUpdate(int progress) {
					}

					@Override
					public void onFinished() {
						Log.i("XmlRestore", "onFinished | " + item.label);
						restore(listener);
					}

					@Override
					public void onCancelled() {
						Log.i("XmlRestore", "onCancelled | " + item.label);
					}
				}).execute();
			} else
				restore(listener);
		}
	}
}
