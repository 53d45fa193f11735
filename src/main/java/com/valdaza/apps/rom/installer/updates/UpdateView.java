/*
 * Builds and drives the settings screen for scheduled ROM update checks, with an on/off switch, an
 * interval spinner, a clock showing the check time, a row of weekday toggles, a vibrate checkbox
 * and a notification sound picker. Every constructor ends in load(), which reads the saved alarm
 * list and preferences, fills the widgets and attaches listeners. Each change to the switch, the
 * interval, a weekday or the time calls setAlarms(), which rebuilds the alarm list from the widget
 * state through getAlarms() and then saves and reschedules it, or only cancels when the switch is
 * off. The mHourOfDay, mMinuteOfHour and mTimeInterval fields hold the chosen schedule between
 * these calls.
 */
package com.valdaza.apps.rom.installer.updates;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.android.deskclock.DigitalClock;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.rominstaller.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

public class UpdateView extends AndroidView {

    /**
     * Column order of the weekday row, Sunday first; the Calendar constants run 1 to 7, so they
     * index the DateFormatSymbols weekday arrays directly, e.g. column 1 is MONDAY (2) and shows
     * shortWeekdays[2].
     */
    public static final int[] DAY_ORDER = new int[] { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };

    /**
     * Preference key for the vibrate checkbox, read with a default of true.
     */
    public static final String PREF_VIBRATE = "vibrate_rom_updates";

    private Spinner mSpinIntervals;

    private ArrayAdapter<String> mAlarmIntervalAdapter;

    private String[] mAlarmIntervalChoices;

    private DigitalClock mDigitalClock;

    private LinearLayout mLayoutDays;

    /**
     * Row views, one per DAY_ORDER column; mToggleDays holds the matching toggle at the same
     * index.
     */
    private ViewGroup[] mViewDays;

    private ToggleButton[] mToggleDays;

    private AlarmHelper.TimeInterval mTimeInterval;

    private AlarmHelper mAlarmHelper;

    private List<AlarmHelper.Alarm> mAlarmList;

    /**
     * Chosen check time as 0-23 hour and minute, seeded from the first saved alarm or 12:00 and
     * updated by the time picker.
     */
    private int mHourOfDay;
    private int mMinuteOfHour;

    private RomPrefs mRomPrefs;

    /**
     * Runs load() on the view set up by the superclass constructor.
     */
    public UpdateView(Activity activity) {
        super(activity);

        load();
    }

    /**
     * Inflates R.layout.rom_updates without attaching it and passes it to the Context constructor,
     * which runs load().
     */
    public UpdateView(Activity activity, final LayoutInflater inflater, final ViewGroup container) {
        this(activity, (ViewGroup) inflater.inflate(R.layout.rom_updates,
                container, false));
    }

    public UpdateView(Context context, final ViewGroup container) {
        super(context, container);

        load();
    }

    /**
     * Inflates the layout with no parent, so the caller must add the returned view's root to a
     * container itself.
     */
    public static UpdateView getView(Context context) {
        return new UpdateView(context, (ViewGroup) View.inflate(context, R.layout.rom_updates, null));
    }

