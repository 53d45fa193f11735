package com.valdaza.apps.sysctl.conf.types;

/**
 * One "key = value" line of the sysctl -a output.
 */
public class SysctlValue {

	private String key, value;

	public SysctlValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

}
