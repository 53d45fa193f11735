/*
 * Lists promoted apps fetched from APPS_URL. onCreate shows an empty list and starts a thread that
 * reads the JSON and parses it with Gson into a list of RootAppInfo. The result is posted back to
 * the main thread through a Handler made in onCreate. A null result shows a failure toast, and any
 * other result fills the adapter. Tapping an entry opens its URL with ACTION_VIEW.
 */
package com.valdaza.apps.rom.toolbox.cross_promo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.valdaza.apps.rom.toolbox.cross_promo.models.RootAppInfo;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.liberty.toolboxprp.R;

import java.util.ArrayList;

/**
 * More apps: the root apps listed on the server (a JSON array of RootAppInfo), each with a button
 * that opens its page.
 */
public class CrossPromoActivity extends SherlockListActivity implements AppListAdapter.OnClickListener {

	private static final String APPS_URL = "http://downloads.example/romtoolbox/cross_promo/apps.js";

	private AppListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.qa_more_apps);
		mAdapter = new AppListAdapter(this);
		setListAdapter(mAdapter);
		final Handler handler = new Handler();
		new Thread() {
			@Override
			public void run() {
				String json = NetworkUtil.readFromUrl(APPS_URL);
				ArrayList<RootAppInfo> parsed = null;
				try {
					// The anonymous TypeToken subclass keeps the generic element type, so Gson
					// builds RootAppInfo objects; a failed read skips parsing and leaves null.
					parsed = json == null ? null : new Gson().<ArrayList<RootAppInfo>>fromJson(json,
							new TypeToken<ArrayList<RootAppInfo>>() {}.getType());
				} catch (JsonParseException e) {
					parsed = null;
				}
				// A final copy, so the Runnable can capture it.
				final ArrayList<RootAppInfo> apps = parsed;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A failed read and malformed JSON both arrive here as null.
						if (apps == null) {
							Toast.makeText(CrossPromoActivity.this, R.string.download_failed, Toast.LENGTH_LONG).show();
							return;
						}
						// Done inside the posted Runnable because the adapter and list view must
						// change on the main thread.
						mAdapter.setAppInfos(apps);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(RootAppInfo appInfo) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appInfo.getUrl())));
	}
}
