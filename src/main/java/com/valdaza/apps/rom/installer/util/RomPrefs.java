/*
 * Wraps the app's preferences with keys and helpers for ROM installing: the device name used for
 * builds, the installed recovery, file picker extensions and the backup folder. getCurrentRecovery
 * and setCurrentRecovery store a recovery only when exactly one of ClockworkMod or TWRP is
 * detected. pickRecovery lets the user set the recovery by hand through a dialog. All three read
 * or write KEY_CURRENT_RECOVERY, so once a value is stored, later calls skip detection.
 */
package com.valdaza.apps.rom.installer.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.ui.Font;
import com.jrummyapps.rominstaller.R;

import java.util.ArrayList;
import java.util.List;

public class RomPrefs extends Prefs {

	/**
	 * Called from pickRecovery's OK button with the chosen key, such as TWRP or OTHER_RECOVERY.
	 */
	public static interface PickRecoveryListener {
		public void onPicked(String recovery);
	}

	public static final String KEY_CHECK_UPDATES = "check_updates";
	public static final String KEY_CHECK_AT_BOOT = "check_updates_at_boot";
	public static final String KEY_UPDATE_ALARM = "check_updates_alarm";
	public static final String KEY_LATEST_RECOVERY = "latest_recovery_info";
	public static final String KEY_ROM_DOWNLOAD_PATH = "rom_download_path";
	public static final String KEY_FILE_PICKER_EXTENSIONS = "file_picker_extensions";
	public static final String KEY_NUMBER_OF_RECOVERIES = "number_of_recoveries";
	public static final String KEY_CURRENT_RECOVERY = "current_recovery";
	public static final String KEY_PICKED_RECOVERY = "picked_recovery";
	/**
	 * These are the values stored under KEY_CURRENT_RECOVERY. Their order in pickRecovery's keys
	 * array maps them to list positions 0 to 3.
	 */
	public static final String TWRP = "twrp";
	public static final String CWR_OFFICIAL = "cwr";
	public static final String CWR_UNOFFICIAL = "cwr_unofficial";
	public static final String OTHER_RECOVERY = "other";
	public static final String KEY_ROM_BACKUP_FOLDER = "rom_backup_folder";
	public static final String KEY_ROM_LIST_SORT_TYPE = "rom_list_sort_type";
	public static final String RO_BUILD_PRODUCT = "ro.build.product";
	public static final String KEY_SHOW_SPONSORED_WEBSITES = "show_sponsored_websites";
	public static final String KEY_SHOW_NOTIFICATION_ADS = "show_notification_ads_for_rom_installer";
	public static final boolean DEFAULT_SHOW_NOTIFICATION_ADS = false;

	public static final String KEY_USERDEFINED_BUILD_DEVICE = "userdefined_build_device";
	public static final String KEY_USERDEFINED_BUILD_DEVICE_ENABLED = "userdefined_build_device_enabled";

	/**
	 * Used by pickRecovery for resources, assets and building the dialog.
	 */
	private Context mContext;

