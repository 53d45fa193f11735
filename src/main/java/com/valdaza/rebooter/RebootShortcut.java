/*
 * Serves as the activity behind a launcher shortcut. onCreate picks one of two roles from the
 * incoming intent's action. For ACTION_CREATE_SHORTCUT it shows a dialog where the user picks a
 * reboot command and a name, then broadcasts an install request whose target intent points back at
 * this activity with EXECUTE_SHORTCUT and the chosen label as an extra. When that shortcut is
 * tapped, onCreate passes the label to handleShortcut, which matches it against the same string
 * resources and calls Rebooter or opens the option chooser. The label is stored as display text,
 * so a stored label must equal a current resource string to do anything.
 */
package com.valdaza.rebooter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.jrummyapps.rebooter.R;

public class RebootShortcut extends Activity {

	private static final String TAG = "RebootShortcut";
	/**
	 * Broadcast action that launchers listen for to add a home-screen shortcut; createShortcut
	 * sends it.
	 */
	public static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	/**
	 * Action set on the shortcut's own intent, so onCreate can tell a shortcut tap apart from a
	 * creation request.
	 */
	public static final String EXECUTE_SHORTCUT = "com.valdaza.rebooter.EXECUTE_SHORTCUT";
	/**
	 * Extra key carrying the chosen option's label text, not an enum value.
	 */
	public static final String EXTRA_REBOOT_OPTION = "reboot_option";

	/**
	 * Kept in a field so onDestroy can dismiss the dialog if it is still showing.
	 */
	private Dialog mShortcutDialog;

	/**
	 * Builds the shortcut's target intent, wraps it with name and icon in an install intent, and
	 * broadcasts it. Returns true once the broadcast is sent, or false if any step throws, after
	 * logging. The caller at the positive button ignores the result.
	 */
	private boolean createShortcut(String rebootOption, String name) {
		try {
			Intent.ShortcutIconResource mIcon = Intent.ShortcutIconResource.fromContext(this,
					R.drawable.ic_launcher_rebooter);
			// Explicit intent back to this activity, so a tap on the shortcut re-enters onCreate
			// via the EXECUTE_SHORTCUT branch.
			Intent mRebootShortcut = new Intent(this, RebootShortcut.class);
			mRebootShortcut.setAction(EXECUTE_SHORTCUT);
			mRebootShortcut.putExtra(EXTRA_REBOOT_OPTION, rebootOption);
			Intent mAddIntent = new Intent();
			mAddIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mRebootShortcut);
			mAddIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			mAddIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, mIcon);
			mAddIntent.setAction(INSTALL_SHORTCUT);
			sendBroadcast(mAddIntent);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed creating reboot shortcut", e);
			return false;
		}
	}

	/**
	 * Compares the label against each resource string in turn. A match on title_rebooter opens the
	 * chooser, and the other matches call Rebooter.reboot with the matching option. A label that
	 * matches none just finishes.
	 */
	private void handleShortcut(String rebootOption) {
		if (rebootOption.equals(getString(R.string.title_rebooter))) {
			showRebootOptions();
			// The early return skips finish(), so the activity stays alive while the chooser is
			// up; the chooser's callbacks finish it instead.
			return;
		} else if (rebootOption.equals(getString(R.string.db_reboot)))
			Rebooter.reboot(Rebooter.RebootOption.Reboot);
		else if (rebootOption.equals(getString(R.string.db_fast_reboot)))
			Rebooter.reboot(Rebooter.RebootOption.Hot_Reboot);
		else if (rebootOption.equals(getString(R.string.db_reboot_recovery)))
			Rebooter.reboot(Rebooter.RebootOption.Special_Reboot_Recovery);
		else if (rebootOption.equals(getString(R.string.db_reboot_bootloader)))
			Rebooter.reboot(Rebooter.RebootOption.Reboot_Bootloader);
		else if (rebootOption.equals(getString(R.string.db_power_off)))
			Rebooter.reboot(Rebooter.RebootOption.Shutdown);
		else if (rebootOption.equals(getString(R.string.db_restart_systemui)))
			Rebooter.reboot(Rebooter.RebootOption.Restart_Statusbar);
		finish();
	}

	/**
	 * Both callbacks finish the activity, whether the reboot succeeded, failed or was cancelled.
	 */
	private void showRebootOptions() {
		RebootHelper helper = new RebootHelper(this);
		helper.setOnRebootOptionSelectedListener(new RebootHelper.OnRebootOptionSelectedListener() {
			@Override
			public void OnCancelled() {
				RebootShortcut.this.finish();
			}

			@Override
			public void OnOptionSelected(Rebooter.RebootOption option,
					boolean success) {
				RebootShortcut.this.finish();
			}
		});
		helper.showOptions();
	}

	private void showRebootShortcutDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_rebooter_shortcut, null);
		final Spinner spinCommands = (Spinner) layout
				.findViewById(R.id.spin_reboot_commands);
		final EditText etShortcutName = (EditText) layout
				.findViewById(R.id.et_shortcut_name);
		// Spinner positions index this array, and the positive button reads it back by position.
		// These are the same strings handleShortcut compares against, so the two lists must stay
		// in step.
		final String[] rebootOptions = new String[] {
				getString(R.string.title_rebooter),
				getString(R.string.db_reboot),
				getString(R.string.db_fast_reboot),
				getString(R.string.db_reboot_recovery),
				getString(R.string.db_reboot_bootloader),
				getString(R.string.db_power_off),
				getString(R.string.db_restart_systemui) };
		spinCommands.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, rebootOptions));
		spinCommands
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
							int position, long id) {
						// Each spinner selection overwrites the name field with that option's
						// label, replacing anything the user typed before.
						String defaultName = rebootOptions[position];
						etShortcutName.setText(defaultName);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		// Cancel, the negative button and the positive button all finish the activity, so no path
		// leaves an empty activity on screen.
		mShortcutDialog = new EasyDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher_rebooter)
		.setTitle(R.string.dt_reboot_shortcut)
		.setView(layout)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.setNegativeButton(R.string.db_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				})
		.setPositiveButton(R.string.db_create,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						int selectedCommand = spinCommands
								.getSelectedItemPosition();
						String rebootOption = rebootOptions[selectedCommand];
						String shortcutName = etShortcutName.getText()
								.toString();
						// The name is passed as typed, even if the field was cleared to an empty
						// string.
						createShortcut(rebootOption, shortcutName);
						dialog.dismiss();
						finish();
					}
				}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent incomingIntent = getIntent();
		String action = incomingIntent.getAction();
		// A launch with no action has no role to play, so the activity closes at once.
		if (action == null) {
			finish();
			return;
		}
		if (action.equals(Intent.ACTION_CREATE_SHORTCUT))
			showRebootShortcutDialog();
		else if (action.equals(EXECUTE_SHORTCUT)) {
			Bundle extras = incomingIntent.getExtras();
			// A shortcut intent without extras or without the option extra cannot be dispatched,
			// so it finishes instead of passing null to handleShortcut.
			if (extras == null) {
				finish();
				return;
			}
			String rebootOption = extras.getString(EXTRA_REBOOT_OPTION);
			if (rebootOption == null) {
				finish();
				return;
			}
			handleShortcut(rebootOption);
		} else
			finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a showing dialog from outliving its activity window.
		if (mShortcutDialog != null && mShortcutDialog.isShowing())
			mShortcutDialog.dismiss();
		super.onDestroy();
	}
}
