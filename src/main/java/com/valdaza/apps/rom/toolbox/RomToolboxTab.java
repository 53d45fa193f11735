/*
 * Builds the content of one toolbox tab and routes its button clicks to the matching screens. The
 * constructor looks up the overview views in the inflated root and then calls setLayout. setLayout
 * gets the sections for the tab title, inflates one row per section and registers this object as
 * click listener on its buttons. onClick identifies the chosen feature only by comparing the
 * button's visible text with the same string resources used to label it, so labels and dispatch
 * must stay in step. A preference decides whether descriptive overview texts and icons are shown.
 */
package com.valdaza.apps.rom.toolbox;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valdaza.apps.ad.blocker.activities.AdBlockerActivity;
import com.valdaza.apps.apps2sd.Apps2SDHelper;
import com.valdaza.apps.autostart.manager.activities.AutoStartActivity;
import com.valdaza.apps.cpu.control.activities.CpuControlActivity;
import com.valdaza.apps.cpu.control.activities.KernelTweaksActivity;
import com.valdaza.apps.icon.changer.activities.StatusBarIconsActivity;
import com.valdaza.apps.icon.changer.activities.ThemeManagerActivity;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.rom.toolbox.utils.Intents;
import com.valdaza.apps.sdboost.SdBoosterActivity;
import com.valdaza.apps.task.manager.activities.TaskManagerActivity;
import com.valdaza.apps.theme.chooser.activities.ThemeListActivity;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.bootanimations.activities.BootAnimationActivity;
import com.valdaza.build.prop.editor.BuildProperties;
import com.valdaza.file.manager.RootBrowser;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.liberty.toolboxprp.R;
import com.valdaza.rebooter.RebootHelper;
import com.valdaza.scripter.activities.ScripterActivity;

