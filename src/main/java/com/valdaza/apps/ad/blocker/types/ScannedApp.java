/*
 * Describes one installed app found to contain ad providers: its PackageInfo, icon, name and the
 * providers matched, with a comma-separated list of provider names that is built on first use.
 */
package com.valdaza.apps.ad.blocker.types;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class ScannedApp {

	private PackageInfo packageInfo;
	
	private List<AdProvider> adProviders;
	
	private Drawable appIcon;
	
	private String appName;
	
	private String providersStr;
	
	public List<AdProvider> getAdProviders() {
		return adProviders;
	}
	
	public Drawable getAppIcon() {
		return appIcon;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public String getProvidersStr() {
		// Built once on the first call and cached, so providers set later through setAdProviders
		// are not reflected.
		if (providersStr == null) {
			providersStr = "";
			for (int i=0, len=adProviders.size(); i<len; i++) {
				String provider = adProviders.get(i).getProvider();
				// Skips a name already added, so providers A, B, A build "A, B, " and the trim
				// step below cuts it to "A, B".
				if (providersStr.contains(provider+",")) continue;
				else providersStr += provider+", ";
			}
			if (providersStr.length()>0) {
				providersStr = providersStr.substring(0, providersStr.lastIndexOf(", "));
			}
		}
		return providersStr;
	}
	
	public void setAdProviders(List<AdProvider> adProvider) {
		this.adProviders = adProvider;
	}
	
	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}
	
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}
	
}
