/*
 * Gathers the constants that the market query components share: action strings, numeric request
 * codes, and the extra keys under which query parameters and app details are passed. The nested
 * classes split these into separate groups, and nothing in them runs. A sender and a receiver
 * match only when both use the same constant, so changing a value breaks every place that still
 * uses the old string or number.
 */
package com.valdaza.apps.app.manager.utils;

public class MarketApiConsts {

    /**
     * Each action is one shared prefix plus its own suffix, so two actions differ only in that
     * suffix. Renaming one changes the string that is sent and matched.
     */
    public static final class MarketApiActions {
        public static final String ACTION_MARKET_QUERY =    "com.valdaza.apps.google.play.api.ACTION_QUERY_MARKET";
        public static final String ACTION_QUERY_PACKAGE =   "com.valdaza.apps.google.play.api.ACTION_QUERY_PACKAGE";
        public static final String ACTION_SEND_RESPONSE =   "com.valdaza.apps.google.play.api.ACTION_SEND_RESPONSE";
        public static final String ACTION_RESPONSE_FAILED = "com.valdaza.apps.google.play.api.ACTION_RESPONSE_FAILED";
        public static final String ACTION_FINISHED =        "com.valdaza.apps.google.play.api.ACTION_FINISHED";
        public static final String ACTION_GET_COMMENTS =    "com.valdaza.apps.google.play.api.ACTION_GET_COMMENTS";
        public static final String ACTION_GET_SCREENSHOT =  "com.valdaza.apps.google.play.api.ACTION_GET_SCREENSHOT";
        public static final String ACTION_GET_APP_ICON =    "com.valdaza.apps.google.play.api.ACTION_GET_APP_ICON";
    }
	
	/**
	 * The codes run from 1 to 7, one per kind of request. A new code needs a value outside that
	 * range, so that it can be told apart from the existing ones.
	 */
	public static final class MarketApiRequestCodes {
		public static final int REQUEST_SINGLE_PACKAGE_SEARCH = 1;
		public static final int REQUEST_MULTI_PACKAGE_SEARCH = 2;
		public static final int REQUEST_ACCOUNT_ACCESS = 3;
		public static final int REQUEST_SCREENSHOT = 4;
		public static final int REQUEST_COMMENTS = 5;
		public static final int REQUEST_APPICON = 6;
		public static final int REQUEST_MARKET_QUERY = 7;
	}

	/**
	 * Some keys share a value. EXTRA_PACKAGES_TO_QUERY and EXTRA_PACKAGES are both "packages", so
	 * both name the same slot, and whichever is put last replaces the other.
	 */
	public static final class MarketApiExtras {
		public static final String EXTRA_HIDE_PBAR =                "hide_progressbar";
		/**
		 * This key ("package") differs from EXTRA_PACKAGE_NAME ("package_name"), so the two are
		 * read and written separately.
		 */
		public static final String EXTRA_PACKAGE_TO_QUERY =         "package";
		public static final String EXTRA_PACKAGES_TO_QUERY =        "packages";
		public static final String EXTRA_QUERY =                    "query";
		public static final String EXTRA_REQUEST_FAILED =           "request_failed";
		public static final String EXTRA_REQUEST_CODE =             "request_code";
		public static final String EXTRA_SENDER_ID =                "sender_id";
		public static final String EXTRA_APPS_RESPONSE =            "apps_response";
		public static final String EXTRA_SEND_SINGLE_RESPONSES =    "send_single_responses";

		/**
		 * These keys name app detail fields. Some share their string with lookup keys in
		 * FourtyTwoMattersApi (package_name, title, price, description, category, version,
		 * version_code, rating, website, promo_video). Others, such as install_size, ratings_count
		 * and currency, have different strings from the matching lookup fields.
		 */
		public static final String EXTRA_PACKAGE_NAME =             "package_name";
		public static final String EXTRA_INSTALL_SIZE =             "install_size";
		public static final String EXTRA_TYPE =                     "app_type";
		public static final String EXTRA_WEBSITE =                  "website";
		public static final String EXTRA_CURRENCY =                 "currency";
		public static final String EXTRA_TITLE =                    "title";
		public static final String EXTRA_PRICE =                    "price";
		public static final String EXTRA_RATINGS_COUNT =            "ratings_count";
		public static final String EXTRA_DESCRIPTION =              "description";
		public static final String EXTRA_CATEGORY =                 "category";
		public static final String EXTRA_ID =                       "id";
		public static final String EXTRA_VERSION =                  "version";
		public static final String EXTRA_VERSION_CODE =             "version_code";
		public static final String EXTRA_RECENT_CHANGES =           "recent_changes";
		public static final String EXTRA_DOWNLOAD_TEXT =            "download_text";
		public static final String EXTRA_DOWNLOAD_COUNT =           "download_count";
		public static final String EXTRA_PERMISSIONS =              "permissions";
		public static final String EXTRA_APP_ID =                   "appid";
		public static final String EXTRA_PACKAGES =                 "packages";
		public static final String EXTRA_CREATOR =                  "creator";
		public static final String EXTRA_CREATOR_ID =               "creator_id";
		public static final String EXTRA_RATING =                   "rating";
		public static final String EXTRA_EMAIL =                    "email";
		public static final String EXTRA_PROMO_VIDEO =              "promo_video";

		/**
		 * The screenshot key is the plain string "screenshot". Its index and the total count are
		 * stored under their own keys.
		 */
		public static final String EXTRA_SCREENSHOT_BYTEARRAY =     "screenshot";
		public static final String EXTRA_SCREENSHOT_NUMBER =        "screenshot_number";
		public static final String EXTRA_SCREENSHOT_COUNT =         "screenshot_count";

		/**
		 * Comment fields are kept under separate array keys, one per field. Reading entry i from
		 * each array assumes that all the arrays have the same length.
		 */
		public static final String COMMENTS_RATING_ARRAY =          "comments_rating_array";
		public static final String COMMENTS_USERID_ARRAY =          "comments_userid_array";
		public static final String COMMENTS_AUTHOR_ARRAY =          "comments_author_array";
		public static final String COMMENTS_TEXT_ARRAY =            "comments_text_array";
		public static final String COMMENTS_TIME_ARRAY =            "comments_time_array";

		public static final String APP_ICON =                       "appicon";

		public static final String ENTRIES_COUNT =                  "entries_count";
		public static final String START_INDEX =                    "start_index";
	}

}
