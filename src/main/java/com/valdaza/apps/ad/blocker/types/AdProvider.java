/*
 * Plain holder for one ad provider match: the provider's name, a component name and whether it
 * shows banner ads or push notifications, plus an enabled flag.
 */
package com.valdaza.apps.ad.blocker.types;

/**
 * Defines an advertisement provider.
 */
public class AdProvider {

	public enum AdType {
		Banner_Ad, Push_Notification
	}
	
	private String provider;
	
	private String componentName;
	
	private AdType adType;
	
	/**
	 * Neither constructor sets this, so it starts false until setEnabled is called.
	 */
	private boolean enabled;
	
	public AdProvider() {
		// Nothing
	}
	
	public AdProvider(String provider, String componentName, AdType adType) {
		this.provider = provider;
		this.componentName = componentName;
		this.adType = adType;
	}
	
	public AdType getAdType() {
		return adType;
	}
	
	public String getComponentName() {
		return componentName;
	}

	public String getProvider() {
		return provider;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setAdType(AdType adType) {
		this.adType = adType;
	}
	
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}
	
}
