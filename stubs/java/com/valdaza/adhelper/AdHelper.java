package com.valdaza.adhelper;

import android.content.Context;

/**
 * Stand-in for the ad helper (not part of the app): no ad network is reachable here, so AdMob is
 * never available and always counts as blocked.
 */
public class AdHelper {

	public static boolean isAdmobAvailable(Context context) {
		return false;
	}

	public static boolean isAdmobBlocked() {
		return true;
	}
}
