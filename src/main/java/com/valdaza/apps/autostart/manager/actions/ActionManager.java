/*
 * Builds the long-press menu for an app and carries out each choice: killing it, opening the
 * freezer screen or system pages, uninstalling, launching, restoring receivers and showing
 * receiver details. getLongClickOptions tags each menu entry with one of the integer option codes
 * below. showLongClickOptions and showQuickAction present those entries and pass the picked code
 * to handleLongClick. Receiver state changes go through setComponentState, which runs a pm command
 * in a root shell. restoreDefaultStates and toggleReceiver run that on a new thread and post the
 * outcome back through mHandler to the thread that built this object.
 */
package com.valdaza.apps.autostart.manager.actions;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.autostart.manager.activities.AdvancedFreezerActivity;
import com.valdaza.apps.autostart.manager.data.AppList;
import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;
import com.valdaza.apps.autostart.manager.util.EnabledFeatures;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.root.shell.Shell;
import com.jrummyapps.autostartmanager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActionManager {
	private static final String TAG = "ActionManager";

	/**
	 * Option codes stored in each menu entry's data field; handleLongClick reads the same values
	 * back to pick its branch, so each code must stay distinct.
	 */
	private static final int KILL_APP = 0;
	private static final int ADVANCED_FREEZER = 1;
	private static final int RESTORE_RECEIVERS = 2;
	private static final int APP_DETAILS = 3;
	private static final int APP_INFO = 4;
	private static final int UNINSTALL_APP = 5;
	private static final int LAUNCH_APP = 6;
	private static final int FIND_IN_MARKET = 7;
	private int mThemeId;
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs
	 * this ActionManager; background results posted here run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Context mContext;

	/**
	 * Uses EasyDialog's default theme for every dialog this instance builds.
	 */
	public ActionManager(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public ActionManager(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}

	public static final Drawable getAppIcon(Context context, String packageName) {
		return getAppIcon(context.getPackageManager(), packageName);
	}

	/**
	 * Returns null instead of throwing when the package is not installed, so callers must handle a
	 * missing icon.
	 */
	public static final Drawable getAppIcon(PackageManager pm,
			String packageName) {
		try {
			return pm.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static final boolean isPackageInstalled(Context context,
			String packageName) {
		return isPackageInstalled(context.getPackageManager(), packageName);
	}

	/**
	 * Is the package installed?
	 */
	public static final boolean isPackageInstalled(PackageManager pm,
			String packageName) {
		try {
			return pm.getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Picks the Settings activity and argument format by API level: below Froyo the package goes
	 * in a named extra, on Froyo exactly in a "pkg" extra, and on later releases as a data URI
	 * with the "pkg" scheme. Returns false if startActivity throws anything, for example when that
	 * activity is absent.
	 */
	public static boolean openAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the Intent start from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName",
					packageName);
		} else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", packageName);
		} else {
			intent.setClassName("com.android.settings",
					"com.android.settings.applications.InstalledAppDetails");
			intent.setData(Uri.fromParts("pkg", packageName, null));
		}

		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void restartPackage(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// If the target is this app itself and the context is an Activity, the Activity is
		// finished before the restart request.
		if (packageName.equals(context.getPackageName())
				&& context instanceof Activity) {
			((Activity) context).finish();
		}
		am.restartPackage(packageName);
	}

	/**
	 * Builds "pm enable" or "pm disable" plus the quoted component path, runs it through the root
	 * shell, logs the command and both outputs, and returns the shell result.
	 */
	public static Shell.CommandResult setComponentState(boolean enabled,
			String clsPath) {
		StringBuilder state = new StringBuilder();
		state.append("pm ");
		if (enabled) {
			state.append("enable");
		} else {
			state.append("disable");
		}

		state.append(" '");
		// Wraps the path in single quotes for the shell; each embedded quote becomes '\'' (close,
		// escaped quote, reopen), so a'b is sent as 'a'\''b'.
		state.append(clsPath.replace("'", "'\\''"));
		state.append("'");

		Shell.CommandResult result = Shell.RootShell.execute(new String[] { state.toString() });
		StringBuilder line = new StringBuilder("--- ");
		line.append(clsPath);
		line.append(" ---");
		// A row of dashes as long as the header line, so "--- x/.Y ---" (12 characters) is closed
		// by 12 dashes in the log.
		StringBuilder eq = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			eq.append("-");
		}
		Log.i(TAG, line.toString());
		Log.i(TAG, "cmd:    " + state.toString());
		Log.i(TAG, "stdout: " + result.stdout);
		Log.i(TAG, "stderr: " + result.stderr);
		Log.i(TAG, eq.toString());
		return result;
	}

	public List<EasyDialog.ListItem> getLongClickOptions(final ApplicationPackage ap) {
		List<EasyDialog.ListItem> listItems = new ArrayList<EasyDialog.ListItem>();
		final Resources res = mContext.getResources();

		// A kill entry is added for each running process whose name equals the package name; with
		// no matches, or a null list, the menu has no kill option.
		List<ActivityManager.RunningAppProcessInfo> runningAppList = AppList
				.getRunningApps();
		if (runningAppList != null) {
			for (ActivityManager.RunningAppProcessInfo rap : runningAppList) {
				if (rap.processName.equals(ap.getPackageName())) {
					EasyDialog.ListItem killApp = new EasyDialog.ListItem();
					killApp.icon = res.getDrawable(R.drawable.tb_deselect);
					killApp.label = res.getString(R.string.a_kill);
					killApp.data = KILL_APP;
					listItems.add(killApp);
				}
			}
		}
		EasyDialog.ListItem advFreeze = new EasyDialog.ListItem();
		advFreeze.icon = res.getDrawable(R.drawable.tb_prefs);
		advFreeze.label = res.getString(R.string.a_advanced_freezer);
		advFreeze.data = ADVANCED_FREEZER;
		listItems.add(advFreeze);

		EasyDialog.ListItem restoreToDefault = new EasyDialog.ListItem();
		restoreToDefault.icon = res.getDrawable(R.drawable.tb_refresh);
		restoreToDefault.label = res.getString(R.string.a_restore_receivers);
		restoreToDefault.data = RESTORE_RECEIVERS;
		listItems.add(restoreToDefault);

		EasyDialog.ListItem details = new EasyDialog.ListItem();
		details.icon = res.getDrawable(R.drawable.info);
		details.label = res.getString(R.string.a_details);
		details.data = APP_DETAILS;
		listItems.add(details);

		// The Settings app's icon is used for the app-info entry; it is null if that package is
		// not found, and the entry is still added.
		Drawable d = getAppIcon(mContext, "com.android.settings");
		EasyDialog.ListItem appInfo = new EasyDialog.ListItem();
		appInfo.icon = d;
		appInfo.label = res.getString(R.string.a_app_info);
		appInfo.data = APP_INFO;
		listItems.add(appInfo);

		EasyDialog.ListItem uninstallApp = new EasyDialog.ListItem();
		uninstallApp.icon = res.getDrawable(R.drawable.tb_delete);
		uninstallApp.label = res.getString(R.string.a_uninstall_app);
		uninstallApp.data = UNINSTALL_APP;
		listItems.add(uninstallApp);

		EasyDialog.ListItem launchApp = new EasyDialog.ListItem();
		launchApp.icon = ap.getAppIcon();
		launchApp.label = res.getString(R.string.a_launch_app);
		launchApp.data = LAUNCH_APP;
		listItems.add(launchApp);

		// The market entry is only offered when the market app's icon was found, as a check that
		// it is installed.
		d = getAppIcon(mContext, "com.android.vending");
		if (d != null) {
			EasyDialog.ListItem findInMarket = new EasyDialog.ListItem();
			findInMarket.icon = d;
			findInMarket.label = res.getString(R.string.a_find_in_market);
			findInMarket.data = FIND_IN_MARKET;
			listItems.add(findInMarket);
		}
		return listItems;
	}

	public void handleLongClick(ApplicationPackage ap, int option) {
		if (option == KILL_APP) {
			// After the restart request, the first matching process is removed from the list
			// getRunningApps returns, and the adapter is told to redraw.
			restartPackage(mContext, ap.getPackageName());
			List<ActivityManager.RunningAppProcessInfo> runningAppList = AppList
					.getRunningApps();
			if (runningAppList != null) {
				Iterator<ActivityManager.RunningAppProcessInfo> pkgListI = runningAppList
						.iterator();
				while (pkgListI.hasNext()) {
					ActivityManager.RunningAppProcessInfo rap = pkgListI.next();
					if (rap.processName.equals(ap.getPackageName())) {
						pkgListI.remove();
						break;
					}
				}
				AppList al = AppList.getAppList();
				if (al != null && al.getAdapter() != null) {
					al.getAdapter().notifyDataSetChanged();
				}
			}
		} else if (option == ADVANCED_FREEZER) {
			// When the feature is off, the pro-feature listener is notified instead, if one is
			// set; nothing happens if it is null.
			if (!EnabledFeatures.ENABLE_ADVANCED_FREEZER) {
				if (EnabledFeatures.mOnProFeatureClickedListener != null) {
					EnabledFeatures.mOnProFeatureClickedListener
							.OnProFeatureClicked();
				}
			} else {
				Intent freeze = new Intent(mContext,
						AdvancedFreezerActivity.class);
				// The freezer activity receives the target package under the "PACKAGE_NAME" extra.
				freeze.putExtra("PACKAGE_NAME", ap.getPackageName());
				mContext.startActivity(freeze);
			}
		} else if (option == RESTORE_RECEIVERS) {
			// The callback runs on mHandler's thread after the worker finishes, so it can touch
			// the adapter and show a Toast.
			restoreDefaultStates(ap, new OnRestoreDefaultStateListener() {

				public void OnComplete(ApplicationPackage ap,
						List<HashMap<String, Object>> restored) {
					AppList al = AppList.getAppList();
					if (al != null)
						al.getAdapter().notifyDataSetChanged();

					// Counts only entries whose "success" value is Boolean true; if three
					// receivers differed and two commands succeeded, the Toast reports 2.
					int total = 0;
					for (HashMap<String, Object> hm : restored) {
						Object obj = hm.get("success");
						if (obj != null && obj instanceof Boolean
								&& (Boolean) obj) {
							total++;
						}
					}
					Toast.makeText(
							mContext,
							mContext.getString(R.string.tst_restored_receivers,
									total), Toast.LENGTH_LONG).show();
				}

			});
		} else if (option == APP_DETAILS) {
			showDetails(ap.getReceivers());
		} else if (option == APP_INFO) {
			openAppDetails(mContext, ap.getPackageName());
		} else if (option == UNINSTALL_APP) {
			// Asks the system uninstaller via ACTION_DELETE with a "package:" URI; failures to
			// start it are ignored silently.
			Intent uninstall = new Intent(Intent.ACTION_DELETE,
					Uri.parse("package:" + ap.getPackageName()));
			try {
				mContext.startActivity(uninstall);
			} catch (ActivityNotFoundException e) {
				// Unable to launch uninstaller
			} catch (NullPointerException e) {
				// Could not find package?
			}
		} else if (option == LAUNCH_APP) {
			Intent launch = mContext.getPackageManager()
					.getLaunchIntentForPackage(ap.getPackageName());
			// packages without a launcher activity have no launch intent
			if (launch != null) {
				try {
					mContext.startActivity(launch);
				} catch (ActivityNotFoundException e) {
					// no activity to handle the launch intent
				}
			}
		} else if (option == FIND_IN_MARKET) {
			try {
				Intent launchMarket = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + ap.getPackageName()));
				mContext.startActivity(launchMarket);
			} catch (ActivityNotFoundException e) {
				// no market app available
			}
		}
	}

	/**
	 * Receives the app and one map per receiver that was changed, each with "receiver" (the
	 * Receiver) and "success" (a Boolean).
	 */
	public interface OnRestoreDefaultStateListener {
		void OnComplete(ApplicationPackage ap,
				List<HashMap<String, Object>> restored);
	}

	/**
	 * Changes only receivers whose current state differs from their default, one root command
	 * each; receivers already at their default add no map, so the list can be empty.
	 */
	public void restoreDefaultStates(final ApplicationPackage ap,
			final OnRestoreDefaultStateListener listener) {
		new Thread() {
			@Override
			public void run() {
				// Gives the worker thread its own Looper, so code on it that needs one does not
				// throw.
				Looper.prepare();
				List<Receiver> receivers = ap.getReceivers();
				final List<HashMap<String, Object>> restoreList = new ArrayList<HashMap<String, Object>>();
				for (Receiver r : receivers) {
					boolean defaultState = r.getDefaultEnabledState();
					boolean currentState = r.isEnabled();
					if (defaultState != currentState) {
						Shell.CommandResult result = setComponentState(defaultState,
								r.getClsPath());

						HashMap<String, Object> hm = new HashMap<String, Object>();
						hm.put("receiver", r);
						hm.put("success", result.success());
						restoreList.add(hm);

						// The Receiver object is updated only when the command succeeded, so on
						// failure it keeps reporting the state still in effect.
						if (result.success())
							r.setEnabled(defaultState);
					}
				}
				// The listener is invoked through mHandler, so it runs on the thread that
				// constructed this object; a null listener is skipped.
				mHandler.post(new Runnable() {

					public void run() {
						if (listener != null)
							listener.OnComplete(ap, restoreList);
					}

				});
			}
		}.start();
	}

	/**
	 * Wraps one receiver in a list so both overloads share the same dialog code.
	 */
	public void showDetails(Receiver receiver) {
		List<Receiver> receivers = new ArrayList<Receiver>();
		receivers.add(receiver);

		showDetails(receivers);
	}

	public void showDetails(List<Receiver> receiverList) {

		// A null or empty list returns without showing any dialog.
		if (receiverList == null || receiverList.isEmpty()) {
			return;
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(mContext);
		ScrollView sv = new ScrollView(mContext);
		sv.setLayoutParams(params);
		ll.setLayoutParams(params);
		ll.setOrientation(LinearLayout.VERTICAL);
		for (Receiver r : receiverList) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each receiver gets its own inflated row, passing ll as parent only for layout
			// parameters; the row is added to ll explicitly at the end of the loop.
			View v = inflater.inflate(R.layout.asm_receiver_info, ll, false);

			TextView name = (TextView) v.findViewById(R.id.receiver_name);
			TextView defaultState = (TextView) v
					.findViewById(R.id.default_state);
			TextView intentFiltersTitle = (TextView) v
					.findViewById(R.id.intents_title);
			LinearLayout intentFilters = (LinearLayout) v
					.findViewById(R.id.intent_filters);

			name.setText(r.getReceiverDisplayName());
			defaultState.setText(r.getDefaultEnabledState() ? R.string.enabled
					: R.string.disabled);
			// With no intent filters, both the filter list and its title are hidden instead of
			// showing an empty section.
			if (r.getIntentFilters() == null || r.getIntentFilters().isEmpty()) {
				intentFilters.setVisibility(View.GONE);
				intentFiltersTitle.setVisibility(View.GONE);
			} else {
				for (String intent : r.getIntentFilters()) {
					TextView tv = new TextView(mContext);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// The left margin converts 16 dp to pixels as 16 times densityDpi/160; at 320
					// dpi that is 16 × 2 = 32 px. The top margin is a raw 2 px.
					lp.setMargins(
							(int) (16 * (mContext.getResources()
									.getDisplayMetrics().densityDpi / 160.0f)),
							2, 0, 0);

					tv.setLayoutParams(lp);

					tv.setText(intent);
					tv.setSingleLine(true);
					tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					// A repeat limit of -1 scrolls the marquee without end; setSelected(true) is
					// needed for a marquee to start moving.
					tv.setMarqueeRepeatLimit(-1);
					tv.setSelected(true);

					intentFilters.addView(tv);
				}
			}

			ll.addView(v);
		}

		sv.addView(ll);

		// The dialog title and icon come from the first receiver, so the list is expected to hold
		// receivers of one app.
		String title = receiverList.get(0).getAppName();
		Drawable icon = receiverList.get(0).getAppIcon();
		new EasyDialog.Builder(mContext, mThemeId)
				.setTitle(title)
				.setIcon(icon)
				.setView(sv)
				.setPositiveButton(R.string.db_close,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).show();
	}

	public void showLongClickOptions(final ApplicationPackage applicationPackage) {
		final List<EasyDialog.ListItem> listItems = getLongClickOptions(applicationPackage);
		new EasyDialog.Builder(mContext, mThemeId)
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.setIcon(applicationPackage.getAppIcon())
				.setTitle(applicationPackage.getAppName())
				.setItems(listItems, new DialogInterface.OnClickListener() {

					// The clicked position is used as an index into the same list passed to
					// setItems, so its order must match the shown order.
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The entry's data holds the option code set in getLongClickOptions.
						int option = (Integer) listItems.get(which).data;
						handleLongClick(applicationPackage, option);
					}

				}).show();
	}

	public void showQuickAction(View anchor,
			final ApplicationPackage applicationPackage) {
		final List<EasyDialog.ListItem> listItems = getLongClickOptions(applicationPackage);
		final QuickAction quickAction = new QuickAction(mContext);

		// Action items are added in list order, so the position given to the click listener maps
		// straight back into listItems.
		for (EasyDialog.ListItem li : listItems) {
			final Drawable icon = li.icon;
			final String title = li.label;

			final ActionItem actionItem = new ActionItem();
			actionItem.setIcon(icon);
			actionItem.setTitle(title);

			quickAction.addActionItem(actionItem);
		}

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				int option = (Integer) listItems.get(pos).data;
				handleLongClick(applicationPackage, option);
			}

		});

		quickAction.show(anchor);
	}

	/**
	 * OnStart is called on the caller's thread before any work; OnFinished is posted later through
	 * mHandler with the command's success flag.
	 */
	public interface OnToggleReceiverListener {
		void OnStart(Receiver receiver);

		void OnFinished(Receiver receiver, boolean success);
	}

	/**
	 * Sets the component to the opposite of what receiver.isEnabled() reports when the worker
	 * thread runs; this method does not change the Receiver object's enabled flag.
	 */
	public void toggleReceiver(final Receiver receiver,
			final OnToggleReceiverListener listener) {
		if (listener != null) {
			listener.OnStart(receiver);
		}
		new Thread() {

			@Override
			public void run() {
				// As in restoreDefaultStates, the worker thread gets a Looper before running the
				// shell command.
				Looper.prepare();
				final Shell.CommandResult result = setComponentState(
						!receiver.isEnabled(), receiver.getClsPath());
				mHandler.post(new Runnable() {

					public void run() {
						if (listener != null) {
							listener.OnFinished(receiver, result.success());
						}
					}

				});
			}

		}.start();
	}
}
