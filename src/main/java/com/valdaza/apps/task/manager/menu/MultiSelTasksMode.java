/*
 * Drives the contextual action bar shown while tasks in a TaskList are multi-selected, and routes
 * each menu item to an app action or a cloud upload for the selected apps. update() decides from
 * the current selection whether to start the mode, end it or refresh its count. Starting it leads
 * to onCreateActionMode, which inflates the menu and the count view, and finishing it leads to
 * onDestroyActionMode, which resets the state. Many app actions close the mode through a shared
 * listener once their progress starts, while sharing and started uploads close it directly. The
 * keep-selected flag set by the finish methods decides whether onDestroyActionMode unchecks every
 * task.
 */
package com.valdaza.apps.task.manager.menu;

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
import com.actionbarsherlock.view.MenuInflater;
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
import com.valdaza.apps.app.manager.service.BoxBackupService;
import com.valdaza.apps.app.manager.service.DriveBackupService;
import com.valdaza.apps.app.manager.service.DropboxBackupService;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.types.Task;

import java.util.ArrayList;

public class MultiSelTasksMode implements ActionMode.Callback {

	/**
	 * Held between onCreateActionMode and onDestroyActionMode; finish() does nothing while it is
	 * null.
	 */
	private ActionMode mActionMode;
	protected Menu mMenu;
	private MenuInflater mInflater;
	private TaskList mTaskList;
	private Context mContext;
	private TextView mNumSelectedText;
	/**
	 * mIsShowing is true from onCreateActionMode until onDestroyActionMode, mCanShow is fixed in
	 * the constructor, and mKeepSelectedWhenFinished is read by onDestroyActionMode and then reset
	 * to false.
	 */
	private boolean mIsShowing, mCanShow, mKeepSelectedWhenFinished;

	/**
	 * Shared by the action branches of onActionItemClicked so the mode closes when an action
	 * reports that its progress has started, not when the item is tapped; this finish() also
	 * clears the selection.
	 */
	protected AppAction.OnProgressStartListener mOnProgressStartListener = new AppAction.OnProgressStartListener() {
		@Override
		public void onStart() {
			finish();
		}
	};

	/**
	 * The mode can only work when the list supplies a menu inflater, since onCreateActionMode
	 * inflates the menu with it; update() checks this through mCanShow, while show() does not.
	 */
	public MultiSelTasksMode(TaskList taskList) {
		mInflater = taskList.getSupportMenuInflater();
		mCanShow = mInflater != null;
		mTaskList = taskList;
		mContext = mTaskList.getContext();
	}

