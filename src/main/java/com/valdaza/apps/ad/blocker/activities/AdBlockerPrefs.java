/*
 * Runs the ad blocker settings screen: it loads the preferences from XML, wires click handlers for
 * the hosts path, custom path, PIN lock, PIN change and weekly check time, and opens dialogs or
 * the PIN screen for them. Dialog choices are written straight to the default shared preferences.
 * A change listener, registered in onCreate and removed in onDestroy, reacts to the weekly check
 * and live ad detection switches by toggling receivers and scheduling or cancelling the weekly
 * alarm. The PIN flow spans two calls: onPreferenceClick starts the PIN screen with a request
 * code, and onActivityResult uses that code and the result to set the checkbox and the change-PIN
 * entry.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.valdaza.apps.ad.blocker.data.AdDetector;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.receivers.BootReceiver;
import com.valdaza.apps.ad.blocker.util.AlarmHelper;
import com.valdaza.apps.ad.blocker.util.PremiumFeatures;
import com.valdaza.apps.dialogs.EasyDialog;
import com.jrummyapps.adblocker.R;

import java.util.Calendar;

public class AdBlockerPrefs extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * These three keys hold the weekly check time as a Calendar day constant, an hour of day and a
	 * minute; readers fall back to Sunday, 12 and 0.
	 */
	public static final String KEY_DAY_OF_WEEK = "adblock_check_day_of_week";
	public static final String KEY_HOUR_OF_DAY = "adblock_check_hour_of_day";
	public static final String KEY_MIN_OF_HOUR = "adblock_check_min_of_hour";

	private SharedPreferences mPrefs;
	private Preference mPrefTimeOfWeek;
	private Preference mPrefInstallPath;
	private Preference mPrefCustomPath;
	private CheckBoxPreference mSecurityPIN;
	private Preference mChangeSecurityPIN;
	/**
	 * Working copy of the custom path while its dialog is open; it is updated on each keystroke
	 * and saved only from the OK button.
	 */
	private String mCustomPath;

	/**
	 * Launch dialog to set the custom install path
	 */
	private void editCustomInstallPath() {
		// The dialog starts from the stored custom path, or /data/etc/hosts when none is stored.
		mCustomPath = mPrefs.getString("adblocker_custom_hosts_path", "/data/etc/hosts");
		new EasyDialog.Builder(this).setTitle(R.string.pt_adblocker_custom_hosts_path).setEditText(mCustomPath,
				new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						mCustomPath = s.toString();
					}
				}).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.db_ok, new DialogInterface.OnClickListener() {

			// The negative button carries the OK label and is the one that saves.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putString("adblocker_custom_hosts_path", mCustomPath);
				// The active hosts path follows the new custom path only while custom is the
				// current choice; otherwise the value is just kept for when custom is picked.
				if (isInstallPathSetAsCustom())
					edit.putString("adblocker_hosts_path", mCustomPath);
				edit.commit();
			}
		}).show();
	}

	/**
	 * Determine if install path is set as custom
	 * 
	 * @return true if install path is set as custom
	 */
	private boolean isInstallPathSetAsCustom() {
		String path = mPrefs.getString("adblocker_hosts_path", "/system/etc/hosts");
		// Any stored path other than the two fixed locations counts as custom, so a missing
		// setting, read as /system/etc/hosts, is not custom.
		return !path.equals("/system/etc/hosts") && !path.equals("/data/data/hosts");
	}

	/**
	 * Launch dialog for time of the week feature. This sets the day of the
	 * week and time of the weekly host file update check.
	 */
	private void pickTime() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.weekly_alarm, null);
		final Spinner spinDay = (Spinner) view.findViewById(R.id.spin_day);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);
		String[] daysOfWeek = getResources().getStringArray(R.array.days_of_week);
		int day = mPrefs.getInt(KEY_DAY_OF_WEEK, Calendar.SUNDAY);
		int hour = mPrefs.getInt(KEY_HOUR_OF_DAY, 12);
		int minute = mPrefs.getInt(KEY_MIN_OF_HOUR, 0);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				daysOfWeek);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinDay.setAdapter(adapter);
		// The spinner index is the Calendar day minus one, so the default Calendar.SUNDAY (1)
		// selects position 0; the days_of_week array has to list days in Calendar order starting
		// from Sunday.
		spinDay.setSelection(day - 1);

		new EasyDialog.Builder(this).setTitle(R.string.pt_time_of_week).setView(view).setPositiveButton(
				R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.db_ok, new DialogInterface.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Reverse of the mapping above: position 2 is stored as day 3, Calendar.TUESDAY.
				int day = spinDay.getSelectedItemPosition() + 1;
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				SharedPreferences.Editor edit = mPrefs.edit();
				edit.putInt(KEY_DAY_OF_WEEK, day);
				edit.putInt(KEY_HOUR_OF_DAY, hour);
				edit.putInt(KEY_MIN_OF_HOUR, minute);
				edit.commit();
				// The time preference is enabled only while the weekly check is on, so this point
				// is reached with the check on; the existing alarm is cancelled through the same
				// pending intent before a weekly one (7 × INTERVAL_DAY = 604,800,000 ms) is set
				// from the chosen time.
				PendingIntent pendingIntent = AlarmHelper.getPendingIntent(getApplicationContext());
				AlarmHelper.cancelAlarm(getApplicationContext(), pendingIntent);
				AlarmHelper.setRepeatingAlarm(getApplicationContext(), pendingIntent, day, hour, minute,
						AlarmManager.INTERVAL_DAY * 7);
			}
		}).show();
	}

	/**
	 * Enable or disable the boot receiver
	 * 
	 * @param enabled
	 *            state of boot reciever
	 */
	public static void setBootReceiverEnabledState(Context context, boolean enabled) {
		PackageManager pm = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, BootReceiver.class);
		// A receiver left in its default state counts as not enabled here, so enabling it writes
		// an explicit ENABLED state, while disabling a receiver in the default state changes
		// nothing.
		boolean componentStateEnabled = pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		// The setting is written only when the wanted state differs from the current one;
		// DONT_KILL_APP keeps the app process running through the change.
		if (!componentStateEnabled && enabled) {
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} else if (componentStateEnabled && !enabled) {
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	private void showInstallPathDialog() {
		final String[] items = { "/system/etc/hosts", "/data/data/hosts", getString(R.string.pt_adblocker_custom_hosts_path) };
		String setting = mPrefs.getString("adblocker_hosts_path", "/system/etc/hosts");
		// Position 2 (custom) is the fallback, so any stored path that matches neither fixed entry
		// preselects the custom choice.
		int selectedItem = 2;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(setting)) {
				selectedItem = i;
			}
		}
		new EasyDialog.Builder(this).setTitle(R.string.pt_adblocker_hosts_path).setSingleChoiceItems(items,
				selectedItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						SharedPreferences.Editor edit = mPrefs.edit();
						// Choosing a fixed path disables the custom path entry; choosing custom
						// copies the stored custom path (default /data/etc/hosts) into the active
						// path and enables the entry.
						switch (which) {
						case 0:
						case 1:
							edit.putString("adblocker_hosts_path", items[which]);
							mPrefCustomPath.setEnabled(false);
							break;

						case 2:
							String custom = mPrefs.getString("adblocker_custom_hosts_path", "/data/etc/hosts");
							edit.putString("adblocker_hosts_path", custom);
							mPrefCustomPath.setEnabled(true);
							break;
						}
						edit.commit();
					}
				}).setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 = set up PIN, 2 = enter PIN to unlock, 3 = change PIN
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				mSecurityPIN.setChecked(false);
				mChangeSecurityPIN.setEnabled(false);
				break;

			case 2:
				mSecurityPIN.setChecked(true);
				mChangeSecurityPIN.setEnabled(true);
				break;
			}
		} else {
			switch (requestCode) {
			case 1:
			case 3:
				// A PIN is stored only if the PIN screen returned it in the "pin" extra; without
				// it, the checkbox keeps the state the click gave it.
				if (data.hasExtra("pin")) {
					CharSequence pin = data.getCharSequenceExtra("pin");
					mPrefs.edit().putString("pin", pin.toString()).commit();
					mSecurityPIN.setChecked(true);
					mChangeSecurityPIN.setEnabled(true);
				}
				break;

			case 2:
				// A successful unlock leaves the lock off and disables changing the PIN.
				mSecurityPIN.setChecked(false);
				mChangeSecurityPIN.setEnabled(false);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.adblocker_prefs);
		// Registered here and unregistered in onDestroy, so switch changes are handled only while
		// this screen exists.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		mPrefInstallPath = getPreferenceScreen().findPreference("adblocker_hosts_path");
		mPrefCustomPath = getPreferenceScreen().findPreference("adblocker_custom_hosts_path");
		mSecurityPIN = (CheckBoxPreference) getPreferenceScreen().findPreference("lock_adblock_with_pin");
		mChangeSecurityPIN = getPreferenceScreen().findPreference("change_pin");
		mPrefTimeOfWeek = getPreferenceScreen().findPreference("adblock_time_of_week");
		mPrefInstallPath.setOnPreferenceClickListener(this);
		mPrefCustomPath.setOnPreferenceClickListener(this);
		mSecurityPIN.setOnPreferenceClickListener(this);
		mChangeSecurityPIN.setOnPreferenceClickListener(this);
		mPrefTimeOfWeek.setOnPreferenceClickListener(this);
		// Enabled states are derived from stored values at start and then kept in step by the
		// click and change handlers: custom path only when custom is chosen, change PIN only while
		// the lock is on, time of week only while the weekly check is on.
		mPrefCustomPath.setEnabled(isInstallPathSetAsCustom());
		// The live ad detection and PIN lock options are also gated by PremiumFeatures flags.
		findPreference("enable_live_ad_detection").setEnabled(
				PremiumFeatures.ENABLE_LIVE_AD_DETECTION);
		mSecurityPIN.setEnabled(PremiumFeatures.ENABLE_SECURITY_PIN);
		mChangeSecurityPIN.setEnabled(mPrefs.getBoolean("lock_adblock_with_pin", false));
		mPrefTimeOfWeek.setEnabled(mPrefs.getBoolean("adblock_check_weekly", false));
	}

	@Override
	protected void onDestroy() {
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == mPrefInstallPath) {
			showInstallPathDialog();
			return true;
		} else if (preference == mPrefCustomPath) {
			editCustomInstallPath();
			return true;
		} else if (preference == mSecurityPIN) {
			Intent intent = new Intent(this, PinActivity.class);
			// By the time this listener runs, the checkbox has already toggled and saved its new
			// value; true means the user just turned the lock on, so a PIN is set up (mode 1,
			// request 1), and false means turning it off, which first asks for the PIN (mode 3,
			// request 2).
			boolean locked = mPrefs.getBoolean("lock_adblock_with_pin", false);
			mChangeSecurityPIN.setEnabled(locked);
			if (locked) {
				intent.putExtra("mode", 1);
				startActivityForResult(intent, 1);
			} else {
				intent.putExtra("mode", 3);
				startActivityForResult(intent, 2);
			}
			return true;
		} else if (preference == mChangeSecurityPIN) {
			// Changing the PIN uses mode 2 and request code 3, whose result is handled like a
			// first setup.
			Intent intent = new Intent(this, PinActivity.class);
			intent.putExtra("mode", 2);
			startActivityForResult(intent, 3);
		} else if (preference == mPrefTimeOfWeek) {
			pickTime();
		}
		// The change-PIN and time-of-week branches act on the click but still return false.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Turning the weekly check on enables its time preference and the boot receiver and
		// schedules the weekly alarm from the stored or default day and time; turning it off
		// undoes all three.
		if (key.equals("adblock_check_weekly")) {
			if (sharedPreferences.getBoolean(key, false)) {
				mPrefTimeOfWeek.setEnabled(true);
				setBootReceiverEnabledState(this, true);
				int day = mPrefs.getInt(KEY_DAY_OF_WEEK, Calendar.SUNDAY);
				int hour = mPrefs.getInt(KEY_HOUR_OF_DAY, 12);
				int minute = mPrefs.getInt(KEY_MIN_OF_HOUR, 0);
				AlarmHelper.setRepeatingAlarm(getApplicationContext(), AlarmHelper
						.getPendingIntent(getApplicationContext()), day, hour, minute,
						AlarmManager.INTERVAL_DAY * 7);
			} else {
				mPrefTimeOfWeek.setEnabled(false);
				setBootReceiverEnabledState(this, false);
				AlarmHelper.cancelAlarm(getApplicationContext(), AlarmHelper
						.getPendingIntent(getApplicationContext()));
			}
		} else if (key.equals(AdDetector.KEY_ENABLE_LIVE_AD_DETECTION)) {
			// The live detection switch is passed to AdDetector, which sets its package receiver's
			// state from it.
			AdDetector.setPackageReceiverEnabledState(this, sharedPreferences.getBoolean(key, false));
		}
	}

}
