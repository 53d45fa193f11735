/*
 * Shows the task manager preference screen and replaces the default handling of the two
 * click-action preferences with a single-choice dialog. setTaskItemClickAction builds the choices
 * from TaskPrefs.CLICK_ACTIONS paired by index with CLICK_ACTION_STRING_IDS and checks the stored
 * action. It stores the tapped choice only when Save is pressed. While the activity is alive it
 * also listens for shared preference changes and copies the show-system-processes setting to a
 * second key.
 */
package com.valdaza.apps.task.manager.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.util.TaskPrefs;

import java.util.ArrayList;
import java.util.List;

public class TaskManagerPrefs extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences mSharedPrefs;
	private TaskPrefs mTaskPrefs;
	private Preference mPrefActionClick;
	private Preference mPrefActionLongClick;
	/**
	 * Holds the choice tapped in the open dialog. It is reset to null each time a dialog is built,
	 * so Save without a tap stores nothing.
	 */
	private String mSelectedAction;

	private void setTaskItemClickAction(boolean longClick) {
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		// Normal and long clicks use separate keys and defaults. For example, a long click with
		// nothing stored shows app_details_page as checked.
		final String prefs = longClick ? "task_item_long_click_action" : "task_item_click_action";
		final int title = longClick ? R.string.pt_task_item_long_click_action
				: R.string.pt_task_item_click_action;
		final String def = longClick ? "app_details_page" : "app_actions_dialog";
		String currentAction = mTaskPrefs.getString(prefs, def);

		mSelectedAction = null;
		// Labels come from CLICK_ACTION_STRING_IDS at the same index, so that array must follow
		// the same order and hold at least as many ids as there are actions.
		for (int i = 0; i < TaskPrefs.CLICK_ACTIONS.length; i++) {
			boolean checked = TaskPrefs.CLICK_ACTIONS[i].equals(currentAction);
			EasyDialog.ListItem item = new EasyDialog.ListItem();
			item.label = getString(TaskPrefs.CLICK_ACTION_STRING_IDS[i]);
			item.checked = checked;
			items.add(item);
		}

		new EasyDialog.Builder(this)
		.setCancelable(true)
		.setTitle(title)
		.setSingleChoiceItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the list position, and it matches the CLICK_ACTIONS index because items
				// were added in array order.
				mSelectedAction = TaskPrefs.CLICK_ACTIONS[which];
			}
		})
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no tap, Save returns before storing anything or calling dismiss.
				if (mSelectedAction == null) {
					return;
				}
				mTaskPrefs.setString(prefs, mSelectedAction);
				dialog.dismiss();
			}
		})
		.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.task_manager_prefs);
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// TaskPrefs wraps the same default store that the change listener below watches.
		mTaskPrefs = new TaskPrefs(mSharedPrefs);

		PreferenceScreen prefScreen = getPreferenceScreen();
		mPrefActionClick = prefScreen.findPreference("task_item_click_action");
		mPrefActionLongClick = prefScreen.findPreference("task_item_long_click_action");

		// Registered here and unregistered in onDestroy, so changes are only mirrored while this
		// screen exists.
		mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// Both keys must be present in task_manager_prefs, because the found preferences are used
		// without a null check.
		mPrefActionClick.setOnPreferenceClickListener(this);
		mPrefActionLongClick.setOnPreferenceClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The clicked preference is matched by identity against the two found in onCreate.
		// Returning false leaves other preferences to default handling.
		if (preference == mPrefActionClick) {
			setTaskItemClickAction(false);
			return true;
		} else if (preference == mPrefActionLongClick) {
			setTaskItemClickAction(true);
			return true;
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Copies the setting, which defaults to true, into the main_task_list__ key. That write
		// raises another change callback, but its key does not match this test, so the copy does
		// not loop.
		if (key.equals("show_system_processes_in_task_manager")) {
			boolean showSystem = mTaskPrefs.getBoolean(key, true);
			mTaskPrefs.setBoolean("main_task_list__show_system_processes", showSystem);
		}
	}

}
