package com.valdaza.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageParser;

/**
 * Part of the start command's host, not of the app: installs the stand-in phone's apps in
 * Robolectric's package manager (Host.run does it at start; tests call it). Each app is an
 * AndroidManifest.xml under /system/app/NAME or /data/app/NAME of the device tree; aapt packs it
 * into base.apk beside it, whose manifest the app can then open. The phone's SystemUI.apk is
 * installed as it is; its framework apk is read as an archive (Robolectric opens its own framework
 * in place of that path, so the manifest is read from a copy).
 */
public final class PhoneApps {

	public static void install() throws Exception {
		for (String folder : new String[] { "/system/app", "/data/app" }) {
			File[] apps = new File(folder).listFiles();
			for (int i = 0; apps != null && i < apps.length; i++) {
				File manifest = new File(apps[i], "AndroidManifest.xml");
				File apk = new File(apps[i], "base.apk");
				if (apps[i].getPath().equals("/system/app/SystemUI.apk")) apk = apps[i];
				else if (!manifest.exists()) continue;
				if (!apk.exists()) {
					Process aapt = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(),
							"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
							.inheritIO().start();
					if (aapt.waitFor() != 0) throw new IOException("aapt could not pack " + manifest);
				}
				PackageParser.Package parsed = ShadowPackageParser.callParsePackage(apk.toPath());
				parsed.applicationInfo.publicSourceDir = apk.getPath();
				parsed.applicationInfo.sourceDir = apk.getPath();
				if (folder.startsWith("/system")) parsed.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
				PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
				shadowOf(packageManager).addPackageInternal(parsed);
				PackageInfo installed = shadowOf(packageManager).getInternalMutablePackageInfo(parsed.packageName);
				installed.applicationInfo.dataDir = "/data/data/" + parsed.packageName;
				shadowOf(packageManager).setApplicationIcon(parsed.packageName,
						packageManager.getDefaultActivityIcon());
			}
		}
		File framework = new File("/system/framework/framework-res.apk");
		File copy = File.createTempFile("framework-res", ".apk");
		Files.copy(framework.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo frameworkInfo = packageManager.getPackageArchiveInfo(copy.getPath(), 0);
		frameworkInfo.applicationInfo.publicSourceDir = framework.getPath();
		frameworkInfo.applicationInfo.sourceDir = framework.getPath();
		shadowOf(packageManager).setPackageArchiveInfo(framework.getPath(), frameworkInfo);
	}
}
