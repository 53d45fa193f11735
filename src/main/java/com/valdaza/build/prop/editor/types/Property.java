/*
 * Holds one property as a name and value, with its separator, info text, source file and allowed
 * choices. The choices come from setValues when set; otherwise getValues derives them from a
 * numeric range, the kind of the current value, or a directory listing.
 */
package com.valdaza.build.prop.editor.types;

import com.valdaza.file.manager.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Property {

	private String name;
	private String value;
	private String seperator;
	private String info;
	private String[] values;
	private File propFile;
	private int startValue;
	private int endValue;
	private int increment;

	public Property() {
	}

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public int getEndValue() {
		return endValue;
	}

	public int getIncrement() {
		return increment;
	}

	public String getInfo() {
		return info;
	}

	public String getName() {
		return name;
	}

	public File getPropFile() {
		return propFile;
	}

	public String getSeperator() {
		if (seperator == null) {
			return "=";
		}
		return seperator;
	}

	public int getStartValue() {
		return startValue;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Derived arrays are rebuilt on each call and never stored in values, so a later setValues
	 * still takes precedence.
	 */
	public String[] getValues() {
		if (values == null) {
			if (increment > 0 && startValue < endValue) {
				List<String> allValues = new ArrayList<String>();
				// Counts up from startValue in steps of increment and stops once past endValue, so
				// 0 to 10 by 4 yields "0", "4", "8".
				for (int i = startValue; i <= endValue; i+=increment) {
					allValues.add(Integer.toString(i));
				}
				if (allValues.size() > 0) {
					return allValues.toArray(new String[0]);
				}
			}
			// With no usable range, a boolean or 0/1 value offers both of its states, and an .ogg
			// name offers every .ogg file in the system audio folder.
			if (value.equals("false") || value.equals("true")) {
				return new String[] { "false", "true" };
			} else if (value.equals("1") || value.equals("0")) {
				return new String[] { "0", "1" };
				// Special cases below
			} else if (value.endsWith(".ogg")) {
				// Ringtone, notification, etc.
				return FileUtils.getAllFileNamesInDir("/system/media/audio",
						".ogg").toArray(new String[] {});
			}
		}
		return values;
	}

	public void setEndValue(int endValue) {
		this.endValue = endValue;
	}

	public void setIncrement(int increment) {
		this.increment = increment;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPropFile(File propFile) {
		this.propFile = propFile;
	}

	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	public void setStartValue(int startValue) {
		this.startValue = startValue;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