	public RomPrefs(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Resolves the device name from a value stored under RO_BUILD_PRODUCT. Without one, it uses
	 * the root getprop of ro.product.device, or Build.DEVICE when the shell fails or prints
	 * nothing. When the user-defined flag is on, the user-defined name replaces the resolved one,
	 * which is used only if no user-defined name is stored.
	 */
	public String getBuildDevice() {
		String device = getString(RO_BUILD_PRODUCT, null);
		if (device == null) {
			try {
				Shell.CommandResult result = Root.executeAsRoot(new String[] { "getprop ro.product.device" });
				if (result != null && result.stdout != null) {
					String prop = result.stdout.trim();
					if (prop != null && !prop.equals("")) {
						if (!prop.equals(device))
							device = prop;
						else setString(RO_BUILD_PRODUCT, device);
					}
				}
			} catch (Exception ignored) {}
			if (device == null) device = Build.DEVICE;
		}
		boolean enabled = getBoolean(KEY_USERDEFINED_BUILD_DEVICE_ENABLED, false);
		if (enabled)
			return getString(KEY_USERDEFINED_BUILD_DEVICE, device);
		else return device;
	}

	public String getClockworkmodRecoveryBackupDir() {
		return getString(KEY_ROM_BACKUP_FOLDER, "/sdcard/clockworkmod/backup/");
	}

	/**
	 * Returns the stored recovery if there is one; otherwise it detects it. If both or neither
	 * recovery is detected, the result is ambiguous, so it returns null and stores nothing. If
	 * exactly one is detected, it is stored and returned.
	 */
	public String getCurrentRecovery() {
		String current = getString(KEY_CURRENT_RECOVERY, null);
		if (current == null) {
			boolean hasCWRRecovery = RomUtils.hasClockWorkModRecovery();
			boolean hasTWRPRecovery = RomUtils.hasTeamWinRecovery();
			if ((hasTWRPRecovery && hasCWRRecovery)
					|| (!hasTWRPRecovery && !hasCWRRecovery)) {
				return null;
			} else if (hasCWRRecovery) {
				current = CWR_OFFICIAL;
				setString(KEY_CURRENT_RECOVERY, CWR_OFFICIAL);
			} else if (hasTWRPRecovery) {
				current = TWRP;
				setString(KEY_CURRENT_RECOVERY, TWRP);
			}
		}
		return current;
	}

	public String[] getFilePickerExtensions() {
		// Extensions are stored as a semicolon list. The default "zip" gives {"zip"} and "zip;img"
		// gives {"zip","img"}, while a stored empty string gives null rather than an empty array.
		String extensions = getString(KEY_FILE_PICKER_EXTENSIONS, "zip");
		if (TextUtils.isEmpty(extensions)) return null;
		return extensions.split(";");
	}

	public EasyDialog pickRecovery(final PickRecoveryListener listener, int theme) {
		Resources resources = mContext.getResources();

		// The four arrays are parallel: index i gives the key, title, description and icon of one
		// row. The OK handler depends on this order and on there being four rows.
		final String[] keys = new String[] { TWRP, CWR_OFFICIAL, CWR_UNOFFICIAL, OTHER_RECOVERY };
		String[] title = new String[] { "TWRP", "CWMR", "CWMR", "OTHER" };
		String[] desc = new String[] { resources.getString(R.string.team_win_recovery),
				resources.getString(R.string.clockworkmod_recovery),
				resources.getString(R.string.unofficial_version),
				resources.getString(R.string.unsupported_recovery) };
		Drawable[] icon = new Drawable[] { resources.getDrawable(R.drawable.teamwinrecoveryproject),
				resources.getDrawable(R.drawable.clockworkmod),
				resources.getDrawable(R.drawable.clockworkmod_red),
				resources.getDrawable(R.drawable.default_rom_icon) };

		final List<EasyDialog.ListItem> listItems = new ArrayList<EasyDialog.ListItem>();

		String currentRecovery = getCurrentRecovery();

		for (int i = 0; i < keys.length; i++) {
			EasyDialog.ListItem item = new EasyDialog.ListItem(icon[i], title[i], desc[i]);
			item.checked = false;
			// Pre-checks the row that matches the current recovery. When getCurrentRecovery
			// returns null, no row is checked.
			boolean equal = TextUtils.equals(currentRecovery, keys[i]);
			if (equal) item.checked = true;
			listItems.add(item);
		}

		final Typeface typeface = Font.getRobotoLight(mContext.getAssets());

		// A theme of -1 selects the ICS theme. Cancelling is turned off, so the dialog closes
		// through its buttons.
		EasyDialog dialog = new EasyDialog.Builder(mContext,
				theme == -1 ? EasyDialog.THEME_ICS : theme)
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.setTitle(R.string.select_your_recovery)
				.setSingleChoiceItems(listItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Scans the four rows for the checked one. If none is checked, position
						// stays 0 and TWRP is saved. KEY_PICKED_RECOVERY is set only for a
						// supported recovery, not OTHER at index 3, and the key is then stored and
						// passed to the listener.
						int position = 0;
						for (int i = 0; i < 4; i++) {
							if (listItems.get(i).checked) {
								position = i;
								break;
							}
						}
						if (position != 3) {
							setBoolean(KEY_PICKED_RECOVERY, true);
						}
						setString(KEY_CURRENT_RECOVERY, keys[position]);
						dialog.dismiss();

						if (listener != null) listener.onPicked(keys[position]);
					}
				}).setMainFont(typeface).create();

		dialog.getPositiveButton().setTextColor(resources.getColor(R.color.holo));
		dialog.getPositiveButton().setTypeface(typeface);

		dialog.show();
		return dialog;
	}

	/**
	 * Runs the same detection as getCurrentRecovery but stores the result without returning it. A
	 * value that is already stored is left unchanged.
	 */
	public void setCurrentRecovery() {
		String current = getString(KEY_CURRENT_RECOVERY, null);
		if (current == null) {
			boolean hasCWRRecovery = RomUtils.hasClockWorkModRecovery();
			boolean hasTWRPRecovery = RomUtils.hasTeamWinRecovery();
			if ((hasTWRPRecovery && hasCWRRecovery)
					|| (!hasTWRPRecovery && !hasCWRRecovery)) {
				return;
			} else if (hasCWRRecovery) {
				setString(KEY_CURRENT_RECOVERY, CWR_OFFICIAL);
			} else if (hasTWRPRecovery) {
				setString(KEY_CURRENT_RECOVERY, TWRP);
			}
		}
	}
}
