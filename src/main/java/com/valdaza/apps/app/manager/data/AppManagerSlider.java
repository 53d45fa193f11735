/*
 * Builds the app manager's side panel from an existing root view: the constructor looks up every
 * button, section title and label, then styles the text and wires the clicks. Each click passes
 * two gates before it is dispatched. A premium check covers the three cloud buttons, and a root
 * check covers a fixed set of buttons. Only then does the click start an activity, show a backup
 * dialog or begin a cloud login. The cloud helpers are created lazily on the first tap and kept in
 * fields. onActivityResult and onResume forward only to helpers that already exist.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.app.manager.activities.ApkInstallerActivity;
import com.valdaza.apps.app.manager.activities.AppActionsHistoryActivity;
import com.valdaza.apps.app.manager.activities.AppManagerActivity;
import com.valdaza.apps.app.manager.activities.BatchActivity;
import com.valdaza.apps.app.manager.activities.BoxBackupListActivity;
import com.valdaza.apps.app.manager.activities.CloudBackupPreferences;
import com.valdaza.apps.app.manager.activities.DriveBackupListActivity;
import com.valdaza.apps.app.manager.activities.DropboxListActivity;
import com.valdaza.apps.app.manager.fragments.AppManagerTab;
import com.valdaza.apps.app.manager.schedules.ScheduleActivity;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.utils.AppManagerHelper;
import com.valdaza.apps.box.BoxHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dropbox.DropboxHelper;
import com.valdaza.apps.gdrive.DriveHelper;
import com.valdaza.apps.rom.installer.activities.RomBackupActivity;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.R;

/**
 * This object is the click listener for every view collected in mButtonViews. The three cloud
 * buttons also get a separate long-click listener that bypasses the checks in onClick.
 */
public class AppManagerSlider extends AndroidView implements View.OnClickListener {

	private LinearLayout mBtnSchedules, mBtnSystemAppManager;
	private RelativeLayout mBtnBackupPhoneData, mBtnRestorePhoneData;
	private LinearLayout mBtnDropBox, mBtnGoogleDrive, mBtnBox;
	private LinearLayout mBtnRestoreFromNandroid;
	private LinearLayout mBtnBatchOperations, mBtnUpdateZipCreator;
	private LinearLayout mBtnApkInstaller, mBtnAppActionsHistory;

	private TextView mTitleBackupOptions, mTitleRestoreOptions, mTitleCloudBackups,
			mTitleExtraTools;
	private TextView mLabelSchedules, mLabelBackupPhoneData, mLabelBackupPhoneDataSmall,
			mLabelRestorePhoneData, mLabelRestorePhoneDataSmall;
	private TextView mLabelRestoreFromNandroid;
	private TextView mLabelDropBox, mLabelGoogleDrive, mLabelBox;
	private TextView mLabelBatchOperations, mLabelUpdateZipCreator;
	private TextView mLabelApkInstaller, mLabelAppActionsHistory;
	private TextView mLabelSystemAppManager;

	/**
	 * These arrays let setViews style and wire views in loops. A button left out of mButtonViews
	 * gets no click listener, and a title or label left out of its array keeps its layout
	 * typeface.
	 */
	private View[] mButtonViews;
	private TextView[] mTitleViews;
	private TextView[] mLabelViews;

	/**
	 * Each helper stays null until its cloud button is first tapped past the premium and root
	 * checks. onActivityResult and onResume use that null to skip helpers that were never created.
	 */
	private DriveHelper mDriveHelper;
	private DropboxHelper mDropboxHelper;
	private BoxHelper mBoxHelper;

	/**
	 * Set in setViews to either the custom Roboto faces or Typeface.DEFAULT, depending on the
	 * preference.
	 */
	private Typeface mRobotoRegular, mRobotoThin;

	/**
	 * findViews must run before setViews, because setViews iterates the arrays that findViews
	 * builds and would hit null arrays otherwise.
	 */
	public AppManagerSlider(Context context, View rootView) {
		super(context, (ViewGroup)rootView);
		findViews();
		setViews();
	}

