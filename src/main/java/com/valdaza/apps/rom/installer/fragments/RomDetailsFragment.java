package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.content.RomDetails;
import com.valdaza.apps.rom.installer.manifests.types.RomManifestInfo;

public class RomDetailsFragment extends SherlockFragment {
	private RomDetails mContent;
	private RomManifestInfo mRomManifestInfo;
	
	public RomDetailsFragment(RomManifestInfo romManifestInfo){
		mRomManifestInfo = romManifestInfo;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
