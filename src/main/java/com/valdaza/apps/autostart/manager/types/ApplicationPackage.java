/*
 * Groups one app's display data (label, package name, icon, system flag) with the receivers found
 * for it, plus a flag for whether its view is expanded. PackageLister fills these through the
 * setters and sorts them by lowercased label.
 */
package com.valdaza.apps.autostart.manager.types;

import android.graphics.drawable.Drawable;

import java.util.List;

public class ApplicationPackage {

	private boolean expandView;

	private String appName;
	private String packageName;
	private Drawable appIcon;
	private boolean isSystemApp;
	private List<Receiver> receivers;

	public ApplicationPackage() {
	}

	/**
	 * Copies every field except expandView, so a copy starts collapsed; the receivers list is the
	 * same object, not a copy, until setReceivers replaces it.
	 */
	public ApplicationPackage(ApplicationPackage ap) {
		this.appName = ap.getAppName();
		this.packageName = ap.getPackageName();
		this.appIcon = ap.getAppIcon();
		this.isSystemApp = ap.isSystemApp();
		this.receivers = ap.getReceivers();
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public List<Receiver> getReceivers() {
		return receivers;
	}

	public boolean isExpandView() {
		return expandView;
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

	public void setExpandView(boolean isExpanded) {
		this.expandView = isExpanded;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setReceivers(List<Receiver> receivers) {
		this.receivers = receivers;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

}
