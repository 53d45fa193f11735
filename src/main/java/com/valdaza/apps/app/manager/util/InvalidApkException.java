package com.valdaza.apps.app.manager.util;

/**
 * Thrown when a file can't be read as an APK.
 */
public class InvalidApkException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidApkException(String message) {
		super(message);
	}

}
