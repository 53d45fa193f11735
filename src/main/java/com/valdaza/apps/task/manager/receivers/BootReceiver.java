/*
 * Decides whether the app has any work to do at boot and turns this receiver's manifest component
 * on or off to match, so the boot broadcast is only delivered when there is work. The decision
 * comes from the default shared preferences. setBootReceiverState reads them itself, while
 * setBootReceiverEnabledState takes the decision from its caller. When the broadcast arrives, the
 * receiver starts TaskManagerService with ACTION_BOOT, and that service applies saved minfree
 * values and kills startup packages.
 */
package com.valdaza.apps.task.manager.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.task.manager.service.TaskManagerService;
import com.valdaza.apps.task.manager.util.TaskPrefs;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Action that the service checks in handleCommand to tell a boot start from any other start.
	 */
	public static final String ACTION_BOOT = "com.valdaza.apps.task.manager.intent.action.BOOT";

	private static final int BOOT_DELAY = 1000;

	/**
	 * True when minfree values are to be applied at boot or when at least one package is listed
	 * for the startup killer. Either one is enough, so the package list is only read when the flag
	 * is off.
	 */
	public static boolean enableBootReceiver(SharedPreferences prefs) {
		if (prefs.getBoolean("apply_minfree_atboot", false))
			return true;
		else if (new TaskPrefs(prefs).getStartupKillerPackageList().size() > 0)
			return true;
		return false;
	}

	public static void setBootReceiverEnabledState(Context context,
			boolean receiver_enabled) {
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context,
				BootReceiver.class);
		// A component that was never changed reports COMPONENT_ENABLED_STATE_DEFAULT, which counts
		// as not enabled here. Enabling writes an explicit ENABLED state, but disabling happens
		// only from an explicit ENABLED state, so a DEFAULT component is left as the manifest
		// declares it.
		boolean state_enabled = packageManager
				.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		// if we need to enable the receiver
		if (!state_enabled && receiver_enabled)
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		// or, if we need to disable the receiver
		else if (state_enabled && !receiver_enabled)
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
	}

	public static void setBootReceiverState(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Same comparison as setBootReceiverEnabledState, with the wanted state computed from the
		// stored preferences.
		boolean receiver_enabled = enableBootReceiver(prefs);
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context,
				BootReceiver.class);
		boolean state_enabled = packageManager
				.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		// if we need to enable the receiver
		if (!state_enabled && receiver_enabled)
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		// or, if we need to disable the receiver
		else if (state_enabled && !receiver_enabled)
			packageManager.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onReceive(Context context, Intent receiveIntent) {
		Log.i("TaskManager::BootReceiver", "Received boot complete");
		// The action of the incoming broadcast is not checked, so any intent routed here starts
		// the service in boot mode.
		Intent intent = new Intent(context, TaskManagerService.class);
		intent.setAction(ACTION_BOOT);
		context.startService(intent);
	}

}