	/**
	 * Confirms an upload of the selected apps to one cloud service, then hands off to
	 * uploadToCloud. The preference key is the service's toString in lower case, so a service
	 * printing as Dropbox uses ask_upload_apps_to_dropbox, and the dialog is skipped once that key
	 * holds false.
	 */
	protected void askUploadToCloud(final CloudApp.CloudService service) {
		final String PREF_ASK_UPLOAD = "ask_upload_apps_to_" + service.toString().toLowerCase();
		// make a copy so selected apps array can get modified without
		// affecting this one
		final ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>(); {
			selectedApps.addAll(mTaskList.getSelectedApps());
		}

		// With nothing selected no dialog appears and the mode stays open.
		if (selectedApps.size() == 0) {
			return;
		}

		int icon = -1, title = -1;
		// Picks the dialog icon and title for each of the three services; the title string is also
		// used to name the service in the message.
		switch (service) {
		case Dropbox:
			icon = R.drawable.dropbox;
			title = R.string.dropbox;
			break;
		case Box:
			icon = R.drawable.box;
			title = R.string.box;
			break;
		case GoogleDrive:
			icon = R.drawable.gdrive;
			title = R.string.google_drive;
			break;
		}

		if (mTaskList.getTaskPrefs().getBoolean(PREF_ASK_UPLOAD, true)) {
			// A single selection is named by its app name, while two or more apps use a generic
			// phrase.
			String numApps = selectedApps.size() == 1 ? selectedApps.get(0).getAppName(mTaskList.getPackageManager())
					: mTaskList.getString(R.string.the_selected_apps);
			String serviceStr = mTaskList.getString(title);

			String msg = mTaskList.getString(R.string.dm_confirm_ac_backup_to_cloud, numApps, serviceStr);
			new EasyDialog.Builder(mTaskList.getContext())
					.setTitle(title)
					.setIcon(icon)
					.setMessage(msg)
					.setCheckBox(R.string.cb_never_show_again, false, null)
					.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Only a Yes with the box ticked stores false, so pressing No never
							// turns the prompt off.
							if (((EasyDialog)dialog).getCheckBox().isChecked()) {
								mTaskList.getTaskPrefs().setBoolean(PREF_ASK_UPLOAD, false);
							}
							// The copy above only feeds the message; the upload method re-reads
							// the selection as it stands when Yes is pressed.
							uploadToCloud(service);
						}
					}).show();
		} else {
			uploadToCloud(service);
		}
	}

	public boolean canShow() {
		return mCanShow;
	}

	/**
	 * Enables each of the four state-dependent items only when at least one selected app can take
	 * that action. For example, a single frozen system app sets hasDisabledApps and hasSystemApps,
	 * which enables defrost and convert-to-user while freeze and convert-to-system are disabled;
	 * an empty selection disables all four.
	 */
	protected void disableUnusableItems() {
		boolean hasEnabledApps = false;
		boolean hasDisabledApps = false;
		boolean hasSystemApps = false;
		boolean hasUserApps = false;

		for (AppInfo app : mTaskList.getSelectedApps()) {
			if (app.isFrozen(mTaskList.getPackageManager())) {
				hasDisabledApps = true;
			} else {
				hasEnabledApps = true;
			}

			if (app.isSystemApp()) {
				hasSystemApps = true;
			} else {
				hasUserApps = true;
			}
		}

		// mMenu stays null until onCreateActionMode, so calls made before then only compute the
		// flags.
		if (null != mMenu) {
			final MenuItem miFreeze = mMenu.findItem(R.id.menu_freeze);
			final MenuItem miDefrost = mMenu.findItem(R.id.menu_defrost);
			final MenuItem miMake2SystemApp = mMenu.findItem(R.id.menu_convert_to_system_app);
			final MenuItem miMake2UserApp = mMenu.findItem(R.id.menu_convert_to_user_app);

			miFreeze.setEnabled(hasEnabledApps);
			miDefrost.setEnabled(hasDisabledApps);
			miMake2SystemApp.setEnabled(hasUserApps);
			miMake2UserApp.setEnabled(hasSystemApps);
		}
	}

	/**
	 * Closing through this overload always clears the selection, because onDestroyActionMode
	 * unchecks every task when the flag is false.
	 */
	public void finish() {
		mKeepSelectedWhenFinished = false;
		if (null != mActionMode) {
			mActionMode.finish();
		}
	}

	/**
	 * The flag is set before finishing because onDestroyActionMode reads it when the mode ends;
	 * with true the checked tasks survive the mode closing.
	 */
	public void finish(boolean keepSelectedWhenFinished) {
		mKeepSelectedWhenFinished = keepSelectedWhenFinished;
		if (null != mActionMode) {
			mActionMode.finish();
		}
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
		final int itemId = item.getItemId();
		// These items do no work of their own; returning true without finishing leaves the mode
		// up.
		if (itemId == R.id.menu_select_all || itemId == R.id.menu_backup || itemId == R.id.menu_backup_to_cloud) {
			return true; // keep the action mode open
		} else if (itemId == R.id.menu_do_select_all) {
			// After select all or select inverse, setNumSelectedText refreshes the count text and
			// the four state-dependent items for the new selection.
			mTaskList.checkAll();
			setNumSelectedText();
			return true; // return to prevent actionMode from finishing
		} else if (itemId == R.id.menu_kill_tasks) {
			// This branch has no return of its own, so after it control also reaches the closing
			// finish() and return true below.
			mTaskList.killTasks(mTaskList.getSelectedTasksArray());
			finish();
		} else if (itemId == R.id.menu_do_select_inverse) {
			mTaskList.toggleSelectedTasks();
			setNumSelectedText();
			return true;
		} else if (itemId == R.id.menu_freeze) {
			// Each action branch like this passes the selected apps as an array and leaves closing
			// the mode to mOnProgressStartListener, returning true so the mode stays open until
			// then.
			final AppFreezer freezer = new AppFreezer(mContext);
			freezer.setOnProgressStartListener(mOnProgressStartListener);
			freezer.freeze(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_defrost) {
			final AppDefroster defroster = new AppDefroster(mContext);
			defroster.setOnProgressStartListener(mOnProgressStartListener);
			defroster.defrost(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_uninstall) {
			final AppUninstaller uninstaller = new AppUninstaller(mContext);
			uninstaller.setOnProgressStartListener(mOnProgressStartListener);
			uninstaller.uninstall(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_wipe_data) {
			final AppDataCleaner dataCleaner = new AppDataCleaner(mContext);
			dataCleaner.setOnProgressStartListener(mOnProgressStartListener);
			dataCleaner.clearData(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_wipe_cache) {
			final AppCacheCleaner cacheCleaner = new AppCacheCleaner(mContext);
			cacheCleaner.setOnProgressStartListener(mOnProgressStartListener);
			cacheCleaner.clearCache(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_share) {
			// Sharing registers no progress listener, so the mode is closed right after the apps
			// are handed off.
			final AppShare sharer = new AppShare(mContext);
			sharer.share(mTaskList.getSelectedAppsArray());
			finish();
			return true;
		} else if (itemId == R.id.menu_fix_permissions) {
			final AppPermissionFixer permissionFixer = new AppPermissionFixer(mContext);
			permissionFixer.setOnProgressStartListener(mOnProgressStartListener);
			permissionFixer.fixPermissions(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_zipalign) {
			final AppZipalign zipaligner = new AppZipalign(mContext);
			zipaligner.setOnProgressStartListener(mOnProgressStartListener);
			zipaligner.zipalign(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_link_to_market) {
			final GooglePlayLinker marketLinker = new GooglePlayLinker(mContext);
			marketLinker.setOnProgressStartListener(mOnProgressStartListener);
			marketLinker.linkToGooglePlayStore(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_break_market_link) {
			final GooglePlayLinker marketLinker = new GooglePlayLinker(mContext);
			marketLinker.setOnProgressStartListener(mOnProgressStartListener);
			marketLinker.breakGooglePlayLink(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_move_to_sd) {
			final App2SdMover sdMover = new App2SdMover(mContext);
			sdMover.setOnProgressStartListener(mOnProgressStartListener);
			sdMover.move2sd(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_move_to_phone) {
			final App2PhoneMover phoneMover = new App2PhoneMover(mContext);
			phoneMover.setOnProgressStartListener(mOnProgressStartListener);
			phoneMover.move2phone(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_convert_to_system_app) {
			final SystemAppConverter systemAppConverter = new SystemAppConverter(mContext);
			systemAppConverter.setOnProgressStartListener(mOnProgressStartListener);
			systemAppConverter.convertToSystemApp(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_convert_to_user_app) {
			final UserAppConverter userAppConverter = new UserAppConverter(mContext);
			userAppConverter.setOnProgressStartListener(mOnProgressStartListener);
			userAppConverter.convertToUserApp(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_backup_app_only) {
			// App-only backup turns backup data off, while the app-and-data branch below does not
			// call setBackupData at all.
			final AppBackup backup = new AppBackup(mContext);
			backup.setBackupData(false);
			backup.setOnProgressStartListener(mOnProgressStartListener);
			backup.backup(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_backup_app_and_data) {
			final AppBackup backup = new AppBackup(mContext);
			backup.setOnProgressStartListener(mOnProgressStartListener);
			backup.backup(mTaskList.getSelectedAppsArray());
			return true;
		} else if (itemId == R.id.menu_upload_to_dropbox) {
			// Cloud uploads may first show a dialog or a login prompt, so the mode stays open
			// here; the upload methods close it only after they start a service.
			askUploadToCloud(CloudApp.CloudService.Dropbox);
			return true;
		} else if (itemId == R.id.menu_upload_to_drive) {
			askUploadToCloud(CloudApp.CloudService.GoogleDrive);
			return true;
		} else if (itemId == R.id.menu_upload_to_box) {
			askUploadToCloud(CloudApp.CloudService.Box);
			return true;
		}
		// Ids not matched above, and the kill branch, end here and close the mode with the
		// selection cleared.
		finish();
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		mActionMode = actionMode;
		mIsShowing = true;
		mMenu = menu;
		mInflater.inflate(R.menu.multi_select_tasks, menu);

		// A plain TextView set as the mode's custom view shows the selected-task count.
		mNumSelectedText = new TextView(mTaskList.getContext());
		mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mNumSelectedText.setTextSize(18);
		mActionMode.setCustomView(mNumSelectedText);
		setNumSelectedText();

		disableUnusableItems();

		// This runs after disableUnusableItems, which never touches the move items, so without
		// Apps2SD support both stay disabled while this mode is open.
		if (AppUtils.isApps2SdSupported() == false) {
			menu.findItem(R.id.menu_move_to_sd).setEnabled(false);
			menu.findItem(R.id.menu_move_to_phone).setEnabled(false);
		}
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// clear selections
		if (mKeepSelectedWhenFinished == false) {
			// Without keep-selected, every task is unchecked and the list is told its data changed
			// so the checkboxes redraw.
			for (Task t : mTaskList.getTasks()) {
				t.setChecked(false);
			}
			mTaskList.notifyDataSetChanged();
		}

		mTaskList.setMultiSelectMode(false);
		// Resetting the flag makes the next close clear the selection by default, and clearing
		// mNumSelectedText turns setNumSelectedText into a no-op until the mode is created again.
		mKeepSelectedWhenFinished = false;
		mNumSelectedText = null;
		mActionMode = null;
		mIsShowing = false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Returning false leaves the menu as created. Item enabled states are refreshed whenever
		// the selected count text is updated, so they follow the current selection.
		return false;
	}

	public void setNumSelectedText() {
		if (mNumSelectedText != null) {
			// The count shown is of selected tasks, while update() decides visibility from whether
			// any apps are selected.
			int num = mTaskList.getSelectedTasks().size();
			mNumSelectedText.setText(mTaskList.getContext().getString(R.string.num_selected, num));
			disableUnusableItems();
		}
	}

	public void show() {
		// Turns on the list's multi-select mode, then starts the action mode from the hosting
		// Sherlock activity types. Each host that is not null gets startActionMode with this
		// callback, and with neither host nothing starts.
		mTaskList.setMultiSelectMode(true);
		SherlockActivity act = mTaskList.getSherlockActivity();
		if (act != null) {
			act.startActionMode(this);
		}
		
		SherlockFragmentActivity fAct = mTaskList.getSherlockFragmentActivity();
		if (fAct != null) {
			fAct.startActionMode(this);
		}
	}

	/**
	 * Keeps the mode in step with the selection after it changes: the mode starts on the first
	 * selection, ends when nothing is left selected and otherwise refreshes its count. When the
	 * mode is hidden with nothing selected, or when mCanShow is false, nothing happens.
	 */
	public void update() {
		if (mCanShow) {
			// A flag that is true when any app is selected, not a count.
			boolean anySelected = mTaskList.isAnyAppsSelected();
			if (anySelected && !mIsShowing) {
				mTaskList.setMultiSelectMode(true);
				// show action mode
				show();
			} else if (!anySelected && mIsShowing) {
				mTaskList.setMultiSelectMode(false);
				// stop action mode
				finish();
			} else if (mIsShowing) {
				// update num selected text
				setNumSelectedText();
			}
		}
	}

	/**
	 * Starts the Box backup service for a copy of the current selection and closes the mode. With
	 * nothing selected or no Box login, it shows the login toast, starts the login and returns
	 * with the mode still open, so the upload has to be chosen again afterwards.
	 */
	protected void uploadToBox() {
		final BoxHelper helper = mTaskList.getBoxHelper();
		// make a copy so selected apps array can get modified without
		// affecting this one
		final ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>(); {
			selectedApps.addAll(mTaskList.getSelectedApps());
		}

		if (selectedApps.isEmpty() || helper.isLoggedIn() == false) {
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
			helper.logIn();
			return;
		}

		// The service receives the apps as a parcelable list under APPS, together with an action
		// string naming the upload.
		Intent it = new Intent(mContext, BoxBackupService.class);
		it.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_BOX");
		it.putParcelableArrayListExtra("APPS", selectedApps);
		mContext.startService(it);
		finish();
	}

	/**
	 * Only the three listed services reach an upload; any other value does nothing.
	 */
	protected void uploadToCloud(CloudApp.CloudService service) {
		switch (service) {
		case Dropbox:
			uploadToDropbox();
			break;
		case Box:
			uploadToBox();
			break;
		case GoogleDrive:
			uploadToDrive();
			break;
		}
	}

	/**
	 * Follows the same flow as uploadToBox, using the Drive helper and DriveBackupService.
	 */
	protected void uploadToDrive() {
		final DriveHelper helper = mTaskList.getDriveHelper();
		// make a copy so selected apps array can get modified without
		// affecting this one
		final ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>(); {
			selectedApps.addAll(mTaskList.getSelectedApps());
		}

		if (selectedApps.isEmpty() || helper.isLoggedIn() == false) {
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
			helper.logIn();
			return;
		}

		Intent it = new Intent(mContext, DriveBackupService.class);
		it.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_GDRIVE");
		it.putParcelableArrayListExtra("APPS", selectedApps);
		mContext.startService(it);
		finish();
	}

	/**
	 * Follows the same flow as uploadToBox, using the Dropbox helper and DropboxBackupService.
	 */
	protected void uploadToDropbox() {
		final DropboxHelper helper = mTaskList.getDropboxHelper();
		// make a copy so selected apps array can get modified without
		// affecting this one 
		final ArrayList<AppInfo> selectedApps = new ArrayList<AppInfo>(); {
			selectedApps.addAll(mTaskList.getSelectedApps());
		}

		if (selectedApps.isEmpty() || helper.isLoggedIn() == false) {
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
			helper.logIn();
			return;
		}

		Intent it = new Intent(mContext, DropboxBackupService.class);
		it.setAction("com.valdaza.apps.app.manager.service.UPLOAD_TO_DROPBOX");
		it.putParcelableArrayListExtra("APPS", selectedApps);
		mContext.startService(it);
		finish();
	}
}
