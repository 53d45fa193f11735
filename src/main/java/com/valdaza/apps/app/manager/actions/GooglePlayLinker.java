package com.valdaza.apps.app.manager.actions;

import android.content.Context;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.AppUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Reinstalls apps with Google Play as their installer, or with none.
 */
public class GooglePlayLinker extends AppAction {

	public GooglePlayLinker(Context context) {
		super(context);
	}

	/**
	 * The installer is the one most installed apps name, which is Google Play's on this phone.
	 */
	public void linkToGooglePlayStore(final AppInfo... apps) {
		List<AppInfo> installed = AppLoader.getTheAppList();
		final String installer = AppUtils.getMostCommonInstallerName(mPackageManager,
				installed != null ? installed : Arrays.asList(apps));
		execute(Action.Link_To_Google_Play, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.installApkWithRoot(true, installer, app.apkPath).success();
			}
		});
	}

	public void breakGooglePlayLink(AppInfo... apps) {
		execute(Action.Break_Google_Play_Link, apps, new Job() {
			@Override
			public boolean run(AppInfo app) {
				return AppUtils.installApkWithRoot(true, null, app.apkPath).success();
			}
		});
	}

}
