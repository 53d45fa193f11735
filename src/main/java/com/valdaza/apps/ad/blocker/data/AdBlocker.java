/*
 * Manages a screen that reads a hosts file, shows statistics about it, and rewrites it from a
 * chosen set of block lists. The constructor loads preferences, binds the views (a Switch or a
 * ToggleButton for each list, depending on API level), attaches listeners and starts the mGetHosts
 * worker. That worker parses the file with getHostsInfo into mHostsInfo and posts mLoadHostsInfo
 * to the shared Handler to refresh the views on the UI thread. The block button, optionally after
 * a PinActivity round trip that returns through onActivityResult, calls installHosts, which
 * disables blocking, installs cached lists, or downloads the missing lists and installs after the
 * last one arrives. The options menu routes to disabling, the user list screen, opening, backup,
 * restore and preferences.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.activities.AdListsActivity;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.types.HostsInfoHolder;
import com.valdaza.apps.ad.blocker.util.Consts;
import com.valdaza.apps.ad.blocker.util.HostsInstaller;
import com.valdaza.apps.ad.blocker.util.UpdateChecker;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.adblocker.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The hosting activity must forward onCreateOptionsMenu, onOptionsItemSelected, onActivityResult
 * and onRestart, or the menu, the PIN flow and the refresh after returning will not work.
 */
public class AdBlocker {

	/**
	 * onLoading is posted to the Handler before mGetHosts parses the file, and onFinished runs at
	 * the start of mLoadHostsInfo. A restore also posts mLoadHostsInfo, so onFinished can fire
	 * with no preceding onLoading.
	 */
	public interface OnHostInfoLoadListener {
		public void onLoading();
		public void onFinished();
	}
	
	private static final String TAG = "AdBlocker";

	/**
	 * Used for the last-modified string built in getHostsInfo; "hh" with "a" gives a 12-hour clock
	 * with an AM/PM marker.
	 */
	private static final String DATE_FORMAT = "MM-dd-yyyy hh:mm a";
	
	/**
	 * Consecutive ids starting at Menu.FIRST; onCreateOptionsMenu adds them and
	 * onOptionsItemSelected switches on them, so both must stay in step.
	 */
	private static final int MENU_DISABLE_AD_BLOCKING = Menu.FIRST;
	private static final int MENU_USER_LISTS = Menu.FIRST + 1;
	private static final int MENU_OPEN_HOSTS = Menu.FIRST + 2;
	private static final int MENU_BACKUP_HOSTS = Menu.FIRST + 3;
	private static final int MENU_RESTORE_HOSTS = Menu.FIRST + 4;
	private static final int MENU_ADBLOCK_PREFS = Menu.FIRST + 5;

	/**
	 * Passed to PinActivity through startActivityForResult so that onActivityResult can tell a
	 * pending install from a pending disable.
	 */
	private static final int REQUEST_INSTALL_HOSTS = 1116;
	private static final int REQUEST_DISABLE_ADBLOCKING = 1117;

	/**
	 * Set in every constructor, so each new AdBlocker replaces the one returned by getAdBlocker.
	 */
	private static AdBlocker mAdBlocker;

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that first
	 * initializes this class. The worker threads post all dialog and view updates through it.
	 */
	private static final Handler mHandler = new Handler();

	/**
	 * Duration in milliseconds passed to Vibrator.vibrate when the block button is pressed.
	 */
	private static final int VIBRATE_TIME = 20;

	/**
	 * The latest parsed snapshot of the hosts file. Worker threads in mGetHosts and restoreHosts
	 * write it, and mLoadHostsInfo reads it on the Handler's thread.
	 */
	private HostsInfoHolder mHostsInfo;
	
	private Context mContext;
	
	private OnHostInfoLoadListener mOnHostInfoLoadListener;
	
	/**
	 * Starts as the date-based default in backupHosts, follows every edit through the TextWatcher,
	 * and is read by the save button and the copy thread.
	 */
	private String mBackupName;

	private HostsInstaller mHostsInstaller;

	private UpdateChecker mUpdateChecker;

	/**
	 * Read from the "adblocker_hosts_path" preference (default /system/etc/hosts) at construction
	 * and again in onRestart. Parsing, installing, backup and restore all use it.
	 */
	private String mInstallPath;
	
