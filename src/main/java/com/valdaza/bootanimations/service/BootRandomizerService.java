/*
 * Picks one stored boot animation and copies it, as root, into the configured boot animation
 * location, then stops itself. onStart reads the default shared preferences and, when randomizing
 * is enabled, starts a single worker thread. The thread loads every row of RandomBootsDatabase
 * into BootAnimation objects and picks one at random, unless the id in ba_next_boot_id matches a
 * row. It then waits up to five minutes for external storage and remounts the target's mount
 * read-write around the copy and chmod. Last it records the use time and posts STOP_SERVICE to
 * mHandler, so stopSelf runs on the thread that created the handler rather than on the worker.
 */
package com.valdaza.bootanimations.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.bootanimations.db.RandomBootsDatabase;
import com.valdaza.bootanimations.types.BootAnimation;
import com.valdaza.bootanimations.util.BootLocationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BootRandomizerService extends Service {
	private static final int STOP_SERVICE = 0;
	private static final String TAG = "BootRandomizerService";

	private SharedPreferences mPrefs;
	/**
	 * Captures the service so the anonymous Thread can pass it as a Context to the database;
	 * inside the thread, this refers to the Thread itself.
	 */
	private BootRandomizerService service = this;
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the service, and STOP_SERVICE is handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == STOP_SERVICE)
				stopSelf();
		}
	};
	/**
	 * Created once per service instance; onStart starts it only while its state is NEW, so a
	 * repeated start command does not run a second pass.
	 */
	private Thread mBootThread = new Thread() {
		@Override
		public void run() {
			Looper.prepare();

			RandomBootsDatabase database = new RandomBootsDatabase(service);
			database.open(false);
			Cursor cursor = database.fetchAll();
			cursor.moveToFirst();
			// An empty table ends the pass early, still closing the cursor and database and
			// stopping the service.
			if (cursor.getCount() == 0) {
				Log.i(TAG, "No random boot animations are set");
				cursor.close();
				database.close();
				mHandler.sendEmptyMessage(STOP_SERVICE);
				return;
			}

			int id;
			byte[] icon;
			String name;
			String path;
			List<BootAnimation> bootAnims = new ArrayList<BootAnimation>();
			do {
				id = cursor.getInt(RandomBootsDatabase.INDEX_ROWID);
				icon = cursor.getBlob(RandomBootsDatabase.INDEX_ICON);
				name = cursor.getString(RandomBootsDatabase.INDEX_NAME);
				path = cursor.getString(RandomBootsDatabase.INDEX_PATH);
				// Decode options for the stored icon blob: full size (sample size 1), purgeable
				// and input-shareable bitmaps, and a 12 KB scratch buffer.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				options.inPurgeable = true;
				options.inDither = false;
				options.inInputShareable = true;
				options.inTempStorage = new byte[12 * 1024];
				Drawable d = new BitmapDrawable(getResources(),
						BitmapFactory.decodeByteArray(icon, 0, icon.length,
								options));
				BootAnimation bootAnimation = new BootAnimation();
				bootAnimation.setName(name);
				bootAnimation.setIcon(d);
				// The file path doubles as the summary; name, icon and id come from the same row.
				bootAnimation.setSummary(path);
				bootAnimation.setPath(path);
				bootAnimation.setId(id);
				bootAnimation.setDownloadStatus(BootAnimation.DownloadStatus.Downloaded);
				bootAnims.add(bootAnimation);
			} while (cursor.moveToNext());
			cursor.close();
			database.close();

			if (bootAnims.isEmpty())
				return;

			int r = 0;
			// With one row the index stays 0; for n rows nextInt returns 0..n-1, so 3 rows give 0,
			// 1 or 2.
			if (bootAnims.size() > 1) {
				try {
					r = new Random().nextInt(bootAnims.size());
				} catch (IllegalArgumentException e) {
					r = 0;
				}
			}

			BootAnimation bootAnimation = bootAnims.get(r);
			// A stored ba_next_boot_id overrides the random pick only when it matches a loaded
			// row, and the key is removed only on that match, so an id with no row stays in the
			// preferences.
			int nextBootId = mPrefs.getInt("ba_next_boot_id", -1);
			if (nextBootId != -1) {
				for (BootAnimation next : bootAnims) {
					if (next.getId() == nextBootId) {
						bootAnimation = next;
						mPrefs.edit().remove("ba_next_boot_id").commit();
						break;
					}
				}
			}

			Log.i(TAG, "New random boot animation: " + bootAnimation.getName());

			// External storage is polled once a minute for at most five minutes, and an
			// interrupted sleep just moves on to the next check. The copy below runs whether or
			// not storage appeared.
			if (!isSdPresent()) {
				Log.i(TAG, "SD card not present. Lets wait a while....");

				// Sleep for 5 minutes, maybe sdcard will have loaded by then
				for (int i = 0; i < 5; i++) {
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
					}

					if (isSdPresent()) {
						Log.i(TAG, "SDcard mounted");
						break;
					}
				}

				if (!isSdPresent()) {
					Log.i(TAG,
							"sdcard is still not available. Stopped trying to apply the random boot animation. :(");
				}
			}

			// getZipFile falls back to a File on the stored path when no zip file was set, which
			// is the case for every object built here.
			File src = bootAnimation.getZipFile();
			// A location saved in preferences wins over probing the known paths.
			String location = BootLocationUtil.getBootAnimationLocation(mPrefs);
			File dst = new File(location);

			// The mount holding the destination is switched to rw only for the copy and chmod,
			// then back to ro; with no mount found, both remounts are skipped.
			Remounter.Mount mount = Remounter.getMountFromPath(dst
					.getAbsolutePath());
			if (mount != null) {
				Remounter.remount(mount, "rw");
			}

			boolean success = RootCommands.cp(src, dst);
			// Mode 0755 is applied even when the copy reports failure.
			RootCommands.chmod(dst, "0755");

			if (mount != null) {
				Remounter.remount(mount, "ro");
			}

			// Stores the current time in milliseconds in the LAST_USED column of the chosen row.
			database.updateField(bootAnimation.getId(), "LAST_USED", new Date()
					.getTime());
			cursor.moveToFirst();
			cursor.close();
			database.close();

			Log.i(TAG, "Installed " + bootAnimation.getPath() + " result: "
					+ success);

			mHandler.sendEmptyMessage(STOP_SERVICE);
		}
	};

	/**
	 * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
	 * counts as absent.
	 */
	private boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "OnStart()");

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When randomizing is disabled, or the key is missing and the default false applies, the
		// service stops right away.
		if (mPrefs.getBoolean("ba_randomize_enabled", false)) {
			if (mBootThread.getState() == Thread.State.NEW)
				mBootThread.start();
		} else {
			stopSelf();
		}
	}
}
