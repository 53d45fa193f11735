/*
 * Launches other apps and screens for a Theme and builds the popup of actions shown for one.
 * Package lookups through getPackageInfo decide which popup items appear. Each item carries a
 * string resource id as its action id, and the click listener maps those ids back to the launch
 * methods here or to ThemeList favorite changes. The email, website, store and theme-chooser
 * launchers return false instead of throwing when no activity can handle the intent. Two helpers
 * also convert between dp and pixels.
 */
package com.valdaza.apps.theme.chooser.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.theme.chooser.activities.ThemeDetailsActivity;
import com.valdaza.apps.theme.chooser.data.ThemeList;
import com.valdaza.apps.theme.chooser.types.Theme;
import com.jrummyapps.themechooserthemes.R;

public class MainUtil {

	public static final String THEME_CHOOSER_PNAME = "com.tmobile.themechooser";

	/**
	 * densityDpi / 160 is the scale from dp to pixels, so 10 dp at 320 dpi gives 10 * 2 = 20 px.
	 * convertPixelsToDp divides by the same factor.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		float px = dp * (resources.getDisplayMetrics().densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		float dp = px / (resources.getDisplayMetrics().densityDpi / 160f);
		return dp;
	}

	/**
	 * Sends a plain-text ACTION_SEND addressed to the developer email, with the theme name as the
	 * subject, through a chooser titled by m_email_developer. A return of true only means the
	 * chooser started.
	 */
	public static boolean emailDeveloper(Context context, Theme theme) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { theme
				.getDeveloperEmail() });
		email.putExtra(Intent.EXTRA_SUBJECT, theme.getName());
		try {
			context.startActivity(Intent.createChooser(email, context
					.getString(R.string.m_email_developer)));
			return true;
		} catch (android.content.ActivityNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Flags 0 fetch only the basic package info. A package that is not installed yields null
	 * rather than an exception, which isPackageInstalled and showQuickAction rely on.
	 */
	public final static PackageInfo getPackageInfo(Context context,
			String pName) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(pName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			pInfo = null;
		}
		return pInfo;
	}

	public final static boolean isPackageInstalled(Context context, String pName) {
		PackageInfo packageInfo = getPackageInfo(context, pName);
		return packageInfo != null;
	}

	/**
	 * Views the developer URL with ACTION_VIEW, so any app that handles that URI may open it.
	 * Returns false when no app does.
	 */
	public static boolean openDeveloperWebsite(Context context, Theme theme) {
		try {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(theme
					.getDeveloperUrl()));
			context.startActivity(web);
			return true;
		} catch (android.content.ActivityNotFoundException ex) {
			return false;
		}
	}

	public static boolean openGooglePlayLink(Context context, Theme theme) {
		try {
			Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(theme
					.getMarketUrl()));
			context.startActivity(market);
			return true;
		} catch (android.content.ActivityNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Items are added in a fixed order, each only when its condition holds. Uninstall appears if
	 * the theme's package is installed, and Google Play if the store package is installed. The
	 * favorite toggle appears if a ThemeList exists, and details always appears. Website appears
	 * if a developer URL is set and the stock browser is installed, and email if a developer email
	 * is set.
	 */
	public static void showQuickAction(final Context context,
			final Theme theme, final View anchor) {
		final PackageManager pm = context.getPackageManager();
		Resources res = context.getResources();

		QuickAction quick = new QuickAction(context);

		if (isPackageInstalled(context, theme.getPackageName())) {
			ActionItem uninstall = new ActionItem();
			uninstall.setIcon(res.getDrawable(R.drawable.tb_delete));
			uninstall.setTitle(context.getString(R.string.q_uninstall));
			uninstall.setActionId(R.string.q_uninstall);
			quick.addActionItem(uninstall);
		}

		PackageInfo pInfoMarket = getPackageInfo(context, "com.android.vending");
		if (pInfoMarket != null) {
			ActionItem market = new ActionItem();
			// The store app's own icon is loaded for its item, just as the browser's icon is
			// loaded for the website item.
			market.setIcon(pInfoMarket.applicationInfo.loadIcon(pm));
			market.setTitle(context.getString(R.string.q_google_play));
			market.setActionId(R.string.q_google_play);
			quick.addActionItem(market);
		}

		if (ThemeList.getThemeList() != null) {
			ActionItem favorite = new ActionItem();
			favorite.setIcon(res
					.getDrawable(theme.isFavorite() ? R.drawable.tb_cancel
							: R.drawable.favorite));
			favorite.setTitle(context
					.getString(theme.isFavorite() ? R.string.m_remove_favorite
							: R.string.m_favorite));
			// The favorites id stays fixed while the icon and title switch between add and remove,
			// so the listener checks the flag again at click time.
			favorite.setActionId(R.string.favorites);
			quick.addActionItem(favorite);
		}

		Drawable icon = theme.getIcon();
		if (icon == null) {
			icon = res.getDrawable(R.drawable.sym_def_app_icon);
		}
		ActionItem details = new ActionItem();
		details.setIcon(icon);
		details.setTitle(context.getString(R.string.q_details));
		details.setActionId(R.string.q_details);
		quick.addActionItem(details);

		if (theme.getDeveloperUrl() != null) {
			PackageInfo pInfoBrowser = getPackageInfo(context,
					"com.android.browser");
			if (pInfoBrowser != null) {
				ActionItem browser = new ActionItem();
				browser.setIcon(pInfoBrowser.applicationInfo.loadIcon(pm));
				browser.setTitle(context.getString(R.string.q_website));
				browser.setActionId(R.string.q_website);
				quick.addActionItem(browser);
			}
		}

		if (theme.getDeveloperEmail() != null) {
			ActionItem email = new ActionItem();
			email.setIcon(res.getDrawable(R.drawable.tb_send));
			email.setTitle(context.getString(R.string.q_email));
			email.setActionId(R.string.q_email);
			quick.addActionItem(email);
		}

		quick.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Opens the system uninstall prompt for the theme's package through a package:
				// URI.
				if (actionId == R.string.q_uninstall) {
					Intent uninstall = new Intent(Intent.ACTION_DELETE,
							Uri.fromParts("package", theme.getPackageName(),
									null));
					context.startActivity(uninstall);
				} else if (actionId == R.string.q_google_play) {
					openGooglePlayLink(context, theme);
				} else if (actionId == R.string.q_details) {
					showThemeDetails(context, theme);
				} else if (actionId == R.string.q_website) {
					openDeveloperWebsite(context, theme);
				} else if (actionId == R.string.q_email) {
					emailDeveloper(context, theme);
				} else if (actionId == R.string.favorites) {
					// The list is fetched again at click time and null-checked, so a popup built
					// while a list existed does nothing if the list is gone.
					ThemeList list = ThemeList.getThemeList();
					if (list != null) {
						if (theme.isFavorite()) {
							list.removeFromFavorites(theme);
						} else {
							list.saveToFavorites(theme);
						}
					}
				}
			}
		});

		quick.show(anchor);
	}

	/**
	 * The icon travels through the static ThemeDetailsActivity.themeIcon field, set before the
	 * activity starts, because getThemeAsHashMap leaves it out of the extra.
	 */
	public static void showThemeDetails(Context context, Theme theme) {
		Intent i = new Intent(context, ThemeDetailsActivity.class);
		ThemeDetailsActivity.themeIcon = theme.getIcon();
		i.putExtra("theme", theme.getThemeAsHashMap());
		context.startActivity(i);
	}

	/**
	 * Starts the theme chooser by its explicit component, which uses the same package as
	 * THEME_CHOOSER_PNAME. A return of false means that app or activity is absent.
	 */
	public static boolean startThemeChooser(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName("com.tmobile.themechooser",
					"com.tmobile.themechooser.ThemeChooser"));
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