	private boolean mVibrate;

	/**
	 * Mirrors the custom-IP radio button and is written back to "use_custom_ip" whenever either
	 * radio button changes.
	 */
	private boolean mUseCustomIp;
	
	/**
	 * Loaded from "custom_ip" at construction and overwritten from the text field on each
	 * installHosts call; this class reads that preference but does not write it.
	 */
	private String mCustomIp;

	private SharedPreferences mPrefs;

	private TextView mTextViewTotalBlocked;
	
	private TextView mTextViewLastModified;
	
	private TextView mTextViewHostsSize;
	
	private TextView mTextViewHostsPath;
	
	private ImageButton mBlockAdsBtn;
	
	private RadioButton mUseDefaultIpButton;
	
	private RadioButton mUseCustomIpButton;
	
	private EditText mCustomIpEditText;

	/**
	 * Only one of the two widget sets is non-null, chosen by the API level in the constructor.
	 * Every later access branches on SDK_INT the same way.
	 */
	private Switch mBlockAdsSwitch;
	
	private Switch mBlockPornSwitch;
	
	private Switch mBlockCasinoSwitch;
	
	private Switch mBlockRiskySwitch;
	
	private ToggleButton mBlockAdsToggle;
	
	private ToggleButton mBlockPornToggle;
	
	private ToggleButton mBlockCasinoToggle;
	
	private ToggleButton mBlockRiskyToggle;
	
	public AdBlocker(Activity activity) {
		// Uses the root view of the activity's content as the search root for the view ids.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public AdBlocker(Activity activity, OnHostInfoLoadListener listener) {
		// The listener is assigned after the chained constructor has already started the first
		// loading thread.
		this(activity);
		mOnHostInfoLoadListener = listener;
	}
	
	public AdBlocker(Context context, ViewGroup root) {
		// Constructor steps run in order: read preferences, bind views, restore saved state into
		// them, attach listeners, then start loading and the optional update check.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mContext = context;
		mAdBlocker = this;
		mHostsInstaller = new HostsInstaller(this);
		mUpdateChecker = new UpdateChecker(mContext, mPrefs);
		
		// Default values apply when the preference has never been written, for example before the
		// preferences screen is first saved.
		mInstallPath = mPrefs.getString("adblocker_hosts_path", "/system/etc/hosts"); 
		mCustomIp = mPrefs.getString("custom_ip", "127.0.0.1"); 
		mUseCustomIp = mPrefs.getBoolean("use_custom_ip", false);
		mVibrate = mPrefs.getBoolean("vibrate_on_ad_block", true);
		
		mTextViewTotalBlocked = (TextView) root.findViewById(R.id.total_blocked);
		mTextViewLastModified = (TextView) root.findViewById(R.id.last_modified);
		mTextViewHostsSize = (TextView) root.findViewById(R.id.hosts_size);
		mTextViewHostsPath = (TextView) root.findViewById(R.id.hosts_path);
		mBlockAdsBtn = (ImageButton) root.findViewById(R.id.adblock_btn);
		mUseDefaultIpButton = (RadioButton) root.findViewById(R.id.radio_btn01);
		mUseCustomIpButton = (RadioButton) root.findViewById(R.id.radio_btn02);
		mCustomIpEditText = (EditText) root.findViewById(R.id.edit_custom_ip);
		
		// Switch exists from Ice Cream Sandwich (API 14) on. The same ids are cast to Switch or
		// ToggleButton, so the layout used on each API level must supply the matching widget type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mBlockAdsSwitch = (Switch) root.findViewById(R.id.toggle_ad_block);
			mBlockPornSwitch = (Switch) root.findViewById(R.id.toggle_porn_block);
			mBlockCasinoSwitch = (Switch) root.findViewById(R.id.toggle_casino_block);
			mBlockRiskySwitch = (Switch) root.findViewById(R.id.toggle_risky_block);
			
			// Restores the states that the last getHostsInfo run saved. mLoadHostsInfo replaces
			// them once the fresh parse of the file finishes.
			mBlockAdsSwitch.setChecked(mPrefs.getBoolean("adblock_enabled", false));
			mBlockPornSwitch.setChecked(mPrefs.getBoolean("pornblock_enabled", false));
			mBlockCasinoSwitch.setChecked(mPrefs.getBoolean("casinoblock_enabled", false));
			mBlockRiskySwitch.setChecked(mPrefs.getBoolean("riskblock_enabled", false));
		} else {
			mBlockAdsToggle = (ToggleButton) root.findViewById(R.id.toggle_ad_block);
			mBlockPornToggle = (ToggleButton) root.findViewById(R.id.toggle_porn_block);
			mBlockCasinoToggle = (ToggleButton) root.findViewById(R.id.toggle_casino_block);
			mBlockRiskyToggle = (ToggleButton) root.findViewById(R.id.toggle_risky_block);
			
			mBlockAdsToggle.setChecked(mPrefs.getBoolean("adblock_enabled", false));
			mBlockPornToggle.setChecked(mPrefs.getBoolean("pornblock_enabled", false));
			mBlockCasinoToggle.setChecked(mPrefs.getBoolean("casinoblock_enabled", false));
			mBlockRiskyToggle.setChecked(mPrefs.getBoolean("riskblock_enabled", false));
		}
		
