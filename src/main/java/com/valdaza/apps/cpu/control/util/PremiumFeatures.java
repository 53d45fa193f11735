/*
 * Holds global on-off flags for premium features and an enum naming them. It also holds a static
 * slot for a listener that is told which feature was disabled.
 */
package com.valdaza.apps.cpu.control.util;

public class PremiumFeatures {

	public static boolean ENABLE_FLOATING_CPU_INFO = true;
	public static boolean ENABLE_CPU_PROFILES = true;
	public static boolean ENABLE_SAVE_BENCHMARK_DATA = true;
	public static boolean DISABLE_ADS = true;
	
	public static OnPremiumFeatureClickedListener mOnPremiumFeatureClickedListener;
	
	public static enum PremiumCpuControlFeature {
		Cpu_Profiles, Floating_Cpu_Info, Save_Benchmark_Data, Disabled_Ads
	}
	
	public static interface OnPremiumFeatureClickedListener {
		
		public void onFeatureDisabled(PremiumCpuControlFeature feature);
		
	}
}
