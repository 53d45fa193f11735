/*
 * Blocking HTTP helpers that read a url as text or save it to a file, plus a check for an active
 * network. Both url methods turn any exception into a null or false result and disconnect in
 * finally.
 */
package com.valdaza.apps.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

	/**
	 * @return the text at the url, its lines joined with '\n', or null on any error
	 */
	public static String readFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			// sep is empty for the first line and "\n" after it, so lines "a" and "b" give "a\nb";
			// a final line break is dropped and an empty body gives "".
			for (String line, sep = ""; (line = reader.readLine()) != null; sep = "\n") {
				text.append(sep).append(line);
			}
			reader.close();
			return text.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Saves the url's content to the path, creating its folder.
	 *
	 * @return true if the whole content was saved
	 */
	public static boolean downloadFromUrl(String url, String path) {
		HttpURLConnection connection = null;
		File file = new File(path);
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The stream is opened before the folder or file is made, so a failed request creates
			// neither.
			InputStream in = connection.getInputStream();
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// Copies in 8192-byte chunks until read returns -1; the inner finally closes both
				// streams even when a write fails.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			// Removes what was written so a partial download does not stay at the path.
			file.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network, and that case counts
		// as not connected.
		return network != null && network.isConnected();
	}
}
