/*
 * Copies one listing map into string fields, keeping rating as whatever object the map holds. A
 * missing key leaves its field null rather than the text "null".
 */
package com.valdaza.apps.app.manager.types;

import java.util.HashMap;

/**
 * An app's Google Play listing, as looked up by FourtyTwoMattersApi.
 */
public class MarketInfo {

	public String title, packageName, developer, version, description, downloads;
	public Object rating;

	public MarketInfo(HashMap<String, Object> details) {
		title = string(details, "title");
		packageName = string(details, "package_name");
		developer = string(details, "developer");
		version = string(details, "version");
		description = string(details, "description");
		downloads = string(details, "downloads");
		rating = details.get("rating");
	}

	private static String string(HashMap<String, Object> details, String key) {
		Object value = details.get(key);
		// Any non-null value becomes its toString, so a number such as 4.5 turns into "4.5".
		return value == null ? null : value.toString();
	}

}
