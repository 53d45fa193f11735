/*
 * Inflates the recovery list layout, then builds a RecoveryList for this activity and calls load
 * on it; onDestroy is forwarded to that list before the activity's own teardown runs.
 */
package com.valdaza.apps.rom.installer.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.rom.installer.content.RecoveryList;
import com.jrummyapps.rominstaller.R;

public class RecoveryListActivity extends SherlockActivity {

	private RecoveryList mRecoveryList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recovery_list);
		mRecoveryList = new RecoveryList(this).load();
	}

	@Override
	public void onDestroy() {
		mRecoveryList.onDestroy();
		super.onDestroy();
	}

}
