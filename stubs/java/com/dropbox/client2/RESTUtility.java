package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for version 1 of the Dropbox SDK (not part of the app): its REST helper.
 */
public class RESTUtility {

	/** Parses dates of the form "Sat, 21 Aug 2010 22:31:20 +0000". */
	public static Date parseDate(String date) throws ParseException {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.US).parse(date);
	}

}
