/*
 * Builds the upgrade dialog's content and decides which in-app products to offer. getUser derives
 * the user's tier from purchase flags in Prefs and stores it in the shared static sUser. The
 * constructor uses that tier to pick a product key for each plan button, hide plans already owned
 * and set the prices shown. Taps on plan names open description dialogs, plan buttons start a
 * purchase through the BillingProcessor, and show() wraps the view in a dialog whose dismissal
 * releases that processor.
 */
package com.valdaza.apps.rom.installer.premium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.main.Util;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.android.billing.BillingProcessor;
import com.jrummyapps.rominstaller.R;

public class PremiumVersion extends AndroidView implements View.OnClickListener {

	/**
	 * Developer is reported for beta builds with no stored purchase.
	 */
	public static enum User {
		Free,
		Developer,
		Basic,
		Premium,
		Gold
	}

	public static final String IAP_RESTORE_TRANSACTIONS = "rom_installer_restored_transactions";
	/**
	 * These product ids double as the Prefs flag names that getUser reads, and IAP_KEY_DONATE
	 * takes the Gold button's place once Gold is owned.
	 */
	public static final String IAP_KEY_DONATE = "rom_installer_donate";
	public static final String IAP_KEY_BASIC = "rom_installer_basic_plan";
	public static final String IAP_KEY_PREMIUM = "rom_installer_premium_plan";
	public static final String IAP_KEY_GOLD = "rom_installer_gold_plan";
	public static final String IAP_KEY_BASIC_SALE = "rom_installer_basic_sale";
	public static final String IAP_KEY_PREMIUM_SALE = "rom_installer_premium_sale";
	public static final String IAP_KEY_GOLD_SALE = "rom_installer_gold_sale";
	public static final String IAP_KEY_BASIC_UPGRADE_TO_PREMIUM = "rom_installer_basic_upgrade_to_premium";
	public static final String IAP_KEY_BASIC_UPGRADE_TO_GOLD = "rom_installer_basic_upgrade_to_gold";
	public static final String IAP_KEY_PREMIUM_UPGRADE_TO_GOLD = "rom_installer_premium_upgrade_to_gold";

	/**
	 * Product ids bought by the three plan buttons. The constructor sets each from the user's
	 * tier, and null marks a plan already owned whose layout is hidden.
	 */
	private String mIapKeyBasic = IAP_KEY_BASIC;
	private String mIapKeyPremium = IAP_KEY_PREMIUM;
	private String mIapKeyGold = IAP_KEY_GOLD;

	/**
	 * Shared tier, rewritten by every getUser call and by setGoldVersionBought; show() reads it to
	 * choose the dialog title.
	 */
	public static User sUser = User.Free;
	/**
	 * When set and no purchase flag is found, getUser reports Developer instead of Free.
	 */
	public static boolean sIsBeta;
	/**
	 * Makes Free and Developer users see the sale product ids and prices.
	 */
	public static boolean sIsSale = false;

	private Button mButtonBasic;
	private Button mButtonPremium;
	private Button mButtonGold;
	private TextView mTextBasic;
	private TextView mTextPremium;
	private TextView mTextGold;
	private LinearLayout mLayoutSocialize;
	private LinearLayout mLayoutFacebook;
	private LinearLayout mLayoutTwitter;
	private LinearLayout mLayoutGooglePlus;
	private LinearLayout mLayoutGooglePlay;
	private TextView mTextPaymentInfo;
	private BillingProcessor mBillingProcessor;

