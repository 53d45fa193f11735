/*
 * Lists, restores and deletes app backups stored on Box, building on CloudAppList's list UI. The
 * caller checks isLoggedIn, calling logIn if needed, then calls load; the lister streams each
 * found backup into the shared mCloudApps and the list is re-sorted as each arrives. Single
 * restores and deletes run here behind a progress dialog, while restores and deletes of a
 * selection are sent to BoxBackupService as intents. The host activity must forward onResume and
 * onActivityResult to the Box helper.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.app.manager.cloud.CloudApp;
import com.valdaza.apps.app.manager.cloud.box.BoxAppDeleter;
import com.valdaza.apps.app.manager.cloud.box.BoxAppRestore;
import com.valdaza.apps.app.manager.cloud.box.BoxCloudAppLister;
import com.valdaza.apps.app.manager.service.BoxBackupService;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.jrummyapps.appmanager.cloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView container that allows you to restore or delete Box backups.
 * <br><br>
 * This class extends {@link CloudAppList}.
 * <br>
 * To use this class simply call {@link #isLoggedIn()} to make sure you're logged in to 
 * Box and then call {@link #load()} to start loading the list.
 */
public class BoxBackupList extends CloudAppList {
	
	/**
	 * Shared by the lister, deleter and restorer; onActivityResult rebuilds the lister from it
	 * after a handled result.
	 */
	public BoxHelper mBoxHelper;
	public BoxCloudAppLister mLister;
	
