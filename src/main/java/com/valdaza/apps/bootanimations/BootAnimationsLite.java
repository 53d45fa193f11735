/*
 * Adds in-app purchases to the boot animation activity. Each purchase is stored in default
 * SharedPreferences under "ba_" plus a product id and copied into FeatureHelper's static flags.
 * onCreate loads those flags, installs a listener so pro-feature clicks open the purchase dialog,
 * shows an ad unless ads were removed, and disables the GIF-to-boot activity if it is not owned.
 * The dialog from showBillingItems starts a BillingProcessor purchase, and onProductPurchased
 * writes the result back to both the preferences and the flags.
 */
package com.valdaza.apps.bootanimations;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.adhelper.Ad;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.bootanimations.actions.FeatureHelper;
import com.valdaza.bootanimations.activities.BootAnimationActivity;
import com.valdaza.bootanimations.activities.GifToBootActivity;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.android.billing.BillingProcessor;
import com.jrummyapps.android.billing.TransactionDetails;
import com.jrummyapps.bootanimations.R;

import java.util.ArrayList;
import java.util.List;

public class BootAnimationsLite extends BootAnimationActivity implements
		BillingProcessor.IBillingHandler {

	/**
	 * Every purchase preference key is this prefix plus a product id, e.g. "ba_" + "randomizer".
	 */
	private static final String BASE_KEY = "ba_";
	private static final String KEY_RESTORED_TRANSACTIONS = BASE_KEY + "restored_transactions";
	/**
	 * Set once the GIF-to-boot activity has been disabled, so onCreate does not disable it again
	 * on later launches.
	 */
	private static final String KEY_FROZE_GIF_TO_BOOT = BASE_KEY + "froze_gif_to_boot";
	private static final String ID_BOOT_PREVIEWS = "boot_previews";
	private static final String ID_GIF_TO_BOOT = "gif_to_boot";
	private static final String ID_RANDOMIZER = "randomizer";
	private static final String ID_REMOVE_ADS = "remove_ads";
	private static final String ID_UNLOCK_ALL_FEATURES = "unlock_boot_animations";
	/**
	 * Not bought here: selecting it opens that package's store page.
	 */
	private static final String ID_ROM_TOOLBOX = "com.valdaza.liberty.toolboxprp";
	private SharedPreferences mPrefs;
	/**
	 * Item id of the unlock-features menu entry, matched in onOptionsItemSelected.
	 */
	private static final int MENU_BILLING = 153;
	private BillingProcessor bp;
	private Ad mAd;
	/**
	 * Outline paint reused by drawText, which resets its settings on each call.
	 */
	private Paint mPaint = new Paint();

	/**
	 * Returns a width-by-height bitmap with the text drawn at (100, 100) twice: first as a 2-pixel
	 * cyan stroke, then in white bold fill over it, so the text appears outlined. The 18dp size is
	 * converted to pixels with the display metrics.
	 */
	private Bitmap drawText(int height, int width, String text) {
		Bitmap bg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final int textSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 18, getResources()
						.getDisplayMetrics());
		Canvas c = new Canvas(bg);

		mPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
		mPaint.setColor(Color.CYAN);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(textSize);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2f);
		Paint mPaint2 = new Paint();
		mPaint2.setColor(Color.WHITE);
		mPaint2.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		mPaint2.setTextAlign(Paint.Align.CENTER);
		mPaint2.setTextSize(textSize);
		mPaint2.setTypeface(Typeface.DEFAULT_BOLD);

		c.drawText(text, 100, 100, mPaint);
		c.drawText(text, 100, 100, mPaint2);

		return bg;
	}

	private void showBillingItems() {
		// items, title, subTitle and icon are parallel arrays whose entry i describes the same
		// product, and the click index selects items[i], so all four must keep the same order and
		// length.
		final String items[] = { ID_ROM_TOOLBOX, ID_UNLOCK_ALL_FEATURES,
				ID_BOOT_PREVIEWS, ID_GIF_TO_BOOT, ID_RANDOMIZER, ID_REMOVE_ADS };
		final String title[] = { getString(R.string.i_rtp),
				getString(R.string.i_uaf), getString(R.string.i_up),
				getString(R.string.i_ugtb), getString(R.string.i_ubr),
				getString(R.string.i_ra) };
		final String subTitle[] = { getString(R.string.is_rtp),
				getString(R.string.is_uaf), getString(R.string.is_up),
				getString(R.string.is_ugtb), getString(R.string.is_ubr),
				getString(R.string.is_ra) };

		// Builds the unlock-all icon by scaling the launcher icon to 40x40 and overlaying a 14x14
		// favorite badge.
		Bitmap one = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.ic_launcher_boot_animations)).getBitmap();
		Bitmap a = Bitmap.createScaledBitmap(one, 40, 40, true);
		Bitmap two = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.favorite)).getBitmap();
		Bitmap twos = Bitmap.createScaledBitmap(two, 14, 14, true);
		Bitmap drawBitmapOnBitmap = ThumbnailUtil.drawBitmapOnBitmap(a, twos);
		Drawable drawable = new BitmapDrawable(getResources(),
				drawBitmapOnBitmap);
		Drawable icon[] = { getResources().getDrawable(R.drawable.appicon),
				drawable, getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_permissions),
				getResources().getDrawable(R.drawable.tb_cancel) };

		List<EasyDialog.ListItem> list = new ArrayList<EasyDialog.ListItem>();
		for (int i = 0; i < title.length; i++) {
			list.add(new EasyDialog.ListItem(icon[i], title[i], subTitle[i]));
		}

		// Touches outside the dialog and back are ignored, so it closes only through an item or
		// Cancel.
		new EasyDialog.Builder(this).setCanceledOnTouchOutside(false)
				.setCancelable(false)
				.setIcon(R.drawable.ic_launcher_boot_animations)
				.setTitle(R.string.dt_unlock_features)
				.setItems(list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						String id = items[item];
						// The ROM toolbox entry opens its store listing. Every other id goes to
						// the purchase flow, whose result arrives in onProductPurchased.
						if (id.equals(ID_ROM_TOOLBOX)) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id="
											+ ID_ROM_TOOLBOX));
							startActivity(intent);
						} else {
							bp.purchase(BootAnimationsLite.this, id);
						}
					}
				})
				.setPositiveButton(R.string.db_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int arg1) {
								d.dismiss();
							}
						}).show();
	}

	@Override
	public void onBillingError(int arg0, Throwable arg1) {
	}

	@Override
	public void onBillingInitialized() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.ValdaZaAppsTheme_Holo_Solid);
		super.onCreate(savedInstanceState);

		// The activity is both the context and the billing callback handler. bp is created before
		// the pro-feature listener is installed, since that listener leads to bp.purchase.
		bp = new BillingProcessor(
						this,
						"YOUR_LICENSE_KEY",
						this);

		String pkgName = getPackageName();
		if (pkgName.equals("com.valdaza.liberty.toolbox")) {
			
		} else if (pkgName.equals("com.valdaza.liberty.toolboxprp")) {
			
		}

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Each flag stays false until its purchase is recorded under "ba_" + id.
		FeatureHelper.DISABLE_ADS = mPrefs.getBoolean(BASE_KEY + ID_REMOVE_ADS, false);
		FeatureHelper.ENABLE_BOOT_RANDOMIZER = mPrefs.getBoolean(BASE_KEY + ID_RANDOMIZER, false);
		FeatureHelper.ENABLE_GIF_TO_BOOT = mPrefs.getBoolean(BASE_KEY + ID_GIF_TO_BOOT, false);
		FeatureHelper.ENABLE_PREVIEWS = mPrefs.getBoolean(BASE_KEY + ID_BOOT_PREVIEWS, false);
		// The anonymous listener holds a reference to this activity, which is why onDestroy clears
		// it.
		FeatureHelper.mOnProFeatureClickedListener = new FeatureHelper.OnProFeatureClickedListener() {

			@Override
			public void OnProFeatureClicked() {
				showBillingItems();
			}
		};

		// The ad is created only while ads are not removed, so mAd otherwise stays null and every
		// later use checks for null.
		if (!FeatureHelper.DISABLE_ADS) {
			mAd = new Ad(this, R.id.default_ad, R.drawable.ad);
			mAd.setAdmobAd("YOUR_ADMOB_AD_UNIT_ID");
		}

		// Runs only until the flag is set. If GIF-to-boot is not owned, its activity component is
		// disabled without killing the app; buying it re-enables it in onProductPurchased.
		if (!mPrefs.getBoolean(KEY_FROZE_GIF_TO_BOOT, false) && !FeatureHelper.ENABLE_GIF_TO_BOOT) {
			SharedPreferences.Editor edit = mPrefs.edit();
			edit.putBoolean(KEY_FROZE_GIF_TO_BOOT, true);
			edit.commit();
			getPackageManager().setComponentEnabledSetting(
					new ComponentName(getPackageName(), "com.valdaza.bootanimations.activities.GifToBootActivity"),
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the entry handled by onOptionsItemSelected.
		menu.add(0, MENU_BILLING, 0, getString(R.string.dt_unlock_features)).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Releases bp and the ad, and drops the static listener so it no longer keeps this
		// destroyed activity reachable.
		super.onDestroy();
		if (bp != null)
			bp.release();
		if (mAd != null)
			mAd.onDestroy();
		FeatureHelper.mOnProFeatureClickedListener = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_BILLING:
			showBillingItems();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each known product sets its "ba_" preference and the matching FeatureHelper flag. An unknown
	 * id changes nothing, and the empty edit is still committed.
	 */
	@Override
	public void onProductPurchased(String productId,
			TransactionDetails transactionDetails) {
		SharedPreferences.Editor edit = mPrefs.edit();
		if (productId.equals(ID_BOOT_PREVIEWS)) {
			edit.putBoolean(BASE_KEY + productId, true);
			FeatureHelper.ENABLE_PREVIEWS = true;
		} else if (productId.equals(ID_GIF_TO_BOOT)) {
			edit.putBoolean(BASE_KEY + productId, true);
			FeatureHelper.ENABLE_GIF_TO_BOOT = true;
			// Reverses the component disable done in onCreate so the GIF-to-boot activity can be
			// launched again.
			getPackageManager().setComponentEnabledSetting(
					new ComponentName(getPackageName(), GifToBootActivity.class
							.getName()),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} else if (productId.equals(ID_RANDOMIZER)) {
			edit.putBoolean(BASE_KEY + productId, true);
			FeatureHelper.ENABLE_BOOT_RANDOMIZER = true;
		} else if (productId.equals(ID_REMOVE_ADS)) {
			edit.putBoolean(BASE_KEY + productId, true);
			FeatureHelper.DISABLE_ADS = true;
			// the ad is never created once ads were already removed
			if (mAd != null)
				mAd.setVisibility(View.GONE);
		} else if (productId.equals(ID_UNLOCK_ALL_FEATURES)) {
			// Unlock-all writes the four feature keys under their own ids, not its own, so later
			// launches read each feature as owned.
			edit.putBoolean(BASE_KEY + ID_REMOVE_ADS, true);
			edit.putBoolean(BASE_KEY + ID_RANDOMIZER, true);
			edit.putBoolean(BASE_KEY + ID_GIF_TO_BOOT, true);
			edit.putBoolean(BASE_KEY + ID_BOOT_PREVIEWS, true);
			if (mAd != null)
				mAd.setVisibility(View.GONE);
			FeatureHelper.DISABLE_ADS = true;
			FeatureHelper.ENABLE_BOOT_RANDOMIZER = true;
			FeatureHelper.ENABLE_GIF_TO_BOOT = true;
			FeatureHelper.ENABLE_PREVIEWS = true;
		}
		// commit writes synchronously, so the flags are stored before the callback returns.
		edit.commit();
	}

	@Override
	public void onPurchaseHistoryRestored() {
		// Records only that a restore happened; no feature flags change here.
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putBoolean(KEY_RESTORED_TRANSACTIONS, true);
		edit.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