	/**
	 * Reads the tier through getUser, so sUser is current once construction ends. For a Basic user
	 * the Basic plan is hidden and the other buttons offer the upgrade products at 3.00 and 8.00.
	 * For a Gold user all three keys become null, both lower plans are hidden, and the Gold button
	 * turns into a 5.00 donation.
	 */
	public PremiumVersion(Context ctx, ViewGroup layout, BillingProcessor billingProcessor) {
		super(ctx, layout);
		mBillingProcessor = billingProcessor;
		mTextBasic = (TextView) findViewById(R.id.basic);
		mTextPremium = (TextView) findViewById(R.id.premium);
		mTextGold = (TextView) findViewById(R.id.gold);
		mButtonBasic = (Button) findViewById(R.id.basic_plan_btn);
		mButtonPremium = (Button) findViewById(R.id.premium_plan_btn);
		mButtonGold = (Button) findViewById(R.id.gold_plan_btn);
		mLayoutSocialize = (LinearLayout) findViewById(R.id.social_btns);
		mLayoutFacebook = (LinearLayout) findViewById(R.id.facebook);
		mLayoutTwitter = (LinearLayout) findViewById(R.id.twitter);
		mLayoutGooglePlus = (LinearLayout) findViewById(R.id.googleplus);
		mLayoutGooglePlay = (LinearLayout) findViewById(R.id.googleplaystore);
		mTextPaymentInfo = (TextView) findViewById(R.id.plan_info);
		mTextBasic.setOnClickListener(this);
		mTextPremium.setOnClickListener(this);
		mTextGold.setOnClickListener(this);
		mButtonBasic.setOnClickListener(this);
		mButtonPremium.setOnClickListener(this);
		mButtonGold.setOnClickListener(this);
		mLayoutFacebook.setOnClickListener(this);
		mLayoutTwitter.setOnClickListener(this);
		mLayoutGooglePlus.setOnClickListener(this);
		mLayoutGooglePlay.setOnClickListener(this);
		String planInfoText = "<strong><font color=\"#0099CC\">Click on a plan to learn more about it</font></strong>" +
				"<br>Upgrading is a one time purchase.<br><big><b>Thank you</b> for your support.</big>";
		Typeface robotoLight = Font.getRobotoLight(getAssets());
		Typeface robotoReg = Font.getRobotoRegular(getAssets());
		switch (getUser(ctx)) {
		case Basic:
			mIapKeyBasic = null;
			mIapKeyPremium = IAP_KEY_BASIC_UPGRADE_TO_PREMIUM;
			mIapKeyGold = IAP_KEY_BASIC_UPGRADE_TO_GOLD;
			break;
		case Premium:
			mIapKeyBasic = null;
			mIapKeyPremium = null;
			mIapKeyGold = IAP_KEY_PREMIUM_UPGRADE_TO_GOLD;
			break;
		case Gold:
			mIapKeyBasic = null;
			mIapKeyPremium = null;
			mIapKeyGold = null;
			break;
		default:
			// Users with no paid tier get either the full-price or the sale keys, depending on
			// sIsSale.
			if (sIsSale) {
				mIapKeyBasic = IAP_KEY_BASIC_SALE;
				mIapKeyPremium = IAP_KEY_PREMIUM_SALE;
				mIapKeyGold = IAP_KEY_GOLD_SALE;
			} else {
				mIapKeyBasic = IAP_KEY_BASIC;
				mIapKeyPremium = IAP_KEY_PREMIUM;
				mIapKeyGold = IAP_KEY_GOLD;
			}
			break;
		}
		if (mIapKeyBasic == null) {
			findViewById(R.id.basic_plan_layout).setVisibility(View.GONE);
		} else if (mIapKeyBasic.equals(IAP_KEY_BASIC)) {
			mButtonBasic.setText(Html.fromHtml("<small>$</small>1<b>.</b><small>99</small>"));
		} else if (mIapKeyBasic.equals(IAP_KEY_BASIC_SALE)) {
			mButtonBasic.setText(Html.fromHtml("<small>$</small>1<b>.</b><small>50</small>"));
			mTextBasic.setText(Html.fromHtml("BASIC <br><small><font color=\"#cc0000\">25% OFF</font></small>"));
		}
		// Once Premium is owned, the Basic plan is hidden as well.
		if (mIapKeyPremium == null) {
			findViewById(R.id.basic_plan_layout).setVisibility(View.GONE);
			findViewById(R.id.premium_plan_layout).setVisibility(View.GONE);
		} else if (mIapKeyPremium.equals(IAP_KEY_PREMIUM)) {
			mButtonPremium.setText(Html.fromHtml("<small>$</small>4<b>.</b><small>99</small>"));
		} else if (mIapKeyPremium.equals(IAP_KEY_PREMIUM_SALE)) {
			mButtonPremium.setText(Html.fromHtml("<small>$</small>2<b>.</b><small>99</small>"));
			mTextPremium.setText(Html.fromHtml("PREMIUM <br><small><font color=\"#cc0000\">40% OFF</font></small>"));
		} else if (mIapKeyPremium.equals(IAP_KEY_BASIC_UPGRADE_TO_PREMIUM)) {
			mButtonPremium.setText(Html.fromHtml("<small>$</small>3<b>.</b><small>00</small>"));
		}
		// When Gold is owned, both lower plans are hidden and the Gold slot is reused for a
		// donation, so after this point mIapKeyGold is never null.
		if (mIapKeyGold == null) {
			findViewById(R.id.basic_plan_layout).setVisibility(View.GONE);
			findViewById(R.id.premium_plan_layout).setVisibility(View.GONE);
			mButtonGold.setText(Html.fromHtml("<small>$</small>5<b>.</b><small>00</small>"));
			mTextGold.setText(Html.fromHtml("DONATE"));
			mTextGold.setTextColor(0xffffffff);
			mIapKeyGold = IAP_KEY_DONATE;
			planInfoText = "<b>Thank you</b> for becoming a Gold Member.<br>Donations are greatly appreciated!";
		} else if (mIapKeyGold.equals(IAP_KEY_GOLD)) {
			mButtonGold.setText(Html.fromHtml("<small>$</small>9<b>.</b><small>99</small>"));
		} else if (mIapKeyGold.equals(IAP_KEY_GOLD_SALE)) {
			mButtonGold.setText(Html.fromHtml("<small>$</small>4<b>.</b><small>99</small>"));
			mTextGold.setText(Html.fromHtml("GOLD <br><small><font color=\"#cc0000\">50% OFF</font></small>"));
		} else if (mIapKeyGold.equals(IAP_KEY_BASIC_UPGRADE_TO_GOLD)) {
			mButtonGold.setText(Html.fromHtml("<small>$</small>8<b>.</b><small>00</small>"));
		} else if (mIapKeyGold.equals(IAP_KEY_PREMIUM_UPGRADE_TO_GOLD)) {
			mButtonGold.setText(Html.fromHtml("<small>$</small>5<b>.</b><small>00</small>"));
		}
		mTextPaymentInfo.setText(Html.fromHtml(planInfoText));
		mTextBasic.setTypeface(robotoLight);
		mTextPremium.setTypeface(robotoLight);
		mTextGold.setTypeface(robotoLight);
		mButtonBasic.setTypeface(robotoReg);
		mButtonPremium.setTypeface(robotoReg);
		mButtonGold.setTypeface(robotoReg);
		mTextPaymentInfo.setTypeface(robotoLight);
	}

