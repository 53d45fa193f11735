/*
 * Drives the contextual action mode shown while apps in an AppList are multi-selected. update()
 * starts the mode through show() when any app is selected and ends it through finish() when none
 * are. onCreateActionMode inflates the menu, adds a label showing how many apps are selected and
 * disables items that don't fit the selection. Most action items hand the selected apps to an
 * action class whose progress-start listener closes the mode. Cloud uploads pass through an
 * optional confirm dialog before a backup service is started with the selection.
 * onDestroyActionMode clears the selection unless finish(true) asked to keep it, then resets the
 * state fields.
 */
package com.valdaza.apps.app.manager.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.actions.App2PhoneMover;
import com.valdaza.apps.app.manager.actions.App2SdMover;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.actions.AppBackup;
import com.valdaza.apps.app.manager.actions.AppCacheCleaner;
import com.valdaza.apps.app.manager.actions.AppDataCleaner;
import com.valdaza.apps.app.manager.actions.AppDefroster;
import com.valdaza.apps.app.manager.actions.AppFreezer;
import com.valdaza.apps.app.manager.actions.AppPermissionFixer;
import com.valdaza.apps.app.manager.actions.AppShare;
import com.valdaza.apps.app.manager.actions.AppUninstaller;
import com.valdaza.apps.app.manager.actions.AppZipalign;
import com.valdaza.apps.app.manager.actions.GooglePlayLinker;
import com.valdaza.apps.app.manager.actions.SystemAppConverter;
import com.valdaza.apps.app.manager.actions.UserAppConverter;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.data.AppGroups;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.service.BoxBackupService;
import com.valdaza.apps.app.manager.service.DriveBackupService;
import com.valdaza.apps.app.manager.service.DropboxBackupService;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;

public class MultiSelAppsMenu implements ActionMode.Callback {

	/**
	 * False when the AppList has no support menu inflater; update() then does nothing.
	 */
	protected boolean mCanShow;
	protected AppList mAppList;
	protected ActionMode mActionMode;
	protected Context mContext;
	protected TextView mNumSelectedText;
	protected Menu mMenu;
	/**
	 * True from onCreateActionMode until onDestroyActionMode.
	 */
	protected boolean mIsShowing;
	/**
	 * Closes the action mode as soon as an action begins its progress. Because finish() resets the
	 * keep flag, the selection is cleared at that point as well.
	 */
	protected AppAction.OnProgressStartListener mOnProgressStartListener = new AppAction.OnProgressStartListener() {
		@Override
		public void onStart() {
			finish();
		}
	};

	/**
	 * Read once in onDestroyActionMode and then reset to false.
	 */
	protected boolean mKeepSelectedWhenFinished;

	public MultiSelAppsMenu(AppList appList) {
		// Computed once at construction and never re-evaluated.
		mCanShow = appList.getSupportMenuInflater() != null;
		mContext = appList.getContext();
		mAppList = appList;
	}

