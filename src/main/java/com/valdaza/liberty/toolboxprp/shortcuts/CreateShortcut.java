/*
 * Lists this package's activities that declare the custom shortcut category and, when one is
 * picked, hands a launcher shortcut for it back to the caller. getTargetIntent decides which
 * activities appear as rows. onListItemClick turns the chosen row into a result intent carrying
 * three things: the row's launch intent, the row's label as the shortcut name, and an icon that
 * getDrawable picks from that label. The activity finishes as soon as a row is picked.
 */
package com.valdaza.liberty.toolboxprp.shortcuts;

import android.app.LauncherActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valdaza.liberty.toolboxprp.R;

public class CreateShortcut extends LauncherActivity {

	/**
	 * Maps a visible label to an icon by comparing it with each localized title string in turn.
	 * The first match wins, and a label matching none falls back to appicon. For example, a label
	 * equal to the terminal string yields ic_launcher_terminal. Several titles share one drawable;
	 * the ad blocker and DNS changer titles both give ic_launcher_ad_blocker.
	 */
	private int getDrawable(String appName) {
		int icon;
		if (appName.equals(getString(R.string.title_ad_blocker))) {
			icon = R.drawable.ic_launcher_ad_blocker;
		} else if (appName.equals(getString(R.string.title_dns_changer))) {
			icon = R.drawable.ic_launcher_ad_blocker;
		} else if (appName.equals(getString(R.string.title_app_manager))) {
			icon = R.drawable.ic_launcher_app_manager;
		} else if (appName.equals(getString(R.string.title_task_manager))) {
			icon = R.drawable.ic_launcher_task_manager;
		} else if (appName.equals(getString(R.string.title_battery_icon_changer))) {
			icon = R.drawable.battery_icon;
		} else if (appName.equals(getString(R.string.title_boot_animations))) {
			icon = R.drawable.ic_launcher_boot_animations;
		} else if (appName.equals(getString(R.string.title_build_properties))) {
			icon = R.drawable.ic_launcher_build_prop;
		} else if (appName.equals(getString(R.string.title_cpu_control))) {
			icon = R.drawable.ic_launcher_cpu_control;
		} else if (appName.equals(getString(R.string.title_databaseviewer))) {
			icon = R.drawable.fb_database;
		} else if (appName.equals(getString(R.string.title_font_installer))) {
			icon = R.drawable.ic_launcher_fontfix;
		} else if (appName.equals(getString(R.string.title_rom_manager))) {
			icon = R.drawable.ic_launcher_rom_installer;
		} else if (appName.equals(getString(R.string.title_rootbrowser))) {
			icon = R.drawable.ic_launcher_root_browser_classic;
		} else if (appName.equals(getString(R.string.title_scripter))) {
			icon = R.drawable.ic_launcher_scripter;
		} else if (appName.equals(getString(R.string.title_sdcard_booster))) {
			icon = R.drawable.fb_sdcard;
		} else if (appName.equals(getString(R.string.title_theme_chooser))) {
			icon = R.drawable.ic_launcher_theme_chooser_themes;
		} else if (appName.equals(getString(R.string.application_terminal))) {
			icon = R.drawable.ic_launcher_terminal;
		} else if (appName.equals(getString(R.string.title_activity_auto_start_manager))) {
			icon = R.drawable.ic_launcher_auto_start_manager;
		} else if (appName.equals(getString(R.string.dt_rebooter))) {
			icon = R.drawable.ic_launcher_rebooter;
		} else if(appName.equals(getString(R.string.title_theme_manager))) {
			icon = R.drawable.ic_launcher_icon_changer;
		} else if(appName.equals(getString(R.string.title_statusbar_icons))) {
			icon = R.drawable.ic_launcher_icon_changer;
		} else if(appName.equals(getString(R.string.title_rebooter))) {
			icon = R.drawable.ic_launcher_rebooter;
		} else {
			icon = R.drawable.appicon;
		}
		return icon;
	}

	@Override
	protected Intent getTargetIntent() {
		// Only activities whose filters include ACTION_MAIN plus the shortcut category are listed,
		// and setPackage limits the match to this app's own package.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory("com.valdaza.liberty.toolboxprp.SHORTCUT");
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainIntent.setPackage(getPackageName());
		return mainIntent;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		Intent intent = intentForPosition(pos);
		// setFlags replaces whatever flags the row's intent already carried, so the shortcut
		// launches with only RESET_TASK_IF_NEEDED and CLEAR_TOP.
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Intent shortcut = new Intent();
		// The same row label drives both the icon lookup and the shortcut name below, so a label
		// that matches no title still produces a shortcut, just with the default icon.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(CreateShortcut.this, getDrawable(itemForPosition(pos).label.toString())));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, itemForPosition(pos).label);
		// Returning RESULT_OK with these extras is what delivers the finished shortcut to whoever
		// started this activity.
		setResult(RESULT_OK, shortcut);
		finish();
	}
}
