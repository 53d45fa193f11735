/*
 * Runs a shell script passed in the "commands" extra and shows how it went. onCreate shows a
 * progress dialog, then a background thread writes the text to script.sh in the app's files
 * directory and runs it through sh, as root unless the "su" extra is false. The thread sets either
 * toastMsg or stringBuilder and then messages the handler. The handler dismisses the progress
 * dialog and either shows a toast and finishes, or opens dialog 0 with the collected output.
 */
package com.valdaza.liberty.toolboxprp.shortcuts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.liberty.toolboxprp.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ExecuteShortcut extends Activity {

	private ProgressDialog pbarDialog;
	private Handler handler;
	private String toastMsg;
	private StringBuilder stringBuilder;

	public ExecuteShortcut() {
		toastMsg = null;
		// A non-null toastMsg marks a failed script write, so that path toasts and closes the
		// activity; otherwise dialog 0 shows the result text built by the worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pbarDialog.dismiss();
				if (toastMsg != null) {
					Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
					finish();
				} else {
					showDialog(0);
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String commands = getIntent().getStringExtra("commands");
		Log.d("ExecuteShortcut", "Executing commands: " + commands);

		pbarDialog = new ProgressDialog(ExecuteShortcut.this);
		pbarDialog.setTitle(getString(R.string.please_wait));
		pbarDialog.setMessage(getString(R.string.prg_running_cmds));
		pbarDialog.show();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final File dir = ExecuteShortcut.this.getApplicationContext().getFilesDir();
				if(!dir.exists()) {
					dir.mkdirs();
				}
				final File file = new File(dir, "script.sh");
				// Removing the old script first means each run writes its commands into a fresh
				// file.
				if (file.exists()) {
					file.delete();
				}

				try {
					final FileWriter fstream = new FileWriter(file);
					final BufferedWriter out = new BufferedWriter(fstream);
					try {
						out.write(commands);
					} finally {
						out.close();
					}
				} catch (final Exception e) {
					Log.d("ExecuteShortcut", "Failed to create " + file);
					toastMsg = "Failed to execute script";
					handler.sendEmptyMessage(0);
					return;
				}

				Shell.CommandResult result;
				// A missing "su" extra defaults to true, so scripts run as root unless the caller
				// passes false.
				if (getIntent().getBooleanExtra("su", true))
					result = Root.executeAsRoot(new String[] {"sh " + file.getAbsolutePath()});
				else
					result = Root.execute(new String[] {"sh " + file.getAbsolutePath()});

				final boolean success = result.success();
				final String error = result.stderr;
				final String output = result.stdout;

				// This must be filled before the message below is sent, because dialog 0 builds
				// its text from it. The text starts with the success or failed string plus "!",
				// and adds stdout and stderr sections only when each is non-null.
				stringBuilder = new StringBuilder();
				stringBuilder.append(getString(success ? R.string.success : R.string.failed) + "!");
				if (output != null) {
					stringBuilder.append("\n\n");
					stringBuilder.append("stdout:");
					stringBuilder.append("\n");
					stringBuilder.append(output);
				}
				if (error != null) {
					stringBuilder.append("\n\n");
					stringBuilder.append("stderr:");
					stringBuilder.append("\n");
					stringBuilder.append(error);
				}

				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 0: {
				return new EasyDialog.Builder(ExecuteShortcut.this)
						.setTitle(getString(R.string.qa_details))
						.setMessage(stringBuilder.toString())
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Removing the dialog drops the cached instance, so a later run
								// cannot show an old message; dismissing it also closes the
								// activity.
								removeDialog(id);
								finish();
							}
						})
						.create();
			}
			default:
				return null;
		}
	}
}
