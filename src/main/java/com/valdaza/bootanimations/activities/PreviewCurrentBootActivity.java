/*
 * Shows the device's own installed boot animation by running the bootanimation binary through a
 * root shell over a blank full-screen surface. Start and stop each run on a new thread. A shared
 * generation counter, checked under the shell lock, makes a thread quit when a later start or stop
 * has been requested. Tapping the surface finishes the activity, and the lifecycle methods stop
 * and restart playback.
 */
package com.valdaza.bootanimations.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;

public class PreviewCurrentBootActivity extends Activity {

	/**
	 * Start sets this property to 0 before launching, and stop sets it to 1 after killing the
	 * process.
	 */
	private static final String EXIT_PROP_NAME = "service.bootanim.exit";
	
	private Shell mShell = new Shell.RootShell();
	
	/**
	 * Counts start and stop requests; a thread whose request has been superseded does nothing.
	 */
	private volatile int mGeneration = 0;
	
	private boolean paused;
	
	private void startBootAnimation() {
		// Lifecycle methods on the UI thread make every increment. For example, after onPause (gen
		// 2) and a quick onResume (gen 3), a stop thread holding gen 2 finds 3 and returns without
		// killing anything.
		final int gen = ++mGeneration;
		Thread bootThread = new Thread() {
			public void run() {
				Looper.prepare();
				synchronized (mShell) {
					if (gen != mGeneration) {
						return;
					}
					mShell.run("setprop " + EXIT_PROP_NAME + " 0");
				}
				// This call runs outside the lock, so a long-running bootanimation does not block
				// a stop thread from entering.
				mShell.run("bootanimation");
			}
		};
		bootThread.start();
	}
	
	private void stopBootAnimation() {
		final int gen = ++mGeneration;
		Thread killer = new Thread() {
			public void run() {
				Looper.prepare();
				synchronized (mShell) {
					if (gen != mGeneration) {
						return;
					}
					// The kill and the property write stay under the same lock as the start's
					// generation check, so no start can slip in between them.
					RootCommands.kill("bootanimation");
					mShell.run("setprop " + EXIT_PROP_NAME + " 1");
				}
			}
		};
		killer.start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		LinearLayout surface = new LinearLayout(this);
		surface.setLayoutParams(
				new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setContentView(surface);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// The whole surface is a tap target that ends the preview, which then runs the stop logic
		// through onPause and onDestroy.
		surface.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		startBootAnimation();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop runs from both onPause and onDestroy, so it can run twice. onResume starts the
		// animation again.
		stopBootAnimation();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		stopBootAnimation();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			startBootAnimation();
		}
	}
}
