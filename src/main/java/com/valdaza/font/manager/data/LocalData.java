/*
 * Builds the local file browser tab. load creates a FileList over the root view, sets up its
 * bottom toolbar, back-press and navigation-bar behaviour, and then lists external storage. A tap
 * on a font file opens a FontOptions dialog whose Preview, Install and Send actions pass a newly
 * built Font to PreviewData, FontInstaller or ShareFile. Any other file goes to OpenFileActions.
 */
package com.valdaza.font.manager.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.font.manager.actions.FontInstaller;
import com.valdaza.font.manager.actions.FontOptions;
import com.valdaza.font.manager.actions.FontOptions.FontAction;
import com.valdaza.font.manager.actions.FontOptions.OnActionClickedListener;
import com.valdaza.font.manager.types.Font;

import java.io.File;

/**
 * Local file browser. A tapped font opens its actions; other files go to the file manager's
 * open actions.
 */
public class LocalData {

	private Activity mActivity;
	private ViewGroup mRootView;
	/**
	 * Null until load runs; getFileList returns the same reference.
	 */
	public FileList mFileList;

	public LocalData(Activity activity, ViewGroup rootView) {
		mActivity = activity;
		mRootView = rootView;
	}

	public FileList getFileList() {
		return mFileList;
	}

	public void load() {
		// Each call replaces mFileList with a new FileList over the same root view.
		mFileList = new FileList(mActivity, mRootView);
		mFileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR,
				Constants.MAIN_TOOLBAR_ITEMS);
		mFileList.setOnFileClickListener(mOnFileClickListener);
		FileListPrefBuilder prefManager = new FileListPrefBuilder(mFileList);
		prefManager.setOnBackPressedBehavior("exit_on_second_attempt");
		prefManager.setNavigationBarBrowsing(true);
		prefManager.build();
		// When the file list reports an exit, the hosting activity is finished, which closes all
		// its tabs.
		mFileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				mActivity.finish();
			}
		});
		mFileList.listFiles(Constants.EXTERNAL_STORAGE);
	}

	private OnFileClickListener mOnFileClickListener = new OnFileClickListener() {
		@Override
		public void onFileClicked(View v, FileInfo file) {
			// The choice depends on FileType alone; only font files get the font dialog.
			if (file.getFileType() != FileType.FileTypes.FONT) {
				new OpenFileActions(mActivity).openFile(file);
				return;
			}
			// The Font carries only a name and a path, and its typeface stays null; previewFont
			// loads the typeface from that path when needed.
			Font font = new Font();
			font.setName(file.getFilename());
			font.setPath(file.getPath());
			FontOptions dialog = new FontOptions(mActivity, font, new FontAction[] {
					FontAction.Preview, FontAction.Install, FontAction.Send });
			dialog.setOnActionClickedListener(new OnActionClickedListener() {
				@Override
				public void OnActionClicked(FontAction action, Font font) {
					switch (action) {
					case Preview:
						// Has an effect only once the preview tab has registered its PreviewData
						// in FontInstallerActivity.sData.
						PreviewData.previewFont(mActivity, font);
						break;
					case Install:
						new FontInstaller(mActivity).installFont(font);
						break;
					case Send:
						new ShareFile(mActivity, new File(font.getPath())).share();
						break;
					}
				}
			});
			dialog.show();
		}
	};
}
