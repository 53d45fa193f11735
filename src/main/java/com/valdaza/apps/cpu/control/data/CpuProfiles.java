/*
 * Runs the CPU profile screen. It shows a list of stored rules, and each rule pairs a condition
 * code with max and min frequencies, a governor and a priority. The constructor starts a
 * background read of the CPU's frequencies and governors, wires the master switch and the add
 * button, and calls fillData. fillData reads the rows on a worker thread and posts mLoadList to
 * build the list. Tapping Add or a row sets the shared static editID, builds the editor with
 * getProfileView and editProfile, and saves through createProfile or updateProfile. Time profiles
 * get two daily AlarmManager broadcasts, and menu actions export, share or import the database
 * file on external storage.
 */
package com.valdaza.apps.cpu.control.data;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.cpu.control.activities.CpuControlPrefs;
import com.valdaza.apps.cpu.control.receivers.BootReceiver;
import com.valdaza.apps.cpu.control.receivers.TimeReceiver;
import com.valdaza.apps.cpu.control.service.CpuProfilesService;
import com.valdaza.apps.cpu.control.util.CpuUtil;
import com.valdaza.apps.cpu.control.util.PremiumFeatures;
import com.valdaza.apps.cpu.control.util.ProfileHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.jrummyapps.cpucontrol.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CpuProfiles {

	/**
	 * Default shared preferences, kept static so the nested adapter can reach them. This class
	 * reads and writes the "profiles_enabled" and "has_time" keys here.
	 */
	public static SharedPreferences preferences;

	/**
	 * Profile store shared by every instance and the nested adapter. Each use opens it, does its
	 * work and closes it again, so callers must not leave it open across these steps.
	 */
	public static ProfilesDatabase mProfilesDatabase;

	/**
	 * Rows from the last fillData. The adapter made in mLoadList holds this same list, so a reload
	 * builds a new adapter instead of changing the old one.
	 */
	private List<Profile> mProfiles;

	private Context mContext;

	/**
	 * Container searched for the screen's master switch, add button, list and empty-list message.
	 */
	private ViewGroup mRootView;

	// 999 marks a new profile rather than an existing database row
	public static int editID = 999;

	/**
	 * Title of the row last long-pressed, built by toTitleString and shown as the heading of the
	 * Edit/Delete menu.
	 */
	public static String mLongTitle;

	/**
	 * True when the last load found at least one profile. Export and share show a no-data toast
	 * instead of copying when it is false.
	 */
	private boolean mHasRows;

	/**
	 * Available CPU frequencies in MHz. A max or min seek bar's progress is an index into this
	 * array.
	 */
	private static int[] mSteps;
	/**
	 * Governor names for the governor spinner. The spinner's selected position indexes this array
	 * when saving.
	 */
	private static String[] mScalingGovernors;
	/**
	 * Frequencies in MHz last chosen on the max and min seek bars. They start as the current
	 * scaling limits.
	 */
	private static int mFreqMax;
	private static int mFreqMin;
	/**
	 * Scaling limits read at load time. editProfile shows them as labels when a profile carries
	 * 9999 instead of a frequency.
	 */
	private static int mIsMax;
	private static int mIsMin;
	/**
	 * Bound to the Looper of the thread that ran the constructor. fillData posts mLoadList through
	 * it, so the list is built on that thread and not on the worker.
	 */
	private static Handler mHandler;

	/**
	 * Condition codes stored as profile_id. The condition spinner's position is saved directly as
	 * this code, so the spinner's entries must stay in this order.
	 */
	public final static int IDFULL = 0, IDAC = 1, IDUSB = 2, IDSCREENOFF = 3,
			IDBATTERY = 4, IDTEMP = 5, IDSCREENON = 6, IDTIME = 7, IDCALL = 8;

	// Menu Options
	private final static int MENU_EXPORT_DB = 1, MENU_IMPORT_DB = 2,
			MENU_SEND_DB = 3, MENU_PREFERENCES = 4;

	private SeekBar mSeekBarMax, mSeekBarMin, mSeekBarBatt,
			mSeekBarTemp, mSeekBarPri;

	private TextView mTextMax, mTextMin, mTextBatt, mTextTemp, mTextPri,
			mTextInfo;

	private CheckBox mCheckboxNoti;

	private RelativeLayout mViewBatt;

	public Spinner mSpinnerCon;

	private Spinner mSpinnerGov;

	private RelativeLayout mViewTemp;

	private LinearLayout mViewNoti;

	private View mViewTime;

	public Button mTextTimeB, mTextTimeE;

	/**
	 * Set to true while setProfileView reschedules a time profile's alarms, and false afterwards.
	 */
	public static boolean mUpdatingTime;

	/**
	 * mHasTime tells whether any stored profile uses the time condition. mWasProfileTime tells
	 * whether the profile opened in the editor did.
	 */
	private static boolean mHasTime, mWasProfileTime;

	/**
	 * Start and end of a time window as {hour, minute}. editProfile and the time pickers fill
	 * them, and save reads them back.
	 */
	public static final int[] mStartTime = { 0, 0 };
	public static final int[] mEndTime = { 0, 0 };

	/**
	 * Uses the activity's root view as the container to search for the screen's widgets.
	 */
	public CpuProfiles(Activity activity) {
		this(
			activity,
			(ViewGroup) activity.findViewById(android.R.id.content).getRootView()
		);
	}

	/**
	 * The handler must be created here, on the calling thread, before fillData posts to it. The
	 * CPU data then starts loading in the background, and loadLayout triggers the first list load.
	 * getProfileView reads mSteps, so it relies on that background load having finished.
	 */
	public CpuProfiles(Context context, ViewGroup mRootView) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		mProfilesDatabase = new ProfilesDatabase(context);
		mHandler = new Handler();

		this.mContext = context;
		this.mRootView = mRootView;

		mLoadCpuInfo.start();

		loadLayout();
	}

	private void loadLayout() {
		// The master switch mirrors "profiles_enabled". Toggling it saves the new value, restarts
		// the profile service only when turned on, and updates the boot receiver from the new
		// preferences.
		CheckBox all = (CheckBox) mRootView.findViewById(R.id.Pro_All_Enable);
		all.setChecked(preferences.getBoolean("profiles_enabled", false));
		all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stopping first means turning the switch on always starts a fresh service, and
				// turning it off leaves the service stopped.
				mContext.stopService(new Intent(mContext, CpuProfilesService.class));
				SharedPreferences.Editor ed = preferences.edit();
				ed.putBoolean("profiles_enabled", isChecked);
				ed.commit();
				if (isChecked)
					mContext.startService(new Intent(mContext, CpuProfilesService.class));
				BootReceiver.setBootReceiverState(mContext, BootReceiver.enableKernelTweaksBootReceiver(preferences));
			}
		});
		Button add = (Button) mRootView.findViewById(R.id.Pro_Add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without the premium flag, the button only reports the locked feature to the
				// registered listener, if there is one.
				if (PremiumFeatures.ENABLE_CPU_PROFILES) {
					// Resets editID to the new-profile marker, so the editor starts from defaults
					// and save inserts a new row.
					editID = 999;
					showAddProfileDialog();
				} else {
					if (PremiumFeatures.mOnPremiumFeatureClickedListener != null) {
						PremiumFeatures.mOnPremiumFeatureClickedListener.onFeatureDisabled(
							PremiumFeatures.PremiumCpuControlFeature.Cpu_Profiles
						);
					}
				}
			}
		});

		fillData();
	}

	/**
	 * Reads all rows off the calling thread and stores in "has_time" whether any time profile
	 * exists. It then posts mLoadList to rebuild the list. Saves, deletes and imports all call it
	 * again to refresh the screen.
	 */
	public void fillData() {
		new Thread() {
			public void run() {
				// Gives this worker thread a Looper. The thread never calls loop, so nothing is
				// dispatched on it.
				Looper.prepare();
				mProfiles = getProfiles();
				mHasTime = false;
				for (Profile p : mProfiles) {
					// mHasTime is cleared first, so it is true only while one is left.
					if (p.profileId == IDTIME) {
						mHasTime = true;
						break;
					}
				}
				SharedPreferences.Editor ed = preferences.edit();
				ed.putBoolean("has_time", mHasTime);
				ed.commit();
				mHandler.post(mLoadList);
			}
		}.start();
	}

	/**
	 * Opens the database, copies every row into a Profile in cursor order, then closes the cursor
	 * and the database. Column indexes are looked up by name once, before the loop. An empty table
	 * gives an empty list.
	 */
	private List<Profile> getProfiles() {
		List<Profile> mProfiles = new ArrayList<Profile>();
		mProfilesDatabase.open(false);
		Cursor profiles = mProfilesDatabase.fetchAllProfiles();
		int rows = profiles.getCount();
		
		int idInd = profiles.getColumnIndex("_id");
		int priorityInd = profiles.getColumnIndex("priority");
		int enabledInd = profiles.getColumnIndex("enabled");
		int profile_idInd = profiles.getColumnIndex("profile_id");
		int maxInd = profiles.getColumnIndex("max");
		int minInd = profiles.getColumnIndex("min");
		int governorInd = profiles.getColumnIndex("governor");
		int param1Ind = profiles.getColumnIndex("param1");
		int param2Ind = profiles.getColumnIndex("param2");
		int param3Ind = profiles.getColumnIndex("param3");
		int param4Ind = profiles.getColumnIndex("param4");
		
		// moveToFirst followed by a loop bounded by the row count visits each row exactly once.
		profiles.moveToFirst();
		for (int i = 0; i < rows; i++) {
			Profile profile = new Profile();
			profile._id = profiles.getInt(idInd);
			profile.priority = profiles.getInt(priorityInd);
			profile.enabled = profiles.getInt(enabledInd);
			profile.profileId = profiles.getInt(profile_idInd);
			profile.maxCpu = profiles.getInt(maxInd);
			profile.minCpu = profiles.getInt(minInd);
			profile.governor = profiles.getString(governorInd);
			profile.param1 = profiles.getInt(param1Ind);
			profile.param2 = profiles.getInt(param2Ind);
			profile.param3 = profiles.getInt(param3Ind);
			profile.param4 = profiles.getInt(param4Ind);
			mProfiles.add(profile);
			profiles.moveToNext();
		}
		profiles.close();
		mProfilesDatabase.close();
		return mProfiles;
	}

	private Runnable mLoadList = new Runnable() {
		public void run() {
			// mHasRows decides below whether the "no profiles" message shows, and later whether
			// export and share run.
			mHasRows = mProfiles.isEmpty() ? false : true;
			ListView mList = (ListView) mRootView.findViewById(R.id.ListView);
			
			// A new adapter on each load makes the list show exactly the rows just read.
			final CpuProfilesAdapter adapter = new CpuProfilesAdapter(mContext);
			adapter.setListItems(mProfiles);
			mList.setAdapter(adapter);
			mList.setTextFilterEnabled(true);
			mList.setItemsCanFocus(false);
			mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mList.setLongClickable(true);
			mList.setCacheColorHint(0);
			mList.setHorizontalFadingEdgeEnabled(true);
			mList.setVerticalFadingEdgeEnabled(true);
			mList.setFadingEdgeLength(20);
			mList.setDivider(null);
			mList.setSelector(R.drawable.trans);
			if (mHasRows)
				((TextView) mRootView.findViewById(R.id.No_Profile))
						.setVisibility(View.GONE);
			else
				((TextView) mRootView.findViewById(R.id.No_Profile))
						.setVisibility(View.VISIBLE);

			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// Clicking a row edits it. editID becomes the row's database id, which
						// getProfileView loads and updateProfile writes back.
						editID = adapter.getItem(position)._id;
						showAddProfileDialog();
					}
				});
			mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						Profile profile = adapter.getItem(position);
						// A long press stores the row's id and title, then opens the Edit/Delete
						// menu for that row.
						mLongTitle = "";
						mProfilesDatabase.open(true);
						Cursor cursor = mProfilesDatabase.fetchAllProfiles();
						cursor.moveToPosition(position);
						cursor.close();
						editID = profile._id;
						mLongTitle = toTitleString(
								mContext,
								profile.profileId,
								profile.param1,
								profile.param2,
								profile.param3,
								profile.param4);
						mProfilesDatabase.close();
						showLongClickDialog();
						return true;
					}
				});
		}
	};

	/**
	 * Opens a 12-hour picker at the stored start time. Choosing a time updates mStartTime and the
	 * start button's label. Cancelling leaves both unchanged.
	 */
	private void showStartTimeDialog() {
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mStartTime[0] = hourOfDay;
				mStartTime[1] = minute;
				mTextTimeB.setText(ProfileHelper.stringTime(hourOfDay, minute));
			}
		};
		TimePickerDialog tpd = null;
		tpd = new TimePickerDialog(mContext, listener, mStartTime[0],
				mStartTime[1], false);
		tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		tpd.show();
	}

	/**
	 * Works like the start picker, but for mEndTime and the end button.
	 */
	private void showEndTimeDialog() {
		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mEndTime[0] = hourOfDay;
				mEndTime[1] = minute;
				mTextTimeE.setText(ProfileHelper.stringTime(hourOfDay, minute));
			}
		};
		TimePickerDialog tpd = null;
		tpd = new TimePickerDialog(mContext, listener, mEndTime[0],
				mEndTime[1], false);
		tpd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		tpd.show();
	}

	/**
	 * Builds a row title from the condition code and its params. For battery, param1 30 gives the
	 * label followed by "< 30%". For temperature, param1 is divided by ten, so 400 shows as 40
	 * with the Celsius label. For time, the title shows start and end from the four params. Any
	 * unknown code gives "Error".
	 */
	private static String toTitleString(Context context, int id, int param1, int param2, int param3, int param4) {
		switch (id) {
		case IDFULL:
			return context.getString(R.string.profile_charging_full);
		case IDAC:
			return context.getString(R.string.profile_charging_ac_full);
		case IDUSB:
			return context.getString(R.string.profile_charging_usb_full);
		case IDSCREENOFF:
			return context.getString(R.string.profile_screen_off);
		case IDBATTERY:
			return context.getString(R.string.profile_battery) + " < " + param1 + "%";
		case IDTEMP:
			return context.getString(R.string.profile_temp, param1/10 + context.getString(R.string.C));
		case IDSCREENON:
			return context.getString(R.string.profile_screen_on);
		case IDTIME:
			return new String(ProfileHelper.stringTime(param1, param2) + " - " + ProfileHelper.stringTime(param3, param4));
		case IDCALL:
			return context.getString(R.string.in_call);
		default:
			return "Error";
		}
	}

	/**
	 * One database row. The meaning of param1 to param4 depends on profileId. Battery uses param1
	 * as a percent. Temperature uses param1 in tenths of a degree and param2 as the notification
	 * flag. Time uses param1/param2 as the start hour and minute and param3/param4 as the end.
	 * Frequencies are stored as MHz times 1000.
	 */
	public static class Profile {
		public int _id, enabled, profileId, maxCpu, minCpu;
		public String governor;
		public int param1, param2, param3, param4;
		/**
		 * Priority from the row, shown as the first label of each list item.
		 */
		private int priority;
	}

	/**
	 * List adapter over the Profile list. Item ids are positions, not database ids, so callers
	 * read getItem(position)._id.
	 */
	private static class CpuProfilesAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Profile> mListText;
		private Context mContext;

		public CpuProfilesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		public int getCount() {
			return mListText.size();
		}

		public Profile getItem(int position) {
			return mListText.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView and the ViewHolder in its tag when one is given. Otherwise it
		 * inflates a row and caches its child views in a new holder.
		 */
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View viewStand;
			final ViewHolder holder;
			if (convertView == null) {
				viewStand = mInflater.inflate(R.layout.list_preset, null);
				holder = new ViewHolder();
				holder.mTextPriority = (TextView) viewStand.findViewById(R.id.Pro_Priority);
				holder.mCheckBoxEnabled = (CheckBox) viewStand.findViewById(R.id.Pro_Enabled);
				holder.mTextProfileName = (TextView) viewStand.findViewById(R.id.Pro_Profile);
				holder.mTextMaxCpu = (TextView) viewStand.findViewById(R.id.Pro_Max);
				holder.mTextMinCpu = (TextView) viewStand.findViewById(R.id.Pro_Min);
				holder.mTextGovernor = (TextView) viewStand.findViewById(R.id.Pro_Governor);
				holder.mNotificationIcon = (ImageView) viewStand.findViewById(R.id.Pro_Noti_Icon);
				viewStand.setTag(holder);
			} else {
				viewStand = convertView;
				holder = (ViewHolder) viewStand.getTag();
			}

			// A position past the end of the list logs a message and returns null instead of a
			// row.
			if (position >= mListText.size()) {
				Log.d("CpuProfileAdapter", "position out of range in adapter");
				return null;
			}
			holder.setProfileView(getItem(position));
			return viewStand;
		}

		public void setListItems(List<Profile> list) {
			mListText = list;
		}

		public class ViewHolder {
			private CheckBox mCheckBoxEnabled;
			private TextView mTextProfileName, mTextMaxCpu, mTextMinCpu, mTextGovernor;
			private ImageView mNotificationIcon;
			private TextView mTextPriority;

			/**
			 * Fills one row from a profile. For a time profile it also re-arms that profile's
			 * alarms.
			 */
			private void setProfileView(final Profile profile) {
				mTextPriority.setText(String.valueOf(profile.priority));
				mTextGovernor.setText(profile.governor);
				// The old listener is removed before setChecked. Otherwise, binding a recycled row
				// would fire it and write this state to the previous profile's id, which is still
				// in the tag.
				mCheckBoxEnabled.setOnCheckedChangeListener(null);
				mCheckBoxEnabled.setChecked(profile.enabled != 0);
				mCheckBoxEnabled.setTag(profile._id);
				mCheckBoxEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
							if (compoundButton.getTag() != null) {
								mProfilesDatabase.open(true);
								// Toggling writes the enabled flag straight to the database, using
								// the id held in the checkbox tag.
								mProfilesDatabase.updateEnable((Integer) compoundButton.getTag(), state ? 1 : 0);
								mProfilesDatabase.close();
							}
						}
					});
				// Binding a time row cancels and re-sets its two daily wake-up alarms: request
				// code _id for the start and _id + 100 for the end. The intent and request code
				// are the same each time, so cancel and FLAG_UPDATE_CURRENT act on the same
				// broadcasts. For example, _id 3 set for 22:30 to 06:00 fires code 3 at 22:30 and
				// code 103 at 06:00, every day.
				if (IDTIME == profile.profileId) {
					mHasTime = true;
					mUpdatingTime = true;
					Intent i = new Intent(CpuProfilesAdapter.this.mContext, TimeReceiver.class);
					i.setAction("com.valdaza.apps.intent.action.TIME");
					AlarmManager am = (AlarmManager) CpuProfilesAdapter.this.mContext.getSystemService(Context.ALARM_SERVICE);
					am.cancel(PendingIntent.getBroadcast(CpuProfilesAdapter.this.mContext, profile._id, i, PendingIntent.FLAG_UPDATE_CURRENT));
					am.cancel(PendingIntent.getBroadcast(CpuProfilesAdapter.this.mContext, profile._id + 100, i, PendingIntent.FLAG_UPDATE_CURRENT));
					am.setRepeating(AlarmManager.RTC_WAKEUP, ProfileHelper.makeTime(profile.param1, profile.param2).getTime(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(CpuProfilesAdapter.this.mContext, profile._id, i, PendingIntent.FLAG_UPDATE_CURRENT));
					am.setRepeating(AlarmManager.RTC_WAKEUP, ProfileHelper.makeTime(profile.param3, profile.param4).getTime(), AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(CpuProfilesAdapter.this.mContext, profile._id + 100, i, PendingIntent.FLAG_UPDATE_CURRENT));
					mUpdatingTime = false;
				}
				mTextProfileName.setText(toTitleString(
						mContext,
						profile.profileId,
						profile.param1,
						profile.param2,
						profile.param3,
						profile.param4));
				// Stored frequencies are divided by 1000 and shown in MHz, so 1200000 shows as
				// 1200.
				mTextMaxCpu.setText("" + (profile.maxCpu / 1000));
				mTextMinCpu.setText("" + (profile.minCpu / 1000));
				// For temperature profiles param2 is the notification flag, which updateProfile
				// writes from the checkbox.
				if (profile.profileId == IDTEMP && profile.param2 == 1) {
					mNotificationIcon.setImageResource(ProfileHelper
							.getNotificationIcon(preferences));
					mNotificationIcon.setVisibility(View.VISIBLE);
				} else {
					mNotificationIcon.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Runs the action for this class's menu ids. Any other id returns false, so it can be handled
	 * elsewhere.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXPORT_DB:
			exportDatabase();
			return true;
		case MENU_IMPORT_DB:
			importDatabase();
			return true;
		case MENU_SEND_DB:
			sendProfiles();
			return true;
		case MENU_PREFERENCES:
			mContext.startActivity(new Intent(mContext, CpuControlPrefs.class));
			return true;
		}
		return false;
	}

	/**
	 * Adds the export, import and send items, plus a preferences item that always shows as an
	 * action with its icon.
	 */
	public void onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EXPORT_DB, 0, mContext.getString(R.string.menu_export_profiles))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_IMPORT_DB, 0, mContext.getString(R.string.menu_import_profiles))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_SEND_DB, 0, mContext.getString(R.string.menu_send_profiles))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		menu.add(0, MENU_PREFERENCES, 0, mContext.getString(R.string.preferences))
				.setIcon(R.drawable.ic_action_prefs)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Returns the index of the step equal to the given frequency, or 0 when no step matches
	 * exactly. With steps {300, 600, 1200}, 600 gives 1 and 700 gives 0.
	 */
	private int getSeekBarCpuPosition(int maxfreq) {
		for (int i = 0; i < mSteps.length; i++)
			if (mSteps[i] == maxfreq)
				return i;
		return 0;
	}

	/**
	 * Background read of the current scaling limits, available frequencies and governors into the
	 * static fields. The constructor starts it once.
	 */
	private Thread mLoadCpuInfo = new Thread() {
		public void run() {
			Looper.prepare();
			mFreqMax = CpuUtil.getScalingMaxFrequencyInMHz();
			mFreqMin = CpuUtil.getScalingMinFrequencyInMHz();
			mSteps = CpuUtil.getAvailableScalingFreqInMHz();
			mScalingGovernors = CpuUtil.getAvailableScalingGovernors();
			mIsMax = mFreqMax;
			mIsMin = mFreqMin;
		}
	};

	/**
	 * One listener serves all five seek bars. It updates the moved bar's label and the mTextInfo
	 * label that floats while dragging.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
			if (seek == mSeekBarMax) {
				// Progress is an index into mSteps, because getProfileView sets each frequency
				// bar's max to steps.length - 1.
				mFreqMax = mSteps[progress];
				mTextMax.setText(mFreqMax + " MHz");
				mTextInfo.setText(mFreqMax + " MHz");
			} else if (seek == mSeekBarMin) {
				mFreqMin = mSteps[progress];
				mTextMin.setText(mFreqMin + " MHz");
				mTextInfo.setText(mFreqMin + " MHz");
			} else if (seek == mSeekBarPri) {
				mTextPri.setText("" + progress);
				mTextInfo.setText("" + progress);
			} else if (seek == mSeekBarBatt) {
				mTextBatt.setText("" + progress + "%");
				mTextInfo.setText("" + progress + "%");
			} else if (seek == mSeekBarTemp) {
				// Temperature progress is in tenths of a degree. 400 gives C = 40 and F = 40 * 1.8
				// + 32 = 104. Integer division drops the tenths, so 405 also shows 40.
				int C = progress / 10;
				int F = (int) (C * 1.8 + 32);
				String Cel = new String(C + mContext.getString(R.string.C)
						+ " / " + (short) F
						+ mContext.getString(R.string.F));
				mTextTemp.setText(Cel);
				mTextInfo.setText(Cel);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			mTextInfo.setVisibility(View.VISIBLE);
			mTextInfo.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.appear));
		}

		// Hides the info label, then keeps max at or above min. If a drag leaves max below min,
		// the max bar jumps to the min bar's position, and the same happens the other way for min.
		// That setProgress call fires onProgressChanged, which takes the frequency again from the
		// new position.
		public void onStopTrackingTouch(SeekBar seekBar) {
			mTextInfo.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.disappear));
			mTextInfo.setVisibility(View.GONE);
			if (seekBar == mSeekBarMax) {
				if (mFreqMax < mFreqMin) {
					mSeekBarMax.setProgress(mSeekBarMin.getProgress());
				}
			} else if (seekBar == mSeekBarMin) {
				if (mFreqMin > mFreqMax) {
					mSeekBarMin.setProgress(mSeekBarMax.getProgress());
				}
			}
		}
	};

	/**
	 * Inflates the editor and binds its widgets to the fields. It wires the listeners and sizes
	 * the frequency bars to mSteps. It then fills the values from defaults when editID is 999, or
	 * from the stored row otherwise. The listeners are attached before filling, so selecting a
	 * condition on the spinner toggles the option panels.
	 */
	public View getProfileView() {
		View view = View.inflate(mContext, R.layout.ad_preset, null);

		mTextMax = (TextView) view.findViewById(R.id.Pro_MaxT);
		mTextMin = (TextView) view.findViewById(R.id.Pro_MinT);
		mTextBatt = (TextView) view.findViewById(R.id.Pro_BattT);
		mTextTemp = (TextView) view.findViewById(R.id.Pro_TempT);
		mTextPri = (TextView) view.findViewById(R.id.Pro_PriT);
		mTextInfo = (TextView) view.findViewById(R.id.Pro_Info);

		mSeekBarMax = (SeekBar) view.findViewById(R.id.Pro_Max);
		mSeekBarMin = (SeekBar) view.findViewById(R.id.Pro_Min);
		mSeekBarBatt = (SeekBar) view.findViewById(R.id.Pro_Batt);
		mSeekBarTemp = (SeekBar) view.findViewById(R.id.Pro_Temp);

		mSpinnerCon = (Spinner) view.findViewById(R.id.Pro_Con);
		mSpinnerGov = (Spinner) view.findViewById(R.id.Pro_Gov);

		mSeekBarPri = (SeekBar) view.findViewById(R.id.Pro_Pri);
		mCheckboxNoti = (CheckBox) view.findViewById(R.id.Pro_Noti_Enable);

		mTextTimeB = (Button) view.findViewById(R.id.Start_Time);
		mTextTimeE = (Button) view.findViewById(R.id.End_Time);

		mViewBatt = (RelativeLayout) view.findViewById(R.id.Pro_BattL);
		mViewTemp = (RelativeLayout) view.findViewById(R.id.Pro_TempL);
		mViewNoti = (LinearLayout) view.findViewById(R.id.Pro_Noti);
		mViewTime = (View) view.findViewById(R.id.Pro_TimeL);

		mSpinnerCon.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
					setProfileCondition(position);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		mSpinnerGov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
				}

				public void onNothingSelected(AdapterView<?> parent) {}
			});
		mTextTimeB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showStartTimeDialog();
				}
			});
		mTextTimeE.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showEndTimeDialog();
				}
			});
		mSeekBarMax.setOnSeekBarChangeListener(mSeekBarListener);
		mSeekBarMin.setOnSeekBarChangeListener(mSeekBarListener);
		mSeekBarBatt.setOnSeekBarChangeListener(mSeekBarListener);
		mSeekBarTemp.setOnSeekBarChangeListener(mSeekBarListener);
		mSeekBarPri.setOnSeekBarChangeListener(mSeekBarListener);

		mSeekBarMax.setMax(mSteps.length - 1);
		mSeekBarMin.setMax(mSteps.length - 1);

		// A new profile starts with condition IDFULL, priority 50, the 9999 frequency markers, the
		// "ondemand" governor and no notification.
		if (editID == 999)
			editProfile(IDFULL, 50, 0, 0, 0, 0, 9999, 9999, "ondemand", 50, false);
		else {
			// Reads the stored row by column position and by name. Frequencies are divided by 1000
			// into MHz so they can be matched against mSteps.
			Cursor cursor = mProfilesDatabase.fetchProfile(editID);
			editProfile(
					cursor.getShort(3),
					cursor.getInt(cursor.getColumnIndex("param1")),
					cursor.getInt(cursor.getColumnIndex("param2")),
					cursor.getInt(cursor.getColumnIndex("param3")),
					cursor.getInt(cursor.getColumnIndex("param4")),
					cursor.getInt(cursor.getColumnIndex("param5")),
					cursor.getInt(cursor.getColumnIndex("max")) / 1000,
					cursor.getInt(cursor.getColumnIndex("min")) / 1000,
					cursor.getString(6),
					cursor.getShort(1),
					cursor.getShort(8) == 0 ? false : true);
			cursor.close();
		}

		return view;
	}

	/**
	 * Shows only the options panel for the chosen condition: the battery threshold, the
	 * temperature with its notification box, or the time buttons. Any other condition shows none
	 * of them.
	 */
	private void setProfileCondition(int position) {
		switch (position) {
		case IDBATTERY:
			mViewBatt.setVisibility(View.VISIBLE);
			mViewTemp.setVisibility(View.GONE);
			mViewNoti.setVisibility(View.GONE);
			mViewTime.setVisibility(View.GONE);
			break;
		case IDTEMP:
			mViewBatt.setVisibility(View.GONE);
			mViewTemp.setVisibility(View.VISIBLE);
			mViewNoti.setVisibility(View.VISIBLE);
			mViewTime.setVisibility(View.GONE);
			break;
		case IDTIME:
			mViewBatt.setVisibility(View.GONE);
			mViewTemp.setVisibility(View.GONE);
			mViewNoti.setVisibility(View.GONE);
			mViewTime.setVisibility(View.VISIBLE);
			break;
		default:
			mViewBatt.setVisibility(View.GONE);
			mViewTemp.setVisibility(View.GONE);
			mViewNoti.setVisibility(View.GONE);
			mViewTime.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Loads a profile's values into the editor widgets. A max or min of 9999 means no stored
	 * frequency. In that case max goes to the last step and min to index 0, labelled with the
	 * limits read at load.
	 */
	private void editProfile(int condition, int param1, int param2, int param3, int param4, int param5, int max, int min,
			String gov, int pri, Boolean noti) {
		// Records whether the profile opened for editing was time-based, so updateProfile can
		// tell that its alarms need cancelling.
		mWasProfileTime = condition == IDTIME;
		if (max == 9999) {
			mSeekBarMax.setProgress(mSteps.length - 1);
			mTextMax.setText(mIsMax + " MHz");
		} else {
			mSeekBarMax.setProgress(getSeekBarCpuPosition(max));
			mTextMax.setText(max + " MHz");
		}
		if (min == 9999) {
			mSeekBarMin.setProgress(0);
			mTextMin.setText(mIsMin + " MHz");
		} else {
			mSeekBarMin.setProgress(getSeekBarCpuPosition(min));
			mTextMin.setText(min + " MHz");
		}

		// The governor spinner lists every available governor. A stored governor that is not among
		// them leaves the spinner on its default selection.
		final ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, mScalingGovernors);
		mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCon.setSelection(condition);
		mSpinnerGov.setAdapter(mSpinnerAdapter);
		for (int i = 0; i < mScalingGovernors.length; i++)
			if (gov.equals(mScalingGovernors[i])) {
				mSpinnerGov.setSelection(i);
				break;
			}

		mTextBatt.setText("50%");
		mTextTemp.setText("40"
				+ mContext.getString(R.string.C) + " / 104"
				+ mContext.getString(R.string.F));

		mSeekBarPri.setProgress(pri);
		// For a new profile, the battery and temperature options start at 50% and 40 degrees, and
		// both times reset to 0:00.
		if (editID == 999) {
			mSeekBarBatt.setProgress(50);
			mTextBatt.setText("50%");
			mSeekBarTemp.setProgress(400);
			mTextTemp.setText("40" + mContext.getString(R.string.C) + " / 104" + mContext.getString(R.string.F));
			mStartTime[0] = 0;
			mStartTime[1] = 0;
			mEndTime[0] = 0;
			mEndTime[1] = 0;
			mTextTimeB.setText("12:00am");
			mTextTimeE.setText("12:00am");
		}
		// Both bars are reset before the condition block below, which then overrides the one the
		// condition uses.
		mSeekBarBatt.setProgress(50);
		mSeekBarTemp.setProgress(400);
		if (condition == IDBATTERY) {
			mSeekBarBatt.setProgress(param1);
			mTextBatt.setText(param1 + "%");
			mViewBatt.setVisibility(View.VISIBLE);
		} else if (condition == IDTEMP) {
			mSeekBarTemp.setProgress(param1);
			int C = param1 / 10;
			int F = (int) (C * 1.8 + 32);
			String Cel = new String(C + mContext.getString(R.string.C) + " / "
					+ (short) F + mContext.getString(R.string.F));
			mTextTemp.setText(Cel);
			mCheckboxNoti.setChecked(noti);
			mViewTemp.setVisibility(View.VISIBLE);
			mViewNoti.setVisibility(View.VISIBLE);
		} else if (condition == IDTIME) {
			mTextTimeB.setText(new String(ProfileHelper.stringTime(param1, param2)));
			mTextTimeE.setText(new String(ProfileHelper.stringTime(param3, param4)));
			mViewTime.setVisibility(View.VISIBLE);
			mStartTime[0] = param1;
			mStartTime[1] = param2;
			mEndTime[0] = param3;
			mEndTime[1] = param4;
		}
		if (condition != IDTIME) {
			mTextTimeB.setText("12:00am");
			mTextTimeE.setText("12:00am");
		}
		mTextPri.setText("" + pri);
	}

	/**
	 * Inserts a new enabled profile from the editor's state. The caller opens and closes the
	 * database around it. Frequencies go back to MHz times 1000, so step 1200 saves as 1200000.
	 * param1 stays 50 and the others stay 0 unless the chosen condition sets them.
	 */
	public void createProfile() {
		int condition = mSpinnerCon.getSelectedItemPosition();

		int param1 = 50;
		int param2 = 0, param3 = 0, param4 = 0, param5 = 0;

		mTextTimeB.setText("12:00am");
		mTextTimeE.setText("12:00am");

		if (condition == IDBATTERY)
			param1 = mSeekBarBatt.getProgress();
		else if (condition == IDTEMP) {
			param1 = mSeekBarTemp.getProgress();
			param2 = mCheckboxNoti.isChecked() ? 1 : 0;
		} else if (condition == IDTIME) {
			param1 = mStartTime[0];
			param2 = mStartTime[1];
			param3 = mEndTime[0];
			param4 = mEndTime[1];
		}
		mProfilesDatabase.createProfile(
				mSeekBarPri.getProgress(),
				1,
				condition,
				mSteps[mSeekBarMax.getProgress()] * 1000,
				mSteps[mSeekBarMin.getProgress()] * 1000,
				mScalingGovernors[mSpinnerGov.getSelectedItemPosition()],
				param1,
				param2,
				param3,
				param4,
				param5);
	}

	/**
	 * Writes the editor's state over row editID and keeps the row's current enabled flag. The
	 * caller opens and closes the database around it. If the profile was a time profile and no
	 * longer is, its alarms with request codes editID and editID + 100 are cancelled first,
	 * because setProfileView re-arms alarms only for time rows.
	 */
	public void updateProfile() {
		int condition = mSpinnerCon.getSelectedItemPosition();
		if (mWasProfileTime && condition != IDTIME) {
			Intent i = new Intent(mContext, TimeReceiver.class);
			i.setAction("com.valdaza.apps.intent.action.TIME");
			AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi1 = PendingIntent.getBroadcast(mContext, editID, i, PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent pi2 = PendingIntent.getBroadcast(mContext, (editID + 100), i, PendingIntent.FLAG_UPDATE_CURRENT);

			am.cancel(pi1);
			am.cancel(pi2);
		}
		// Cleared so a later save does not cancel the alarms again.
		mWasProfileTime = false;
		int param1 = 50;
		int param2 = 0, param3 = 0, param4 = 0, param5 = 0;
		if (condition == IDBATTERY)
			param1 = mSeekBarBatt.getProgress();
		else if (condition == IDTEMP) {
			param1 = mSeekBarTemp.getProgress();
			param2 = mCheckboxNoti.isChecked() ? 1 : 0;
		} else if (condition == IDTIME) {
			param1 = mStartTime[0] != -1 ? mStartTime[0] : 50;
			param2 = mStartTime[0] != -1 ? mStartTime[1] : 0;
			param3 = mEndTime[0] != -1 ? mEndTime[0] : 0;
			param4 = mEndTime[0] != -1 ? mEndTime[1] : 0;
		}
		// Reads enabled again from the row, so saving edits does not change whether the profile is
		// switched on.
		Cursor current = mProfilesDatabase.fetchProfile(editID);
		int enabled = current.getInt(current.getColumnIndex("enabled"));
		current.close();
		mProfilesDatabase.updateProfile(
				editID,
				mSeekBarPri.getProgress(),
				enabled,
				condition,
				mSteps[mSeekBarMax.getProgress()] * 1000,
				mSteps[mSeekBarMin.getProgress()] * 1000,
				mScalingGovernors[mSpinnerGov.getSelectedItemPosition()],
				param1, param2, param3, param4, param5);
	}

	/**
	 * Shows the editor dialog for editID, titled as new or edit depending on whether editID is
	 * 999. Its dismiss listener resets editID to 999.
	 */
	private void showAddProfileDialog() {
		DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				editID = 999;
			}
		};
		// Creates or updates inside one open/close of the database, then reloads the list. When
		// profiles are enabled, it also asks the service to process the profiles again so the
		// change takes effect.
		DialogInterface.OnClickListener onSave = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mProfilesDatabase.open(true);
				if (editID == 999)
					createProfile();
				else
					updateProfile();
				mProfilesDatabase.close();
				fillData();
				Toast.makeText(mContext, R.string.tst_profile_saved, Toast.LENGTH_LONG)
						.show();
				if (preferences.getBoolean("profiles_enabled", false)) {
					Intent i = new Intent(mContext, CpuProfilesService.class);
					i.setAction("com.valdaza.apps.service.intent.PROCESS_CPU_PROFILES");
					mContext.startService(i);
				}
			}
		};
		new EasyDialog.Builder(mContext)
				.setOnDismissListener(onDismiss)
				.setView(getProfileView())
				.setTitle(editID == 999 ? R.string.dt_new_profile : R.string.dt_edit_profile)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.db_save, onSave)
				.show();
	}

	/**
	 * Menu for a long-pressed row. Edit opens the editor on editID. Delete cancels the row's two
	 * alarms, removes the row and reloads the list.
	 */
	private void showLongClickDialog() {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					showAddProfileDialog();
				} else if (which == 1) {
					Intent i = new Intent(mContext, TimeReceiver.class);
					i.setAction("com.valdaza.apps.intent.action.TIME");
					AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
					am.cancel(PendingIntent.getBroadcast(mContext, editID, i, PendingIntent.FLAG_UPDATE_CURRENT));
					am.cancel(PendingIntent.getBroadcast(mContext, editID + 100, i, PendingIntent.FLAG_UPDATE_CURRENT));
					mProfilesDatabase.open(true);
					mProfilesDatabase.deleteProfile(editID);
					mProfilesDatabase.close();
					fillData();
				}
				dialog.dismiss();
				// After Delete, editID goes back to the new-profile value. After Edit, the edit
				// dialog still saves to editID and resets it when dismissed.
				if (which != 0) editID = 999;
			}
		};
		DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		String[] menu = new String[] {
			mContext.getString(R.string.db_edit),
			mContext.getString(R.string.db_delete),
		};
		new EasyDialog.Builder(mContext)
			.setCancelable(true)
			.setTitle(mLongTitle)
			.setMessage(R.string.dm_edit_profile)
			.setItems(menu, onClick)
			.setPositiveButton(R.string.db_cancel, onCancel)
			.show();
	}

	/**
	 * Only when the last load found rows, copies the database file to external storage under a
	 * time-stamped name. It then starts an ACTION_SEND activity with that copy as a file URI of
	 * SQLite type.
	 */
	private void sendProfiles() {
		if (mHasRows) {
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH counts from 0. The hour uses the 12-hour field and is joined to the
			// minute without padding, so 3:05 gives "35".
			String fileName = new String(
					"profile_"
					+ cal.get(Calendar.MONTH)
					+ "-" + cal.get(Calendar.DAY_OF_MONTH)
					+ "-" + cal.get(Calendar.YEAR)
					+ "_" + cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE)
					+ ".dx2db");
			File file = mContext.getDatabasePath("profiles.dx2db");
			File backup = new File(Root.getSdcardPath(), fileName);
			CpuUtil.copyFile(file, backup);

			Intent send = new Intent(Intent.ACTION_SEND);
			send.putExtra(
					Intent.EXTRA_TEXT,
					mContext.getString(R.string.send_profile_db_message)
							+ "\n" + fileName);
			send.putExtra(
					Intent.EXTRA_SUBJECT,
					mContext.getString(R.string.menu_export_profiles));
			send.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + backup.getPath()));
			send.setType("application/x-sqlite3");
			mContext.startActivity(send);
		} else {
			Toast.makeText(mContext, R.string.tst_no_data, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Makes the same copy as sendProfiles, but with a different name pattern, and reports it with
	 * a toast. With no rows it shows the no-data toast instead.
	 */
	private void exportDatabase() {
		if (mHasRows) {
			Calendar cal = Calendar.getInstance();
			String fileName = new String("profile_Dx2_" + cal.get(Calendar.DAY_OF_MONTH)
					+ "_" + cal.get(Calendar.HOUR) + cal.get(Calendar.MINUTE) + ".dx2db");
			File file = mContext.getDatabasePath("profiles.dx2db");
			File backup = new File(Root.getSdcardPath(), fileName);
			CpuUtil.copyFile(file, backup);
			Toast.makeText(mContext, R.string.tst_export_do_db, Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(mContext, R.string.tst_no_data, Toast.LENGTH_LONG)
					.show();
		}
	}

	// Wraps a path in single quotes so it is passed to the shell as one literal argument
	private static String shellQuote(File file) {
		// Each embedded quote becomes '\'' (close the quote, add an escaped quote, reopen), so a'b
		// becomes 'a'\''b'.
		return "'" + file.getPath().replace("'", "'\\''") + "'";
	}

	/**
	 * Lists the exported files. When one is picked, it overwrites the app's database file with
	 * that file through a root shell, sets the file's mode and reloads the list. A null list means
	 * the storage folder could not be read.
	 */
	private void importDatabase() {
		final String[] items = getExports();

		if (items == null) {
			Toast.makeText(mContext, "No exports found", Toast.LENGTH_SHORT).show();
			return;
		}
		
		DialogInterface.OnClickListener itemClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				File in = new File(Root.getSdcardPath(), items[which]);
				File out = mContext.getDatabasePath("profiles.dx2db");
				// A root cat with redirection writes the chosen file over the database path. On
				// failure it shows a toast and leaves the list as it was.
				if (!Root.executeAsRoot(new String[] { "cat " + shellQuote(in) + " > " + shellQuote(out) }).success()) {
					Toast.makeText(mContext, "Failed imported the database", Toast.LENGTH_LONG).show();
				} else {
					// 0660 keeps the copied file readable and writable by its owner and group only.
					// The list is then reloaded from it.
					Root.executeAsRoot(new String[] { "chmod 0660 " + shellQuote(out) });
					fillData();
					Toast.makeText(mContext, R.string.tst_import_do_db, Toast.LENGTH_LONG).show();
				}
			}
		};
		
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		new EasyDialog.Builder(mContext)
			.setCancelable(true)
			.setIcon(R.drawable.fb_file)
			.setTitle(R.string.dt_import_db)
			.setMessage(R.string.dm_import_db)
			.setItems(items, itemClick)
			.setPositiveButton(R.string.db_cancel, cancel)
			.show();
	}
	
	/**
	 * Returns the names of files in the external storage root that end in "dx2db", sorted by name.
	 * Directories are skipped. It returns null when the folder cannot be listed, and an empty
	 * array when nothing matches.
	 */
	public static String[] getExports() {
		File storage = new File(Root.getSdcardPath());
		File[] files = storage.listFiles();
		List<String> fxfiles = new LinkedList<String>();
		
		if (files == null) {
			return null;
		}
		
		for (File f : files) {
			if (f.isFile()) {
				String name = f.getName();
				if ((!name.endsWith("dx2db"))) {
					continue;
				}
				fxfiles.add(name);
			}
		}
		
		Collections.sort(fxfiles);
		
		return fxfiles.toArray(new String[0]);
	}

}
