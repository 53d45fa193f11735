/*
 * Looks up one app's details from a remote JSON endpoint over HTTP and flattens the reply into a
 * map with one entry per key in a fixed list. It also wraps lists of such maps as MarketInfo
 * objects. getPackageDetails builds the request URL, reads it through NetworkUtil, logs the URL
 * without the token, and copies each listed key into the result map.
 */
package com.valdaza.apps.app.manager.utils;

import android.util.Log;

import com.valdaza.apps.app.manager.types.MarketInfo;
import com.valdaza.apps.util.download.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FourtyTwoMattersApi {

	public static final String ACCESS_TOKEN = "YOUR_42MATTERS_ACCESS_TOKEN";
	public static final String ACCESS_TOKEN_STR = "&access_token=" + ACCESS_TOKEN;
	public static final String LOOKUP_URL = "http://42matters.com/api/1/apps/lookup.json";
	public static final String SEARCH_URL = "http://42matters.com/api/1/apps/search.json";
	
	/**
	 * Fields copied from the lookup reply. A key absent from the reply is still put into the map,
	 * with a null value, because opt returns null for it.
	 */
	private static final String[] LOOKUP_KEYS = new String[] {
		"cat_int",
		"cat_type",
		"category",
		"content_rating",
		"description",
		"downloads",
		"featured_graphic",
		"market_source",
		"market_update",
		"min_sdk",
		"package_name",
		"price",
		"promo_video",
		"rating",
		"screenshots",
		"size",
		"title",
		"version",
		"website",
		"version_code",
		"developer",
		"number_ratings",
		"price_currency",
		"price_numeric",
		"icon",
		"icon_72",
		"deep_link",
		"market_url"
	};
	
	public static List<MarketInfo> convertQueryResultsToMarketInfoList(List<HashMap<String, Object>> results) {
		List<MarketInfo> list = new ArrayList<MarketInfo>();
		// A null input gives an empty list, never null.
		if(results != null) {
			for(HashMap<String, Object> result : results)
				list.add(new MarketInfo(result));
		}
		return list;
	}
	
	public static HashMap<String,Object> getPackageDetails(String packageName) {
		HashMap<String,Object> details = new HashMap<String,Object>();
		// The package name is appended as given. ACCESS_TOKEN_STR starts with '&' because it
		// follows the p parameter.
		String url = LOOKUP_URL + "?p=" + packageName + ACCESS_TOKEN_STR;
		String response = NetworkUtil.readFromUrl(url);
		// the access token is left out of the log
		Log.i("FourtyTwoMattersApi", "url: " + LOOKUP_URL + "?p=" + packageName);
		Log.i("FourtyTwoMattersApi", "response:\n" + response);
		
		if(response != null) {
			try {
				JSONObject json = new JSONObject(response);
				for(String key : LOOKUP_KEYS) {
					Object object = json.opt(key);
					// A JSON array becomes a String[], so an array of two URLs becomes a
					// two-element String[]. Any other value is stored exactly as opt returns it.
					if(object != null && object instanceof JSONArray) {
						JSONArray array = (JSONArray) object;
						String[] staticArray = new String[array.length()];
						for(int i=0; i < array.length(); i++) {
							staticArray[i] = array.getString(i);
						}
						details.put(key, staticArray);
					} else
						details.put(key, object);
				}
			} catch(JSONException e) {
				// do nothing
			}
		}
				
		// On a null response the map is empty. If parsing throws, the map holds only the keys
		// copied before the failure.
		return details;
	}
	
	public static final void printLetters() {
		String[] letters = new String[] {"a","b","c"};
		for(String letter : letters) System.out.println(letter);
	}
	
}
