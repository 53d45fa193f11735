/*
 * Provides the boot animation settings screen, which runs root file moves, deletions and property
 * changes on worker threads. A preference click opens a dialog or starts a worker thread, and
 * every worker reports back through mHandler, which hides the title bar spinner and shows found
 * locations on the UI thread. Enabling and disabling work as a pair: disabling renames the
 * bootanimation binary to a .bak path and enabling renames it back. The presence of the .bak file
 * therefore also decides which choice the manage dialog preselects.
 */
package com.valdaza.bootanimations.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Rebooter.RebootOption;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.bootanimations.actions.BootAnimationBackup;
import com.valdaza.bootanimations.actions.InstallLocationPicker;
import com.valdaza.bootanimations.util.BootLocationUtil;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.bootanimations.R;

import java.io.File;

public class BootAnimationPrefs extends SherlockPreferenceActivity implements OnPreferenceClickListener {
	
	/**
	 * Disabling moves the binary to BOOTANIMATION_BINARY_BAK and enabling moves it back, so these
	 * two paths must stay a matching pair.
	 */
	private static final String BOOTANIMATION_BINARY = "/system/bin/bootanimation";
	private static final String BOOTANIMATION_BINARY_BAK = "/system/bin/bootanimation.bak";

	private static final String KEY_DISABLE_BOOTANIMATION = "ba_disable_boot_animation";
	private static final String KEY_MANAGE_BACKUPS = "ba_manage_backups";
	private static final String KEY_INSTALL_LOCATION = "ba_set_install_location";
	private static final String KEY_FIND_LOCATIONS = "ba_find_locations";
	
	private static final String KEY_BOOTANIMATION = "ro.kernel.android.bootanim";
	private static final String KEY_DEBUG_NOBOOT = "debug.sf.nobootanimation";
	
	/**
	 * These are the message codes mHandler switches on; findLocations sends DISMISS_PROGRESS
	 * before SHOW_LOCATIONS.
	 */
	private static final int DISMISS_PROGRESS = 0;
	private static final int SHOW_LOCATIONS = 1;
	
	private Preference mDisableBootAnimation;
	private Preference mManageBackups;
	private Preference mSetInstallLocation;
	private Preference mFindLocations;
	
	/**
	 * Holds the option last checked in the manage dialog (0 enable, 1 disable, 2 remove) until OK
	 * reads it.
	 */
	private int mManageBootOption = 0;
	
