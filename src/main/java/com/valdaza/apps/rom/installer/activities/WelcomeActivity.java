package com.valdaza.apps.rom.installer.activities;

import com.actionbarsherlock.app.SherlockActivity;
import com.jrummyapps.android.billing.BillingProcessor;

/**
 * A screen of the ROM installer that may offer the upgrade: it holds the billing processor.
 */
public class WelcomeActivity extends SherlockActivity {

	private BillingProcessor mBillingProcessor;

	public BillingProcessor getBillingProcessor() {
		if (mBillingProcessor == null) mBillingProcessor = new BillingProcessor(this, null, null);
		return mBillingProcessor;
	}

}
