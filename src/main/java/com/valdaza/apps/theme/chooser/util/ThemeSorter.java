/*
 * Orders a list of themes in place by a chosen SortType and stores that choice in
 * SharedPreferences under the enum constant's name. Each comparator takes a SortDirection and, for
 * descending, swaps its operands or results instead of negating. Orders with tie-breaks are built
 * by sorting the same list several times. Collections.sort is stable, so the last sort decides the
 * main order, and each earlier sort survives only among items the later sorts treat as equal.
 */
package com.valdaza.apps.theme.chooser.util;

import android.content.SharedPreferences;

import com.valdaza.apps.theme.chooser.types.Theme;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThemeSorter {

	public static final String KEY_SORT_TYPE = "theme_chooser_sort_type";

	public static final SortType DEFAULT_SORT_TYPE = SortType.PRICE_ASCENDING;

	/**
	 * Saved settings hold the constant's name. Reordering constants therefore keeps saved choices
	 * valid, while renaming one makes its saved value fall back to the default.
	 */
	public enum SortType {
		NAME_ASCENDING, NAME_DESCENDING, // 0, 1
		DEVELOPER_ASCENDING, DEVELOPER_DESCENDING, // 2, 3
		PRICE_ASCENDING, PRICE_DESCENDING, // 4, 5
		RATING_ASCENDING, RATING_DESCENDING, // 6, 7
		DOWNLOADS_ASCENDING, DOWNLOADS_DESCENDING // 8, 9
	}

	public enum SortDirection {
		ASCENDING, DESCENDING
	}

	/**
	 * Compares download texts by the number in their first token, so "10,000 - 50,000" gives 10000
	 * and "500 - 1,000" gives 500. If either text fails to parse, the two compare as equal.
	 */
	public static class DownloadCountComparator implements Comparator<String> {
		private SortDirection direction;

		public DownloadCountComparator(SortDirection direction) {
			this.direction = direction;
		}

		@Override
		public int compare(String one, String two) {
			one = one.split("\\s+")[0].replaceAll(",", "");
			two = two.split("\\s+")[0].replaceAll(",", "");
			int oneint = 0;
			int twoint = 0;
			try {
				oneint = Integer.parseInt(one);
				twoint = Integer.parseInt(two);
				if (oneint < twoint) {
					return (direction == SortDirection.ASCENDING ? -1 : 1);
				} else if (oneint > twoint) {
					return (direction == SortDirection.ASCENDING ? 1 : -1);
				} else {
					return 0;
				}
			} catch (NumberFormatException nfe) {
				return 0;
			}
		}
	}

	/**
	 * Uses Theme.getMinDownloads, which caches its result on the Theme. Unparseable text counts as
	 * 0 and a null downloads as -1, so those themes land at the low end of the order.
	 */
	public static class ThemeDownloadCountComparator implements Comparator<Theme> {
		private SortDirection direction;

		public ThemeDownloadCountComparator(SortDirection direction) {
			this.direction = direction;
		}

		@Override
		public int compare(Theme one, Theme two) {
			int oneint = one.getMinDownloads();
			int twoint = two.getMinDownloads();
			if (oneint < twoint) {
				return (direction == SortDirection.ASCENDING ? -1 : 1);
			} else if (oneint > twoint) {
				return (direction == SortDirection.ASCENDING ? 1 : -1);
			} else {
				return 0;
			}
		}
	}

	/**
	 * Orders by developer text ignoring case, so "abc" and "ABC" tie and keep the order left by an
	 * earlier sort.
	 */
	public static class ThemeDeveloperComparator implements Comparator<Theme> {

		private SortDirection direction;

		public ThemeDeveloperComparator(SortDirection direction) {
			this.direction = direction;
		}

		@Override
		public int compare(Theme one, Theme two) {
			if (direction == SortDirection.ASCENDING) {
				// Using lower cases ensures a case-insensitive compare
				return one.getDeveloper().toLowerCase()
						.compareTo(two.getDeveloper().toLowerCase());
			} else {
				return two.getDeveloper().toLowerCase()
						.compareTo(one.getDeveloper().toLowerCase());
			}
		}
	}

	/**
	 * Name order is the first pass in every multi-pass order in sortThemes, so it acts as the last
	 * tie-break.
	 */
	public static class ThemeNameComparator implements Comparator<Theme> {
		private SortDirection direction;

		public ThemeNameComparator(SortDirection direction) {
			this.direction = direction;
		}

		@Override
		public int compare(Theme one, Theme two) {
			if (direction == SortDirection.ASCENDING) {
				// Using lower cases ensures a case-insensitive compare
				return one.getName().toLowerCase()
						.compareTo(two.getName().toLowerCase());
			} else {
				return two.getName().toLowerCase()
						.compareTo(one.getName().toLowerCase());
			}
		}
	}

	public static class ThemePriceComparator implements Comparator<Theme> {
		private SortDirection direction;

		public ThemePriceComparator(SortDirection direction) {
			this.direction = direction;
		}

		@Override
		public int compare(Theme one, Theme two) {
			String oneprice = one.getPrice();
			String twoprice = two.getPrice();
			if (oneprice.equalsIgnoreCase("free")) {
				// Treat free as $0.00 so it sorts before paid themes
				oneprice = "$0.00";
			}
			if (twoprice.equalsIgnoreCase("free")) {
				// Treat free as $0.00 so it sorts before paid themes
				twoprice = "$0.00";
			}
			try {
				// By amount, e.g. "$12.99" as 12.99; a price without one compares as text
				double oneamount = Double.parseDouble(oneprice.replaceAll("[^\\d.]", ""));
				double twoamount = Double.parseDouble(twoprice.replaceAll("[^\\d.]", ""));
				return (direction == SortDirection.ASCENDING ? Double.compare(oneamount, twoamount)
						: Double.compare(twoamount, oneamount));
			} catch (NumberFormatException nfe) {
			}

			// Reached only when either price has no parsable amount. For example, text with no
			// digits strips to "", which Double.parseDouble rejects. The strings, with "free"
			// already mapped to "$0.00", are then compared as plain text.
			if (direction == SortDirection.ASCENDING) {
				return oneprice.compareTo(twoprice);
			} else {
				return twoprice.compareTo(oneprice);
			}
		}
	}

	/**
	 * Compares the raw rating text character by character rather than using getRatingValue. For
	 * example, "4.5" sorts after "4.25" because '5' > '2'.
	 */
	public static class ThemeRatingComparator implements Comparator<Theme> {
		private SortDirection direction;

		public ThemeRatingComparator(SortDirection direction) {
			this.direction = direction;
		}

		@Override
		public int compare(Theme one, Theme two) {
			if (direction == SortDirection.ASCENDING) {
				return one.getRating().compareTo(two.getRating());
			} else {
				return two.getRating().compareTo(one.getRating());
			}
		}
	}

	/**
	 * A missing key, or a stored name that matches no constant, leaves the default of
	 * PRICE_ASCENDING.
	 */
	public static SortType getSavedSortType(SharedPreferences settings) {
		SortType type = DEFAULT_SORT_TYPE;
		String value = settings.getString(KEY_SORT_TYPE, type.toString());
		for (SortType t : SortType.values()) {
			if (value.equals(t.toString())) {
				type = t;
				break;
			}
		}
		return type;
	}

	/**
	 * commit writes synchronously, and the name stored here is what getSavedSortType matches
	 * against.
	 */
	public static void saveSortType(SharedPreferences settings, SortType type) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_SORT_TYPE, type.toString());
		editor.commit();
	}

	public static void sortThemes(List<Theme> themes, SortType sortType) {
		switch (sortType) {
		case NAME_ASCENDING:
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			break;
		case NAME_DESCENDING:
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.DESCENDING));
			break;
		case DEVELOPER_ASCENDING:
			Collections.sort(themes, new ThemeDeveloperComparator(
					SortDirection.ASCENDING));
			break;
		case DEVELOPER_DESCENDING:
			Collections.sort(themes, new ThemeDeveloperComparator(
					SortDirection.DESCENDING));
			break;
		case PRICE_ASCENDING:
			// Sort and resort to get proper name/downloads/price sorting
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			Collections.sort(themes, new ThemeDownloadCountComparator(
					SortDirection.DESCENDING));
			Collections.sort(themes, new ThemePriceComparator(
					SortDirection.ASCENDING));
			// The result lists the cheapest first, equal prices by most downloads, then by name.
			// For example, two free themes with 500 and 1000 downloads come out with the
			// 1000-download theme first.
			break;
		case PRICE_DESCENDING:
			// Sort and resort to get proper name/downloads/price sorting
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			Collections.sort(themes, new ThemeDownloadCountComparator(
					SortDirection.DESCENDING));
			Collections.sort(themes, new ThemePriceComparator(
					SortDirection.DESCENDING));
			break;
		case RATING_ASCENDING:
			// Sort and resort to get proper name/downloads/rating sorting
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			Collections.sort(themes, new ThemeDownloadCountComparator(
					SortDirection.DESCENDING));
			Collections.sort(themes, new ThemeRatingComparator(
					SortDirection.ASCENDING));
			break;
		case RATING_DESCENDING:
			// Sort and resort to get proper name/downloads/rating sorting
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			Collections.sort(themes, new ThemeDownloadCountComparator(
					SortDirection.DESCENDING));
			Collections.sort(themes, new ThemeRatingComparator(
					SortDirection.DESCENDING));
			break;
		case DOWNLOADS_ASCENDING:
			// Sort and resort to get proper name/downloads sorting
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			Collections.sort(themes, new ThemeDownloadCountComparator(
					SortDirection.ASCENDING));
			// Ties in download count keep the name order from the first pass.
			break;
		case DOWNLOADS_DESCENDING:
			// Sort and resort to get proper name/downloads sorting
			Collections.sort(themes, new ThemeNameComparator(
					SortDirection.ASCENDING));
			Collections.sort(themes, new ThemeDownloadCountComparator(
					SortDirection.DESCENDING));
			break;
		// Every SortType constant is handled above, so this branch is never taken for a non-null
		// type.
		default:
			break;
		}
	}
}
