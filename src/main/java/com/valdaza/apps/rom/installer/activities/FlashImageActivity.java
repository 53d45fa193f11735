/*
 * Screen that picks a partition image and hands it to an ImageFlasher view for flashing. onCreate
 * first takes a file from the launching intent's data URI, then lets string extras replace that
 * file and supply a partition name and a custom flash command. The action bar offers two items: id
 * 1 closes the activity and id 2 asks the flasher to confirm the flash.
 */
package com.valdaza.apps.rom.installer.activities;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.rom.installer.content.ImageFlasher;
import com.valdaza.apps.rom.installer.util.RomUtils;
import com.jrummyapps.rominstaller.R;

import java.io.File;

public class FlashImageActivity extends SherlockActivity {
	/**
	 * Keys are prefixed with this class's full name, so they stay distinct from extras that other
	 * classes define.
	 */
	public static final String EXTRA_FILEPATH = FlashImageActivity.class.getName() + ".EXTRA_FILEPATH";
	public static final String EXTRA_PARTITION_NAME = FlashImageActivity.class.getName() + ".EXTRA_PARTITION_NAME";
	public static final String EXTRA_FLASH_COMMAND = FlashImageActivity.class.getName() + ".EXTRA_FLASH_COMMAND";

	private ImageFlasher mView;

	/**
	 * Finds the file-system path behind a content URI by querying its DATA column and reading the
	 * first row; the cursor is closed in finally even when reading throws.
	 */
	private String getFilePathFromContentUri(Uri selectedVideoUri) {
		String filePath;
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		Cursor cursor = getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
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
		mView = new ImageFlasher(this);

		try {
			Uri data = getIntent().getData();
			String path, uriScheme = getIntent().getScheme();
			// Content URIs go through the media query, and any other scheme uses the URI's path
			// directly; a missing scheme or data throws, the catch swallows it, and no image is
			// set from the URI.
			if (uriScheme.equals(ContentResolver.SCHEME_CONTENT)) {
				path = getFilePathFromContentUri(data);
			} else {
				path = data.getPath();
			}
			path = RomUtils.getInstallPath(path);

			Log.d(FlashImageActivity.class.getName(), "PATH: " + path);
			if (data != null && path != null) {
				mView.setImgFile(new File(path));
			}
		} catch (Exception ignored) {}

		// Runs after the URI step, so a non-empty file path extra replaces any image taken from
		// the data URI; each setter is skipped when its extra is null or empty.
		try {
			Bundle bundle = getIntent().getExtras();
			String filepath = bundle.getString(EXTRA_FILEPATH), partition_name = bundle.getString(EXTRA_PARTITION_NAME), flash_command = bundle
					.getString(EXTRA_FLASH_COMMAND);
			if (!TextUtils.isEmpty(filepath)) {
				filepath = RomUtils.getInstallPath(filepath);
				mView.setImgFile(new File(filepath));
			}
			if (!TextUtils.isEmpty(partition_name)) {
				mView.setPartition(partition_name);
			}
			if (!TextUtils.isEmpty(flash_command)) {
				mView.setCustomCommand(flash_command);
			}
		} catch (Exception ignored) {}
		// init runs only after the file, partition and command setters, and then the flasher's
		// root view becomes the content.
		mView.init();
		setContentView(mView.getRootView());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getString(R.string.db_exit).toUpperCase()).setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 1, getString(R.string.flash).toUpperCase()).setShowAsActionFlags(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 1 and 2 match the items added in onCreateOptionsMenu; any other id goes to the
		// superclass.
		switch (item.getItemId()) {
			case 1:
				finish();
				return true;
			case 2:
				mView.confirmFlash();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