	/**
	 * Opens the Box backup list only when already logged in. Otherwise it starts the login and
	 * shows a toast, so the user has to tap again once login succeeds.
	 */
	private void openBoxListActivity() {
		if (mBoxHelper == null) mBoxHelper = new BoxHelper(mContext);
		if (!mBoxHelper.isLoggedIn()) {
			mBoxHelper.logIn();
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
		} else mContext.startActivity(new Intent(mContext, BoxBackupListActivity.class));
	}

	private void openDriveListActivity() {
		// The Drive helper is built with init(false) and reused on later taps until
		// onActivityResult rebuilds it.
		if (mDriveHelper == null) mDriveHelper = new DriveHelper(mContext).init(false);
		if (!mDriveHelper.isLoggedIn()) {
			mDriveHelper.logIn();
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
		} else mContext.startActivity(new Intent(mContext, DriveBackupListActivity.class));
	}

	private void openDropboxListActivity() {
		// Dropbox uses the shared instance from getInstance instead of constructing a new helper.
		if (mDropboxHelper == null) mDropboxHelper = DropboxHelper.getInstance(mContext);
		if (!mDropboxHelper.isLoggedIn()) {
			mDropboxHelper.logIn();
			Toast.makeText(mContext, R.string.tst_login_first, Toast.LENGTH_LONG).show();
		} else mContext.startActivity(new Intent(mContext, DropboxListActivity.class));
	}

	/**
	 * Each cast assumes the layout's view class for that id, so a different class throws
	 * ClassCastException. An id missing from the layout leaves a null that the loops in setViews
	 * would dereference.
	 */
	protected void findViews() {
		mBtnSchedules = (LinearLayout)findViewById(R.id.btn_schedules);
		mBtnBackupPhoneData = (RelativeLayout)findViewById(R.id.btn_backup_important_data);
		mBtnRestorePhoneData = (RelativeLayout)findViewById(R.id.btn_restore_important_data);
		mBtnRestoreFromNandroid = (LinearLayout)findViewById(R.id.btn_restore_from_nandroid);
		mBtnGoogleDrive = (LinearLayout)findViewById(R.id.btn_google_drive);
		mBtnDropBox = (LinearLayout)findViewById(R.id.btn_dropbox);
		mBtnBox = (LinearLayout)findViewById(R.id.btn_box);
		mBtnBatchOperations = (LinearLayout)findViewById(R.id.btn_batch_operations);
		mBtnUpdateZipCreator = (LinearLayout)findViewById(R.id.btn_update_zip_creator);
		mBtnApkInstaller = (LinearLayout)findViewById(R.id.btn_apk_installer);
		mBtnAppActionsHistory = (LinearLayout)findViewById(R.id.btn_app_actions_history);
		mBtnSystemAppManager = (LinearLayout)findViewById(R.id.btn_system_app_manager);

		mTitleBackupOptions = (TextView)findViewById(R.id.title_backup_options);
		mTitleRestoreOptions = (TextView)findViewById(R.id.title_restore_options);
		mTitleCloudBackups = (TextView)findViewById(R.id.title_cloud_backups);
		mTitleExtraTools = (TextView)findViewById(R.id.title_extra_tools);

		mLabelSchedules = (TextView)findViewById(R.id.label_schedules);
		mLabelBackupPhoneData = (TextView)findViewById(R.id.label_backup_phone_data);
		mLabelBackupPhoneDataSmall = (TextView)findViewById(R.id.label_backup_phone_data_summary);
		mLabelRestorePhoneData = (TextView)findViewById(R.id.label_restore_phone_data);
		mLabelRestorePhoneDataSmall = (TextView)findViewById(R.id.label_restore_phone_data_info);
		mLabelRestoreFromNandroid = (TextView)findViewById(R.id.label_restore_from_nandroid);
		mLabelGoogleDrive = (TextView)findViewById(R.id.label_google_drive);
		mLabelDropBox = (TextView)findViewById(R.id.label_dropbox);
		mLabelBox = (TextView)findViewById(R.id.label_box);
		mLabelBatchOperations = (TextView)findViewById(R.id.label_batch_operations);
		mLabelUpdateZipCreator = (TextView)findViewById(R.id.label_update_zip_creator);
		mLabelApkInstaller = (TextView)findViewById(R.id.label_apk_installer);
		mLabelAppActionsHistory = (TextView)findViewById(R.id.label_app_actions_history);
		mLabelSystemAppManager = (TextView)findViewById(R.id.label_system_app_manager);

		// Only the views listed here receive this object as their click listener.
		mButtonViews = new View[] {mBtnSchedules, mBtnBackupPhoneData,
				mBtnRestorePhoneData, mBtnRestoreFromNandroid, mBtnGoogleDrive,
				mBtnDropBox, mBtnBox, mBtnBatchOperations, mBtnUpdateZipCreator,
				mBtnApkInstaller, mBtnAppActionsHistory, mBtnSystemAppManager};

		mTitleViews = new TextView[] {mTitleBackupOptions, mTitleRestoreOptions,
				mTitleCloudBackups, mTitleExtraTools};

		// Every label gets the thin typeface when custom fonts are on, including the two small
		// summary labels.
		mLabelViews = new TextView[] {mLabelSchedules, mLabelBackupPhoneData,
				mLabelBackupPhoneDataSmall, mLabelRestorePhoneData, mLabelRestorePhoneDataSmall,
				mLabelRestoreFromNandroid, mLabelGoogleDrive, mLabelDropBox,
				mLabelBox, mLabelBatchOperations, mLabelUpdateZipCreator, mLabelApkInstaller,
				mLabelAppActionsHistory, mLabelSystemAppManager};
	}

