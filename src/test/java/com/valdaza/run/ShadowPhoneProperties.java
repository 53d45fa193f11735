package com.valdaza.run;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Part of the host, not of the app: android.os.SystemProperties answers with the phone stand-in's
 * properties (the files its getprop reads, setprop's included), then with Robolectric's own.
 * Registered for every test in robolectric.properties.
 */
@Implements(className = "android.os.SystemProperties", isInAndroidSdk = false)
public class ShadowPhoneProperties extends ShadowSystemProperties {

	private static final String[] FILES = {
			"/system/default.prop", "/system/build.prop", "/data/local.prop", "/data/local/tmp/props" };

	@Implementation
	protected static String native_get(String key) {
		return native_get(key, "");
	}

	@Implementation
	protected static String native_get(String key, String def) {
		Properties properties = new Properties();
		for (String file : FILES) {
			if (!new File(file).isFile()) continue;
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (Exception ignored) {
			}
		}
		String value = properties.getProperty(key);
		return value != null ? value.trim() : ShadowSystemProperties.native_get(key, def);
	}
}
