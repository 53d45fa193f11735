package com.valdaza.apps.icon.changer.util;

public class PremiumFeatures {

	/**
	 * An enum of all the features that are only available to premium users.
	 */
	public static enum PremiumFeature {
		StatusBarIconInstaller, PremiumThemeList
	}

	public static interface OnDisabledFeatureClickedListener {
		/**
		 * Called when a disabled feature is clicked.
		 * 
		 * @param feature
		 *            the feature that was clicked.
		 */
		public void onDisabledFeatureClicked(PremiumFeature feature);
	}

	public static OnDisabledFeatureClickedListener mOnDisabledFeatureClickedListener;

	/**
	 * Set this to true to allow ads into the app.
	 */
	public static boolean ENABLE_ADS;

	/**
	 * Set this to true to allow users to install premium themes.
	 */
	public static boolean ENABLE_PREMIUM_THEMES = true;

	/**
	 * Set this to true to allow users access to install Status Bar Icons.
	 */
	public static boolean ENABLE_STATUSBAR_ICON_CHANGER = true;

	/**
	 * Sets the listener notified when a disabled feature is clicked.
	 * 
	 * @param listener
	 *            the listener to notify.
	 */
	public static void setOnDisabledFeatureClickedListener(OnDisabledFeatureClickedListener listener) {
		mOnDisabledFeatureClickedListener = listener;
	}
}
