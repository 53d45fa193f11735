/*
 * Downloads the JSON theme manifest and turns each object in its "themes" array into a Theme,
 * keeping manifest order. The first failure anywhere, including a missing required key, ends
 * parsing. That failure is logged and the themes built so far are returned, so the caller gets a
 * list that may be empty but is not null.
 */
package com.valdaza.apps.theme.chooser.util;

import android.util.Log;

import com.valdaza.apps.theme.chooser.types.Theme;
import com.valdaza.apps.util.download.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestReader {

	public static final String THEME_CHOOSER_MANIFEST = "https://theme-manifest.example/romtoolbox/tmobile_themes/tmobile-themes.js";

	private static final String KEY_THEME_ARRAY = "themes";

	public static final List<Theme> getThemeList() {
		List<Theme> themeList = new ArrayList<Theme>();
		// The text is fetched outside the try, so only exceptions from parsing onward are caught
		// below.
		String json = NetworkUtil.readFromUrl(THEME_CHOOSER_MANIFEST);
		try {
			JSONObject manifestObject = new JSONObject(json);
			JSONArray themeArray = manifestObject.getJSONArray(KEY_THEME_ARRAY);

			for (int i = 0; i < themeArray.length(); i++) {
				JSONObject themeObj = themeArray.getJSONObject(i);

				// getString throws for a missing key, so every field read with it is required. One
				// incomplete entry ends the loop, and the entries after it are skipped as well.
				String package_name = themeObj.getString(Theme.KEY_PACKAGE_NAME);
				String name = themeObj.getString(Theme.KEY_NAME);
				String price = themeObj.getString(Theme.KEY_PRICE);
				String icon = themeObj.getString(Theme.KEY_ICON_URL);
				String developer = themeObj.getString(Theme.KEY_DEVELOPER);
				String market_url = themeObj.getString(Theme.KEY_MARKET_URL);
				// These keys are optional. An absent string becomes null, so no Website or Email
				// action is offered, and an absent downloads_min becomes -1, so
				// Theme.getMinDownloads derives a count from downloads.
				String developer_url = themeObj.optString(Theme.KEY_DEVELOPER_URL, null);
				String downloads = themeObj.getString(Theme.KEY_DOWNLOADS);
				int downloads_min = themeObj.optInt(Theme.KEY_DOWNLOADS_MIN, -1);
				String developer_email = themeObj.optString(Theme.KEY_DEVELOPER_EMAIL, null);
				String rating = themeObj.getString(Theme.KEY_RATING);
				String description = themeObj.getString(Theme.KEY_DESCRIPTION);

				// Screenshot URLs are copied in array order, and an empty array gives a
				// zero-length array rather than null.
				JSONArray ssArray = themeObj.getJSONArray(Theme.KEY_SCREENSHOTS);
				int count = ssArray.length();
				String[] screenshot_urls = new String[count];
				for (int s = 0; s < count; s++) {
					screenshot_urls[s] = ssArray.getString(s);
				}

				Theme theme = new Theme(package_name, name, price, icon, developer, market_url,
						developer_url, developer_email, rating, downloads, downloads_min,
						description, screenshot_urls);
				themeList.add(theme);
			}
		} catch (JSONException e) {
			Log.e("ManifestReader", "Failed parsing " + THEME_CHOOSER_MANIFEST, e);
		} catch (Exception e) {
			Log.e("ManifestReader", "Failed parsing " + THEME_CHOOSER_MANIFEST, e);
		}
		return themeList;
	}
}
