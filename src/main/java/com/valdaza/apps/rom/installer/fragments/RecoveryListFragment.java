/*
 * Shows the recovery list screen and relays the fragment's resume and destroy events to the
 * RecoveryList built for each new view.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.content.RecoveryList;

public class RecoveryListFragment extends SherlockFragment {
	private RecoveryList mRecoveryList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRecoveryList = new RecoveryList(getActivity(), inflater, container);
		// The static item list outlives the view, so existing items are reused through reload(),
		// while a null or empty list triggers a fresh load().
		if (RecoveryList.sListItems != null && !RecoveryList.sListItems.isEmpty()) {
			mRecoveryList.reload();
		} else {
			mRecoveryList.load();
		}
		return mRecoveryList.getRootView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mRecoveryList.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mRecoveryList.onResume();
	}
}