	/**
	 * Derives the tier and stores it in sUser. One specific package name counts as Gold outright.
	 * Otherwise the flags are tested Basic first, then Premium, then Gold, and the first group
	 * with any true flag wins; a full-price, sale or upgrade key all count. With no flag set,
	 * sIsBeta chooses Developer over Free.
	 */
	public static User getUser(Context ctx) {
		Prefs p = new Prefs(ctx);
		if (ctx.getPackageName().equals("com.valdaza.liberty.toolboxprp")) {
			sUser = User.Gold;
		} else if (p.getBoolean(IAP_KEY_BASIC, false) || p.getBoolean(IAP_KEY_BASIC_SALE, false)) {
			sUser = User.Basic;
		} else if (p.getBoolean(IAP_KEY_PREMIUM, false) || p.getBoolean(IAP_KEY_PREMIUM_SALE, false) || p.getBoolean(IAP_KEY_BASIC_UPGRADE_TO_PREMIUM, false)) {
			sUser = User.Premium;
		} else if (p.getBoolean(IAP_KEY_GOLD, false) || p.getBoolean(IAP_KEY_GOLD_SALE, false) || p.getBoolean(IAP_KEY_BASIC_UPGRADE_TO_GOLD, false) || p.getBoolean(IAP_KEY_PREMIUM_UPGRADE_TO_GOLD, false)) {
			sUser = User.Gold;
		} else {
			if (sIsBeta) {
				sUser = User.Developer;
			} else {
				sUser = User.Free;
			}
		}
		return sUser;
	}

