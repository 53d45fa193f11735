/*
 * Exports a script by writing its commands into a file named after the script, inside a directory
 * the user picks. show() embeds a FileList configured to list directories only in a non-cancelable
 * dialog, then lists external storage. The Select button exports into whatever directory the list
 * currently shows. The back key and the list's own exit action are routed through the FileList,
 * whose exit listener closes the dialog.
 */
package com.valdaza.scripter.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.FileListPrefBuilder;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.scripter.types.Script;
import com.jrummyapps.scripter.R;

import java.io.File;

public class ExportScript {

	private Activity mActivity;
	private Script mScript;
	private int mThemeId;

	public ExportScript(Activity activity, Script script) {
		// Falls back to the shared dialog theme when none is given.
		this(activity, script, MainUtil.getDialogTheme());
	}

	public ExportScript(Activity activity, Script script, int themeId) {
		mActivity = activity;
		mScript = script;
		mThemeId = themeId;
	}

	/**
	 * The target path is the directory joined with the script's name; for example, a directory
	 * "/x" and a name "a.sh" give "/x/a.sh". The toast names the script.
	 */
	public void export(String dir) {
		File file = new File(dir, mScript.getName());
		FileUtils.createNewFile(file, mScript.getCommands());
		Toast.makeText(mActivity, mActivity.getString(R.string.tst_exported, mScript.getName()), Toast.LENGTH_LONG).show();
	}

	public void show() {
		View layout = View.inflate(mActivity, R.layout.fb_filelist, null);
		ViewGroup viewGroup = (ViewGroup) layout.findViewById(R.id.main);
		final FileList fileList = new FileList(mActivity, viewGroup);
		FileListPrefBuilder prefBuilder = new FileListPrefBuilder(fileList);
		final String startingDir = Constants.EXTERNAL_STORAGE;
		prefBuilder.setFileView(FileList.FileView.SIMPLE_LISTVIEW);
		prefBuilder.setShowHiddenFiles(true);
		prefBuilder.setAddParentFolder(true);
		prefBuilder.setShowStorageBar(false);
		prefBuilder.setExploreFiles(false);
		prefBuilder.setOnBackPressedBehavior("exit_on_second_attempt");
		prefBuilder.setNavigationBarBrowsing(true);
		prefBuilder.setActionToolbarItems(new FileListToolbar.ToolbarItem[] {
				FileListToolbar.ToolbarItem.GO_HOME, FileListToolbar.ToolbarItem.UP_DIR,
				FileListToolbar.ToolbarItem.GO_BACK, FileListToolbar.ToolbarItem.GO_FRWD,
				FileListToolbar.ToolbarItem.JUMP_TO_DIR, FileListToolbar.ToolbarItem.BOOKMARKS,
				FileListToolbar.ToolbarItem.EXIT });
		prefBuilder.build();
		// Not cancelable, so the dialog closes only through the buttons, the list's exit, or the
		// back handling below.
		final EasyDialog dialog = new EasyDialog.Builder(mActivity, mThemeId)
				.setCancelable(false)
				.setView(layout)
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.db_select,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// mPath is the directory the list is showing when Select
										// is pressed.
										export(fileList.mPath);
										dialog.dismiss();
									}
								}).setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										// Acting only on ACTION_UP of an uncanceled event turns
										// one press into one back step in the list. Returning true
										// consumes it, and other keys fall through to default
										// handling.
										if (keyCode == KeyEvent.KEYCODE_BACK) {
											if (event.getAction() == KeyEvent.ACTION_UP
													&& !event.isCanceled()) {
												fileList.onBackPressed();
												return true;
											}
										}
										return false;
									}
								}).show();

		// The list's EXIT toolbar item, or a second back press under "exit_on_second_attempt",
		// ends here and closes the dialog.
		fileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				dialog.dismiss();
			}
		});
		// Only directories are listed, since the user is choosing a destination folder, not a
		// file.
		fileList.mFileLister.setOnlyListDirs(true);
		fileList.listFiles(startingDir);
		fileList.setToolbar(FileListToolbar.ToolbarView.BTM_TOOLBAR, fileList.mActionToolbarItems);
	}
}
