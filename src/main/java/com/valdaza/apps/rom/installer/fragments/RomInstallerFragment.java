/*
 * Shows the ROM install queue. onCreateView builds a RomInstallQueue, calls setAdapter and returns
 * the root view of the object it gives back. onDestroy releases the queue before the fragment's
 * own teardown.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.content.RomInstallQueue;

public class RomInstallerFragment extends SherlockFragment {
	private RomInstallQueue mRomInstallQueue;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mRomInstallQueue = new RomInstallQueue(getActivity(), inflater, container);
		return mRomInstallQueue.setAdapter().getRootView();
	}
	
	@Override
	public void onDestroy() {
		mRomInstallQueue.onDestroy();
		super.onDestroy();
	}
}
