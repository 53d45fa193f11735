/*
 * Lets the user change the "width height fps" line of a boot animation's desc.txt and writes the
 * edited file back into the animation's zip. show first puts up a warning dialog, which can be
 * skipped for this instance or for good through a preference. It then extracts and parses desc.txt
 * and opens an editor dialog prefilled with those values. On OK the numbers go into mWidth,
 * mHeight and mFps. If the zip helper binary is not yet in the app's files dir, it is downloaded
 * and made executable first. setConfigs then rewrites and re-zips the file on a worker thread, and
 * reports back through mHandler, which dismisses the progress dialog and shows a result toast.
 */
package com.valdaza.bootanimations.actions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.bootanimations.preview.BootAnimationPlayer;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.types.BootDesc;
import com.valdaza.bootanimations.util.DownloadUtil;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.bootanimations.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.ZipException;

public class BootAnimationEditor {

	private static final String TAG = "BootAnimationEditor";
	
	/**
	 * Preference key; once stored as false, show skips the warning dialog for every later editor.
	 */
	private static final String KEY_WARNING = "show_ba_configure_warning";
	private static final String KEY_SUCCESS = "success";
	
	private static final String DESC_TXT = "desc.txt";
	private static final String ZIP_URL = "https://files.example/assets/zip";
	
	/**
	 * Message codes for mHandler; the worker sends DISMISS_PROGRESS first and
	 * MODIFICATION_COMPLETE 500 ms later.
	 */
	private static final int DISMISS_PROGRESS = 0;
	private static final int MODIFICATION_COMPLETE = 1;
	
	private Context mContext;
	private int mThemeId;
	private BootAnimation mBootAnimation;
	private BootDesc mBootDesc;
	private File mDescTxt;
	
	private EasyDialog mPbarDialog;
	/**
	 * Per-instance flag cleared when the user accepts the warning, so the call back into show goes
	 * straight to the editor without touching preferences.
	 */
	private boolean mShowWarning = true;
	private boolean mNeverShowAgain;
	
	/**
	 * Set by the editor's OK handler before setConfigs starts the thread that reads them in
	 * modifyDescTxt.
	 */
	private int mWidth, mHeight, mFps;
	
	public BootAnimationEditor(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}
	
