/*
 * Finds broadcast receivers of installed apps by two routes: parsing each package's compiled
 * AndroidManifest.xml for receiver tags and their action names, or asking PackageManager which
 * receivers resolve an intent. Results are Receiver objects, either flat or grouped per package
 * into ApplicationPackage, and the loading methods sort them by lowercased app label. Each
 * receiver's enabled state is PackageManager's current setting, falling back to the manifest
 * default. The scanning methods report progress through an OnLoadListener, either passed in or set
 * beforehand with setOnLoadListener.
 */
package com.valdaza.apps.autostart.manager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.valdaza.apps.autostart.manager.types.ApplicationPackage;
import com.valdaza.apps.autostart.manager.types.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PackageLister {
	private static final String TAG = "PackageLister";

	/**
	 * Asset path of the compiled manifest, opened from each target package's own context.
	 */
	private static final String ANDROID_MANIFEST = "AndroidManifest.xml";

	private static final String NAMESPACE = "http://schemas.android.com/apk/res/android";
	private static final String RECEIVER_TAG = "receiver";
	private static final String ACTION_TAG = "action";
	private static final String NAME_TAG = "name";
	private static final String ENABLED_TAG = "enabled";

	private Context mContext;
	private PackageManager mPm;
	private ActivityManager mAm;
	private OnLoadListener mOnLoadListener;

	/**
	 * Orders receivers by lowercased app label; since Collections.sort is stable, receivers
	 * sharing a label keep their incoming order, which is manifest order when they come from one
	 * parse.
	 */
	public static class ReceiverComparator implements Comparator<Receiver> {

		public int compare(Receiver a, Receiver b) {
			String a_string = a.getAppName().toLowerCase();
			String b_string = b.getAppName().toLowerCase();
			return a_string.compareTo(b_string);
		}

	}

	public static class PackageComparator implements Comparator<ApplicationPackage> {

		public int compare(ApplicationPackage a, ApplicationPackage b) {
			String a_string = a.getAppName().toLowerCase();
			String b_string = b.getAppName().toLowerCase();
			return a_string.compareTo(b_string);
		}

	}

	/**
	 * PackageManager and ActivityManager are fetched once here and reused by every query.
	 */
	public PackageLister(Context context) {
		mContext = context;
		mPm = mContext.getPackageManager();
		mAm = (ActivityManager) mContext.getSystemService(
				Context.ACTIVITY_SERVICE);
	}

	/**
	 * Parses the package's AndroidManifest.xml and returns its declared receivers
	 * together with their intent filter actions, sorted by app name.
	 */
	public List<Receiver> getReceiversFromAndroidManifest(ApplicationInfo applicationInfo) {

		final List<Receiver> receivers = new ArrayList<Receiver>();
		List<String> intentFilters = new ArrayList<String>();

		// Label, icon and system flag are read once here and shared by every Receiver built from
		// this manifest.
		boolean isSystemApp = (
				(applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		String appName = applicationInfo.loadLabel(mPm).toString();
		Drawable appIcon = applicationInfo.loadIcon(mPm);
		String pkg = applicationInfo.packageName;

		try {

			// A context for the target package exposes its assets, which is how its compiled
			// manifest is reached; a missing package throws NameNotFoundException, caught below.
			Context c = mContext.createPackageContext(pkg, 0);
			XmlResourceParser xml = c.getAssets().openXmlResourceParser(ANDROID_MANIFEST);

			try {

				int eventType = xml.getEventType();

				String className = null;
				String packageClassPath = null;

				boolean inReceiver = false;
				boolean defaultEnabledState = false;
				boolean enabledState = false;

				// nextToken also yields text, comments and other tokens; only start and end tags
				// are acted on.
				for (; eventType != XmlPullParser.END_DOCUMENT; eventType = xml.nextToken()) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xml.getName().equalsIgnoreCase(RECEIVER_TAG)) {
							// A fresh list per receiver so each Receiver keeps its own actions
							// instead of sharing one list.
							intentFilters = new ArrayList<String>();
							intentFilters.clear();
							className = xml.getAttributeValue(NAMESPACE, NAME_TAG);
							if (className != null) {
								// A relative name gets the package prefixed: ".BootReceiver" in
								// "com.example.app" becomes "com.example.app.BootReceiver"; names
								// without a leading dot are kept as written.
								if (className.startsWith(".")) {
									className = pkg + className;
								}
								packageClassPath = pkg + "/" + className;
								// android:enabled defaults to true when the attribute is absent,
								// and that value is the fallback when PackageManager holds no
								// explicit setting.
								defaultEnabledState = xml.getAttributeBooleanValue(NAMESPACE, ENABLED_TAG, true);
								enabledState = Receiver.isComponentEnabled(mPm, pkg, className, defaultEnabledState);
								inReceiver = true;
							}
							break;
						}
						// Action names are gathered only while inside a receiver, so actions
						// declared under activities and services are ignored.
						if (inReceiver) {
							if (xml.getName().equalsIgnoreCase(ACTION_TAG)) {
								intentFilters.add(xml.getAttributeValue(NAMESPACE, NAME_TAG));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// The closing receiver tag turns the accumulated name, path, states and
						// actions into a Receiver; clearing inReceiver stops later actions from
						// being attached to it.
						if (xml.getName().equalsIgnoreCase(RECEIVER_TAG)) {
							Receiver ai = new Receiver();
							ai.setAppIcon(appIcon);
							ai.setAppName(appName);
							ai.setCls(className);
							ai.setClsPath(packageClassPath);
							ai.setDefaultEnabledState(defaultEnabledState);
							ai.setEnabled(enabledState);
							ai.setIntentFilters(intentFilters);
							ai.setPackageName(pkg);
							ai.setSystemApp(isSystemApp);
							receivers.add(ai);
							inReceiver = false;
							break;
						}

						break;
					}
				}
				xml.close();
			} catch (IOException e) {
				Log.e(TAG, "Failed parsing " + ANDROID_MANIFEST + " for " + pkg, e);
				xml.close();
			} catch (XmlPullParserException e) {
				Log.e(TAG, "Failed parsing " + ANDROID_MANIFEST + " for " + pkg, e);
				xml.close();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed getting application info for " + pkg, e);
		} catch (IOException e) {
			Log.e(TAG, "Failed opening " + ANDROID_MANIFEST + " for " + pkg, e);
		}
		// Reached on success and after any caught failure, so the caller gets the receivers
		// collected so far, possibly none, rather than null.
		Collections.sort(receivers, new ReceiverComparator());
		return receivers;
	}

	/**
	 * Looks up the package by name and returns its manifest receivers,
	 * or null if the lookup fails.
	 */
	public List<Receiver> getReceiversFromAndroidManifest(String packageName) {
		List<Receiver> info = null;
		try {
			ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
			info = getReceiversFromAndroidManifest(applicationInfo);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed getting application info for " + packageName, e);
		} catch (Exception e) {
			Log.e(TAG, "Failed getting application info for " + packageName, e);
		}
		return info;
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningApps() {
		return mAm.getRunningAppProcesses();
	}

	/**
	 * The String overloads wrap the action in a bare Intent; the listener-less overloads use the
	 * listener from setOnLoadListener, which may be null.
	 */
	public List<ApplicationPackage> getBroadcastReceivers(String intentAction)
	{
    	return getBroadcastReceivers(new Intent(intentAction), mOnLoadListener);
	}

	public List<ApplicationPackage> getBroadcastReceivers(final Intent intent)
	{
    	return getBroadcastReceivers(intent, mOnLoadListener);
	}

	public List<ApplicationPackage> getBroadcastReceivers(final String intentAction, OnLoadListener ll)
	{
    	return getBroadcastReceivers(new Intent(intentAction), ll);
	}

	/**
	 * Resolves the intent against installed receivers, then for each package seen re-parses that
	 * package's manifest and keeps the receivers whose declared actions match the intent's action;
	 * packages left with none are dropped. A null action matches nothing, since
	 * equalsIgnoreCase(null) is false.
	 */
	public List<ApplicationPackage> getBroadcastReceivers(final Intent intent, OnLoadListener ll)
	{
		if (ll != null) {
			ll.onBegin();
		}

		String packageName;
		String appName;
		Drawable appIcon;

		List<ApplicationPackage> applications = new ArrayList<ApplicationPackage>();
		// GET_DISABLED_COMPONENTS makes receivers that are currently disabled resolve as well.
		List<ResolveInfo> resolveInfo = mPm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);

		final int max = resolveInfo.size();
		if (ll != null) {
			ll.OnStart(max);
		}

		for (int i=0; i < max; i++) {
			ResolveInfo info = resolveInfo.get(i);

			ApplicationInfo appInfo = info.activityInfo.applicationInfo;
			packageName = appInfo.packageName;
			appIcon = info.loadIcon(mPm);
			// Label and icon come from the resolve result, which falls back to the application's
			// own when the receiver declares none.
			appName = info.loadLabel(mPm).toString();

			// each package is listed only once
			for (ApplicationPackage applicationPackage : applications) {
				if (applicationPackage.getPackageName().equals(packageName)) {
					packageName = null;
					break;
				}
			}
			if (packageName != null) {
				boolean isSystemApp = (
						(appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

				List<Receiver> receivers = getReceiversFromAndroidManifest(appInfo);

				receivers = filterBroadcastReceivers(receivers, intent.getAction());

				ApplicationPackage applicationPackage = new ApplicationPackage();
				if (!receivers.isEmpty()) {
					applicationPackage.setAppIcon(appIcon);
					applicationPackage.setAppName(appName);
					applicationPackage.setPackageName(packageName);
					applicationPackage.setSystemApp(isSystemApp);
					applicationPackage.setReceivers(receivers);
					applications.add(applicationPackage);
				}
			}

			// Progress is reported for every resolved entry, including skipped duplicates and
			// dropped packages, so indexes run from 0 to max-1.
			if (ll != null) {
					ll.OnProgressUpdate(i, appIcon, appName);
			}
		}

		if (ll != null) {
			ll.OnFinished();
		}

		Collections.sort(applications, new PackageComparator());
		return applications;
	}

	/**
	 * Keeps receivers having at least one action equal, ignoring case, to intentAction; the break
	 * adds each receiver once, and input order is kept.
	 */
	public List<Receiver> filterBroadcastReceivers(List<Receiver> receivers, String intentAction) {
		List<Receiver> filteredReceivers = new ArrayList<Receiver>();
		for (Receiver receiver : receivers) {
			for (String action : receiver.getIntentFilters()) {
				if (action.equalsIgnoreCase(intentAction)) {
        			filteredReceivers.add(receiver);
        			break;
        		}
        	}
		}
		return filteredReceivers;
	}
	
	/**
	 * Narrows already loaded packages without altering them: each package with a match is copied
	 * and the copy gets the filtered list, leaving the original's receivers intact. Copies start
	 * collapsed because the copy constructor skips expandView.
	 */
	public List<ApplicationPackage> filterPackagesForBroadcastReceivers(List<ApplicationPackage> applications, String intentAction) {
		List<ApplicationPackage> applicationPackages = new ArrayList<ApplicationPackage>();
		for (ApplicationPackage application : applications) {
			List<Receiver> receivers = filterBroadcastReceivers(application.getReceivers(), intentAction);
			if (!receivers.isEmpty()) {
				ApplicationPackage ap = new ApplicationPackage(application);
				ap.setReceivers(receivers);
				applicationPackages.add(ap);
			}
		}
		return applicationPackages;
	}

	public List<ApplicationPackage> getAllReceivers() {
		return getAllReceivers(mOnLoadListener);
	}

	/**
	 * Parses the manifest of every installed package and keeps packages that declare at least one
	 * receiver, whatever its actions. An exception for one package is swallowed and skips that
	 * package, including its progress update, so progress indexes may jump.
	 */
	public List<ApplicationPackage> getAllReceivers(OnLoadListener ll) {
		if (ll != null) {
			ll.onBegin();
		}

		List<ApplicationPackage> applications = new ArrayList<ApplicationPackage>();

		final List<PackageInfo> packages = mPm.getInstalledPackages(0);
		final int max = packages.size();
		if (ll != null) {
			ll.OnStart(max);
		}

		for(int i=0; i < max; i++) {
			try {
				PackageInfo pi = packages.get(i);

				ApplicationPackage applicationPackage = new ApplicationPackage();

				ApplicationInfo appInfo = pi.applicationInfo;
				Drawable appIcon = appInfo.loadIcon(mPm);
				String appName = appInfo.loadLabel(mPm).toString();
				String packageName = pi.packageName;
				boolean isSystemApp = (
						(appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);

				List<Receiver> receivers = getReceiversFromAndroidManifest(appInfo);
				if (!receivers.isEmpty()) {
					applicationPackage.setAppIcon(appIcon);
					applicationPackage.setAppName(appName);
					applicationPackage.setPackageName(packageName);
					applicationPackage.setSystemApp(isSystemApp);
					applicationPackage.setReceivers(receivers);
					applications.add(applicationPackage);
				}
				if (ll != null) {
					ll.OnProgressUpdate(i, appIcon, appName);
				}
			} catch (Exception e) { }
		}

		if (ll != null) {
			ll.OnFinished();
		}

		Collections.sort(applications, new PackageComparator());
		return applications;
	}

	public List<Receiver> getReceivers(String intentAction)
	{
		return getReceivers(new Intent(intentAction));
	}

	public List<Receiver> getReceivers(final Intent intent)
	{
		return getReceivers(intent, mOnLoadListener);
	}

	/**
	 * Returns one Receiver per resolved entry, not grouped by package; enabled state comes from
	 * PackageManager with the manifest flag as fallback, while intentFilters and
	 * defaultEnabledState stay unset.
	 */
	public List<Receiver> getReceivers(final Intent intent, OnLoadListener listener)
    {
    	if (listener != null) {
			listener.onBegin();
		}

		List<ResolveInfo> resolveInfo = mPm.queryBroadcastReceivers(intent, PackageManager.GET_DISABLED_COMPONENTS);

		final int max = resolveInfo.size();
		if (listener != null) {
			listener.OnStart(max);
		}

        List<Receiver> receivers = new ArrayList<Receiver>(); 
		for (int i=0; i < max; i++)
		{
			ResolveInfo info = resolveInfo.get(i);
			Receiver receiver = new Receiver(mPm, info);
			receivers.add(receiver);
			if (listener != null) {
				listener.OnProgressUpdate(i, receiver.getAppIcon(), receiver.getAppName());
			}
		}
		
		if (listener != null) {
			listener.OnFinished();
		}

		Collections.sort(receivers, new ReceiverComparator());
		return receivers;
    }

	public List<ApplicationPackage> queryBroadcastReceivers(String intentAction)
	{
		return queryBroadcastReceivers(new Intent(intentAction));
	}

	public List<ApplicationPackage> queryBroadcastReceivers(String intentAction, OnLoadListener listener)
	{
		return queryBroadcastReceivers(new Intent(intentAction), listener);
	}

	public List<ApplicationPackage> queryBroadcastReceivers(Intent intent) {
		return queryBroadcastReceivers(intent, mOnLoadListener);
	}
	
    /**
     * Groups getReceivers' sorted output by package with a linear search; a package's label, icon
     * and system flag come from its first receiver in that order. Listener events all come from
     * getReceivers, so grouping runs after OnFinished. E.g. receivers A/x, A/y, B/z become A with
     * [x, y] and B with [z].
     */
    public List<ApplicationPackage> queryBroadcastReceivers(Intent intent, OnLoadListener listener) {

        List<ApplicationPackage> applicationPackages = new ArrayList<ApplicationPackage>();

		// group the resolved receivers by package
		for (Receiver receiver : getReceivers(intent, listener)) {
			ApplicationPackage applicationPackage = null;
			for (ApplicationPackage ap : applicationPackages) {
				if (ap.getPackageName().equals(receiver.getPackageName())) {
					applicationPackage = ap;
					break;
				}
			}
			if (applicationPackage == null) {
				applicationPackage = new ApplicationPackage();
				List<Receiver> receivers = new ArrayList<Receiver>();
				receivers.add(receiver);
				applicationPackage.setAppName(receiver.getAppName());
				applicationPackage.setAppIcon(receiver.getAppIcon());
				applicationPackage.setPackageName(receiver.getPackageName());
				applicationPackage.setReceivers(receivers);
				applicationPackage.setSystemApp(receiver.isSystemApp());
				applicationPackages.add(applicationPackage);
			} else {
				applicationPackage.getReceivers().add(receiver);
			}
		}

		Collections.sort(applicationPackages, new PackageComparator());
		return applicationPackages;
	}

	/**
	 * Progress callbacks of the loading methods, called in order onBegin, OnStart with the item
	 * count, OnProgressUpdate at most once per item with index 0 to count-1, then OnFinished, all
	 * on the calling thread.
	 */
	public static interface OnLoadListener {
		void onBegin();
		void OnStart(int MAX);
		void OnProgressUpdate(int progress, Drawable icon, String name);
		void OnFinished();
	}

	/**
	 * Listener used by every overload that takes none; null turns reporting off.
	 */
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.mOnLoadListener = onLoadListener;
	}

}
