/*
 * Builds a dialog for choosing a time, an AlarmHelper.TimeInterval and, for the Weekly interval, a
 * set of weekdays, then turns those choices into AlarmHelper.Alarm objects for an
 * OnAlarmPickListener. The setters and setViewFromAlarms store state in fields, and
 * getAlarmPickerView copies that state into freshly inflated widgets, so they should run before
 * the view is built. Only setTimePickerTimes and showRepeatingCheckBox also update widgets that
 * already exist. getAlarms reads the widgets directly, so it depends on getAlarmPickerView having
 * run first.
 */
package com.valdaza.apps.rom.installer.updates;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.updates.AlarmHelper.TimeInterval;
import com.jrummyapps.rominstaller.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmPicker {

	/**
	 * The values equal Calendar.SUNDAY (1) through Calendar.SATURDAY (7), and index i lines up
	 * with CHECKED_DAYS[i] and mDaysOfWeek[i].
	 */
	public static final int[] DAYS_OF_WEEK = new int[] 					{ 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Each AlarmPicker has its own copy, which its constructor clears.
	 */
	private final boolean[] CHECKED_DAYS = new boolean[DAYS_OF_WEEK.length];

	/**
	 * The spinner listener overwrites this, so the Save check and getAlarms follow what the user
	 * picked.
	 */
	private AlarmHelper.TimeInterval mTimeInterval;
	private int mHourOfDay;
	private int mMinuteOfHour;
	private boolean mShowRepeating;
	private boolean mSetRepeating;
	private Context mContext;
	private int mThemeId;
	private ArrayAdapter<String> mAlarmIntervalAdapter;
	private String[] mAlarmIntervalChoices;
	private Spinner mSpinIntervals;
	private CheckBox
	mCheckBoxRepeating,
	mCheckBoxSundays,
	mCheckBoxMondays,
	mCheckBoxTuesdays,
	mCheckBoxWednesdays,
	mCheckBoxThursdays,
	mCheckBoxFridays,
	mCheckBoxSaturdays;
	/**
	 * Filled Sunday to Saturday, so each index matches DAYS_OF_WEEK.
	 */
	private CheckBox[] mDaysOfWeek;
	private TableLayout mDaysLayout;
	private CustomTimePicker mTimePicker;
	private View mAlarmPicker;

	public AlarmPicker(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public AlarmPicker(Context context, int themeId) {
		setCheckedDays(false, false, false, false, false, false, false);
		mTimeInterval = TimeInterval.Weekly;
		mHourOfDay = 12;
		mMinuteOfHour = 0;
		mShowRepeating = false;
		mSetRepeating = true;
		mContext = context;
		mThemeId = themeId;
	}

	/**
	 * Each call inflates a new view through getAlarmPickerView and replaces the widget fields, so
	 * the buttons and getAlarms work on the most recently built dialog.
	 */
	public EasyDialog getAlarmPickerDialog(final OnAlarmPickListener listener) {
		final EasyDialog dialog = new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setTitle(R.string.title_alarm_manager)
				.setView(getAlarmPickerView())
				.setNegativeButton(R.string.db_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null)
							listener.onCancel();
					}
				})
				.setPositiveButton(R.string.db_save, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A weekly alarm needs at least one day selected
						boolean validCheck = true;
						if (mTimeInterval == TimeInterval.Weekly) {
							validCheck = false;
							for (CheckBox cb : mDaysOfWeek)
								if (cb.isChecked()) {
									validCheck = true;
									break;
								}
						}
						// Returns before dismiss and onSave, so a Weekly choice with no day
						// checked reports nothing to the listener.
						if (!validCheck)
							return;
						dialog.dismiss();
						if (listener != null)
							listener.onSave(getAlarms());
					}
				}).create();
		return dialog;
	}

	public View getAlarmPickerView() {
		mAlarmPicker = View.inflate(mContext, R.layout.alarm_picker, null);
		mSpinIntervals = (Spinner) mAlarmPicker
				.findViewById(R.id.spin_interval);
		mTimePicker = (CustomTimePicker) mAlarmPicker
				.findViewById(R.id.timepicker);
		mCheckBoxRepeating = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_repeating_alarm);
		mDaysLayout = (TableLayout) mAlarmPicker
				.findViewById(R.id.days_layout);
		mCheckBoxSundays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_sundays);
		mCheckBoxMondays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_mondays);
		mCheckBoxTuesdays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_tuesdays);
		mCheckBoxWednesdays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_wednesdays);
		mCheckBoxThursdays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_thursdays);
		mCheckBoxFridays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_fridays);
		mCheckBoxSaturdays = (CheckBox) mAlarmPicker
				.findViewById(R.id.cb_saturdays);
		mDaysOfWeek = new CheckBox[] { mCheckBoxSundays, mCheckBoxMondays, mCheckBoxTuesdays, mCheckBoxWednesdays, mCheckBoxThursdays, mCheckBoxFridays, mCheckBoxSaturdays };
		TimeInterval[] intervals = TimeInterval.values();
		mAlarmIntervalChoices = new String[intervals.length];
		for (int i = 0; i < intervals.length; i++)
			mAlarmIntervalChoices[i] = mContext.getString(intervals[i]
					.getStringId());
		// Restores the stored days. This needs mDaysOfWeek to be filled first, and both arrays
		// have seven entries.
		for (int i = 0; i < CHECKED_DAYS.length; i++)
			mDaysOfWeek[i].setChecked(CHECKED_DAYS[i]);
		mCheckBoxRepeating.setChecked(mSetRepeating);
		mCheckBoxRepeating.setVisibility(mShowRepeating ? View.VISIBLE : View.GONE);
		mTimePicker.setCurrentHour(mHourOfDay);
		mTimePicker.setCurrentMinute(mMinuteOfHour);
		// The days table is shown only for Weekly, which is the same rule the spinner listener
		// applies on each change.
		if (mTimeInterval == TimeInterval.Weekly)
			mDaysLayout.setVisibility(View.VISIBLE);
		else
			mDaysLayout.setVisibility(View.GONE);

		mAlarmIntervalAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, mAlarmIntervalChoices);
		mAlarmIntervalAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinIntervals.setAdapter(mAlarmIntervalAdapter);
		mSpinIntervals
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View selectedView, int position, long id) {
						// The position maps straight to an enum constant because the adapter's
						// strings were built from TimeInterval.values() in the same order.
						mTimeInterval = TimeInterval.values()[position];
						if (mTimeInterval == TimeInterval.Weekly)
							mDaysLayout.setVisibility(View.VISIBLE);
						else
							mDaysLayout.setVisibility(View.GONE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// The listener is already attached, so a selection event from this call sets the same
		// interval back rather than a different one.
		for (int i = 0; i < intervals.length; i++) {
			if (mTimeInterval == intervals[i])
				mSpinIntervals.setSelection(i);
		}
		return mAlarmPicker;
	}

	/**
	 * For Weekly, one Alarm is made per checked day, for example Monday and Friday at 7:30 give
	 * days 2 and 6 with the same time and interval. An empty list is possible when nothing is
	 * checked. Any other interval gives one Alarm on today's weekday.
	 */
	public List<AlarmHelper.Alarm> getAlarms() {
		List<AlarmHelper.Alarm> alarms = new ArrayList<AlarmHelper.Alarm>();
		Calendar now = Calendar.getInstance();
		boolean alarmRepeating = mCheckBoxRepeating.isChecked();
		// Calendar.DAY_OF_WEEK yields 1 to 7, matching DAYS_OF_WEEK, so alarms that are not weekly
		// are tied to the day they are saved.
		int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
		int hourOfDay = mTimePicker.getCurrentHour();
		int minuteOfHour = mTimePicker.getCurrentMinute();
		if (mTimeInterval == TimeInterval.Weekly) {
			for (int i = 0; i < DAYS_OF_WEEK.length; i++) {
				if (mDaysOfWeek[i].isChecked()) {
					alarms.add(new AlarmHelper.Alarm(alarmRepeating, DAYS_OF_WEEK[i], hourOfDay,
							minuteOfHour, mTimeInterval.getInterval()));
				}
			}
		} else {
			alarms.add(new AlarmHelper.Alarm(alarmRepeating, dayOfWeek, hourOfDay, minuteOfHour,
					mTimeInterval.getInterval()));
		}
		return alarms;
	}

	/**
	 * Only writes CHECKED_DAYS, so visible checkboxes change only on the next getAlarmPickerView.
	 */
	public void setCheckedDays(boolean sunday, boolean monday, boolean tuesday,
			boolean wednesday, boolean thursday, boolean friday, boolean saturday) {
		CHECKED_DAYS[0] = sunday;
		CHECKED_DAYS[1] = monday;
		CHECKED_DAYS[2] = tuesday;
		CHECKED_DAYS[3] = wednesday;
		CHECKED_DAYS[4] = thursday;
		CHECKED_DAYS[5] = friday;
		CHECKED_DAYS[6] = saturday;
	}

	public void setTimeInterval(TimeInterval intervalChoice) {
		mTimeInterval = intervalChoice;
	}

	public void setTimePickerTimes(int hourOfDay, int minuteOfHour) {
		mHourOfDay = hourOfDay;
		mMinuteOfHour = minuteOfHour;
		if (mTimePicker != null) {
			mTimePicker.setCurrentHour(mHourOfDay);
			mTimePicker.setCurrentMinute(mMinuteOfHour);
		}
	}

	public void setViewFromAlarm(AlarmHelper.Alarm alarm) {
		List<AlarmHelper.Alarm> alarms = new ArrayList<AlarmHelper.Alarm>();
		alarms.add(alarm);
		setViewFromAlarms(alarms);
	}

	/**
	 * An empty list leaves every field unchanged. The first alarm supplies repeating, time and
	 * interval, and an interval matching no TimeInterval keeps the previous one.
	 */
	public void setViewFromAlarms(List<AlarmHelper.Alarm> alarms) {
		if (alarms.size() == 0)
			return;
		AlarmHelper.Alarm first = alarms.get(0);
		mSetRepeating = first.repeating;
		long interval = first.interval;
		// Also pushes the time into the live picker when one already exists.
		setTimePickerTimes(first.hourOfDay, first.minOfHour);
		for (TimeInterval i : TimeInterval.values()) {
			if (interval == i.getInterval())
				mTimeInterval = i;
		}
		// Each day maps to dayOfWeek - 1, so 1 (Sunday) sets index 0. Days already checked are not
		// cleared, so they merge with the days from these alarms.
		if (mTimeInterval == TimeInterval.Weekly) {
			for (AlarmHelper.Alarm a : alarms)
				CHECKED_DAYS[a.dayOfWeek - 1] = true;
		}
	}

	public void showAlarmPickderDialog(OnAlarmPickListener listener) {
		getAlarmPickerDialog(listener).show();
	}

	/**
	 * Stored for later builds and applied at once if the checkbox already exists.
	 */
	public void showRepeatingCheckBox(boolean show) {
		mShowRepeating = show;
		if (mCheckBoxRepeating != null)
			mCheckBoxRepeating.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * onSave gets the getAlarms result after the Weekly check passes, and onCancel is called after
	 * the Cancel button dismisses the dialog.
	 */
	public interface OnAlarmPickListener {
		public void onSave(List<AlarmHelper.Alarm> alarms);
		public void onCancel();
	}
}