		/*
		 * Set the IP radio buttons and enable the custom IP field
		 * from the saved preference
		 */
		mUseDefaultIpButton.setChecked(!mUseCustomIp);
		// Exactly one radio button starts checked, taken from the saved preference.
		mUseCustomIpButton.setChecked(mUseCustomIp);

		mCustomIpEditText.setText(mCustomIp);
		// The IP field can be edited and focused only while the custom-IP option is selected;
		// mOnCheckedChangeListener keeps this in step later.
		mCustomIpEditText.setEnabled(mUseCustomIp);
		mCustomIpEditText.setFocusable(mUseCustomIp);
		mCustomIpEditText.setFocusableInTouchMode(mUseCustomIp);
		
		// Listeners are attached only after the initial setChecked calls, so restoring the saved
		// radio state does not trigger a preference write.
		mBlockAdsBtn.setOnClickListener(mOnClickListener);
		mUseDefaultIpButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mUseCustomIpButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		mUpdateChecker.setOnUpdateCheckListener(mOnUpdateCheckListener);
		mHostsInstaller.setOnInstallListener(mOnInstallListener);
		
		// The tip click handler is attached only while the tip has not yet been shown. Once
		// onClick clears the flag, later constructions skip it.
		if (mPrefs.getBoolean("show_pornblock_tip", true)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mBlockPornSwitch.setOnClickListener(mOnClickListener);
			} else {
				mBlockPornToggle.setOnClickListener(mOnClickListener);
			}
		}

		// Start thread to get Hosts Info
		new Thread(mGetHosts).start();
		
		// The update check runs on start unless the preference turns it off; results arrive
		// through mOnUpdateCheckListener.
		if (mPrefs.getBoolean("adblock_check_for_updates_on_start", true)) {
			mUpdateChecker.runCheck();
		}
	}
	
	/**
	 * Each pair holds a URL and a local target path and becomes one DownloadInfo. All of them go
	 * to one Downloader that shows a progress dialog.
	 */
	private void downloadHosts(List<String[]> downloadNames) {
		List<DownloadInfo> items = new ArrayList<DownloadInfo>();
		for (String[] pair : downloadNames) {
			DownloadInfo item = new DownloadInfo();
			item.url = pair[0];
			item.downloadPath = pair[1];
			items.add(item);
		}
		// Cancelling shows a toast and an error shows a dialog with the code; in both cases
		// installation is not started from this listener.
		new Downloader(items).showProgressDialog(mContext, false, false).setDownloadListener(new Downloader.DownloadListener() {

			@Override
			public void onDownloadCancelled(DownloadInfo info) {
				Toast.makeText(mContext, R.string.tst_download_cancelled, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onErrored(DownloadInfo info, int errorCode) {
				new EasyDialog.Builder(mContext)
				.setTitle(R.string.dt_error)
				.setMessage("Download failed with error code " + errorCode)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}

			@Override
			public void onFinished(DownloadInfo info, boolean isLastDownload) {
				Toast.makeText(mContext, R.string.tst_download_finished, Toast.LENGTH_SHORT).show();
				// Installs once the last list has arrived, with the switches' state at that moment,
				// not their state when the download started.
				if (isLastDownload) {
					mHostsInstaller.install(mInstallPath, getEnabledHostNames(), mUseCustomIp, mCustomIp);
				}
			}

			@Override
			public void onStart(DownloadInfo url, int fileSize, List<DownloadInfo> tasks) {
				
			}

			@Override
			public void onUpdate(DownloadInfo item, int downloaded) {
				
			}
		}).download();
	}
	
	public static AdBlocker getAdBlocker() {
		return mAdBlocker;
	}
	
	/**
	 * Returns a download pair only for lists that are not already cached in the app's files
	 * directory. For example, with ads and porn enabled and only hosts.adblock cached, the result
	 * holds one pair, for hosts.pornblock. Cached files are reused and not refreshed here.
	 */
	private List<String[]> getDownloadItems(List<String> hostNames) {
		List<String[]> downloadItems = new ArrayList<String[]>();
		for (String hostName : hostNames) {
			File localHost = new File(mContext.getFilesDir(), hostName);
			if (!localHost.exists()) {
				downloadItems.add(new String[]{"https://downloads.example/hosts/" + hostName, localHost.getPath()});
			}
		}
		return downloadItems;
	}
	
	/**
	 * Builds the list names from the current switch states in the fixed order ads, porn, casino,
	 * risky. getHostsInfo looks for these same names in comment lines to detect which lists are
	 * installed.
	 */
	private List<String> getEnabledHostNames() {
		List<String> hostNames = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (mBlockAdsSwitch.isChecked()) {
				hostNames.add("hosts.adblock");
			}
			if (mBlockPornSwitch.isChecked()) {
				hostNames.add("hosts.pornblock");
			}
			if (mBlockCasinoSwitch.isChecked()) {
				hostNames.add("hosts.casinoblock");
			}
			if (mBlockRiskySwitch.isChecked()) {
				hostNames.add("hosts.riskblock");
			}
		} else {
			if (mBlockAdsToggle.isChecked()) {
				hostNames.add("hosts.adblock");
			}
			if (mBlockPornToggle.isChecked()) {
				hostNames.add("hosts.pornblock");
			}
			if (mBlockCasinoToggle.isChecked()) {
				hostNames.add("hosts.casinoblock");
			}
			if (mBlockRiskyToggle.isChecked()) {
				hostNames.add("hosts.riskblock");
			}
		}
		return hostNames;
	}
	
	/**
	 * Picks one of three outcomes. With no list enabled, blocking is disabled. When every enabled
	 * list is cached, it installs at once. Otherwise it downloads the missing lists and installs
	 * from onFinished after the last download.
	 */
	private void installHosts() {
		mCustomIp = mCustomIpEditText.getText().toString();
		List<String> hostNames = getEnabledHostNames();
		if (hostNames.isEmpty()) {
			mHostsInstaller.disableAdBlocking(mInstallPath);
		} else {
			List<String[]> downloads = getDownloadItems(hostNames);
			if (downloads.isEmpty()) {
				mHostsInstaller.install(mInstallPath, hostNames, mUseCustomIp, mCustomIp);
			} else {
				downloadHosts(downloads);
			}
		}
	}

	/**
	 * Lists every activity that can view the hosts file as a text file URI. The dialog items are
	 * built in the same order as activities, so the clicked index selects the matching
	 * ResolveInfo.
	 */
	private void openHosts() {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + mInstallPath), "text/*");
		final PackageManager pm = mContext.getPackageManager();
		final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		for (ResolveInfo info : activities) {
			String name = info.loadLabel(pm).toString();
			Drawable icon = info.loadIcon(pm);
			items.add(new EasyDialog.ListItem(icon, name));
		}
		new EasyDialog.Builder(mContext)
		.setTitle(R.string.dt_open_with)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ResolveInfo info = activities.get(which);
				try {
					// Pins the intent to the chosen activity so the system chooser is skipped. A
					// launch failure is only logged.
					intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "Failed to start activity", e);
				} catch (Exception e) {
					Log.e(TAG, "Failed to start activity", e);
				}
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}

	public void backupHosts() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		// The default name is "hosts_" followed by today's date as month-day-year; the user can
		// change it in the dialog.
		mBackupName = "hosts_" + dateFormat.format(new Date().getTime());

		new EasyDialog.Builder(mContext)
		.setTitle(R.string.m_backup_hosts)
		.setMessage(R.string.dm_backup_name)
		.setEditText(mBackupName, new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mBackupName = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		})
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A blank or whitespace-only name makes the save button return without copying.
				if (mBackupName.trim().equals("")) {
					return;
				}

				EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_backing_up_hosts);
				final EasyDialog pbarDialog = builder.show();

				// The copy runs on a worker thread. The progress dialog is dismissed and the toast
				// shown through mHandler on the Handler's thread.
				new Thread() {
					@Override
					public void run() {
						File hostsFile = new File(mInstallPath);
						File backupFile = new File(Consts.Places.HOSTS_BACKUPS_DIRECTORY, mBackupName);
						// Creates the backup directory if needed before copying.
						backupFile.getParentFile().mkdirs();
						FileUtil.copyFile(hostsFile, backupFile);
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								pbarDialog.dismiss();
								Toast.makeText(mContext, R.string.tst_backup_complete, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.start();
				dialog.dismiss();
			}
		})
		.show();
	}

	public Context getContext() {
		return mContext;
	}
	
	public HostsInfoHolder getHostsInfo() {
		return mHostsInfo;
	}
	
	public HostsInfoHolder getHostsInfo(String path) {
		final File file = new File(path);
		// For a missing file, File.length and lastModified both return 0, so the size reads as
		// zero and the date is the epoch.
		final long fileSize = file.length();
		final String hostsSize = Formatter.formatFileSize(mContext, fileSize);
		final long lastModified = file.lastModified();
		boolean adsBlocked = false;
		boolean pornBlocked = false;
		boolean casinoBlocked = false;
		boolean riskBlocked = false;
		int totalBlocked = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			// Reads while the reader reports buffered or available input; a null line is skipped
			// as well.
			while (reader.ready()) {
				final String line = reader.readLine();
				if (line == null || line.length() == 0)
					continue;
				
				if (line.contains("localhost") || line.contains("broadcasthost")) {
					continue;
				}
				
				if (line.startsWith("0.0.0.0") && line.contains("local")) {
					continue;
				}
				
				// A line of only whitespace trims to empty, so charAt(0) throws
				// StringIndexOutOfBoundsException. The empty catch below skips such a line.
				try {
					final String linetrim = line.trim(); 
					if (linetrim.charAt(0) != '#') {
						totalBlocked++;
						// Any entry mentioning admob marks ads as blocked even without the
						// hosts.adblock comment marker.
						if (!adsBlocked && line.contains("admob")) {
							adsBlocked = true;
						}
					} else {
						// Comment lines name the installed host lists
						if (line.contains("hosts.adblock")) {
							adsBlocked = true;
						} else if (line.contains("hosts.pornblock")) {
							pornBlocked = true;
						} else if (line.contains("hosts.casinoblock")) {
							casinoBlocked = true;
						} else if (line.contains("hosts.riskblock")) {
							riskBlocked = true;
						}
					}
				} catch (StringIndexOutOfBoundsException e) {
				}
			}
		} catch (IOException e) {
			// On a read error the counts gathered so far are still returned and saved.
			Log.e(TAG, "Failed reading " + path);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		// These flags are what the constructor restores into the switches next time. commit writes
		// synchronously on the calling thread.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("adblock_enabled", adsBlocked);
		editor.putBoolean("pornblock_enabled", pornBlocked);
		editor.putBoolean("casinoblock_enabled", casinoBlocked);
		editor.putBoolean("riskblock_enabled", riskBlocked);
		editor.commit();
		HostsInfoHolder info = new HostsInfoHolder();
		info.setAdsBlocked(adsBlocked);
		info.setBlockedUrls(totalBlocked);
		info.setCasinoBlocked(casinoBlocked);
		info.setLastModified(lastModified);
		info.setPath(path);
		info.setPornBlocked(pornBlocked);
		info.setRiskyBlocked(riskBlocked);
		info.setSize(fileSize);
		info.setSizeStr(hostsSize);
		// A new SimpleDateFormat is created for each call; its instances are not safe to share
		// across threads, and this method runs on worker threads.
		info.setLastModifiedStr(new SimpleDateFormat(DATE_FORMAT).format(lastModified));
		// Formats with the default locale's grouping, for example 12345 becomes "12,345" in an
		// English locale.
		info.setBlockedUrlsStr(NumberFormat.getInstance().format(totalBlocked));
		return info;
	}
	
	public String getInstallPath() {
		return mInstallPath;
	}
	
	public SharedPreferences getPrefs() {
		return mPrefs;
	}
	
	/**
	 * Both radio buttons report here; one check switches the pair, so both may fire. The state is
	 * read from mUseCustomIpButton instead of the arguments, so each call reaches the same result.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			mUseCustomIp = mUseCustomIpButton.isChecked();
			mCustomIpEditText.setEnabled(mUseCustomIp);
			mCustomIpEditText.setFocusable(mUseCustomIp);
			mCustomIpEditText.setFocusableInTouchMode(mUseCustomIp);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("use_custom_ip", mUseCustomIp);
			editor.commit();
		}
	};
	
	/**
	 * Shared by the block button and, while the tip is pending, the porn-block widget. A
	 * porn-widget click that turns the list off returns at once. One that turns it on shows the
	 * tip once and clears its flag. Neither installs anything; only the block button reaches
	 * installHosts.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mBlockPornSwitch) {
				if (!mBlockPornSwitch.isChecked()) {
					return;
				}
			} else if (v == mBlockPornToggle) {
				if (!mBlockPornToggle.isChecked()) {
					return;
				}
			}
			if (v == mBlockPornSwitch || v == mBlockPornToggle) {
			if (mPrefs.getBoolean("show_pornblock_tip", true)) {
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean("show_pornblock_tip", false);
					editor.commit();
					new EasyDialog.Builder(mContext)
						.setCancelable(true)
						.setTitle(R.string.dt_did_you_know)
						.setMessage(R.string.dm_pornblock_tip)
						.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				}
			} else {
				// Vibration follows the preference cached at construction and refreshed in
				// onRestart.
				if (mVibrate) {
					Vibrator vibrate = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					vibrate.vibrate(VIBRATE_TIME);
				}
				// With the PIN lock on, installation waits for PinActivity and continues in
				// onActivityResult with REQUEST_INSTALL_HOSTS.
				if (mPrefs.getBoolean("lock_adblock_with_pin", false)) {
					final Intent i = new Intent(mContext, PinActivity.class);
					i.putExtra("mode", 3);
					((Activity)mContext).startActivityForResult(i, REQUEST_INSTALL_HOSTS);
				} else {
					installHosts();
				}
			}
		}
		
	};

	/**
	 * Any result other than RESULT_CANCELED counts as success. Request codes not defined here fall
	 * through the switch and do nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_CANCELED) {
			Log.i(TAG, "Failed entering PIN to change hosts file");
			return;
		}
		switch (requestCode) {
			case REQUEST_INSTALL_HOSTS:
				installHosts();
				break;
			case REQUEST_DISABLE_ADBLOCKING:
				mHostsInstaller.disableAdBlocking(mInstallPath);
				break;
		}
	}
	
	/**
	 * Adds the six items in a fixed order. Each one collapses into the overflow instead of showing
	 * as an action view.
	 */
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem item1 = menu.add(Menu.NONE, MENU_DISABLE_AD_BLOCKING, Menu.NONE,
				mContext.getString(R.string.m_disable_ad_blocking));
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem item2 = menu.add(Menu.NONE, MENU_USER_LISTS, Menu.NONE,
				mContext.getString(R.string.m_your_lists));
		item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem item3 = menu.add(Menu.NONE, MENU_OPEN_HOSTS, Menu.NONE,
				mContext.getString(R.string.m_open_hosts_file));
		item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem item4 = menu.add(Menu.NONE, MENU_BACKUP_HOSTS, Menu.NONE,
				mContext.getString(R.string.m_backup_hosts));
		item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem item5 = menu.add(Menu.NONE, MENU_RESTORE_HOSTS, Menu.NONE,
				mContext.getString(R.string.m_restore_hosts));
		item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItem item6 = menu.add(Menu.NONE, MENU_ADBLOCK_PREFS, Menu.NONE,
				mContext.getString(R.string.preferences));
		item6.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}

	/**
	 * Returns true for the six ids handled here and false otherwise, so the host can handle its
	 * own items.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_DISABLE_AD_BLOCKING:
				// Disabling follows the same PIN gate as installing and resumes in
				// onActivityResult with REQUEST_DISABLE_ADBLOCKING.
				if (mPrefs.getBoolean("lock_adblock_with_pin", false)) {
					final Intent i = new Intent(mContext, PinActivity.class);
					i.putExtra("mode", 3);
					((Activity)mContext).startActivityForResult(i, REQUEST_DISABLE_ADBLOCKING);
				} else {
					mHostsInstaller.disableAdBlocking(mInstallPath);
				}
				return true;
			case MENU_USER_LISTS:
				mContext.startActivity(new Intent(mContext, AdListsActivity.class));
				return true;
			case MENU_OPEN_HOSTS:
				openHosts();
				return true;
			case MENU_BACKUP_HOSTS:
				backupHosts();
				return true;
			case MENU_RESTORE_HOSTS:
				restoreHosts();
				return true;
			case MENU_ADBLOCK_PREFS:
				mContext.startActivity(new Intent(mContext, AdBlockerPrefs.class));
				return true;
		}
		return false;
	}

	/**
	 * Rereads the preferences that the preferences screen can change, then parses the file again
	 * so the screen shows current data. The custom IP settings are not reread here.
	 */
	public void onRestart() {
		mVibrate = mPrefs.getBoolean("vibrate_on_ad_block", true);
		mInstallPath = mPrefs.getString("adblocker_hosts_path", "/system/etc/hosts");
		new Thread(mGetHosts).start();
	}

	public void restoreHosts() {
		// listFiles returns null when the directory is missing or unreadable, which shows the
		// no-backups toast. An empty directory instead opens an empty list.
		final File[] backups = new File(Consts.Places.HOSTS_BACKUPS_DIRECTORY).listFiles();

		if (backups == null) {
			Toast.makeText(mContext, R.string.tst_no_backups, Toast.LENGTH_LONG).show();
			return;
		}

		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();

		final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMM dd, yyyy");

		// Items are built in the order of backups, so the clicked index below picks the matching
		// File.
		for (File f : backups) {
			EasyDialog.ListItem item = new EasyDialog.ListItem();
			item.icon = mContext.getResources().getDrawable(R.drawable.fb_file);
			item.label = f.getName();
			item.subLabel = dateFormat.format(f.lastModified());
			items.add(item);
		}

		new EasyDialog.Builder(mContext)
		.setTitle(R.string.m_restore_hosts)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, final int which) {
				dialog.dismiss();
				EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_restoring_hosts);
				final EasyDialog pbarDialog = builder.show();

				new Thread() {
					@Override
					public void run() {
						File fromFile = backups[which];
						File toFile = new File(mInstallPath);
						// Mounts system read-write, copies the backup over the hosts path as root,
						// sets the mode and root:root ownership, and then mounts read-only again.
						Remounter.mountSystemRw();
						RootCommands.cp(fromFile, toFile);
						// The default path /system/etc/hosts gets 0644 (owner write, everyone
						// read); any other path gets 0666.
						String modePerm = mInstallPath.equals("/system/etc/hosts") ? "0644" : "0666";
						RootCommands.chmod(mInstallPath, modePerm);
						RootCommands.chown(mInstallPath, "0", "0");
						Remounter.mountSystemRo();
						// Parses the restored file and posts the refresh, so the views and
						// switches match the file that was written.
						mHostsInfo = getHostsInfo(mInstallPath);
						mHandler.post(mLoadHostsInfo);
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								pbarDialog.dismiss();
								Toast.makeText(mContext, R.string.tst_restore_complete, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}.start();
			}
		})
		.show();
	}

	public void setHostsInfo(HostsInfoHolder hostsInfo) {
		mHostsInfo = hostsInfo;
	}
	
	public void setOnHostInfoLoadListener(OnHostInfoLoadListener listener) {
		mOnHostInfoLoadListener = listener;
	}
	
	/**
	 * Must run on the UI thread and needs mHostsInfo to be set first; both current posters assign
	 * it just before posting. It sets the switches from the parsed file, replacing the
	 * preference-based initial states.
	 */
	public Runnable mLoadHostsInfo = new Runnable() {

		@Override
		public void run() {
			if (mOnHostInfoLoadListener != null) {
				mOnHostInfoLoadListener.onFinished();
			}
			
			mTextViewTotalBlocked.setText(mHostsInfo.getBlockedUrlsStr());
			mTextViewLastModified.setText(mHostsInfo.getLastModifiedStr());
			mTextViewHostsSize.setText(mHostsInfo.getSizeStr());
			mTextViewHostsPath.setText(mHostsInfo.getPath());
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mBlockAdsSwitch.setChecked(mHostsInfo.isAdsBlocked());
				mBlockPornSwitch.setChecked(mHostsInfo.isPornBlocked());
				mBlockCasinoSwitch.setChecked(mHostsInfo.isCasinoBlocked());
				mBlockRiskySwitch.setChecked(mHostsInfo.isRiskyBlocked());
			} else {
				mBlockAdsToggle.setChecked(mHostsInfo.isAdsBlocked());
				mBlockPornToggle.setChecked(mHostsInfo.isPornBlocked());
				mBlockCasinoToggle.setChecked(mHostsInfo.isCasinoBlocked());
				mBlockRiskyToggle.setChecked(mHostsInfo.isRiskyBlocked());
			}
		}

	};

	/**
	 * Runs on a worker thread. It posts onLoading, parses the file at mInstallPath, then posts
	 * mLoadHostsInfo to show the result.
	 */
	private Runnable mGetHosts = new Runnable() {

		@Override
		public void run() {
			Looper.prepare();
			if (mOnHostInfoLoadListener != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mOnHostInfoLoadListener.onLoading();
					}
				});
			}
			mHostsInfo = getHostsInfo(mInstallPath);
			mHandler.post(mLoadHostsInfo);
		}
	};
	
	/**
	 * Posts one notification when updates are reported. Its content intent is empty, and the fixed
	 * notification id makes a repeat replace the earlier one. It cancels itself when tapped.
	 */
	private UpdateChecker.OnUpdateCheckListener mOnUpdateCheckListener = new UpdateChecker.OnUpdateCheckListener() {

		@Override
		public void onUpdate(List<String> updates) {
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			Notification n = new NotificationCompat.Builder(mContext)
			.setSmallIcon(R.drawable.ic_stat_adblocker)
			.setTicker(mContext.getString(R.string.notification_hosts_updates_available))
			.setWhen(System.currentTimeMillis())
			.setContentTitle(mContext.getString(R.string.title_ad_blocker))
			.setContentText(mContext.getString(R.string.notification_hosts_updates_available))
			.setContentIntent(contentIntent)
			.setDefaults(Notification.DEFAULT_VIBRATE)
			.setAutoCancel(true)
			.build();
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(68186, n);
		}
		
	};
	
	/**
	 * onError is only logged, and onFailed shows its message in a dialog. onInstalled offers a
	 * reboot unless the "adblock_prompt_reboot" preference is off; the helper receives that key.
	 */
	private HostsInstaller.OnInstallListener mOnInstallListener = new HostsInstaller.OnInstallListener() {

		@Override
		public void onError(String error) {
			Log.e(TAG, error);
		}
		
		@Override
		public void onFailed(String error) {
			new EasyDialog.Builder(mContext)
			.setTitle(R.string.dt_error)
			.setMessage(error).setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}

		@Override
		public void onInstalled(List<String> list) {
			if (mPrefs.getBoolean("adblock_prompt_reboot", true)) {
				EasyDialog easyDialog = RebootHelper.getPromptRebootDialog(mContext, true, "adblock_prompt_reboot");
				easyDialog.setMessage(R.string.dm_reboot_needed_for_adblocking);
				easyDialog.show();
			}
		}

	};

}
