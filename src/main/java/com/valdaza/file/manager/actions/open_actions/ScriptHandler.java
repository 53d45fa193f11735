/*
 * Offers the actions of rb_script_actions for a script: edit it in the TextEditor, or run it with
 * sh as the app or as root. A run shows a progress dialog that can't be cancelled and executes on
 * a worker thread. It posts back through a Handler made on the calling thread to close the dialog
 * and show the script's output.
 */
package com.valdaza.file.manager.actions.open_actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.jrummyapps.rootbrowser.R;

/**
 * Offers to run a shell script (with sh, as the app or as root) and shows its output, or to edit
 * it.
 */
public class ScriptHandler {

	private final Activity mActivity;
	private final FileInfo mFile;

	public ScriptHandler(Activity activity, FileInfo file) {
		mActivity = activity;
		mFile = file;
	}

	public void showDialog() {
		String[] items = mActivity.getResources().getStringArray(R.array.rb_script_actions);
		new EasyDialog.Builder(mActivity).setTitle(mFile.getFilename())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Depends on the order of rb_script_actions: position 2 edits, 1 runs as
						// root, and any other runs as the app.
						if (which == 2)
							mActivity.startActivity(new Intent(mActivity, TextEditor.class)
									.setData(Uri.fromFile(new File(mFile.getPath()))));
						else
							run(which == 1);
					}
				}).setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER).show();
	}

	private void run(final boolean asRoot) {
		final EasyDialog progress = new EasyDialog.Builder(mActivity).setTitle(R.string.please_wait)
				.setCancelable(false).setIndeterminateProgress(R.string.dm_running_script).show();
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				// The path is single-quoted with each ' turned into '\'' so spaces or quotes in
				// the name can't split the command.
				String command = "sh '" + mFile.getPath().replace("'", "'\\''") + "'";
				final Shell.CommandResult result = asRoot ? Root.executeAsRoot(command) : Root.execute(command);
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
						// stdout and stderr are joined by a newline, a null stream counting as
						// empty; trim drops the leading newline left when stdout is empty or null.
						String output = (result.stdout == null ? "" : result.stdout)
								+ (result.stderr == null ? "" : "\n" + result.stderr);
						new EasyDialog.Builder(mActivity).setTitle(mFile.getFilename()).setMessage(output.trim())
								.setPositiveButton(R.string.db_ok, EasyDialog.DIALOG_DISMISS_LISTENER).show();
					}
				});
			}
		}.start();
	}
}
