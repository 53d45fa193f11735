/*
 * Shows the given apps in a multi-choice dialog, with the ones already hidden under the preference
 * key ticked, and writes the ticked package names back when the user saves. Callers build it with
 * the app list, may chain setPrefKey and setOnSavedListener, then call show. The key has to be set
 * before show, because show opens AppPrefs with it and the save handler reuses that same prefs
 * object. The listener runs only after the new list has been written.
 */
package com.valdaza.apps.app.manager.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.utils.AppPrefs;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user tick the apps a list hides. They are saved under the list's key plus
 * "__hidden_packages", joined by commas.
 */
public class HiddenApps {

	public interface OnSavedListener {
		void onSaved();
	}

	private Context mContext;
	private List<AppInfo> mApps;
	/**
	 * Without setPrefKey every caller reads and writes the hidden set under this one default key.
	 */
	private String mPrefKey = AppPrefs.DEFAULT_PREF_KEY;
	private OnSavedListener mOnSavedListener;

	public HiddenApps(Context context, List<AppInfo> apps) {
		mContext = context;
		mApps = apps;
	}

	/**
	 * The names are stored as one string, joined by the list separator; an empty array stores an
	 * empty string. The AppPrefs passed in decides which list's key this value is saved under.
	 */
	public static void setHiddenPackages(AppPrefs prefs, String[] packageNames) {
		prefs.setStringWithKey(AppPrefs.AppListPrefs.KEY_HIDDEN_PACKAGES,
				TextUtils.join(AppPrefs.AppListPrefs.PACKAGE_SEPERATOR, packageNames));
	}

	public HiddenApps setPrefKey(String prefKey) {
		mPrefKey = prefKey;
		return this;
	}

	public HiddenApps setOnSavedListener(OnSavedListener listener) {
		mOnSavedListener = listener;
		return this;
	}

	public void show() {
		final AppPrefs prefs = new AppPrefs(mContext, mPrefKey);
		List<String> hidden = prefs.getHiddenPackages();
		PackageManager pm = mContext.getPackageManager();
		final List<ListItem> items = new ArrayList<ListItem>();
		for (AppInfo app : mApps) {
			ListItem item = new ListItem(app.getAppIcon(mContext.getResources(), pm), app.getAppName(pm),
					hidden.contains(app.packageName));
			// The package name rides along as data so the save handler can map each ticked row
			// back to its package after the rows are sorted.
			item.data = app.packageName;
			items.add(item);
		}
		// Sorting reorders the rows, so from here on a row's position no longer matches its index
		// in mApps; only item.data identifies the app.
		Collections.sort(items, EasyDialog.LIST_ITEM_COMPARATOR);
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.hide_apps)
				.setMultiChoiceItems(items, null)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						List<String> packages = new ArrayList<String>();
						// Reads the checked flags of the same ListItem objects that were given to
						// setMultiChoiceItems.
						for (ListItem item : items) {
							if (item.checked) packages.add((String) item.data);
						}
						setHiddenPackages(prefs, packages.toArray(new String[0]));
						if (mOnSavedListener != null) mOnSavedListener.onSaved();
					}
				}).show();
	}

}
