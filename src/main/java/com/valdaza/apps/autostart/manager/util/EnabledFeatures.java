/*
 * Process-wide static switches, ads off and the advanced freezer on unless changed, plus one
 * shared listener slot for pro-feature clicks.
 */
package com.valdaza.apps.autostart.manager.util;

public class EnabledFeatures {
	public static boolean ENABLE_ADS;
	public static boolean ENABLE_ADVANCED_FREEZER = true;
	public interface OnProFeatureClickedListener {
		public void OnProFeatureClicked();
	}
	public static OnProFeatureClickedListener mOnProFeatureClickedListener;
}
