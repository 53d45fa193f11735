/*
 * Stores named groups of apps in preferences and lets the user pick one as a filter.
 * createAppGroup asks for a name and writes both the group's package list and the updated list of
 * names. showAppGroupsDialog reads the names back, shows each with its app count and the current
 * group ticked, and passes the chosen one to the OnGroupSelectedListener. Group names are the
 * keys, so saving a name that exists replaces that group's packages.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.utils.AppPrefs;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Named sets of apps. The names are kept under "app_groups" and each group's packages under
 * "<name>__app_group", both joined by commas.
 */
public class AppGroups {

	public static final String KEY_APP_GROUPS = "app_groups";

	public interface OnGroupSelectedListener {
		void onGroupSelected(AppGroup group);
	}

	/**
	 * Only the name is kept; the group's packages are looked up through AppPrefs.getAppGroup with
	 * this key.
	 */
	public static class AppGroup {
		public String key;

		public AppGroup(String key) {
			this.key = key;
		}
	}

	private Context mContext;
	private AppPrefs mPrefs;
	private List<AppInfo> mApps = new ArrayList<AppInfo>();
	/**
	 * Empty means no group is selected, so no item is ticked in the dialog.
	 */
	private String mCurrentGroupKey = "";
	private OnGroupSelectedListener mOnGroupSelectedListener;

	public AppGroups(Context context) {
		mContext = context;
		mPrefs = new AppPrefs(context);
	}

	private static List<String> getGroupKeys(AppPrefs prefs) {
		List<String> keys = new ArrayList<String>();
		for (String key : prefs.getString(KEY_APP_GROUPS, "").split(AppPrefs.AppListPrefs.PACKAGE_SEPERATOR)) {
			// An unset preference splits into one empty string. Dropping empty pieces turns that
			// into an empty list.
			if (key.length() > 0) keys.add(key);
		}
		return keys;
	}

	/** Null when no group has that key */
	public static AppGroup getAppGroup(Context context, String key) {
		return getGroupKeys(new AppPrefs(context)).contains(key) ? new AppGroup(key) : null;
	}

	/**
	 * Asks for a name and saves the apps as a group under it.
	 */
	public static void createAppGroup(final AppList appList, final List<AppInfo> apps) {
		new EasyDialog.Builder(appList.getContext())
				.setTitle(R.string.create_app_group)
				.setEditText("", appList.getString(R.string.app_group_name), null)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The separator is replaced by a space so one name cannot split into two
						// entries of the name list. An empty or blank name saves nothing.
						String name = ((EasyDialog) dialog).getEditText().getText().toString()
								.replace(AppPrefs.AppListPrefs.PACKAGE_SEPERATOR, " ").trim();
						if (name.length() == 0) return;
						AppPrefs prefs = appList.getAppPrefs();
						List<String> packages = new ArrayList<String>();
						for (AppInfo app : apps) packages.add(app.packageName);
						prefs.setString(name + AppPrefs.AppListPrefs.KEY_APP_GROUP,
								TextUtils.join(AppPrefs.AppListPrefs.PACKAGE_SEPERATOR, packages));
						List<String> keys = getGroupKeys(prefs);
						// Reusing a name overwrites its packages above but does not add the name a
						// second time.
						if (!keys.contains(name)) keys.add(name);
						prefs.setString(KEY_APP_GROUPS, TextUtils.join(AppPrefs.AppListPrefs.PACKAGE_SEPERATOR, keys));
					}
				}).show();
	}

	public String getCurrentGroupKey() {
		return mCurrentGroupKey;
	}

	public void setCurrentGroupKey(String key) {
		mCurrentGroupKey = key;
	}

	public void setApps(List<AppInfo> apps) {
		mApps = apps;
	}

	public void setOnGroupSelectedListener(OnGroupSelectedListener listener) {
		mOnGroupSelectedListener = listener;
	}

	public void showAppGroupsDialog() {
		final List<String> keys = getGroupKeys(mPrefs);
		if (keys.isEmpty()) {
			new EasyDialog.Builder(mContext).setTitle(R.string.filter_by_app_group)
					.setMessage(R.string.no_app_groups)
					.setPositiveButton(R.string.db_ok, EasyDialog.DIALOG_DISMISS_LISTENER).show();
			return;
		}
		List<ListItem> items = new ArrayList<ListItem>();
		for (String key : keys) {
			ListItem item = new ListItem(null, key,
					mContext.getString(R.string.num_apps, mPrefs.getAppGroup(key).size()));
			item.checked = key.equals(mCurrentGroupKey);
			items.add(item);
		}
		new EasyDialog.Builder(mContext).setTitle(R.string.filter_by_app_group)
				.setSingleChoiceItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mOnGroupSelectedListener != null)
							mOnGroupSelectedListener.onGroupSelected(new AppGroup(keys.get(which)));
					}
				}).setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER).show();
	}

}
