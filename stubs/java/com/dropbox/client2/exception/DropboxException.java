// Stand-in for the Dropbox SDK (v1), a sign-in service that is not available here.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

}