	/**
	 * Free and Developer users see ads, while Basic, Premium and Gold users do not. Each call
	 * re-reads Prefs through getUser.
	 */
	public static boolean showAds(Context ctx) {
		switch (getUser(ctx)) {
		case Developer:
			return true;
		case Gold:
			return false;
		case Free:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Stores the Gold flag for later getUser calls and sets sUser at once, so code that reads the
	 * static sees Gold before the next getUser runs.
	 */
	public static void setGoldVersionBought(Context ctx) {
		Prefs p = new Prefs(ctx);
		p.setBoolean(IAP_KEY_GOLD, true);
		sUser = User.Gold;
	}

	/**
	 * Only the full-price Gold product is checked with the billing processor; the other plans rely
	 * on flags already stored in Prefs.
	 */
	public static void checkPurchases(Context ctx, BillingProcessor bp) {
		if (bp.isPurchased(IAP_KEY_GOLD)) setGoldVersionBought(ctx);
	}

	@SuppressLint("InflateParams")
	public static final void show(Activity a, BillingProcessor billingProcessor) {
		ViewGroup layout = (ViewGroup) LayoutInflater.from(a).inflate(R.layout.rom_installer_upgrade, null, false);
		final PremiumVersion acctView = new PremiumVersion(a, layout, billingProcessor);
		EasyDialog d = new EasyDialog.Builder(a, EasyDialog.THEME_ICS)
		.setCanceledOnTouchOutside(false)
		.setCancelable(false)
		.setIcon(R.drawable.ic_launcher_rom_installer)
		.setTitle((sUser == User.Gold) ? "DONATE" : "UPGRADE")
		.setView(layout)
		.setPositiveButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				acctView.onDestroy();
			}
		})
		.create();
		d.getPositiveButton().setTextColor(0x88ffffff);
		d.show();
	}

	public void hideSocializeLayout() {
		mLayoutSocialize.setVisibility(View.GONE);
	}

	/**
	 * Starts the purchase flow for the given product id from the hosting activity; when purchase
	 * returns false, a toast is shown instead.
	 */
	public void makePurchase(String productKey) {
		boolean successful = mBillingProcessor.purchase(getActivity(), productKey);
		if (!successful)
			Toast.makeText(getContext(), "Failed connecting to the Google Play Store", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields set in the constructor. Plan names open
		// a description dialog, plan buttons buy the key chosen for that plan, and the social rows
		// open external pages.
		if (v == mTextBasic) {
			EasyDialog d = new EasyDialog.Builder(getContext(), EasyDialog.THEME_HOLO_LIGHT)
			.setTitle("BASIC")
			.setMessage("★ Remove ads\n★ Support future development")
			.setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
			.show();
			d.getTitleText().setTextColor(0xff1d1d1d);
			d.getTitleDivider().setBackgroundColor(0xff1d1d1d);
		} else if (v == mTextPremium) {
			EasyDialog d = new EasyDialog.Builder(getContext(), EasyDialog.THEME_HOLO_LIGHT)
			.setTitle("PREMIUM")
			.setMessage("★ Premium ROMs\n★ OTA Updates\n★ Remove ads\n★ Support future development")
			.setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
			.show();
			d.getTitleText().setTextColor(0xff0099cc);
		} else if (v == mTextGold) {
			// In donation mode the Gold name has no plan description, so the tap is ignored.
			if (mIapKeyGold.equals(IAP_KEY_DONATE)) return;
			EasyDialog d = new EasyDialog.Builder(getContext(), EasyDialog.THEME_HOLO_LIGHT)
			.setTitle("GOLD")
			.setMessage("★ Nandroid Extractor\n★ Premium ROMs\n★ OTA Updates\n★ Remove ads\n★ Support future development")
			.setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER)
			.show();
			d.getTitleText().setTextColor(0xffffd200);
			d.getTitleDivider().setBackgroundColor(0xffffd200);
		} else if (v == mButtonBasic) {
			makePurchase(mIapKeyBasic);
		} else if (v == mButtonPremium) {
			makePurchase(mIapKeyPremium);
		} else if (v == mButtonGold) {
			makePurchase(mIapKeyGold);
		} else if (v == mLayoutFacebook) {
			Util.likeValdaZaAppsFacebookPage(getContext());
		} else if (v == mLayoutTwitter) {
			Util.followValdazaAppsOnTwitter(getContext());
		} else if (v == mLayoutGooglePlus) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://profile.example/posts")));
		} else if (v == mLayoutGooglePlay) {
			Util.rateAppOnGooglePlay(getContext());
		}
	}

	/**
	 * Called from the dialog's dismiss listener; any exception from release is swallowed so that
	 * dismissal does not throw.
	 */
	public void onDestroy() {
		try {
			mBillingProcessor.release();
		} catch (Exception e) {}
	}

}
