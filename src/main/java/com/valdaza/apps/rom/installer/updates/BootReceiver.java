package com.valdaza.apps.rom.installer.updates;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdaza.apps.rom.installer.util.RomPrefs;

import java.util.List;

/**
 * Re-schedules the update check alarms when the device boots
 * and optionally checks for updates right away.
 */
public class BootReceiver extends BroadcastReceiver {

	public static final String ACTION_BOOT = "com.valdaza.apps.rom.manager.intent.action.BOOT";

	@Override
	public void onReceive(Context context, Intent intent) {

		// Get user preference for if updates are enabled
		final RomPrefs prefs = new RomPrefs(context);
		// With updates disabled, nothing is scheduled or checked.
		if (prefs.getBoolean("check_updates", false)) {

			// Updates verification setting is enabled
			// setup pending intent to fire UpdateReceiver
			// check for updates
			final Intent update = new Intent(context, UpdateReceiver.class);
			update.setAction("com.valdaza.apps.rom.manager.CHECK_ROM_UPDATES");
			// The alarms below are set and cancelled by this intent's component and action, one
			// request code each; this PendingIntent sends the check at boot.
			PendingIntent pending =
					PendingIntent.getBroadcast(context, 0, update, 0);

			// Set an alarm if one exists
			final AlarmHelper helper = new AlarmHelper(context);
			List<AlarmHelper.Alarm> alarms = helper.getAlarmFromPrefs("check_updates_alarm");
			// Null means no stored alarm, but the boot-time check below still runs.
			if (alarms != null) {
				helper.cancelAlarms(update);
				helper.setRepeatingAlarms(alarms, update);
			}

			// Check if check updates on boot is enabled in prefs
			if (prefs.getBoolean("check_updates_at_boot", true)) {
				// Check for updates now
				try {
					// If the PendingIntent was cancelled, the exception is ignored and the check
					// is skipped.
					pending.send();
				} catch (PendingIntent.CanceledException e) {
				}
			}
		}
	}

	/**
	 * This mirrors the check_updates preference and is false when unset.
	 */
	public static boolean enableBootReceiver(RomPrefs prefs) {
		return prefs.getBoolean("check_updates", false);
	}

	/**
	 * The setting is written only when the state differs. The DEFAULT state counts as not enabled.
	 * DONT_KILL_APP keeps the app process running.
	 */
	public static void setBootReceiverState(Context context, boolean enabled) {
		final PackageManager pm = context.getPackageManager();
		final ComponentName cmpn = new ComponentName(context, BootReceiver.class);
		final boolean receiverEnabled =
				pm.getComponentEnabledSetting(cmpn) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

		if (!receiverEnabled && enabled)
			pm.setComponentEnabledSetting(cmpn, 
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);

		else if (receiverEnabled && !enabled)
			pm.setComponentEnabledSetting(cmpn, 
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
					PackageManager.DONT_KILL_APP);
	}
}
