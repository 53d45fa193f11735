/*
 * Fills the text views of the app details screen from a PackageInfo: package facts, requested
 * permissions, and optionally the backup state and the running process. loadBackupInfo calls load
 * first and then appends to the text that load set, so the order matters. startAppDetailsActivity
 * opens the screen with the AppInfo as an extra, and showErrorDialog ends the activity once the
 * user presses OK.
 */
package com.valdaza.apps.app.manager.info;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.valdaza.apps.app.manager.activities.AppInfoActivity;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.details.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * The details part of the app details screen: package facts, permissions and the running
 * process.
 */
public class AppDetails extends AndroidView {

	/**
	 * Public and not assigned in this class.
	 */
	public AppActionsSlider mAppActionsSlider;

	/**
	 * Kept by load so that getPackageInfo returns the package that is currently shown.
	 */
	private PackageInfo mPackageInfo;
	private TextView mDetails, mPermissions, mProcessInfo;

	public AppDetails(Activity activity) {
		super(activity);
		mDetails = (TextView) findViewById(R.id.details);
		mPermissions = (TextView) findViewById(R.id.permissions);
		mProcessInfo = (TextView) findViewById(R.id.process_info);
	}

	/**
	 * Passes the AppInfo as a Parcelable extra; AppInfoActivity reads it under EXTRA_APP_INFO.
	 */
	public static void startAppDetailsActivity(Context context, AppInfo app) {
		Intent intent = new Intent(context, AppInfoActivity.class);
		intent.putExtra(AppInfoActivity.EXTRA_APP_INFO, app);
		context.startActivity(intent);
	}

	public PackageInfo getPackageInfo() {
		return mPackageInfo;
	}

	public void load(PackageInfo pi) {
		mPackageInfo = pi;
		AppInfo app = new AppInfo(pi);
		DateFormat df = DateFormat.getDateTimeInstance();
		StringBuilder details = new StringBuilder()
				.append(getString(R.string.detail_package, pi.packageName)).append('\n')
				.append(getString(R.string.detail_version, pi.versionName, pi.versionCode)).append('\n')
				.append(getString(R.string.detail_apk, app.apkPath,
						Formatter.formatFileSize(mContext, app.getApkSize()))).append('\n')
				.append(getString(R.string.detail_data_dir, app.dataDir)).append('\n')
				.append(getString(app.isSystemApp() ? R.string.detail_system_app : R.string.detail_user_app));
		// A firstInstallTime of 0 means no install time is known, so both the installed line and
		// the updated line are left out.
		if (pi.firstInstallTime > 0) {
			details.append('\n').append(getString(R.string.detail_installed, df.format(new Date(pi.firstInstallTime))))
					.append('\n').append(getString(R.string.detail_updated, df.format(new Date(pi.lastUpdateTime))));
		}
		mDetails.setText(details);
		StringBuilder permissions = new StringBuilder(getString(R.string.detail_permissions));
		// requestedPermissions is null when the package requests none or was loaded without
		// permission info; then only the header line is shown.
		if (pi.requestedPermissions != null) {
			for (String permission : pi.requestedPermissions) {
				permissions.append('\n').append(permission);
			}
		}
		mPermissions.setText(permissions);
	}

	/**
	 * The details of a backup, and how it stands against the installed version.
	 */
	public void loadBackupInfo(PackageInfo pi) {
		load(pi);
		int state;
		// Any state other than the three listed, not installed among them, shows the "not
		// installed" label.
		switch (AppUtils.getBackupInstalledState(mContext, new AppInfo(pi))) {
			case AppUtils.BACKUP_SAME_AS_INSTALLED: state = R.string.filter_same_as_installed; break;
			case AppUtils.BACKUP_OLDER_THAN_INSTALLED: state = R.string.filter_older_than_installed; break;
			case AppUtils.BACKUP_NEWER_THAN_INSTALLED: state = R.string.filter_newer_than_installed; break;
			default: state = R.string.filter_not_installed; break;
		}
		// TextView.append adds to the text that load just set rather than replacing it.
		mDetails.append("\n" + getString(R.string.detail_backup, getString(state)));
	}

	public void loadProcessInfo(Task task, boolean showProcessOnly) {
		// The pid is shown as -1 when the task has no process info.
		int pid = task.processInfo != null ? task.processInfo.pid : -1;
		mProcessInfo.setText(getString(R.string.detail_process, task.processName, pid));
		mProcessInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the details and the permissions are hidden; the process line keeps its visibility.
	 */
	public void hideAppDetails() {
		mDetails.setVisibility(View.GONE);
		mPermissions.setVisibility(View.GONE);
	}

	public void showErrorDialog() {
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.dt_app_not_found)
				.setMessage(R.string.dm_app_not_found)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Ends the activity after OK, because the screen has no app to show.
						getActivity().finish();
					}
				}).show();
	}

	public void onDestroy() {
	}

}
