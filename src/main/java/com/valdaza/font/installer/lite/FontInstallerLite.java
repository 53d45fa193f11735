/*
 * Adds ads and in-app billing to the font installer screen it extends. onCreate decides once
 * whether ads are enabled, from a saved remove-ads flag or an installed companion package with a
 * matching signature. It then creates a BillingProcessor with this activity as its handler and, if
 * ads are on, an ad view. While ads are enabled the menu shows an unlock item whose dialog either
 * opens a store listing or starts a purchase. onProductPurchased writes the same preference key
 * that onCreate reads, so a remove-ads purchase lasts across launches.
 */
package com.valdaza.font.installer.lite;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.adhelper.Ad;
import com.valdaza.adhelper.AdHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.jrummyapps.android.billing.BillingProcessor;
import com.jrummyapps.android.billing.BillingProcessor.IBillingHandler;
import com.jrummyapps.android.billing.TransactionDetails;
import com.jrummyapps.fontinstaller.R;

import java.util.ArrayList;
import java.util.List;

public class FontInstallerLite extends FontInstallerActivity implements
		IBillingHandler {

	private static final String TAG = "FontInstallerLite";

	private static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_AD_UNIT_ID";
	private static final String BASE_KEY = "ic_";
	private static final String FONT_INSTALLER_PRO = "com.valdaza.font.installer.license";
	private static final String ID_ROM_TOOLBOX = "com.valdaza.liberty.toolboxprp";
	private static final String ID_REMOVE_ADS = "remove_ads_in_font_installer";
	private static final String KEY_RESTORED_TRANSACTIONS = BASE_KEY + "restored_transactions";
	private BillingProcessor bp;

	private static boolean ENABLE_ADS = true;

	private static final int MENU_BILLING = 153;

	private Ad mAd;
	private SharedPreferences mPrefs;

	/**
	 * Returns true only if the package is installed and signed with the same key as this app; a
	 * missing package throws NameNotFoundException and yields false.
	 */
	private boolean hasFontInstallerPro() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo info = pm.getPackageInfo(FONT_INSTALLER_PRO, 0);
			return info != null && pm.checkSignatures(getPackageName(), FONT_INSTALLER_PRO) == PackageManager.SIGNATURE_MATCH;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	private void showBillingItems() {
		// ids, names, subtext and icons are parallel arrays: the dialog's which index selects from
		// ids, so their order must stay aligned.
		final String[] ids = new String[] { ID_ROM_TOOLBOX, ID_REMOVE_ADS };

		String[] names = new String[] { getString(R.string.i_rtp), getString(R.string.i_ra) };

		String[] subtext = new String[] { getString(R.string.is_rtp), getString(R.string.fi_is_ra) };

		Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher_fontfix))
				.getBitmap(), 40, 40, true);

		// Sized from names, but only indices 0 and 1 are filled, so adding an offer needs a
		// matching icon here.
		Drawable[] icons = new Drawable[names.length];
		icons[0] = getResources().getDrawable(R.drawable.appicon);
		icons[1] = getResources().getDrawable(R.drawable.tb_deselect);
		List<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < names.length; i++) {
			items.add(new ListItem(icons[i], names[i], subtext[i]));
		}
		new EasyDialog.Builder(FontInstallerLite.this).setCanceledOnTouchOutside(false)
				.setCancelable(false).setIcon(R.drawable.ic_launcher_fontfix)
				.setTitle(R.string.dt_unlock_features).setItems(items, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String id = ids[which];
						// Opens the store listing through a market URI; if no activity can handle
						// it, the exception is ignored and nothing happens.
						if (id.equals(ID_ROM_TOOLBOX)) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.valdaza.liberty.toolboxprp")));
							} catch (ActivityNotFoundException e) {
							}
						} else
							bp.purchase(FontInstallerLite.this, id);
					}
				}).setPositiveButton(R.string.db_cancel, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {}

	@Override
	public void onBillingInitialized() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The key is "ic_remove_ads_in_font_installer", the same key onProductPurchased sets to
		// true.
		ENABLE_ADS = !mPrefs.getBoolean(BASE_KEY + ID_REMOVE_ADS, false);

		// An installed companion license disables ads whatever the saved flag says.
		if (hasFontInstallerPro())
			ENABLE_ADS = false;

		// init inappbilling
		final String packageName = getPackageName();
		String key;
		// The billing key is chosen by this app's package name; any other package passes null.
		if (packageName.equals("com.valdaza.liberty.toolbox"))
			key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		else if (packageName.equals("com.valdaza.liberty.toolboxprp"))
			key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		else
			key = null;

		// This activity is both the context and the IBillingHandler, so purchase and restore
		// callbacks arrive in the methods below.
		bp = new BillingProcessor(this, key, this);

		// set up ad if needed
		if (ENABLE_ADS) {
			mAd = new Ad(this, R.id.default_ad, R.drawable.ad);
			// Uses the AdMob unit when AdMob is available, otherwise a local drawable ad.
			if (AdHelper.isAdmobAvailable(this))
				mAd.setAdmobAd(ADMOB_PUBLISHER_ID);
			else
				mAd.setDefaultAd(R.drawable.ad);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The unlock item is added only if ads are enabled when the menu is created.
		if (ENABLE_ADS) {
			menu.add(0, MENU_BILLING, 0, getString(R.string.dt_unlock_features)).setShowAsAction(
					8);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both may be null: mAd is only created when ads were enabled in onCreate.
		if (bp != null)
			bp.release();

		if (mAd != null)
			mAd.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_BILLING:
				showBillingItems();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		final Editor edit = mPrefs.edit();
		// Only the remove-ads product changes state; for any other product an empty edit is
		// committed.
		if (productId.equals(ID_REMOVE_ADS)) {
			edit.putBoolean(BASE_KEY + productId, true);
			ENABLE_ADS = false;
			// Hides the ad right away instead of waiting for the next launch to skip creating it.
			if (mAd != null)
				mAd.setVisibility(View.GONE);
		}
		edit.commit();
	}

	@Override
	public void onPurchaseHistoryRestored() {
		final Editor edit = mPrefs.edit();
		// Sets a persistent flag recording that purchase history has been restored.
		edit.putBoolean(KEY_RESTORED_TRANSACTIONS, true);
		edit.commit();
	}
}
