/*
 * Builds an Android list screen of recovery backups and partition image files, and runs the root
 * actions behind each row. load scans storage on a worker thread into mListItems, a mixed list of
 * String section headers, fixed backup-action rows, RomBackup folders and image-file ListItems.
 * ListAdapter draws that list, and onItemClick routes each tap to a dialog for its row type.
 * Dialog actions that change files either call load(true) when they finish or edit mListItems in
 * place and notify the adapter. Long work such as dd copies, tarball scans and listings runs on
 * new threads that post results back through sHandler, and shell arguments go through shellQuote.
 */
package com.valdaza.apps.rom.installer.content;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.valdaza.adhelper.Ad;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallerPreferences;
import com.valdaza.apps.rom.installer.installer.RomInstaller;
import com.valdaza.apps.rom.installer.nandroid.NandroidActivity;
import com.valdaza.apps.rom.installer.nandroid.TarReader;
import com.valdaza.apps.rom.installer.premium.PremiumVersion;
import com.valdaza.apps.rom.installer.recovery.ExtendedCommand;
import com.valdaza.apps.rom.installer.recovery.OpenRecoveryScript;
import com.valdaza.apps.rom.installer.util.PartitionHelper;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.rom.installer.util.RomUtils;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.exceptions.RootAccessDeniedException;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.file.LS;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.rominstaller.R;
import com.koushikdutta.rommanager.api.IClockworkRecoveryScriptBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupList extends AndroidView implements AdapterView.OnItemClickListener {

	private static final String TAG = BackupList.class.getName();
	/**
	 * Appended to each storage root found by findClockworkModBackupDirectories; the TEAMWIN
	 * constant below plays the same role in findTwrpBackupDirectories.
	 */
	private static final String CLOCKWORKMOD_BACKUP_SUBDIRECTORY = "/clockworkmod/backup";
	private static final String TEAMWIN_BACKUP_SUBDIRECTORY = "/TWRP/BACKUPS";
	/**
	 * Base folder for partition image backups. backupPartition rebuilds the same path by hand, and
	 * load reads its recovery and boot subfolders (the next two constants) to list images that can
	 * be restored.
	 */
	private static final File PARTITION_BACKUP_DIR = new File(Paths.EXTERNAL_STORAGE_PATH, "rom_installer");
	private static final File RECOVERY_BACKUP_DIR = new File(PARTITION_BACKUP_DIR, "recovery");
	private static final File KERNEL_BACKUP_DIR = new File(PARTITION_BACKUP_DIR, "boot");
	/**
	 * Shared formatter for list rows and the properties dialog. The long month pattern gives a
	 * full month name, and KK with a gives a 0-11 hour with AM/PM, so the year is always followed
	 * by a space; showProperties relies on that when it looks for ' 1970 '.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMMMMM dd, yyyy KK:mm:ss a");
	/**
	 * Rows of {string id, drawable id}. Row order is the order shown in the nandroid backup menu,
	 * and the click handler reads the string id at the clicked index back from this array, so menu
	 * and dispatch stay aligned as long as the menu is built only from it.
	 */
	private static final int[][] BACKUP_DIALOG_RESOURCE_IDS = {
			{ R.string.restore, R.drawable.ic_action_upload },
			{ R.string.rename, R.drawable.ic_action_edit },
			{ R.string.delete, R.drawable.ic_action_trash },
			{ R.string.advanced_restore, R.drawable.ic_action_warning },
			{ R.string.properties, R.drawable.ic_action_info },
			{ R.string.extract, R.drawable.ic_action_show }
	};

	/**
	 * Ids for the three fixed action rows created in load. onItemClick switches on them, and image
	 * rows keep the default id 0, so they reach the default branch.
	 */
	private static final int ID_BACKUP_ROM = 1;
	private static final int ID_BACKUP_RECOVERY = 2;
	private static final int ID_BACKUP_KERNEL = 3;
	
	/**
	 * Menu rows for an image-file backup. Unlike the nandroid menu, its click handler matches on
	 * the rendered label text rather than on the index.
	 */
	private static final int[][] PARTION_DIALOG_RESOURCE_IDS = {
			{ R.string.restore, R.drawable.ic_action_add },
			{ R.string.rename, R.drawable.ic_action_edit },
			{ R.string.delete, R.drawable.ic_action_trash },
			{ R.string.share, R.drawable.ic_action_share },
			{ R.string.properties, R.drawable.ic_action_show }
	};
	
	/**
	 * Static flag set by the cancel button of startTarballActivity's progress dialog and read when
	 * the listing finishes, so every caller of that method shares it.
	 */
	private static boolean sCancelActivity;
	
    /**
     * Null until the first load; load fills each one once, and later loads reuse the cached list.
     */
    private List<FileInfo> mClockworkModBackups;
    private List<FileInfo> mTeamWinBackups;
    
    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * Holds String section headers, ListItem rows and RomBackup rows in display order. ListAdapter
     * reads it directly, so every change here must be followed by notifyDataSetChanged, as load
     * and deleteBackup do.
     */
    public final ArrayList<Object> mListItems = new ArrayList<Object>();
    /**
     * Created only when PremiumVersion.showAds returns true, which is why onDestroy checks it for
     * null.
     */
    private Ad mAd;

    /**
     * Uses a fresh RelativeLayout as the root, which initialize then fills with the list.
     */
    public BackupList(Context context) {
        this(context, new RelativeLayout(context));
    }
    
    /**
     * initialize calls removeAllViews on the root, so any children already in the rootView passed
     * in are dropped.
     */
    public BackupList(Context context, ViewGroup rootView) {
        super(context, rootView);
        initialize();
    }
    
    /**
     * Lets the user untick partitions before restoring. All five start ticked, so pressing restore
     * without changes matches the plain restore menu item.
     */
    private void advancedRestore(final RomBackup backup) {
    	// The multi-choice listener writes this array and the restore button reads it, so its
    	// indices must match the order of the partitions array below.
    	final boolean[] checkedItems = {true, true, true, true, true};
    	final String[] partitions = {"system", "data", "cache", "boot", "sd-ext"};
        new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setCancelable(true)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.advanced_restore)
                .setMultiChoiceItems(partitions,
                        checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                                checkedItems[which] = isChecked;
                            }
                        })
                .setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                        // Passes the flags in system, data, cache, boot, sd-ext order, matching
                        // restoreRom's parameters.
                        restoreRom(backup, checkedItems[0],
                        		checkedItems[1], checkedItems[2],
                        		checkedItems[3], checkedItems[4]);
                    }
                })
                .show();
    }
    
    /**
     * Copies a raw partition into rom_installer/<partitionName>/<fileName> with dd as root on a
     * worker thread, then reports the result through sHandler. partitionName is the name handed to
     * PartitionHelper, which showBackupDialog sets to recovery or boot.
     */
    private void backupPartition(final String partitionName, final String fileName) {
    	final EasyDialog progressDialog = new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS)
    			.setIndeterminateProgress(R.string.please_wait)
    			.show();
    	
        new Thread() {
			public void run() {
				// Gives this thread a Looper so anything it runs that builds a Handler does not
				// throw.
				Looper.prepare();
				
				File rootDir = new File(Paths.EXTERNAL_STORAGE_PATH, "rom_installer");
				File partitionDir = new File(rootDir, partitionName);
				File backupFile = new File(partitionDir, fileName);
				
				// Stays null when the lookup fails, and the null branch below then ends in
				// failure.
				FileInfo partitionInfo = null;
				try {
					partitionInfo = PartitionHelper.getPartitionInfo(getContext(), partitionName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (RootAccessDeniedException e) {
					e.printStackTrace();
				}
				
				String ddCmd = null;
            	String permissions = null;
            	Shell.CommandResult cmd;
            	// With no partition found, cmd gets an empty result so it is assigned on both
            	// paths. success still comes out false through the partitionInfo check, and the
            	// failure log shows the command as null.
            	if (partitionInfo == null) {
            		cmd = new Shell.CommandResult();
            		try {
						Thread.sleep(200);
					} catch (Exception e) {
						// Do nothing
					}
            	} else {
            		// For a symlinked block device, the link target is used as the dd source.
            		String partitionPath = partitionInfo.isSymlink ? partitionInfo.symlinkPath : partitionInfo.path;
                	
                	try {
						// Saves the current mode so it can be put back after the chmod below. If
						// it can't be read, the partition keeps mode 0644.
						permissions = partitionInfo.getMode();
					} catch (InvalidPermissionException e1) {
						// Do nothing
					}

                	Remounter.remount(partitionPath, "rw");
                	
            		// Both paths go through shellQuote so spaces or quotes in the file name stay
            		// one argument. The output path is first passed through
            		// RomUtils.getInstallPath.
            		ddCmd = String.format("dd if=%s of=%s",
                			shellQuote(partitionPath), shellQuote(RomUtils.getInstallPath(backupFile.getAbsolutePath())));
                	
                	// The target folder must exist before dd writes into it.
                	partitionDir.mkdirs();
                	
                	// Order matters here: the mode is loosened before dd runs and set back right
                	// after from the saved value.
                	String chmod = "chmod 0644 " + shellQuote(partitionPath);
                	Root.executeAsRoot(new String[] { chmod });
                	
                	cmd = Root.executeAsRoot(new String[] { ddCmd });

                	if (permissions != null) {
                		chmod = "chmod " + shellQuote(permissions) + " " + shellQuote(partitionPath);
                    	Root.executeAsRoot(new String[] { chmod });
                	}
            	}
            	
            	// Success needs both a found partition and a dd result that
            	// CommandResult.success() accepts. The final copies carry the values into the
            	// posted Runnable.
            	final boolean success = partitionInfo != null && cmd.success();
            	final String command = ddCmd;
            	final Shell.CommandResult result = cmd;
            	
            	// UI work is posted back through sHandler. On success, load(true) rebuilds the
            	// rows so the new image appears in its restore section.
            	sHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
	
						if (success) {
	                		AppMsg.makeText(getActivity(), "BACKUP COMPLETE", AppMsg.STYLE_INFO).show();
	                		load(true);
	                	} else {
	                		AppMsg.makeText(getActivity(), "BACKUP FAILED", AppMsg.STYLE_ALERT).show();
	                		Log.i(TAG, "Backup failed: "+command+" \nstdout: "+result.stdout+
							"\nstderr: "+result.stderr+"\nexitcode: "+result.exitValue);
	                	}
					}
            	});
			}
        }.start();
    }
    
    /**
     * Asks for confirmation, then deletes the backup folder, falling back to root commands when
     * the normal delete fails. On success it removes that RomBackup from mListItems without a full
     * reload.
     */
    private void deleteBackup(final RomBackup backup) {
    	AssetManager am = getAssets();
    	Typeface tf = Font.getRobotoRegular(am);
    	Typeface tfl = Font.getRobotoRegular(am);
    	
        EasyDialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setTitle(backup.getName()).setTitleFont(tf).setMainFont(tfl)
                .setSubtitle(backup.fileInfo.path)
                .setIcon(backup.getDrawableId())
                .setMessage(getString(R.string.are_you_sure_you_want_to_delete, backup.getName()))
                .setNegativeButton(R.string.db_no, EasyDialog.DIALOG_DISMISS_LISTENER)
                .setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The plain FileUtil.deleteDirectory is tried first, without root.
                        boolean success = FileUtil.deleteDirectory(backup.fileInfo.file);
                        
                        if (!success) {
                        	// Try using root access
                        	Log.i(TAG, "Failed deleting " + backup.fileInfo.path);
                        	// Only a read-only mount is remounted read-write, and the previous
                        	// mode is put back after the rm.
                        	Remounter.Mount mount = Remounter.getMountFromFile(backup.fileInfo.file);
                        	String oldPermissions = mount.getCurrentMount();
                        	boolean needsRemount = mount.getCurrentMount().equals("ro");
                        	
                            if (needsRemount) {
                            	Remounter.remount(mount, "rw");
                            }

                        	String rm = "rm -rf " + shellQuote(backup.fileInfo.file.getAbsolutePath());
                        	
                            Shell.CommandResult result = Root.executeAsRoot(new String[] { rm });

                            // If the plain root rm fails, the command is retried with the path
                            // returned by RootUtils.findUtility placed in front of it.
                            if (!result.success()) {
                            	rm = RootUtils.findUtility(mContext, "busybox") + " " + rm;
                                result = Root.executeAsRoot(new String[] { rm });
                            }
                            
                            if (needsRemount) {
                            	Remounter.remount(mount, oldPermissions);
                            }
                            
                            success = result.success();
                            Log.i(TAG, "Delete with root: " + success);
                        }
                        
                        dialog.dismiss();
                        
                        if (success) {
                            // Removes by object. RomBackup does not override equals, so this
                            // matches the very instance the menu was opened for.
                            mListItems.remove(backup);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            AppMsg.makeText(getActivity(),
                                    getString(R.string.failed),
                                    AppMsg.STYLE_ALERT)
                                    .show();
                        }
                    }
                })
                .create();
        
            // These view tweaks need the views that exist after create() and before show(). The
            // subtitle is drawn as translucent white and the confirm button in bold.
            dialog.getSubtitleText().setTextColor(0x50ffffff);
            dialog.getPositiveButton().setTypeface(tf, Typeface.BOLD);
            dialog.show();
    }
    
    /**
     * Scans a nandroid backup folder on a worker thread for system, data and cache tar archives
     * and offers the ones found in a dialog. Picking one hands its file to startTarballActivity.
     */
    private void extractFromNandroid(final RomBackup backup) {
    	final EasyDialog progressDialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
    			.setTitle(R.string.please_wait)
    			.setIndeterminateProgress("Scanning backup files...")
    			.setIndeterminateHorizontalProgress(backup.getName())
    			.show();
    	
    	new Thread() {
    		public void run() {
    			Looper.prepare();
    			
    			FileInfo[] files = backup.fileInfo.listFiles();

            	// An unreadable or empty folder ends with an error message and no dialog.
            	if (files == null || files.length == 0) {
            		sHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							AppMsg.makeText(getActivity(),
									"ERROR READING BACKUP", AppMsg.STYLE_ALERT)
									.show();
						}
            		});
                    return;
                }

            	// At most one archive per partition, because getTarball returns the first matching
            	// file in listing order.
            	FileInfo systemTarball = getTarball(files, "system");
            	FileInfo dataTarball = getTarball(files, "data");
            	FileInfo cacheTarball = getTarball(files, "cache");

                final List<EasyDialog.ListItem> dialogItems = new ArrayList<EasyDialog.ListItem>();
                
                if (systemTarball != null) {
                	dialogItems.add(new EasyDialog.ListItem(null, "SYSTEM", systemTarball.filename).setData(systemTarball));
                }
                if (dataTarball != null) {
                	dialogItems.add(new EasyDialog.ListItem(null, "DATA", dataTarball.filename).setData(dataTarball));
                }
                if (cacheTarball != null) {
                	dialogItems.add(new EasyDialog.ListItem(null, "CACHE", cacheTarball.filename).setData(cacheTarball));
                }
                
                // When none of the three archives is found, an error is shown instead of an empty
                // list.
                if (dialogItems.isEmpty()) {
            		sHandler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							AppMsg.makeText(getActivity(),
									"INVALID BACKUP TYPE", AppMsg.STYLE_ALERT)
									.show();
						}
            		});

                	return;
                }

                // Each dialog item carries its FileInfo in data, so the click handler can recover
                // the archive by index.
                sHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						
						new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
	                    .setIcon(backup.getDrawableId())
	                    .setTitle(R.string.extract_from_nandroid)
	                    .setSubtitle(backup.getName())
	                    .setItems(dialogItems, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                            FileInfo tarball = (FileInfo) dialogItems.get(which).data;
	                            startTarballActivity(getActivity(), tarball.getFile());
	                        }
	                    })
	                    .setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    }).show();
					}
                });
    		}
    	}.start();
    }
    
    /**
     * Collects the LS results for the backup subfolder under up to three storage roots:
     * EMULATED_STORAGE_SOURCE, the first entry of the colon-separated SECONDARY_STORAGE, and
     * Root.getSdcardPath. Results from all roots are concatenated without removing duplicates, and
     * only the last lookup sits in a try block.
     */
    public static List<FileInfo> findClockworkModBackupDirectories() {
    	// Find the ClockworkMod backup directory.
    	List<FileInfo> mBackupDirectories = new ArrayList<FileInfo>();

    	String primaryStorage = System.getenv("EMULATED_STORAGE_SOURCE");
    	String secondaryStorage = System.getenv("SECONDARY_STORAGE");
    	String sdcardBackup = Root.getSdcardPath();
    	
    	// Check emulated storage directory
    	if (!TextUtils.isEmpty(primaryStorage)) {
    		File primaryStorageFile = new File(primaryStorage, CLOCKWORKMOD_BACKUP_SUBDIRECTORY);
    		List<FileInfo> files = new LS().path(primaryStorageFile.getAbsolutePath()).listSingle(true).list();
        	mBackupDirectories.addAll(files);
    	}
    	
    	// Check secondary storage directory
    	if (!TextUtils.isEmpty(secondaryStorage)) {
    		// Only the first root is kept: a value like /storage/ext:/storage/usb yields
    		// /storage/ext.
    		String secondaryStorageArr[] = secondaryStorage.split(":");
        	secondaryStorage = secondaryStorageArr[0];
    		File secondaryStorageFile = new File(secondaryStorage, CLOCKWORKMOD_BACKUP_SUBDIRECTORY);
    		List<FileInfo> files = new LS().path(secondaryStorageFile.getAbsolutePath()).listSingle(true).list();
        	mBackupDirectories.addAll(files);
    	}
    	
    	// Check root storage directory
    	try {
	        File sdcardBackupFile = new File(sdcardBackup, CLOCKWORKMOD_BACKUP_SUBDIRECTORY);
	    	List<FileInfo> files = new LS().path(sdcardBackupFile.getAbsolutePath()).listSingle(true).list();
	    	mBackupDirectories.addAll(files);
    	} catch (Exception e) {
    		// Do nothing
    	}

    	return mBackupDirectories;
    }
    
    /**
     * Uses the same three storage roots as findClockworkModBackupDirectories under
     * TEAMWIN_BACKUP_SUBDIRECTORY. It then steps one level into each result and keeps only
     * subdirectories, so the returned list is already one level deeper than the ClockworkMod
     * counterpart.
     */
    public static List<FileInfo> findTwrpBackupDirectories() {
    	// Find the TWRP backup directory.
    	List<FileInfo> backupDirectories = new ArrayList<FileInfo>();
    	
    	String primaryStorage = System.getenv("EMULATED_STORAGE_SOURCE");
    	String secondaryStorage = System.getenv("SECONDARY_STORAGE");
    	String sdcardBackup = Root.getSdcardPath();
    	
    	// Check emulated storage directory
    	if (!TextUtils.isEmpty(primaryStorage)) {
    		File primaryStorageFile = new File(primaryStorage, TEAMWIN_BACKUP_SUBDIRECTORY);
    		List<FileInfo> files = new LS().path(primaryStorageFile.getAbsolutePath()).listSingle(true).list();
        	backupDirectories.addAll(files);
    	}
    	
    	// Check secondary storage directory
    	if (!TextUtils.isEmpty(secondaryStorage)) {
    		String secondaryStorageArr[] = secondaryStorage.split(":");
        	secondaryStorage = secondaryStorageArr[0];
    		File secondaryStorageFile = new File(secondaryStorage, TEAMWIN_BACKUP_SUBDIRECTORY);
    		List<FileInfo> files = new LS().path(secondaryStorageFile.getAbsolutePath()).listSingle(true).list();
        	backupDirectories.addAll(files);
    	}
    	
    	// Check root storage directory
    	try {
	        File sdcardBackupFile = new File(sdcardBackup, TEAMWIN_BACKUP_SUBDIRECTORY);
	    	List<FileInfo> files = new LS().path(sdcardBackupFile.getAbsolutePath()).listSingle(true).list();
	    	backupDirectories.addAll(files);
    	} catch (Exception e) {
    		// Do nothing
    	}
    	
    	// Iterate through all devices in the backup directory to find all of the backup folders.
    	List<FileInfo> twrpBackups = new ArrayList<FileInfo>();
    	
    	// Entries that are not directories are dropped, and a folder whose listing comes back null
    	// is skipped.
    	for (FileInfo dir : backupDirectories) {
    		List<FileInfo> backups = new LS().path(dir.path).list();
    		if (backups != null) {
	    		for (FileInfo backup : backups) {
	    			if (backup.isDirectory) {
	    				twrpBackups.add(backup);
	    			}
	    		}
    		}
    	}
    	
    	return twrpBackups;
    }

    /**
     * Parses /proc/version file to get kernel information.
     *
     * @return The kernel version, or "Unavailable" if it can't be read.
     */
    public static String getFormattedKernelVersion() {
        try {
            // Only the first line is read, and the reader is closed in finally even when readLine
            // throws.
            BufferedReader procVersionBufReader = new BufferedReader(new FileReader("/proc/version"), 256);
            String kernelVersion;
            try {
                kernelVersion = procVersionBufReader.readLine();
            } finally {
            	procVersionBufReader.close();
            }

            String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                    "\\w+\\s+" + /* ignore: version */
                    "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                    "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
                    "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" + /* ignore: (gcc ..) */
                    "([^\\s]+)\\s+" + /* group 3: #26 */
                    "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                    "(.+)"; /* group 4: date */

            // Example: for 'Linux version 2.6.22-omap1 (user@host) (gcc version 4.1.2) #26 PREEMPT
            // <date>', group 1 is 2.6.22-omap1, and that group is the only one returned. A line
            // that doesn't match gives Unavailable.
            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(kernelVersion);

            if (!m.matches()) {
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                return "Unavailable";
            } else {
                return (new StringBuilder(m.group(1)).toString());
            }
        } catch (IOException e) {
            return "Unavailable";
        }
    }
    
    /**
     * Returns the cached preference when present, with any (unofficial) marker cut out; otherwise
     * it reads the recovery log as root and caches what it finds. The cut value is not written
     * back, so the stored preference keeps the marker.
     */
    public static String getRecoveryVersion(Context context) {
    	RomPrefs prefs  = new RomPrefs(context);
    	String version = prefs.getString("latest_recovery_info", null);

    	if (version != null) {
        	if (version.contains("(unofficial)")) {
        		version = version.replace("(unofficial)", "");
        	}
    	}
    	
    	if (version == null) {
    		// Takes the first matching log line and joins its second and third
    		// whitespace-separated words: a line 'Starting X 1.2 on ...' gives 'X 1.2'. A line
    		// with fewer than three words leaves version null, so nothing is cached and the
    		// fallback text is returned.
    		String command = RootUtils.getBusyboxUtil(context) + " grep -i starting /cache/recovery/last_log";
    		Shell shell = new Shell("su");
    		Shell.CommandResult result = shell.run(command);
    		
    		if (result.success()) {
    			if (result.stdout != null) {
	    			String lines[] = result.stdout.split("\n");
					String line = lines[0];
					String[] options = line.split("\\s+");
					if (options.length >= 3) {
						String type = options[1];
						version = type + " " + options[2];
		                prefs.setString("latest_recovery_info", version);
					}
    			}
    		}
    	}

        return version == null ? "Unknown Recovery Version" : version;
    }
    
    /**
     * Static form of load's scan: TEAMWIN folders first, then ClockworkMod ones, each wrapped in a
     * RomBackup with its size computed at once. A failure in one listing is logged and leaves that
     * group empty without affecting the other.
     */
    public static List<RomBackup> getRomBackups() {
        List<RomBackup> roms = new ArrayList<RomBackup>();
        
    	List<FileInfo> twrpBackups = new ArrayList<FileInfo>();
    	List<FileInfo> cwmBackups = new ArrayList<FileInfo>();
    	
    	try {
    		twrpBackups.addAll(listTwrpBackups());
    	} catch (Exception e) {
    		Log.e(TAG, "Failed listing TWRP backups", e);
    	}
    	
    	try {
    		cwmBackups.addAll(listClockworkModBackups());
    	} catch (Exception e) {
    		Log.e(TAG, "Failed listing CWMR backups", e);
    	}
    	
    	for (FileInfo file : twrpBackups) {
    		roms.add(new RomBackup(file, RomBackup.TEAMWIN_BACKUP).calculateSize());
    	}
    	for (FileInfo file : cwmBackups) {
    		roms.add(new RomBackup(file, RomBackup.CLOCKWORKMOD_BACKUP).calculateSize());
    	}
    	
        return roms;
    }
    
    /**
     * Wraps value in single quotes for a POSIX shell and turns each embedded quote into
     * close-quote, escaped quote, reopen. For example, it's becomes 'it'\''s', and null becomes
     * 'null' through String.valueOf.
     */
    private static String shellQuote(String value) {
    	return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    /**
     * Returns the first entry whose lower-cased name starts with name, whose name does not end in
     * md5, and which FileUtil.isTarArchive accepts. For name system, system.ext4.tar matches but
     * system.ext4.tar.md5 is skipped; the md5 test is case-sensitive.
     */
    private FileInfo getTarball(FileInfo[] files, String name) {
    	for (FileInfo file : files) {
    		boolean isTarball = file.filename.toLowerCase().startsWith(name.toLowerCase());
    		isTarball = isTarball && !file.filename.endsWith("md5");
    		isTarball = isTarball && FileUtil.isTarArchive(file.file);
    		if (isTarball) {
    			return file;
    		}
    	}
    	return null;
    }
    
    /**
     * Sets up the root view and the list. When PremiumVersion.showAds returns true, the list's
     * params place it at the top and above the view with id default_ad. Otherwise the list fills
     * the parent and any existing default_ad view is hidden.
     */
    private void initialize() {
        getRootView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams params;
        if (PremiumVersion.showAds(getContext())) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.default_ad);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            linearLayout.setGravity(Gravity.BOTTOM);
            linearLayout.setId(R.id.default_ad);

            mAd = new Ad(getActivity(), linearLayout, R.drawable.ad);
            mRootView.addView(mAd.getDefaultAdView(), adParams);
            mAd.loadAdFromJSON();
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            View adView = findViewById(R.id.default_ad);
            if (adView != null) {
            	adView.setVisibility(View.GONE);
            }
        }

        mListView = new ListView(getContext());
        // android.R.id.list is the platform's standard id for a list view.
        mListView.setId(android.R.id.list);
        mAdapter = new ListAdapter();

        mRootView.removeAllViews();
        mRootView.addView(mListView, params);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }
    
    /**
     * Returns the subdirectories found under every entry that findClockworkModBackupDirectories
     * yields. A folder whose listing comes back null is skipped.
     */
    public static List<FileInfo> listClockworkModBackups() {
    	// Find the ClockworkMod backup directory.
    	List<FileInfo> backupDirectories = findClockworkModBackupDirectories();
    	
    	// Iterate through all devices in the backup directory to find all of the backup folders.
    	List<FileInfo> clockworkModBackups = new ArrayList<FileInfo>();
    	
    	for (FileInfo dir : backupDirectories) {
    		List<FileInfo> backups = new LS().path(dir.path).list();
    		if (backups != null) {
	    		for (FileInfo backup : backups) {
	    			if (backup.isDirectory) {
	    				clockworkModBackups.add(backup);
	    			}
	    		}
    		}
    	}
    	
    	return clockworkModBackups;
    }
    
    /**
     * Same walk as listClockworkModBackups, but over the result of findTwrpBackupDirectories,
     * keeping only subdirectories.
     */
    public static List<FileInfo> listTwrpBackups() {
    	// Find the TWRP backup directory.
    	List<FileInfo> backupDirectories = findTwrpBackupDirectories();
    	
    	// Iterate through all devices in the backup directory to find all of the backup folders.
    	List<FileInfo> twrpBackups = new ArrayList<FileInfo>();
    	
    	for (FileInfo dir : backupDirectories) {
    		List<FileInfo> backups = new LS().path(dir.path).list();
    		
    		for (FileInfo backup : backups) {
    			if (backup.isDirectory) {
    				twrpBackups.add(backup);
    			}
    		}
    	}
    	
    	return twrpBackups;
    }
    
    /**
     * Prompts for a new folder name, prefilled with the current one, and renames within the same
     * parent folder. The root fallback remounts the containing mount read-write, runs mv -f and
     * then restores the previous mount mode.
     */
    private void renameBackup(final RomBackup backup) {
        AssetManager am = getAssets();
        Typeface tf = Font.getRobotoRegular(am);
        Typeface tfl = Font.getRobotoRegular(am);
        
        EasyDialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setTitle(backup.getName()).setTitleFont(tf).setMainFont(tfl)
                .setSubtitle(backup.fileInfo.path)
                .setIcon(backup.getDrawableId())
                .setEditText(backup.fileInfo.filename, backup.fileInfo.filename, null)
                .setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
                .setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    	EasyDialog dlg = (EasyDialog) dialog;
                    	String backupName = dlg.getEditText().getText().toString();
                    	
                    	// The typed text is used as the name unchanged; unlike the image dialogs,
                    	// there is no underscore or extension handling.
                    	File newFileName = new File(backup.fileInfo.getParent(), backupName);

                    	boolean success = backup.fileInfo.file.renameTo(newFileName);
                    	
                    	if (!success) {
                        	String busybox = RootUtils.findUtility(mContext, "busybox");

                        	Remounter.Mount mount = Remounter.getMountFromFile(backup.fileInfo.file);
                        	String oldPermissions = mount.getCurrentMount();
                        	Remounter.remount(mount, "rw");

                        	String mv = busybox + " mv -f " +
                        			shellQuote(backup.fileInfo.file.toString()) + " " + shellQuote(newFileName.toString());

                        	Shell.CommandResult result = Root.executeAsRoot(new String[] { mv });
                            Remounter.remount(mount, oldPermissions);
                            
                            success = result.success();
                    	}
                        
                        dialog.dismiss();
                        
                        // The same RomBackup object stays in mListItems with a new FileInfo, so
                        // notifying the adapter shows the new name without a rescan; the cached
                        // size is kept.
                        if (success) {
                        	FileInfo fileInfo = new FileInfo(newFileName.getAbsolutePath());
                        	backup.fileInfo = fileInfo;
                        	mAdapter.notifyDataSetChanged();
                        } else {
                            AppMsg.makeText(getActivity(),
                                    getString(R.string.failed),
                                    AppMsg.STYLE_ALERT)
                                    .show();
                        }
                    }
                })
                .create();
        
            dialog.getSubtitleText().setTextColor(0x50ffffff);
            dialog.getPositiveButton().setTypeface(tf, Typeface.BOLD);
            dialog.show();
    }
    
    /**
     * Writes an image file back to the named partition with dd as root on a worker thread. It runs
     * straight from the menu choice, with no confirmation step of its own.
     */
    private void restorePartition(final String partitionName, final File backupFile) {
    	final EasyDialog progressDialog = new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS)
    			.setIndeterminateProgress(R.string.please_wait)
    			.show();
    	
        new Thread() {
			public void run() {
				Looper.prepare();
				
				FileInfo partitionInfo = null;
				try {
					partitionInfo = PartitionHelper.getPartitionInfo(getContext(), partitionName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (RootAccessDeniedException e) {
					e.printStackTrace();
				}
					
                boolean success = false;
                
                // A failed partition lookup counts as a failed restore.
                if (partitionInfo == null) {
                	new Shell.CommandResult();
            		try {
						Thread.sleep(200);
					} catch (Exception e) {
						// Do nothing
					}
                } else {
                    final String partitionPath = partitionInfo.isSymlink ? partitionInfo.symlinkPath : partitionInfo.path;

                    Remounter.remount(partitionPath, "rw");
                    
                	// The reverse of backupPartition: the input is the image file and the output
                	// is the partition path, both quoted.
                	String cmd = String.format("dd if=%s of=%s",
                			shellQuote(backupFile.getAbsolutePath()), shellQuote(partitionPath));
                	
                	Shell.CommandResult result = new Shell("su").run(cmd);
                	success = result.success();
                }
                
                final boolean finalSuccess = success;

            	sHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
		                if (finalSuccess) {
		                	AppMsg.makeText(getActivity(), "RESTORE COMPLETE", AppMsg.STYLE_INFO).show();
		            		load(true);
		                } else {
		                	AppMsg.makeText(getActivity(), "RESTORE FAILED", AppMsg.STYLE_ALERT).show();
		                }

					}
            	});
			}
        }.start();
    }
    
    /**
     * Routes a nandroid restore to the recovery recorded in RomPrefs. It first makes sure a
     * recovery has been picked and refuses a backup type the current recovery can't restore. It
     * then builds the restore for twrp, cwr or cwr_unofficial, and any other value ends in
     * showRecoveryError.
     */
    private void restoreRom(final RomBackup backup,
    		final boolean system, final boolean data, final boolean cache,
    		final boolean boot, final boolean sdext) {
    	RomPrefs prefs = new RomPrefs(getActivity());
    	String currentRecovery = new RomPrefs(getActivity()).getCurrentRecovery();

    	// Without a picked recovery, pickRecovery is shown, and its callback calls this method
    	// again with the same flags, so all checks below run on the new choice.
    	if (currentRecovery == null || !prefs.getBoolean("picked_recovery", false)) {
        	prefs.pickRecovery(new RomPrefs.PickRecoveryListener() {
				@Override
				public void onPicked(String path) {
					restoreRom(backup, system, data, cache, boot, sdext);
				}
    		}, -1);
			
    		return;
    	}
    	// Type mismatch: TEAMWIN_BACKUP with cwr or cwr_unofficial, or CLOCKWORKMOD_BACKUP with
    	// twrp, ends in showRestoreError named after the backup's own recovery.
    	if (backup.backupType == RomBackup.TEAMWIN_BACKUP) {
	    	if (currentRecovery.equals("cwr") || currentRecovery.equals("cwr_unofficial")) {
	    		showRestoreError(RomBackup.TEAMWIN_BACKUP);
	    		return;
	    	}
    	} else if (backup.backupType == RomBackup.CLOCKWORKMOD_BACKUP) {
			if (currentRecovery.equals("twrp")) {
				showRestoreError(RomBackup.CLOCKWORKMOD_BACKUP);
				return;
			}
    	}
    	
        final RomInstaller installer = RomInstaller.getInstance(getActivity());
        
    	// twrp: after the reboot is confirmed, OpenRecoveryScript restores by backup folder name.
    	// sdext is not passed, and the two other flag slots are fixed to false.
    	if (currentRecovery.equals("twrp")) {
    		installer.confirmRebootRecovery(new RomInstaller.OnConfirmListener() {
				@Override
				public void onCancelled() {
					return;
				}

				@Override
				public void onConfirm() {
					new OpenRecoveryScript.ScriptBuilder(mContext)
							.restore(backup.getName(), system, data, cache, false, boot, false)
							.run();
				}
    		});
    	} else if (currentRecovery.equals("cwr")) {
    		// cwr: the remote service route is used only when mRomManagerService is set and
    		// isPremium returns true. Any exception, including RemoteException, falls through to
    		// the dialog route below.
    		try {
                if (installer.mRomManagerService != null
                        && installer.mRomManagerService.isPremium()) {
                    // Run the restore through the ROM Manager recovery script API
                    IClockworkRecoveryScriptBuilder bld =
                    	installer.mRomManagerService.createClockworkRecoveryScriptBuilder();
                    
                    String backupPath = RomUtils.getInstallPath(backup.fileInfo.path);
                    // The argument order here is path, boot, system, data, cache, sd-ext, which
                    // differs from this method's own parameter order.
                    bld.restore(backupPath, boot, system, data, cache, sdext);
                    bld.runScript();
                    return;
                }
            } catch (RemoteException e) {
            	e.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();
            }

            // Fallback for cwr: after showRomManagerError and a reboot confirmation,
            // ExtendedCommand writes the same restore script that cwr_unofficial uses.
            installer.showRomManagerError(new RomInstaller.OnConfirmListener() {
				@Override
				public void onCancelled() {
					return;
				}

				@Override
				public void onConfirm() {
					installer.confirmRebootRecovery(new RomInstaller.OnConfirmListener() {
						@Override
						public void onCancelled() {
							return;
						}

						@Override
						public void onConfirm() {
				            String cmd = RomUtils.getInstallPath(backup.fileInfo.path);
				            
				            new ExtendedCommand.ScriptBuilder(mContext)
				            		.print_header()
									.restore_rom(cmd, boot, system, data, cache, sdext)
									.run();
						}
					});
				}
            });
    	} else if (currentRecovery.equals("cwr_unofficial")) {
    		// cwr_unofficial skips the service and goes straight to the ExtendedCommand script
    		// once the reboot is confirmed.
    		installer.confirmRebootRecovery(new RomInstaller.OnConfirmListener() {
				@Override
				public void onCancelled() {
					return;
				}

				@Override
				public void onConfirm() {
		            String cmd = RomUtils.getInstallPath(backup.fileInfo.path);
		            
		            new ExtendedCommand.ScriptBuilder(mContext)
		            		.print_header()
							.restore_rom(cmd, boot, system, data, cache, sdext)
							.run();
				}
    		});
    	} else {
    		installer.showRecoveryError();
    	}
    }
    
    /**
     * Asks for a file name, prefilled with the row's subtitle (the recovery or kernel version),
     * and starts backupPartition with it.
     */
    private void showBackupDialog(final ListItem listItem) {
        new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS)                
                .setIcon(R.drawable.ic_action_backup_folder)
                .setIconColor(0xff0099cc)
                .setMessage(R.string.dm_create_backup)
                .setTitle(listItem.title)
                .setEditText(listItem.subTitle1, listItem.subTitle1, null)
                .setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
                .setPositiveButton(R.string.db_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                        // Spaces become underscores, and .img is appended when missing: 'Kernel
                        // 3.4' becomes Kernel_3.4.img, while x.img stays as it is.
                        String fileName = ((EasyDialog) dialog).getEditText().getText()
                        		.toString().replaceAll(" ", "_");
                        if (!fileName.endsWith(".img")) {
                        	fileName += ".img";
                        }
                        
                        // Any id other than ID_BACKUP_RECOVERY is treated as the kernel and stored
                        // under boot.
                        String partition = listItem.id == ID_BACKUP_RECOVERY ? "recovery" : "boot";
                        
                        backupPartition(partition, fileName);
                    }
                }).show();
    }
    
    /**
     * Shows the action menu for a nandroid backup folder. Each choice is matched by the string id
     * at the clicked index in BACKUP_DIALOG_RESOURCE_IDS.
     */
    private void showNandroidBackupDialog(final RomBackup backup) {
    	List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
    	
    	for (int[] menuItem : BACKUP_DIALOG_RESOURCE_IDS) {
    		String title = getString(menuItem[0]);
    		Drawable icon = getDrawable(menuItem[1]);
    		items.add(new EasyDialog.ListItem(icon, title));
    	}
    	
        AssetManager am = getAssets();
        Typeface tf = Font.getRobotoRegular(am);
        Typeface tfl = Font.getRobotoRegular(am);
    	
    	EasyDialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setTitle(backup.getName()).setTitleFont(tf).setMainFont(tfl)
                .setSubtitle(backup.fileInfo.path)
                .setIcon(backup.getDrawableId())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	int id = BACKUP_DIALOG_RESOURCE_IDS[which][0];
                        if (id == R.string.restore) {
                        	// A plain restore includes every partition, the same as an advanced
                        	// restore with nothing unticked.
                        	restoreRom(backup, true, true, true, true, true);
                        } else if (id == R.string.rename) {
                        	renameBackup(backup);
                        } else if (id == R.string.delete) {
                            deleteBackup(backup);
                        } else if (id == R.string.advanced_restore) {
                        	advancedRestore(backup);
                        } else if (id == R.string.properties) {
                        	showProperties(backup.fileInfo, getDrawable(backup.getDrawableId()));
                        } else if (id == R.string.extract) {
                    		// Extraction is allowed for Gold or Developer users, for beta builds
                    		// and for one listed package name. Anyone else gets
                    		// PremiumVersion.show when the context is a RomInstallerActivity;
                    		// otherwise nothing happens.
                    		PremiumVersion.User user = PremiumVersion.getUser(getContext());
							if (user == PremiumVersion.User.Gold || PremiumVersion.sIsBeta
									|| user == PremiumVersion.User.Developer
                    				|| mContext.getPackageName().equals("com.valdaza.liberty.toolboxprp")
					                ) {
                        		extractFromNandroid(backup);
                    		} else if (mContext instanceof RomInstallerActivity) {
                    			RomInstallerActivity activity = (RomInstallerActivity) mContext;
                        		PremiumVersion.show(activity, activity.getBillingProcessor());
                    		}
                        }
                        
                        // The menu closes after every choice, including the ones that open a
                        // dialog of their own.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
                .create();

            dialog.getSubtitleText().setTextColor(0x50ffffff);
            dialog.getPositiveButton().setTypeface(tf, Typeface.BOLD);
            dialog.show();
    }
    
    /**
     * Action menu for a recovery or boot image row. The chosen label is compared with freshly
     * loaded strings, so it can only match the labels built from PARTION_DIALOG_RESOURCE_IDS.
     */
    private void showPartitionBackupDialog(final ListItem listItem) {
    	final List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
    	
    	for (int[] menuItem : PARTION_DIALOG_RESOURCE_IDS) {
    		String title = getString(menuItem[0]);
    		Drawable icon = getDrawable(menuItem[1]);
    		items.add(new EasyDialog.ListItem(icon, title));
    	}
    	
        new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS)
				.setCanceledOnTouchOutside(true)
				.setTitle(listItem.title)
				.setIcon(listItem.icon)
				.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                        String title = items.get(which).label;
                        if (title.equals(getString(R.string.restore))) {
                        	// listItem.partition is recovery or boot, as set by load when it built
                        	// the row.
                        	restorePartition(listItem.partition, listItem.file);
	                    } else if (title.equals(getString(R.string.rename))) {
	                        new EasyDialog.Builder(getContext(), EasyDialog.THEME_ICS)
                        			.setTitle(getString(R.string.rename).toUpperCase())
                        			.setIcon(listItem.icon)
                        			.setIconColor(0xff0099cc)
	                    			.setEditText(listItem.title, listItem.title, null)
	                                .setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
	                                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
	                                    @Override
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        // Turns the shown title back into a file name: a file
	                                        // My_Recovery.img is titled My Recovery, and that
	                                        // title becomes My_Recovery.img again.
	                                        String fileName = ((EasyDialog) dialog).getEditText().getText()
	                                        		.toString().replaceAll(" ", "_");
	                                        if (!fileName.endsWith(".img")) {
	                                        	fileName += ".img";
	                                        }
	                                        
	                    					File newFile = new File(listItem.file.getParent(), fileName);
	                    					// A plain File rename without root; on success the
	                    					// whole list is rebuilt.
	                    					if (listItem.file.renameTo(newFile)) {
		                                        load(true);
	                    					} else {
	                    						AppMsg.makeText(getActivity(),
	                    								"FAILED TO RENAME '" + listItem.title.toUpperCase() + "'",
	                    								AppMsg.STYLE_ALERT)
																.show();
	                    					}
	                    					
	                                        dialog.dismiss();
	                                    }
	                                }).show();
	                    } else if (title.equals(getString(R.string.delete))) {
	                    	// Deletes at once, with no confirmation step, and reloads on success.
	                    	if (listItem.file.delete()) {
	                    		load(true);
	                    	} else {
	                    		AppMsg.makeText(getActivity(),
	                    				"FAILED TO DELETE '" + listItem.title.toUpperCase() + "'",
	                    				AppMsg.STYLE_ALERT).
	                    				show();
	                    	}
	                    } else if (title.equals(getString(R.string.share))) {
	                    	try {
		                    	Intent share = new Intent(Intent.ACTION_SEND);
		                    	Uri file = Uri.fromFile(listItem.file);
		                    	share.putExtra(Intent.EXTRA_STREAM, file);
		                    	share.setType("text/*");
		                    	startActivity(share);
	                    	} catch (ActivityNotFoundException e) {
	                    		AppMsg.makeText(getActivity(),
	                    				"NO APP CAN HANDLE '" + listItem.title.toUpperCase() + "'",
	                    				AppMsg.STYLE_ALERT)
	                    				.show();
	                    	}
		                } else if (title.equals(getString(R.string.properties))) {
		                	FileInfo fileInfo = new FileInfo(listItem.file.getAbsolutePath());
		                	showProperties(fileInfo, listItem.icon);
		                }
                    }
                })
                .setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
                .show();
    }
    
    /**
     * Shows file details as HTML in a dialog: the name, the canonical path (or the stored path if
     * that fails), the formatted size, the date, the permission line and, for folders, one line
     * per child name.
     */
    private void showProperties(FileInfo fileInfo, Drawable icon) {
		StringBuilder sb = new StringBuilder();
		sb.append("<b>Filename:</b> ").append(fileInfo.filename).append("<br><br>");
		sb.append("<b>Path:</b> ");
		try {
             sb.append(fileInfo.getCanonicalPath());
		} catch (IOException e) {
            sb.append(fileInfo.path);
		}
		sb.append("<br><br>");
		sb.append("<b>Size:</b> ").append(Formatter.formatFileSize(getContext(), fileInfo.size)).append("<br><br>");
		String date = fileInfo.formatDate(DATE_FORMAT);
		// Dates that fall in 1970 are left out; this covers a zero timestamp in time zones at or
		// east of UTC.
		if (!date.contains(" 1970 ")) {
			sb.append("<b>Date:</b> ").append(date).append("<br><br>");
		}
		sb.append("<b>Permissions:</b> ").append(fileInfo.permissionLine).append("<br><br>");
		if (fileInfo.isDirectory) {
			sb.append("<b>Contents:</b> ");
			for (FileInfo file: fileInfo.listFiles()) {
				sb.append("<br>" + "   - " + file.filename);
			}
		}
		sb.append("").append("<br><br>");
        AssetManager am = getAssets();
        Typeface tf = Font.getRobotoRegular(am);
        Typeface tfl = Font.getRobotoRegular(am);
        
        EasyDialog dialog = new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setTitle(fileInfo.filename).setTitleFont(tf).setMainFont(tfl)
                .setSubtitle(fileInfo.path)
                .setIcon(icon)
                .setMessage("")
                .setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
                .create();

           // The message is set after create() as parsed HTML, replacing the empty placeholder
           // given to the builder.
           dialog.getMessageText().setText(Html.fromHtml(sb.toString()));
           dialog.getMessageText().setTypeface(tfl);
           dialog.getSubtitleText().setTextColor(0x50ffffff);
           dialog.getPositiveButton().setTypeface(tf, Typeface.BOLD);
           dialog.show();
    }
    
    /**
     * recoveryType is a RomBackup type constant; any other value leaves the recovery name empty in
     * the message.
     */
    private void showRestoreError(int recoveryType) {
    	String recoveryName = "";
    	
    	switch (recoveryType) {
    	case RomBackup.CLOCKWORKMOD_BACKUP:
			recoveryName = mContext.getString(R.string.clockworkmod_recovery);
    		break;
    	case RomBackup.TEAMWIN_BACKUP:
			recoveryName = mContext.getString(R.string.team_win_recovery);
    		break;
    	}
    	
    	new EasyDialog.Builder(mContext, EasyDialog.THEME_ICS)
                .setCancelable(true)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.dt_error)
                .setMessage(mContext.getString(
                        R.string.dm_restore_error, recoveryName))
                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
    
    /**
     * Lists a tar archive on a worker thread behind a progress dialog that can be cancelled, then
     * opens NandroidActivity with the archive path. The Handler is created on the calling thread,
     * so that thread must have a Looper, and the launch is posted back to it.
     */
    public static void startTarballActivity(final Context context, final File tarball) {
    	final Handler handler = new Handler();
    	
    	final EasyDialog progressDialog = new EasyDialog.Builder(context, EasyDialog.THEME_ICS)
    			.setTitle(R.string.please_wait)
    			.setIndeterminateProgress("Reading " + tarball.getName())
    			.setIndeterminateHorizontalProgress("This may take awhile...")
	    		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    				sCancelActivity = true;
	    			}
	    		})
    			.show();
    	
    	new Thread() {
    		public void run() {
    			Looper.prepare();

    			// The flag is reset here, on the worker thread, before the listing begins.
    			sCancelActivity = false;
    			// The listing is handed over through the static NandroidActivity.sTarContents,
    			// while the intent carries only the path.
    			NandroidActivity.sTarContents = TarReader.listTarball(tarball);
    			
    			handler.post(new Runnable() {
					@Override
					public void run() {
		    			progressDialog.dismiss();
	    				// A cancel press during the listing stops the launch, though the listing
	    				// has still been stored.
	    				if (sCancelActivity) {
	    					return;
	    				}

		    			Intent intent = new Intent(context, NandroidActivity.class);
		    			intent.putExtra("com.valdaza.apps.rom.manager.nandroid.EXTRA_TARBALL",
		    					tarball.getAbsolutePath());
		    			context.startActivity(intent);
					}
    			});
    		}
    	}.start();
    }

    /**
     * Rebuilds the rows on a worker thread when mListItems is empty or reload is true, and hands
     * them to mListItems on the UI thread, which lays the list out. It always posts an adapter
     * refresh afterwards.
     */
    public void load(final boolean reload) {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final List<Object> items = new ArrayList<Object>();

                // When rows already exist and reload is false, nothing is rebuilt. items stays
                // empty, so the posted step leaves mListItems as it is and only notifies the
                // adapter.
                if (mListItems.isEmpty() || reload) {
                	// Each backup list is created once and then reused by later loads. A listing
                	// that throws is logged and leaves that list empty.
                	if (mTeamWinBackups == null) {
	                	try {
	                		mTeamWinBackups = new ArrayList<FileInfo>();
	                		mTeamWinBackups.addAll(listTwrpBackups());
	                	} catch (Exception e) {
	            			Log.e(TAG, "Failed listing TWRP backups", e);
	            		}
                	}
                	
                	if (mClockworkModBackups == null) {
	                	try {
	                		mClockworkModBackups = new ArrayList<FileInfo>();
	                		mClockworkModBackups.addAll(listClockworkModBackups());
	                	} catch (Exception e) {
	            			Log.e(TAG, "Failed listing CWMR backups", e);
	            		}
                	}

                    // Row order: the backup header and the three fixed action rows, then TEAMWIN
                    // and CLOCKWORKMOD folders, recovery images and kernel images. Each of these
                    // groups gets its own header only when it has entries.
                    Drawable icon = getDrawable(R.drawable.backup_folder);
                    items.add(getString(R.string.backup).toUpperCase());
                    
                    ListItem listItem;

                    listItem = new ListItem();
                    listItem.title = "Backup Current ROM";
                    listItem.subTitle1 = RomInstallerPreferences.getRomVersion();
                    listItem.icon = icon;
                    listItem.id = ID_BACKUP_ROM;
                    items.add(listItem);

                    listItem = new ListItem();
                    listItem.title = "Backup Recovery";
                    // getRecoveryVersion may run a root shell command when nothing is cached,
                    // which is another reason this runs off the caller's thread.
                    listItem.subTitle1 = getRecoveryVersion(getContext());
                    listItem.icon = icon;
                    listItem.id = ID_BACKUP_RECOVERY;
                    items.add(listItem);

                    listItem = new ListItem();
                    listItem.title = "Backup Kernel";
                    listItem.subTitle1 = getFormattedKernelVersion();
                    listItem.icon = icon;
                    listItem.id = ID_BACKUP_KERNEL;
                    items.add(listItem);
                    
    				if (!mTeamWinBackups.isEmpty()) {
    				    items.add(getString(R.string.twrp_backups));
    					for (FileInfo file : mTeamWinBackups) {
    			    		// calculateSize fills the size cache here, so getView can use the
    			    		// stored value when it draws the row.
    			    		items.add(new RomBackup(file, RomBackup.TEAMWIN_BACKUP).calculateSize());
    			    	}
    				}

    				if (!mClockworkModBackups.isEmpty()) {
                        items.add(getString(R.string.cwmr_backups));
    					for (FileInfo file : mClockworkModBackups) {
    			    		items.add(new RomBackup(file, RomBackup.CLOCKWORKMOD_BACKUP).calculateSize());
    			    	}
    				}
                    
                    // listFiles returns null when the folder is missing, which skips the section.
                    File[] recoveries = RECOVERY_BACKUP_DIR.listFiles();
                    if (recoveries != null && recoveries.length > 0) {
                        items.add(getString(R.string.restore_recovery));
                        for (File file : recoveries) {
                            ListItem item = new ListItem(file, "recovery");
                            items.add(item);
                        }
                    }
                    
                    File[] kernels = KERNEL_BACKUP_DIR.listFiles();
                    if (kernels != null && kernels.length > 0) {
                        items.add(getString(R.string.restore_kernel));
                        for (File file : kernels) {
                            ListItem item = new ListItem(file, "boot");
                            items.add(item);
                        }
                    }
                    
                }

            	sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!items.isEmpty()) {
							mListItems.clear();
							mListItems.addAll(items);
						}
						mAdapter.notifyDataSetChanged();
					}
            	});
            }
        }.start();
    }

    /**
     * Passes destruction on to the Ad when one was created.
     */
    public void onDestroy() {
        if (mAd != null) {
            mAd.onDestroy();
        }
    }

    /**
     * Routes a tap by row type: a RomBackup opens the nandroid menu, and ListItem rows go by id,
     * with image rows (id 0) reaching the default branch. String headers do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    	Object object = mAdapter.getItem(position);
    	if (object instanceof RomBackup) {
    		showNandroidBackupDialog((RomBackup) mAdapter.getItem(position));
    	} else if (object instanceof ListItem) {
			ListItem listItem = (ListItem) object;
    		
    		switch (listItem.id) {
			case ID_BACKUP_ROM:
				RomInstaller.getInstance(getActivity()).showRomBackupDialog();
				break;
			case ID_BACKUP_RECOVERY:
			case ID_BACKUP_KERNEL:
				showBackupDialog(listItem);
				break;
			default:
				showPartitionBackupDialog(listItem);
				break;
			}
    	}
    }
    
    /**
     * One list row: either a fixed action row filled field by field in load, or an image-file row
     * built by the File constructor. The adapter tells headers apart by the String type, not by
     * isHeader.
     */
    class ListItem {
        public Drawable icon;
        public boolean isHeader;
        public String title;
        public String subTitle1;
        public String subTitle2;
        public File file;
        public String partition;
        public int id;

        public ListItem() {

        }
        
        public ListItem(String header) {
            isHeader = true;
            title = header;
        }
        
        /**
         * The title is the file name with underscores as spaces and .img removed, so
         * Kernel_3.4.img shows as Kernel 3.4. The subtitles are the formatted size and the file's
         * age.
         */
        public ListItem(File file, String partition) {
            this.isHeader = false;
            this.file = file;
            this.title = file.getName().replaceAll("_", " ").replace(".img", "");
            this.subTitle1 = Formatter.formatFileSize(getContext(), file.length());
            this.subTitle2 = getRelativeTimeSpan();
            this.partition = partition;
            // For recovery images, the icon follows substrings of the lower-cased file name,
            // checked in order, with a generic icon when none match. Boot images always get the
            // partition icon.
            if (partition.equals("recovery")) {
            	String name = file.getName().toLowerCase();
            	if (name.contains("twrp") || name.contains("teamwin")) {
            		this.icon = getDrawable(R.drawable.teamwinrecoveryproject);
            	} else if (name.contains("cwm") || name.contains("cwr") || name.contains("clockworkmod")) {
            		this.icon = getDrawable(R.drawable.clockworkmod);
            	} else {
            		this.icon = getDrawable(R.drawable.default_rom_icon);
            	}
            } else {
                this.icon = getDrawable(R.drawable.partition);
            }
        }

		/**
		 * Formats the file's time relative to now at minute resolution, with abbreviated units.
		 */
		public String getRelativeTimeSpan() {
			return DateUtils.getRelativeTimeSpanString(file.lastModified(),
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
    }

    /**
     * Renders mListItems with two layouts: a row layout for RomBackup and ListItem entries, and a
     * section header for String entries.
     */
    class ListAdapter extends BaseAdapter {

        protected LayoutInflater mInflater;
        protected Typeface mRegFont;
        protected Typeface mTitleFont;

        public ListAdapter() {
            mInflater = LayoutInflater.from(mContext);
            AssetManager am = mContext.getAssets();
            mTitleFont = Font.getRobotoRegular(am);
            mRegFont = Font.getRobotoLight(am);
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mListItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids come from hashCode. RomBackup and ListItem don't override it in this class, so
            // their ids are identity-based, while String headers with equal text share an id.
            return getItem(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            boolean isRomBackup = item instanceof RomBackup;
            boolean isListItem = item instanceof ListItem;
            
            int id;
            Object tag;

            // The layout kind is stored as the view's own id (1 for a row, 2 for a header).
            // getViewTypeCount is not overridden, so the ListView may hand back either kind, and a
            // recycled view is reused only when its id matches.
            if (isRomBackup || isListItem) {
                id = 1;
            } else {
                id = 2;
            }

            if (convertView != null && convertView.getId() == id) {
                tag = convertView.getTag();
            } else {
                if (id == 1) {
                    convertView = mInflater.inflate(
                            R.layout.list_item_rom_backup, null);
                    ViewHolder h = new ViewHolder();
                    h.imageView = (ImageView) convertView.findViewById(R.id.icon);
                    h.textFilename = (TextView) convertView.findViewById(R.id.filename);
                    h.textDate = (TextView) convertView.findViewById(R.id.date);
                    h.textSize = (TextView) convertView.findViewById(R.id.size);
                    tag = h;
                } else if (id == 2) {
                    convertView = mInflater.inflate(
                            R.layout.pinned_section_header_holo, null);
                    SectionHolder h = new SectionHolder();
                    h.headerText = (TextView) convertView.findViewById(R.id.section_header_text);
                    tag = h;
                } else {
                    return null;
                }
                convertView.setId(id);
                convertView.setTag(tag);
            }
            
            if (tag instanceof ViewHolder) {
                ViewHolder h = (ViewHolder) tag;
                if (isRomBackup) {
                	RomBackup backup = (RomBackup) item;
                	
                    h.imageView.setImageResource(backup.getDrawableId());
                    h.textFilename.setText(backup.fileInfo.filename);
                    // A zero lastModified means no time is known, so the permission line is shown
                    // in the date slot instead.
                    if (backup.fileInfo.lastModified > 0L) {
                    	h.textDate.setText(DATE_FORMAT.format(backup.fileInfo.lastModified));
                    } else {
                    	h.textDate.setText(backup.fileInfo.permissionLine);
                    }
                    // getSizeStr reads the cached size and computes it first when it is still 0.
                    h.textSize.setText(backup.getSizeStr());
                    h.textSize.setTypeface(mTitleFont);
                    h.textDate.setTypeface(mRegFont);
                } else if (item instanceof ListItem) {
                	ListItem fileInfo = (ListItem) item;
                    h.imageView.setImageDrawable(fileInfo.icon);
                    h.textFilename.setText(fileInfo.title);
                    h.textDate.setText(fileInfo.subTitle2);
                    h.textSize.setText(fileInfo.subTitle1);
                    h.textFilename.setTypeface(mRegFont);
                    h.textSize.setTypeface(mTitleFont);
                    h.textDate.setTypeface(mRegFont);
                }
            } else if (tag instanceof SectionHolder) {
                SectionHolder h = (SectionHolder) tag;
                // Only String entries reach this branch, since every other type gets id 1.
                h.headerText.setText((String) item);
                h.headerText.setTypeface(mTitleFont);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
            TextView textFilename;
            TextView textDate;
            TextView textSize;
        }

        class SectionHolder {
            TextView headerText;
        }
    }
    
    /**
     * A backup folder with its recovery type and a size that is summed on first use. As a
     * Parcelable, it keeps its cached size when it is passed through a Parcel.
     */
    public static class RomBackup implements Parcelable {
    	
    	public static final int CLOCKWORKMOD_BACKUP = 1;
    	public static final int TEAMWIN_BACKUP = 2;

        public FileInfo fileInfo;
        public int backupType;
        private long size;

        /**
         * Infers the type from the path: any path containing clockworkmod is CLOCKWORKMOD_BACKUP,
         * and every other path is TEAMWIN_BACKUP.
         */
        public RomBackup(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
            backupType = fileInfo.path.contains("clockworkmod") ? CLOCKWORKMOD_BACKUP : TEAMWIN_BACKUP;
        }
        
        public RomBackup(FileInfo fileInfo, int backupType) {
            this.fileInfo = fileInfo;
            this.backupType = backupType;
        }

        public RomBackup(FileInfo fileInfo, int backupType, long size) {
        	this.fileInfo = fileInfo;
        	this.backupType = backupType;
        	this.size = size;
        }

        /**
         * Fills the size cache and returns this, so it can be chained after the constructor, as
         * load and getRomBackups do.
         */
        public RomBackup calculateSize() {
			getSize();
            return this;
        }
        
		@Override
		public int describeContents() {
			return 0;
		}
        
        public int getDrawableId() {
            switch (backupType) {
            case TEAMWIN_BACKUP:
        		return R.drawable.twrp_folder;
            case CLOCKWORKMOD_BACKUP:
        		return R.drawable.cwm_folder;
            default:
                return R.drawable.ic_folder_normal;
            }
        }

        public String getName() {
        	return this.fileInfo.filename;
        }
        
        public long getSize() {
        	// A size of 0 means not yet computed, so the sizes of the entries returned for the
        	// folder path are summed and kept. A folder whose entries add up to 0, or whose
        	// listing is null, is looked up again on every call.
        	if (this.size == 0) {
	        	List<FileInfo> files = new LS().path(this.fileInfo.path).list();
	        	if (files == null) {
	        		return 0L;
	        	}
	        	for (FileInfo file : files) {
	        		this.size += file.size;
	        	}
        	}
        	
        	return this.size;
        }
        
        public String getSizeStr() {
        	return FileUtil.formatFileSize(getSize());
        }

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Writes fileInfo, backupType and size in that order, and createFromParcel must read
			// them back in the same order.
			out.writeParcelable(this.fileInfo, flags);
			out.writeInt(this.backupType);
			out.writeLong(this.size);
		}

		public static final Parcelable.Creator<RomBackup> CREATOR
        		= new Parcelable.Creator<RomBackup>() {
			@Override
			public RomBackup createFromParcel(Parcel in) {
				FileInfo fileInfo = (FileInfo) in.readParcelable(FileInfo.class.getClassLoader());
				int backupType = in.readInt();
				long size = in.readLong();
				// Uses the three-argument constructor so the cached size survives and the folder
				// is not listed again.
				return new RomBackup(fileInfo, backupType, size);
			}

            @Override
            public RomBackup[] newArray(int size) {
                return new RomBackup[size];
            }
        };

    }

}
