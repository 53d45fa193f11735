package com.valdaza.apps.app.manager.util;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

/**
 * What the component freezer shows about the package whose components it lists.
 */
public class ComponentInfoUtil {

	public static class PackageDetails {
		public Drawable appIcon;
		public String appName;
		public PackageInfo packageInfo;
	}

}
