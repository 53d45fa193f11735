/*
 * Manages the lowmemorykiller minfree values. load() reads the kernel parameter file and shows its
 * values in megabytes. It then builds one row per preset from two parallel resource arrays and
 * binds the apply-at-boot checkbox. Tapping a preset writes it as root on a worker thread. Back on
 * the main thread, the value is saved for boot if that option is on, a toast is shown and the view
 * reloads. Toggling the checkbox stores the option and saves or clears the value that the boot
 * path uses, then updates the boot receiver.
 */
package com.valdaza.apps.task.manager.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.receivers.BootReceiver;
import com.valdaza.apps.task.manager.util.TaskPrefs;
import com.valdaza.apps.views.AndroidView;

import java.io.File;
import java.nio.file.Files;

/**
 * The minfree part of the task manager's side menu: the lowmemorykiller's current values, one row
 * per preset (a tap applies it as root) and the "apply at boot" box.
 */
public class Minfree extends AndroidView {

	public static final String MINFREE = "/sys/module/lowmemorykiller/parameters/minfree";
	public static final String KEY_SAVED_MINFREE = "saved_minfree_value";
	public static final String KEY_APPLY_AT_BOOT = "apply_minfree_atboot";

	private TaskPrefs mPrefs;

	public Minfree(Activity activity, View sidebar) {
		super(activity, (ViewGroup) sidebar);
		mPrefs = new TaskPrefs(activity);
	}

	public static Shell.CommandResult applyMinfreeValues(String values) {
		// Runs one root shell with a single echo into the parameter file and returns its result.
		return Shell.RootShell.execute("echo " + values + " > " + MINFREE);
	}

	/** "1536,2048" (pages of 4 KB) becomes "6, 8". */
	public static String toMegabytes(String values) {
		StringBuilder sb = new StringBuilder();
		for (String pages : values.trim().split(",")) {
			if (sb.length() > 0)
				sb.append(", ");
			// The page count times 4 KB, divided by 1024, with integer division: "2048,4096,25600"
			// gives "8, 16, 100", and 1000 pages gives 3. A value that is not a number throws
			// NumberFormatException.
			sb.append(Long.parseLong(pages.trim()) * 4 / 1024);
		}
		return sb.toString();
	}

	public static String readMinfreeValues() {
		try {
			// The trim drops the file's trailing newline; any read failure returns null, which
			// load() shows as "?".
			return new String(Files.readAllBytes(new File(MINFREE).toPath())).trim();
		} catch (Exception e) {
			return null;
		}
	}

	public Minfree load() {
		String current = readMinfreeValues();
		((TextView) findViewById(R.id.minfree_current)).setText(mContext.getString(R.string.minfree_current,
				current == null ? "?" : toMegabytes(current)));
		LinearLayout presets = (LinearLayout) findViewById(R.id.minfree_presets);
		presets.removeAllViews();
		String[] names = mContext.getResources().getStringArray(R.array.minfree_preset_names);
		final String[] values = mContext.getResources().getStringArray(R.array.minfree_preset_values);
		// Names and values are parallel arrays, index by index, and the loop runs over names, so
		// values needs at least as many entries.
		for (int i = 0; i < names.length; i++) {
			final String value = values[i];
			TextView row = new TextView(mContext);
			row.setText(names[i] + ": " + toMegabytes(value) + " MB");
			row.setPadding(16, 16, 16, 16);
			row.setBackgroundResource(R.drawable.list_item);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					apply(value);
				}
			});
			presets.addView(row);
		}
		CheckBox atBoot = (CheckBox) findViewById(R.id.minfree_apply_at_boot);
		// The listener is detached before setChecked, so restoring the stored state on each reload
		// does not save preferences again.
		atBoot.setOnCheckedChangeListener(null);
		atBoot.setChecked(mPrefs.getBoolean(KEY_APPLY_AT_BOOT, false));
		atBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setBoolean(KEY_APPLY_AT_BOOT, isChecked);
				// Turning the option on saves the value now in the kernel file; turning it off
				// stores null.
				saveBootValue(isChecked ? readMinfreeValues() : null);
			}
		});
		return this;
	}

	/** The boot service applies the saved value; it is saved only while "apply at boot" is on. */
	private void saveBootValue(String values) {
		// commit() writes synchronously, so the value is stored before the receiver state is
		// updated.
		mPrefs.getSharedPreferences().edit().putString(KEY_SAVED_MINFREE, values).commit();
		BootReceiver.setBootReceiverState(mContext);
	}

	private void apply(final String values) {
		new Thread() {

			@Override
			public void run() {
				// The root write runs off the main thread; the UI work is posted back through
				// sHandler.
				final boolean success = applyMinfreeValues(values).success();
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						// The boot value changes only after a successful write while apply-at-boot
						// is on.
						if (success && mPrefs.getBoolean(KEY_APPLY_AT_BOOT, false))
							saveBootValue(values);
						Toast.makeText(mContext, success ? mContext.getString(R.string.tst_minfree_applied,
								toMegabytes(values)) : mContext.getString(R.string.tst_minfree_failed),
								Toast.LENGTH_SHORT).show();
						// Reloading reads the file again, so the shown current value is what the
						// kernel now holds.
						load();
					}
				});
			}
		}.start();
	}

}
