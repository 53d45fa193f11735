/*
 * Holds facts about one hosts file for display: its path, blocked URL count, size and
 * last-modified time, each next to a preformatted string, plus four flags for which categories are
 * blocked (ads, casino, porn, risky). The class only stores values and never derives one field
 * from another.
 */
package com.valdaza.apps.ad.blocker.types;

public class HostsInfoHolder {

	private String path;
	private int blockedUrls;
	private long size;
	private long lastModified;
	/**
	 * Set separately from size, so a caller that changes size must also set this text or the two
	 * will disagree.
	 */
	private String sizeStr;
	/**
	 * All four flags start false until they are set.
	 */
	private boolean casinoBlocked;
	private boolean adsBlocked;
	private boolean pornBlocked;
	private boolean riskyBlocked;
	/**
	 * Like sizeStr and lastModifiedStr, this is independent of its numeric field.
	 */
	private String blockedUrlsStr;
	private String lastModifiedStr;

	public int getBlockedUrls() {
		return blockedUrls;
	}

	public String getBlockedUrlsStr() {
		return blockedUrlsStr;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getLastModifiedStr() {
		return lastModifiedStr;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public String getSizeStr() {
		return sizeStr;
	}

	public boolean isAdsBlocked() {
		return adsBlocked;
	}

	public boolean isCasinoBlocked() {
		return casinoBlocked;
	}

	public boolean isPornBlocked() {
		return pornBlocked;
	}

	public boolean isRiskyBlocked() {
		return riskyBlocked;
	}

	public void setAdsBlocked(boolean adsBlocked) {
		this.adsBlocked = adsBlocked;
	}

	public void setBlockedUrls(int blockedUrls) {
		this.blockedUrls = blockedUrls;
	}

	public void setBlockedUrlsStr(String str) {
		this.blockedUrlsStr = str;
	}

	public void setCasinoBlocked(boolean casinoBlocked) {
		this.casinoBlocked = casinoBlocked;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setLastModifiedStr(String lastModifiedStr) {
		this.lastModifiedStr = lastModifiedStr;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPornBlocked(boolean pornBlocked) {
		this.pornBlocked = pornBlocked;
	}

	public void setRiskyBlocked(boolean riskyBlocked) {
		this.riskyBlocked = riskyBlocked;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setSizeStr(String sizeStr) {
		this.sizeStr = sizeStr;
	}

}
