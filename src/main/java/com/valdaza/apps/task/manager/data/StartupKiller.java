/*
 * Shows the startup-kill package list kept in TaskPrefs inside a side-menu view, and edits it.
 * load() rebuilds the rows and rebinds the add button and the root check box from the stored
 * values. Every change to the list goes through update(), which refreshes the boot receiver state
 * and then calls load() again so the rows match the preferences. The add dialog offers installed
 * packages that are neither listed already nor this app.
 */
package com.valdaza.apps.task.manager.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.receivers.BootReceiver;
import com.valdaza.apps.task.manager.util.TaskPrefs;
import com.valdaza.apps.task.manager.util.TaskPrefs.BootKillerPrefs;
import com.valdaza.apps.views.AndroidView;

import java.util.ArrayList;
import java.util.List;

/**
 * The startup killer part of the task manager's side menu: the packages the boot service kills
 * (a tap removes one), "Add apps" to pick installed packages, and the "kill as root" box.
 */
public class StartupKiller extends AndroidView {

	private TaskPrefs mPrefs;

	public StartupKiller(Activity activity, View sidebar) {
		super(activity, (ViewGroup) sidebar);
		mPrefs = new TaskPrefs(activity);
	}

	public StartupKiller load() {
		LinearLayout list = (LinearLayout) findViewById(R.id.startup_killer_list);
		// Cleared first because load() runs again after each add or remove; without this the rows
		// would be appended a second time.
		list.removeAllViews();
		for (final String packageName : mPrefs.getStartupKillerPackageList()) {
			IgnoreList.addRow(list, packageName, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// packageName is the loop variable captured by this row's listener, so each
					// row removes its own package.
					mPrefs.removePackagesFromStartupKiller(packageName);
					Toast.makeText(mContext, mContext.getString(R.string.tst_removed, packageName), Toast.LENGTH_SHORT).show();
					update();
				}
			});
		}
		findViewById(R.id.startup_killer_add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
		CheckBox asRoot = (CheckBox) findViewById(R.id.startup_killer_as_root);
		// The old listener is detached first so that restoring the stored value does not write it
		// straight back to the preferences.
		asRoot.setOnCheckedChangeListener(null);
		asRoot.setChecked(mPrefs.getBoolean(BootKillerPrefs.KEY_KILL_AS_ROOT, false));
		asRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setBoolean(BootKillerPrefs.KEY_KILL_AS_ROOT, isChecked);
			}
		});
		return this;
	}

	private void update() {
		// Runs before reloading so the boot receiver follows the list that was just saved.
		BootReceiver.setBootReceiverState(mContext);
		load();
	}

	private void showAddDialog() {
		PackageManager pm = mContext.getPackageManager();
		List<String> listed = mPrefs.getStartupKillerPackageList();
		final List<String> packages = new ArrayList<String>();
		// Flag 0 asks for basic package info only; listed packages and this app are skipped, so
		// the dialog never offers a duplicate or the app itself.
		for (PackageInfo info : pm.getInstalledPackages(0)) {
			if (!listed.contains(info.packageName) && !info.packageName.equals(mContext.getPackageName()))
				packages.add(info.packageName);
		}
		// Parallel to packages by index: which in the click callback is the row's index, and the
		// add button reads the two lists side by side.
		final boolean[] checked = new boolean[packages.size()];
		new EasyDialog.Builder(mContext).setTitle(R.string.title_startup_killer)
				.setMultiChoiceItems(packages.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				}).setPositiveButton(R.string.startup_killer_add, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						List<String> selected = new ArrayList<String>();
						for (int i = 0; i < checked.length; i++)
							if (checked[i]) selected.add(packages.get(i));
						// With no row ticked an empty array is passed.
						mPrefs.addPackagesToStartupKiller(selected.toArray(new String[0]));
						update();
					}
				}).show();
	}

}
