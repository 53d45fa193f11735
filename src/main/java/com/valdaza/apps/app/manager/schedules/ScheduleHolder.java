/*
 * Binds one batch schedule row to a ScheduleInfo and lets the user edit its time, action, repeat
 * interval, week days, notification sound, vibrate, repeat and on/off state. Each edit changes the
 * shared mScheduleInfo in place, writes that field through a short-lived ScheduleDatabase, and for
 * timing changes calls setAlarms, which cancels the old PendingIntents and re-registers them
 * through ScheduleHelper. Every constructor runs initialize, which finds the views, builds the
 * seven day toggles and wires the listeners. loadScheduleInfo must run before any listener fires,
 * because the listeners use mScheduleInfo without a null check. Long clicks toggle the row's
 * selection and report it to an optional OnSelectedListener.
 */
package com.valdaza.apps.app.manager.schedules;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.deskclock.DigitalClock;
import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.data.BatchHelper;
import com.valdaza.apps.app.manager.schedules.ScheduleHelper.TimeInterval;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.utils.AppManagerHelper;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.jrummyapps.appmanager.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * View holder for a single batch schedule.
 * 
 */
public class ScheduleHolder {
	
	/**
	 * Maps toggle position i to the weekday index used for the DateFormatSymbols arrays. Those
	 * arrays follow the Calendar constants, so index 0 is unused and position 0 is Calendar.SUNDAY
	 * (1).
	 */
	public static final int[] DAY_ORDER = { 1, 2, 3, 4, 5, 6, 7 };
	
	/**
	 * Id of the schedule whose sound picker was launched last. It is static, so every holder
	 * shares it and each launch overwrites it.
	 */
	public static int sPickNotificationId;
	public static final int REQUEST_CODE_NOTIFICATION = 1985;
	
	private LayoutInflater mInflater;
	private ViewGroup mRootView;
	private LinearLayout mLayoutExpandArea;
	private LinearLayout mLayoutDays;
    
	private ViewGroup[] mViewDays;
    private ToggleButton[] mToggleDays;
    
	private String[] mShortWeekDayStrings;
	private String[] mLongWeekDayStrings;
	
	private Switch mSwitch;
	private CheckBox mCheckBoxVibrate;
	private CheckBox mCheckBoxRepeat;
	private View mHairline;
	private Spinner mSpinInterval;
	private TextView mTextEditLabel;
	private TextView mTextLabel;
	private TextView mTextDaysOfWeek;
	private TextView mTextRingtone;
	
	private Context mContext;
	
	private FrameLayout mLayoutInfoArea;
	private FrameLayout mLayoutCollapse;
	private DigitalClock mDigitalClock;
	
	private ScheduleHelper.TimeInterval mSelectedInterval;
	
	private ScheduleHelper mHelper;
	
	/**
	 * Time shown until loadScheduleInfo replaces it. pickTime compares picker values against these
	 * fields to decide whether Save is enabled.
	 */
	private int mHourOfDay = 3;
	private int mMinuteOfHour = 0;
	
	private String mSelectedAction;
	private int mSelectedActionPos;
	
	/**
	 * The schedule this row edits. Listeners mutate it in place and persist single fields, so it
	 * must be set by loadScheduleInfo before user interaction.
	 */
	private ScheduleInfo mScheduleInfo;
	
	private OnSelectedListener mOnSelectedListener;
	
	/**
	 * Read once in initialize. They show whether mScheduleInfo.selected is set.
	 */
	private int mBackgroundColor, mBackgroundColorSelected;
	
	public static interface OnSelectedListener {
		public void onSelected(boolean selected, ScheduleInfo scheduleInfo, ScheduleHolder holder);
	}
	
