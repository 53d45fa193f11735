/*
 * Reads the CPU undervolt table from sysfs and turns it into a list of Voltage rows, each pairing
 * a frequency in MHz with a millivolt value. Two layouts are parsed: a single line of voltages
 * matched by position to the available scaling frequencies, or one line per frequency step.
 */
package com.valdaza.apps.voltage.control.util;

import android.util.Log;

import com.valdaza.apps.cpu.control.util.CpuUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VoltageHelper {

	private static final String TAG = "VoltageHelper";

	public static class Voltage {

		private String mhz, mv, newMv;
		private boolean showSeekBar;

		public Voltage() {

		}

		/**
		 * Starts newMv equal to mv, so a row that was never edited reports its original voltage.
		 */
		public Voltage(String mhz, String mv) {
			this.mhz = mhz;
			this.mv = mv;
			newMv = mv;
		}

		public String getMhz() {
			return mhz;
		}

		public String getMv() {
			return mv;
		}

		public String getNewMv() {
			return newMv;
		}

		public void setMhz(String mhz) {
			this.mhz = mhz;
		}

		public void setMv(String mv) {
			this.mv = mv;
		}

		public void setNewMv(String newMv) {
			this.newMv = newMv;
		}

		public void setShowSeekBar(boolean showSeekBar) {
			this.showSeekBar = showSeekBar;
		}

		public boolean showSeekBar() {
			return showSeekBar;
		}

	}

	public static List<Voltage> getVoltages() {
		String path = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
		return getVoltages(path);
	}

	/**
	 * Returns null, not an empty list, when the file is absent or blank, so callers must check.
	 * Example: the one-line file "1250 1200 1150" with three available frequencies yields three
	 * rows in that order; a single line with a different count falls through to the per-line
	 * branch.
	 */
	public static List<Voltage> getVoltages(String path) {
		List<Voltage> list = new ArrayList<Voltage>();
		if (!new File(path).exists()) {
			return null;
		}
		String file = CpuUtil.readFile(path);
		if (file == null || file.trim().equals("")) {
			return null;
		}
		String[] frequencies = CpuUtil.getAvailableScalingFrequenciesInMHz();
		String[] lines = file.split("\\r?\\n");
		String[] line1 = lines[0].split("\\s+");
		if (lines.length == 1 && line1.length == frequencies.length) {
			for (int i = 0; i < frequencies.length; i++) {
				String mhz = frequencies[i];
				String mv = line1[i];
				list.add(new Voltage(mhz, mv));
			}
		} else {
			for (String line : lines) {
				String[] mhzmv = line.split("\\s+");
				// Only three-token lines are kept: "1200mhz: 1250 mV" splits into "1200mhz:",
				// "1250" and "mV", giving mhz "1200" and mv "1250".
				if (mhzmv.length == 3) {
					String mhz = mhzmv[0].replace("mhz:", "");
					String mv = mhzmv[1];
					list.add(new Voltage(mhz, mv));
				}
			}
		}
		return list;
	}

	public static boolean isVoltagesSupported() {
		String path = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
		File uvtable = new File(path);
		if (!uvtable.exists()) {
			Log.i(TAG, "Voltage control not supported by this kernel");
			return false;
		}
		return true;
	}

}
