/*
 * Displays the details of one ROM manifest entry. The entry is stored in the argument bundle under
 * the details activity's extra key and read back in onCreateView. It is then handed to a
 * RomDetails view through init before that view's root is returned.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.activities.RomDetailsActivity;
import com.valdaza.apps.rom.installer.content.RomDetails;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;

public class RomDetailsFragment extends SherlockFragment {
	private RomDetails mContent;
	private RomManifestInfo mRomManifestInfo;
	
	/**
	 * The framework needs a no-argument constructor to recreate the fragment; after recreation it
	 * restores the arguments bundle set earlier.
	 */
	public RomDetailsFragment() {
	}
	
	public RomDetailsFragment(RomManifestInfo romManifestInfo){
		Bundle args = new Bundle();
		args.putParcelable(RomDetailsActivity.EXTRA_ROM_MANIFEST_INFO, romManifestInfo);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This requires arguments that hold the manifest entry, set either by the one-argument
		// constructor or by setArguments before the view is created.
		mRomManifestInfo = getArguments().getParcelable(RomDetailsActivity.EXTRA_ROM_MANIFEST_INFO);
		mContent = new RomDetails(getActivity(), inflater, container);
		mContent.init(mRomManifestInfo);
		return mContent.getRootView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContent.onDestroy();
	}
}
