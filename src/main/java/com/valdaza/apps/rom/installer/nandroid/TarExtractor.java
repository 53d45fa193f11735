/*
 * Extracts one tarball member as root on a background thread, then reports back on the thread that
 * called extract through a Handler created there. pickDestinationAndExtract first asks for the
 * destination path in a dialog. The listener may be null, in which case results are dropped.
 */
package com.valdaza.apps.rom.installer.nandroid;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.jrummyapps.rominstaller.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;

import java.io.File;

/**
 * Extracts one member of a tarball to a file, as root.
 */
public class TarExtractor {

	public interface OnExtractListener {
		public void onExtracted(boolean success, File tarball, File destFile, String path);

		public void onCancelled(File tarball, String path);
	}

	private final Context mContext;
	private OnExtractListener mListener;

	public TarExtractor(Context context) {
		mContext = context;
	}

	public TarExtractor setOnExtractListener(OnExtractListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * The listing names members "/a/b"; the tarball may store them as "/a/b", "./a/b" or "a/b",
	 * so each form is tried. The listener is told on the calling thread.
	 */
	public void extract(final File tarball, final File dest, final String path) {
		// Bound to the calling thread's Looper, so extract must be called from a thread that has
		// one, such as the UI thread.
		final Handler handler = new Handler();
		new Thread() {

			@Override
			public void run() {
				// Strips one leading "/" or "./". For example, "./system/app/X.apk" becomes
				// "system/app/X.apk", and the three commands then try "/system/app/X.apk",
				// "./system/app/X.apk" and "system/app/X.apk" in turn, stopping at the first that
				// succeeds.
				String name = path.replaceFirst("^\\.?/", "");
				// -O sends the member to stdout, which the redirect writes into dest.
				String tar = RootUtils.getBusyboxUtil(mContext) + " tar -xOf " + quote(tarball.getPath()) + " ";
				String out = " > " + quote(dest.getPath());
				final boolean success = Root.executeAsRoot("mkdir -p " + quote(dest.getParent()),
						tar + quote("/" + name) + out + " || " + tar + quote("./" + name) + out
						+ " || " + tar + quote(name) + out).success();
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (mListener != null) mListener.onExtracted(success, tarball, dest, path);
					}

				});
			}

		}.start();
	}

	public void pickDestinationAndExtract(final File tarball, final String path) {
		new EasyDialog.Builder(mContext)
				.setTitle("Extract")
				.setEditText(new File(Root.getSdcardPath(), new File(path).getName()).getPath(), null)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mListener != null) mListener.onCancelled(tarball, path);
					}

				})
				.setPositiveButton("Extract", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						extract(tarball, new File(((EasyDialog) dialog).getEditText().getText().toString()), path);
					}

				}).show();
	}

	/**
	 * Wraps the string in single quotes for the shell, turning each inner ' into '\''. For
	 * example, it's becomes 'it'\''s'.
	 */
	private static String quote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

}
