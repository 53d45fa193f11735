/*
 * Reports the connection type and local IP address, and reads or overwrites the DNS servers held
 * in system properties, using a root shell for writes.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.download.NetworkUtil;
import com.jrummyapps.adblocker.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsHelper {
	/**
	 * The generic and pdp01 names match the literal properties that setDns writes with the same
	 * pair of values.
	 */
	public static final String NET_DNS1_PROP         = "net.dns1";
	public static final String NET_DNS2_PROP         = "net.dns2";
	public static final String NET_PDP_DNS1_PROP     = "net.pdp01.dns1";
	public static final String NET_PDP_DNS2_PROP     = "net.pdp01.dns2";
	
	/**
	 * Returns true when wifi is enabled and the connection info reports an SSID.
	 */
	public static boolean checkWifiState(Context context) {
		boolean check = false;
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo winfo = wm.getConnectionInfo();
			check = wm.isWifiEnabled() && (winfo.getSSID() != null);
		} catch (Exception e) {
			// Any exception, such as a missing WifiManager, reports false.
			check = false;
		}
		return check;
	}
	
	/**
	 * Disconnected is checked first, so any connection that checkWifiState does not recognise as
	 * wifi is reported as mobile.
	 */
	public static String getNetworkType(Context context) {
		if (!NetworkUtil.isConnectedToNetwork(context))
			return context.getString(R.string.not_connected);
		if (checkWifiState(context))
			return context.getString(R.string.wifi);
		return context.getString(R.string.mobile);
	}
	
	public static String getWifiIp(Context context) {
		try {
			// The WifiManager address is used when the local host lookup throws
			// UnknownHostException or returns a loopback address.
			InetAddress localHost = InetAddress.getLocalHost();
			String ipAddress = localHost.getHostAddress();
			if (ipAddress != null && !localHost.isLoopbackAddress())
				return ipAddress;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		return "" + (ip & 0xFF) + "." + ((ip >> 8) & 0xFF)
				  + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
	
	public static String getprop(String prop) {
		// Reads a system property, passing an empty string to RootCommands.getprop as the
		// fallback.
		return RootCommands.getprop(prop,"");
	}

	/**
	 * Writes both pairs so that the generic and the pdp01 properties name the same servers.
	 */
	public static void setDns(String dns1, String dns2) {
		Shell shell = new Shell.RootShell();
		shell.run("setprop net.dns1 " + shellQuote(dns1));
		shell.run("setprop net.dns2 " + shellQuote(dns2));
		shell.run("setprop net.pdp01.dns1 " + shellQuote(dns1));
		shell.run("setprop net.pdp01.dns2 " + shellQuote(dns2));
	}

	// Wraps a value in single quotes so the root shell treats it as one literal argument
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoted text, adds an escaped quote and reopens it, so a'b
		// becomes 'a'\''b'. A null value becomes the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
}
