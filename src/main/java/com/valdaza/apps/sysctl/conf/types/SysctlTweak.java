/*
 * Holds one kernel parameter for editing: its key, its path under /proc/sys or from the tweak
 * table, the value read from the system, a pending new value, a default, and the editor kind with
 * its start, end and step. SysctlHelper.getAllTweaks and getDefaultTweaks create and fill these
 * objects through the setters, and each has a no-argument constructor.
 */
package com.valdaza.apps.sysctl.conf.types;

import com.valdaza.apps.sysctl.conf.util.SysctlHelper.SysctlEditor;

public class SysctlTweak {

	/**
	 * Stays -1 when getAllTweaks finds no table entry for the key; in that case the range fields
	 * also stay 0 and extra stays null.
	 */
	private int stringResId = -1;
	private String defValue, extra, key, newValue, path, value;
	private int endValue, increment, startValue;
	private SysctlEditor editor;

	public String getDefValue() {
		return defValue;
	}

	public SysctlEditor getEditor() {
		return editor;
	}

	public int getEndValue() {
		return endValue;
	}

	public String getExtra() {
		return extra;
	}

	public int getIncrement() {
		return increment;
	}

	public String getKey() {
		return key;
	}

	public String getNewValue() {
		return newValue;
	}

	public String getPath() {
		return path;
	}

	public int getStartValue() {
		return startValue;
	}

	public int getStringResId() {
		return stringResId;
	}

	public String getValue() {
		return value;
	}

	public void setDefValue(String defValue) {
		this.defValue = defValue;
	}

	public void setEditor(SysctlEditor editor) {
		this.editor = editor;
	}

	public void setEndValue(int endValue) {
		this.endValue = endValue;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setIncrement(int increment) {
		this.increment = increment;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setStartValue(int startValue) {
		this.startValue = startValue;
	}

	public void setStringResId(int stringResId) {
		this.stringResId = stringResId;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
