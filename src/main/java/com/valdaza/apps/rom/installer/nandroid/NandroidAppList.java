/*
 * Lists the apk entries of a nandroid tar backup and lets the user open, extract or restore them,
 * one at a time or as a multi-selection. setApps walks the tar listing on a worker thread and
 * keeps only .apk entries. For each it resolves an icon and label from the installed package, then
 * from an apk file on the device, then from a remote JSON lookup, then from defaults. Results are
 * cached as {icon, name, installed} in the static APPDATA keyed by tar path, APKS is sorted by
 * name, and the list is refreshed on the UI thread. Row taps, icon taps and the action mode all
 * read and flip FileInfo.isSelected. Restores run sequentially on a worker thread through the
 * static restoreAppFromNandroid.
 */
package com.valdaza.apps.rom.installer.nandroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.filebrowser.FileListAdapter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.ui.helper.ImageHelper;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.rominstaller.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * This is a list of the apps that were backed up into a nandroid backup. <br>
 * You can view all of the files that are in the nandroid backup assuming it is
 * a tar file.
 * 
 * @see BaseListView
 */
public class NandroidAppList extends BaseListView implements AdapterView.OnItemClickListener {

	/**
	 * Template whose %s is filled with a package name in setApps; the response is read for its
	 * "icon_full" and "name" fields.
	 */
	private static final String APPAWARE_API = "http://dev.appaware.com/1/app/show.json?p=%s&client_token=YOUR_CLIENT_TOKEN";
	private static final String TAG = NandroidAppList.class.getName();

	/**
	 * Maps a tar entry path to a three-slot array: index 0 the icon Drawable, 1 the display name
	 * String, 2 the installed Boolean. setApps fills the slot before adding the entry to APKS, so
	 * the adapter, the sort and the dialog can index it without a null check. Being static, it is
	 * shared by every instance.
	 */
	private static final HashMap<String, Object[]> APPDATA = new HashMap<String, Object[]>();
	/**
	 * Apk entries shown in the list, sorted by display name; a list position is used directly as
	 * an index here.
	 */
	private static final List<FileInfo> APKS = new ArrayList<FileInfo>();
	/**
	 * Every tar entry passed to setApps. APKS holds a subset of these same objects, so clearing
	 * selection across FILES also clears it for the list.
	 */
	private static final List<FileInfo> FILES = new ArrayList<FileInfo>();

	private ListAdapter mAdapter;
	private File mTarball;
	private TarExtractor mTarExtractor;
	/**
	 * Set by the Cancel button on the UI thread and read by the restore thread only after each
	 * app, so the app in progress always finishes first.
	 */
	private boolean mCancelRestore;
	private ActionModeMultiSel mActionModeMultiSel;

