package com.jrummyapps.android.billing;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the in-app billing service (not part of the app): nothing is ever bought:
 * isPurchased answers false, and purchase reports that billing is unavailable.
 */
public class BillingProcessor {

	public interface IBillingHandler {
		public void onProductPurchased(String productId, TransactionDetails details);

		public void onPurchaseHistoryRestored();

		public void onBillingError(int errorCode, Throwable error);

		public void onBillingInitialized();
	}

	/** The store's result code for "billing unavailable". */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private IBillingHandler mHandler;

	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
		mHandler = handler;
	}

	public boolean isPurchased(String productId) {
		return false;
	}

	/** Reports a billing error to the handler and returns false: the purchase did not start. */
	public boolean purchase(Activity activity, String productId) {
		if (mHandler != null) mHandler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public void release() {
	}
}
