/*
 * Hosts the DNS changer as a standalone screen. It creates a DnsChanger in onCreate and forwards
 * activity results, menu building, item clicks, and pause, resume and restart to it. Every other
 * method uses that object, so onCreate must run first.
 */
package com.valdaza.apps.ad.blocker.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.data.DnsChanger;
import com.jrummyapps.adblocker.R;

public class DnsChangerActivity extends SherlockActivity {

	/**
	 * Static, so it is shared by all instances and replaced each time onCreate runs.
	 */
	private static DnsChanger mDnsChanger;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go straight to the DNS changer without calling super.
		mDnsChanger.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dns_changer);
		mDnsChanger = new DnsChanger(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mDnsChanger.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDnsChanger.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		mDnsChanger.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		mDnsChanger.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mDnsChanger.onResume();
	}
}
