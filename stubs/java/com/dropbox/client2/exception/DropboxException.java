package com.dropbox.client2.exception;

/**
 * Stand-in for version 1 of the Dropbox SDK (not part of the app): its error.
 */
public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

}