import jackpal.androidterm.Term;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RomToolboxTab implements View.OnClickListener {

	/**
	 * Describes one row: an overview string, one or two button labels and an icon, all as resource
	 * ids. A value of -1 means the resource is unset.
	 */
	public static class RomToolboxSection {

		public int sectionOverview = -1;
		public int btn1Text = -1;
		/**
		 * Stays -1 when the three-argument constructor is used, and setLayout then leaves the
		 * second button without text or listener.
		 */
		public int btn2Text = -1;
		public int drawableId = -1;

		public RomToolboxSection(int sectionOverview, int btn1Text, int drawableId) {
			this.sectionOverview = sectionOverview;
			this.btn1Text = btn1Text;
			this.drawableId = drawableId;
		}

		public RomToolboxSection(int sectionOverview, int btn1Text, int btn2Text, int drawableId) {
			this.sectionOverview = sectionOverview;
			this.btn1Text = btn1Text;
			this.btn2Text = btn2Text;
			this.drawableId = drawableId;
		}
	}
	
	private Context mContext;
	private ViewGroup mRootView;
	private LinearLayout mMainLayout;
	private TextView mTabOverviewTitle, mTabOverviewText;

	private boolean mShowOverview;
	private String mTitle;

	/**
	 * findViews must run before setLayout, because setLayout writes into the overview views and
	 * mMainLayout that findViews looks up.
	 */
	public RomToolboxTab(Context context, ViewGroup root, String title) {
		root.setBackgroundResource(com.jrummyapps.ui.R.drawable.bg_repeat_dark_theme);
		mContext = context;
		mRootView = root;
		mTitle = title;

		findViews();
		setLayout();
	}

	private void findViews() {
		mMainLayout = (LinearLayout) mRootView.findViewById(com.jrummyapps.ui.R.id.main);
		mTabOverviewTitle = (TextView) mRootView.findViewById(R.id.main_overview_title);
		mTabOverviewText = (TextView) mRootView.findViewById(R.id.main_overview_text);
	}

	/**
	 * Picks sections by comparing the tab title with the localized tab names, so a title matching
	 * none of the three yields an empty list and the tab shows only its overview and spacers.
	 * Order in the list is the order rows appear on screen.
	 */
	private List<RomToolboxSection> getSections() {
		List<RomToolboxSection> sections = new ArrayList<RomToolboxSection>();

		if (mTitle.equals(mContext.getString(R.string.tab_tools))) {
			sections.add(new RomToolboxSection(R.string.overview_rom_manager,
					R.string.title_rom_manager,
					com.jrummyapps.appmanager.R.drawable.ic_launcher_rom_installer));
			sections.add(new RomToolboxSection(R.string.overview_root_browser,
					com.jrummyapps.scripter.R.string.title_rootbrowser,
					R.drawable.ic_launcher_root_browser_classic));
			sections.add(new RomToolboxSection(R.string.overview_fm_pro,
					R.string.title_fm_pro,
					R.drawable.ic_fm_pro));
			sections.add(new RomToolboxSection(R.string.overview_scripter,
					com.jrummyapps.scripter.R.string.title_scripter,
					R.string.application_terminal,
					R.drawable.ic_launcher_scripter));
			sections.add(new RomToolboxSection(R.string.overview_safetynet_checker,
					R.string.title_safetynet_checker,
					R.drawable.ic_safetynet_checker));
			sections.add(new RomToolboxSection(R.string.overview_ad_blocker,
					R.string.title_dns_changer,
					R.drawable.ic_launcher_ad_blocker));
			sections.add(new RomToolboxSection(R.string.overview_auto_start_manager,
					R.string.title_auto_start_manager,
					R.drawable.ic_launcher_auto_start_manager));
			sections.add(new RomToolboxSection(R.string.overview_apps2sd,
					R.string.title_config_apps2sd,
					com.jrummyapps.scripter.R.drawable.fb_sdcard));
			sections.add(new RomToolboxSection(R.string.overview_rebooter,
					com.jrummyapps.adblocker.R.string.title_rebooter,
					com.jrummyapps.adblocker.R.drawable.ic_launcher_rebooter));
			sections.add(new RomToolboxSection(R.string.overview_fm,
					R.string.title_fm,
					R.drawable.ic_fm));
		}
		else if (mTitle.equals(mContext.getString(R.string.tab_performance))) {
			sections.add(new RomToolboxSection(R.string.overview_cpu_sliders,
					com.jrummyapps.cpucontrol.R.string.title_cpu_control,
					R.string.title_kernel_tweaks,
					R.drawable.ic_launcher_cpu_control));
			sections.add(new RomToolboxSection(R.string.overview_build_prop_tweaks,
					R.string.title_build_prop_editor,
					R.drawable.ic_launcher_build_prop));
			sections.add(new RomToolboxSection(R.string.overview_auto_memory_manager,
					com.jrummyapps.appmanager.R.string.title_task_manager,
					com.jrummyapps.appmanager.R.drawable.ic_launcher_task_manager));
			sections.add(new RomToolboxSection(R.string.overview_sd_booster,
					com.jrummyapps.sdbooster.R.string.title_sdcard_booster,
					com.jrummyapps.sdbooster.R.drawable.ic_launcher_sd_boost));
		}
		else if (mTitle.equals(mContext.getString(R.string.tab_interface))) {
			sections.add(new RomToolboxSection(R.string.overview_font_changer,
					com.jrummyapps.fontinstaller.R.string.title_font_installer,
					R.drawable.ic_launcher_fontfix));
			sections.add(new RomToolboxSection(R.string.overview_boot_animation_changer,
					R.string.title_bootanimations,
					R.drawable.ic_launcher_boot_animations));
			sections.add(new RomToolboxSection(R.string.overview_theme_manager,
					R.string.title_theme_manager,
					R.string.title_statusbar_icons,
					R.drawable.ic_launcher_icon_changer));
			// Compared with Build.DEVICE, so the boot logo row is added only on these exact device
			// names and is skipped on any other device.
			String[] bootLogoSupport = {"mecha", "cdma_shadow", "cdma_droid2", "cdma_droid2we", "umts_milestone2"};
			List<String> supported = Arrays.asList(bootLogoSupport);
			if (supported.contains(Build.DEVICE)) {
				sections.add(new RomToolboxSection(R.string.overview_boot_logo_changer,
						R.string.title_bootlogo_changer,
						R.drawable.ic_launcher_boot_logo_changer));
			}
			sections.add(new RomToolboxSection(R.string.overview_theme_chooser,
					R.string.title_theme_chooser,
					R.drawable.ic_launcher_theme_chooser_themes));
		}
		return sections;
	}

	/**
	 * Each branch compares the clicked label with a string resource, and the first equal one wins.
	 * If two resources had the same text, only the earlier branch would ever run.
	 */
	@Override
	public void onClick(View view) {
		// Only Buttons carry a label to dispatch on; other views are ignored.
		if (view == null || !(view instanceof Button)) return;
		Button btn = (Button) view;
		String btnText = btn.getText().toString();
		// Logs a custom "Button Clicked" event through Answers, with the label text as its name
		// attribute, before any screen is opened.
		Answers.getInstance().logCustom(new CustomEvent("Button Clicked").putCustomAttribute("name", btnText));
		if (btnText.equals(mContext.getString(R.string.title_rom_manager))) {
			mContext.startActivity(new Intent(mContext, RomInstallerActivity.class));
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.scripter.R.string.title_rootbrowser))) {
			// Prefers an installed standalone app, tries a second package if the first is absent,
			// and falls back to the built-in RootBrowser activity only when neither has a launch
			// intent.
			Intent rootBrowser = mContext.getPackageManager()
					.getLaunchIntentForPackage("com.valdaza.root.browser");
			if (rootBrowser == null) {
				rootBrowser = mContext.getPackageManager()
						.getLaunchIntentForPackage("com.jrummyapps.rootbrowser.classic");
			}
			if (rootBrowser == null) {
				mContext.startActivity(new Intent(mContext, RootBrowser.class));
			} else {
				mContext.startActivity(rootBrowser);
			}
		}
		else if (btnText.equals(mContext.getString(R.string.title_fm_pro))) {
			// The package name is handed to Intents.openAppOrMarket together with the context.
			Intents.openAppOrMarket(mContext, "fm.clean.pro");
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.scripter.R.string.title_scripter))) {
			mContext.startActivity(new Intent(mContext, ScripterActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.application_terminal))) {
			mContext.startActivity(new Intent(mContext, Term.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_safetynet_checker))) {
			Intents.openAppOrMarket(mContext, "com.jrummyapps.safetynetchecker");
		}
		else if (btnText.equals(mContext.getString(R.string.title_dns_changer))) {
			mContext.startActivity(new Intent(mContext, AdBlockerActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_auto_start_manager))) {
			mContext.startActivity(new Intent(mContext, AutoStartActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_config_apps2sd))) {
			// Opens no screen directly; Apps2SDHelper is given the context to ask for an install
			// location.
			Apps2SDHelper.pickInstallLocation(mContext);
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.adblocker.R.string.title_rebooter))) {
			new RebootHelper(mContext).showOptions();
		}
		else if (btnText.equals(mContext.getString(R.string.title_fm))) {
			Intents.openAppOrMarket(mContext, "fm.clean");
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.cpucontrol.R.string.title_cpu_control))) {
			mContext.startActivity(new Intent(mContext, CpuControlActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_kernel_tweaks))) {
			mContext.startActivity(new Intent(mContext, KernelTweaksActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_build_prop_editor))) {
			// Same pattern as the root browser: an installed standalone editor is launched if
			// present, otherwise the bundled BuildProperties activity.
			Intent buildPropEditor = mContext.getPackageManager()
					.getLaunchIntentForPackage("com.valdaza.apps.build.prop.editor");
			if (buildPropEditor != null) {
				mContext.startActivity(buildPropEditor);
			} else {
				mContext.startActivity(new Intent(mContext, BuildProperties.class));
			}
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.appmanager.R.string.title_task_manager))) {
			mContext.startActivity(new Intent(mContext, TaskManagerActivity.class));
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.sdbooster.R.string.title_sdcard_booster))) {
			mContext.startActivity(new Intent(mContext, SdBoosterActivity.class));
		}
		else if (btnText.equals(mContext.getString(com.jrummyapps.fontinstaller.R.string.title_font_installer))) {
			Intent fontInstaller = mContext.getPackageManager()
					.getLaunchIntentForPackage("com.valdaza.font.installer");
			if (fontInstaller != null) {
				mContext.startActivity(fontInstaller);
			} else {
				mContext.startActivity(new Intent(mContext, FontInstallerActivity.class));
			}
		}
		else if (btnText.equals(mContext.getString(R.string.title_bootanimations))) {
			mContext.startActivity(new Intent(mContext, BootAnimationActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_theme_manager))) {
			mContext.startActivity(new Intent(mContext, ThemeManagerActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_statusbar_icons))) {
			mContext.startActivity(new Intent(mContext, StatusBarIconsActivity.class));
		}
		else if (btnText.equals(mContext.getString(R.string.title_bootlogo_changer))) {
			// Opens a market search for the logo replacer package rather than any screen in this
			// app.
			mContext.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pname:com.valdaza.dxd2.logo.replacer")));
		}
		else if (btnText.equals(mContext.getString(R.string.title_theme_chooser))) {
			mContext.startActivity(new Intent(mContext, ThemeListActivity.class));
		}
	}

	/**
	 * Each call appends views to mMainLayout without removing earlier ones, so calling it again
	 * after the constructor would add every section a second time.
	 */
	public void setLayout() {
		List<RomToolboxSection> sections = getSections();

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read from the static preferences on RomToolboxActivity, defaulting to true, so overviews
		// show until the "show_feature_info" flag is turned off.
		mShowOverview = RomToolboxActivity.mPrefs.getBoolean("show_feature_info", true);
		
		AssetManager assets = mContext.getAssets();
		Typeface tf = Font.getRobotoRegular(assets);
		Typeface tfLight = Font.getRobotoLight(assets);
		
		// Same title tests as getSections. An unmatched title leaves the overview views with
		// whatever text the layout already holds.
		if (mTitle.equals(mContext.getString(R.string.tab_tools))) {
			mTabOverviewTitle.setText(R.string.tools_overview);
			mTabOverviewText.setText(R.string.overview_tools);
		}
		else if (mTitle.equals(mContext.getString(R.string.tab_performance))) {
			mTabOverviewTitle.setText(R.string.performance_overview);
			mTabOverviewText.setText(R.string.overview_performance);
		}
		else if (mTitle.equals(mContext.getString(R.string.tab_interface))) {
			mTabOverviewTitle.setText(R.string.interface_overview);
			mTabOverviewText.setText(R.string.overview_interface_layout);
		}

		mTabOverviewTitle.setTypeface(tf);
		mTabOverviewText.setTypeface(tfLight);

		// With overviews hidden, a spacer of 15 dp, converted to pixels by
		// AndroidView.convertDpToPx, takes the place of the hidden header so the first row is not
		// flush with the top.
		if (!mShowOverview) {
			mTabOverviewTitle.setVisibility(View.GONE);
			mTabOverviewText.setVisibility(View.GONE);
			View space = new View(mContext);
			int paddingPx = AndroidView.convertDpToPx(mContext, 15.0F);
			space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingPx));
			mMainLayout.addView(space);
		}

		for (RomToolboxSection section : sections) {
			// Passing mMainLayout with attach false applies its layout parameters to the row
			// without adding it yet; the row is added at the end of the loop.
			View child = inflater.inflate(R.layout.toolbox_section, mMainLayout, false);
			Button btn1 = (Button) child.findViewById(R.id.btn1);
			Button btn2 = (Button) child.findViewById(R.id.btn2);
			TextView overviewView = (TextView) child.findViewById(R.id.overview);
			ImageView overviewIcon = (ImageView) child.findViewById(com.socialize.R.id.icon);
			overviewView.setText(section.sectionOverview);
			overviewIcon.setImageResource(section.drawableId);
			btn1.setText(section.btn1Text);
			btn1.setOnClickListener(this);
			// The second button gets text, a listener and VISIBLE only when the section defines a
			// second label. Otherwise it keeps whatever visibility the row layout gives it.
			if (section.btn2Text != -1) {
				btn2.setText(section.btn2Text);
				btn2.setOnClickListener(this);
				btn2.setVisibility(View.VISIBLE);
			}
			// Hiding the text, icon and divider leaves each row as just its buttons.
			if (!mShowOverview) {
				overviewView.setVisibility(View.GONE);
				overviewIcon.setVisibility(View.GONE);
				child.findViewById(com.jrummyapps.appmanager.R.id.divider).setVisibility(View.GONE);
			}
			btn1.setTypeface(tf);
			// The typeface is set on btn2 even when the section has no second label.
			btn2.setTypeface(tf);
			overviewView.setTypeface(tfLight);
			mMainLayout.addView(child);
		}

		// extra space at the bottom of the layout
		View bottomPadding = new View(mContext);
		// The height of 45 is passed as raw pixels, unlike the top spacer, which is converted from
		// dp.
		bottomPadding.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 45));
		mMainLayout.addView(bottomPadding);
	}
}
