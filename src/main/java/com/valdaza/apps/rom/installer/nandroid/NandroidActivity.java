package com.valdaza.apps.rom.installer.nandroid;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.jrummyapps.rominstaller.R;
import com.valdaza.apps.root.file.FileInfo;

import java.io.File;
import java.util.List;

/**
 * Lists the apps inside a nandroid backup tarball. The backup list hands over the tarball's
 * listing in sTarContents and its path in EXTRA_TARBALL.
 */
public class NandroidActivity extends SherlockActivity {

	public static final String EXTRA_TARBALL = "com.valdaza.apps.rom.manager.nandroid.EXTRA_TARBALL";

	public static List<FileInfo> sTarContents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File tarball = new File(getIntent().getStringExtra(EXTRA_TARBALL));
		setTitle(tarball.getName());
		setContentView(R.layout.lv_main);
		new NandroidAppList(this, tarball).setApps(sTarContents);
	}

}