	public NandroidAppList(Activity activity, File tarball) {
		this(activity, AndroidView.getRootView(activity), tarball);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            for adapters and such.
	 * @param rootView
	 *            to associate this view with.
	 * @param tarball
	 *            the nandroid backup to list the apps from.
	 */
	public NandroidAppList(Context context, ViewGroup rootView, File tarball) {
		super(context, rootView);
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new ListAdapter();
		mActionModeMultiSel = new ActionModeMultiSel();
		// Shared extractor used by the Extract button; the Open button builds its own so it can
		// attach an extract listener.
		mTarExtractor = new TarExtractor(context);
		mTarball = tarball;
		mListView.setAdapter(mAdapter);
		mListView.setFastScrollEnabled(true);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Tries the tar path as an absolute device path, then under /data, /system and /framework,
	 * keeping the first that exists. For a path of app/com.example-1.apk the second try is
	 * /data/app/com.example-1.apk. It falls back to the installed package's sourceDir. The
	 * returned File may not exist, so callers check exists().
	 */
	private File findInstalledApkFile(PackageManager pm, FileInfo fi, String pkgName) {
		File apk = new File(fi.path);
		if (!apk.exists()) {
			String[] folders = { "/data", "/system", "/framework" };
			for (String folder : folders) {
				File f = new File(folder, fi.path);
				if (f.exists()) {
					apk = f;
					break;
				}
			}
		}
		// A package that is not installed leaves apk at the last candidate tried.
		if (pkgName != null && !apk.exists()) {
			try {
				apk = new File(pm.getApplicationInfo(pkgName, 0).sourceDir);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return apk;
	}

	/**
	 * Get the name of the app from the specified {@link FileInfo}. <br>
	 * If the name cannot be retrieved from app data, the filename is returned
	 * instead.
	 * 
	 * @param apk
	 *            The file info of the apk in the tar file
	 * @return The app name if possible, or the apk file name
	 */
	private String getAppName(FileInfo apk) {
		// Any failure, such as a missing cache entry throwing a NullPointerException, falls back
		// to the entry's filename.
		String name;
		try {
			Object[] values = APPDATA.get(apk.path);
			name = (String) values[1];
		} catch (Exception e) {
			name = apk.filename;
		}
		return name;
	}

	/**
	 * Returns null when no known naming pattern matches. setApps then relies on the apk file's
	 * manifest or on fallbacks for the name.
	 */
	private String parsePackageNameFromFileInfo(FileInfo fi) {
		String packageName = null;
		final String[] possibleEndings = { "-1.apk", "_1.apk", "-2.apk", "_2.apk" };
		for (String ending : possibleEndings) {
			if (fi.filename.endsWith(ending)) {
				packageName = fi.filename.replace(ending, "");
				break;
			}
		}
		// Apps on asec storage are stored as /mnt/asec/[PACKAGE]-1/pkg.apk,
		// so the package name is taken from the parent folder name
		if (packageName == null && fi.path.startsWith("/mnt/asec/") && fi.filename.equals("pkg.apk")) {
			String parent = fi.getParent();
			if (parent != null) {
				// For a parent of /mnt/asec/com.example-1, offset points just past the last
				// separator. Dropping the final two characters removes "-1", giving com.example.
				int offset = parent.lastIndexOf(File.separator) + 1;
				packageName = parent.substring(offset, parent.length() - 2);
			}
		}
		return packageName;
	}

	/**
	 * Quotes a value so it is passed to the shell as a single literal argument.
	 */
	private static String shellQuote(Object value) {
		// Wraps the value in single quotes and turns each embedded quote into close-quote, escaped
		// quote, reopen. So a'b becomes 'a'\''b', which the shell joins back into one word.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * Restore an apk from a nandroid backup. The apk is extracted to a
	 * temporary folder on the sdcard and installed with root access.
	 * <p>
	 * Data for the apk can also be restored. The data will be copied into the
	 * /data/data/(app) folder if it is enabled.
	 * 
	 * @param context
	 *            used for the busybox path and the package manager
	 * @param backupFile
	 *            the tarball to restore the app data from
	 * @param apkPath
	 *            the path of the apk in the tarball
	 * @param restoreData
	 *            true to restore the app data from the tarball as well
	 * @return true if the apk was extracted and installed
	 */
	public static boolean restoreAppFromNandroid(Context context, File backupFile, String apkPath, boolean restoreData) {
		// Blocks on root shell commands and a sleep, so restoreFromNandroid calls it from a worker
		// thread. It stages files in a hidden folder on the sdcard, installs the apk, optionally
		// replaces the app's /data/data folder, then deletes the staging folder.
		String restorePath = Root.getSdcardPath() + File.separator + ".nandroid_restore";
		File restoreDir = new File(restorePath);
		String baseApkName = FileUtil.getFilename(apkPath);

		String pkgName = null;
		String dataPath = null;
		// Only -1.apk and -2.apk suffixes yield a package name here. Any other name leaves pkgName
		// null, which turns the data restore off further down.
		if (baseApkName.endsWith("-1.apk"))
			pkgName = baseApkName.replaceAll("-1.apk", "");
		else if (baseApkName.endsWith("-2.apk"))
			pkgName = baseApkName.replaceAll("-2.apk", "");

		// tar -C keeps each member's relative path under restorePath, so the apk lands at
		// restorePath/apkPath. The data member, if any, is appended to the same single extraction.
		String command = RootUtils.getBusyboxUtil(context) + " tar -C " + shellQuote(restorePath) + " -xf " + shellQuote(backupFile) + " " + shellQuote(apkPath);
		if (restoreData) {
			if (pkgName != null) {
				String pathPrefix = "";
				// The data member name copies the leading ./ or / of apkPath so it is spelled like
				// the other entries in the archive. For example, ./app/com.example-1.apk in a
				// non-TWRP backup gives ./data/data/com.example.
				if (apkPath.startsWith("./"))
					pathPrefix += "./";
				else if (apkPath.startsWith(File.separator))
					pathPrefix += File.separator;
				// Backups whose path contains TWRP or whose name ends in .win store app data as
				// data/<pkg>; others use data/data/<pkg>.
				boolean isTwrpBackup = backupFile.getPath().toUpperCase().contains("TWRP") || backupFile.getName().toUpperCase().endsWith(".WIN");
				if (isTwrpBackup)
					dataPath = pathPrefix + "data/" + pkgName;
				else
					dataPath = pathPrefix + "data/data/" + pkgName;
				command += " " + shellQuote(dataPath);
			} else {
				Log.i(TAG, "Can't find data to restore for " + baseApkName);
				restoreData = false;
			}
		}

		Log.i(TAG, "Started restoring " + apkPath + " from " + backupFile);
		Log.i(TAG, "command: " + command);

		// tar -C needs the target directory to exist before extraction.
		RootCommands.mkdir(restoreDir);
		Shell.CommandResult cr = Root.executeAsRoot(new String[] { command });
		File apk = new File(restorePath, apkPath);
		// Extraction is judged by the apk file appearing, not by the command result; on failure
		// the shell output is logged.
		if (!apk.exists()) {
			Log.i(TAG, "Failed extracting " + apkPath + "\noutput: " + cr.stdout);
			return false;
		}

		boolean success = AppUtils.installApkWithRoot(apk.getAbsolutePath()).success();
		Log.i(TAG, "installing " + apk);

		// Data is copied only after a successful install. Any existing data folder is removed
		// first, so the copy replaces it rather than merging into it.
		if (success && restoreData) {
			Log.i(TAG, "Restoring app data for " + pkgName + " from " + backupFile);
			File data = new File(restorePath, dataPath);
			if (data.exists()) {
				File appDataDir = new File("/data/data", pkgName);
				if (appDataDir.exists())
					RootCommands.rm(appDataDir);
				RootCommands.cp(data, appDataDir);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				// Fixing permissions needs an AppInfo from the installed package. If the lookup
				// fails, the copied data keeps whatever ownership cp gave it, and only a log line
				// records this.
				AppInfo appInfo = null;
				try {
					PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, 0);
					if (pi != null)
						appInfo = new AppInfo(pi);
				} catch (PackageManager.NameNotFoundException e) {
				}
				if (appInfo != null)
					AppUtils.fixPermissionsWithRoot(context, appInfo);
				else
					Log.i(TAG, "Failed getting app info for " + pkgName);
			}
		}
		// The return value reflects only the apk install, not whether the data restore succeeded.
		FileUtil.deleteDirectory(restoreDir);
		return success;
	}

	/**
	 * The dialog's icon and title come from the APPDATA slots for this entry. Open extracts the
	 * entry to the sdcard root and then views it; Restore asks about app data; Extract lets the
	 * user pick a destination.
	 */
	private void showExtractDialog(final FileInfo apk) {
		final String FILENAME = "<b>Filename:</b> " + apk.filename;
		final String FILEPATH = "<b>Path:</b> " + apk.path;
		final String FILESIZ = "<b>Size:</b> " + FileUtil.formatFileSize(apk.size);
		final String FILEDATE = "<b>Last Modified:</b> " + FileListAdapter.DATE_FORMAT.format(apk.lastModified);
		EasyDialog ed;
		final Typeface robotoLight = Font.getRobotoLight(getAssets());
		ed = new EasyDialog.Builder(mContext).setIcon((Drawable) APPDATA.get(apk.path)[0]).setTitle((String) APPDATA.get(apk.path)[1])
				.setMessage("").setMainFont(robotoLight).setCanceledOnTouchOutside(true).setNegativeButton("Open", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						TarExtractor extractor = new TarExtractor(mContext).setOnExtractListener(new TarExtractor.OnExtractListener() {

							@Override
							public void onExtracted(boolean success, File tarball, File destFile, String path) {
								// No MIME type for the extension, or no activity to handle it,
								// leaves the file extracted but unopened.
								if (success && destFile.exists()) {
									Intent open = new Intent(Intent.ACTION_VIEW);
									String ext = FileUtil.getExtension(destFile.getName());
									String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
									open.setDataAndType(Uri.fromFile(destFile), mimeType);
									try {
										startActivity(open);
									} catch (ActivityNotFoundException e) {
									}
								}
							}

							@Override
							public void onCancelled(File tarball, String path) {
							}
						});
						String tarpath = apk.path;
						File dest = new File(Root.getSdcardPath(), apk.filename);
						extractor.extract(mTarball, dest, tarpath);
						dialog.dismiss();
					}
				}).setNeutralButton(R.string.db_restore, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						askRestore(apk);
					}
				}).setPositiveButton("Extract", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTarExtractor.pickDestinationAndExtract(mTarball, apk.path);
					}
				}).create();

		// The builder gets an empty message, and the HTML details are set on the message view
		// afterwards so the bold labels render.
		final String MESSAGE = FILENAME + "<br><br>" + FILEPATH + "<br><br>" + FILESIZ + "<br><br>" + FILEDATE + "<br>";
		ed.getMessageText().setText(Html.fromHtml(MESSAGE));
		ed.show();
	}

	public void askRestore(List<FileInfo> apks) {
		askRestore(apks.toArray(new FileInfo[0]));
	}

	/**
	 * No restores only the apks and Yes also restores their data; both pass the same array to
	 * restoreFromNandroid.
	 */
	public void askRestore(final FileInfo... apks) {
		new EasyDialog.Builder(mContext).setIcon(R.drawable.ic_action_install_apk).setTitle(R.string.db_restore)
				.setMessage(R.string.dm_ask_restore_app_data).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				}).setNeutralButton(R.string.db_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						restoreFromNandroid(false, apks);
					}
				}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
						restoreFromNandroid(true, apks);
					}
				}).show();
	}

	/**
	 * Builds a new list on each call by scanning APKS. Callers use its size as the current
	 * selection count.
	 */
	public List<FileInfo> getSelectedApks() {
		List<FileInfo> selected = new ArrayList<FileInfo>();
		for (FileInfo apk : APKS) {
			if (apk.isSelected)
				selected.add(apk);
		}
		return selected;
	}

	/**
	 * Because the collections are static, this empties them for every instance of the list.
	 */
	public void onDestroy() {
		APPDATA.clear();
		APKS.clear();
		FILES.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo fi = APKS.get(position);
		// Once anything is selected, a row tap toggles selection instead of opening the dialog.
		// The action mode is then closed when the selection empties, started if not yet showing,
		// or else has its count refreshed.
		if (getSelectedApks().size() > 0) {
			fi.isSelected ^= true;
			mAdapter.notifyDataSetChanged();
			if (getSelectedApks().isEmpty()) {
				mActionModeMultiSel.finish();
			} else if (!mActionModeMultiSel.showing) {
				mActionModeMultiSel.show();
			} else {
				mActionModeMultiSel.updateNumSelectedTextView();
			}
		} else {
			showExtractDialog(fi);
		}
	}

	/**
	 * apks must hold at least one entry, since apks[0] is read. The title shows that app's name
	 * for a single apk and a generic title otherwise. The horizontal progress has one step per
	 * apk.
	 */
	public void restoreFromNandroid(final boolean restoreData, final FileInfo... apks) {
		int count = apks.length;
		String name = getAppName(apks[0]);
		String appName = (count == 1) ? name : getString(R.string.title_apps);
		final EasyDialog pbarDialog = new EasyDialog.Builder(mContext).setTitle(R.string.please_wait)
				.setIndeterminateProgress(getString(R.string.prg_restoring, appName)).setHorizontalProgress(apks.length, 0, name)
				.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCancelRestore = true;
						dialog.dismiss();
					}
				}).show();
		final String finalName = appName;
		new Thread() {
			public void run() {
				Looper.prepare();
				// Reset at the start of each run so a Cancel from an earlier run does not stop
				// this one.
				mCancelRestore = false;
				Log.i(TAG, "Start nandroid restore for " + apks.length + " app(s)");
				for (FileInfo apk : apks) {
					boolean ok = restoreAppFromNandroid(mContext, mTarball, apk.path, restoreData);
					// Dialog and toast calls go through sHandler because this runs off the UI
					// thread.
					pbarDialog.incrementProgress(sHandler);
					if (!ok) {
						Util.showLongToast(sHandler, mContext, getString(R.string.nt_failed_restoring, getAppName(apk)));
					}
					if (mCancelRestore) {
						break;
					}
				}
				pbarDialog.dismiss(sHandler);
				// Shown even after a cancel or failed apps; each failure has already produced its
				// own toast.
				Util.showLongToast(sHandler, mContext, getString(R.string.nt_finished_restoring, finalName));
			}
		}.start();
	}

	/**
	 * List the specified tarball files in the list.
	 * 
	 * @param tarballFiles
	 *            to list
	 */
	public void setApps(final List<FileInfo> tarballFiles) {
		// The work runs off the UI thread because it queries the package manager and may read from
		// the network for each apk.
		showProgress();
		hideList();
		new Thread() {
			public void run() {
				Looper.prepare();
				FILES.clear();
				APPDATA.clear();
				APKS.clear();
				FILES.addAll(tarballFiles);
				final PackageManager pm = getPackageManager();
				final Resources res = getResources();
				final String thisApkPkgName = getContext().getPackageName();
				for (FileInfo fi : FILES) {
					if (fi.filename.toLowerCase().endsWith(".apk")) {
						String pkgName = parsePackageNameFromFileInfo(fi);
						// Entries for this app's own package are skipped, so it never appears in
						// the list.
						if (TextUtils.equals(pkgName, thisApkPkgName)) {
							continue;
						}
						File apk;
						Drawable icon = null;
						String name = null;
						boolean installed = false;
						// An installed package is the first source; installed stays true only on
						// this path. A null pkgName makes the lookup throw, which leads to the
						// file search.
						try {
							apk = new File(pm.getApplicationInfo(pkgName, 0).sourceDir);
							installed = true;
						} catch (Exception e1) {
							apk = findInstalledApkFile(pm, fi, pkgName);
							installed = false;
						}
						// Setting sourceDir and publicSourceDir to the file lets loadIcon and
						// loadLabel read resources from an apk that may not be installed. pkgName
						// is replaced with the manifest's package name. The nested catches keep an
						// icon when only the label fails.
						if (apk.exists() && apk.canRead()) {
							try {
								PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
								pkgName = info.packageName;
								try {
									info.applicationInfo.sourceDir = apk.getPath();
									info.applicationInfo.publicSourceDir = apk.getPath();
									icon = ImageHelper.resizeAppIcon(res, info.applicationInfo.loadIcon(pm));
									try {
										name = info.applicationInfo.loadLabel(pm).toString();
									} catch (Exception e) {
									}
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
						}
						// The remote lookup runs only when no local icon was found and a package
						// name is known. The JSON name replaces name before the icon is fetched,
						// so a failed icon download still keeps the remote name.
						if (icon == null && pkgName != null) {
							try {
								final String url = String.format(APPAWARE_API, pkgName);
								JSONObject json = new JSONObject(NetworkUtil.readFromUrl(url));
								String iconPath = json.getString("icon_full");
								name = json.getString("name");
								try {
									InputStream is = (InputStream) new URL(iconPath).getContent();
									try {
										icon = Drawable.createFromStream(is, "src name");
									} finally {
										is.close();
									}
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
						}
						// Final fallbacks: default icon, then name from package name, then
						// filename. For example, an unparsable foo.apk with no local or remote
						// data shows as foo.apk.
						if (icon == null)
							icon = ImageHelper.getDefaultAppIcon(res);
						if (name == null) {
							name = (pkgName != null) ? pkgName : fi.filename;
						}
						Object[] cache = { icon, name, installed };
						APPDATA.put(fi.path, cache);
						APKS.add(fi);
					}
				}
				// Names are never null after the fallbacks, so the case-insensitive compare cannot
				// throw on a missing name.
				Collections.sort(APKS, new Comparator<FileInfo>() {

					@Override
					public int compare(FileInfo f1, FileInfo f2) {
						String name1 = (String) APPDATA.get(f1.path)[1];
						String name2 = (String) APPDATA.get(f2.path)[1];
						return name1.compareToIgnoreCase(name2);
					}
				});
				// Adapter and view changes are posted to the UI thread once APKS is complete.
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
						showList();
						hideProgress();
					}
				});
			};
		}.start();
	}

	/**
	 * Contextual action bar for multi-selection. showing records that a mode was requested;
	 * mDeselectOnFinish makes closing the mode clear every selection.
	 */
	private class ActionModeMultiSel implements ActionMode.Callback {

		public ActionMode mActionMode;
		public boolean showing;
		public boolean mDeselectOnFinish = true;
		protected TextView mNumSelectedText;

		/**
		 * Ending the mode triggers onDestroyActionMode, which clears the selections.
		 */
		public void finish() {
			showing = false;
			if (mActionMode != null) {
				mActionMode.finish();
				mActionMode = null;
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case 1:
				// Toggles in bulk. With 10 apks and 5 selected, 5 <= 10/2 selects all; with 6
				// selected, all are deselected and the mode closes.
				int total = APKS.size();
				int current = getSelectedApks().size();
				boolean selectAll = (current <= (total / 2));
				for (FileInfo apk : APKS) {
					apk.isSelected = selectAll;
				}
				mAdapter.notifyDataSetChanged();
				updateNumSelectedTextView();
				if(!selectAll) {
					finish();
				}
				return true;
			case 2:
				// The selected entries are gathered before finish(), because closing the mode
				// clears isSelected on every entry.
				List<FileInfo> selected = getSelectedApks();
				askRestore(selected);
				finish();
				return true;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mActionMode = mode;
			menu.add(0, 1, 0, "Select").setIcon(R.drawable.ic_action_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 2, 0, R.string.db_restore).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			// Custom title view showing "N Selected", refreshed through updateNumSelectedTextView.
			mNumSelectedText = new TextView(mContext);
			mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mNumSelectedText.setTextSize(18f);
			updateNumSelectedTextView();
			mode.setCustomView(mNumSelectedText);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			showing = false;
			mActionMode = null;
			if (mDeselectOnFinish) {
				for (FileInfo f : FILES) {
					f.isSelected = false;
				}
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			mActionMode = mode;
			return true;
		}

		/**
		 * Starts the mode on whichever Sherlock activity type hosts this view. If neither matches,
		 * showing is true but no mode appears.
		 */
		public void show() {
			showing = true;
			mDeselectOnFinish = true;
			SherlockActivity activity = getSherlockActivity();
			if (activity != null) {
				activity.startActionMode(this);
			}
			SherlockFragmentActivity fragAct = getSherlockFragmentActivity();
			if (fragAct != null) {
				fragAct.startActionMode(this);
			}
		}

		/**
		 * Does nothing until onCreateActionMode has created the text view.
		 */
		void updateNumSelectedTextView () {
			if (mNumSelectedText != null) {
				final int numSelected = getSelectedApks().size();
				final String text = String.format("%d Selected", numSelected);
				mNumSelectedText.setText(text);
			}
		}
	}

	/**
	 * Binds rows from APKS, with names and icons taken from the APPDATA cache.
	 */
	private class ListAdapter extends BaseAdapter {

		/**
		 * ARGB color with partial alpha, drawn behind selected rows.
		 */
		static final int COLOR_SELECTED = 0x580099CC;
		private LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return APKS.size();
		}

		@Override
		public Object getItem(int position) {
			return APKS.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so findViewById runs only when a row is first
			// inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_file_detailed, null);

				holder = new ViewHolder();
				holder.mFileIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mFileName = (TextView) convertView.findViewById(R.id.file_name);
				holder.mFileInfo = (TextView) convertView.findViewById(R.id.file_info);
				holder.mFileDate = (TextView) convertView.findViewById(R.id.file_date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final FileInfo fi = APKS.get(position);
			final String size = FileUtil.formatFileSize(fi.size);
			final Object[] cache = APPDATA.get(fi.path);
			final Drawable icon = (Drawable) cache[0];
			final String name = (String) cache[1];

			// The background is set in both cases because a recycled row keeps the color of the
			// entry it last showed.
			if (fi.isSelected) {
				convertView.setBackgroundColor(COLOR_SELECTED);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			holder.mFileIcon.setImageDrawable(icon);
			holder.mFileInfo.setText(size);
			holder.mFileName.setText(name);
			holder.mFileDate.setText(FileListAdapter.DATE_FORMAT.format(fi.lastModified));

			// Clicking the icon toggles the selection
			holder.mFileIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fi.isSelected ^= true;
					notifyDataSetChanged();
					if (getSelectedApks().isEmpty()) {
						mActionModeMultiSel.finish();
					} else if (!mActionModeMultiSel.showing) {
						mActionModeMultiSel.show();
					} else {
						mActionModeMultiSel.updateNumSelectedTextView();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView mFileIcon;
			TextView mFileName, mFileInfo, mFileDate;
		}
	}

}
