/*
 * Downloads a JSON manifest of boot logos and turns each entry into a flat string map, keyed by
 * the public KEY_ constants and sorted case-insensitively by title. The manifest's top-level
 * logo_path is copied into every entry, so a caller holding any single map also has the target
 * partition path.
 */
package com.valdaza.boot.logos.util;

import android.util.Log;

import com.valdaza.apps.util.download.NetworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootLogoManifestReader {

	/**
	 * These keys are used both to read each manifest entry and as the keys of the returned maps,
	 * so map keys match the JSON field names.
	 */
	public final static String KEY_LOGO_URL = "url";
	public final static String KEY_LOGO_NAME = "title";
	public final static String KEY_LOGO_ICON = "icon";
	public final static String KEY_LOGO_AUTHOR = "author";
	public final static String KEY_LOGO_FILENAME = "filename";
	public final static String KEY_LOGO_PATH = "logo_path";
	
	public final static String MOTORALA_DROIDX_MANIFEST = "http://bootlogos.example/boot-logo-changer/manifests/motorola-droidx-logos.js"; 
	public final static String HTC_THUNDERBOLT_MANIFEST = "http://bootlogos.example/boot-logo-changer/manifests/htc-thunderbolt-logos.js";
	
	private final static String TAG = "BootLogoManifestReader";

	/**
	 * Any download or parse failure is logged and swallowed, and entries parsed before it are
	 * kept, so the result may be partial or empty but is never null.
	 */
	public static final List<HashMap<String, String>> getBootLogos(String url) {
		List<HashMap<String, String>> out = new ArrayList<HashMap<String, String>>();
		String data = NetworkUtil.readFromUrl(url);
		try {
			JSONObject manifest = new JSONObject(data);
			// Read once and stored in every entry's map; a missing logo_path or logos array stops
			// the parse before any entry is added.
			final String logoPath = manifest.getString(KEY_LOGO_PATH);
			final JSONArray logos = manifest.getJSONArray("logos");
			for (int i = 0; i < logos.length(); i++) {
				JSONObject logo = logos.getJSONObject(i);
				// getString throws on a missing field, so an entry lacking any of these five
				// fields ends the loop there and later entries are dropped.
				final String logoName = logo.getString(KEY_LOGO_NAME);
				final String logoUrl = logo.getString(KEY_LOGO_URL);
				final String icon = logo.getString(KEY_LOGO_ICON);
				final String author = logo.getString(KEY_LOGO_AUTHOR);
				final String filename = logo.getString(KEY_LOGO_FILENAME);
				HashMap<String, String> logoData = new HashMap<String, String>();
				logoData.put(KEY_LOGO_NAME, logoName);
				logoData.put(KEY_LOGO_URL, logoUrl);
				logoData.put(KEY_LOGO_ICON, icon);
				logoData.put(KEY_LOGO_AUTHOR, author);
				logoData.put(KEY_LOGO_FILENAME, filename);
				logoData.put(KEY_LOGO_PATH, logoPath);
				out.add(logoData);
			}
		} catch (Exception e) {
			Log.i(TAG, "Failed parsing " + url, e);
		}
		// Sorting runs even after a parse failure; every map here has a title, because getString
		// would have thrown otherwise. Example: titles "beta" and "Alpha" sort as "Alpha", "beta".
		Collections.sort(out, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> item1, HashMap<String, String> item2) {
				String item1Name = item1.get(KEY_LOGO_NAME).toLowerCase();
				String item2Name = item2.get(KEY_LOGO_NAME).toLowerCase();
				return item1Name.compareTo(item2Name);
			}
		});
		return out;
	}

}
