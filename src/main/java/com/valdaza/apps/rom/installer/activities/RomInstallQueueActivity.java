/*
 * Gathers ROM packages to install and passes them to a RomInstallQueue bound to this list
 * activity. Packages come first from paired name and path string-array extras, then one more from
 * the intent's data URI, whose file name becomes the package name. Failures in either source are
 * swallowed, so the queue may be built from one source, both, or neither.
 */
package com.valdaza.apps.rom.installer.activities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.actionbarsherlock.app.SherlockListActivity;
import com.valdaza.apps.rom.installer.content.RomInstallQueue;
import com.valdaza.apps.rom.installer.content.RomInstallQueue.InstallPackage;
import com.jrummyapps.rominstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RomInstallQueueActivity extends SherlockListActivity {
	public static final String EXTRA_ROM_PATHS = "rompaths";
	public static final String EXTRA_ROM_NAMES = "romnames";

	private String getFilePathFromContentUri(Uri selectedVideoUri) {
		String filePath;
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		ContentResolver mContentResolver = getContentResolver();
		Cursor cursor = mContentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		try {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
		} finally {
			cursor.close();
		}
		return filePath;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_install_queue);

		List<InstallPackage> packages = new ArrayList<InstallPackage>();
		try {
			Bundle bundle = getIntent().getExtras();
			String[] romNames = bundle.getStringArray(EXTRA_ROM_NAMES);
			String[] romPaths = bundle.getStringArray(EXTRA_ROM_PATHS);
			// Names and paths are paired by index, so both arrays must be present and equal in
			// length; for example, 2 names with 3 paths adds nothing from the extras.
			if (romNames != null && romPaths != null && romNames.length == romPaths.length) {
				for (int i = 0; i < romNames.length; i++) {
					packages.add(new InstallPackage(romNames[i], romPaths[i]));
				}
			}
		} catch (Exception e) {}
		try {
			Uri data = getIntent().getData();
			String path, uriScheme = getIntent().getScheme();
			// A content URI is resolved to a path through the media DATA column, and other schemes
			// use the URI path as given; unlike FlashImageActivity, the path is not passed through
			// RomUtils.
			if (uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
				path = getFilePathFromContentUri(data);
			} else {
				path = data.getPath();
			}
			Log.d(RomInstallQueueActivity.class.getName(), "PATH: " + path);
			if (data != null && path != null) {
				File file = new File(path);
				String name = file.getName();
				packages.add(new InstallPackage(name, file.getAbsolutePath()));
			}
		} catch (Exception e) {}
		// An empty package list still reaches the queue, as a zero-length array.
		new RomInstallQueue(this).setAdapter(packages.toArray(new InstallPackage[0]));
	}
}
