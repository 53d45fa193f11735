package com.valdaza.apps.apps2sd;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.jrummyapps.appmanager.R;

/**
 * Reads and sets the package manager's default install location by running pm commands as root.
 */
public class Apps2SDHelper {

	/**
	 * These ints are the digits pm takes and prints. They must stay equal to the InstallLocation
	 * values.
	 */
	public static final int INSTALL_LOCATION_AUTO = 0;
	public static final int INSTALL_LOCATION_INTERNAL = 1;
	public static final int INSTALL_LOCATION_EXTERNAL = 2;
	private static final String TAG = "Apps2SDHelper";
	
	/*
	 * Commands
	 */
	public static final String CMD_GET_INSTALL_LOCATION = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "pm get-install-location" : "pm getInstallLocation";
	/**
	 * API 14 and up use the hyphenated pm commands, older releases the camel-case ones. The form
	 * is chosen once, when the class loads.
	 */
	public static final String CMD_SET_INSTALL_LOCATION = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "pm set-install-location " : "pm setInstallLocation ";
	/**
	 * The trailing space in the base command separates the appended digit, e.g. "pm
	 * set-install-location 2".
	 */
	public static final String CMD_SET_INSTALL_LOCATION_AUTO = CMD_SET_INSTALL_LOCATION + INSTALL_LOCATION_AUTO;
	public static final String CMD_SET_INSTALL_LOCATION_INTERNAL = CMD_SET_INSTALL_LOCATION + INSTALL_LOCATION_INTERNAL;
	public static final String CMD_SET_INSTALL_LOCATION_EXTERNAL = CMD_SET_INSTALL_LOCATION + INSTALL_LOCATION_EXTERNAL;

	public static enum InstallLocation {
		AUTO(0),
		INTERNAL(1),
		EXTERNAL(2);
		private int value;
		private InstallLocation(int value) {
			this.value = value;
		}
	    public int getValue() {
	        return value;
	    }
	}

	/**
	 * Gets the current install location.
	 * 
	 * Value returned is the current install location of 'pm' (super user)
	 * 
	 * @return InstallLocation enum enum of the current install location
	 * @see InstallLocation
	 */
	public static InstallLocation getCurrentInstallLocation() {
		Shell.CommandResult result = Root.executeAsRoot(new String[] {CMD_GET_INSTALL_LOCATION});
		String response = result.stdout;
		if(result.success() && response != null) {
			try {
				// Only the first character of stdout is parsed, so output starting with "1" gives
				// INTERNAL whatever follows it.
				int value = Integer.parseInt(response.substring(0, 1));
				// A digit other than 0 to 2 falls through to the failure log and returns AUTO.
				switch(value) {
					case INSTALL_LOCATION_AUTO: return InstallLocation.AUTO;
					case INSTALL_LOCATION_INTERNAL: return InstallLocation.INTERNAL;
					case INSTALL_LOCATION_EXTERNAL: return InstallLocation.EXTERNAL;
				}
			} catch (NumberFormatException e) {
				Log.i(TAG, "Failed parsing location: " + response);
				return InstallLocation.AUTO;
			}
		}
		// Every failure returns AUTO rather than null, so callers can always call getValue().
		Log.i(TAG, "Failed getting install location. stderr: " + result.stderr + " (exit_value:" + result.exitValue + ")");
		return InstallLocation.AUTO;
	}
	
	/**
	 * Gets the current install location's int value.
	 * @return int of the current install location.
	 * @see Apps2SDHelper#getCurrentInstallLocation
	 */
	public static int getCurrentInstallLocationValue() {
	    return getCurrentInstallLocation().getValue();
	}
	
	public static void pickInstallLocation(final Context context) {
        pickInstallLocation(context, EasyDialog.THEME_DEFAULT);
	}
	
	/**
	 * Show dialog to pick install location.
	 * 
	 * @param context Context to use
	 */
	public static void pickInstallLocation(final Context context, int theme) {
        // The current value preselects an item. The items must stay in the order auto, internal,
        // external so each index equals its location value.
        int value = getCurrentInstallLocation().getValue();
		String[] items = {context.getString(R.string.asd_loc_auto), context.getString(R.string.asd_loc_internal), context.getString(R.string.asd_loc_external)};
		new EasyDialog.Builder(context, theme)
			.setTitle(R.string.title_apps_to_sd)
			.setMessage(R.string.asd_info)
			.setSingleChoiceItems(items, value, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The result is not checked, and the dialog closes whether or not the command
					// succeeded.
					setInstallLocation(which);
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Sets the current install location.
	 * @param location The integer value of the location to set. 0=auto, 1=internal, 2=external
	 * @return true if setting the install location was successful. 
	 */
	public static boolean setInstallLocation(int location) {
		// Values outside 0 to 2 return false without running any command.
		switch(location) {
			case INSTALL_LOCATION_AUTO: return setInstallLocation(InstallLocation.AUTO);
			case INSTALL_LOCATION_INTERNAL: return setInstallLocation(InstallLocation.INTERNAL);
			case INSTALL_LOCATION_EXTERNAL: return setInstallLocation(InstallLocation.EXTERNAL);
		}
		return false;
	}
	
	/**
	 * Sets the current install location.
	 * @param location The location to set.
	 * @return true if setting the install location was successful. 
	 */
	public static boolean setInstallLocation(InstallLocation location) {
		switch(location) {
			case AUTO: return Shell.RootShell.execute(CMD_SET_INSTALL_LOCATION_AUTO).success();
			case INTERNAL: return Shell.RootShell.execute(CMD_SET_INSTALL_LOCATION_INTERNAL).success();
			case EXTERNAL: return Shell.RootShell.execute(CMD_SET_INSTALL_LOCATION_EXTERNAL).success();
		}
		return false;
	}
	
	public static boolean setInstallLocation(String location) {
		// Non-numeric text returns false. A number is then range-checked by
		// setInstallLocation(int).
		int value = 0;
		try {
			value = Integer.parseInt(location);
		} catch(NumberFormatException e) {
			return false;
		}
		return setInstallLocation(value);
	}
	
}