	public BoxBackupList(Activity activity) {
		// Uses the root of the activity's content view as the container for the list views.
		this(activity,
			(ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public BoxBackupList(Context context, ViewGroup rootView) {
		super(context, rootView);
		// Tells the base list which cloud service these backups belong to.
		CLOUD_SERVICE = CloudApp.CloudService.Box;
		mBoxHelper = new BoxHelper(context);
		mLister = new BoxCloudAppLister(mBoxHelper);
	}
	
	/**
	 * Runs on both failure and success, so the spinner always stops and the list or its empty view
	 * shows whatever was found; mLoaded is set before the options menu is rebuilt.
	 */
	private void initList() {
		hideProgress();
		showList();
		toggleEmptyList();
		showSupportProgress(false);
		mLoaded = true;
		SherlockActivity a = getSherlockActivity();
		if (a != null)
			a.invalidateOptionsMenu();
	}
	
	@Override
	public void delete(final CloudApp backupToDelete) {
		BoxAppDeleter deleter = new BoxAppDeleter(mBoxHelper);
		// Starts indeterminate; onStart swaps in a horizontal bar sized to the file count and each
		// onProgress advances it by one. Minimize only dismisses the dialog while the delete keeps
		// running.
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
				.setTitle(backupToDelete.label)
				.setIcon(backupToDelete.icon)
				.setIndeterminateProgress(R.string.prg_deleting)
				.setIndeterminateHorizontalProgress("")
				.setPositiveButton(R.string.db_minimize,
						EasyDialog.DIALOG_DISMISS_LISTENER)
				.show();
		deleter.execute(backupToDelete, new BoxAppDeleter.BoxAppDeleteListener() {

			@Override
			public void onFailed(CloudApp app) {
				dialog.dismiss();
			}

			@Override
			public void onFinished(CloudApp app) {
				dialog.dismiss();
			}

			@Override
			public void onProgress() {
				dialog.incrementProgress();
			}

			@Override
			public void onStart(int numberOfFiles) {
				dialog.getBuilder().setHorizontalProgress(numberOfFiles, 0, "");
				dialog.rebuild();
			}
			
		});
	}
	
	@Override
	protected void deleteSelected(ArrayList<CloudApp> backups) {
		// The selection travels as a parcelable list under CLOUD_APPS, and the action string must
		// match one the service handles.
		Intent deleteBoxApps = new Intent(mContext, BoxBackupService.class);
		deleteBoxApps.setAction("com.valdaza.apps.app.manager.service.DELETE_BOX_APPS");
		deleteBoxApps.putParcelableArrayListExtra("CLOUD_APPS", backups);
		mContext.startService(deleteBoxApps);
	}
	
	@Override
	public boolean isLoggedIn() {
		return mBoxHelper.isLoggedIn();
	}
	
	public void load() {
		// Progress and list are shown together so backups appear as onFound adds them.
		showSupportProgress(true);
		showProgress();
		showList();
		mLister.list(new BoxCloudAppLister.OnListCloudAppListener() {
			
			@Override
			public void onFailed() {
				initList();
			}
			
			@Override
			public void onFinished(List<CloudApp> backups) {
				initList();
			}
			
			@Override
			public void onFound(CloudApp cloudApp) {
				// Re-sorts after every backup, so the visible list stays sorted while listing is
				// still running.
				mCloudApps.add(cloudApp);
				sortAndFilter();
			}
		});
	}
	
	@Override
	public void logIn() {
		mBoxHelper.logIn();
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mBoxHelper.onActivityResult(requestCode, resultCode, data)) {
			// The lister is recreated after a handled result so the next load uses one built after
			// it.
			mLister = new BoxCloudAppLister(mBoxHelper);
			return true;
		}
		return false;
	}
	
	public void onResume() {
		mBoxHelper.onResume();
	}
	
	@Override
	public void restore(final CloudApp backupToRestore) {
		final BoxAppRestore restore = new BoxAppRestore(mBoxHelper);
		// Cancel stops the restore as well as closing the dialog; Minimize only hides the dialog.
		final EasyDialog dialog = new EasyDialog.Builder(mContext)
				.setTitle(backupToRestore.label)
				.setIcon(backupToRestore.icon)
				.setIndeterminateProgress(R.string.prg_restoring)
				.setIndeterminateHorizontalProgress("")
				.setPositiveButton(R.string.db_minimize,
						EasyDialog.DIALOG_DISMISS_LISTENER)
				.setNegativeButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								restore.cancel();
								dialog.dismiss();
							}
						}).show();
		restore.execute(backupToRestore, new BoxAppRestore.OnRestoreListener() {
			
			@Override
			public void onCancelled() {
				dialog.dismiss();
				Toast.makeText(mContext, "Cancelled restoring " + backupToRestore.label, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onDownloadStarted(int numberOfFiles, int filesSize) {
				// The bar gets a maximum of 100 while file count and size are not used; onProgress
				// then updates it from progress and total.
				dialog.getBuilder().setHorizontalProgress(100, 0, "");
				dialog.rebuild();
			}
			
			@Override
			public void onFailed() {
				dialog.dismiss();
				Toast.makeText(mContext, getString(R.string.nt_failed_restoring, backupToRestore.label), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onFinished() {
				dialog.dismiss();
			}
			
			@Override
			public void onProgress(long progress, long total) {
				// A progress of -1 is skipped; other values are narrowed to int before updating
				// the dialog.
				if (progress == -1) {
					// do nothing
				} else
					dialog.updateProgressAsFileSize((int) progress, (int) total);
			}
			
			@Override
			public void onRestoreFiles() {
				// Once downloading ends the bar turns indeterminate with a wait message while
				// files are restored.
				dialog.getBuilder().setIndeterminateHorizontalProgress(
						getString(R.string.please_wait));
				dialog.rebuild();
			}
		});
	}
	
	@Override
	protected void restoreSelected(ArrayList<CloudApp> backups) {
		// Same intent shape as deleteSelected, differing only in the action string.
		Intent restoreBoxApps = new Intent(mContext, BoxBackupService.class);
		restoreBoxApps.setAction("com.valdaza.apps.app.manager.service.RESTORE_BOX_APPS");
		restoreBoxApps.putParcelableArrayListExtra("CLOUD_APPS", backups);
		mContext.startService(restoreBoxApps);
	}
}
