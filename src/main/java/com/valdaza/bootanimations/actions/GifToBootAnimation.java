/*
 * Shows a dialog that turns a GIF into a boot animation zip, then runs the conversion in two
 * background stages. On OK the chosen settings are copied into fields, and a zip binary is
 * downloaded into the app files dir if it is absent. convertGifToBootAnimation decodes the GIF on
 * a worker thread. On success createBootFiles starts a second worker that writes each frame as a
 * PNG under TEMP_DIR/part0, writes desc.txt, zips both and moves the archive to mOutFile. Workers
 * reach the UI only by posting messages to mHandler, which dismisses dialogs, advances progress,
 * shows toasts and notifies the listener.
 */
package com.valdaza.bootanimations.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.bootanimations.util.DownloadUtil;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.viewer.GifDecoder;
import com.jrummyapps.bootanimations.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class GifToBootAnimation {
	
	/**
	 * Receives Cancelled from the dialog's cancel button, Failed when decoding fails, or the final
	 * mStatus after zipping. outFile is null on a cancel if OK was never pressed.
	 */
	public interface OnGifToBootListener {
		
		void OnConverted(GifToBootStatus status, File outFile);
		
	}

	private static final String TAG = "GifToBootAnimation";
	private static final String ZIP_URL = "https://files.example/assets/zip";
	
	/**
	 * Deleted and recreated at the start of each createBootFiles run, and deleted again once the
	 * zip has been moved out.
	 */
	private static final File TEMP_DIR = new File(Root.getSdcardPath(), ".GifToBootAnimation");
	private static final File IMAGE_FOLDER = new File(TEMP_DIR, "part0");
	/**
	 * Must stay equal to IMAGE_FOLDER's name, because desc.txt and the zip command refer to the
	 * frame folder by this relative name.
	 */
	private static final String FOLDER_NAME = "part0";
	private static final File DESC_TXT = new File(TEMP_DIR, "desc.txt");
	private static final String DESCTXT = "desc.txt";
	
	/**
	 * Used when auto-detect yields 0, or when the typed frame rate does not parse or is zero or
	 * negative.
	 */
	private static final int DEFAULT_FPS = 15;
	public static final int STATUS_CANCELLED = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_SUCCESS = 2;
	
	/**
	 * Message codes handled by mHandler; the worker threads send these instead of touching dialogs
	 * directly.
	 */
	private static final int DISMISS_PBAR = 0;
	private static final int DISMISS_PBAR_HORZ = 1;
	private static final int INCREMENT_PROGRESS = 2;
	private static final int CREATE_BOOTFILES = 3;
	private static final int SEND_TOAST = 4;
	private static final int NOTIFY_USER = 5;
	private static final String KEY_TOAST = "toast_msg";
	private static final String KEY_STATUS = "status";
	
	/**
	 * The selected spinner position is stored directly as mDelay, so each position equals the
	 * number it displays.
	 */
	private static final String[] DELAY_OPTIONS = {
		"0", "1", "2", "3", "4", "5", "6",
		"7", "8", "9", "10"
	};
	
	private Activity mActivity;
	private int mThemeId;
	private GifDecoder mDecoder;
	private File mGifFile;
	private File mOutFile;
	private OnGifToBootListener mOnGifToBootListener;
	private GifToBootStatus mStatus;
	private EasyDialog mPbarDialog;
	private EasyDialog mHorzPbarDialog;
	private boolean mAutoDetect;
	private int mFramerate;
	private int mDelay;
	
	public static enum GifToBootStatus {
		Cancelled(STATUS_CANCELLED),
		Failed(STATUS_FAILED),
		Success(STATUS_SUCCESS);
		
		private int status;
		
		private GifToBootStatus(int status) {
			this.status = status;
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * Reverses getStatus(); an unknown id returns null.
		 */
		public GifToBootStatus getStatusById(int id) {
			switch (id) {
			case STATUS_CANCELLED:
				return GifToBootStatus.Cancelled;
			case STATUS_FAILED:
				return GifToBootStatus.Failed;
			case STATUS_SUCCESS:
				return GifToBootStatus.Success;
			default:
				return null;
			}
		}
	}
	
	/**
	 * Created in a field initializer, so it uses the looper of the thread that constructs this
	 * object; every dialog, toast and listener call runs there.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PBAR:
				if (mPbarDialog != null)
					mPbarDialog.dismiss();
				break;
			case DISMISS_PBAR_HORZ:
				if (mHorzPbarDialog != null)
					mHorzPbarDialog.dismiss();
				break;
			case INCREMENT_PROGRESS:
				if (mHorzPbarDialog != null)
					mHorzPbarDialog.incrementProgress();
				break;
			case CREATE_BOOTFILES:
				// Carries the decoder's result; only GifDecoder.STATUS_OK continues to
				// createBootFiles.
				int status = msg.getData().getInt(KEY_STATUS);
				if (status == GifDecoder.STATUS_OK)
					createBootFiles();
				else {
					if (mOnGifToBootListener != null)
						mOnGifToBootListener.OnConverted(GifToBootStatus.Failed, mOutFile);
				}
				break;
			case NOTIFY_USER:
				if (mOnGifToBootListener != null)
					mOnGifToBootListener.OnConverted(mStatus, mOutFile);
				break;
			case SEND_TOAST:
				Toast.makeText(mActivity, msg.getData().getString(KEY_TOAST), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	public GifToBootAnimation(Activity activity) {
		this(activity, EasyDialog.THEME_DEFAULT);
	}
	
	public GifToBootAnimation(Activity activity, int themeId) {
		mActivity = activity;
		mThemeId = themeId;
		mDecoder = new GifDecoder();
		// Stays Failed until the end of createBootFiles overwrites it.
		mStatus = GifToBootStatus.Failed;
	}
	
	public void setOnGifToBootListener(OnGifToBootListener onGifToBootListener) {
		mOnGifToBootListener = onGifToBootListener;
	}
	
	private void convertGifToBootAnimation() {
		mPbarDialog = new EasyDialog.Builder(mActivity, mThemeId)
			.setCanceledOnTouchOutside(false)
			.setCancelable(false)
			.setTitle(R.string.please_wait)
			.setIndeterminateProgress(R.string.dm_decoding_gif)
			.show();
		
		new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();
				// Stays STATUS_OPEN_ERROR if the file cannot be opened, so the handler reports
				// Failed.
				int status = GifDecoder.STATUS_OPEN_ERROR;
				try {
					status = mDecoder.read(new FileInputStream(mGifFile));
				} catch (FileNotFoundException e) {}
				// Sent before CREATE_BOOTFILES; the handler processes the two in order, so the
				// decoding dialog is gone before the progress dialog appears.
				mHandler.sendEmptyMessage(DISMISS_PBAR);
				Message msg = mHandler.obtainMessage(CREATE_BOOTFILES);
				Bundle data = new Bundle();
				data.putInt(KEY_STATUS, status);
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
			
		}.start();
	}
	
	private void createBootFiles() {
		
		// Becomes the maximum of the horizontal progress bar; each frame sends one
		// INCREMENT_PROGRESS, even when that frame fails.
		final int numFrames = mDecoder.getFrameCount();
		mHorzPbarDialog = new EasyDialog.Builder(mActivity, mThemeId)
			.setCanceledOnTouchOutside(false)
			.setCancelable(false)
			.setTitle(R.string.please_wait)
			.setIndeterminateProgress(R.string.dm_creating_boot_animation)
			.setHorizontalProgress(numFrames, 0, "")
			.show();
		
		new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();
				
				// create the temp dir
				if (TEMP_DIR.exists())
					FileUtils.deleteDirectory(TEMP_DIR);
				IMAGE_FOLDER.mkdirs();

				// convert to png and save
				for (int f = 0; f < numFrames; f++) {
					try {
						Bitmap frame = mDecoder.getFrame(f);
						// Zero-padding to six digits keeps names in frame order; for example,
						// frame 7 becomes 000007.png.
						String name = String.format("%06d", f) + ".png";
						File out = new File(IMAGE_FOLDER, name);
						FileOutputStream fos = new FileOutputStream(out);
						frame.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
						fos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(INCREMENT_PROGRESS);
				}
				
				// get settings from the gif
				int width = mDecoder.getWidth();
				int height = mDecoder.getHeight();
				// Only the first frame's delay sets the frame rate, computed as 1000 / delay. For
				// example, a delay of 66 gives 15 fps, while a delay of 0 gives 0, which falls
				// back to DEFAULT_FPS.
				int delay = mDecoder.getDelay(0);
				int fps = mAutoDetect ? (delay > 0 ? 1000 / delay : 0) : mFramerate;
				if (fps <= 0)
					fps = DEFAULT_FPS;
				int loops = mDecoder.getLoopCount();
				
				// create the desc.txt
				String desc = width + " " + height + " " + fps + "\n";
				String part = "p" + " " + loops + " " + mDelay + " " + FOLDER_NAME;
				desc += part + "\n";
				FileUtils.createNewFile(DESC_TXT, desc);
				
				File zipBin = new File(mActivity.getFilesDir(), "zip");
				File tmpScript = new File(mActivity.getFilesDir(), "tmp.sh");
				
				// create the zip
				String cd = "cd \"" + TEMP_DIR + "\"";
				String zip = zipBin + " -0r \"" + mOutFile.getName() + "\" \"" + FOLDER_NAME + "\" \"" + DESCTXT + "\"";
				String script = cd + " ; " + zip;
				FileUtils.createNewFile(tmpScript, script);
				Shell.BourneShell.execute("sh " + tmpScript);
				
				// move zip to mOutFile destination
				File zipFile = new File(TEMP_DIR, mOutFile.getName());
				if (zipFile.exists()) {
					if (!zipFile.renameTo(mOutFile)) {
						Remounter.mountSystemRw();
						RootCommands.mv(zipFile, mOutFile);
						Remounter.mountSystemRo();
					}
				}
				
				// delete the temp dir
				FileUtils.deleteDirectory(TEMP_DIR);
				tmpScript.delete();
				
				mHandler.sendEmptyMessage(DISMISS_PBAR_HORZ);
				
				// Success is judged only by whether mOutFile exists at this point.
				if (mOutFile.exists()) {
					Log.i(TAG, "Created bootanimation from GIF");
					mStatus = GifToBootStatus.Success;
					// The toast is delayed 500 ms, while NOTIFY_USER is sent immediately, so the
					// listener runs before the toast appears.
					sendToast("Success!", 500);
				} else {
					Log.i(TAG, "Failed creating bootanimation from GIF");
					mStatus = GifToBootStatus.Failed;
					sendToast("Failed!", 500);
				}
				mHandler.sendEmptyMessage(NOTIFY_USER);
			}
			
		}.start();
	}
	
	private void sendToast(String message, int delayMillis) {
		Message msg = mHandler.obtainMessage(SEND_TOAST);
		Bundle args = new Bundle();
		args.putString(KEY_TOAST, message);
		msg.setData(args);
		mHandler.sendMessageDelayed(msg, delayMillis);
	}

	/**
	 * Fills the dialog with defaults taken from the GIF's path; nothing is converted until OK is
	 * pressed.
	 */
	public void show(File gif) {
		View view = View.inflate(mActivity, R.layout.ba_dialog_giftoboot, null);
		final EditText etLocation = (EditText) view.findViewById(R.id.et_location);
		final EditText etFilename = (EditText) view.findViewById(R.id.et_filename);
		final EditText etFramerate = (EditText) view.findViewById(R.id.et_fps);
		final Spinner spinDelay = (Spinner) view.findViewById(R.id.spin_delay);
		final CheckBox cbAutoDetect = (CheckBox) view.findViewById(R.id.auto_detect);
		Button picker = (Button) view.findViewById(R.id.pick_folder);
		
		String filename = gif.getName();
		mGifFile = gif;
		
		// Strips the extension, so "intro.gif" becomes "intro" and the suggested name is
		// "intro.zip". i > 0 leaves a name that starts with its only dot unchanged.
		int i = filename.lastIndexOf(".");
		if (i > 0)
			filename = filename.substring(0, i);
		
		etFramerate.setText(String.valueOf(DEFAULT_FPS));
		// Auto-detect starts on, so the frame rate field starts disabled; the checkbox listener
		// keeps the two opposite.
		cbAutoDetect.setChecked(true);
		etFramerate.setEnabled(false);
		// A bare file name has no parent, which gives a location of "/".
		String parent = gif.getParent();
		if (parent == null)
			parent = "";
		etLocation.setText(parent + "/");
		etFilename.setText(filename + ".zip");
		
		spinDelay.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, DELAY_OPTIONS));
		spinDelay.setSelection(0);
		spinDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Recolours the text of the selected item shown in the closed spinner.
				TextView tv = (TextView) parent.getChildAt(0);
				if (tv != null)
					tv.setTextColor(Color.WHITE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
		
		cbAutoDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				etFramerate.setEnabled(!isChecked);
			}
		});
		
		picker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileDialogs dialogs = new FileDialogs(mActivity);
				dialogs.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {
					
					@Override
					public void OnFolderSelected(File folder) {
						etLocation.setText(folder.getAbsolutePath() + "/");
					}
				});
				dialogs.getDialog(FileDialogs.D_PICK_FOLDER).show();
			}
			
		});
		
		new EasyDialog.Builder(mActivity)
			.setCancelable(false)
			.setView(view)
			.setIcon(R.drawable.fb_video)
			.setTitle("GIF to BOOT")
			.setNegativeButton(R.string.db_cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (mOnGifToBootListener != null)
						mOnGifToBootListener.OnConverted(GifToBootStatus.Cancelled, mOutFile);
				}
			})
			.setPositiveButton(R.string.db_ok, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					String location = etLocation.getText().toString();
					String name = etFilename.getText().toString();
					mOutFile = new File(location, name);
					// Pre-set so that an unparseable frame rate leaves DEFAULT_FPS.
					mFramerate = DEFAULT_FPS;
					mAutoDetect = cbAutoDetect.isChecked();
					mDelay = spinDelay.getSelectedItemPosition();
					try {
						mFramerate = Integer.parseInt(etFramerate.getText().toString());
					} catch (NumberFormatException e) {}
					
					// Must match the zipBin path that createBootFiles runs.
					File tmpZip = new File(mActivity.getFilesDir(), "zip");
					
					// if we don't have the zip binary, download it
					if (!tmpZip.exists()) {
						DownloadUtil download = new DownloadUtil(mActivity, mThemeId);
						download.setDownloadListener(new DownloadUtil.DownloadListener() {
							
							@Override
							public void OnFinished(String path) {
								Shell.BourneShell shell = new Shell.BourneShell();
								shell.run("chmod 0755 \"" + path + "\"");
								// convert to png and zip
								convertGifToBootAnimation();
							}
							
							@Override
							public void OnDownloadError(String err) {}
							
							@Override
							public void OnCancelled() {}
							
							@Override
							public void OnAborted() {}
						});
						download.download("zip", ZIP_URL, tmpZip.getAbsolutePath());
					}
					// start conversion
					else {
						convertGifToBootAnimation();
					}
				}
			})
			.show();
	}
}
