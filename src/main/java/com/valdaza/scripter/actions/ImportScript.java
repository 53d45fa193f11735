/*
 * Adds scripts to the script database, either from a picked local file or from a list fetched from
 * a server. importFromServer fetches and caches the list on a worker thread, then shows a
 * multi-choice dialog. readAndImportScripts downloads each checked URL on another worker and posts
 * the results to mHandler, so addScript runs on the handler's thread. mItems, mUrls and
 * mCheckedItems are parallel arrays sharing one index. The handler's message codes are 0 (done), 1
 * (add a script), 2 (list fetched) and 3 (advance progress).
 */
package com.valdaza.scripter.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.scripter.data.Scripter;
import com.valdaza.scripter.db.ScripterDatabase;
import com.valdaza.scripter.types.Script;
import com.jrummyapps.scripter.R;

import java.util.HashMap;
import java.util.List;

public class ImportScript {

	/**
	 * 75 KiB, i.e. 76800 bytes; used both to reject larger picked files and as the read limit.
	 */
	private static final int MAX_BYTES = 1024 * 75;

	private Activity mActivity;
	private EasyDialog mPbarDialog, mProgressDialog;
	private Dialog mDialog;
	/**
	 * The three arrays are parallel and rebuilt together by importFromServer(List); index i
	 * describes one server script.
	 */
	private boolean[] mCheckedItems;
	private String[] mItems;
	private String[] mUrls;
	/**
	 * Set by the Cancel button and checked by the worker before each item, so a download already
	 * underway still finishes and is added.
	 */
	private boolean mCancelImport;
	private int mThemeId;

	/**
	 * Cached server list; once set, later importFromServer() calls reuse it without fetching
	 * again.
	 */
	public List<HashMap<String, Object>> mScriptsFromServer;

	public ImportScript(Activity activity) {
		this(activity, MainUtil.getDialogTheme());
	}

	public ImportScript(Activity activity, int themeId) {
		mActivity = activity;
		mThemeId = themeId;
	}

