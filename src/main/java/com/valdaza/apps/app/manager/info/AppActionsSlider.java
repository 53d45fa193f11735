/*
 * Builds the list of actions for one app and runs the one the user picks. getActions picks rows
 * from the app's state and tags each row's data with the string id of its label; runAction matches
 * that id back to an action class or an intent. The slider shows the list in its ListView after
 * load and sends taps to runAction, and AppActionsDialog reuses the same two static methods. A new
 * action therefore needs both a row in getActions and a branch in runAction, keyed by the same
 * string id.
 */
package com.valdaza.apps.app.manager.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdaza.apps.app.manager.actions.ApkInstaller;
import com.valdaza.apps.app.manager.actions.App2PhoneMover;
import com.valdaza.apps.app.manager.actions.App2SdMover;
import com.valdaza.apps.app.manager.actions.AppAction.Action;
import com.valdaza.apps.app.manager.actions.AppAction;
import com.valdaza.apps.app.manager.actions.AppBackup;
import com.valdaza.apps.app.manager.actions.AppCacheCleaner;
import com.valdaza.apps.app.manager.actions.AppDataCleaner;
import com.valdaza.apps.app.manager.actions.AppDefroster;
import com.valdaza.apps.app.manager.actions.AppFreezer;
import com.valdaza.apps.app.manager.actions.AppPermissionFixer;
import com.valdaza.apps.app.manager.actions.AppRestore;
import com.valdaza.apps.app.manager.actions.AppShare;
import com.valdaza.apps.app.manager.actions.AppUninstaller;
import com.valdaza.apps.app.manager.actions.AppZipalign;
import com.valdaza.apps.app.manager.actions.DeleteBackup;
import com.valdaza.apps.app.manager.actions.GooglePlayLinker;
import com.valdaza.apps.app.manager.actions.SendBackup;
import com.valdaza.apps.app.manager.actions.SystemAppConverter;
import com.valdaza.apps.app.manager.actions.UserAppConverter;
import com.valdaza.apps.app.manager.activities.AppFreezerActivity;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.apps.dialogs.EasyDialogListAdapter;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.details.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sliding menu of the app details screen: the actions for one app. The actions dialog shows
 * the same list through getActions and runAction.
 */
public class AppActionsSlider extends AndroidView implements AdapterView.OnItemClickListener {

	private ListView mListView;
	/**
	 * Set by load; onItemClick passes it to runAction, so load has to run before the list can be
	 * tapped.
	 */
	private AppInfo mAppInfo;

