/*
 * Builds the contents of the app's sliding side menu inside a given root view and handles its
 * clicks and toggles. The constructor looks up the views, attaches listeners, and fills three
 * lists: a fixed list of settings screens, a list of extra tools that depends on which packages
 * are installed, and an app-info list with changelog, bug report and share entries. The class is
 * itself the click listener for four social and rating buttons and the checked-change listener for
 * the wireless-ADB switch. Turning that switch runs root shell commands that restart adbd on a TCP
 * port or turn that port off.
 */
package com.valdaza.apps.rom.toolbox.SlidingMenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.cpu.control.activities.CpuControlPrefs;
import com.valdaza.apps.icon.changer.activities.StatusbarIconPrefs;
import com.valdaza.apps.rom.installer.activities.RomInstallerPreferences;
import com.valdaza.apps.rom.toolbox.RomToolboxActivity;
import com.valdaza.apps.rom.toolbox.cross_promo.CrossPromoActivity;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.task.manager.activities.TaskManagerPrefs;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.bootanimations.activities.BootAnimationPrefs;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.font.manager.activities.FontInstallerPrefs;
import com.valdaza.liberty.toolboxprp.ChangelogActivity;
import com.valdaza.liberty.toolboxprp.MainPreferences;
import com.valdaza.liberty.toolboxprp.R;
import com.valdaza.scripter.activities.ScripterPrefs;

