package com.valdaza.file.manager.util;

import com.valdaza.file.manager.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Tells the kind of a file from its extension (given without the dot) and the kind of a folder
 * from its path. Neither lookup returns null.
 */
public class FileType {

	public enum FileTypes {
		TEXT, IMAGE, VIDEO, AUDIO, ZIP, FONT, WEB, WORD_DOC, SPREADSHEET, SYSTEM, TAR, SCRIPT,
		DATABASE, PDF, APK, JAR, RAR, UNKNOWN
	}

	public enum Directories {
		PICTURE_DIR, DOWNLOAD_DIR, MUSIC_DIR, VIDEO_DIR, EXTERNAL_STORAGE_DIR, SYSTEM_DIR,
		DOCUMENTS_DIR, FONT_DIR, OTHER_DIR
	}

	private static final HashMap<String, FileTypes> TYPES = new HashMap<String, FileTypes>();

	private static void put(FileTypes type, String... extensions) {
		for (String ext : extensions)
			TYPES.put(ext, type);
	}

	static {
		put(FileTypes.TEXT, "txt", "log", "prop", "conf", "cfg", "ini", "rc", "xml", "json", "java",
				"c", "h", "cpp", "md", "csv", "properties", "list", "smali");
		put(FileTypes.IMAGE, "png", "jpg", "jpeg", "gif", "bmp", "webp", "ico");
		put(FileTypes.VIDEO, "mp4", "3gp", "mkv", "avi", "webm", "mov", "wmv", "flv", "m4v", "mpg", "mpeg");
		put(FileTypes.AUDIO, "mp3", "ogg", "wav", "flac", "aac", "m4a", "wma", "mid", "midi", "amr");
		put(FileTypes.ZIP, "zip");
		put(FileTypes.FONT, "ttf", "otf");
		put(FileTypes.WEB, "html", "htm", "xhtml", "php", "css", "js");
		put(FileTypes.WORD_DOC, "doc", "docx", "odt", "rtf");
		put(FileTypes.SPREADSHEET, "xls", "xlsx", "ods");
		put(FileTypes.SYSTEM, "so", "ko", "img", "dex", "odex", "bin");
		put(FileTypes.TAR, "tar", "tgz");
		put(FileTypes.SCRIPT, "sh", "bash");
		put(FileTypes.DATABASE, "db", "sqlite", "sqlite3", "db3");
		put(FileTypes.PDF, "pdf");
		put(FileTypes.APK, "apk");
		put(FileTypes.JAR, "jar");
		put(FileTypes.RAR, "rar");
	}

	/**
	 * "PNG" and "png" give IMAGE; null, "" and unknown extensions give UNKNOWN.
	 */
	public static FileTypes getFileType(String extension) {
		FileTypes type = extension == null ? null : TYPES.get(extension.toLowerCase(Locale.ENGLISH));
		return type == null ? FileTypes.UNKNOWN : type;
	}

	/**
	 * The external storage root and /system are known by their path; other folders by their name,
	 * at any depth ("/sdcard/DCIM" is a picture folder).
	 */
	public static Directories getDirectoryType(String path) {
		if (path == null)
			return Directories.OTHER_DIR;
		if (path.equals(Constants.EXTERNAL_STORAGE) || path.equals("/sdcard"))
			return Directories.EXTERNAL_STORAGE_DIR;
		if (path.equals(Constants.ANDROID_SYSTEM_DIRECTORY))
			return Directories.SYSTEM_DIR;
		String name = new File(path).getName().toLowerCase(Locale.ENGLISH);
		if (name.equals("pictures") || name.equals("dcim") || name.equals("camera"))
			return Directories.PICTURE_DIR;
		if (name.equals("download") || name.equals("downloads"))
			return Directories.DOWNLOAD_DIR;
		if (name.equals("music") || name.equals("ringtones") || name.equals("notifications")
				|| name.equals("alarms") || name.equals("audio"))
			return Directories.MUSIC_DIR;
		if (name.equals("movies") || name.equals("video") || name.equals("videos"))
			return Directories.VIDEO_DIR;
		if (name.equals("documents"))
			return Directories.DOCUMENTS_DIR;
		if (name.equals("fonts"))
			return Directories.FONT_DIR;
		return Directories.OTHER_DIR;
	}
}
