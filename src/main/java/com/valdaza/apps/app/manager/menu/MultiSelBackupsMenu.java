/*
 * Drives the contextual action bar shown while several backups are selected: onCreateActionMode
 * inflates the backups menu and puts a selection-count TextView in the action mode's custom view,
 * and onActionItemClicked turns each tapped item into a restore, delete, send or cloud upload of
 * the selected entries. The state it writes (mActionMode, mMenu, mNumSelectedText, mIsShowing) and
 * the helpers it calls, such as setNumSelectedText, askUploadToCloud and finish, belong to
 * MultiSelAppsMenu. That superclass also receives the BackupList passed to the constructor.
 */
package com.valdaza.apps.app.manager.menu;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.actions.AppRestore;
import com.valdaza.apps.app.manager.actions.DeleteBackup;
import com.valdaza.apps.app.manager.actions.SendBackup;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.data.BackupList;
import com.jrummyapps.appmanager.R;

public class MultiSelBackupsMenu extends MultiSelAppsMenu {

	public MultiSelBackupsMenu(BackupList baseData) {
		super(baseData);
	}

	/**
	 * Empty override, so the call at the end of onCreateActionMode leaves every inflated item as
	 * it is.
	 */
	@Override
	protected void disableUnusableItems() {
	}

	/**
	 * Every branch returns true, so the click counts as handled. Only send and unlisted ids end
	 * the action mode, while restore and delete leave it open and report progress through
	 * mOnProgressStartListener.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();
		// Sub-menu parents only open their sub-menus
		if (itemId == R.id.menu_select_all) {
		} else if (itemId == R.id.menu_restore) {
		} else if (itemId == R.id.menu_backup_to_cloud) {
		} else if (itemId == R.id.menu_do_select_all) {
			mAppList.checkAll();
			// Refreshes the count in the custom view after the selection changed.
			setNumSelectedText();
		} else if (itemId == R.id.menu_do_select_inverse) {
			mAppList.toggleSelectedApps();
			setNumSelectedText();
		} else if (itemId == R.id.menu_restore_app_only) {
			// App-only restore differs from the next branch only by setRestoreAppData(false); the
			// other branch keeps the AppRestore default.
			AppRestore restore = new AppRestore(mContext).setRestoreAppData(false);
			restore.setOnProgressStartListener(mOnProgressStartListener);
			restore.restore(mAppList.getSelectedAppsArray());
		} else if (itemId == R.id.menu_restore_app_and_data) {
			AppRestore restore = new AppRestore(mContext);
			restore.setOnProgressStartListener(mOnProgressStartListener);
			restore.restore(mAppList.getSelectedAppsArray());
		} else if (itemId == R.id.menu_delete) {
			DeleteBackup delete = new DeleteBackup(mContext);
			delete.setOnProgressStartListener(mOnProgressStartListener);
			delete.delete(mAppList.getSelectedAppsArray());
		} else if (itemId == R.id.menu_send) {
			new SendBackup(mContext).send(mAppList.getSelectedAppsArray());
			finish();
		} else if (itemId == R.id.menu_upload_to_dropbox) {
			askUploadToCloud(CloudApp.CloudService.Dropbox);
		} else if (itemId == R.id.menu_upload_to_drive) {
			askUploadToCloud(CloudApp.CloudService.GoogleDrive);
		} else if (itemId == R.id.menu_upload_to_box) {
			askUploadToCloud(CloudApp.CloudService.Box);
		} else {
			// Any other id closes the action mode.
			finish();
		}
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mActionMode = mode;
		mIsShowing = true;
		mMenu = menu;

		MenuInflater inflater = mAppList.getSupportMenuInflater();
		inflater.inflate(R.menu.multi_select_backups, menu);

		// mNumSelectedText must exist before setNumSelectedText is called below, so the count
		// shows as soon as the mode opens.
		mNumSelectedText = new TextView(mAppList.getContext());
		mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mNumSelectedText.setTextSize(18);
		mActionMode.setCustomView(mNumSelectedText);
		setNumSelectedText();

		// Runs after inflation so the items it could adjust are already in menu.
		disableUnusableItems();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		super.onDestroyActionMode(mode);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}
}
