/*
 * Classifies the display by multiplying its density scale factor by 160 and matching the result
 * against five fixed bucket values, each paired with a Density constant.
 */
package com.valdaza.apps.icon.changer.util;

import android.content.Context;

public class DensityHelper {

	public static final String[] DENSITIES = {
		"ldpi",
		"mdpi",
		"hdpi",
		"xhdpi",
		"xxhdpi",
		"xlarge-hdpi",
		"xlarge-mdpi"
	};
	public static final int DENSITY_LDPI = 120;
	public static final int DENSITY_MDPI = 160;
	public static final int DENSITY_HDPI = 240;
	public static final int DENSITY_XHDPI = 320;
	public static final int DENSITY_XXDPI = 480;

	public static final int DOTS_PER_INCH = 160;

	/**
	 * Each constant's LCD value is its scale times 160, so LDPI gives 120 and XXHDPI gives 480,
	 * matching the integer constants above.
	 */
	public static enum Density {
		LDPI(0.75f),
		MDPI(1.0f),
		HDPI(1.5f),
		XHDPI(2.0f),
		XXHDPI(3.0f);

		private float density;
		private int lcd;

		private Density(float density) {
			this.density = density;
			lcd = (int) (density * DOTS_PER_INCH);
		}

		public float getDensity() {
			return density;
		}

		public int getLcdDensity() {
			return lcd;
		}
	}

	public static Density getDensity(Context context) {
		switch (getLcdDensity(context)) {

		case DENSITY_LDPI:
			return Density.LDPI;
		case DENSITY_MDPI:
			return Density.MDPI;
		case DENSITY_HDPI:
			return Density.HDPI;
		case DENSITY_XHDPI:
			return Density.XHDPI;
		case DENSITY_XXDPI:
			return Density.XXHDPI;
		default:
			break;
		}

		// Any other value, such as scale 4.0 giving 640, yields null, so callers must handle it.
		return null;
	}

	public static int getLcdDensity(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (density * DOTS_PER_INCH);
	}
}
