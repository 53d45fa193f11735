package com.valdaza.bootanimations.preview;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileListing {

	private static final String TAG = "FileListing";

	/**
	 * Returns a sorted list of the png and jpg files contained in the
	 * specified directory tree.
	 * 
	 * @param aStartingDir
	 *            is a valid directory, which can be read.
	 */
	public static List<File> getFileListing(File aStartingDir) {
		// The result is only logged; an unlistable directory yields null.
		validateDirectory(aStartingDir);
		List<File> result = getFileListingNoSort(aStartingDir);
		if (result == null) return null;
		// File order is lexicographic by path, so "10.png" sorts before "2.png".
		Collections.sort(result);
		return result;
	}

	private static List<File> getFileListingNoSort(File aStartingDir) {
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = aStartingDir.listFiles();
		if (filesAndDirs == null) return null;
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for (File file : filesDirs) {
			if (!file.isDirectory()) {
				// Case-insensitive suffix match without the dot, so any name ending in png or jpg
				// is taken.
				if (file.toString().toLowerCase().endsWith("png")
						|| file.toString().toLowerCase().endsWith("jpg")) {
					result.add(file);
				}
				continue;
			}
			// must be a directory
			List<File> deeperList = getFileListingNoSort(file);
			if (deeperList != null) {
				result.addAll(deeperList);
			}
		}
		return result;
	}

	/** Recursively walk a directory tree and return a sorted List of the image Files found. */
	public static List<File> main(String dir) {
		File directory = new File(dir);
		return FileListing.getFileListing(directory);
	}

	public static boolean validateDirectory(File aDirectory) {
		if (aDirectory == null) {
			Log.e(TAG, "Directory should not be null.");
			return false;
		}
		if (!aDirectory.exists()) {
			Log.e(TAG, "Directory does not exist: " + aDirectory);
			return false;
		}
		if (!aDirectory.isDirectory()) {
			Log.e(TAG, "Is not a directory: " + aDirectory);
			return false;
		}
		if (!aDirectory.canRead()) {
			Log.e(TAG, "Directory cannot be read: " + aDirectory);
			return false;
		}
		return true;
	}
}
