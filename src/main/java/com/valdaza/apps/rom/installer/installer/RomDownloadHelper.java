/*
 * Walks the user through the optional parts of a ROM before downloading. start() queues the ROM
 * file, then shows one single-choice dialog per RomChoice in order, then one multi-choice dialog
 * for addons, with each dialog appending the picked files to a shared list. startDownload() ends
 * the chain: if every queued file exists on disk it opens the install queue, otherwise it hands
 * the arrays to the listener or to RomDownload. Dialog callbacks advance mRomChoiceIndex and
 * mChoicePosition, so one flow should run per helper at a time; start() resets both the list and
 * the index.
 */
package com.valdaza.apps.rom.installer.installer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.activities.RomInstallQueueActivity;
import com.valdaza.apps.rom.installer.manifests.types.RomAddon;
import com.valdaza.apps.rom.installer.manifests.types.RomChoice;
import com.valdaza.apps.rom.installer.manifests.types.RomInfo;
import com.valdaza.apps.util.download.DownloadInfo;
import com.jrummyapps.rominstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RomDownloadHelper {
    private Context mContext;
    private int mThemeId;
    private Listener mListener;
    /**
     * Rebuilt by start(). The ROM itself is added first, followed by picked choices and then
     * checked addons.
     */
    private List<DownloadInfo> mDownloadItems;
    private RomInfo mRomInfo;
    /**
     * Index of the RomChoice currently shown; both Skip and OK advance it.
     */
    private int mRomChoiceIndex;
    /**
     * Reset to 0 whenever a choice dialog opens, so pressing OK without tapping picks the first
     * option.
     */
    private int mChoicePosition;
    
    public RomDownloadHelper(Context context) {
        this(context, EasyDialog.THEME_ICS);
    }
    
    public RomDownloadHelper(Context context, int themeId) {
        mContext = context;
        mThemeId = themeId;
    }
    
    /**
     * Lists every addon by name with all boxes unchecked. Taps only update the boolean array,
     * which is read when OK is pressed. Skip downloads without any addons, and both buttons end in
     * startDownload().
     */
    private void showRomAddons() {
        final List<RomAddon> addons = mRomInfo.getAddons();
        
        final int numAddons = addons.size();
        
        String [] addonNames = new String[numAddons];
        final boolean [] checkedAddons = new boolean[numAddons];
        
        for (int i = 0; i < numAddons; i++) {
            addonNames[i] = addons.get(i).name;
        }
        
        new EasyDialog.Builder(mContext, mThemeId)
                .setTitle(R.string.dt_rom_addons)
                .setMultiChoiceItems(addonNames, checkedAddons, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checkedAddons[which] = isChecked;
                    }
                })
                .setNegativeButton(R.string.db_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startDownload();
                    }
                })
                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RomAddon addon;
                        // Checked addons are appended in list order. For example, with three
                        // addons and boxes 0 and 2 checked, two entries follow the ROM and any
                        // choices.
                        for (int i = 0; i < numAddons; i++) {
                            if (checkedAddons[i]) {
                                addon = addons.get(i);
                                DownloadInfo downloadInfo = new DownloadInfo("");
                                downloadInfo.name = addon.name;
                                downloadInfo.url = addon.getUrl();
                                // Each addon's path is derived from its URL.
                                downloadInfo.downloadPath = addon.getDownloadPath(downloadInfo.url);
                                mDownloadItems.add(downloadInfo);
                            }
                        }
                        startDownload();
                    }
                })
                .show();
    }
    
    /**
     * Shows the RomChoice at mRomChoiceIndex as a single-choice list. Each button press advances
     * the index and then either calls this method again for the next choice, moves on to addons,
     * or starts the download. The dialogs therefore form a chain driven by callbacks rather than a
     * loop.
     */
    private void showRomChoices() {
        mChoicePosition = 0;
        final RomChoice romChoice = mRomInfo.getChoices().get(mRomChoiceIndex);
        final int numChoices = romChoice.choices.size();
        final String [] romChoiceNames = new String[numChoices];
        for (int i = 0; i < numChoices; i++) {
            romChoiceNames[i] = romChoice.choices.get(i).name;
        }
        
        new EasyDialog.Builder(mContext, mThemeId)
                .setTitle(romChoice.name)
                .setSingleChoiceItems(romChoiceNames, mChoicePosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        mChoicePosition = which;
                    }
                })
                .setNegativeButton(R.string.db_skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mRomChoiceIndex++;
                        // For example, with two choices: index 0 is shown, Skip makes it 1 and the
                        // second dialog opens, and the next press makes it 2, which is not below
                        // 2, so addons or the download follow.
                        if (mRomChoiceIndex < mRomInfo.getChoices().size()) showRomChoices();
                        else if (mRomInfo.getAddons() != null && !mRomInfo.getAddons().isEmpty()) {
                            showRomAddons();
                        } else {
                            startDownload();
                        }
                    }
                })
                .setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Uses the last tapped position, or 0 if nothing was tapped.
                        RomAddon addon = romChoice.choices.get(mChoicePosition);
                        DownloadInfo downloadInfo = new DownloadInfo("");
                        downloadInfo.name = addon.name;
                        downloadInfo.url = addon.getUrl();
                        downloadInfo.downloadPath = addon.getDownloadPath(downloadInfo.url);
                        mDownloadItems.add(downloadInfo);
                        mRomChoiceIndex++;
                        if (mRomChoiceIndex < mRomInfo.getChoices().size()) showRomChoices();
                        else if (mRomInfo.getAddons() != null && !mRomInfo.getAddons().isEmpty()){
                            showRomAddons();
                        } else {
                            startDownload();
                        }
                    }
                })
                .show();
    }
    
    /**
     * Flattens the queued items into three parallel arrays, where index i is the same file in
     * each.
     */
    private void startDownload() {
        int numDownloads = mDownloadItems.size();
        // An empty list returns without opening any activity or starting a download.
        if (numDownloads == 0) return;

        String [] urls = new String[numDownloads];
        String [] paths = new String[numDownloads];
        String [] names = new String[numDownloads];
        
        for (int i = 0; i < numDownloads; i++) {
            DownloadInfo downloadInfo = mDownloadItems.get(i);
            urls[i] = downloadInfo.url;
            paths[i] = downloadInfo.downloadPath;
            names[i] = downloadInfo.name;
        }
        
        // One missing path marks the whole set as missing, so every file is downloaded again,
        // including those already present.
        boolean allFilesExist = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.exists()) allFilesExist = false;
        }
        
        // When every file is already on disk, the files go straight to the install queue under the
        // same extra keys RomDownload uses.
        if (allFilesExist) {
            Intent intent = new Intent(mContext, RomInstallQueueActivity.class);
            intent.putExtra("romnames", names);
            intent.putExtra("rompaths", paths);
            mContext.startActivity(intent);
            return;
        }
        
        // A listener takes over the download completely; without one, RomDownload starts it and
        // picks the finish action.
        if (mListener != null) {
            mListener.onStartDownload(urls, paths, names);
        }
        
        else {
            new RomDownload(mContext, urls, paths, names).start();
        }
    }
    
    /**
     * Returns this for chaining. The listener must be set before the dialog chain reaches
     * startDownload, since it is read only there.
     */
    public RomDownloadHelper setListener(Listener listener) {
        mListener = listener;
        return this;
    }
    
    /**
     * Resets the shared state and queues the ROM file first. Choices are shown before addons, and
     * with neither present the download starts at once.
     */
    public void start(RomInfo romInfo) {
        mDownloadItems = new ArrayList<DownloadInfo>();
        mRomInfo = romInfo;
        mRomChoiceIndex = 0;
        DownloadInfo downloadInfo = new DownloadInfo(romInfo.getUrl());
        downloadInfo.url = romInfo.getUrl();
        downloadInfo.downloadPath = romInfo.getDownloadPath(downloadInfo.url);
        downloadInfo.name = romInfo.name;
        mDownloadItems.add(downloadInfo);
        if (romInfo.getChoices() != null && !romInfo.getChoices().isEmpty()) {
            showRomChoices();
        } else if (romInfo.getAddons() != null && !romInfo.getAddons().isEmpty()) {
            showRomAddons();
        } else {
            startDownload();
        }
    }
    
    /**
     * Receives three parallel arrays with the ROM at index 0, then picked choices, then checked
     * addons.
     */
    public interface Listener {
        public void onStartDownload(String [] urls, String [] paths, String [] names);
    }
}