	public BootAnimationEditor(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that builds the editor; dismissing the dialog and showing toasts run there, not on the
	 * worker.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS:
				if (mPbarDialog != null) mPbarDialog.dismiss();
				break;
			case MODIFICATION_COMPLETE:
				// A bundle without KEY_SUCCESS reads as false and gives the failure toast.
				boolean success = msg.getData().getBoolean(KEY_SUCCESS);
				if (!success) {
					Toast.makeText(mContext, R.string.tst_failed_modifying_desctxt, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.tst_modified_desctxt, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	
	/**
	 * Rebuilds desc.txt in memory and replaces only the first non-comment line, keeping every
	 * other line as is; for example "480 800 30" becomes "720 1280 24" for width 720, height 1280,
	 * fps 24. It then overwrites mDescTxt. Any exception while reading returns false; otherwise
	 * the result is that of FileUtils.createNewFile.
	 */
	private boolean modifyDescTxt() {
		final StringBuilder textInFile = new StringBuilder();
		int i = 0;
		try {
			final BufferedReader in = new BufferedReader(new FileReader(mDescTxt), 1024);
			try {
			String line;
			while ((line = in.readLine()) != null) {
				// Trimming first means indented comment lines are also kept verbatim.
				if (line.trim().startsWith("#")) {
					textInFile.append(line + "\n");
				} else {
					// The first non-comment line holds "width height fps"
					if (i == 0) {
						textInFile.append(mWidth + " " + mHeight + " " + mFps + "\n");
					} else {
						textInFile.append(line + "\n");
					}
					// i counts every line that does not start with '#', blank lines included.
					i++;
				}
			}
			} finally {
				// Closing in finally releases the reader even when readLine throws.
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
		return FileUtils.createNewFile(mDescTxt, textInFile.toString());
	}
	
	/**
	 * Puts the rewritten desc.txt next to the zip. If a plain rename fails, it remounts system
	 * read-write and moves the file with a root mv. It then runs a root script that invokes the
	 * bundled zip binary with -m on the archive and desc.txt. The result is the script's success,
	 * and the cleanup deletes run in every case.
	 */
	private boolean moveDescTxtToZip() {
		final File zipUtil = new File(mContext.getFilesDir(), "zip");
		final File zipParent = mBootAnimation.getZipFile().getParentFile();
		final File desctxtMoved = new File(zipParent, DESC_TXT);
		if (!mDescTxt.renameTo(desctxtMoved)) {
			Remounter.mountSystemRw();
			RootCommands.mv(mDescTxt, desctxtMoved);
		}
		// Put desc.txt back into the archive with the bundled zip binary via a root shell script
		final String zipFile = mBootAnimation.getZipFile().getName();
		// Changing into the zip's directory lets both the archive and desc.txt be passed by bare
		// name, so the entry is stored as desc.txt rather than under a full path.
		final String zipDir = "cd \"" + zipParent + "\"";
		final String zipCmd = zipUtil + " -m \"" + zipFile + "\" \"" + DESC_TXT + "\"";
		final File tmpSh = new File(mContext.getFilesDir(), "tmp.sh");
		// Writing both commands to tmp.sh and running it with sh keeps the cd and the zip call in
		// one root shell invocation.
		FileUtils.createNewFile(tmpSh, zipDir + " ; " + zipCmd);
		final Shell shell = new Shell.RootShell();
		// The system partition is made writable only around the script run and set back to
		// read-only right after, whatever the result.
		Remounter.mountSystemRw();
		final Shell.CommandResult result = shell.run("sh \"" + tmpSh + "\"");
		Remounter.mountSystemRo();
		desctxtMoved.delete();
		tmpSh.delete();
		Log.i(TAG, "updated desc.txt");
		return result.success();
	}
	
	/**
	 * Shows a non-cancellable progress dialog, then runs modifyDescTxt on a new thread and runs
	 * moveDescTxtToZip only if that succeeded.
	 */
	private void setConfigs() {
		mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setTitle(R.string.please_wait)
				.setIndeterminateProgress(R.string.dm_modifying_desctxt)
				.show();
		new Thread() {
			public void run() {
				// Gives the worker thread a looper; loop() is never called on it.
				Looper.prepare();
				boolean success = modifyDescTxt();
				if (success) {
					success = moveDescTxtToZip();
				}
				mHandler.sendEmptyMessage(DISMISS_PROGRESS);
				Message msgComplete = mHandler.obtainMessage(MODIFICATION_COMPLETE);
				Bundle data = new Bundle();
				data.putBoolean(KEY_SUCCESS, success);
				msgComplete.setData(data);
				// The delay lets the dismissal be handled before the result toast appears.
				mHandler.sendMessageDelayed(msgComplete, 500);
			};
		}.start();
	}
	
	/**
	 * mContext must be an Activity here, because the editor branch casts it to read the display
	 * size.
	 */
	public void show(BootAnimation bootAnimation) {
		mBootAnimation = bootAnimation;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); 
		// The warning shows only while both the instance flag and the stored preference allow it.
		if (mShowWarning && prefs.getBoolean(KEY_WARNING, true)) {
			new EasyDialog.Builder(mContext, mThemeId)
			.setCanceledOnTouchOutside(false)
			.setCancelable(false)
			.setTitle(R.string.dt_warning)
			.setMessage(R.string.dm_boot_editor_warning)
			.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mNeverShowAgain = isChecked;
				}
			})
			.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// "Never show again" is saved on either button, but only Yes goes on to the
					// editor.
					if (mNeverShowAgain) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(KEY_WARNING, false);
						editor.commit();
					}
				}
			})
			.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mShowWarning = false;
					if (mNeverShowAgain) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(KEY_WARNING, false);
						editor.commit();
					}
					// Re-enters show with mShowWarning now false, so the else branch runs.
					show(mBootAnimation);
				}
			})
			.show();
		} else {
			try {
				// Extracts only desc.txt into temp storage; a zip or IO error is logged and show
				// returns without a dialog.
				new File(Constants.TEMP_STORAGE).mkdirs();
				ArchiveUtil.unzipSingleFile(mBootAnimation.getPath(), Constants.TEMP_STORAGE, DESC_TXT);
				mDescTxt = new File(Constants.TEMP_STORAGE, DESC_TXT);
				mBootDesc = BootAnimationPlayer.parseDesc(mDescTxt);
			} catch (ZipException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// Stops silently if parsing gave null or no file was extracted.
			if (mBootDesc == null || !mDescTxt.exists()) {
				return;
			}
			View v = View.inflate(mContext, R.layout.ba_dialog_desc_txt_editor, null);
			final EditText et_width = (EditText) v.findViewById(R.id.et_width);
			final EditText et_height = (EditText) v.findViewById(R.id.et_height);
			final EditText et_fps = (EditText) v.findViewById(R.id.et_fps);
			final Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			final int dispWidth = display.getWidth();
			final int dispHeight = display.getHeight();
			et_width.setText(mBootDesc.getWidth() + "");
			et_height.setText(mBootDesc.getHeight() + "");
			et_fps.setText(mBootDesc.getFramerate() + "");
			// The display size is only a hint, visible when the user clears a field.
			et_width.setHint(dispWidth + "");
			et_height.setHint(dispHeight + "");
			new EasyDialog.Builder(mContext)
			.setIcon(R.drawable.fb_system)
			.setTitle(R.string.db_desc_txt_editor)
			.setView(v)
			.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// An empty or non-numeric field makes parseInt throw, and the click
						// returns before dismiss and before any file is touched.
						mWidth = Integer.parseInt(et_width.getText().toString());
						mHeight = Integer.parseInt(et_height.getText().toString());
						mFps = Integer.parseInt(et_fps.getText().toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return;
					}
					dialog.dismiss();
					// moveDescTxtToZip runs the binary from this same files/zip path.
					File zipFile = new File(mContext.getFilesDir(), "zip");
					if (!zipFile.exists()) {
						DownloadUtil downloadUtil = new DownloadUtil(mContext, mThemeId);
						downloadUtil.setDownloadListener(new DownloadUtil.DownloadListener() {
							@Override
							public void OnFinished(String path) {
								// The downloaded binary gets execute permission before use. The
								// error, cancel and abort callbacks are empty, so in those cases
								// the entered values are never written.
								Shell.BourneShell.execute("chmod 0755 \"" + path + "\"");
								setConfigs();
							}
							@Override
							public void OnDownloadError(String message) {
								
							}
							@Override
							public void OnCancelled() {
								
							}
							@Override
							public void OnAborted() {
								
							}
						});
						downloadUtil.download("zip", ZIP_URL, zipFile.getAbsolutePath());
					} else {
						setConfigs();
					}
				}
			})
			.show();
		}
	}
	
}