	public ScheduleHolder(Activity activity) {
		// Searches for the row's views in the activity's whole window root, so the row ids must
		// exist somewhere in that window.
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public ScheduleHolder(final Context context, final ViewGroup rootView) {
		mInflater = LayoutInflater.from(context);
		mRootView = rootView;
		mContext = context;
		initialize();
	}
	
	public ScheduleHolder(final LayoutInflater inflater, final Context context, final ViewGroup rootView) {
		mInflater = LayoutInflater.from(context);
		mRootView = rootView;
		mContext = context;
		initialize();
	}
	
	public ScheduleHolder(final LayoutInflater inflater, final Context context, final ScheduleInfo scheduleInfo) {
		// Inflates a fresh, unattached row and binds it at once, so this is the only constructor
		// that leaves mScheduleInfo set.
		mRootView = (ViewGroup) inflater.inflate(R.layout.alarm_time, null);
		mInflater = inflater;
		mContext = context;
		initialize();
		loadScheduleInfo(scheduleInfo);
	}
	
	/**
	 * Order matters here: loadDaysLayout must fill mToggleDays before setDaysOfWeekText reads it.
	 * The weekday names must be loaded before loadDaysLayout labels the buttons.
	 */
	private void initialize() {
		mHelper = new ScheduleHelper(mContext);
		DateFormatSymbols dfs = new DateFormatSymbols();
		mShortWeekDayStrings = dfs.getShortWeekdays();
		mLongWeekDayStrings = dfs.getWeekdays();
		
		mBackgroundColorSelected = mContext.getResources().getColor(R.color.alarm_selected_color);
		mBackgroundColor = mContext.getResources().getColor(R.color.alarm_whiteish);
		
		mLayoutExpandArea = (LinearLayout) mRootView.findViewById(R.id.expand_area);
		mLayoutDays = (LinearLayout) mRootView.findViewById(R.id.repeat_days);
        mLayoutCollapse = (FrameLayout) mRootView.findViewById(R.id.collapse);
        mLayoutInfoArea = (FrameLayout) mRootView.findViewById(R.id.info_area);
        mHairline = mRootView.findViewById(R.id.hairline);
        mTextEditLabel = (TextView) mRootView.findViewById(R.id.edit_label);
        mTextLabel = (TextView) mRootView.findViewById(R.id.label);
        mTextDaysOfWeek = (TextView) mRootView.findViewById(R.id.daysOfWeek);
        mTextRingtone = (TextView) mRootView.findViewById(R.id.choose_ringtone);
        mSwitch = (Switch) mRootView.findViewById(R.id.onoff);
        mCheckBoxVibrate = (CheckBox) mRootView.findViewById(R.id.vibrate_onoff);
        mCheckBoxRepeat = (CheckBox) mRootView.findViewById(R.id.repeat_onoff);
        mSpinInterval = (Spinner) mRootView.findViewById(R.id.spin_interval);
		mDigitalClock = (DigitalClock) mRootView.findViewById(R.id.digital_clock);
		
		// The same long-click listener is registered on the root and on most children, so a long
		// press anywhere on the row toggles selection instead of being taken by a child.
		mRootView.setOnLongClickListener(mOnLongClickListener);
		mDigitalClock.setOnLongClickListener(mOnLongClickListener);
		mTextEditLabel.setOnLongClickListener(mOnLongClickListener);
		mTextRingtone.setOnLongClickListener(mOnLongClickListener);
		mSwitch.setOnLongClickListener(mOnLongClickListener);
		mLayoutExpandArea.setOnLongClickListener(mOnLongClickListener);
		mLayoutCollapse.setOnLongClickListener(mOnLongClickListener);
		mCheckBoxRepeat.setOnLongClickListener(mOnLongClickListener);
		mCheckBoxVibrate.setOnLongClickListener(mOnLongClickListener);
		mLayoutInfoArea.setOnLongClickListener(mOnLongClickListener);
		mSpinInterval.setOnLongClickListener(mOnLongClickListener);
		
		mTextEditLabel.setOnClickListener(mOnClickListener);
		
		mDigitalClock.setLive(false);
		
        setOnClickListeners();
        setTimeIntervalSpinner();
        loadDaysLayout();
        setDaysOfWeekText();
	}
	
	/**
	 * Builds the seven day toggles from scratch. removeAllViews keeps a repeated call from
	 * duplicating them.
	 */
	private void loadDaysLayout() {
		mLayoutDays.removeAllViews();
		mViewDays = new ViewGroup[7];
		mToggleDays = new ToggleButton[7];
		for (int i = 0; i < 7; ++i) {
            // Inflated with attachToRoot false so the returned view is the day wrapper itself,
            // which is then added explicitly.
            final ViewGroup day = (ViewGroup) mInflater.inflate(R.layout.day_button, mLayoutDays, false);
            final ToggleButton button = (ToggleButton) day.getChildAt(0);
            int day_i = DAY_ORDER[i];
            button.setText(mShortWeekDayStrings[day_i]);
            button.setTextOn(mShortWeekDayStrings[day_i]);
            button.setTextOff(mShortWeekDayStrings[day_i]);
            button.setContentDescription(mLongWeekDayStrings[day_i]);
            mLayoutDays.addView(day);
            mViewDays[i] = day;
            mToggleDays[i] = button;
            // A tap on the wrapper toggles its button, refreshes the summary text, stores the
            // checked positions as the schedule's days and reschedules.
            day.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					button.toggle();
					setDaysOfWeekText();
					
					// Update database
					List<Integer> selectedDays = new ArrayList<Integer>();
			    	// Stores positions 0 to 6 with 0 as Sunday, not DAY_ORDER values. For example,
			    	// Monday and Wednesday checked give {1, 3}.
			    	for (int i = 0; i < 7; i++) { 
	            		if (mToggleDays[i].isChecked()) {
	            			selectedDays.add(i);
	            		}
	            	}
	            	int[] schedule_ints = new int[selectedDays.size()];
	            	for (int i = 0; i < selectedDays.size(); i++) {
	            		schedule_ints[i] = selectedDays.get(i);
	            	}
	            	mScheduleInfo.days = schedule_ints;
        			ScheduleDatabase db = new ScheduleDatabase(mContext);
        			db.open(false);
        			db.updateDays(mScheduleInfo);
        			db.close();
        			// setAlarms reads the toggles again and writes the same days back before it
        			// re-registers the alarms.
        			setAlarms();
				}
			});
        }
	}
	
	/**
	 * Copies the time first so updateTime shows it. setCheckedDays runs before setDaysOfWeekText
	 * because the summary is built from the toggle states.
	 */
	public void loadScheduleInfo(ScheduleInfo scheduleInfo) {
		mScheduleInfo = scheduleInfo;
		mHourOfDay = scheduleInfo.hourOfDay;
		mMinuteOfHour = scheduleInfo.minuteOfHour;
		updateTime();
		setItemAlpha();
		setCheckedDays();
		setDaysOfWeekText();
        setLabelText(mScheduleInfo.action);
        setTimeIntervalSpinSelection();
        setRingtone(mScheduleInfo.sound);
        mSwitch.setChecked(mScheduleInfo.enabled);
        mTextEditLabel.setText(mScheduleInfo.action);
        mCheckBoxRepeat.setChecked(mScheduleInfo.repeating);
        mCheckBoxVibrate.setChecked(mScheduleInfo.vibrate);
        // The interval spinner is editable only while the schedule repeats.
        mSpinInterval.setEnabled(mCheckBoxRepeat.isChecked());
        if (mScheduleInfo.selected) {
        	mRootView.setBackgroundColor(mBackgroundColorSelected);
        } else {
        	mRootView.setBackgroundColor(mBackgroundColor);
        }
	}
	
	/**
	 * Only weekly schedules show and restore their day toggles. Other intervals hide them and
	 * uncheck all, so the summary becomes empty and setAlarms computes a single next day instead.
	 */
	private void setCheckedDays() {
		if (mScheduleInfo.interval == TimeInterval.Weekly.getInterval()) {
			mLayoutDays.setVisibility(View.VISIBLE);
			for (int i = 0; i < 7; i++) {
				if (mScheduleInfo.isDaySelected(i)) {
					mToggleDays[i].setChecked(true);
				} else {
					mToggleDays[i].setChecked(false);
				}
			}
		} else {
			mLayoutDays.setVisibility(View.GONE);
			for (ToggleButton button : mToggleDays) {
				button.setChecked(false);
			}
		}
	}
	
	private void setItemAlpha() {
		// From Honeycomb on, a disabled schedule is drawn at half opacity. Older releases have no
		// view alpha, so the row background color is changed instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	float alpha = 0.5f;
	    	if (mScheduleInfo.enabled) {
	    		alpha = 1.0f;
	    	}
	    	mDigitalClock.setAlpha(alpha);
	    	mLayoutInfoArea.setAlpha(alpha);
	    	mLayoutExpandArea.setAlpha(alpha);
	    	mHairline.setAlpha(alpha);
		} else {
			if (mScheduleInfo.enabled) {
				mRootView.setBackgroundColor(0xff1a1a1a);
			} else {
				mRootView.setBackgroundColor(mContext.getResources().getColor(R.color.alarm_whiteish));
			}
		}
    }
	
	/**
	 * Premium builds get the checked-change listener, which persists the on/off state. Other
	 * builds get only the click listener, which shows the premium dialog and forces the switch
	 * back off.
	 */
	private void setOnClickListeners() {
		mLayoutInfoArea.setOnClickListener(mOnClickListener);
        mLayoutCollapse.setOnClickListener(mOnClickListener);
        mDigitalClock.setOnClickListener(mOnClickListener);
        mTextRingtone.setOnClickListener(mOnClickListener);
        mCheckBoxRepeat.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mCheckBoxVibrate.setOnCheckedChangeListener(mOnCheckedChangeListener);
        if (AppUtils.isPremiumVersion(mContext)) {
        	mSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        } else {
        	mSwitch.setOnClickListener(mOnClickListener);
        }
	}
	
	/**
	 * Selects the spinner position whose enum interval equals the stored one. With no match the
	 * spinner keeps its current selection.
	 */
	private void setTimeIntervalSpinSelection() {
		TimeInterval[] intervals = ScheduleHelper.TimeInterval.values();
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i].getInterval() == mScheduleInfo.interval) {
				mSpinInterval.setSelection(i);
			}
		}
	}
	
	/**
	 * Adapter labels are added in TimeInterval.values() order. onItemSelected relies on this order
	 * when it maps a position back to an enum constant.
	 */
	private void setTimeIntervalSpinner() {
		List<String> intervalList = new ArrayList<String>();
        for (TimeInterval interval : ScheduleHelper.TimeInterval.values()) {
            intervalList.add(mContext.getString(interval.getStringId()));
        }
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(
                mContext, android.R.layout.simple_spinner_item, intervalList);
        intervalAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mSpinInterval.setAdapter(intervalAdapter);
        mSpinInterval.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSelectedInterval = TimeInterval.values()[position];
				
				// Stores the interval before setCheckedDays runs, because that method decides
				// visibility from mScheduleInfo.interval.
				mScheduleInfo.interval = mSelectedInterval.getInterval();
				
				if (mSelectedInterval == TimeInterval.Weekly) {
					mLayoutDays.setVisibility(View.VISIBLE);
					setCheckedDays();
					setDaysOfWeekText();
				} else {
					mLayoutDays.setVisibility(View.GONE);
					setCheckedDays();
					setDaysOfWeekText();
				}
				
				// The interval is persisted before setAlarms reschedules with it.
				ScheduleDatabase db = new ScheduleDatabase(mContext);
				db.open(false);
				db.updateInterval(mScheduleInfo);
				db.close();
				
				setAlarms();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
        	
		});
	}
	
	/**
	 * Cancels the schedule-wide PendingIntent and one per weekday index 0 to 6. It does nothing
	 * before loadScheduleInfo.
	 */
	public void cancelAlarms() {
		if (mScheduleInfo != null) {
			PendingIntent schedule = mScheduleInfo.getPendingIntent(mContext);
			mHelper.cancelAlarm(schedule);
			// Every day's alarm is cancelled, as the days may have changed since they were set.
			for (int day = 0; day < 7; day++) {
				mHelper.cancelAlarm(mScheduleInfo.getPendingIntent(mContext, day));
			}
		}
	}

	public void collapse() {
    	mLayoutExpandArea.setVisibility(View.GONE);
    	mLayoutInfoArea.setVisibility(View.VISIBLE);
    }
    
    public void expand() {
    	mLayoutExpandArea.setVisibility(View.VISIBLE);
    	mLayoutInfoArea.setVisibility(View.GONE);
    }
	
	ViewGroup getRootView() {
		return mRootView;
	}
	
	public void launchNotificationPicker() {
    	try {
    		// Recorded before launching, so the value is already set when the picker's result
    		// arrives under REQUEST_CODE_NOTIFICATION.
    		sPickNotificationId = mScheduleInfo.id;
        	Intent notificationIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Preselects the current sound when there is one; a null URI means none is marked.
            if (mScheduleInfo.sound != null)
                notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                		Uri.parse(mScheduleInfo.sound));
            else notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
            notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
            // The cast needs mContext to be an Activity. Any exception, including a failed cast or
            // a missing picker, is ignored and nothing opens.
            notificationIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Notification Sound");
            ((Activity) mContext).startActivityForResult(notificationIntent, REQUEST_CODE_NOTIFICATION);
    	} catch (Exception e) {}
    }
	
	/**
	 * Lists the localized action labels and preselects the one equal to the current action (-1
	 * when none matches). Save starts disabled and is enabled by the first choice. Choosing or
	 * saving a cloud action checks that the matching service is logged in.
	 */
	public void pickAction() {
		final String[] actions = new String[BatchHelper.SCHEDULE_ACTIONS_IDS.length];
		mSelectedAction = null;
		mSelectedActionPos = -1;
		for (int i = 0; i < actions.length; i++) {
			actions[i] = mContext.getString(BatchHelper.SCHEDULE_ACTIONS_IDS[i]);
			if (mScheduleInfo.action != null) {
				if (actions[i].equals(mScheduleInfo.action)) {
					mSelectedActionPos = i;
				}
			}
		}
		Button positiveButton = new EasyDialog.Builder(mContext,
				R.style.Theme_Dialog).setTitle("Action")
				.setIcon(R.drawable.ic_action_alarm)
				.setSingleChoiceItems(actions, mSelectedActionPos,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// mSelectedAction is null only before the first choice, so Save is
								// enabled once and later choices skip this.
								if (mSelectedAction == null) {
									Button positiveButton = ((EasyDialog) dialog)
											.getPositiveButton();
									positiveButton
											.setTextColor(0xff0099cc);
									positiveButton.setEnabled(true);
								}
								mSelectedActionPos = which;
								mSelectedAction = actions[which];
								int actionID = BatchHelper.SCHEDULE_ACTIONS_IDS[which];
								// At choice time a missing login only shows a toast and opens the
								// cloud preferences. The dialog stays open.
								if (actionID == BatchHelper.Ids.BACKUP_USER_APPS_TO_BOX
										|| actionID == BatchHelper.Ids.SYNC_BACKUPS_TO_BOX) {
									BoxHelper helper = new BoxHelper(mContext);
									if (!helper.isLoggedIn()) {
										Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
										mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
									}
								} else if (actionID == BatchHelper.Ids.BACKUP_USER_APPS_TO_DROPBOX
										|| actionID == BatchHelper.Ids.SYNC_BACKUPS_TO_DROPBOX) {
									DropboxHelper helper = new DropboxHelper(
											mContext);
									if (!helper.isLoggedIn()) {
										Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
										mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
									}
								} else if (actionID == BatchHelper.Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE
										|| actionID == BatchHelper.Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE) {
									DriveHelper helper = new DriveHelper(
											mContext).init(false);
									if (!helper.isLoggedIn()) {
										Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
										mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
									}
								}
							}
						})
				.setNegativeButton(R.string.db_cancel,
						EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Save re-checks the login. Without it, the dialog closes and
								// nothing is stored.
								if (mSelectedAction == null)
									return;
								int actionID = BatchHelper.SCHEDULE_ACTIONS_IDS[mSelectedActionPos];
								if (actionID == BatchHelper.Ids.BACKUP_USER_APPS_TO_BOX
										|| actionID == BatchHelper.Ids.SYNC_BACKUPS_TO_BOX) {
									BoxHelper helper = new BoxHelper(mContext);
									if (!helper.isLoggedIn()) {
										Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
										mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
										dialog.dismiss();
										return;
									}
								} else if (actionID == BatchHelper.Ids.BACKUP_USER_APPS_TO_DROPBOX
										|| actionID == BatchHelper.Ids.SYNC_BACKUPS_TO_DROPBOX) {
									DropboxHelper helper = new DropboxHelper(
											mContext);
									if (!helper.isLoggedIn()) {
										Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
										mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
										dialog.dismiss();
										return;
									}
								} else if (actionID == BatchHelper.Ids.BACKUP_USER_APPS_TO_GOOGLE_DRIVE
										|| actionID == BatchHelper.Ids.SYNC_BACKUPS_TO_GOOGLE_DRIVE) {
									DriveHelper helper = new DriveHelper(
											mContext).init(false);
									if (!helper.isLoggedIn()) {
										Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
										mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
										dialog.dismiss();
										return;
									}
								}
								// Stores the label text itself as the action, updates both label
								// views and persists only the action column. Alarms are not
								// rescheduled.
								mScheduleInfo.action = mSelectedAction;
								mTextEditLabel.setText(mSelectedAction);
								setLabelText(mSelectedAction);
								ScheduleDatabase db = new ScheduleDatabase(
										mContext);
								db.open(false);
								db.updateAction(mScheduleInfo);
								db.close();
								dialog.dismiss();
							}
						}).show().getPositiveButton();
		// Set after show() because the button exists only then. Save stays disabled even when the
		// current action was preselected, until the user taps a choice.
		positiveButton.setTextColor(0xffa2a2a2);
		positiveButton.setEnabled(false);
	}
    
    /**
     * Opens a TimePicker preset to the current time. Save is enabled only while the picked time
     * differs from it.
     */
    public void pickTime() {
		LinearLayout linLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams linLayoutParam =
	                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linLayout.setLayoutParams(linLayoutParam);
		final TimePicker timePicker = new TimePicker(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    lp.gravity = Gravity.CENTER_HORIZONTAL;
		timePicker.setLayoutParams(lp);
		timePicker.setCurrentHour(mHourOfDay);
		timePicker.setCurrentMinute(mMinuteOfHour);
		linLayout.addView(timePicker);
		final Button posBtn = new EasyDialog.Builder(mContext, R.style.Theme_Dialog)
    	.setTitle("Time Picker")
    	.setView(linLayout)
    	.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
    	.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int hour = timePicker.getCurrentHour();
				int minute = timePicker.getCurrentMinute();
				
				// An unchanged time returns without dismissing or saving.
				if (hour == mHourOfDay && minute == mMinuteOfHour) {
					return;
				}

				mHourOfDay = hour;
				mMinuteOfHour = minute;
				// Both the holder fields and the schedule are updated so that updateTime, the
				// database write and setAlarms all see the new time.
				mScheduleInfo.hourOfDay = hour;
				mScheduleInfo.minuteOfHour = minute;
				dialog.dismiss();

				updateTime();

				ScheduleDatabase db = new ScheduleDatabase(mContext);
				db.open(false);
				db.updateTime(mScheduleInfo);
				db.close();
				
				setAlarms();
			}
    		
    	}).show().getPositiveButton();
		posBtn.setTextColor(0xffa2a2a2);
		posBtn.setEnabled(false);
		
    	// Registered after show(), once posBtn exists. Returning to the original time disables
    	// Save again.
    	timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hour, int minute) {
				if (hour == mHourOfDay && minute == mMinuteOfHour) {
					posBtn.setTextColor(0xffa2a2a2);
					posBtn.setEnabled(false);
					return;
				}
				// Skips restyling when the button is already enabled.
				if (posBtn.isEnabled()) return;
				posBtn.setEnabled(true);
				posBtn.setTextColor(0xff0099cc);
			}
    		
    	});
    }
	
	/**
	 * Does nothing for a missing or disabled schedule. Checked toggles become the days. With none
	 * checked, one day is derived: the next time at hh:mm:00.000 after now, stepping by the
	 * interval. For example, at Tuesday 10:00 with time 03:00 and a one-day interval, 03:00 today
	 * plus one day is Wednesday 03:00, DAY_OF_WEEK 4, so days is {3}.
	 */
	public void setAlarms() {
		if (mScheduleInfo == null || !mScheduleInfo.enabled) return;
    	
    	List<Integer> selectedDays = new ArrayList<Integer>();
    	for (int i = 0; i < mToggleDays.length; i++) { 
    		if (mToggleDays[i].isChecked()) {
    			selectedDays.add(i);
    		}
    	}
    	
    	int[] days;

    	if (selectedDays.size() == 0) {
    		Calendar now = Calendar.getInstance();
    		long nowMillis = now.getTimeInMillis();
    		Calendar calNextSchedule = Calendar.getInstance();
    		calNextSchedule.set(Calendar.HOUR_OF_DAY, mHourOfDay);
    		calNextSchedule.set(Calendar.MINUTE, mMinuteOfHour);
    		calNextSchedule.set(Calendar.SECOND, 0);
    		calNextSchedule.set(Calendar.MILLISECOND, 0);
    		long nextScheduleTime = calNextSchedule.getTimeInMillis();
    		long interval = mScheduleInfo.interval;
    		// The interval is added to epoch milliseconds, so it is a length in milliseconds. The
    		// loop ends at the first time strictly after now.
    		while (nextScheduleTime <= nowMillis) {
    			nextScheduleTime += interval;
    			calNextSchedule.setTimeInMillis(nextScheduleTime);
    		}
    		days = new int[1];
    		// DAY_OF_WEEK is 1-based, day indices start at 0
    		days[0] = calNextSchedule.get(Calendar.DAY_OF_WEEK) - 1;
    	} else {
    		days = new int[selectedDays.size()];
    		for (int i = 0; i < selectedDays.size(); i++) {
    			days[i] = selectedDays.get(i);
    		}
    	}

    	// The days are persisted, so a derived single day is stored as well.
    	mScheduleInfo.days = days;
    	
    	ScheduleDatabase db = new ScheduleDatabase(mContext);
		db.open(false);
		db.updateDays(mScheduleInfo);
		db.close();
    	
    	// The old alarms are cancelled before the new ones are set, so an edited schedule never
    	// keeps its previous triggers.
    	cancelAlarms();

    	// ScheduleHelper registers the new alarms from the updated schedule, after cancelAlarms
    	// has cleared the old ones.
    	mHelper.setSchedule(mContext, mScheduleInfo);
    	
	}
	
	/**
	 * Joins the labels of the checked toggles with ", " in Sunday-first order and drops the
	 * trailing separator. With none checked the text is empty.
	 */
	public void setDaysOfWeekText() {
		String daysOfWeek = "";
    	for (ToggleButton button : mToggleDays) {
    		if (button.isChecked()) {
    			daysOfWeek += (button.getText().toString() + ", ");
    		}
    	}
    	if (daysOfWeek.endsWith(", ")) {
    		daysOfWeek = daysOfWeek.substring(0, daysOfWeek.length() - 2);
    	}
    	mTextDaysOfWeek.setText(daysOfWeek);
	}
	
	public void setLabelText(String label) {
		// Adds a trailing ": " so the label reads as a prefix to the day summary shown next to it.
		mTextLabel.setText(label + ": ");
	}
	
	public ScheduleHolder setOnSelectedListener(OnSelectedListener l) {
		mOnSelectedListener = l;
		return this;
	}
	
	/**
	 * Updates the schedule's sound in memory only; nothing is written to the database here. The
	 * title comes from RingtoneManager. A null URI, an unresolvable ringtone or a null title all
	 * show "Silent".
	 */
	public void setRingtone(String ringtone) {
		mScheduleInfo.sound = ringtone;
        if (ringtone != null) {
        	Ringtone r = RingtoneManager.getRingtone(mContext, Uri.parse(ringtone));
        	String title = r != null ? r.getTitle(mContext) : null;
        	if (title != null) {
        		mTextRingtone.setText(title);
        		return;
        	}
        }
         mTextRingtone.setText("Silent");
    }
	
	public void updateTime() {
		mDigitalClock.updateTime(mHourOfDay, mMinuteOfHour);
	}
	
	/**
	 * One listener for all clickable children, dispatched by view identity.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	if (v == mLayoutInfoArea) {
        		expand();
        	} else if (v == mLayoutCollapse) {
        		collapse();
        	} else if (v == mDigitalClock) {
        		pickTime();
        	} else if (v == mTextRingtone) {
        		launchNotificationPicker();
        	} else if (v == mTextEditLabel) {
				pickAction();
			} else if (v == mSwitch) {
				// Only non-premium builds register this click path. It shows the upgrade dialog
				// and forces the switch back off.
				if (!AppUtils.isPremiumVersion(mContext)) {
					AppManagerHelper.showPremiumVersionDialog(mContext);
					mSwitch.setChecked(false);
				}
        	}
        }

    };
    
    /**
     * Toggles selection, recolors the row and notifies the listener. Returning true consumes the
     * long press, so no click follows.
     */
    private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			mScheduleInfo.selected = !mScheduleInfo.selected;
			if (mScheduleInfo.selected) {
				mRootView.setBackgroundColor(mBackgroundColorSelected);
			} else {
				mRootView.setBackgroundColor(mBackgroundColor);
			}
        	if (mOnSelectedListener != null) {
        		mOnSelectedListener.onSelected(mScheduleInfo.selected, mScheduleInfo, ScheduleHolder.this);
        	}
			return true;
		}
    	
    };

    /**
     * Shared by the repeat and vibrate checkboxes and, on premium builds, the on/off switch. Each
     * branch persists only its own column.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
    	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == mCheckBoxRepeat) {
				mSpinInterval.setEnabled(isChecked);
				// Repeat state is persisted before setAlarms re-registers the alarms.
				mScheduleInfo.repeating = isChecked;
				ScheduleDatabase db = new ScheduleDatabase(mContext);
    			db.open(false);
    			db.updateRepeating(mScheduleInfo);
    			db.close();
				setAlarms();
			} else if (buttonView == mSwitch) {
				// enabled is set before setAlarms because setAlarms returns early for a disabled
				// schedule. Turning off cancels every alarm of the schedule.
				mScheduleInfo.enabled = isChecked;
		    	setItemAlpha();
    			ScheduleDatabase db = new ScheduleDatabase(mContext);
    			db.open(false);
    			db.updateEnabled(mScheduleInfo);
    			db.close();
		    	if (isChecked) {
					setAlarms();
				} else {
					cancelAlarms();
				}
			} else if (buttonView == mCheckBoxVibrate) {
				// Vibrate is stored but does not reschedule anything.
				mScheduleInfo.vibrate = isChecked;
				ScheduleDatabase db = new ScheduleDatabase(mContext);
    			db.open(false);
    			db.updateVibrate(mScheduleInfo);
    			db.close();
			}

		}

    };

}
