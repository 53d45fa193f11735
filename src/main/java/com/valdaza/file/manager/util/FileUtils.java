package com.valdaza.file.manager.util;

import com.valdaza.apps.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The browser's file helpers: FileUtil's, under the names the browser uses, and the zip and
 * folder listings.
 */
public class FileUtils extends FileUtil {

	/**
	 * Replaces the file with one holding only the given text.
	 */
	public static boolean createNewFile(File file, String content) {
		return writeNewFile(file, content);
	}

	public static boolean isZipFile(String path) {
		return isValidZip(path);
	}

	/**
	 * Names of the files of a folder that end with the given suffix, such as ".ogg". Empty if the
	 * folder can't be listed.
	 */
	public static List<String> getAllFileNamesInDir(String dir, String suffix) {
		List<String> names = new ArrayList<String>();
		String[] files = new File(dir).list();
		if (files != null) {
			for (String name : files) {
				if (name.endsWith(suffix))
					names.add(name);
			}
		}
		return names;
	}

	/**
	 * Full entry names of the files (not folders) under the zip's folder "folder/".
	 */
	public static List<String> listFilesInZip(String zip, String folder) {
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : getEntries(zip)) {
			if (!entry.isDirectory() && entry.getName().startsWith(folder + "/"))
				names.add(entry.getName());
		}
		return names;
	}

	/**
	 * Names of the top-level folders of the zip, each once, without the slash.
	 */
	public static List<String> listRootDirsInZip(String zip) {
		List<String> names = new ArrayList<String>();
		for (ZipEntry entry : getEntries(zip)) {
			int slash = entry.getName().indexOf('/');
			if (slash > 0 && !names.contains(entry.getName().substring(0, slash)))
				names.add(entry.getName().substring(0, slash));
		}
		return names;
	}

	private static List<ZipEntry> getEntries(String zip) {
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		try {
			ZipFile zipFile = new ZipFile(zip);
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();)
				entries.add(e.nextElement());
			zipFile.close();
		} catch (IOException e) {
		}
		return entries;
	}
}
