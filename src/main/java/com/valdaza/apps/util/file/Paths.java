/*
 * Resolves device storage directories, mostly from environment variables with fixed fallback
 * paths, and stores them in static fields set once when the class loads. The static block fills
 * each field through getDirectory. The other methods read the environment or the Context again on
 * every call. The DIRECTORY_ values are relative names, and getInternalStorageSubDirectory
 * resolves a name against INTERNAL_STORAGE.
 */
package com.valdaza.apps.util.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Paths {
	/**
	 * Static initializers run in textual order, so this field is set before the static block reads
	 * it for EXTERNAL_STORAGE_PATH.
	 */
	public static final File INTERNAL_STORAGE = Environment.getExternalStorageDirectory();
	/**
	 * Each of these five stays null when its variable is unset and none of its fallback paths
	 * exists.
	 */
	public static final File MEDIA_STORAGE;
	public static final File EMULATED_STORAGE;
	public static final File LEGACY_EXTERNAL_STORAGE;
	public static final File ANDROID_ROOT;
	public static final File DATA_DIRECTORY;
	public static final String EXTERNAL_STORAGE_PATH;

	public static String DIRECTORY_ALARMS = "Alarms";
	public static String DIRECTORY_DCIM = "DCIM";
	public static String DIRECTORY_DOWNLOADS = "Download";
	public static String DIRECTORY_DOCUMENTS = "Documents";
	public static String DIRECTORY_MUSIC = "Music";
	public static String DIRECTORY_MOVIES = "Movies";
	public static String DIRECTORY_NOTIFICATIONS = "Notifications";
	public static String DIRECTORY_PICTURES = "Pictures";
	public static String DIRECTORY_PODCASTS = "Podcasts";
	public static String DIRECTORY_RINGTONES = "Ringtones";
	/**
	 * Built once at class load from DIRECTORY_PICTURES as it is then, giving
	 * "Pictures/Screenshots" with a "/" separator; reassigning DIRECTORY_PICTURES later does not
	 * change it.
	 */
	public static String DIRECTORY_SCREENSHOTS = DIRECTORY_PICTURES + File.separator + "Screenshots";

	private static final String ENV_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
	private static final String ENV_MEDIA_STORAGE = "MEDIA_STORAGE";
	private static final String ENV_EMULATED_STORAGE_SOURCE = "EMULATED_STORAGE_SOURCE";
	private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

	/**
	 * Returns the directory named by the environment variable; when it is unset or empty,
	 * the first existing default directory is returned instead.
	 */
	public static File getDirectory(String environmentVariable, String... defaultPaths) {
	    String path = System.getenv(environmentVariable);
	    // Fallbacks are tried in order, and a path counts only if it exists and is a directory; a
	    // non-empty variable skips them even when its own path does not exist.
	    if (TextUtils.isEmpty(path) && defaultPaths != null) {
	    	for (String defaultPath : defaultPaths) {
	    		File f = new File(defaultPath);
	    		if (f.exists() && f.isDirectory())
	    			return f;
	    	}
	    }
	    // Reached when no fallback matched: an unset variable gives null, but a set-but-empty one
	    // gives a File built from that empty value.
	    return (path == null) ? null : new File(path);
	}

	static {
		MEDIA_STORAGE = getDirectory(ENV_MEDIA_STORAGE, "/data/media");
		EMULATED_STORAGE = getDirectory(ENV_EMULATED_STORAGE_SOURCE, "/mnt/shell/emulated");
		LEGACY_EXTERNAL_STORAGE = getDirectory(ENV_EXTERNAL_STORAGE, "/storage/sdcard0", "/storage/emulated/legacy");
		ANDROID_ROOT = getDirectory("ANDROID_ROOT", "/system");
		DATA_DIRECTORY = getDirectory("ANDROID_DATA", "/data");
		EXTERNAL_STORAGE_PATH = INTERNAL_STORAGE.getAbsolutePath();
	}

    public static File getInternalStorageSubDirectory(String name) {
        return new File(INTERNAL_STORAGE, name);
    }
	
	public static final String getEmulatedStorageDirectory() {
		// A non-empty EXTERNAL_STORAGE variable takes precedence over Environment's directory.
		String ext = System.getenv(ENV_EXTERNAL_STORAGE);
		if (!TextUtils.isEmpty(ext))
			return ext;
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static final File getExternalCacheDir(Context context) {
		File externalCacheDir;
		// From FROYO on, getExternalCacheDir returns null while shared storage is unavailable, and
		// the next check falls back to the internal cache.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			externalCacheDir = context.getExternalCacheDir();
		else externalCacheDir = context.getCacheDir();
		if (externalCacheDir == null)
			externalCacheDir = context.getCacheDir();
		// The mkdirs result is not checked, so the returned directory may still be missing.
		if (!externalCacheDir.isDirectory())
			externalCacheDir.mkdirs();
		return externalCacheDir;
	}
	
	public static final File[] getSecondaryStorageDirectories() {
		String paths = System.getenv(ENV_SECONDARY_STORAGE);
		if (TextUtils.isEmpty(paths))
			return null;
		List<File> files = new ArrayList<File>();
		// The variable holds a colon-separated list; with "/a:/b" where only /b is a directory,
		// the result is [/b].
		for (String path : paths.split(":")) {
			File f = new File(path);
			if (f.isDirectory())
				files.add(f);
		}
		// Returns null rather than an empty array, so callers have one case to test.
		if (files.isEmpty())
			return null;
		return files.toArray(new File[0]);
	}

	public static final File getSecondaryStorageDirectory() {
		File[] files = getSecondaryStorageDirectories();
		if (files != null)
			return files[0];
		return null;
	}
	
}
