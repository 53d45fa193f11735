package com.valdaza.run;

import android.app.ActivityManager;

import com.jaredrummler.android.processes.AndroidProcesses;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Part of the host, not of the app: the ActivityManager lists the phone's running apps as the
 * sandbox's /proc shows them (read as AndroidProcesses reads them), and ending an app's background
 * processes (killBackgroundProcesses, restartPackage) runs the phone's `am kill PACKAGE`, which
 * logs it and ends them. Registered for every test in robolectric.properties.
 */
@Implements(ActivityManager.class)
public class ShadowPhoneActivityManager extends ShadowActivityManager {

	@Implementation
	@Override
	protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
		return AndroidProcesses.getRunningAppProcessInfo(RuntimeEnvironment.getApplication());
	}

	@Implementation
	@Override
	protected void killBackgroundProcesses(String packageName) {
		try {
			new ProcessBuilder("am", "kill", packageName).start().waitFor();
		} catch (Exception e) {
			throw new IllegalStateException("the phone's am could not run", e);
		}
	}
}