	/**
	 * Returns true when a helper consumed the result. Because of the else-if, Box is asked only
	 * while mDriveHelper is still null.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mDriveHelper != null) {
			if (mDriveHelper.onActivityResult(requestCode, resultCode, data)) {
				// After Drive handles a result, the helper is replaced by a fresh init(false)
				// instance, so the next isLoggedIn check runs against the new object.
				mDriveHelper = new DriveHelper(mContext).init(false);
				return true;
			}
		} else if (mBoxHelper != null) {
			if (mBoxHelper.onActivityResult(requestCode, resultCode, data)) return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// The premium check runs before the root check. A non-premium user on an unrooted device
		// who taps Dropbox therefore sees only the premium dialog.
		if (!AppUtils.isPremiumVersion(mContext)) {
			if (v == mBtnGoogleDrive || v == mBtnDropBox || v == mBtnBox) {
				AppManagerHelper.showPremiumVersionDialog(mContext);
				return;
			}
		}
		// sIsRooted is a static flag on the activity. For example, on an unrooted device a tap on
		// Schedules shows the root dialog and starts nothing, while Backup phone data is not in
		// the list and proceeds.
		if (!AppManagerActivity.sIsRooted) {
			boolean rootRequired = false;
			View[] rootBtnList = {mBtnSchedules, mBtnRestoreFromNandroid,
					mBtnGoogleDrive, mBtnDropBox, mBtnBox,
					mBtnUpdateZipCreator};
			for (View btn : rootBtnList) if (v == btn) rootRequired = true;
			if (rootRequired) {
				new EasyDialog.Builder(mContext).setTitle(R.string.dt_root_access)
						.setMessage(R.string.dm_need_root_accesss)
						.setPositiveButton(R.string.db_ok, EasyDialog.DIALOG_DISMISS_LISTENER).show();
				return;
			}
		}

		if (v == mBtnSchedules) {
			mContext.startActivity(new Intent(mContext, ScheduleActivity.class));
		}
		else if (v == mBtnBackupPhoneData) new PhoneDataBackup(mContext).showBackupOptions();
		else if (v == mBtnRestorePhoneData) new PhoneDataBackup(mContext).showRestoreDialog();
		else if (v == mBtnRestoreFromNandroid) {
			mContext.startActivity(new Intent(mContext, RomBackupActivity.class));
		}
		else if (v == mBtnGoogleDrive) openDriveListActivity();
		else if (v == mBtnDropBox) openDropboxListActivity();
		else if (v == mBtnBox) openBoxListActivity();
		else if (v == mBtnBatchOperations) {
			// proceed starts as true and an exception leaves it unchanged. As a result, only an
			// explicit false from isAppsLoaded blocks BatchActivity; a failure to reach the backup
			// list does not.
			boolean proceed = true;
			try {
				proceed = AppManagerTab.getTheBackupList().isAppsLoaded();
			} catch (Exception e) {}
			if (proceed) mContext.startActivity(new Intent(mContext, BatchActivity.class));
			else Toast.makeText(mContext, "Please wait until all apps are done loading...", Toast.LENGTH_LONG).show();
		} else if (v == mBtnUpdateZipCreator) {
			// Tries the launch intent of the installed package first and falls back to its store
			// page. If the store link cannot be opened, the exception is swallowed and nothing
			// visible happens.
			PackageManager pm = mContext.getPackageManager();
			Intent i = null;
			try { i = pm.getLaunchIntentForPackage("zip.me"); } catch (Exception e) {}
			if (i == null) {
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=zip.me"));
			}
			try { startActivity(i); } catch (Exception e) {}
		}
		else if (v == mBtnApkInstaller) {
			mContext.startActivity(new Intent(mContext, ApkInstallerActivity.class));
		}
		else if (v == mBtnAppActionsHistory) {
			mContext.startActivity(new Intent(mContext, AppActionsHistoryActivity.class));
		}
		else if (v == mBtnSystemAppManager) {
			AppUtils.launchManageApplicationsSettings(mContext);
		}
	}

	/**
	 * Only the Dropbox and Box helpers are forwarded the resume, and only when they have been
	 * created.
	 */
	public void onResume() {
		if (mDropboxHelper != null) mDropboxHelper.onActivityResume();
		if (mBoxHelper != null) mBoxHelper.onResume();
	}

