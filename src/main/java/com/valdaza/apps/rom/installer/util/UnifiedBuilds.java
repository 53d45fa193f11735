/*
 * Maps each unified build codename to the device codenames it covers. A static block fills a
 * single shared map from the constant pairs. Callers can look up one codename's list or test
 * whether a codename is a unified one.
 */
package com.valdaza.apps.rom.installer.util;

import java.util.HashMap;

public class UnifiedBuilds {
	
	public static final String UNIFIED_GALAXY_S3_CODENAME = "d2lte";
	public static final String UNIFIED_GALAXY_S4_CODENAME = "jflte";
	public static final String UNIFIED_HTC_ONE_M8 = "m8";
	public static final String UNIFIED_MOTO8960DT_CODENAME = "moto_msm8960dt";
	public static final String UNIFIED_MOTO8960_CODENAME = "moto_msm8960";
	public static final String UNIFIED_NOTE3_CODENAME = "hlte";

	/**
	 * Device codenames that the codename in UNIFIED_HTC_ONE_M8 covers. Each array below is stored
	 * as the value for its unified constant.
	 */
	public static final String[] HTC_ONE_M8_CODENAMES = { "m8whl", "m8wl", "m8spr", "m8vzw", "htc_m8wl", "htc_m8whl", "htc_m8" };
	public static final String[] MOTO8960DT_CODENAMES = { "xt1053", "xt1058", "xt1060", "xt1055", "xt1080" };
	public static final String[] MOTO8960_CODENAMES = { "xt897", "xt901", "xt905", "xt907", "xt905", "xt925", "xt926", "mb886", "xt897c" };
	public static final String[] GALAXY_S4_CODENAMES = { "jflteatt", "jfltecan", "jfltecri", "jfltecsp", "jfltespr", "jfltetmo", "jflteusc", "jfltevzw", "jfltexx" };
	public static final String[] GALAXY_S3_CODENAMES = { "d2att", "d2cri", "d2mtr", "d2spr", "d2tmo", "d2usc", "d2vzw" };
	public static final String[] NOTE3_CODENAMES = { "hltespr", "hltetmo", "hltevzw", "hltexx" };

	/**
	 * Keyed by the six unified codenames. It is filled once, when the class initializes, and read
	 * by every method below.
	 */
	private static final HashMap<String, String[]> UNIFIED_BUILDS = new HashMap<String, String[]>();
	
	static {
		UNIFIED_BUILDS.put(UNIFIED_GALAXY_S3_CODENAME, GALAXY_S3_CODENAMES);
		UNIFIED_BUILDS.put(UNIFIED_GALAXY_S4_CODENAME, GALAXY_S4_CODENAMES);
		UNIFIED_BUILDS.put(UNIFIED_HTC_ONE_M8, HTC_ONE_M8_CODENAMES);
		UNIFIED_BUILDS.put(UNIFIED_MOTO8960DT_CODENAME, MOTO8960DT_CODENAMES);
		UNIFIED_BUILDS.put(UNIFIED_MOTO8960_CODENAME, MOTO8960_CODENAMES);
		UNIFIED_BUILDS.put(UNIFIED_NOTE3_CODENAME, NOTE3_CODENAMES);
	}
	
	/**
	 * Returns the map object itself, so any change a caller makes to it affects every later lookup
	 * in this class.
	 */
	public static final HashMap<String, String[]> getUnifiedBuilds() {
		return UNIFIED_BUILDS;
	}
	
	/**
	 * Scans the keys and compares each with equals, so a null or unknown codename returns null.
	 * For example, "jflte" returns GALAXY_S4_CODENAMES, while "jfltexx" returns null because only
	 * unified names are keys.
	 */
	public static String[] getUnifiedBuilds(String codename) {
		for (String name : UNIFIED_BUILDS.keySet()) {
			if (name.equals(codename)) return UNIFIED_BUILDS.get(name);
		}
		return null;
	}
	
	/**
	 * True only for the six unified keys, not for the device codenames they cover.
	 */
	public static boolean isUnifiedBuild(String codename) {
		return getUnifiedBuilds(codename) != null;
	}
	
}
