/*
 * Describes one broadcast receiver component: owning package, class name, "package/class" path,
 * app label and icon, system flag, current enabled state, and optionally its manifest default and
 * action names. Instances come either from a PackageManager resolve result through the second
 * constructor or field by field through the setters; the constructor leaves intentFilters and
 * defaultEnabledState unset, so they are filled only through their setters.
 */
package com.valdaza.apps.autostart.manager.types;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class Receiver {

	private boolean defaultEnabledState;
	private boolean isEnabled;
	private String appName;
	private String packageName;
	private String cls;
	private String clsPath;
	private Drawable appIcon;
	private List<String> intentFilters;
	private boolean isSystemApp;

	public Receiver() { }

	public Receiver(PackageManager pm, ResolveInfo info) {

		ActivityInfo activityInfo = info.activityInfo;

		appName = info.loadLabel(pm).toString();
		packageName = activityInfo.packageName;
		cls = activityInfo.name;
		clsPath = packageName + "/" + cls;
		appIcon = info.loadIcon(pm);
		// The resolve result's manifest enabled flag serves as the fallback when PackageManager
		// holds no explicit setting for the component.
		isEnabled = isComponentEnabled(pm, packageName, cls, activityInfo.enabled);
		isSystemApp = (activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static final boolean isComponentEnabled(Context context, String pkg, String cls, boolean def) {
		return isComponentEnabled(context.getPackageManager(), pkg, cls, def);
	}

	/**
	 * Reads the component's current setting from PackageManager: the default state falls back to
	 * def, an explicit disable gives false, and any other state gives true.
	 */
	public static final boolean isComponentEnabled(PackageManager pm, String pkg, String cls, boolean def) {
		int state = pm.getComponentEnabledSetting(new ComponentName(pkg, cls));
		switch (state) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			return def;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			return false;
		default:
			return true;
		}
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public String getCls() {
		return cls;
	}

	public String getClsPath() {
		return clsPath;
	}

	public boolean getDefaultEnabledState() {
		return defaultEnabledState;
	}

	public List<String> getIntentFilters() {
		return intentFilters;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Strips the package prefix from the class name and puts the app label in parentheses in
	 * front; e.g. package "com.example.app", class "com.example.app.BootReceiver", label "Example"
	 * gives "(Example).BootReceiver". A class outside the package is returned unchanged, and a
	 * null package or class is swallowed by the catch, yielding the raw class name.
	 */
	public String getReceiverDisplayName() {
		String displayName = cls;
		try {
			if (cls.startsWith(packageName)) {
				displayName = "(" + appName + ")" + cls.substring(packageName.length(), cls.length());
			}
		} catch (Exception e) { }
		return displayName; 	
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public void setClsPath(String cls_path) {
		this.clsPath = cls_path;
	}

	public void setDefaultEnabledState(boolean defaultEnabledState) {
		this.defaultEnabledState = defaultEnabledState;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setIntentFilters(List<String> intentFilters) {
		this.intentFilters = intentFilters;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

}
