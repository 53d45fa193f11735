/*
 * create() writes a ZipOutputStream over mArchive on a new thread, adding each given file under
 * its own name and recursing into folders. It then posts the outcome and the archive file to the
 * listener through a Handler built on the calling thread. On an IOException the partial archive is
 * closed and deleted before false is reported.
 */
package com.valdaza.file.manager.archives;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a new archive in the background. Each file is stored under its own
 * name, each folder with its contents under its name.
 */
public class Archive {

	public enum ArchiveType {
		Zip
	}

	public interface OnArchiveCreatedListener {
		public void OnArchiveCreated(boolean success, File archive);
	}

	private final File mArchive;
	private final File[] mFiles;
	private OnArchiveCreatedListener mOnArchiveCreatedListener;

	public Archive(Context context, File archive, File[] files, ArchiveType type) {
		mArchive = archive;
		mFiles = files;
	}

	public void setOnArchiveCreatedListener(OnArchiveCreatedListener listener) {
		mOnArchiveCreatedListener = listener;
	}

	public void create() {
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				boolean success = false;
				try {
					ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mArchive));
					try {
						for (File file : mFiles)
							add(zip, file, file.getName());
						zip.close();
						// success turns true only after close has finished writing the zip; the
						// finally uses it to tell failure from the normal path.
						success = true;
					} finally {
						if (!success) {
							try {
								zip.close();
							} catch (IOException ignored) {
							}
							mArchive.delete();
						}
					}
				} catch (IOException e) {
					success = false;
				}
				final boolean result = success;
				handler.post(new Runnable() {
					public void run() {
						if (mOnArchiveCreatedListener != null)
							mOnArchiveCreatedListener.OnArchiveCreated(result, mArchive);
					}
				});
			}
		}.start();
	}

	/**
	 * Names are relative paths joined with "/": a folder pics holding a.png gives entries "pics/"
	 * and "pics/a.png". A folder whose listing returns null is stored as an empty folder entry.
	 */
	private static void add(ZipOutputStream zip, File file, String name) throws IOException {
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(name + "/"));
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					add(zip, child, name + "/" + child.getName());
			}
			return;
		}
		zip.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0)
				zip.write(buffer, 0, length);
		} finally {
			in.close();
		}
	}
}