	public AppActionsSlider(Activity activity, ViewGroup rootView) {
		super(activity, rootView);
		mListView = (ListView) findViewById(R.id.actions_list);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * The Action only picks the row's icon through AppAction.getActionDrawableId, while the
	 * label's string id goes into data and decides what runs. That is how rows sharing one Action,
	 * such as the two restore rows, still run different code.
	 */
	private static void add(Context context, List<ListItem> items, int stringId, Action action) {
		ListItem item = new ListItem(context.getResources().getDrawable(AppAction.getActionDrawableId(action)),
				context.getString(stringId));
		item.data = stringId;
		items.add(item);
	}

	/**
	 * A backup can be restored, deleted or sent, an APK file installed, an installed app gets the
	 * actions that fit its state.
	 */
	public static List<ListItem> getActions(Context context, AppInfo app) {
		PackageManager pm = context.getPackageManager();
		List<ListItem> items = new ArrayList<ListItem>();
		// A backup gets exactly four rows and returns early. This test has to come before the
		// isFromFile test, since isBackup also requires isFromFile; otherwise a backup would get
		// only the install row.
		if (app.isBackup()) {
			add(context, items, R.string.restore_app_and_data, Action.Restore);
			add(context, items, R.string.restore_app_only, Action.Restore);
			add(context, items, R.string.delete_backup, Action.Delete_Backup);
			add(context, items, R.string.send, Action.Backup);
			return items;
		}
		// An APK file that is not a backup gets only the install row.
		if (app.isFromFile) {
			add(context, items, R.string.install, Action.Install);
			return items;
		}
		// The launch row appears only when the package has a launch intent, and it borrows the
		// Install icon.
		if (pm.getLaunchIntentForPackage(app.packageName) != null) {
			add(context, items, R.string.launch, Action.Install);
		}
		add(context, items, R.string.backup_app_and_data, Action.Backup);
		add(context, items, R.string.backup_app_only, Action.Backup);
		// isFrozen(pm) queries the live state and also refreshes the frozen flag cached in
		// AppInfo, so the label matches the current state.
		add(context, items, app.isFrozen(pm) ? R.string.defrost : R.string.freeze, Action.Freeze);
		add(context, items, R.string.component_freezer, Action.Freeze);
		add(context, items, R.string.uninstall, Action.Uninstall);
		add(context, items, R.string.wipe_data, Action.Wipe_Data);
		add(context, items, R.string.wipe_cache, Action.Wipe_Cache);
		add(context, items, R.string.fix_permissions, Action.Fix_Permissions);
		add(context, items, R.string.zipalign, Action.Zipalign);
		// Exactly one of the two move rows is added, depending on where the app is installed now.
		if (app.isInstalledToExternalStorage()) {
			add(context, items, R.string.move_to_phone, Action.Move_To_Phone);
		} else {
			add(context, items, R.string.move_to_sd, Action.Move_To_SD_Card);
		}
		// The label flips with isSystemApp, but both labels use the Convert_To_User_App icon.
		add(context, items, app.isSystemApp() ? R.string.convert_to_user_app : R.string.convert_to_system_app,
				Action.Convert_To_User_App);
		add(context, items, R.string.link_to_google_play, Action.Link_To_Google_Play);
		add(context, items, R.string.break_google_play_link, Action.Break_Google_Play_Link);
		add(context, items, R.string.view_in_google_play, Action.Link_To_Google_Play);
		add(context, items, R.string.share, Action.Backup);
		return items;
	}

	/**
	 * Compares the id against each label's string id in turn. An id that matches no branch does
	 * nothing. The two "only" variants turn off data through setRestoreAppData(false) or
	 * setBackupData(false) on the same classes the full variants use.
	 */
	public static void runAction(Context c, AppInfo app, int stringId) {
		if (stringId == R.string.restore_app_and_data) new AppRestore(c).restore(app);
		else if (stringId == R.string.restore_app_only) new AppRestore(c).setRestoreAppData(false).restore(app);
		else if (stringId == R.string.delete_backup) new DeleteBackup(c).delete(app);
		else if (stringId == R.string.send) new SendBackup(c).send(app);
		else if (stringId == R.string.install) new ApkInstaller(c).install(app);
		else if (stringId == R.string.launch) AppUtils.launchApp(c, app.packageName);
		else if (stringId == R.string.backup_app_and_data) new AppBackup(c).backup(app);
		else if (stringId == R.string.backup_app_only) new AppBackup(c).setBackupData(false).backup(app);
		else if (stringId == R.string.freeze) new AppFreezer(c).freeze(app);
		else if (stringId == R.string.defrost) new AppDefroster(c).defrost(app);
		else if (stringId == R.string.component_freezer) c.startActivity(new Intent(c, AppFreezerActivity.class)
				.putExtra(AppFreezerActivity.EXTRA_PACKAGE_NAME, app.packageName));
		else if (stringId == R.string.uninstall) new AppUninstaller(c).uninstall(app);
		else if (stringId == R.string.wipe_data) new AppDataCleaner(c).clearData(app);
		else if (stringId == R.string.wipe_cache) new AppCacheCleaner(c).clearCache(app);
		else if (stringId == R.string.fix_permissions) new AppPermissionFixer(c).fixPermissions(app);
		else if (stringId == R.string.zipalign) new AppZipalign(c).zipalign(app);
		else if (stringId == R.string.move_to_phone) new App2PhoneMover(c).move2phone(app);
		else if (stringId == R.string.move_to_sd) new App2SdMover(c).move2sd(app);
		else if (stringId == R.string.convert_to_user_app) new UserAppConverter(c).convertToUserApp(app);
		else if (stringId == R.string.convert_to_system_app) new SystemAppConverter(c).convertToSystemApp(app);
		else if (stringId == R.string.link_to_google_play) new GooglePlayLinker(c).linkToGooglePlayStore(app);
		else if (stringId == R.string.break_google_play_link) new GooglePlayLinker(c).breakGooglePlayLink(app);
		else if (stringId == R.string.view_in_google_play) AppUtils.openAppDetailsInGooglePlay(c, app.packageName);
		else if (stringId == R.string.share) new AppShare(c).share(app);
	}

	/**
	 * Builds a new adapter on every call, so loading another app replaces the whole list.
	 */
	public void load(AppInfo appInfo) {
		mAppInfo = appInfo;
		mListView.setAdapter(new EasyDialogListAdapter(mContext, getActions(mContext, appInfo),
				EasyDialogListAdapter.TYPE_ITEMS));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's data is the boxed string id that add stored, unboxed here for runAction.
		runAction(mContext, mAppInfo, (Integer) ((ListItem) parent.getItemAtPosition(position)).data);
	}

}
