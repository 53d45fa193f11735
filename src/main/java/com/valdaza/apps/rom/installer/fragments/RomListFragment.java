/*
 * Shows the master ROM list and forwards resume and destroy events to the MasterRomList created
 * for each new view.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.content.MasterRomList;

public class RomListFragment extends SherlockFragment {
	public MasterRomList mRomList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRomList = new MasterRomList(getActivity(), inflater, container);
		// The static manifest survives view recreation, so a non-null manifest means the list was
		// built before, and setSavedScrollPosition runs ahead of load().
		if (MasterRomList.sMasterRomManifest != null) mRomList.setSavedScrollPosition();
		mRomList.load();
		return mRomList.getRootView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRomList.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		mRomList.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
