/*
 * Drives the icon theme install screen. A theme zip is loaded from the workspace, or downloaded
 * there first. Its root folders are matched to installed or system packages, and each image in
 * them is paired with the resource path it will replace inside that package's apk. The rows are
 * built on a worker thread and shown in the ListView; the install button then offers a backup and
 * passes the rows to ThemeInstallerUtil, followed by a reboot prompt. mZipPath, mPackages and
 * mFolderNames are filled by loadZip and later read by list building and installing, so loadZip,
 * directly or through loadIconPack or loadURL, must run before any install.
 */
package com.valdaza.apps.icon.changer.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.icon.changer.actions.ThemeBackupUtil;
import com.valdaza.apps.icon.changer.actions.ThemeInstallerUtil;
import com.valdaza.apps.icon.changer.adapter.IconReplacerAdapter;
import com.valdaza.apps.icon.changer.util.Consts;
import com.valdaza.apps.icon.changer.util.ManifestReader;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.rebooter.RebootHelper;
import com.jrummyapps.thememanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for clicks on the install and cancel buttons; list row clicks go through the two
 * listener fields below.
 */
public class ThemeInstaller implements View.OnClickListener {
    
    private static final String TAG = "IconInstallerData";
    
    /**
     * Column indexes into each MISMATCHED_BATTERY_ICONS pair: column 0 is the file name shipped in
     * the theme, column 1 is the name looked for in the apk.
     */
    private static final int INDEX_MISMATCHED_ICON = 0;
    private static final int INDEX_MATCHED_ICON = 1;
    
    /**
     * Keys of the row maps. The same maps are handed to the adapter, to ThemeBackupUtil and to
     * ThemeInstallerUtil. Title rows carry only KEY_IS_TITLE, KEY_TITLE_NAME and KEY_TITLE_IMG;
     * icon rows carry the other keys.
     */
    public static final String KEY_WAS_FOUND_IN_APK = "found_in_apk";
    public static final String KEY_PACKAGE_INFO = "package_info";
    public static final String KEY_ZIP_PATH = "zip_path";
    public static final String KEY_NEW_ICON_PATH = "new_icon_path";
    public static final String KEY_ORG_ICON_PATH = "original_icon_path";
    public static final String KEY_NEW_ICON_IMG = "new_icon_img";
    public static final String KEY_ORG_ICON_IMG = "original_icon_img";
    public static final String KEY_IS_TITLE = "is_title";
    public static final String KEY_TITLE_IMG = "title_img";
    public static final String KEY_TITLE_NAME = "title_name";
    public static final String KEY_CHECKED = "checked";
    
    /**
     * Fallback for battery images whose theme name has no same-named file in the apk. It is
     * consulted only after the exact path and the density search both fail. For example, a theme's
     * stat_sys_battery_10.png can replace res/drawable-hdpi/stat_sys_battery_15.png.
     */
    private static final String[][] MISMATCHED_BATTERY_ICONS = {
        {"stat_sys_battery_10.png", "stat_sys_battery_15.png"},
        {"stat_sys_battery_30.png", "stat_sys_battery_28.png"},
        {"stat_sys_battery_40.png", "stat_sys_battery_43.png"},
        {"stat_sys_battery_60.png", "stat_sys_battery_57.png"},
        {"stat_sys_battery_70.png", "stat_sys_battery_71.png"},
        {"stat_sys_battery_80.png", "stat_sys_battery_85.png"},
        {"stat_sys_battery_charge_anim0.png", "stat_sys_battery_charge_anim28.png"},
        {"stat_sys_battery_charge_anim1.png", "stat_sys_battery_charge_anim43.png"},
        {"stat_sys_battery_charge_anim2.png", "stat_sys_battery_charge_anim57.png"},
        {"stat_sys_battery_charge_anim3.png", "stat_sys_battery_charge_anim71.png"},
        {"stat_sys_battery_charge_anim4.png", "stat_sys_battery_charge_anim85.png"},
        {"stat_sys_battery_charge_anim5.png", "stat_sys_battery_charge_anim100.png"},
    };
    
