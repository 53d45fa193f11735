/*
 * Sells premium features of a CPU-control screen through in-app billing and shows an ad banner
 * until ads are removed. onCreate copies stored purchase flags from the default shared preferences
 * into static PremiumFeatures fields. It also sets up the ad and creates the BillingProcessor. The
 * menu item and a click on a locked feature both open showBillingItems. A pick there starts a
 * purchase, and onProductPurchased then saves the flag and updates the same static fields, so the
 * order is load flags, then listen, then buy.
 */
package com.valdaza.apps.cpu.control.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.adhelper.Ad;
import com.valdaza.adhelper.AdHelper;
import com.valdaza.apps.cpu.control.util.PremiumFeatures;
import com.valdaza.apps.dialogs.EasyDialog;
import com.jrummyapps.android.billing.BillingProcessor;
import com.jrummyapps.android.billing.TransactionDetails;
import com.jrummyapps.cpucontrol.R;

import java.util.ArrayList;
import java.util.List;

public class KernelTweaksLite extends KernelTweaksActivity implements BillingProcessor.IBillingHandler {
	
	/**
	 * Set in every onCreate; showBillingItems uses it as the owner of the unlock dialog.
	 */
	private static KernelTweaksLite activity;
	private static final String 
	ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID",
	TAG = "CpuControlLite",
	
	ID_ROM_TOOLBOX = "com.valdaza.liberty.toolboxprp",
	ID_ENABLE_ALL_FEATURES = "cpu_control_enable_all_features",
	ID_ENABLE_CPU_PROFILES = "cpu_control_enable_cpu_profiles",
	ID_ENABLE_SAVE_BENCHMARK_DATA = "cpu_control_enable_save_benchmark_data",
	ID_ENABLE_FLOATING_CPU_INFO = "cpu_control_enable_floating_cpu_info",
	ID_DISABLE_ADS = "cpu_control_disable_ads",
	KEY_RESTORED_TRANSACTIONS = "cpu_control_restored_the_transactions";
	private final static int MENU_BILLING = 153;
	private SharedPreferences mPrefs;
	private Handler mHandler;
	private BillingProcessor bp;
	private Ad mAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each flag defaults to false, so with no saved purchases every premium feature starts
		// locked.
		PremiumFeatures.ENABLE_CPU_PROFILES = mPrefs.getBoolean(ID_ENABLE_CPU_PROFILES, false);
		PremiumFeatures.ENABLE_SAVE_BENCHMARK_DATA = mPrefs.getBoolean(ID_ENABLE_SAVE_BENCHMARK_DATA, false);
		PremiumFeatures.ENABLE_FLOATING_CPU_INFO = mPrefs.getBoolean(ID_ENABLE_FLOATING_CPU_INFO, false);
		PremiumFeatures.DISABLE_ADS = mPrefs.getBoolean(ID_DISABLE_ADS, false);
		// The all-features purchase stores only its own key and the ads key, so this block turns
		// on the three individual features on each start.
		if (mPrefs.getBoolean(ID_ENABLE_ALL_FEATURES, false)) {
			PremiumFeatures.ENABLE_CPU_PROFILES = true;
			PremiumFeatures.ENABLE_SAVE_BENCHMARK_DATA = true;
			PremiumFeatures.ENABLE_FLOATING_CPU_INFO = true;
			PremiumFeatures.DISABLE_ADS = true;
		}
		
		// Stored in a static field of PremiumFeatures, so a click on a locked feature opens the
		// same product list as the menu item.
		PremiumFeatures.mOnPremiumFeatureClickedListener = new PremiumFeatures.OnPremiumFeatureClickedListener() {
			
			@Override
			public void onFeatureDisabled(PremiumFeatures.PremiumCpuControlFeature featureSetting) {
				showBillingItems();
			}
		};
		
		// Runs after the flags are loaded, so mAd stays null once ads are bought; later calls
		// null-check it for that reason.
		if (!PremiumFeatures.DISABLE_ADS) {
			mAd = new Ad(this, R.id.default_ad, R.drawable.ad);
			if (getPackageName().equals("com.valdaza.liberty.toolbox")) {
				mAd.loadAdFromJSON();
			} else {
				// When AdHelper reports the ad network as blocked, a local drawable that links to
				// a store page is shown instead.
				if (AdHelper.isAdmobBlocked()) {
					mAd.setDefaultAd(R.drawable.ad, "market://details?id=com.valdaza.liberty.toolboxprp");
				} else {
					mAd.setAdmobAd(ADMOB_PUBLISHER_ID);
				}
			}
		}
		
