/*
 * Builds the long-press menu for one file and carries out the choice through the owning FileList,
 * which does the copy, move, delete and prompt work and relists with done(). create() fills a list
 * of string resource ids whose order is both the menu order and the lookup used on click, and
 * onAction branches on the chosen id. Rename and move fall back to root commands when the plain
 * Java rename fails.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Permission;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.actions.extract.ExtractZip;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The actions on a long-pressed file: copy, move, rename, delete, permissions, and as they apply
 * share (files), extract (zips) and bookmark (folders).
 */
public class LongClickDialog {

	private final FileList mFileList;
	private final FileInfo mFile;
	private final Context mContext;

	public LongClickDialog(FileList fileList, FileInfo file) {
		mFileList = fileList;
		mFile = file;
		mContext = fileList.mContext;
	}

	public Dialog create() {
		// Holds resource ids rather than positions: which only indexes this list, so entries can
		// be left out per file without renumbering the branches in onAction.
		final List<Integer> actions = new ArrayList<Integer>();
		actions.add(R.string.db_copy);
		actions.add(R.string.db_move);
		actions.add(R.string.db_rename);
		actions.add(R.string.db_delete);
		actions.add(R.string.db_permissions);
		// Share appears only for files and bookmark only for folders; extract appears only when
		// the type is ZIP.
		if (!mFile.isDirectory())
			actions.add(R.string.db_share);
		if (mFile.getFileType() == FileType.FileTypes.ZIP)
			actions.add(R.string.db_extract);
		if (mFile.isDirectory())
			actions.add(R.string.tb_bookmark);
		String[] items = new String[actions.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = mContext.getString(actions.get(i));
		return new EasyDialog.Builder(mContext).setTitle(mFile.getFilename())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onAction(actions.get(which));
					}
				}).create();
	}

	private void onAction(int action) {
		final File file = mFile.getFile();
		if (action == R.string.db_copy || action == R.string.db_move) {
			mFileList.copyOrMove(new File[] { file }, action == R.string.db_move);
		} else if (action == R.string.db_rename) {
			// The new name stays in the same parent folder; File.renameTo is tried first and mv
			// through RootCommands only when it returns false.
			mFileList.prompt(R.string.db_rename, file.getName(), null, new FileList.OnTextEnteredListener() {
				public void onTextEntered(String name) {
					File dest = new File(file.getParentFile(), name);
					mFileList.done(file.renameTo(dest) || RootCommands.mv(file, dest));
				}
			});
		} else if (action == R.string.db_delete) {
			mFileList.confirmDelete(file);
		} else if (action == R.string.db_permissions) {
			// The current mode is shown as the prompt's hint; if parsing throws, the hint is left
			// empty.
			String mode;
			try {
				mode = Permission.parsePermissionMode(mFile.getPermissions());
			} catch (Exception e) {
				mode = "";
			}
			// The text starts empty with the current mode as hint, so whatever is typed goes
			// unchanged to RootCommands.chmod.
			mFileList.prompt(R.string.db_permissions, "", mode, new FileList.OnTextEnteredListener() {
				public void onTextEntered(String mode) {
					mFileList.done(RootCommands.chmod(file, mode));
				}
			});
		} else if (action == R.string.db_share) {
			new ShareFile(mContext, file).share();
		} else if (action == R.string.db_extract) {
			// Unpacks into a folder under Constants.EXTRACTED_DIR named by
			// FileUtils.getNameWithNoExtension of the zip's name; done() relists and toasts once
			// the task reports back.
			ExtractZip extract = new ExtractZip(mContext, file, new File(Constants.EXTRACTED_DIR,
					FileUtils.getNameWithNoExtension(file.getName())));
			extract.setOnExtractListener(new ExtractZip.OnExtractListener() {
				public void OnExtracted(boolean success) {
					mFileList.done(success);
				}
			});
			extract.execute();
		} else {
			BookmarkList.addBookmark(mContext, file.getAbsolutePath());
			Toast.makeText(mContext, mContext.getString(R.string.tst_bookmark_added, file.getAbsolutePath()),
					Toast.LENGTH_LONG).show();
		}
	}
}
