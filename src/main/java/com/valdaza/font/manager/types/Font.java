package com.valdaza.font.manager.types;

import android.graphics.Typeface;

/**
 * One font of the server catalogue or the sdcard: its name, where it is fetched from, where it is
 * kept, and the typeface loaded from that file (null until loaded).
 */
public class Font {

	private String name;
	private String url;
	private String path;
	private Typeface typeface;
	private boolean isFavorite;

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