	/**
	 * Created during construction with the no-argument constructor, so it runs on the looper of
	 * the thread that constructs ImportScript; worker threads post here to touch dialogs and the
	 * database.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mPbarDialog != null)
					mPbarDialog.dismiss();
				break;
			case 1:
				String name = msg.getData().getString("name");
				String commands = msg.getData().getString("commands");
				addScript(name, commands);
				break;
			case 2:
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				importFromServer(mScriptsFromServer);
				break;
			case 3:
				// Code 3 comes only from the import worker, which starts after mPbarDialog is
				// assigned.
				mPbarDialog.incrementProgress(msg.getData().getString("msg"));
				break;
			}
		}
	};

	/**
	 * Counts checked items to size the progress bar; for example, three checked items give a
	 * maximum of 3 and one increment per script. With none checked it returns before showing any
	 * dialog.
	 */
	private void readAndImportScripts() {
		int scriptsToImport = 0;
		for (boolean selected : mCheckedItems)
			if (selected) scriptsToImport++;
		if (scriptsToImport == 0) return;
		mCancelImport = false;
		// Cancel sets the stop flag, but this dialog does not dismiss itself; Minimize only hides
		// the dialog, and the import continues.
		mPbarDialog = new EasyDialog.Builder(mActivity, mThemeId)
				.setTitle(R.string.please_wait)
				.setHorizontalProgress(scriptsToImport, 0, "")
				.setIndeterminateProgress(R.string.dm_importing)
				.setPositiveButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mCancelImport = true;
							}
						})
						.setNegativeButton(R.string.db_minimize,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				for (int i = 0; i < mCheckedItems.length; i++) {
					if (mCancelImport)
						break;
					if (mCheckedItems[i]) {
						String name = mItems[i];
						// A blocking network read, which is why this loop runs off the handler's
						// thread.
						String commands = NetworkUtil.readFromUrl(mUrls[i]);

						// Code 1 is posted before code 3, so each script is added before the
						// progress bar names it.
						Message msg = mHandler.obtainMessage(1);
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						bundle.putString("commands", commands);
						msg.setData(bundle);
						msg.setTarget(mHandler);
						msg.sendToTarget();

						msg = mHandler.obtainMessage(3);
						bundle = new Bundle();
						bundle.putString("msg", name);
						msg.setData(bundle);
						msg.setTarget(mHandler);
						msg.sendToTarget();
					}
				}
				// Sent whether the loop finished or was cancelled, so the progress dialog is
				// closed in both cases.
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * Inserts a row with last run time -1 and flag 0, then builds a matching Script whose row id
	 * comes from getLastID. That call must come after createScript and before close.
	 */
	public void addScript(String name, String commands) {
		ScripterDatabase database = new ScripterDatabase(mActivity);
		database.open(false);
		database.createScript(name, commands, -1L, 0);
		Script script = new Script();
		script.setName(name);
		script.setCommands(commands);
		script.setLastRunTime(-1L);
		script.setSetOnBoot(false);
		script.setRowId(database.getLastID());
		database.close();
		
		// The following code is used to add the in-loaded script directly to the script list
		// without having to reload them
		Scripter scripter = Scripter.getScripter();
		if (scripter != null && scripter.mAdapter != null) {
			scripter.mScripts.add(script);
			scripter.mAdapter.getListItems().add(script);
			scripter.mAdapter.notifyDataSetChanged();
			scripter.setEmptyList(scripter.mAdapter.getListItems().isEmpty());
			scripter.sortScripts();
		}

		// mDialog is the file picker; a server import dismisses it only if a picker was opened
		// earlier on this instance.
		if (mDialog != null)
			mDialog.dismiss();
	}

	public void importFile() {
		FileDialogs fileDialogs = new FileDialogs(mActivity);
		fileDialogs.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				if (mDialog != null)
					mDialog.dismiss();
			}
		});
		fileDialogs.setOnFileClickListener(new OnFileClickListener() {
			@Override
			public void onFileClicked(View v, FileInfo item) {
				// The size is checked before reading, so oversized files are rejected with a toast
				// and nothing is imported.
				if (item.getFileSize() > MAX_BYTES) {
					Toast.makeText(mActivity, R.string.tst_file_too_large, Toast.LENGTH_LONG).show();
					return;
				}
				String name = item.getFilename();
				String commands = TextEditor.openFile(item.getFile(), MAX_BYTES, 1000);
				addScript(name, commands);
			}
		});
		// Stored so the exit listener and addScript can close the picker after a file is imported.
		mDialog = fileDialogs.getDialog(FileDialogs.D_PICK_FILE);
		mDialog.show();
	}

	public void importFromServer() {
		if (mScriptsFromServer != null)
			importFromServer(mScriptsFromServer);
		else {
			mProgressDialog = new EasyDialog.Builder(mActivity, mThemeId)
			.setTitle(R.string.please_wait)
			.setCanceledOnTouchOutside(false)
			.setCancelable(true)
			.setIndeterminateProgress(R.string.dm_getting_scripts)
			.show();
			// Fetches the list off the handler's thread; the result is written to the field before
			// code 2 is sent, and the handler then reads it.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					mScriptsFromServer = Scripter.getScriptsFromServer();
					mHandler.sendEmptyMessage(2);
				}
			}.start();
		}
	}

	/**
	 * Rebuilds all three arrays on each call, so earlier selections are cleared. The values under
	 * "name" and "url" in each map are cast to String.
	 */
	public void importFromServer(List<HashMap<String, Object>> scripts) {
		int selectFromServerSize = scripts.size();
		mItems = new String[selectFromServerSize];
		mUrls = new String[selectFromServerSize];
		mCheckedItems = new boolean[selectFromServerSize];
		for (int i = 0; i < selectFromServerSize; i++) {
			String name = (String) scripts.get(i).get("name");
			String url = (String) scripts.get(i).get("url");
			mItems[i] = name;
			mUrls[i] = url;
		}

		new EasyDialog.Builder(mActivity, mThemeId)
		.setCanceledOnTouchOutside(true)
		.setCancelable(true)
		.setTitle(R.string.dt_scripts)
		.setIcon(R.drawable.fb_script)
		.setMultiChoiceItems(mItems, mCheckedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The dialog receives this same array, and the listener keeps it in step with each
				// tap, so readAndImportScripts sees the final selection.
				mCheckedItems[which] = isChecked;
			}
		})
		.setNegativeButton(R.string.db_cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.db_import,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker closes first, then the import starts with its own progress dialog.
				dialog.dismiss();
				readAndImportScripts();
			}
		}).show();
	}
}
