package com.valdaza.apps.rom.installer.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.rom.installer.content.RomDetails;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;

/**
 * The details of one ROM manifest, opened from the ROM list and from update notifications.
 */
public class RomDetailsActivity extends SherlockActivity {

	public static final String EXTRA_ROM_MANIFEST_INFO = "com.valdaza.apps.rom.installer.EXTRA_ROM_MANIFEST_INFO";

	private RomDetails mContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RomManifestInfo info = getIntent().getParcelableExtra(EXTRA_ROM_MANIFEST_INFO);
		setTitle(info.name);
		mContent = new RomDetails(this, getLayoutInflater(), null);
		setContentView(mContent.getRootView());
		mContent.init(info);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		mContent.onDestroy();
		super.onDestroy();
	}

}
