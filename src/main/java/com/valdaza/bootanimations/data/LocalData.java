/*
 * Shows a file browser rooted at external storage and routes taps by file type. A zip whose
 * entries include desc.txt becomes a local BootAnimation shown through BootAnimationActions. APKs
 * and scripts get their own dialogs, and any other file goes to a generic opener. load builds the
 * browser; until then onBackPressed and onDestroy do nothing because mFileList is null. Exiting
 * the browser finishes the host activity.
 */
package com.valdaza.bootanimations.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.bootanimations.actions.BootAnimationActions;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.filelist.OnFileLongClickListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.FileType;
import com.jrummyapps.bootanimations.R;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LocalData {

	private Activity mActivity;
	private ViewGroup mRootView;
	public FileList mFileList;

	public LocalData(Activity activity, ViewGroup rootView) {
		this.mActivity = activity;
		this.mRootView = rootView;

	}

	private static final String DESC_TXT = "desc.txt";

	// A boot animation zip is recognized by its desc.txt entry
	public static boolean isBootAnimation(String zipFile) {
		// A file that cannot be opened as a zip is logged and reported as not a boot animation.
		ZipFile zip;
		try {
			zip = new ZipFile(zipFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			Enumeration<? extends ZipEntry> zipEntries = zip.entries();

			while (zipEntries.hasMoreElements()) {
				// The name must equal desc.txt exactly, so only an entry at the archive root
				// counts; an entry such as anim/desc.txt does not match.
				if (zipEntries.nextElement().getName().equals(DESC_TXT)) {
					return true;
				}
			}
			return false;
		} finally {
			// Runs after either return, so the archive is closed whether or not desc.txt was
			// found.
			try {
				zip.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public FileList getFileList() {
		return this.mFileList;
	}

	public void load() {
		mFileList = new FileList(mActivity, mRootView);
		mFileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR,
				Constants.MAIN_TOOLBAR_ITEMS);
		mFileList.setOnFileClickListener(mOnFileClickListener);
		FileListPrefBuilder prefManager = new FileListPrefBuilder(mFileList);
		prefManager.setOnBackPressedBehavior("exit_on_second_attempt");
		prefManager.setNavigationBarBrowsing(true);
		prefManager.setExploreZipFiles(false);
		// Applies the preferences set above to the file list.
		prefManager.build();
		mFileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				mActivity.finish();
			}
		});
		mFileList.setOnFileLongClickListener(new OnFileLongClickListener() {
			public void onFileLongClick(View view, FileInfo file) {
				LongClickDialog lcDialog = new LongClickDialog(mFileList, file);
				lcDialog.create().show();
			};
		});
		// Listing starts only after the toolbar, preferences and listeners are in place.
		mFileList.listFiles(Constants.EXTERNAL_STORAGE);
	}

	public void onBackPressed() {
		if (mFileList != null)
			mFileList.onBackPressed();

	}

	public void onDestroy() {
		if (mFileList != null)
			mFileList.onDestroy();
	}

	private OnFileClickListener mOnFileClickListener = new OnFileClickListener() {
		@Override
		public void onFileClicked(View v, FileInfo file) {
			// The type check comes first, so isBootAnimation opens the file only for zips.
			if (file.getFileType() == FileType.FileTypes.ZIP
					&& isBootAnimation(file.getPath())) {
				BootAnimation ba = new BootAnimation();
				ba.setName(file.getFilename());
				// A local zip has no preview image, so the item gets the stock fb_video drawable.
				ba.setIcon(mActivity.getResources().getDrawable(
						R.drawable.fb_video));
				ba.setPath(file.getPath());
				ba.setZipFile(file.getFile());
				ba.setSizeStr(file.getSizeStr());
				// The file is already on disk, so the item is marked Downloaded, and the actions
				// are told it came from local storage.
				ba.setDownloadStatus(BootAnimation.DownloadStatus.Downloaded);
				BootAnimationActions baa = new BootAnimationActions(mActivity);
				baa.setFromLocal(true);
				baa.show(ba);

			} else if (file.getFileType() == FileType.FileTypes.APK) {
				APKhandler aHandler = new APKhandler(mFileList, file);
				aHandler.showDialog();
			} else if (file.getFileType() == FileType.FileTypes.SCRIPT) {
				ScriptHandler sHandler = new ScriptHandler(mActivity, file);
				sHandler.showDialog();
			} else {
				OpenFileActions openFileActions = new OpenFileActions(mActivity);
				openFileActions.openFile(file);
			}
		}
	};

}
