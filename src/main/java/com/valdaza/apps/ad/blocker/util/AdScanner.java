/*
 * Finds installed apps that declare activities, receivers or services whose class names begin with
 * a known ad or push SDK prefix, and reports whether each matching component is currently enabled.
 * The constructor builds the prefix catalogue once. getScannedApps walks every installed package
 * and uses getAdProviders(PackageInfo) to match that package's components against the catalogue.
 * It wraps the matches in ScannedApp records sorted by app name. Progress goes to an optional
 * OnScanListener through a shared static Handler, in the order onStart, onScanning, one
 * onProgressUpdate per package, then onFinished.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.valdaza.apps.ad.blocker.types.AdProvider;
import com.valdaza.apps.ad.blocker.types.ScannedApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdScanner {

	/**
	 * Callbacks are posted through mHandler rather than called directly on the scanning thread.
	 * onProgressUpdate gets a 1-based count of packages processed, and a null ScannedApp when a
	 * package was skipped or had no matches.
	 */
	public static interface OnScanListener {
		public void onStart();
		public void onFinished(List<ScannedApp> result);
		public void onScanning(int appsCount);
		public void onProgressUpdate(PackageInfo pkgInfo, ScannedApp scannedApp, int scanned);
	}

	private static final Handler mHandler = new Handler();
	
	/**
	 * Orders providers by display name, ignoring case; used both for the catalogue and for each
	 * package's list of matches.
	 */
	public static Comparator<AdProvider> mAdProviderComparator = new Comparator<AdProvider>() {
			
		@Override
		public int compare(AdProvider lhs, AdProvider rhs) {
			return lhs.getProvider().compareToIgnoreCase(rhs.getProvider());
		}
	};
	
	public static Comparator<ScannedApp> mScannedAppComparator = new Comparator<ScannedApp>() {
		
		@Override
		public int compare(ScannedApp lhs, ScannedApp rhs) {
			return lhs.getAppName().compareToIgnoreCase(rhs.getAppName());
		}
	};
	
	private PackageManager mPm;
	private Context mContext;
	private OnScanListener mOnScanListener;
	private List<AdProvider> mAdProviders;
	
	public AdScanner(Context context) {
		mContext = context;
		mPm = mContext.getPackageManager();
		mAdProviders = getAdProviders();
	} 
	
	/**
	 * Each entry pairs a display name with a class-name prefix and an ad type. Prefixes ending in
	 * a dot match a whole package; the others match one class name and anything that extends that
	 * text. Collections.sort is stable, so entries with equal names keep their insertion order,
	 * and of the two Appenda entries the Banner_Ad one comes first.
	 */
	public static List<AdProvider> getAdProviders() {
		List<AdProvider> adProviders = new ArrayList<AdProvider>();
		adProviders.add(new AdProvider("AdKnowledge", "com.adknowledge.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("AdMob", "com.google.ads.AdActivity", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("AdSense", "com.google.ads.GoogleAdView", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("AdWhirl", "com.adwhirl.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Amobee", "com.amobee.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Burstly", "com.burstly.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Cauly", "com.cauly.android.ad.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("GreyStripe", "com.greystripe.android.sdk.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("InMobi", "com.inmobi.androidsdk.impl.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Inneractive", "com.inneractive.api.ads.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("JumpTap", "com.jumptap.adtag.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("MDotM", "com.mdotm.android.ads.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Medialets", "com.medialets.advertising.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Millenial", "com.millennialmedia.android.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("MobClix", "com.mobclix.android.sdk.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("MobFox", "com.mobfox.sdk.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("MOcean", "com.adserver.adview.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("MoPub", "com.mopub.mobileads.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("OneRiot", "com.oneriot.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Papaya Offers", "com.papaya.offer.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("PontiFlex", "com.pontiflex.mobile.webview.sdk.activities.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Quattro", "com.qwapi.adclient.android.view.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Smaato", "com.smaato.SOMA.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Vdopia", "com.vdopia.client.android.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Zest", "com.zestadz.android.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("Appenda", "com.appenda.", AdProvider.AdType.Banner_Ad));
		adProviders.add(new AdProvider("AirPush", "com.airpush.android.", AdProvider.AdType.Push_Notification));
		adProviders.add(new AdProvider("LeadBolt", "com.Leadbolt.", AdProvider.AdType.Push_Notification));
		adProviders.add(new AdProvider("Moolah Media", "com.moolah.", AdProvider.AdType.Push_Notification));
		adProviders.add(new AdProvider("TapIt", "com.tapit.adview.notif.", AdProvider.AdType.Push_Notification));
		adProviders.add(new AdProvider("Urban Airship", "com.urbanairship.push.", AdProvider.AdType.Push_Notification));
		adProviders.add(new AdProvider("Xtify", "com.xtify.android.sdk.", AdProvider.AdType.Push_Notification));
		adProviders.add(new AdProvider("Appenda", "com.appenda.", AdProvider.AdType.Push_Notification));
		Collections.sort(adProviders, mAdProviderComparator);
		return adProviders;
	}
	
	/**
	 * DEFAULT means no runtime override exists, so the caller's manifest value decides. Every
	 * other state except COMPONENT_ENABLED_STATE_DISABLED, including ENABLED, counts as enabled.
	 */
	public static final boolean isComponentEnabled(PackageManager pm, String pkgName, String cls, boolean defaultEnabled) {
		final int state = pm.getComponentEnabledSetting(new ComponentName(pkgName, cls));
		if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT)
			return defaultEnabled;
		return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}
	
	/**
	 * The listener is checked when posting and read again when the Runnable runs on the Handler's
	 * thread.
	 */
	private void notifyProgressUpdate(final PackageInfo pkgInfo, final ScannedApp scannedApp, final int scanned) {
		if (mOnScanListener != null) mHandler.post(new Runnable() {
			public void run() {
				mOnScanListener.onProgressUpdate(pkgInfo, scannedApp, scanned);
			}
		});
	}
	
	private void notifyScanFinished(final List<ScannedApp> result) {
		if (mOnScanListener != null) mHandler.post(new Runnable() {
			public void run() {
				mOnScanListener.onFinished(result);
			}
		});
	}
	
	private void notifyScanStarted(final int appsCount) {
		if (mOnScanListener != null) mHandler.post(new Runnable() {
			public void run() {
				mOnScanListener.onScanning(appsCount);
			}
		});
	}
	
	private void notifyStart() {
		if (mOnScanListener != null) mHandler.post(new Runnable() {
			public void run() {
				mOnScanListener.onStart();
			}
		});
	}
	
	/**
	 * Collects the names and manifest enabled flags of all activities, receivers and services,
	 * then tests each name against the catalogue in its sorted order. The first matching prefix
	 * wins and the inner loop breaks, so one component yields at most one result. Each result is a
	 * fresh AdProvider that carries the full component name in place of the prefix, with its
	 * enabled flag resolved through isComponentEnabled. A package with no components or no matches
	 * returns an empty list.
	 */
	public List<AdProvider> getAdProviders(PackageInfo pkgInfo) {
		
		List<String> componentNames = new ArrayList<String>();
		Map<String, Boolean> componentNamesStateMap = new HashMap<String, Boolean>();
		ActivityInfo[] activityInfos = pkgInfo.activities;
		ActivityInfo[] receiverInfos = pkgInfo.receivers;
		ServiceInfo[] serviceInfos = pkgInfo.services;
		
		if (activityInfos != null) {
			for (ActivityInfo activityInfo : activityInfos) {
				componentNames.add(activityInfo.name);
				// When two components share a name, the later one's manifest flag overwrites the
				// earlier one in the map.
				componentNamesStateMap.put(activityInfo.name, activityInfo.enabled);
			}
		}
		
		if (receiverInfos != null) {
			for (ActivityInfo receiverInfo : receiverInfos) {
				componentNames.add(receiverInfo.name);
				componentNamesStateMap.put(receiverInfo.name, receiverInfo.enabled);
			}
		}
		
		if (serviceInfos != null) {
			for (ServiceInfo serviceInfo : serviceInfos) {
				componentNames.add(serviceInfo.name);
				componentNamesStateMap.put(serviceInfo.name, serviceInfo.enabled);
			}
		}
		
		List<AdProvider> ads = new ArrayList<AdProvider>();
		for (String componentName : componentNames) {
			for (AdProvider ad : mAdProviders) {
				// Example: "com.mopub.mobileads.MoPubActivity" starts with "com.mopub.mobileads."
				// and becomes a MoPub Banner_Ad entry named after the full class.
				if (componentName.startsWith(ad.getComponentName())) {
					// Every name in componentNames was also put into the map above, so this lookup
					// finds a value before it is unboxed.
					final boolean defValue = componentNamesStateMap.get(componentName);
					final boolean isComponentEnabled = isComponentEnabled(mPm, pkgInfo.packageName, componentName, defValue);
					AdProvider adProvider = new AdProvider(ad.getProvider(), componentName, ad.getAdType());
					adProvider.setEnabled(isComponentEnabled);
					ads.add(adProvider);
					break;
				}
			}
		}
		Collections.sort(ads, mAdProviderComparator);
		return ads;
	}
	
	/**
	 * Runs synchronously on the calling thread. It returns the sorted list and hands the same list
	 * to onFinished; only packages with at least one match are included.
	 */
	public List<ScannedApp> getScannedApps(boolean scanSystem) {
		notifyStart();
		
		List<ScannedApp> scannedApps = new ArrayList<ScannedApp>();
		if (mPm == null)
			mPm = mContext.getPackageManager();
		// GET_DISABLED_COMPONENTS makes already-disabled components appear in the arrays, so they
		// are still found and reported with enabled set to false.
		List<PackageInfo> installedApps = mPm.getInstalledPackages(
				  PackageManager.GET_ACTIVITIES
				| PackageManager.GET_RECEIVERS
				| PackageManager.GET_SERVICES
				| PackageManager.GET_DISABLED_COMPONENTS);

		final int appsCount = installedApps.size();
		notifyScanStarted(appsCount);
		for (int i = 0; i < appsCount; i++) {
			// The count is one-based, so the last update for a list of 40 packages carries 40 and
			// can be compared with the onScanning total.
			int scanned = i + 1;	
			PackageInfo pkgInfo = installedApps.get(i);
			ApplicationInfo appInfo = pkgInfo.applicationInfo;
			// System packages are skipped unless scanSystem is set. They still produce a progress
			// update with a null ScannedApp, so the count keeps advancing.
			if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && !scanSystem) {
				notifyProgressUpdate(pkgInfo, null, scanned);
				continue;
			}
			
			List<AdProvider> adProviders = getAdProviders(pkgInfo);
			if (adProviders.isEmpty()) {
				notifyProgressUpdate(pkgInfo, null, scanned);
				continue;
			}
			
			ScannedApp scannedApp = new ScannedApp();
			scannedApp.setAdProviders(adProviders);
			scannedApp.setAppIcon(appInfo.loadIcon(mPm));
			scannedApp.setAppName(appInfo.loadLabel(mPm).toString());
			scannedApp.setPackageInfo(pkgInfo);
			
			scannedApps.add(scannedApp);
			notifyProgressUpdate(pkgInfo, scannedApp, scanned);
		}
		
		// Sorting happens after all progress updates, so onProgressUpdate sees packages in the
		// package manager's order, not alphabetically.
		Collections.sort(scannedApps, mScannedAppComparator);
		
		notifyScanFinished(scannedApps);
		return scannedApps;
	}
	
	/**
	 * getScannedApps runs on a new thread, so its results arrive only through the listener. An
	 * exception thrown during the scan is caught here and ends the thread without onFinished being
	 * posted.
	 */
	public void scanApps(final boolean scanSystem) {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					getScannedApps(scanSystem);
				} catch (Exception e) {}
			}
		}.start();
	}
	
	/**
	 * Does the same work as one pass of the getScannedApps loop, but for a single package. It
	 * skips the system-app filter, makes no listener calls, and returns a ScannedApp even when the
	 * provider list is empty.
	 */
	public ScannedApp scanPackage(PackageInfo pkgInfo) {
		List<AdProvider> adProviders = getAdProviders(pkgInfo);
		ApplicationInfo appInfo = pkgInfo.applicationInfo;
		ScannedApp scannedApp = new ScannedApp();
		scannedApp.setAdProviders(adProviders);
		scannedApp.setAppIcon(appInfo.loadIcon(mPm));
		scannedApp.setAppName(appInfo.loadLabel(mPm).toString());
		scannedApp.setPackageInfo(pkgInfo);
		return scannedApp;
	}
	
	public void setOnScanListener(OnScanListener listener) {
		mOnScanListener = listener;
	}
}
