/*
 * Hosts the backup list screen. When the view is created, it builds a BackupList for the activity,
 * loads it with a false flag and returns that list's root view. It also forwards destruction to
 * the list before its own teardown.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.content.BackupList;

public class BackupListFragment extends SherlockFragment {
	private BackupList mBackupList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mBackupList = new BackupList(getActivity());
		mBackupList.load(false);
		return mBackupList.getRootView();
	}
	
	@Override
	public void onDestroy() {
		mBackupList.onDestroy();
		super.onDestroy();
	}
}
