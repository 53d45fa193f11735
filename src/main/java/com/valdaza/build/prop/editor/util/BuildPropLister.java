/*
 * Reads system properties into Property objects, either from the live list printed by the getprop
 * command or from a prop file on disk. getProps first makes an unreadable file readable with root,
 * then records the file and separator on each Property it parses. Lines that cannot be parsed are
 * logged and skipped.
 */
package com.valdaza.build.prop.editor.util;

import android.util.Log;

import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.build.prop.editor.types.Property;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BuildPropLister {

	private static final String TAG = "BuildPropLister";
	public static final String DEFAULT_PROP = "/default.prop";
	public static final String DATA_PROP = "/data/local.prop";
	public static final String SYSTEM_DEFAULT_PROP = "/system/default.prop";
	public static final String SYSTEM_BUILD_PROP = "/system/build.prop";

	public static List<Property> getAllProps() {
		List<Property> props = new ArrayList<Property>();
		Shell.BourneShell shell = new Shell.BourneShell();
		String output = shell.run("getprop").stdout;
		if (output != null) {
			String[] lines = output.split("[\\r\\n]+");
			for (String line : lines) {
				// A line must split into exactly two parts, so a value containing a colon is
				// skipped; "[ro.a]: [1]" gives name "ro.a" by dropping the outer brackets and
				// value "1" by dropping the leading space, bracket and last bracket.
				String[] split = line.split(":");
				if (split.length == 2) {
					try {
						String name = split[0].substring(1,
								split[0].length() - 1);
						String value = split[1].substring(2,
								split[1].length() - 1);
						props.add(new Property(name, value));
					} catch (IndexOutOfBoundsException e) {
						Log.e(TAG, "Failed reading line: " + line, e);
					}
				}
			}
		}
		return props;
	}

	public static List<Property> getProps(String prop) {
		List<Property> lines = new ArrayList<Property>();
		File f = new File(prop);
		BufferedReader bReader = null;
		// The file is briefly remounted writable so chmod 0644 can make it readable, then put back
		// read-only.
		if (!f.canRead()) {
			Log.i(TAG, "Fixing permissions on " + prop);
			Remounter.remount(prop, "rw");
			RootCommands.chmod(prop, "0644");
			Remounter.remount(prop, "ro");
		}
		try {
			bReader = new BufferedReader(new FileReader(f));
			String line;
			while ((line = bReader.readLine()) != null) {
				if (line.length() == 0) {
					Log.i(TAG, "skipping empty line");
					continue;
				}
				if (line.trim().startsWith("#")) {
					Log.i(TAG, "skipping comment line");
					continue;
				}
				if (!line.contains("=")) {
					Log.i(TAG, "skipping line: '" + line + "'");
					continue;
				}
				String sep = "=";
				// A spaced " = " is preferred when present so its spaces end up in neither the
				// name nor the value.
				if (line.contains(" = ")) {
					sep = " = ";
				}
				// The value is everything after the first separator, so "a=b=c" gives name "a" and
				// value "b=c"; split only supplies the name and rejects lines like "key=" with
				// nothing after it.
				int start = line.indexOf(sep) + sep.length();
				String[] parts = line.split(sep);
				if (parts.length < 2) {
					Log.e(TAG, "Failed getting prop value for " + line);
					continue;
				}
				String name = parts[0];

				int end = line.length();

				try {
					String value = line.substring(start, end);
					Property property = new Property(name, value);
					property.setPropFile(f);
					property.setSeperator(sep);
					lines.add(property);
				} catch (StringIndexOutOfBoundsException e) {
					Log.e(TAG, "Failed parsing prop: " + line);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed reading " + prop, e);
		} finally {
			if (bReader != null) {
				try {
					bReader.close();
				} catch (Exception ignored) {
				}
			}
		}
		return lines;
	}
}
