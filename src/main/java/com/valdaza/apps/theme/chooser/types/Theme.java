/*
 * Holds the listing data of one theme: package, name, price, icon, developer contacts, store and
 * website URLs, download and rating text, description, screenshot URLs and a favorite flag. Values
 * arrive through the long constructor, the setters, or a HashMap<String,Object> keyed by the KEY_
 * constants. getThemeAsHashMap writes the same keys back, so a theme can be put into an Intent
 * extra and rebuilt with the map constructor. Download count and rating are kept as text and
 * turned into numbers only on the first call to getMinDownloads or getRatingValue, then cached in
 * their fields.
 */
package com.valdaza.apps.theme.chooser.types;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class Theme {

	/**
	 * The KEY_ names serve both as the JSON field names ManifestReader reads and as the map keys
	 * used by the map constructor and getThemeAsHashMap, so changing one changes both formats.
	 * KEY_ICON is read by the map constructor but not written by getThemeAsHashMap, and
	 * KEY_DOWNLOADS_MIN is not part of the map format.
	 */
	public static final String KEY_ICON = "icon_drawable";
	public static final String KEY_ICON_URL = "icon";
	public static final String KEY_NAME = "name";
	public static final String KEY_PRICE = "price";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_MARKET_URL = "market_url";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_DEVELOPER = "developer";
	public static final String KEY_DEVELOPER_URL = "developer_url";
	public static final String KEY_DEVELOPER_EMAIL = "developer_email";
	public static final String KEY_RATING = "rating";
	public static final String KEY_DOWNLOADS = "downloads";
	public static final String KEY_DOWNLOADS_MIN = "downloads_min";
	public static final String KEY_SCREENSHOTS = "screenshots";
	public static final String KEY_FAVORITE = "favorite";

	private String packageName;
	private String name;
	private String price;
	private String iconUrl;
	private Drawable icon;
	private String developer;
	private String developerEmail;
	private String marketUrl;
	private String developerUrl;
	private String downloads;
	/**
	 * -1 means the value has not been derived yet, and getMinDownloads fills it from downloads on
	 * first use. Any other value, whether from the constructor or setMinDownloads, is returned
	 * unchanged.
	 */
	private int minDownloads = -1;
	private String rating;
	/**
	 * -1f means the rating has not been parsed yet. On its first call, getRatingValue replaces it
	 * with the parsed rating or with 4.5.
	 */
	private float ratingValue = -1f;
	private String marketDescription;
	private String[] screenshotUrls;

	private boolean isFavorite;

	public Theme() {
	}

	public Theme(String packageName, String name, String price, String iconUrl,
			String developer, String marketUrl, String developerUrl,
			String developerEmail, String rating, String downloads,
			int minDownloads, String marketDescription, String[] screenshotUrls) {
		this.packageName = packageName;
		this.name = name;
		this.price = price;
		this.iconUrl = iconUrl;
		this.developer = developer;
		this.marketUrl = marketUrl;
		this.developerUrl = developerUrl;
		this.developerEmail = developerEmail;
		this.rating = rating;
		this.downloads = downloads;
		this.minDownloads = minDownloads;
		this.marketDescription = marketDescription;
		this.screenshotUrls = screenshotUrls;
	}

	/**
	 * Each cast sits in its own try, so a value of the wrong type leaves only that field unset,
	 * and an absent string key leaves its field null. minDownloads and ratingValue keep their -1
	 * sentinels, so both numbers are derived again from the text on demand.
	 */
	public Theme(HashMap<String, Object> map) {
		try {
			packageName = (String) map.get(KEY_PACKAGE_NAME);
		} catch (ClassCastException e) {
		}

		try {
			name = (String) map.get(KEY_NAME);
		} catch (ClassCastException e) {
		}

		try {
			price = (String) map.get(KEY_PRICE);
		} catch (ClassCastException e) {
		}

		try {
			iconUrl = (String) map.get(KEY_ICON_URL);
		} catch (ClassCastException e) {
		}

		try {
			developer = (String) map.get(KEY_DEVELOPER);
		} catch (ClassCastException e) {
		}

		try {
			marketUrl = (String) map.get(KEY_MARKET_URL);
		} catch (ClassCastException e) {
		}

		try {
			developerUrl = (String) map.get(KEY_DEVELOPER_URL);
		} catch (ClassCastException e) {
		}

		try {
			developerEmail = (String) map.get(KEY_DEVELOPER_EMAIL);
		} catch (ClassCastException e) {
		}

		try {
			rating = (String) map.get(KEY_RATING);
		} catch (ClassCastException e) {
		}

		try {
			downloads = (String) map.get(KEY_DOWNLOADS);
		} catch (ClassCastException e) {
		}

		try {
			marketDescription = (String) map.get(KEY_DESCRIPTION);
		} catch (ClassCastException e) {
		}

		try {
			screenshotUrls = (String[]) map.get(KEY_SCREENSHOTS);
		} catch (ClassCastException e) {
		}

		try {
			isFavorite = (Boolean) map.get(KEY_FAVORITE);
		} catch (ClassCastException e) {
		}

		try {
			icon = (Drawable) map.get(KEY_ICON);
		} catch (ClassCastException e) {
		}
	}

	public String getDeveloper() {
		return developer;
	}

	public String getDeveloperEmail() {
		return developerEmail;
	}

	public String getDeveloperUrl() {
		return developerUrl;
	}

	public String getDownloads() {
		return downloads;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getMarketDescription() {
		return marketDescription;
	}

	public String getMarketUrl() {
		return marketUrl;
	}

	/**
	 * Takes the first whitespace-separated token of downloads with its commas removed and parses
	 * it. For example, "1,000 - 5,000" gives "1,000", then "1000", and 1000 is cached. Unparseable
	 * text returns 0 without caching, so parsing is retried on the next call, while a null
	 * downloads leaves the result at -1.
	 */
	public int getMinDownloads() {
		if (minDownloads == -1) {
			if (downloads != null) {
				String dlstring = downloads.split("\\s+")[0].replaceAll(",", "");
				try {
					minDownloads = Integer.parseInt(dlstring);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return minDownloads;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPrice() {
		return price;
	}

	public String getRating() {
		return rating;
	}

	/**
	 * Parses the trimmed rating, so " 4.2 " gives 4.2, and caches the result. Catching Exception
	 * also covers a null rating, and the fallback value is cached just like a parsed one.
	 */
	public float getRatingValue() {
		if (ratingValue == -1f) {
			try {
				ratingValue = Float.parseFloat(rating.trim());
			} catch (Exception e) {
				// Something went wrong, just return a 4.5 rating
				ratingValue = 4.5f;
			}
		}
		return ratingValue;
	}

	public String[] getScreenshotUrls() {
		return screenshotUrls;
	}

	/**
	 * Writes every text field, the screenshot array and the favorite flag. The icon, minDownloads
	 * and ratingValue are left out, so a Theme rebuilt from this map has no icon and derives both
	 * numbers again from the text.
	 */
	public HashMap<String, Object> getThemeAsHashMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(KEY_PACKAGE_NAME, packageName);
		map.put(KEY_NAME, name);
		map.put(KEY_PRICE, price);
		map.put(KEY_ICON_URL, iconUrl);
		map.put(KEY_DEVELOPER, developer);
		map.put(KEY_MARKET_URL, marketUrl);
		map.put(KEY_DEVELOPER_URL, developerUrl);
		map.put(KEY_DOWNLOADS, downloads);
		map.put(KEY_DEVELOPER_EMAIL, developerEmail);
		map.put(KEY_RATING, rating);
		map.put(KEY_DESCRIPTION, marketDescription);
		map.put(KEY_SCREENSHOTS, screenshotUrls);
		map.put(KEY_FAVORITE, isFavorite);
		return map;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public void setDeveloperEmail(String developerEmail) {
		this.developerEmail = developerEmail;
	}

	public void setDeveloperUrl(String developerUrl) {
		this.developerUrl = developerUrl;
	}

	/**
	 * Does not reset minDownloads, so a count already derived from the old text stays in place.
	 */
	public void setDownloads(String downloads) {
		this.downloads = downloads;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setMarketDescription(String marketDescription) {
		this.marketDescription = marketDescription;
	}

	public void setMarketUrl(String marketUrl) {
		this.marketUrl = marketUrl;
	}

	public void setMinDownloads(int minDownloads) {
		this.minDownloads = minDownloads;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * Does not reset ratingValue, so a rating already parsed from the old text stays in place.
	 */
	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setScreenshotUrls(String[] screenshotUrls) {
		this.screenshotUrls = screenshotUrls;
	}
}