import jackpal.androidterm.TermPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RomToolboxSlidingMenu implements OnClickListener, OnCheckedChangeListener {

	private static final String AOKP_ROM_CONTROL_PNAME = "com.aokp.romcontrol";

	/**
	 * Parallel to PREFERENCE_ACTIVITIES and SETTINGS_TITLES: entry i of each array describes the
	 * same menu row, so all three must keep the same length and order (12 entries each).
	 */
	private static final int[] SETTINGS_ICONS = { R.drawable.ic_action_settings,
			R.drawable.ic_action_google_play, R.drawable.ic_launcher_boot_animations,
			R.drawable.ic_launcher_cpu_control, R.drawable.ic_launcher_ad_blocker,
			R.drawable.ic_launcher_fontfix, R.drawable.ic_launcher_icon_changer,
			R.drawable.ic_launcher_task_manager, R.drawable.ic_launcher_rom_installer,
			R.drawable.ic_launcher_root_browser_classic, R.drawable.ic_launcher_scripter,
			R.drawable.ic_launcher_terminal };
	private static final Class<?>[] PREFERENCE_ACTIVITIES = { MainPreferences.class,
			CrossPromoActivity.class, BootAnimationPrefs.class, CpuControlPrefs.class,
			AdBlockerPrefs.class, FontInstallerPrefs.class, StatusbarIconPrefs.class,
			TaskManagerPrefs.class, RomInstallerPreferences.class, RootBrowserPrefs.class,
			ScripterPrefs.class, TermPreferences.class };
	/**
	 * Read by loadSettingsLayout to bound the loop and to pick out two rows by resource ID: the
	 * long-click row and the last row, which gets no divider.
	 */
	private static final int[] SETTINGS_TITLES = { R.string.prefs_title_main, R.string.qa_more_apps,
			R.string.prefs_title_boot_animations, R.string.prefs_title_cpu_control,
			R.string.title_dns_changer, R.string.prefs_title_font_installer,
			R.string.prefs_title_icon_changer, R.string.prefs_title_memory_manager,
			R.string.prefs_title_rom_manager, R.string.prefs_title_root_browser,
			R.string.prefs_title_scripter, R.string.prefs_title_terminal_emulator };
	private static final String BUSYBOX_INSTALLER_PNAME = "com.valdaza.busybox.installer";
	private static final String BUSYBOX_INSTALLER_PRO_PNAME = "com.valdaza.busybox.installer.pro";
	private static final String CM_PARTS_PNAME = "com.cyanogenmod.cmparts";
	private static final String DONATE_ID = "donate_to_valdaza_apps";

	/**
	 * Compared with the running package name to decide whether to add an entry that opens the
	 * store page for the other package.
	 */
	public static final String ROM_TOOLBOX_LITE_PNAME = "com.valdaza.liberty.toolbox";
	public static final String ROM_TOOLBOX_PRO_PNAME = "com.valdaza.liberty.toolboxprp";
	private static final String SUPERSU_PNAME = "eu.chainfire.supersu";
	private static final String SUPERUSER_PNAME = "com.noshufou.android.su";
	private static final String TMOBILE_THEME_CHOOSER = "com.tmobile.themechooser";

	private RomToolboxActivity mActivity;
	private TextView mAdbCommandText;
	private Switch mAdbWirelessSwitch;
	private ToggleButton mAdbWirelessToggle;
	private TextView mAppInfo;
	private LinearLayout mAppInfoLayout;
	private Context mContext;
	private LinearLayout mEmailUsBtn;
	private LinearLayout mExtraToolsLayout;
	private LinearLayout mFollowUsBtn;
	private LinearLayout mLikeUsBtn;
	private LinearLayout mRateAppBtn;
	private View mRootView;
	private LinearLayout mSettingsLayout;

	/**
	 * The call order matters: findViews fills the view fields that every later step uses, so it
	 * must run first.
	 */
	public RomToolboxSlidingMenu(RomToolboxActivity activity, View rootView) {
		mActivity = activity;
		mContext = activity;
		mRootView = rootView;

		findViews();
		setListeners();
		loadSettingsLayout();
		loadExtraToolsLayout();
		loadAppInfoLayout();
		setAppInfo();
	}

	/**
	 * Appends a 1-pixel-high, full-width line to parent, inset 8dp on the left and 10dp on the
	 * right. The two list loaders build the same divider inline instead of calling this.
	 */
	private void addDivider(LinearLayout parent) {
		LinearLayout dividerLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		params.setMargins((int) AndroidView.convertDpToPixel(8, mContext), 0,
				(int) AndroidView.convertDpToPixel(10, mContext), 0);
		dividerLayout.setLayoutParams(params);
		dividerLayout.setBackgroundColor(0xFF4D4D4D);
		parent.addView(dividerLayout);
	}

	private void findViews() {
		mLikeUsBtn = (LinearLayout) mRootView.findViewById(R.id.like_us);
		mFollowUsBtn = (LinearLayout) mRootView.findViewById(R.id.follow_us);
		mEmailUsBtn = (LinearLayout) mRootView.findViewById(R.id.email_us);
		mRateAppBtn = (LinearLayout) mRootView.findViewById(R.id.rate_app);
		mSettingsLayout = (LinearLayout) mRootView.findViewById(R.id.settings_layout);
		mExtraToolsLayout = (LinearLayout) mRootView.findViewById(R.id.extra_tools_layout);
		// The same layout ID is cast to Switch on API 14 and newer, and to ToggleButton on older
		// versions. Only one of the two fields is set; the other stays null. setListeners and
		// onCheckedChanged branch or compare the same way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mAdbWirelessSwitch = (Switch) mRootView.findViewById(R.id.adb_wireless_switch);
		else
			mAdbWirelessToggle = (ToggleButton) mRootView.findViewById(R.id.adb_wireless_switch);
		mAdbCommandText = (TextView) mRootView.findViewById(R.id.adb_command);
		mAppInfoLayout = (LinearLayout) mRootView.findViewById(R.id.app_info_layout);
		mAppInfo = (TextView) mRootView.findViewById(R.id.app_info);
	}

	/**
	 * Returns the menu entries for optional tools. Each entry has an icon, a title and an intent,
	 * and whether it appears depends on what is installed.
	 */
	private List<ExtraTool> getExtraTools() {
		List<ExtraTool> tools = new ArrayList<ExtraTool>();
		PackageManager pm = mContext.getPackageManager();
		PackageInfo aokp = RomToolboxHelper.getPackageInfo(pm, AOKP_ROM_CONTROL_PNAME);
		PackageInfo cmparts = RomToolboxHelper.getPackageInfo(pm, CM_PARTS_PNAME);
		PackageInfo superuser = RomToolboxHelper.getPackageInfo(pm, SUPERUSER_PNAME);
		PackageInfo supersu = RomToolboxHelper.getPackageInfo(pm, SUPERSU_PNAME);
		PackageInfo busyboxInstaller = RomToolboxHelper.getPackageInfo(pm, BUSYBOX_INSTALLER_PNAME);
		PackageInfo busyboxInstallerPro = RomToolboxHelper.getPackageInfo(pm, BUSYBOX_INSTALLER_PRO_PNAME);
		PackageInfo tmobileThemeChooser = RomToolboxHelper.getPackageInfo(pm, TMOBILE_THEME_CHOOSER);

		// This entry appears only when the app runs under the lite package name.
		if (mContext.getPackageName().equals(ROM_TOOLBOX_LITE_PNAME)) {
			ExtraTool option = new ExtraTool();
			option.icon = mContext.getResources().getDrawable(R.drawable.appicon);
			option.title = mContext.getString(R.string.rtp);
			option.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ ROM_TOOLBOX_PRO_PNAME));
			tools.add(option);
		}
		// At most one of these two packages is listed, and the first wins if both are installed.
		if (superuser != null)
			tools.add(new ExtraTool(pm, superuser));
		else if (supersu != null)
			tools.add(new ExtraTool(pm, supersu));
		// These packages are started through an explicit activity class name, not through the
		// package manager's launch intent.
		if (aokp != null) {
			ExtraTool option = new ExtraTool();
			ApplicationInfo ai = aokp.applicationInfo;
			option.icon = ai.loadIcon(pm);
			option.title = ai.loadLabel(pm).toString();
			option.intent = new Intent(Intent.ACTION_MAIN);
			option.intent.setClassName(AOKP_ROM_CONTROL_PNAME,
					"com.aokp.romcontrol.ROMControlActivity");
			tools.add(option);
		}
		if (cmparts != null) {
			ExtraTool option = new ExtraTool();
			ApplicationInfo ai = cmparts.applicationInfo;
			option.icon = ai.loadIcon(pm);
			option.title = ai.loadLabel(pm).toString();
			option.intent = new Intent(Intent.ACTION_MAIN);
			option.intent.setClassName(CM_PARTS_PNAME,
					"com.cyanogenmod.cmparts.activities.MainActivity");
			tools.add(option);
		}
		// There is always exactly one busybox entry. It is the free installer if installed,
		// otherwise the pro installer, otherwise a store link built from the free package name.
		if (busyboxInstaller != null)
			tools.add(new ExtraTool(pm, busyboxInstaller));
		else if (busyboxInstallerPro != null)
			tools.add(new ExtraTool(pm, busyboxInstallerPro));
		else {
			ExtraTool option = new ExtraTool();
			option.icon = mContext.getResources().getDrawable(R.drawable.ic_launcher_busybox_installer);
			option.title = mContext.getString(R.string.title_busybox_installer);
			option.intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ "com.valdaza.busybox.installer"));
			tools.add(option);
		}
		if (tmobileThemeChooser != null) {
			ExtraTool option = new ExtraTool();
			ApplicationInfo ai = tmobileThemeChooser.applicationInfo;
			option.icon = ai.loadIcon(pm);
			option.title = ai.loadLabel(pm).toString();
			option.intent = new Intent(Intent.ACTION_MAIN);
			option.intent.setClassName(TMOBILE_THEME_CHOOSER,
					"com.tmobile.themechooser.ThemeChooser");
			tools.add(option);
		}
		// Sorts case-insensitively by title, so the order the entries were added above does not
		// control the order on screen.
		Collections.sort(tools, new Comparator<ExtraTool>() {
			@Override
			public int compare(ExtraTool t1, ExtraTool t2) {
				return t1.title.compareToIgnoreCase(t2.title);
			}
		});
		return tools;
	}

	/**
	 * Converts the int IP from WifiInfo, which holds its first octet in the lowest byte, into
	 * dotted form. For example, 0x0101A8C0 gives C0=192, A8=168, 01=1, 01=1, so 192.168.1.1. The &
	 * 0xFF masks keep each octet in 0..255 even when the arithmetic shift of a negative int fills
	 * in sign bits.
	 */
	private static String getWifiIp(Context c) {
		WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF)
				+ "." + (ip >> 24 & 0xFF);
	}

	private void loadAppInfoLayout() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Clearing first means a second call rebuilds the list and does not duplicate it.
		mAppInfoLayout.removeAllViews();
		final View changeLog = inflater.inflate(R.layout.slide_item, mAppInfoLayout, false);
		final View supportSite = inflater.inflate(R.layout.slide_item, mAppInfoLayout, false);
		final View shareApp = inflater.inflate(R.layout.slide_item, mAppInfoLayout, false);
		// One listener serves all three rows and tells them apart by view identity, so each row
		// must keep the instance created above.
		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == changeLog)
					mContext.startActivity(new Intent(mContext, ChangelogActivity.class));
				else if (v == shareApp)
					RomToolboxHelper.shareApp(mContext, v);
				else if (v == supportSite)
					mActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse("http://support.toolbox-maker.example/")));
			}
		};
		changeLog.setOnClickListener(click);
		shareApp.setOnClickListener(click);
		supportSite.setOnClickListener(click);
		// A long press on the changelog row opens the same screen as a tap and returns true, so
		// the press counts as handled.
		changeLog.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mContext.startActivity(new Intent(mContext, ChangelogActivity.class));
				return true;
			}
		});
		// Here each row is preceded by a divider, including the first. The other two lists instead
		// put dividers only between rows.
		addDivider(mAppInfoLayout);
		((TextView) changeLog.findViewById(R.id.name)).setText(R.string.qa_changelog);
		((ImageView) changeLog.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_list);
		mAppInfoLayout.addView(changeLog);
		addDivider(mAppInfoLayout);
		((TextView) supportSite.findViewById(R.id.name)).setText("Report Bug");
		((ImageView) supportSite.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_send);
		mAppInfoLayout.addView(supportSite);
		addDivider(mAppInfoLayout);
		((TextView) shareApp.findViewById(R.id.name)).setText(R.string.btn_share_app);
		((ImageView) shareApp.findViewById(R.id.icon)).setImageResource(R.drawable.ic_action_share);
		mAppInfoLayout.addView(shareApp);
	}

	/**
	 * Inflates one row per ExtraTool, each tied to its own tool through the final local captured
	 * by its click listener.
	 */
	private void loadExtraToolsLayout() {
		List<ExtraTool> extraTools = getExtraTools();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int size = extraTools.size();
		mExtraToolsLayout.removeAllViews();
		for (int i = 0; i < size; i++) {
			View view = inflater.inflate(R.layout.slide_item, mExtraToolsLayout, false);
			TextView title = (TextView) view.findViewById(R.id.name);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			final ExtraTool tool = extraTools.get(i);
			title.setText(tool.title);
			icon.setImageDrawable(tool.icon);
			mExtraToolsLayout.addView(view);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any exception thrown while starting the tool's intent is caught and dropped,
					// so a failed launch leaves the menu unchanged.
					try {
						mContext.startActivity(tool.intent);
					} catch (Exception e) {

					}
				}
			});
			// A divider goes after every row except the last. With zero or one tool, no divider is
			// added.
			if (i < size - 1) {
				LinearLayout dividerLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1);
				params.setMargins((int) AndroidView.convertDpToPixel(8, mContext), 0,
						(int) AndroidView.convertDpToPixel(10, mContext), 0);
				dividerLayout.setLayoutParams(params);
				dividerLayout.setBackgroundColor(0xFF4D4D4D);
				mExtraToolsLayout.addView(dividerLayout);
			}
		}
	}

	/**
	 * Builds one row per index of the three parallel arrays. The title and icon come from the
	 * resource arrays, and a tap opens the matching activity class.
	 */
	private void loadSettingsLayout() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSettingsLayout.removeAllViews();
		for (int i = 0; i < SETTINGS_TITLES.length; i++) {
			View view = inflater.inflate(R.layout.slide_item, mSettingsLayout, false);
			TextView title = (TextView) view.findViewById(R.id.name);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);
			String name = mContext.getString(SETTINGS_TITLES[i]);
			final Class<?> preferenceActivity = PREFERENCE_ACTIVITIES[i];
			title.setText(name);
			icon.setImageResource(SETTINGS_ICONS[i]);
			mSettingsLayout.addView(view);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mContext.startActivity(new Intent(mContext, preferenceActivity));
				}
			});
			// Only the row with this title gets a long-click action, which opens a different
			// activity than its tap does.
			if (SETTINGS_TITLES[i] == R.string.title_dns_changer) {
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						mContext.startActivity(new Intent(mContext, AdBlockerActivity.class));
						return true;
					}
				});
			}
			// The divider is left off only after the row with this title. It is the last array
			// entry, so the list ends without a trailing line. If the arrays are reordered, this
			// check has to follow the new last entry.
			if (SETTINGS_TITLES[i] != R.string.prefs_title_terminal_emulator) {
				LinearLayout dividerLayout = new LinearLayout(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1);
				params.setMargins((int) AndroidView.convertDpToPixel(8, mContext), 0,
						(int) AndroidView.convertDpToPixel(10, mContext), 0);
				dividerLayout.setLayoutParams(params);
				dividerLayout.setBackgroundColor(0xFF4D4D4D);
				mSettingsLayout.addView(dividerLayout);
			}
		}
	}

	/**
	 * Shows the app label and version in the info text. If versionName is null, it falls back to
	 * the numeric versionCode. If the package lookup returns null, the text is left unchanged.
	 */
	private void setAppInfo() {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo packageInfo = RomToolboxHelper.getPackageInfo(pm, mContext.getPackageName());
		if (packageInfo != null) {
			String firstLine = packageInfo.applicationInfo.loadLabel(pm).toString() + " version ";
			String versionName = packageInfo.versionName;
			if (versionName != null)
				firstLine += versionName;
			else
				firstLine += String.valueOf(packageInfo.versionCode);
			mAppInfo.setText(firstLine + "\nPublished by Northwind Softworks.");
		}
	}

	/**
	 * Registers this object as the handler for the four buttons and for whichever ADB control
	 * findViews set for the running API level.
	 */
	private void setListeners() {
		mLikeUsBtn.setOnClickListener(this);
		mFollowUsBtn.setOnClickListener(this);
		mEmailUsBtn.setOnClickListener(this);
		mRateAppBtn.setOnClickListener(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			mAdbWirelessSwitch.setOnCheckedChangeListener(this);
		else
			mAdbWirelessToggle.setOnCheckedChangeListener(this);
	}

	/**
	 * Runs as su: it sets the adbd TCP port property and then stops and starts adbd so the daemon
	 * picks up the new port. It then shows the connect command built from the current Wi-Fi IP and
	 * the same port.
	 */
	private void startAdbWireless() {
		Shell shell = new Shell("su");
		shell.run("setprop service.adb.tcp.port 5555", "stop adbd", "start adbd");
		mAdbCommandText.setText("adb connect " + getWifiIp(mContext) + ":5555");
	}

	/**
	 * Setting the port property to -1 and restarting adbd turns off TCP listening. The hint text
	 * is then replaced with the disabled message.
	 */
	private void stopAdbWireless() {
		Shell shell = new Shell("su");
		shell.run("setprop service.adb.tcp.port -1", "stop adbd", "start adbd");
		mAdbCommandText.setText(mContext.getString(R.string.adb_wireless_is_disabled));
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Both fields are checked because only one is non-null on a given API level.
		if (button == mAdbWirelessToggle || button == mAdbWirelessSwitch) {
			if (isChecked)
				startAdbWireless();
			else
				stopAdbWireless();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == mLikeUsBtn)
			RomToolboxHelper.likeValdaZaAppsFacebookPage(mContext);
		else if (view == mFollowUsBtn)
			RomToolboxHelper.followValdaZa16OnTwitter(mContext);
		else if (view == mEmailUsBtn)
			RomToolboxHelper.emailValdazaApps(mContext);
		else if (view == mRateAppBtn)
			RomToolboxHelper.rateAppOnGooglePlay(mContext);
	}

	/**
	 * Plain holder for one extra-tool row. getExtraTools fills it either field by field or from an
	 * installed package.
	 */
	private static class ExtraTool {

		public Drawable icon;
		public Intent intent;
		public String title;

		/**
		 * Leaves all fields null, so the caller must set icon, title and intent before the entry
		 * is sorted or shown. The sort reads title and would fail on null.
		 */
		public ExtraTool() {

		}

		/**
		 * Takes icon and label from the package's ApplicationInfo. The intent comes from the
		 * package manager's launch intent for that package, which can be null if the package has
		 * no launcher activity.
		 */
		public ExtraTool(PackageManager pm, PackageInfo pkg) {
			ApplicationInfo ai = pkg.applicationInfo;
			icon = ai.loadIcon(pm);
			title = ai.loadLabel(pm).toString();
			intent = pm.getLaunchIntentForPackage(pkg.packageName);
		}
	}
}