		String packageName = getPackageName();
		String publicKey = null;
		// For any package name other than these two, publicKey stays null when passed to the
		// processor.
		if (packageName.equals("com.valdaza.liberty.toolbox")) {
			publicKey = "YOUR_LICENSE_KEY";
		} else if (packageName.equals(ID_ROM_TOOLBOX)) {
			publicKey = "YOUR_LICENSE_KEY";
		}
		// This activity is passed as the handler, so purchase results come back through
		// onProductPurchased and the other callbacks below.
		bp = new BillingProcessor(this, publicKey, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_BILLING, 0, getString(R.string.dt_unlock_features)).setShowAsAction(8);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bp != null)
			bp.release();
		
		if (mAd != null) mAd.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both this menu entry and the locked-feature listener lead to the same dialog.
		case MENU_BILLING:
			showBillingItems();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		// All changes go through one editor that is committed once at the end. An unknown
		// productId matches no branch, so the commit writes nothing new. Buying the all-features
		// product hides the ad at once and writes two keys, which onCreate expands on the next
		// launch.
		SharedPreferences.Editor e = mPrefs.edit();
		if (productId.equals(ID_DISABLE_ADS)) {
			e.putBoolean(ID_DISABLE_ADS, true);
			PremiumFeatures.DISABLE_ADS = true;
			if (mAd != null) mAd.setVisibility(View.GONE);
		} else if (productId.equals(ID_ENABLE_ALL_FEATURES)) {
			e.putBoolean(ID_ENABLE_ALL_FEATURES, true);
			e.putBoolean(ID_DISABLE_ADS, true);
			PremiumFeatures.ENABLE_CPU_PROFILES = true;
			PremiumFeatures.ENABLE_SAVE_BENCHMARK_DATA = true;
			PremiumFeatures.ENABLE_FLOATING_CPU_INFO = true;
			PremiumFeatures.DISABLE_ADS = true;
			if (mAd != null) mAd.setVisibility(View.GONE);
		} else if (productId.equals(ID_ENABLE_CPU_PROFILES)) {
			e.putBoolean(ID_ENABLE_CPU_PROFILES, true);
			PremiumFeatures.ENABLE_CPU_PROFILES = true;
		} else if (productId.equals(ID_ENABLE_SAVE_BENCHMARK_DATA)) {
			e.putBoolean(ID_ENABLE_SAVE_BENCHMARK_DATA, true);
			PremiumFeatures.ENABLE_SAVE_BENCHMARK_DATA = true;
		} else if (productId.equals(ID_ENABLE_FLOATING_CPU_INFO)) {
			e.putBoolean(ID_ENABLE_FLOATING_CPU_INFO, true);
			PremiumFeatures.ENABLE_FLOATING_CPU_INFO = true;
		}
		e.commit();
	}

	@Override
	public void onPurchaseHistoryRestored() {
		// Only records that the restore finished; no product flags are changed here.
		SharedPreferences.Editor e = mPrefs.edit();
		e.putBoolean(KEY_RESTORED_TRANSACTIONS, true);
		e.commit();
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {}

	@Override
	public void onBillingInitialized() {}
	
	private void showBillingItems() {
		// The arrays below are parallel: index i in ids, titles, summaries and icons describes one
		// row. The dialog's which index is mapped back into ids, so all four must keep the same
		// order. For example, which 0 opens a store page, and which 5 buys ad removal.
		final String[] ids = {
				ID_ROM_TOOLBOX,
				ID_ENABLE_ALL_FEATURES,
				ID_ENABLE_CPU_PROFILES,
				ID_ENABLE_SAVE_BENCHMARK_DATA,
				ID_ENABLE_FLOATING_CPU_INFO,
				ID_DISABLE_ADS
		};
		String[] titles = {
				getString(R.string.i_rtp),
				getString(R.string.i_uaf),
				getString(R.string.title_enable_cpu_profiles),
				getString(R.string.title_enable_save_benchmark_data),
				getString(R.string.title_enable_floating_cpu_info),
				getString(R.string.i_ra)
		};
		String[] summaries = {
				getString(R.string.is_rtp),
				getString(R.string.cpu_control_uaf),
				getString(R.string.summary_enable_cpu_profiles),
				getString(R.string.summary_enable_save_benchmark_data),
				getString(R.string.summary_enable_floating_cpu_info),
				getString(R.string.cpu_control_ra)
		};
		Drawable[] iconIds = {
				getResources().getDrawable(R.drawable.appicon),
				getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_deselect)
		};
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		// The loop bound is titles.length, so each other array must be at least as long.
		for (int i = 0; i < titles.length; i++) {
			EasyDialog.ListItem item = new EasyDialog.ListItem(iconIds[i], titles[i], summaries[i]);
			items.add(item);
		}
		// Not cancelable by touch or back, so only a row or the cancel button closes it.
		new EasyDialog.Builder(activity)
		.setCanceledOnTouchOutside(false)
		.setCancelable(false)
		.setIcon(R.drawable.ic_launcher_cpu_control)
		.setTitle(R.string.dt_unlock_features)
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String productId = ids[which];
				// ROM Toolbox is a separate app, so open its store page instead of billing
				if (productId.equals(ID_ROM_TOOLBOX)) {
					try {
						// If no app can handle the market: URI, the exception is swallowed and the
						// tap does nothing.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valdaza.liberty.toolboxprp")));
					} catch (ActivityNotFoundException e) {}
				} else {
					// The result arrives later through onProductPurchased, which saves the flag
					// and updates PremiumFeatures.
					bp.purchase(KernelTweaksLite.this, productId);
				}
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
}
