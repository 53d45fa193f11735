/*
 * Shows an app's store listing. The package name from the "package_name" extra is the first title,
 * and the details are fetched on a worker thread through FourtyTwoMattersApi. The result is posted
 * to the main thread, where it fills one TextView and retitles the action bar.
 */
package com.valdaza.apps.app.manager.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;
import com.valdaza.apps.app.manager.types.MarketInfo;
import com.valdaza.apps.app.manager.utils.FourtyTwoMattersApi;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.details.R;

/**
 * The Google Play listing of the app in the "package_name" extra.
 */
public class MarketDetailsActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		final TextView text = new TextView(this);
		setContentView(text);
		final String packageName = getIntent().getStringExtra("package_name");
		getSupportActionBar().setTitle(packageName);
		setSupportProgressBarIndeterminateVisibility(true);
		new Thread() {
			@Override
			public void run() {
				final MarketInfo info = new MarketInfo(FourtyTwoMattersApi.getPackageDetails(packageName));
				AndroidView.getHandler().post(new Runnable() {
					public void run() {
						setSupportProgressBarIndeterminateVisibility(false);
						// A MarketInfo without a title is taken as a missing listing. The
						// not-found message then replaces the details and the title stays the
						// package name.
						if (info.title == null) {
							text.setText(R.string.dm_app_not_found);
							return;
						}
						getSupportActionBar().setTitle(info.title);
						text.setText(info.developer + "\n" + info.version + "\n" + info.rating + "\n"
								+ info.downloads + "\n\n" + info.description);
					}
				});
			}
		}.start();
	}

}
