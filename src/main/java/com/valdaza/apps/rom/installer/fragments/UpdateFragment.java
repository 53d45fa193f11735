/*
 * Hosts an UpdateView built in onCreateView and exposes it through getUpdateView, so other code
 * can reach the live view. The getter returns null until onCreateView has run.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.updates.UpdateView;

public class UpdateFragment extends SherlockFragment {
	private UpdateView mView;
	
	public UpdateView getUpdateView() {
		return mView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new UpdateView(getActivity(), inflater, container);
		return mView.getRootView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
