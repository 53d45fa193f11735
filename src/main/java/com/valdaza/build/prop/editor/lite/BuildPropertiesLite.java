/*
 * Extends the base build.prop editor activity with an ad banner and an in-app unlock dialog.
 * onCreate reads a stored flag from the default shared preferences to set ENABLE_ADS, creates the
 * BillingProcessor with a key picked by package name, and only then attaches the ad layout. The
 * same flag decides whether the unlock menu entry appears. The entry opens a dialog whose items
 * either open a store listing or start a purchase through bp. The purchase callback writes the
 * flag back, clears ENABLE_ADS and hides the ad, so later launches skip setAd.
 */
package com.valdaza.build.prop.editor.lite;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.adhelper.Ad;
import com.valdaza.adhelper.AdHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;
import com.valdaza.build.prop.editor.BuildProperties;
import com.jrummyapps.android.billing.BillingProcessor;
import com.jrummyapps.android.billing.TransactionDetails;
import com.jrummyapps.buildpropeditor.R;

import java.util.ArrayList;
import java.util.List;

public class BuildPropertiesLite extends BuildProperties implements BillingProcessor.IBillingHandler {
	
	/**
	 * Set once purchase history is restored; nothing in this class reads it back.
	 */
	private static final String KEY_RESTORED_TRANSACTIONS = "ic_restored_the_transactions";
	
	private static final String ID_ROM_TOOLBOX = "com.valdaza.liberty.toolboxprp";
	private static final String ID_REMOVE_ADS = "remove_ads_in_build_prop_editor";
	
	private static final int MENU_BILLING = 0x99;
	private static final String TAG = "BuildPropertiesLite";
	
	private BillingProcessor bp;

	private static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";
	/**
	 * Prefix joined with a product id to form a preference key, e.g. BASE_KEY + ID_REMOVE_ADS
	 * gives "ic_remove_ads_in_build_prop_editor".
	 */
	private static final String BASE_KEY = "ic_";
	/**
	 * Static, so it is shared by every instance for the life of the process; onCreate recomputes
	 * it from preferences on each creation.
	 */
	private static boolean ENABLE_ADS = true;
	private Ad mAd;
	private SharedPreferences mPrefs;

	
	/**
	 * Pins a full-width strip to the bottom of the main RelativeLayout and moves the list above it
	 * so no rows sit under the ad; the views must already be inflated by super.onCreate.
	 */
	private void setAd() {
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.main);

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		LinearLayout adLayout = new LinearLayout(this);
		// An id is required because the ABOVE rule below refers to the strip by id.
		adLayout.setId(681687);
		adLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		adLayout.setBackgroundColor(Color.TRANSPARENT);
		parent.addView(adLayout, params);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Replaces the list's previous layout params, so it fills only the space above the ad
		// strip.
		params2.addRule(RelativeLayout.ABOVE, adLayout.getId());
		findViewById(R.id.listview).setLayoutParams(params2);

		mAd = new Ad(this, adLayout, R.drawable.ad);
		// Ad source depends on the package: JSON loading for this one package, AdMob when AdHelper
		// reports it available, otherwise the bundled drawable.
		if (getPackageName().equals("com.valdaza.liberty.toolbox"))
			mAd.loadAdFromJSON();
		else if (AdHelper.isAdmobAvailable(this)) 
			mAd.setAdmobAd(ADMOB_PUBLISHER_ID);
		else
			mAd.setDefaultAd(R.drawable.ad);
	}

	private void showBillingItems() {
		// The id, title, summary and icon arrays share indices, so the dialog's which index maps
		// straight back to itemIds[which].
		final String[] itemIds = new String[] { ID_ROM_TOOLBOX, ID_REMOVE_ADS };
		final String[] itemTitles = new String[] {
				getString(R.string.i_rtp),
				getString(R.string.i_ra)
		};
		final String[] itemSummaries = new String[] {
				getString(R.string.is_rtp),
				getString(R.string.be_is_ra)
		};
		Drawable iconRTP = null;
		Drawable iconRAds = null;
		Bitmap iconAH = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_launcher_build_prop)).getBitmap();
		// Scale build.prop icon
		iconAH = Bitmap.createScaledBitmap(iconAH, 40, 40, true);
		iconRTP = getResources().getDrawable(R.drawable.appicon);
		iconRAds = getResources().getDrawable(R.drawable.tb_deselect);
		Drawable[] itemIcons = new Drawable[itemTitles.length];
		itemIcons[0] = iconRTP;
		itemIcons[1] = iconRAds;
		List<ListItem> items = new ArrayList<ListItem>();
		for (int i = 0; i < itemTitles.length; i++)
			items.add(new ListItem(itemIcons[i], itemTitles[i], itemSummaries[i]));
		// Not cancelable and ignores outside touches, so it closes only through an item or the
		// cancel button.
		EasyDialog.Builder b = new EasyDialog.Builder(this)
				.setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher_build_prop)
				.setTitle(R.string.dt_unlock_features)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String itemId = itemIds[which];
						// This item is a separate app listing, not an in-app product, so it opens
						// a market link; if no activity handles the link, nothing happens.
						if (itemId.equals(ID_ROM_TOOLBOX)) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + ID_ROM_TOOLBOX)));
							} catch (ActivityNotFoundException e) {}
						} else {
							// purchase returns false when the flow cannot start; a successful
							// result arrives later through onProductPurchased.
							if (!bp.purchase(BuildPropertiesLite.this, itemId))
								Toast.makeText(getApplicationContext(), "Failed connecting to the Google Play Store", Toast.LENGTH_LONG).show();
						}
					}
				})
				.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		b.show();
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
	}

	@Override
	public void onBillingInitialized() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so ads show until a remove-ads purchase has been recorded.
		ENABLE_ADS = !mPrefs.getBoolean(BASE_KEY + ID_REMOVE_ADS, false);

		final String LICENSE_KEY;
		String p = getPackageName();
		// Key is chosen by package name; any other package passes null to the BillingProcessor.
		if (p.equals("com.valdaza.apps.build.prop.editor"))
			LICENSE_KEY = "YOUR_LICENSE_KEY";
		else if (p.equals("com.valdaza.liberty.toolbox"))
			LICENSE_KEY = "YOUR_LICENSE_KEY";
		else if (p.equals("com.valdaza.liberty.toolboxprp"))
			LICENSE_KEY = "YOUR_LICENSE_KEY";
		else
			LICENSE_KEY = null;

		bp = new BillingProcessor(this, LICENSE_KEY, this);		

		if (ENABLE_ADS)
			setAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The unlock entry is offered only while ads are enabled and is gone once the menu is
		// rebuilt after a purchase.
		if (ENABLE_ADS) {
			menu.add(0, MENU_BILLING, 0, getString(R.string.dt_unlock_features))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both checks matter because mAd stays null whenever ads were disabled at creation.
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
		Editor editor = mPrefs.edit();
		// Only the remove-ads product changes state; commit still runs for other ids, writing an
		// empty edit synchronously.
		if (productId.equals(ID_REMOVE_ADS)) {
			editor.putBoolean(BASE_KEY + productId, true);	
			ENABLE_ADS = false;
			if (mAd != null) {
				mAd.setVisibility(View.GONE);
			}
		}
		editor.commit();
	}

	@Override
	public void onPurchaseHistoryRestored() {
		Editor editor = mPrefs.edit();
		// Records only that restoration finished; no per-product flag is set here.
		editor.putBoolean(KEY_RESTORED_TRANSACTIONS, true);
		editor.commit();
	}
}
