/*
 * Starts UpdateService whenever any broadcast reaches this receiver, whatever its action.
 */
package com.valdaza.apps.rom.installer.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

	public static final String CHECK_ROM_UPDATES = "com.valdaza.apps.rom.manager.CHECK_ROM_UPDATES";

	public void onReceive(Context context, Intent intent) {
		Log.i("UpdateReceiver", "Starting service to check for ROM updates...");
		context.startService(new Intent(context, UpdateService.class));
	}
}
