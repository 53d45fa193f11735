/*
 * Downloads JSON from the ROM server and turns it into manifest objects: getMasterRomManifest
 * builds the master list of ROM entries and sponsored websites, and getRomManifest builds one
 * ROM's builds, apps, addons and choices. Both start with read, then walk the JSON arrays, using
 * the shared helpers strings, addons and choices for nested lists. Keys read with get* are
 * required, and a missing one throws JSONException, which aborts the whole parse. Keys read with
 * opt* fall back to the given default. The class keeps no state, so any number of calls can run
 * independently.
 */
package com.valdaza.apps.rom.installer.manifests.parser;

import com.valdaza.apps.rom.installer.manifests.types.ApplicationAddon;
import com.valdaza.apps.rom.installer.manifests.types.MasterRomManifest;
import com.valdaza.apps.rom.installer.manifests.types.RomAddon;
import com.valdaza.apps.rom.installer.manifests.types.RomChoice;
import com.valdaza.apps.rom.installer.manifests.types.RomInfo;
import com.valdaza.apps.rom.installer.manifests.types.RomManifest;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;
import com.valdaza.apps.rom.installer.manifests.types.RomRating;
import com.valdaza.apps.rom.installer.manifests.types.SponsoredWebsite;
import com.valdaza.apps.util.download.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the JSON manifests of the ROM server: the master list of ROM manifests, and the
 * manifest of a ROM (its builds, apps, addons and choices).
 */
public class RomParser {

	/**
	 * A null reply becomes an IOException, so callers see a network failure the same way whatever
	 * NetworkUtil does. Text that is not a JSON object throws JSONException from the constructor.
	 */
	private static JSONObject read(String url) throws IOException, JSONException {
		String text = NetworkUtil.readFromUrl(url);
		if (text == null) throw new IOException("Cannot read " + url);
		return new JSONObject(text);
	}

	/**
	 * A missing key, or a value that is not an array, gives an empty list rather than null, so the
	 * model objects always get a list.
	 */
	private static List<String> strings(JSONObject json, String key) {
		List<String> list = new ArrayList<String>();
		JSONArray array = json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * Unlike strings, a null array gives null, and that null is passed on unchanged into RomInfo
	 * and setRomAddons. Each element must be an object with a "name", or the whole manifest fails.
	 */
	private static List<RomAddon> addons(JSONArray array) throws JSONException {
		if (array == null) return null;
		List<RomAddon> addons = new ArrayList<RomAddon>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject addon = array.getJSONObject(i);
			addons.add(new RomAddon(addon.getString("name"), strings(addon, "urls"), addon.optString("filename", null)));
		}
		return addons;
	}

	/**
	 * Each choice must carry an "addons" array, because getJSONArray throws without one, so the
	 * addons list of a parsed choice is never null.
	 */
	private static List<RomChoice> choices(JSONArray array) throws JSONException {
		if (array == null) return null;
		List<RomChoice> choices = new ArrayList<RomChoice>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject choice = array.getJSONObject(i);
			choices.add(new RomChoice(choice.getString("name"), addons(choice.getJSONArray("addons"))));
		}
		return choices;
	}

	public static MasterRomManifest getMasterRomManifest(String url) throws IOException, JSONException {
		JSONObject json = read(url);
		List<RomManifestInfo> manifests = new ArrayList<RomManifestInfo>();
		JSONArray array = json.getJSONArray("manifests");
		for (int i = 0; i < array.length(); i++) {
			JSONObject m = array.getJSONObject(i);
			// A missing "rating" object gives a default RomRating. A present one with missing
			// fields gets 0 for each of them from optInt/optLong.
			JSONObject r = m.optJSONObject("rating");
			RomRating rating = r == null ? new RomRating() : new RomRating(r.optInt("total"),
					r.optInt("count"), r.optInt("downloads"), r.optLong("date"));
			manifests.add(new RomManifestInfo(m.getString("id"), m.optString("icon", null),
					m.optString("manifest", null), m.getString("name"), m.optString("summary"),
					strings(m, "devices"), strings(m, "screenshots"), m.optBoolean("premium"),
					m.optString("category", "ROMs"), m.optString("homepage", null), m.optString("facebook", null),
					m.optString("twitter", null), m.optString("googleplus", null), m.optString("github", null),
					m.optString("donate", null), m.optLong("lastmodified"), rating, m.optString("addons", null)));
		}
		// "websites" is optional, so an absent array leaves an empty list rather than null.
		List<SponsoredWebsite> websites = new ArrayList<SponsoredWebsite>();
		array = json.optJSONArray("websites");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject w = array.getJSONObject(i);
			websites.add(new SponsoredWebsite(w.getString("name"), w.getString("url"), w.optString("icon", null),
					w.optString("summary"), w.optString("twitter", null), w.optString("googleplus", null),
					w.optString("facebook", null), w.optString("youtube", null), w.optString("package", null)));
		}
		// A missing "minversion" reads as 0.
		return new MasterRomManifest(json.optInt("minversion"), manifests, websites);
	}

	public static RomManifest getRomManifest(String url) throws IOException, JSONException {
		JSONObject json = read(url);
		List<RomInfo> roms = new ArrayList<RomInfo>();
		// Unlike "manifests" in the master file, "roms" may be absent, which gives an empty list.
		JSONArray array = json.optJSONArray("roms");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject r = array.getJSONObject(i);
			// "incremental" defaults to -1 when absent, so 0 stays a real value. For example,
			// {"name":"X"} yields a RomInfo with empty device and url lists, label "ROMs" and
			// incremental -1.
			roms.add(new RomInfo(r.getString("name"), r.optString("summary"), strings(r, "devices"),
					strings(r, "urls"), r.optString("label", "ROMs"), r.optString("modversion", null),
					r.optString("product", null), r.optString("icon", null), strings(r, "screenshots"),
					r.optString("filename", null), r.optString("changelog", null),
					addons(r.optJSONArray("addons")), choices(r.optJSONArray("choices")), r.optLong("incremental", -1L)));
		}
		List<ApplicationAddon> apps = new ArrayList<ApplicationAddon>();
		array = json.optJSONArray("apps");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject a = array.getJSONObject(i);
			apps.add(new ApplicationAddon(a.getString("name"), a.optString("icon", null), a.optString("summary"),
					a.getString("package"), strings(a, "urls"), a.optString("label", "Apps")));
		}
		RomManifest manifest = new RomManifest(json.optString("version", null), json.optString("homepage", null),
				json.optString("facebook", null), json.optString("twitter", null), json.optString("googleplus", null),
				json.optString("github", null), json.optString("donate", null), strings(json, "screenshots"),
				roms, apps, json.optString("addons_url", null));
		// Top-level addons and choices go in through setters after construction, and they are null
		// when the keys are absent.
		manifest.setRomAddons(addons(json.optJSONArray("addons")));
		manifest.setRomChoices(choices(json.optJSONArray("choices")));
		return manifest;
	}

}
