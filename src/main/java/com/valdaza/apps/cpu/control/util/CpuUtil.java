/*
 * Reads CPU frequency, governor, I/O scheduler, battery and kernel data from sysfs and procfs
 * files, parses it, and packs it into arrays, strings or the two nested holder classes. Nearly
 * every getter goes through readFile, which first tries a plain read, loosening permissions when
 * the file is unreadable, and then falls back to a root shell "cat". Most getters return a fixed
 * default such as -1, "ondemand", "deadline" or a preset list instead of throwing when a file is
 * missing or unparsable. The only persistent state is the "cpu_info" SharedPreferences file, where
 * per-core, per-frequency offsets are subtracted from the time_in_state counters.
 */
package com.valdaza.apps.cpu.control.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuUtil {

	/**
	 * SharedPreferences file read by getCpuStates; keys look like "cpu0_tis_offset_1200", one per
	 * core and frequency in MHz.
	 */
	public static final String CPUINFO_PREFS = "cpu_info";

	public static final String SCALING_AVAILABLE_FREQUENCIES = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";

	public static final String SCALING_CUR_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

	public static final String SCALING_AVAILABLE_GOVERNORS = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";

	public static final String SCALING_GOVERNOR = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
	
	public static final String SCALING_MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";

	public static final String SCALING_MIN_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
	
	/**
	 * Second battery temperature fallback, tried after BATT_TEMP when the sticky battery intent
	 * gives no temperature.
	 */
	public static final String TEMP = "/sys/class/power_supply/battery/temp";

	public static final String UV_MV_TABLE = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
	
	/**
	 * Per-frequency residency counters for cpu0, one "freqKHz duration" pair per line;
	 * getAllCpuStates derives the other cores' paths by replacing "/cpu0/".
	 */
	public static final String TIME_IN_STATE = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
	
	public static final String SCALING_AVAILABLE_FREQUENCIES1 = "/sys/devices/system/cpu/cpu1/cpufreq/scaling_available_frequencies";

	public static final String SCALING_AVAILABLE_GOVERNORS1 = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";

	public static final String UV_MV_TABLE1 = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
	
	public static final String SCALING_CUR_FREQ1 = "/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq";

	public static final String SCALING_MAX_FREQ1 = "/sys/devices/system/cpu/cpu1/cpufreq/scaling_max_freq";

	public static final String SCALING_MIN_FREQ1 = "/sys/devices/system/cpu/cpu1/cpufreq/scaling_min_freq";

	public static final String SCALING_GOVERNOR1 = "/sys/devices/system/cpu/cpu1/cpufreq/scaling_governor";
	
	public static final String SCALING_AVAILABLE_FREQUENCIES2 = "/sys/devices/system/cpu/cpu2/cpufreq/scaling_available_frequencies";

	public static final String SCALING_AVAILABLE_GOVERNORS2 = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";

	public static final String UV_MV_TABLE2 = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
	
	public static final String SCALING_CUR_FREQ2 = "/sys/devices/system/cpu/cpu2/cpufreq/scaling_cur_freq";

	public static final String SCALING_MAX_FREQ2 = "/sys/devices/system/cpu/cpu2/cpufreq/scaling_max_freq";

	public static final String SCALING_MIN_FREQ2 = "/sys/devices/system/cpu/cpu2/cpufreq/scaling_min_freq";

	public static final String SCALING_GOVERNOR2 = "/sys/devices/system/cpu/cpu2/cpufreq/scaling_governor";
	
	public static final String SCALING_AVAILABLE_FREQUENCIES3 = "/sys/devices/system/cpu/cpu3/cpufreq/scaling_available_frequencies";

	public static final String SCALING_AVAILABLE_GOVERNORS3 = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";

	public static final String UV_MV_TABLE3 = "/sys/devices/system/cpu/cpu0/cpufreq/UV_mV_table";
	
	public static final String SCALING_CUR_FREQ3 = "/sys/devices/system/cpu/cpu3/cpufreq/scaling_cur_freq";

	public static final String SCALING_MAX_FREQ3 = "/sys/devices/system/cpu/cpu3/cpufreq/scaling_max_freq";

	public static final String SCALING_MIN_FREQ3 = "/sys/devices/system/cpu/cpu3/cpufreq/scaling_min_freq";

	public static final String SCALING_GOVERNOR3 = "/sys/devices/system/cpu/cpu3/cpufreq/scaling_governor";

	/**
	 * First file tried by getBatteryTemperature's file fallback, ahead of TEMP.
	 */
	public static final String BATT_TEMP = "/sys/class/power_supply/battery/batt_temp";
	
	/**
	 * I/O scheduler list for the first MMC block device; the kernel marks the active scheduler in
	 * square brackets, which the scheduler getters rely on.
	 */
	public static final String SCHEDULAR = "/sys/block/mmcblk0/queue/scheduler";
	
	private static final String TAG = "CpuUtil";
	
	static final String BATTERY_LEVEL_FILE = "/sys/class/power_supply/battery/capacity";
	
	/**
	 * Four-entry path tables for callers that walk positions 0 to 3 by index.
	 */
	public static final String[] SCALING_AVAILABLE_FREQUENCIES_FILES = {SCALING_AVAILABLE_FREQUENCIES, SCALING_AVAILABLE_FREQUENCIES1, SCALING_AVAILABLE_FREQUENCIES2, SCALING_AVAILABLE_FREQUENCIES3};
	public static final String[] SCALING_AVAILABLE_GOVERNORS_FILES = {SCALING_AVAILABLE_GOVERNORS, SCALING_AVAILABLE_GOVERNORS1, SCALING_AVAILABLE_GOVERNORS2, SCALING_AVAILABLE_GOVERNORS3};
	public static final String[] UV_MV_TABLE_FILEs = {UV_MV_TABLE, UV_MV_TABLE1, UV_MV_TABLE2, UV_MV_TABLE3};
	public static final String[] SCALING_CUR_FREQ_FILES = {SCALING_CUR_FREQ, SCALING_CUR_FREQ1, SCALING_CUR_FREQ2, SCALING_CUR_FREQ3};
	public static final String[] SCALING_MAX_FREQ_FILES = {SCALING_MAX_FREQ, SCALING_MAX_FREQ1, SCALING_MAX_FREQ2, SCALING_MAX_FREQ3};
	public static final String[] SCALING_MIN_FREQ_FILES = {SCALING_MIN_FREQ, SCALING_MIN_FREQ1, SCALING_MIN_FREQ2, SCALING_MIN_FREQ3};
	public static final String[] SCALING_GOVERNOR_FILES = {SCALING_GOVERNOR, SCALING_GOVERNOR1, SCALING_GOVERNOR2, SCALING_GOVERNOR3};

	/**
	 * Truncates toward zero after scaling, e.g. 31 gives 31*1.8+32 = 87.8, returned as 87.
	 */
	public static int convertCelciusToFahrenheit(int celcius) {
		return (short) (celcius * 1.8 + 32);
	}

	/**
	 * Copies src to dest in 1 KB chunks and returns false on any I/O failure, including a missing
	 * source or a destination that cannot be opened; dest may be partly written when a failure
	 * happens mid-copy.
	 */
	public static boolean copyFile(File src, File dest) {
		try {
			InputStream in = new FileInputStream(src);
			// Nested try/finally blocks close the output before the input, and still close the
			// input if opening the output throws.
			try {
				OutputStream out = new FileOutputStream(dest);
				try {
					byte[] buffer = new byte[1024];
					int len;

					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Treats the input as hundredths of a second and renders H:MM:SS, e.g. 372500 becomes 3725 s,
	 * which is 1 h, 2 min and 5 s, giving "1:02:05"; hours are not capped or zero-padded.
	 */
	public static String formatStateDuration(long duration) {
		duration = duration / 100;

		long hours = (long) Math.floor(duration / (60 * 60));
		long minutes = (long) Math.floor((duration - hours * (60 * 60)) / 60);
		long seconds = duration % 60;

		String dur = hours + ":";

		if (minutes < 10) {
			dur += "0";
		}
		dur += minutes + ":";

		if (seconds < 10) {
			dur += "0";
		}
		dur += seconds;
		
		return dur;
	}
	
	/**
	 * Collects time_in_state data for cores 0 to 3 in order, so list position matches core number
	 * only while no core is skipped.
	 */
	public static List<List<CpuState>> getAllCpuStates(Context context) {
		List<List<CpuState>> states = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			String temp = TIME_IN_STATE.replace("/cpu0/", String.format("/cpu%d/", i));
			// Stops at the first core with no stats file, so cores after an offline one are not
			// read either.
			if (!new File(temp).exists()) {
				break;
			}
			List<CpuState> state = getCpuStates(context, temp);
			// getCpuStates returns null when the file cannot be read; those cores are left out of
			// the result.
			if (state != null) {
				states.add(state);
			}
		}
		return states;
	}
	
	/**
	 * Unparsable entries become 0, and the ascending sort moves those zeros to the front.
	 */
	public static int[] getAvailableScalingFreqInKHz() {
		String[] strings = getAvailableScalingFrequenciesInKHz();
		int[] freqs = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			try {
				freqs[i] = Integer.parseInt(strings[i]);
			} catch (NumberFormatException e) {
				freqs[i] = 0;
			}
		}
		Arrays.sort(freqs);
		return freqs;
	}
	
	/**
	 * Same as the KHz version but with integer division by 1000, so 1512000 becomes 1512 and
	 * values under 1000 become 0.
	 */
	public static int[] getAvailableScalingFreqInMHz() {
		String[] strings = getAvailableScalingFrequenciesInKHz();
		int[] freqs = new int[strings.length];
		for (int i = 0; i < strings.length; i++) {
			try {
				freqs[i] = Integer.parseInt(strings[i]) / 1000;
			} catch (NumberFormatException e) {
				freqs[i] = 0;
			}
		}
		Arrays.sort(freqs);
		return freqs;
	}
	
	/**
	 * Returns raw frequency strings in KHz, taking them from scaling_available_frequencies, else
	 * from the first column of time_in_state, else four "0" strings.
	 */
	public static String[] getAvailableScalingFrequenciesInKHz() {
		final String failStr[] = new String[] { "0", "0", "0", "0" };
		final String freqString = readFile(SCALING_AVAILABLE_FREQUENCIES);
		if (freqString == null || freqString.trim().equals("")) {
			final String timeInState = readFile(TIME_IN_STATE);
			if (timeInState == null) {
				return failStr;
			} else {
				// When scaling_available_frequencies is empty, each time_in_state line "300000
				// 1234" contributes its first token, "300000".
				final String[] lines = timeInState.split("\\r?\\n");
				final String[] freqs = new String[lines.length];
				for (int i = 0; i < lines.length; i++) {
					freqs[i] = lines[i].split("\\s+")[0];
				}
				return freqs;
			}
		} else {
			// Splitting on spaces and newlines together copes with lists spread across several
			// lines.
			return freqString.split("[ \n]+");
		}
	}
	
	public static String[] getAvailableScalingFrequenciesInMHz() {
		String[] freqs = getAvailableScalingFrequenciesInKHz();
		String[] frequencies = new String[freqs.length];
		for (int i = 0; i < freqs.length; i++) {
			try {
				frequencies[i] = Integer.toString(Integer.parseInt(freqs[i]) / 1000);
			} catch (NumberFormatException e) {
				frequencies[i] = "0";
			}
		}
		return frequencies;
	}

	/**
	 * Falls back to a fixed list of three governors when the file is missing or blank; otherwise
	 * splits on any whitespace.
	 */
	public static String[] getAvailableScalingGovernors() {
		final String failStr[] = {"ondemand", "userspace", "performance"};

		final String govString = readFile(SCALING_AVAILABLE_GOVERNORS);
		if (govString == null || govString.trim().equals("")) {
			return failStr;
		} else {
			return govString.split("\\s+");
		}
	}
	
	/**
	 * Asks for the sticky battery broadcast first, then reads the capacity file when the level is
	 * 0 or no intent came back.
	 */
	public static int getBatteryLevel(Context context) {
		int level = 0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			// Passing a null receiver registers nothing and only returns the last sticky
			// ACTION_BATTERY_CHANGED intent, or null if there is none.
			Intent batteryStatus = context.registerReceiver(null, ifilter);

			if (batteryStatus != null) {
				level = batteryStatus
						.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			}
		}

		if (level == 0) {
			String percent = readFile(BATTERY_LEVEL_FILE);
			try {
				// A null or non-numeric file read throws NumberFormatException here, which is
				// swallowed so the level stays 0.
				level = Integer.parseInt(percent);
			} catch (NumberFormatException e) {
			}
		}
		return level;
	}
	
	public static String getBatteryTemp(Context context) {
		int celcius = getBatteryTemperatureInCelcius(context);
		int fahrenheit = convertCelciusToFahrenheit(celcius);
		return String.format("%d°C / %d°F", celcius, fahrenheit);
	}

	public static String getBatteryTempInCelcius(Context context) {
		return String.format("%d°C", getBatteryTemperatureInCelcius(context));
	}

	public static String getBatteryTempInFahrenheit(Context context) {
		return String.format("%d°F", getBatteryTemperatureInFahrenheit(context));
	}

	/**
	 * Returns the raw reading in tenths of a degree Celsius, with -1 meaning no source gave a
	 * usable number.
	 */
	public static int getBatteryTemperature(Context context) {
		int temp = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			final IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			final Intent batteryStatus = context.registerReceiver(null, ifilter);
			if (batteryStatus != null) {
				temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			}
		}

		// The file fallback runs only when the intent was missing or had no temperature extra; the
		// first file that parses wins.
		if (temp == -1) {
			String[] paths = new String[] { BATT_TEMP, TEMP };
			for (String path : paths) {
				if (new File(path).exists()) {
					final String temps = readFile(path);
					if (temps == null || temps.trim().equals("")) {
						continue;
					} else {
						try {
							temp = Integer.parseInt(temps);
							break;
						} catch (NumberFormatException e) {
						}
					}
				}
			}
		}
		return temp;
	}

	public static int getBatteryTemperatureInCelcius(Context context) {
		final int temp = getBatteryTemperature(context);
		// Integer division drops the tenths, e.g. 312 gives 31; the -1 sentinel becomes 0 here.
		return temp / 10;
	}

	public static int getBatteryTemperatureInFahrenheit(Context context) {
		final int temp = getBatteryTemperatureInCelcius(context);
		return convertCelciusToFahrenheit(temp);
	}

	public static String getCpuInfo() {
		return readFile("/proc/cpuinfo");
	}
	
	public static List<CpuState> getCpuStates(Context context) {
		return getCpuStates(context, TIME_IN_STATE);
	}

	/**
	 * Returns null when the file is missing or unreadable; otherwise one CpuState per parsable
	 * two-token line, with a duration rebased by a stored offset and a share of the total.
	 */
	public static List<CpuState> getCpuStates(Context context, String file) {
		final SharedPreferences prefs = context.getSharedPreferences(
				CPUINFO_PREFS, Context.MODE_PRIVATE);
		List<CpuState> states = new ArrayList<>();
		File tisFile = new File(file);
		long timeTotal = 0;
		int percent = 0;

		if (!tisFile.exists()) {
			return null;
		}
		final String tisString = readFile(file);
		if (tisString == null) {
			return null;
		}

		final String[] lines = tisString.split("\\r?\\n");

		// Picks the preference key prefix by looking for "cpu1" to "cpu3" in the path; any other
		// path is keyed as cpu0.
		String cpuName = "cpu0";
		if (file.contains("cpu1")) {
			cpuName = "cpu1";
		} else if (file.contains("cpu2")) {
			cpuName = "cpu2";
		} else if (file.contains("cpu3")) {
			cpuName = "cpu3";
		}

		for (String line : lines) {
			String[] values = line.split("\\s+");
			// Lines that do not split into exactly two tokens are skipped silently, and two-token
			// lines that fail to parse are only logged.
			if (values.length == 2) {
				try {
					final int stateKHz = Integer.parseInt(values[0]);
					final long duration = Long.parseLong(values[1]);
					final String stateName = Integer.toString(stateKHz / 1000);
					// The offset stored under the core and MHz key acts as a baseline, so
					// durations count from whenever those offsets were saved; with no key the
					// offset is 0 and the raw counter is used.
					long offset = prefs.getLong(cpuName + "_tis_offset_"
							+ stateName, 0);
					long adj_duration = duration - offset;
					final String time = formatStateDuration(adj_duration);

					CpuState state = new CpuState(stateName, adj_duration, time);
					states.add(state);
				} catch (NumberFormatException nfe) {
					Log.e(TAG, "Failed parsing CPU state: '" + line + "'");
				}
			}
		}

		for (CpuState state : states) {
			timeTotal += state.getDuration();
		}

		for (CpuState state : states) {
			// Integer percentages are truncated, e.g. durations 300 and 100 give 75% and 25%, so
			// the shares can add up to less than 100.
			percent = (int) ((100f * state.getDuration()) / timeTotal);
			state.perc = percent + "%";
			state.progress = percent;
		}

		return states;
	}

	/**
	 * Returns -1 when the file cannot be read or parsed.
	 */
	public static int getCurrentScalingFrequencyInKHz() {
		try {
			return Integer.parseInt(readFile(SCALING_CUR_FREQ));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed parsing " + SCALING_CUR_FREQ, e);
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed parsing " + SCALING_CUR_FREQ, e);
		}
		return -1;
	}

	public static int getCurrentScalingFrequencyInMHz() {
		// A failed read gives 0 here, because -1 / 1000 truncates to 0.
		return getCurrentScalingFrequencyInKHz() / 1000;
	}

	public static String getCurrentScalingFrequencyStrInKHz() {
		int freq = getCurrentScalingFrequencyInKHz();
		return String.valueOf(freq);
	}

	public static String getCurrentScalingFrequencyStrInMHz() {
		int freq = getCurrentScalingFrequencyInMHz();
		return String.valueOf(freq);
	}

	public static String getCurrentScalingGovernor() {
		final String gov = readFile(SCALING_GOVERNOR);
		// Returns the file content as read, or "ondemand" only when readFile returns null.
		return (gov != null ? gov : "ondemand");
	}
	
	/**
	 * Returns the bracketed token with its brackets kept, e.g. "noop [deadline] cfq" gives
	 * "[deadline]"; "deadline" without brackets is returned when the file is empty or has no
	 * bracketed token.
	 */
	public static String getCurrentSchedular() {
		final String sched = readFile(SCHEDULAR);
		if (sched == null || sched.equals("")) {
			return "deadline";
		} else {
			for (String s : sched.split("\\s+")) {
				if (s.startsWith("[") && s.endsWith("]")) {
					return s;
				}
			}
		}
		return "deadline";
	}
	
	/**
	 * Reads the first line of /proc/version and returns only the release string captured by group
	 * 1, e.g. "3.4.0-abc" from "Linux version 3.4.0-abc (user@host) (gcc ...) #1 ...", or
	 * "Unavailable".
	 */
	public static String getFormattedKernelVersion() {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
			String procVersionStr;

			try {
				procVersionStr = br.readLine();
			} finally {
				br.close();
			}

			final String PROC_VERSION_REGEX =
					"\\w+\\s+"
							+ /* ignore: Linux */
							"\\w+\\s+" /* ignore: version */
							+ "([^\\s]+)\\s+" /* group 1: 2.6.22-omap1 */
							+ "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" /* group 2: (xxxxxx@xxxxx.constant) */
							+ "\\((?:[^(]*\\([^)]*\\))?[^)]*\\)\\s+" /* ignore: (gcc ..) */
							+ "([^\\s]+)\\s+" /* group 3: #26 */
							+ "(?:PREEMPT\\s+)?" /* ignore: PREEMPT (optional) */
							+ "(.+)"; /* group 4: date */
			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			Matcher m = p.matcher(procVersionStr);

			// The whole line has to match; a release string alone is not enough.
			if (!m.matches()) {
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				return "Unavailable";
			} else {
				return new StringBuilder(m.group(1)).toString();
			}
		} catch (IOException e) {
			return "Unavailable";
		}
	}

    /**
     * Hex-encodes the MD5 digest of the input's bytes in the platform default charset, returning
     * null only if MD5 is unavailable.
     */
    public static String getMd5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 makes the digest a non-negative number, so no minus sign appears in the
            // hex.
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);

            // BigInteger drops leading zero digits, so they are added back to keep all 32 hex
            // characters.
            while (md5.length() < 32)
                md5 = "0" + md5;

            return md5;
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

	public static String getMemoryInfo() {
		return readFile("/proc/meminfo");
	}

	/**
	 * Same -1 on failure as the current-frequency reader, for the cpu0 upper scaling limit.
	 */
	public static int getScalingMaxFrequencyInKHz() {
		try {
			return Integer.parseInt(readFile(SCALING_MAX_FREQ));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed parsing " + SCALING_MAX_FREQ, e);
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed parsing " + SCALING_MAX_FREQ, e);
		}
		return -1;
	}

	public static int getScalingMaxFrequencyInMHz() {
		return getScalingMaxFrequencyInKHz() / 1000;
	}

	/**
	 * Same -1 on failure, for the cpu0 lower scaling limit.
	 */
	public static int getScalingMinFrequencyInKHz() {
		try {
			return Integer.parseInt(readFile(SCALING_MIN_FREQ));
		} catch (NumberFormatException e) {
			Log.e(TAG, "Failed parsing " + SCALING_MIN_FREQ, e);
		} catch (NullPointerException e) {
			Log.e(TAG, "Failed parsing " + SCALING_MIN_FREQ, e);
		}
		return -1;
	}

	public static int getScalingMinFrequencyInMHz() {
		return getScalingMinFrequencyInKHz() / 1000;
	}
	
	/**
	 * Strips the brackets from the active scheduler and records its index, e.g. "noop [deadline]
	 * cfq" gives position 1, "deadline" and {"noop","deadline","cfq"}.
	 */
	public static SchedularInfo getSchedularInfo() {
		final String failStr[] = { "noop", "deadline", "cfq" };
		String schedular = "deadline";
		int selected = 1;
		final String schedStr = readFile(SCHEDULAR);
		// The default position 1 points at "deadline" in the three-entry fallback list.
		if (schedStr == null || schedStr.equals("")) {
			return new SchedularInfo(selected, schedular, failStr);
		} else {
			final String[] scheds = schedStr.split("\\s+");
			for (int i = 0; i < scheds.length; i++) {
				// If several tokens are bracketed, the last one sets the selection, though
				// brackets are stripped from each of them.
				if (scheds[i].startsWith("[") && scheds[i].endsWith("]")) {
					scheds[i] = scheds[i].substring(1, scheds[i].length() - 1);
					schedular = scheds[i];
					selected = i;
				}
			}
			return new SchedularInfo(selected, schedular, scheds);
		}
	}
	
	/**
	 * Returns every scheduler name with the active marker's brackets removed, or the three-entry
	 * default when the file is empty.
	 */
	public static String[] getSchedulars() {
		final String failStr[] = { "noop", "deadline", "cfq" };
		final String schedStr = readFile(SCHEDULAR);
		if (schedStr == null || schedStr.equals("")) {
			return failStr;
		} else {
			String ss = schedStr;
			ss = ss.replace("[", "");
			ss = ss.replace("]", "");
			return ss.split("\\s+");
		}
	}

	public static String readFile(String filePath) {
		return readFile(filePath, true);
	}

	/**
	 * Reads the whole file, joining lines with "\n" and dropping the final line break, and returns
	 * null when nothing could be read.
	 */
	public static String readFile(String filePath, boolean useRoot) {
		String line = null;
		File file = new File(filePath);
		// A file that exists but cannot be read is chmodded to 0644 through RootCommands before
		// the plain read is tried.
		if (file.exists() && !file.canRead()) {
			RootCommands.chmod(filePath, "0644");
		}
		if (file.exists() && file.canRead()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(file),
						256);
				try {
					String temp = "";
					line = br.readLine();
					while (line != null) {
						temp += line;
						line = br.readLine();
						if (line != null) {
							temp += "\n";
						}
					}
					line = temp;
				} finally {
					br.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error reading file: " + filePath, e);
			}
		}
		// A null or empty result, including a genuinely empty file, triggers a root "cat" of the
		// path when useRoot is set and the file exists; a failed root command leaves the result
		// unchanged.
		if (useRoot && (line == null || line.equals(""))) {
			if (file.exists()) {
				Shell.CommandResult cr = Shell.RootShell.execute("cat \"" + filePath
						+ "\"");
				if (cr.success()) {
					// Root output is returned as captured, without the line joining applied to
					// plain reads.
					line = cr.stdout;
				}
			}
		}

		return line;
	}
	
	/**
	 * Sorts the array in place in descending order by boxing into a list, sorting with a reversed
	 * comparator and copying back.
	 */
	public static void sortIntArrayLargestToSmallest(int[] array) {
		final List<Integer> list = new ArrayList<>();
		for (final int value : array) {
			list.add(Integer.valueOf(value));
		}
		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return rhs.compareTo(lhs);
			}
		});
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
	}
	
	/**
	 * Sorts the array in place in ascending order the same way, giving the order Arrays.sort would
	 * give.
	 */
	public static void sortIntArraySmallestToLargest(int[] array) {
		final List<Integer> list = new ArrayList<>();
		for (final int value : array) {
			list.add(Integer.valueOf(value));
		}
		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return lhs.compareTo(rhs);
			}
		});
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i);
		}
	}
	
	/**
	 * One frequency row from time_in_state: the frequency in MHz as text, the adjusted duration,
	 * its H:MM:SS text, and the percentage fields that getCpuStates fills after summing all rows.
	 */
	public static class CpuState {

		private long duration;
		private String mhz;
		private String time;
		/**
		 * Percentage text such as "75%"; progress holds the same value as an int, and both stay
		 * unset until getCpuStates computes the totals.
		 */
		public String perc;
		public int progress;

		public CpuState() {

		}

		public CpuState(String mhz, long duration, String time) {
			this.mhz = mhz;
			this.duration = duration;
			this.time = time;
		}

		/**
		 * Getter of the property <tt>duration</tt>
		 * 
		 * @return Returns the duration.
		 */
		public long getDuration() {
			return duration;
		}

		/**
		 * Getter of the property <tt>mhz</tt>
		 * 
		 * @return Returns the mhz.
		 */
		public String getMhz() {
			return mhz;
		}

		/**
		 * Getter of the property <tt>time</tt>
		 * 
		 * @return Returns the time.
		 */
		public String getTime() {
			return time;
		}

		/**
		 * Setter of the property <tt>duration</tt>
		 * 
		 * @param duration
		 *            The duration to set.
		 */
		public void setDuration(long duration) {
			this.duration = duration;
		}

		/**
		 * Setter of the property <tt>mhz</tt>
		 * 
		 * @param mhz
		 *            The mhz to set.
		 */
		public void setMhz(String mhz) {
			this.mhz = mhz;
		}

		/**
		 * Setter of the property <tt>time</tt>
		 * 
		 * @param time
		 *            The time to set.
		 */
		public void setTime(String time) {
			this.time = time;
		}
		
	}
	
	/**
	 * Scheduler list plus the active name and its index in that list, as built by
	 * getSchedularInfo.
	 */
	public static class SchedularInfo {
		
		public int position;
		public String schedular;
		public String[] schedulars;
		
		public SchedularInfo() {
			
		}
		
		public SchedularInfo(int position, String schedular, String[] schedulars) {
			this.position = position;
			this.schedular = schedular;
			this.schedulars = schedulars;
		}
		
	}

}