	/**
	 * Asks before uploading the selected apps to a cloud service unless the user has turned the
	 * prompt off. The pref key is built from the service's lower-cased string form, so each
	 * service has its own never-show-again setting.
	 */
	protected void askUploadToCloud(final CloudApp.CloudService service) {
		final String PREF_ASK_UPLOAD = "ask_upload_apps_to_"
				+ service.toString().toLowerCase();
		// A copy of the selection is taken, and an empty selection returns before any dialog is
		// shown.
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		appList.addAll(mAppList.getSelectedApps());
		if (appList.size() == 0)
			return;
		// The generic wording is replaced by the app's own name when exactly one app is selected.
		String appsText = mAppList.getString(R.string.the_selected_apps);
		int iconId = -1, titleId = -1;
		switch (service) {
		case Dropbox:
			iconId = R.drawable.dropbox;
			titleId = R.string.dropbox;
			break;
		case Box:
			iconId = R.drawable.box;
			titleId = R.string.box;
			break;
		case GoogleDrive:
			iconId = R.drawable.gdrive;
			titleId = R.string.google_drive;
			break;
		}
		// The default is true, so the dialog appears until the user opts out.
		if (mAppList.getAppPrefs().getBoolean(PREF_ASK_UPLOAD, true)) {
			if (appList.size() == 1) {
				AppInfo info = appList.get(0);
				appsText = info.getAppName(mAppList.getPackageManager());
			}
			String serviceName = mAppList.getString(titleId);
			String message = mAppList.getString(
					R.string.dm_confirm_ac_backup_to_cloud, appsText,
					serviceName);
			new EasyDialog.Builder(mAppList.getContext())
					.setTitle(titleId)
					.setIcon(iconId)
					.setMessage(message)
					.setCheckBox(R.string.cb_never_show_again, false, null)
					.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							di.dismiss();
						}
					})
					.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							di.dismiss();
							// The checkbox is honoured only on Yes; choosing No leaves the prompt
							// enabled.
							if (((EasyDialog) di).getCheckBox().isChecked()) {
								mAppList.getAppPrefs().setBoolean(
										PREF_ASK_UPLOAD, false);
							}
							uploadToCloud(service);
						}
					}).show();
		} else {
			// With the prompt turned off, the upload starts straight away.
			uploadToCloud(service);
		}
	}

	public boolean canShow() {
		return mCanShow;
	}

	/**
	 * Each flag becomes true once any selected app is in the opposite state. For example, a
	 * selection of one frozen and one unfrozen app enables both freeze and defrost. An empty
	 * selection disables all four items.
	 */
	protected void disableUnusableItems() {
		boolean canFreeze = false;
		boolean canDefrost = false;
		boolean canConvertToSystem = false;
		boolean canConvertToUser = false;
		for (AppInfo app : mAppList.getSelectedApps()) {
			if (app.isFrozen(mAppList.getPackageManager())) {
				canDefrost = true;
			} else
				canFreeze = true;
			if (app.isSystemApp()) {
				canConvertToUser = true;
			} else
				canConvertToSystem = true;
		}
		// mMenu is null until onCreateActionMode has run.
		if (mMenu != null) {
			mMenu.findItem(R.id.menu_freeze).setEnabled(canFreeze);
			mMenu.findItem(R.id.menu_defrost).setEnabled(canDefrost);
			mMenu.findItem(R.id.menu_convert_to_system_app).setEnabled(
					canConvertToSystem);
			mMenu.findItem(R.id.menu_convert_to_user_app).setEnabled(
					canConvertToUser);
		}
	}

	/**
	 * Clears the keep flag so onDestroyActionMode unchecks every app. It does nothing when no mode
	 * is active.
	 */
	public void finish() {
		mKeepSelectedWhenFinished = false;
		if (mActionMode != null)
			mActionMode.finish();
	}

	/**
	 * Lets the caller choose whether the selection survives the end of the mode.
	 */
	public void finish(boolean keepSelected) {
		mKeepSelectedWhenFinished = keepSelected;
		if (mActionMode != null)
			mActionMode.finish();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();
		// menu_select_all, menu_backup and menu_backup_to_cloud return true without acting, so the
		// mode stays open.
		if (itemId == R.id.menu_select_all) {
			return true;
		} else if (itemId == R.id.menu_do_select_all) {
			// Select-all and inverse change the selection in place, so only the count label is
			// refreshed here.
			mAppList.checkAll();
			setNumSelectedText();
			return true;
		} else if (itemId == R.id.menu_do_select_inverse) {
			mAppList.toggleSelectedApps();
			setNumSelectedText();
			return true;
		}
		// These actions don't call finish() themselves. The mode closes through
		// mOnProgressStartListener when the action reports that its progress has started.
		if (itemId == R.id.menu_freeze) {
			AppFreezer af = new AppFreezer(mContext);
			af.setOnProgressStartListener(mOnProgressStartListener);
			af.freeze(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_defrost) {
			AppDefroster ad = new AppDefroster(mContext);
			ad.setOnProgressStartListener(mOnProgressStartListener);
			ad.defrost(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_uninstall) {
			AppUninstaller au = new AppUninstaller(mContext);
			au.setOnProgressStartListener(mOnProgressStartListener);
			au.uninstall(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_wipe_data) {
			AppDataCleaner adc = new AppDataCleaner(mContext);
			adc.setOnProgressStartListener(mOnProgressStartListener);
			adc.clearData(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_wipe_cache) {
			AppCacheCleaner acc = new AppCacheCleaner(mContext);
			acc.setOnProgressStartListener(mOnProgressStartListener);
			acc.clearCache(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_share) {
			// Sharing has no progress listener, so the mode is finished here directly.
			AppShare share = new AppShare(mContext);
			share.share(mAppList.getSelectedAppsArray());
			finish();
			return true;
		} else if (itemId == R.id.menu_fix_permissions) {
			AppPermissionFixer fixer = new AppPermissionFixer(mContext);
			fixer.setOnProgressStartListener(mOnProgressStartListener);
			fixer.fixPermissions(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_zipalign) {
			AppZipalign zipAlign = new AppZipalign(mContext);
			zipAlign.setOnProgressStartListener(mOnProgressStartListener);
			zipAlign.zipalign(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_link_to_market) {
			GooglePlayLinker linker = new GooglePlayLinker(mContext);
			linker.setOnProgressStartListener(mOnProgressStartListener);
			linker.linkToGooglePlayStore(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_break_market_link) {
			GooglePlayLinker breaker = new GooglePlayLinker(mContext);
			breaker.setOnProgressStartListener(mOnProgressStartListener);
			breaker.breakGooglePlayLink(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_move_to_sd) {
			App2SdMover mover = new App2SdMover(mContext);
			mover.setOnProgressStartListener(mOnProgressStartListener);
			mover.move2sd(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_move_to_phone) {
			App2PhoneMover mover = new App2PhoneMover(mContext);
			mover.setOnProgressStartListener(mOnProgressStartListener);
			mover.move2phone(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_convert_to_system_app) {
			SystemAppConverter converter = new SystemAppConverter(mContext);
			converter.setOnProgressStartListener(mOnProgressStartListener);
			converter.convertToSystemApp(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_convert_to_user_app) {
			UserAppConverter converter = new UserAppConverter(mContext);
			converter.setOnProgressStartListener(mOnProgressStartListener);
			converter.convertToUserApp(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_backup_app_only) {
			// App-only backup differs from the next branch only by setBackupData(false).
			AppBackup backup = new AppBackup(mContext).setBackupData(false);
			backup.setOnProgressStartListener(mOnProgressStartListener);
			backup.backup(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_backup_app_and_data) {
			AppBackup backup = new AppBackup(mContext);
			backup.setOnProgressStartListener(mOnProgressStartListener);
			backup.backup(mAppList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_backup) {
			return true;
		} else if (itemId == R.id.menu_backup_to_cloud) {
			return true;
		} else if (itemId == R.id.menu_create_app_group) {
			// This branch has no return, so it falls through to finish() below and the selection
			// is cleared.
			AppGroups.createAppGroup(mAppList, mAppList.getSelectedApps());
		} else if (itemId == R.id.menu_upload_to_dropbox) {
			askUploadToCloud(CloudApp.CloudService.Dropbox);
			return true;
		} else if (itemId == R.id.menu_upload_to_drive) {
			askUploadToCloud(CloudApp.CloudService.GoogleDrive);
			return true;
		} else if (itemId == R.id.menu_upload_to_box) {
			askUploadToCloud(CloudApp.CloudService.Box);
			return true;
		}
		// Reached by the app-group item and by any id not matched above.
		finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The mode and menu are kept so finish() and disableUnusableItems can reach them later.
		mActionMode = mode;
		mIsShowing = true;
		mMenu = menu;
		mAppList.getSupportMenuInflater().inflate(R.menu.multi_select_apps,
				menu);
		// A plain TextView becomes the mode's custom view and shows the selected count.
		mNumSelectedText = new TextView(mContext);
		mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mNumSelectedText.setTextSize(18);
		mode.setCustomView(mNumSelectedText);
		setNumSelectedText();
		// This must run after inflation, because it looks items up in mMenu.
		disableUnusableItems();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The apps are unchecked and the adapter is notified so their check states redraw.
		if (!mKeepSelectedWhenFinished) {
			for (AppInfo app : mAppList.getApps()) {
				app.setChecked(false);
			}
			mAppList.getAdapter().notifyDataSetChanged();
		}
		mAppList.setMultiSelectMode(false);
		// The flag is reset so the next mode clears the selection again unless told otherwise.
		mKeepSelectedWhenFinished = false;
		mNumSelectedText = null;
		mActionMode = null;
		mIsShowing = false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The move items are disabled whenever Apps2SD isn't supported, and this check runs on
		// every prepare.
		if (!AppUtils.isApps2SdSupported()) {
			menu.findItem(R.id.menu_move_to_phone).setEnabled(false);
			menu.findItem(R.id.menu_move_to_sd).setEnabled(false);
		}
		return true;
	}

	public void setNumSelectedText() {
		if (mNumSelectedText != null) {
			// The count comes from the current selection and is formatted into the num_selected
			// string.
			int selected = mAppList.getSelectedApps().size();
			mNumSelectedText.setText(mContext.getString(R.string.num_selected,
					selected));
		}
	}

	/**
	 * Starts the mode on whichever Sherlock activity type hosts the list. If both are null,
	 * multi-select mode is still set but no mode starts.
	 */
	public void show() {
		mAppList.setMultiSelectMode(true);
		SherlockActivity activity = mAppList.getSherlockActivity();
		if (activity != null) {
			activity.startActionMode(this);
		}
		SherlockFragmentActivity fragActivity = mAppList
				.getSherlockFragmentActivity();
		if (fragActivity != null) {
			fragActivity.startActionMode(this);
		}
	}

	/**
	 * Keeps the action mode in step with the selection. When the first app is ticked, it shows the
	 * mode; when the last one is unticked, it finishes it; for any other change while showing, it
	 * refreshes the count and the enabled items.
	 */
	public void update() {
		if (mCanShow) {
			boolean multiSelectMode = mAppList.isAnyAppsSelected();
			if (multiSelectMode && !mIsShowing) {
				mAppList.setMultiSelectMode(true);
				show();
			} else if (!multiSelectMode && mIsShowing) {
				mAppList.setMultiSelectMode(false);
				finish();
			} else {
				if (mIsShowing) {
					setNumSelectedText();
					disableUnusableItems();
				}
			}
		}
	}

	/**
	 * An empty selection or a logged-out helper shows a toast, starts login and returns with the
	 * mode still open.
	 */
	protected void uploadToBox() {
		final BoxHelper helper = mAppList.getBoxHelper();
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		appList.addAll(mAppList.getSelectedApps());
		if (appList.isEmpty() || !helper.isLoggedIn()) {
			Toast.makeText(mContext, R.string.tst_login_first,
					Toast.LENGTH_LONG).show();
			helper.logIn();
			return;
		}
		// BoxBackupService receives the selected apps under the "APPS" extra, with the action
		// string naming the upload. The mode is then finished and the selection cleared.
		Intent i = new Intent(mContext, BoxBackupService.class);
		i.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_BOX");
		i.putParcelableArrayListExtra("APPS", appList);
		mContext.startService(i);
		finish();
	}

	/**
	 * Dispatches to the upload method that matches the service.
	 */
	protected void uploadToCloud(CloudApp.CloudService service) {
		switch (service) {
		case Dropbox:
			uploadToDropbox();
			break;
		case GoogleDrive:
			uploadToDrive();
			break;
		case Box:
			uploadToBox();
			break;
		}
	}

	/**
	 * Same flow as uploadToBox, but it uses the Drive helper and DriveBackupService.
	 */
	protected void uploadToDrive() {
		final DriveHelper helper = mAppList.getDriveHelper();
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		appList.addAll(mAppList.getSelectedApps());
		if (appList.isEmpty() || !helper.isLoggedIn()) {
			Toast.makeText(mContext, R.string.tst_login_first,
					Toast.LENGTH_LONG).show();
			helper.logIn();
			return;
		}
		Intent i = new Intent(mContext, DriveBackupService.class);
		i.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_GDRIVE");
		i.putParcelableArrayListExtra("APPS", appList);
		mContext.startService(i);
		finish();
	}

	/**
	 * Same flow as uploadToBox, but it uses the Dropbox helper and DropboxBackupService.
	 */
	protected void uploadToDropbox() {
		final DropboxHelper helper = mAppList.getDropboxHelper();
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		appList.addAll(mAppList.getSelectedApps());
		if (appList.isEmpty() || !helper.isLoggedIn()) {
			Toast.makeText(mContext, R.string.tst_login_first,
					Toast.LENGTH_LONG).show();
			helper.logIn();
			return;
		}
		Intent i = new Intent(mContext, DropboxBackupService.class);
		i.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_DROPBOX");
		i.putParcelableArrayListExtra("APPS", appList);
		mContext.startService(i);
		finish();
	}

}
