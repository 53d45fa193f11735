package com.socialize.error;

/**
 * Plain stand-in for the Socialize service, which is not rebuilt here: its error.
 */
public class SocializeException extends Exception {

	public SocializeException(String message) {
		super(message);
	}
}
