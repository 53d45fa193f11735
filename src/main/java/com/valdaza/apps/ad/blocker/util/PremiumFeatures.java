/*
 * Holds mutable static flags for ads and two feature switches, plus one shared static listener
 * slot that receives a PremiumFeature value; any class can read or replace them.
 */
package com.valdaza.apps.ad.blocker.util;

public class PremiumFeatures
{
	public static boolean ENABLE_ADS = false;
	public static boolean ENABLE_LIVE_AD_DETECTION = true;
	public static boolean ENABLE_SECURITY_PIN = true;
	
	public static enum PremiumFeature
	{
		LiveAdDetection,
		SecurityPin
	}
	
	public static interface OnPremiumFeatureDisabledListener
	{
		public void onClicked(PremiumFeature feature);
	}
	
	public static OnPremiumFeatureDisabledListener mOnPremiumFeatureDisabledListener;
}