    /**
     * Needs mLayoutDays and mAlarmList from load(), which is why load() calls this last;
     * rebuilding clears the old rows first, so repeated calls never duplicate them.
     */
    private void loadDaysLayout() {
        mLayoutDays.removeAllViews();

        mViewDays = new ViewGroup[7];
        mToggleDays = new ToggleButton[7];

        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] shortWeekdays = symbols.getShortWeekdays();
        String[] weekdays = symbols.getWeekdays();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < 7; i++) {
            ViewGroup root = (ViewGroup) inflater
                    .inflate(R.layout.day_button, mLayoutDays, false);
            final ToggleButton button = (ToggleButton) root.getChildAt(0);

            int dayIndex = DAY_ORDER[i];
            button.setText(shortWeekdays[dayIndex]);
            button.setTextOn(shortWeekdays[dayIndex]);
            button.setTextOff(shortWeekdays[dayIndex]);
            button.setContentDescription(weekdays[dayIndex]);

            mLayoutDays.addView(root);

            mViewDays[i] = root;
            mToggleDays[i] = button;

            // Column i is Calendar day i + 1, since SUNDAY is 1; a saved alarm with dayOfWeek 3
            // checks the Tuesday toggle at column 2.
            for (AlarmHelper.Alarm alarm : mAlarmList) {
                if (alarm.dayOfWeek == (i + 1)) {
                    button.setChecked(true);
                }
            }

            // The whole row takes the click and toggles the button, so the schedule is rebuilt on
            // every tap.
            root.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    button.toggle();
                    setAlarms();
                }
            });
        }
    }

    /**
     * Only the switch state decides what happens; when off, the alarms are cancelled but the last
     * saved list stays in preferences for the next load().
     */
    private void setAlarms() {
        Switch onoff = (Switch) findViewById(R.id.onoff);

        Intent i = new Intent(getContext(), UpdateReceiver.class);
        i.setAction("com.valdaza.apps.rom.manager.CHECK_ROM_UPDATES");

        if (onoff.isChecked()) {
            mAlarmList = getAlarms();
            mAlarmHelper.saveAlarm("check_updates_alarm", mAlarmList);
            // Same context, request codes and intent action give the same PendingIntents as
            // earlier calls, so cancelling first drops the old schedule before the new list is
            // registered.
            mAlarmHelper.cancelAlarms(i);
            mAlarmHelper.setRepeatingAlarms(mAlarmList, i);
        } else {
            mAlarmHelper.cancelAlarms(i);
        }
    }

    /**
     * Reads mToggleDays, so loadDaysLayout() must have run first. Weekly gives one alarm per
     * checked toggle and an empty list when none is checked, e.g. Monday and Friday checked gives
     * two alarms; any other interval gives one alarm dated today. Every alarm gets the current
     * hour, minute and the interval's length.
     */
    public List<AlarmHelper.Alarm> getAlarms() {
        List<AlarmHelper.Alarm> alarmList = new ArrayList<AlarmHelper.Alarm>();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        int hour = mHourOfDay;
        int min = mMinuteOfHour;
        if (mTimeInterval == AlarmHelper.TimeInterval.Weekly) {
            for (int i = 0; i < mToggleDays.length; i++) {
                if (mToggleDays[i].isChecked()) {
                    alarmList.add(new AlarmHelper.Alarm(true, AlarmPicker.DAYS_OF_WEEK[i], hour, min,
                            mTimeInterval.getInterval()));
                }
            }
        } else {
            alarmList.add(new AlarmHelper.Alarm(true, day, hour, min, mTimeInterval.getInterval()));
        }

        return alarmList;
    }

    /**
     * Fields must be set in this order: the saved list and preference helpers first, because the
     * widgets below are seeded from them, and the day toggles last, because they read mAlarmList.
     */
    public void load() {
        mAlarmHelper = new AlarmHelper(mContext);
        mRomPrefs = new RomPrefs(mContext);
        mAlarmList = mAlarmHelper.getAlarmFromPrefs("check_updates_alarm");

        mLayoutDays = (LinearLayout) mRootView.findViewById(R.id.repeat_days);

        mSpinIntervals = (Spinner) findViewById(R.id.spin_interval);

        CheckBox cb = (CheckBox) findViewById(R.id.vibrate_onoff);
        cb.setChecked(mRomPrefs.getBoolean(PREF_VIBRATE, true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                mRomPrefs.setBoolean(PREF_VIBRATE, checked);
            }
        });

        // After sorting, element 0 is the first alarm under ALARM_TIME_COMPARATOR, and its time
        // and interval seed the screen.
        Collections.sort(mAlarmList, AlarmHelper.ALARM_TIME_COMPARATOR);

        mDigitalClock = (DigitalClock) mRootView.findViewById(R.id.digital_clock);
        mDigitalClock.setLive(false);

        if (mAlarmList != null && !mAlarmList.isEmpty()) {
            AlarmHelper.Alarm alarm = mAlarmList.get(0);
            mHourOfDay = alarm.hourOfDay;
            mMinuteOfHour = alarm.minOfHour;

            // The stored interval length is matched against each TimeInterval; if none matches,
            // mTimeInterval stays unset, so the day row is hidden and no spinner item is selected
            // below.
            long interval = alarm.interval;
            for (AlarmHelper.TimeInterval timeInterval : AlarmHelper.TimeInterval.values()) {
                if (interval == timeInterval.getInterval()) {
                    mTimeInterval = timeInterval;
                }
            }
        } else {
            // Defaults for a first run with nothing saved: weekly checks at 12:00.
            mTimeInterval = AlarmHelper.TimeInterval.Weekly;
            mHourOfDay = 12;
            mMinuteOfHour = 0;
        }

        mDigitalClock.updateTime(mHourOfDay, mMinuteOfHour);

        mDigitalClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });

        if (mTimeInterval == AlarmHelper.TimeInterval.Weekly) {
            mLayoutDays.setVisibility(View.VISIBLE);
        } else {
            mLayoutDays.setVisibility(View.GONE);
        }

        // Spinner labels are built in enum order, so a spinner position maps straight back to
        // TimeInterval.values()[position].
        AlarmHelper.TimeInterval[] intervals = AlarmHelper.TimeInterval.values();
        mAlarmIntervalChoices = new String[intervals.length];
        for (int i = 0; i < intervals.length; i++) {
            mAlarmIntervalChoices[i] = mContext.getString(intervals[i]
                    .getStringId());
        }

        mAlarmIntervalAdapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, mAlarmIntervalChoices);
        mAlarmIntervalAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinIntervals.setAdapter(mAlarmIntervalAdapter);

        mSpinIntervals.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // The day row is shown only for Weekly, since the other intervals ignore the
                // weekday toggles.
                mTimeInterval = AlarmHelper.TimeInterval.values()[position];
                if (mTimeInterval == AlarmHelper.TimeInterval.Weekly) {
                    mLayoutDays.setVisibility(View.VISIBLE);
                } else {
                    mLayoutDays.setVisibility(View.GONE);
                }
                setAlarms();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Selects the spinner item whose enum position matches the restored interval.
        for (int i = 0; i < intervals.length; i++) {
            if (mTimeInterval == intervals[i]) {
                mSpinIntervals.setSelection(i);
            }
        }

        Switch onoff = (Switch) findViewById(R.id.onoff);
        // Update checks are off unless the "check_updates" preference was saved as true; each
        // toggle stores the new state before rescheduling or cancelling.
        onoff.setChecked(mRomPrefs.getBoolean("check_updates", false));
        onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mRomPrefs.setBoolean("check_updates", isChecked);
                setAlarms();
            }
        });

        TextView ringtone_view = (TextView) findViewById(R.id.choose_ringtone);
        // With no saved sound, Uri.parse(null) throws, and a URI the system cannot resolve can
        // make getRingtone return null; both exceptions land in the catch and show "Silent".
        try {
            String uriString = mRomPrefs
                    .getString("rom_update_sound", null);
            String ringtone = RingtoneManager.getRingtone(
                    mContext, Uri.parse(uriString))
                    .getTitle(mContext);

            if (ringtone != null) {
                ringtone_view.setText(ringtone);
            }
        } catch (Exception e) {
            ringtone_view.setText("Silent");
        }

        ringtone_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(
                            RingtoneManager.ACTION_RINGTONE_PICKER);

                    // Passes the saved sound as the picker's current choice, or null so the picker
                    // shows no preselection.
                    String cur_ringtone = mRomPrefs.getString("rom_update_sound",
                            null);
                    if (cur_ringtone != null) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                Uri.parse(cur_ringtone));
                    } else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                (Uri) null);
                    }

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);

                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                            "Notification Sound");
                    ((Activity) mContext).startActivityForResult(intent, 5656);
                } catch (Exception e) {
                }
            }
        });

        loadDaysLayout();
    }

    /**
     * Shows a dialog with a TimePicker set to the current check time; Save writes the new time to
     * the fields, the clock and the alarm schedule.
     */
    public void pickTime() {
        LinearLayout view = new LinearLayout(mContext);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final TimePicker timePicker = new TimePicker(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        timePicker.setLayoutParams(lp);
        timePicker.setCurrentHour(mHourOfDay);
        timePicker.setCurrentMinute(mMinuteOfHour);
        view.addView(timePicker);

        EasyDialog.Builder dialogBuilder = new EasyDialog.Builder(mContext, R.style.Theme_Dialog);
        final Button posBtn = dialogBuilder
                .setTitle("Time Picker")
                .setView(view)
                .setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
                .setPositiveButton(R.string.db_save,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int hour = timePicker.getCurrentHour();
                                int min = timePicker.getCurrentMinute();
                                // Returning without dismissing keeps the dialog open when the time
                                // is unchanged, the same rule that disables the button.
                                if (hour == mHourOfDay
                                        && min == mMinuteOfHour) {
                                    return;
                                }

                                mHourOfDay = hour;
                                mMinuteOfHour = min;
                                // The dismiss call is explicit, so an unchanged time never reaches
                                // the update and reschedule below it.
                                dialog.dismiss();
                                mDigitalClock.updateTime(mHourOfDay,
                                        mMinuteOfHour);
                                setAlarms();
                            }
                        }).show()
                .getPositiveButton();

        // Save stays disabled until the picked time differs from the current one
        posBtn.setTextColor(0xffa2a2a2);
        posBtn.setEnabled(false);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker v, int hour, int minute) {
                // Moving back to the saved time greys out and disables Save again, e.g. changing
                // 12:00 to 12:05 and then back to 12:00.
                if (hour == mHourOfDay
                        && minute == mMinuteOfHour) {
                    posBtn.setTextColor(0xffa2a2a2);

                    posBtn.setEnabled(false);
                    return;
                }

                // Once enabled, later changes skip resetting the button, so the color is set only
                // on the switch from disabled to enabled.
                if (posBtn.isEnabled()) {
                    return;
                }

                posBtn.setEnabled(true);

                posBtn.setTextColor(0xff0099cc);
            }
        });
    }

    /**
     * Re-reads the "rom_update_sound" preference with the same fallback as load(), so the label
     * can be refreshed after a new sound is stored.
     */
    public void setRingtoneText() {
        TextView ringtone_view = (TextView) findViewById(R.id.choose_ringtone);
        try {
            String uriString = mRomPrefs
                    .getString("rom_update_sound", null);
            String ringtone = RingtoneManager.getRingtone(
                    mContext, Uri.parse(uriString))
                    .getTitle(mContext);

            if (ringtone != null) {
                ringtone_view.setText(ringtone);
            }
        } catch (Exception e) {
            ringtone_view.setText("Silent");
        }
    }
}
