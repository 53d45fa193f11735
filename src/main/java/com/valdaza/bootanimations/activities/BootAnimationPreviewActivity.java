/*
 * Plays a boot animation archive, passed as the intent's data URI, full screen inside the app. It
 * checks that the file exists, clears a private cache folder, and hands both paths to
 * BootAnimationPlayer. Playback stops on pause, resumes only after a real pause, and the player is
 * shut down on destroy.
 */
package com.valdaza.bootanimations.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdaza.bootanimations.preview.BootAnimationPlayer;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.bootanimations.R;

import java.io.File;

/**
 * A class for playing a boot animation within the app.
 */
public class BootAnimationPreviewActivity extends Activity {

	private static final String TAG = "BootPreviewActivity";

	private BootAnimationPlayer theBootLoader;

	/**
	 * Set only by onPause, so the first onResume after onCreate does not call start and leaves the
	 * start to load().
	 */
	private boolean paused;
	
	/**
	 * Every input error ends the activity, since there is nothing to play.
	 */
	private void noFileError() {
		Toast.makeText(getApplicationContext(), R.string.tst_no_file_found, Toast.LENGTH_LONG).show();
		finish();
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		// The theme must be set before super.onCreate for the full-screen style to apply.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(icicle);
		setContentView(R.layout.ba_preview_boot_animation);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		ImageView previewHolder = (ImageView) findViewById(R.id.previewHolder);
		final File cacheDir = new File(getCacheDir(), "bootanimation");
		final Uri u = getIntent().getData();
		if (u == null || u.getPath() == null) {
			Log.d(TAG, "getData() is null");
			noFileError();
			return;
		}
		File f = new File(u.getPath());
		if (!f.exists()) {
			Log.d(TAG, f + " is not a file or does not exist");
			noFileError();
			return;
		}
		// Starts from an empty cache directory each time, deleting whatever an earlier preview
		// left there.
		if (cacheDir.exists())
			FileUtils.deleteDirectory(cacheDir);
		cacheDir.mkdirs();
		theBootLoader = new BootAnimationPlayer(this, previewHolder,
				cacheDir.getAbsolutePath(), f.getAbsolutePath());
		theBootLoader.setOnProcessListener(new BootAnimationPlayer.OnProcessListener() {
			public void OnErrorProcessing() {
				Toast.makeText(getApplicationContext(), R.string.tst_failed_loading_animation,
						Toast.LENGTH_LONG).show();
				finish();
			}

			public void OnStarted() {
				
			}

			public void OnStopped() {
				
			}
		});
		theBootLoader.load();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Exceptions are swallowed, including the null player left when onCreate returned early on
		// a missing file.
		try {
			theBootLoader.stop();
			theBootLoader.kill();
		} catch (Exception e) {}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		theBootLoader.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			theBootLoader.start();
		}
	}
}
