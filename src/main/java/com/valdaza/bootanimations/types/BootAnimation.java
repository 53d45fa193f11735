/*
 * Mutable bean describing one boot animation: display text, remote URLs, frame geometry, local
 * path or zip file, database id, favorite flag, and its download state and Downloader. Every field
 * has a plain getter and setter, except getZipFile, which derives a File from path when no zip
 * file was set.
 */
package com.valdaza.bootanimations.types;

import android.graphics.drawable.Drawable;

import com.valdaza.download.util.Downloader;

import java.io.File;

public class BootAnimation {

	/**
	 * Download state of the animation; the randomizer service marks every row it loads as
	 * Downloaded.
	 */
	public static enum DownloadStatus {
		Normal, Downloaded, Downloading
	};

	private String name;
	private String path;
	private String creator;
	private String summary;
	private String sizeStr;
	private String previewUrl;
	private String iconUrl;
	private String gifUrl;
	private String animUrl;
	private String website;
	/**
	 * Optional explicit archive; when it is null, getZipFile builds one from path.
	 */
	private File zipFile;
	private int numFolders;
	private int numImages;
	private int width;
	private int height;
	private int framerate;
	private Drawable icon;
	/**
	 * Null until a caller sets it.
	 */
	private DownloadStatus downloadStatus;
	/**
	 * Defaults to 0; holds the database row id when the object is built from RandomBootsDatabase.
	 */
	private int id;
	private boolean isFavorite;
	/**
	 * Set by callers only; this class never creates one.
	 */
	private Downloader downloader;

	public String getAnimUrl() {
		return animUrl;
	}

	public String getCreator() {
		return creator;
	}

	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public Downloader getDownloader() {
		return downloader;
	}

	public int getFramerate() {
		return framerate;
	}

	public String getGifUrl() {
		return gifUrl;
	}

	public int getHeight() {
		return height;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getNumFolders() {
		return numFolders;
	}

	public int getNumImages() {
		return numImages;
	}

	public String getPath() {
		return path;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public String getSizeStr() {
		return sizeStr;
	}

	public String getSummary() {
		return summary;
	}

	public String getWebsite() {
		return website;
	}

	public int getWidth() {
		return width;
	}

	public File getZipFile() {
		// Returns a new File on each call when zipFile is null, so path must then be non-null,
		// since new File(null) throws NullPointerException.
		return zipFile == null ? new File(path) : zipFile;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setAnimUrl(String animUrl) {
		this.animUrl = animUrl;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}

	public void setGifUrl(String gifUrl) {
		this.gifUrl = gifUrl;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumFolders(int numFolders) {
		this.numFolders = numFolders;
	}

	public void setNumImages(int numImages) {
		this.numImages = numImages;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setSizeStr(String sizeStr) {
		this.sizeStr = sizeStr;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}
}