    private Context mContext;
    private PackageManager mPm;
    private List<PackageInfo> mPackages;
    private List<HashMap<String, Object>> mListItems;
    private ListView mListView;
    private LinearLayout llButtons;
    private Button mInstallBtn;
    private Button mCancelBtn;
    
    /**
     * Maps each PackageInfo to the zip root folder it came from. The folder can be "android" or a
     * name like "SystemUI.apk" rather than the package name, so getListItems and the installer
     * look the folder up here.
     */
    private HashMap<PackageInfo, String> mFolderNames;
    private IconReplacerAdapter mAdapter;
    private EasyDialog mPbarDialog;
    /**
     * Bound to the Looper of the thread that builds this object; the worker thread in
     * loadListItems posts mLoadList through it.
     */
    private Handler mHandler = new Handler();
    private String mZipPath;
    private OnCancelListener mOnCancelListener;
    
    public static interface OnCancelListener {
        void onCancel();
    }
    
    /**
     * Searches the whole view tree of the activity's content. The layout must contain the four ids
     * used below, because findViewById returns null when an id is missing and the constructor
     * would then throw.
     */
    public ThemeInstaller(Activity activity) {
        this(activity, (ViewGroup)activity.findViewById(android.R.id.content).getRootView());
    }

    public ThemeInstaller(Context context, ViewGroup root) {
        mContext = context;
        mListView = (ListView)root.findViewById(R.id.icon_listview);
        llButtons = (LinearLayout)root.findViewById(R.id.ll_buttons);
        mInstallBtn = (Button)root.findViewById(R.id.btn_install);
        mCancelBtn = (Button)root.findViewById(R.id.btn_cancel);
        
        mFolderNames = new HashMap<PackageInfo, String>();
        mAdapter = new IconReplacerAdapter(mContext);
        mPm = mContext.getPackageManager();

        // Both listeners are field initializers, so they are already assigned when the constructor
        // body runs.
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
        mListView.setFastScrollEnabled(true);

        mCancelBtn.setOnClickListener(this);
        mInstallBtn.setOnClickListener(this);
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> map = mAdapter.getItem(position);
            // Title rows have no KEY_WAS_FOUND_IN_APK or KEY_CHECKED, so this check must come
            // first; unboxing their null value would throw.
            if ((Boolean)map.get(KEY_IS_TITLE)) {
                return;
            }
            // Only matched rows toggle their checkbox. Unmatched rows open a dialog explaining the
            // miss instead, so their checked flag cannot be changed by a tap.
            if ((Boolean)map.get(KEY_WAS_FOUND_IN_APK)) {
                map.put(KEY_CHECKED, !(Boolean)map.get(KEY_CHECKED));
                mAdapter.notifyDataSetChanged();
            } else {
                PackageInfo pi = (PackageInfo)map.get(KEY_PACKAGE_INFO);
                String newIconPath = (String)map.get(KEY_NEW_ICON_PATH);
                CharSequence appName = pi.applicationInfo.loadLabel(mPm).toString();
                
                new EasyDialog.Builder(mContext)
                .setTitle("Details")
                .setMessage(newIconPath+" could not be located in "+appName)
                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
            }
        }
    };
    
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Shows which apk file a matched row will overwrite. Returning false for titles and
            // unmatched rows leaves the event unconsumed; returning true stops a normal click from
            // also firing.
            HashMap<String, Object> map = mAdapter.getItem(position);
            if ((Boolean)map.get(KEY_IS_TITLE)) {
                return false;
            }
            if (!(Boolean)map.get(KEY_WAS_FOUND_IN_APK)) {
                return false;
            }
            PackageInfo pi = (PackageInfo)map.get(KEY_PACKAGE_INFO);
            String newIconPath = (String)map.get(KEY_NEW_ICON_PATH);
            String orgIconPath = (String)map.get(KEY_ORG_ICON_PATH);
            CharSequence appName = pi.applicationInfo.loadLabel(mPm).toString();

            new EasyDialog.Builder(mContext)
            .setTitle("Details")
            .setMessage(newIconPath+" will replace "+orgIconPath+" in "+appName)
            .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
            return true;
        }
    };
    
    /**
     * Posted to mHandler once the worker has built mListItems. The progress dialog is dismissed
     * before either branch, so it never stays on screen.
     */
    private Runnable mLoadList = new Runnable() {
        @Override
        public void run() {
            mPbarDialog.dismiss();
            if (mListItems.isEmpty()) {
                showErrorDialog(R.string.dm_ic_error_no_files_in_theme);
                return;
            }
            mAdapter.setListItems(mListItems);
            mListView.setAdapter(mAdapter);
        }
    };
    
    /**
     * A registered OnCancelListener takes priority. Without one, the screen closes only when the
     * context is an Activity; otherwise nothing happens.
     */
    public void cancel() {
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel();
        } else if (mContext instanceof Activity) {
            ((Activity)mContext).finish();
        }
    }
    
    /**
     * Backs up whatever rows the adapter currently holds, so it only has content after the list
     * has loaded.
     */
    public void createBackup() {
        new ThemeBackupUtil(mContext).createBackup(mAdapter.getListItems());
    }
    
    /**
     * Only maps holding a Boolean KEY_CHECKED are changed, which leaves title rows untouched.
     * Unmatched rows do get unchecked here, even though a tap cannot toggle them.
     */
    public void deselectAll() {
        List<HashMap<String, Object>> list = mAdapter.getListItems();
        for (HashMap<String, Object> map : list) {
            Object o = map.get(KEY_CHECKED);
            if (o != null && o instanceof Boolean) {
                map.put(KEY_CHECKED, false);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    
    public void hideButtons() {
        llButtons.setVisibility(View.GONE);
    }
    
    /**
     * Uses the text after the last slash as the file name. For example, a URL ending in
     * ".../themes/blue.zip" gives WORKSPACE/blue.zip, so the same URL always maps to the same
     * local file.
     */
    public static String getDownloadPath(String url) {
        String name = url.substring(url.lastIndexOf("/")+1);
        return new File(Consts.WORKSPACE, name).getAbsolutePath();
    }
    
    /**
     * Runs on the worker thread. Each package gets a title row followed by rows for its matched
     * images. Unmatched images from every package are gathered in invalidList and appended once at
     * the end under a single "missing icons" title.
     */
    private List<HashMap<String, Object>> getListItems() {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
        List<HashMap<String, Object>> invalidList = new ArrayList<HashMap<String,Object>>();
        File zipFile = new File(mZipPath);
        
        // Iterate through all packages to be modified
        for (PackageInfo pkg : mPackages) {
            String apkPath = pkg.applicationInfo.sourceDir;
            String packageName = mFolderNames.get(pkg);
            if (packageName == null) {
                // If the package folder could not be loaded from the zip file for some reason, use
                // the real package name (not very safe)
                packageName = pkg.packageName;
            }
            // apkFiles holds the apk's entry paths. zipImages holds the theme entries under the
            // package folder; the code treats these as paths that still start with the folder,
            // such as "folder/res/drawable-hdpi/x.png".
            List<String> apkFiles = ManifestReader.listFilesInZip(apkPath, false);
            List<String> zipImages = FileUtils.listFilesInZip(zipFile.getAbsolutePath(), packageName);
            String[] densities = ManifestReader.getDensities(mContext);
            
            HashMap<String, Object> title = new HashMap<String, Object>();
            title.put(KEY_IS_TITLE, true);
            title.put(KEY_TITLE_NAME, pkg.applicationInfo.loadLabel(mPm).toString());
            title.put(KEY_TITLE_IMG, pkg.applicationInfo.loadIcon(mPm));
            list.add(title);
            
            for (String zipImg : zipImages) {
                // Attempt to find a matching icon in the apk
                String img = null;
                try {
                    // Drops the leading folder, so "com.android.systemui/res/drawable-hdpi/x.png"
                    // becomes "res/drawable-hdpi/x.png". When there is no slash, indexOf gives -1
                    // and the whole string is kept.
                    img = zipImg.substring(zipImg.indexOf("/")+1);
                } catch (Exception e) {
                    img = zipImg;
                }
                // On an exact-path miss, the same file name is tried in each device density in the
                // order getDensities returns them. A density is skipped when the theme ships its
                // own file at that exact path, so two theme files never target one apk entry.
                // Example: the theme has res/drawable-mdpi/a.png, and the apk has only
                // res/drawable-hdpi/a.png, which the theme does not ship, so hdpi is chosen.
                if (!apkFiles.contains(img)) {
                    // Didn't find an exact image match. Search through the apk for all images with
                    // the same name as what we are replacing, in each of the device's densities.
                    
                    // First, find the original image name we're trying to match
                    String orgName = zipImg.substring(zipImg.lastIndexOf("/")+1);
                    // Cleared so that a failed search leaves img null, rather than holding the
                    // stripped path from above.
                    img = null;
                    // Loop through the devices dpi's to construct a path like: res/drawable-hdpi/
                    for (String density : densities) {
                        // Construct the path
                        String o = String.format("res/drawable-%s/%s", density, orgName);
                        // See if that path exists in the apk and isn't replaced by another file of the iconpack
                        if (apkFiles.contains(o) && (zipImg.equals(packageName+"/"+o) || !zipImages.contains(packageName+"/"+o))) {
                            img = o;
                            break;
                        }
                    }
                }
                // Runs only when nothing has matched yet and the entry looks like a battery icon.
                if (img == null && zipImg.contains("stat_sys_battery")) {
                    // Loop through the mismatched stat_sys_battery icons
                    for (String[] icon : MISMATCHED_BATTERY_ICONS) {
                        // See if this battery icon is one of the files we're trying to install
                        if (zipImg.endsWith(icon[INDEX_MISMATCHED_ICON])) {
                            // Loop through the image densities of the device
                            for (String density : densities) {
                                // Build a path like: res/drawable-xhdpi/stat_sys_battery_12.png
                                String o = String.format("res/drawable-%s/%s", density, icon[INDEX_MATCHED_ICON]);
                                // Now see if this path exists in the apk
                                if (apkFiles.contains(o)) {
                                    // Extract the name of the file we're matching
                                    String name = o.substring(o.lastIndexOf("/")+1);
                                    // Now loop through items in the imported iconpack
                                    // and see if it already provides the matched icon
                                    boolean shouldAdd = true;
                                    // If the theme already ships a file ending with the apk's
                                    // name, this mapped image is dropped, because the theme
                                    // supplies that icon directly.
                                    for (String s : zipImages) {
                                        if (s.endsWith(name)) {
                                            // We found a match in the iconpack
                                            shouldAdd = false;
                                            break;
                                        }
                                    }
                                    if (shouldAdd) {
                                        // Match verified
                                        img = o;
                                    }
                                    // Stops at the first density present in the apk, whether or
                                    // not the match was accepted, so a rejected match does not try
                                    // the remaining densities.
                                    break;
                                }
                            }
                        }
                        if (img != null) {
                            // We've matched a file. there's no need to keep searching
                            break;
                        }
                    }
                }
                // Every new row starts checked, matched or not. The icon images start as null.
                boolean icExist = img != null;
                
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(KEY_WAS_FOUND_IN_APK, icExist);
                map.put(KEY_ORG_ICON_PATH, img);
                map.put(KEY_NEW_ICON_PATH, zipImg);
                map.put(KEY_ORG_ICON_IMG, null);
                map.put(KEY_NEW_ICON_IMG, null);
                map.put(KEY_PACKAGE_INFO, pkg);
                map.put(KEY_IS_TITLE, false);
                map.put(KEY_CHECKED, true);
                map.put(KEY_ZIP_PATH, mZipPath);
                if (icExist) {
                    list.add(map);
                } else {
                    invalidList.add(map);
                }
            }
        }
        // The missing-icons section, with its own title using the tb_deselect drawable, is added
        // only when at least one image went unmatched.
        if (!invalidList.isEmpty()) {
            HashMap<String, Object> title = new HashMap<String, Object>();
            title.put(KEY_IS_TITLE, true);
            title.put(KEY_TITLE_NAME, mContext.getString(R.string.title_missing_icons));
            title.put(KEY_TITLE_IMG, mContext.getResources().getDrawable(R.drawable.tb_deselect));
            list.add(title);
            list.addAll(invalidList);
        }
        return list;
    }
    
    /**
     * Loads the iconpack from its download path in {@link Consts#WORKSPACE} if it already exists,
     * otherwise downloads it first.
     * 
     * @param params - parameters to be passed. 
     * Acceptable parameters are:
     * <br>
     * {@code url} - the {@code URL} of the iconpack to download
     */
    public void loadIconPack(HashMap<String, String> params) {
        // Needs a "url" entry; a null url makes getDownloadPath throw. An existing file at the
        // derived path is reused as is, without downloading again.
        String url = params.get("url");
        mZipPath = getDownloadPath(url);
        if (new File(mZipPath).exists()) {
            loadZip(mZipPath);
        } else {
            loadURL(url);
        }
    }
    
    public void loadURL(String url) {
        // Downloads to the same path that getDownloadPath derives, which is what lets loadIconPack
        // find the file next time. fileTitle, the last URL segment, is only the download's display
        // title.
        String path = getDownloadPath(url);
        
        String fileTitle = "";
        try {
            int idx = url.lastIndexOf("/")+1;
            fileTitle = url.substring(idx);
        } catch (Exception e) {}
        
        DownloadInfo downloadInfo = new DownloadInfo(fileTitle, url, path, null);
        
        Downloader downloader = new Downloader(downloadInfo);
        
        // Cancellation and errors end in showErrorDialog, whose OK button calls cancel(). A
        // finished download takes its path from the DownloadInfo and continues with loadZip.
        downloader.setDownloadListener(new Downloader.DownloadListener() {
            @Override
            public void onDownloadCancelled(DownloadInfo dl) {
                showErrorDialog(R.string.dm_ic_error_download_cancelled);
            }

            @Override
            public void onErrored(DownloadInfo dl, int reason) {
                showErrorDialog(mContext.getString(R.string.dm_ic_error_downloading)+": error code #"+reason);
            }

            @Override
            public void onFinished(DownloadInfo dl, boolean verified) {
                mZipPath = dl.downloadPath;
                loadZip(dl.downloadPath);
            }

            @Override
            public void onStart(DownloadInfo dl, int totalDownloads, List<DownloadInfo> fileList) { }

            @Override
            public void onUpdate(DownloadInfo dl, int progress) { }
        });
        
        downloader.download();
    }
    
    /**
     * Each zip root folder is first taken as an installed package name. Otherwise it is turned
     * into an apk file name, searched in /system/app and then /system/framework, and parsed as an
     * archive. Example: a folder "SystemUI" that is not a package name becomes SystemUI.apk,
     * looked up first as /system/app/SystemUI.apk. Folders that resolve to nothing are silently
     * left out.
     */
    private List<PackageInfo> getPackagesToModify(String zipPath) {
        List<String> rootDirs = FileUtils.listRootDirsInZip(zipPath);
        List<PackageInfo> packages = new ArrayList<PackageInfo>();
        for (String dir : rootDirs) {
            try {
                PackageInfo pi = mPm.getPackageInfo(dir, 0);
                mFolderNames.put(pi, dir);
                packages.add(pi);
            } catch (PackageManager.NameNotFoundException e) {
                String apkName;
                if (dir.equals("android")) {
                    // Used to define the framework-res.apk file
                    apkName = "framework-res.apk";
                } else if (!dir.endsWith(".apk")) {
                    // Theme zip file doesn't clarify the application file extension. Try to find
                    // the apk in the system directories. If this fails PackageInfo
                    // will be null
                    apkName = dir + ".apk";
                } else {
                    apkName = dir;
                }
                // File.getName returns only the last path segment, so a folder name containing a
                // separator, such as "a/b.apk", fails this test and is skipped.
                if (!apkName.equals(new File(apkName).getName())) {
                    // Only plain file names can refer to an apk in the system directories
                    continue;
                }
                File file = new File("/system/app", apkName);
                if (!file.exists()) {
                    file = new File("/system/framework", apkName);
                }
                if (!file.exists()) {
                    continue;
                }
                PackageInfo pi = mPm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                if (pi != null) {
                    // getListItems reads sourceDir to list the apk's entries and uses loadLabel
                    // and loadIcon for the title row, so the parsed archive is given the file's
                    // own path. Below FROYO the fields stay as getPackageArchiveInfo returned
                    // them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        // Set the applications path for loading resources
                        pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir = file.getAbsolutePath();
                    }
                    // The folder name is stored, not apkName, so that the zip folder lookup in
                    // getListItems still works.
                    mFolderNames.put(pi, dir);
                    packages.add(pi);
                }
            }
        }
        return packages;
    }
    
    /**
     * Passes every adapter row, including titles and unchecked rows, together with the folder map.
     * Only a successful install that asks for a reboot leads anywhere further; any other result
     * ends here.
     */
    private void installTheme() {
        ThemeInstallerUtil installer = new ThemeInstallerUtil(mContext);
        installer.setOnInstallListener(new ThemeInstallerUtil.OnInstallListener() {
            @Override
            public void onThemeInstallComplete(boolean success, boolean reboot, List<PackageInfo> packages) {
                if (success && reboot) {
                    promptReboot(packages);
                }
            }
        });
        installer.installTheme(mZipPath, mAdapter.getListItems(), mFolderNames);
    }
    
    /**
     * Public entry once a local zip exists. When no folder resolves to a package, the error
     * dialog's OK button ends the screen through cancel().
     */
    public void loadZip(String zipPath) {
        mZipPath = zipPath;
        mPackages = getPackagesToModify(zipPath);
        if (mPackages.isEmpty()) {
            showErrorDialog(R.string.dm_ic_error_apps_not_found);
        } else {
            // Start loading the ListView in another thread
            loadListItems();
        }
    }
    
    /**
     * The progress dialog cannot be cancelled by the user; only mLoadList dismisses it.
     * Looper.prepare gives the worker thread a Looper, which new Handler() requires on any thread
     * that calls it.
     */
    private void loadListItems() {
        mPbarDialog = new EasyDialog.Builder(mContext)
        .setCanceledOnTouchOutside(false)
        .setCancelable(false)
        .setTitle(R.string.please_wait)
        .setIndeterminateProgress(R.string.loading)
        .show();
        
        new Thread() {
            public void run() {
                Looper.prepare();
                // The list is built off the UI thread, then handed back through mHandler so the
                // adapter and ListView are touched only on the handler's thread.
                mListItems = getListItems();
                mHandler.post(mLoadList);
            }
        }.start();
    }
    
    @Override
    public void onClick(View view) {
        // Compares by identity with the buttons found in the constructor.
        if (view == mInstallBtn) {
            promptBackupAndInstall();
        } else if (view == mCancelBtn) {
            cancel();
        }
    }
    
    /**
     * BACKUP_AND_INSTALL installs from the backup callback, whatever the backup's success, which
     * is only logged. INSTALL_WITHOUT_BACKUP installs at once. Any other choice does nothing.
     */
    public void promptBackupAndInstall() {
        final ThemeBackupUtil backupUtil = new ThemeBackupUtil(mContext);
        backupUtil.setOnBackupCompleteListener(new ThemeBackupUtil.OnBackupCompleteListener() {
            @Override
            public void onBackupComplete(boolean success, File file) {
                Log.i(TAG, "Backup complete. Success: "+success+" ZIP: "+file);
                installTheme();
            }
        });
        backupUtil.promptBackup(new ThemeBackupUtil.OnPromptBackupListener() {
            @Override
            public void onButtonClicked(ThemeBackupUtil.BackupChoice which) {
                if (which == ThemeBackupUtil.BackupChoice.BACKUP_AND_INSTALL) {
                    backupUtil.createBackup(mAdapter.getListItems());
                } else if (which == ThemeBackupUtil.BackupChoice.INSTALL_WITHOUT_BACKUP) {
                    installTheme();
                }
            }
        });
    }
    
    /**
     * Restart_Statusbar is offered only when com.android.systemui is among the installed packages.
     * Every outcome of the reboot dialog, whether cancelled or an option picked, successful or
     * not, ends the screen through cancel().
     */
    private void promptReboot(List<PackageInfo> packages) {
        /*
         * Check if SystemUI was modified
         * If true include the following reboots
         */
        boolean systemuiModded = false;
        for (PackageInfo pi : packages) {
            if (pi.packageName.equals("com.android.systemui")) {
                systemuiModded = true;
                break;
            }
        }
        Rebooter.RebootOption[] options = systemuiModded? new Rebooter.RebootOption[] {
            Rebooter.RebootOption.Reboot,
            Rebooter.RebootOption.Hot_Reboot,
            Rebooter.RebootOption.Restart_Statusbar
        }
        : new Rebooter.RebootOption[] {
            Rebooter.RebootOption.Reboot,
            Rebooter.RebootOption.Hot_Reboot
        };
        
        RebootHelper.OnRebootOptionSelectedListener listener = new RebootHelper.OnRebootOptionSelectedListener() {
            @Override
            public void OnCancelled() {
                ThemeInstaller.this.cancel();
            }

            @Override
            public void OnOptionSelected(Rebooter.RebootOption option, boolean success) {
                ThemeInstaller.this.cancel();
            }
        };
        RebootHelper.promptReboot(mContext, listener, options);
    }
    
    /**
     * Mirror of deselectAll; only rows with a Boolean KEY_CHECKED are set.
     */
    public void selectAll() {
        List<HashMap<String, Object>> list = mAdapter.getListItems();
        for (HashMap<String, Object> map : list) {
            Object o = map.get(KEY_CHECKED);
            if (o != null && o instanceof Boolean) {
                map.put(KEY_CHECKED, true);
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    
    public void setOnCancelListener(OnCancelListener listener) {
        mOnCancelListener = listener;
    }
    
    private void showErrorDialog(int message) {
        showErrorDialog(mContext.getString(message));
    }
    
    /**
     * The dialog cannot be dismissed by back or an outside touch, so its OK button, which calls
     * cancel(), is the only way out; every error therefore ends the screen or runs the cancel
     * listener.
     */
    private void showErrorDialog(String message) {
        new EasyDialog.Builder(mContext)
        .setTitle(R.string.dt_error)
        .setMessage(message)
        .setCanceledOnTouchOutside(false)
        .setCancelable(false)
        .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        })
        .show();
    }
    
    /**
     * A null path gives null. The extension is lower-cased first, so "a.PNG" counts as png. png
     * and jpg entries are decoded from the zip; any other extension gets a generic icon for that
     * type.
     */
    public static Drawable getIconFromZIP(Resources res, String zipPath, String path) {
        if (path != null) {
            String extension = FileUtils.getExtension(path).toLowerCase();
            if (!extension.endsWith("png") && !extension.endsWith("jpg")) {
                return ThumbnailUtil.getIconFromExtension(res, extension);
            }
            return ThumbnailUtil.getDrawableFromZip(res, zipPath, path);
        }
        return null;
    }
}
