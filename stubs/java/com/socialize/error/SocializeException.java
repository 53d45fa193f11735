package com.socialize.error;

/**
 * Stand-in for the Socialize service (not part of the app): its error.
 */
public class SocializeException extends Exception {

	public SocializeException(String message) {
		super(message);
	}
}