	/**
	 * Assumes the root view contains a ScrollView with id scrollView1; if it does not, scrollView
	 * is null here.
	 */
	public void scrollToTop() {
		ScrollView scrollView = (ScrollView)mRootView.findViewById(R.id.scrollView1);
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}

	protected void setViews() {
		// Custom fonts default to on when the preference was never set. Labels get the thin face
		// and titles the regular face.
		Prefs prefs = new Prefs(mContext);
		boolean useCustomFonts = prefs.getBoolean("use_custom_fonts_in_app_manager", true);
		if (useCustomFonts) {
			mRobotoRegular = Font.getRobotoRegular(getAssets());
			mRobotoThin = Font.getRobotoThin(getAssets());
			Font.setTypeface(mRobotoThin, mLabelViews);
			Font.setTypeface(mRobotoRegular, mTitleViews);
		} else {
			mRobotoRegular = Typeface.DEFAULT;
			mRobotoThin = Typeface.DEFAULT;
		}
		// Titles are upper-cased in both branches, using the default locale of toUpperCase.
		for (TextView view : mTitleViews) {
			view.setText(view.getText().toString().toUpperCase());
		}
		for (View v : mButtonViews) v.setOnClickListener(this);

		// A long press on any cloud button opens the cloud backup preferences. The premium and
		// root checks live only in onClick, so they do not apply here. Returning true consumes the
		// press so no click follows.
		View.OnLongClickListener l = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mContext.startActivity(new Intent(mContext, CloudBackupPreferences.class));
				return true;
			}
		};
		mBtnBox.setOnLongClickListener(l);
		mBtnDropBox.setOnLongClickListener(l);
		mBtnGoogleDrive.setOnLongClickListener(l);
	}
}