	/**
	 * Runs its root work off the UI thread. The spinner stays visible until the DISMISS_PROGRESS
	 * message from the worker reaches mHandler.
	 */
	private void disableBootAnimation() {
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// The file move is skipped when the binary is already gone, but both properties
				// are still set on every run.
				if (new File(BOOTANIMATION_BINARY).exists()) {
					// System is remounted read-write only for the move and returned to read-only
					// right after.
					Remounter.mountSystemRw();
					RootCommands.mv(new File(BOOTANIMATION_BINARY),
							new File(BOOTANIMATION_BINARY_BAK));
					Remounter.mountSystemRo();
				}
				Shell.RootShell.execute("setprop " + KEY_BOOTANIMATION + " 0",
						"setprop " + KEY_DEBUG_NOBOOT + " 1");
				mHandler.sendEmptyMessage(DISMISS_PROGRESS);
			}
		}.start();
	}
	
	private void enableBootAnimation() {
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// If no .bak exists, nothing is moved back, and only the properties are reset.
				if (new File(BOOTANIMATION_BINARY_BAK).exists()) {
					Remounter.mountSystemRw();
					RootCommands.mv(new File(BOOTANIMATION_BINARY_BAK),
							new File(BOOTANIMATION_BINARY));
					Remounter.mountSystemRo();
				}
				Shell.RootShell.execute("setprop " + KEY_BOOTANIMATION + " 1",
						"setprop " + KEY_DEBUG_NOBOOT + " 0");
				mHandler.sendEmptyMessage(DISMISS_PROGRESS);
			}
		}.start();
	}
	
	private void findLocations() {
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread() {
			public void run() {
				Looper.prepare();
				try {
					// The worker pauses briefly before parsing. Exceptions from the sleep are
					// ignored, and the parse still runs.
					Thread.sleep(60);
				} catch (InterruptedException e) {
				}
				// This result may be null, and mHandler turns null into a "No locations found"
				// toast.
				String[] locations = BootLocationUtil.parseLocationsFromBinary();
				mHandler.sendEmptyMessage(DISMISS_PROGRESS);
				// The array travels in the message Bundle under "locations", the key mHandler
				// reads back.
				Message msg = mHandler.obtainMessage(SHOW_LOCATIONS);
				Bundle data = new Bundle();
				data.putStringArray("locations", locations);
				msg.setData(data);
				msg.setTarget(mHandler);
				msg.sendToTarget();
			}
		}.start();
	}
	
	private void manageBootAnimation() {
		String[] options = new String[] {
				getString(R.string.dt_enable_boot_animation),
				getString(R.string.dt_disable_boot_animation),
				getString(R.string.dt_remove_boot_animations)
		};
		// The preselected choice mirrors the current state: a .bak file means the animation was
		// disabled, so "disable" (1) is checked; otherwise "enable" (0).
		mManageBootOption = 0;
		if (new File(BOOTANIMATION_BINARY_BAK).exists()) {
			mManageBootOption = 1;
		}
		new EasyDialog.Builder(this)
		.setCanceledOnTouchOutside(false).setCancelable(true)
		.setTitle(R.string.dt_manage_boot_animation)
		.setSingleChoiceItems(options, mManageBootOption, new OnClickListener() {
			public void onClick(DialogInterface di, int item) {
				// Only records the choice; nothing runs until OK is pressed, and Cancel discards
				// it.
				mManageBootOption = item;
			}
		})
		.setNegativeButton(R.string.db_cancel, new OnClickListener() {
			public void onClick(DialogInterface di, int id) {
				di.dismiss();
			}
		})
		.setPositiveButton(R.string.db_ok, new OnClickListener() {
			public void onClick(DialogInterface di, int id) {
				di.dismiss();
				// These indices follow the order of the options array, so reordering those strings
				// changes which action runs.
				if (mManageBootOption == 0) {
					enableBootAnimation();
				} else if (mManageBootOption == 1) {
					disableBootAnimation();
				} else if (mManageBootOption == 2) {
					removeAllBootAnimations();
				}
			}
		}).show();
	}
	
	private void removeAllBootAnimations() {
		setSupportProgress(Window.PROGRESS_END);
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// The array is sized one larger than the known locations so that the configured
				// install location fits at the last index. For example, three known paths give a
				// length of four, with the user's location at index 3.
				String[] locations = new String[BootLocationUtil.BOOTANIMATION_LOCATIONS.length + 1];
				locations[BootLocationUtil.BOOTANIMATION_LOCATIONS.length] = 
						BootLocationUtil.getBootAnimationLocation(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
				for (int i = 0; i < BootLocationUtil.BOOTANIMATION_LOCATIONS.length; i++) {
					locations[i] = BootLocationUtil.BOOTANIMATION_LOCATIONS[i];
				}
				Remounter.mountSystemRw();
				// Each path is checked before removal, so a configured location equal to a known
				// one is removed once and skipped the second time.
				for (String location : locations) {
					if (new File(location).exists())
						RootCommands.rm(new File(location));
				}
				Remounter.mountSystemRo();
				mHandler.sendEmptyMessage(DISMISS_PROGRESS);
			}
		}.start();
	}
	
	/**
	 * Static and context-based, so it can be shown from any screen, not only this activity.
	 */
	public static void showRebootOptions(Context context) {
		final String[] options = new String[] {
				"Reboot",
				"Hot Reboot",
				"Reboot Recovery",
				"Reboot Bootloader",
				"Shutdown",
				"Restart System UI",
		};
		// This array runs parallel to options: the index the user taps picks the RebootOption at
		// the same position. Both arrays must keep the same length and order, and "Restart System
		// UI" maps to Restart_Statusbar.
		final RebootOption[] rebootOptions = new RebootOption[] {
				RebootOption.Reboot,
				RebootOption.Hot_Reboot,
				RebootOption.Reboot_Recovery,
				RebootOption.Reboot_Bootloader,
				RebootOption.Shutdown,
				RebootOption.Restart_Statusbar,
		};
		EasyDialog.Builder dialog = new EasyDialog.Builder(context, MainUtil.getDialogTheme())
		.setTitle("Reboot Options")
		.setItems(options, new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				new Rebooter(rebootOptions[which]).execute();
				di.dismiss();
			}
		})
		.setPositiveButton(R.string.db_cancel, new OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Created when the activity is constructed, so its messages are handled on the UI thread even
	 * when sent from workers.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS:
				setSupportProgressBarIndeterminateVisibility(false);
				break;
			case SHOW_LOCATIONS:
				String[] locations = msg.getData().getStringArray("locations");
				// A null array from the location parse ends here with a toast and no dialog.
				if (locations == null) {
					Toast.makeText(getApplicationContext(), "No locations found", Toast.LENGTH_LONG).show();
					return;
				}
				new EasyDialog.Builder(BootAnimationPrefs.this)
				.setCanceledOnTouchOutside(true).setCancelable(true)
				.setTitle("Locations")
				.setItems(locations, new OnClickListener() {
					public void onClick(DialogInterface di, int which) {
						di.dismiss();
					}
				}).show();
			}
		};
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The progress feature must be requested before super.onCreate and before any content is
    	// added. The spinner is then hidden straight away until a task starts.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addPreferencesFromResource(R.xml.boot_animation_prefs);
        PreferenceScreen ps = getPreferenceScreen();
        // Each key must exist in boot_animation_prefs, since findPreference returns null for a
        // missing key and the listener call below would then throw.
        mDisableBootAnimation = ps.findPreference(KEY_DISABLE_BOOTANIMATION);
        mManageBackups = ps.findPreference(KEY_MANAGE_BACKUPS);
        mSetInstallLocation = ps.findPreference(KEY_INSTALL_LOCATION);
        mFindLocations = ps.findPreference(KEY_FIND_LOCATIONS);
        mDisableBootAnimation.setOnPreferenceClickListener(this);
        mManageBackups.setOnPreferenceClickListener(this);
        mSetInstallLocation.setOnPreferenceClickListener(this);
        mFindLocations.setOnPreferenceClickListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item id 1 is the value onOptionsItemSelected maps to the reboot dialog.
    	MenuItem item = menu.add(0, 1, 0, getString(R.string.reboot));
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 0:
    	case android.R.id.home:
    		finish();
    		return true;
    	case 1:
    		showRebootOptions(this);
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean onPreferenceClick(Preference pref) {
		// The "disable" preference opens the full manage dialog, which also offers enable and
		// remove.
		if (pref == mDisableBootAnimation) {
			manageBootAnimation();
			return true;
		} else if (pref == mManageBackups) {
			new BootAnimationBackup(this).show();
			return true;
		} else if (pref == mSetInstallLocation) {
			new InstallLocationPicker(this).pick();
			return true;
		} else if (pref == mFindLocations) {
			findLocations();
			return true;
		}
		// Returning false for any other preference lets default click handling run.
		return false;
	}
}
