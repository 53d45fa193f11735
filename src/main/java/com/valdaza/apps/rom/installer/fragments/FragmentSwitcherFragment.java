/*
 * Supplies the view of a fragment switcher, taken from a RomFragmentSwitcher. That switcher's
 * listener either swaps the main content frame to a chosen fragment or, when the current fragment
 * is picked again, only toggles the host activity. Both callbacks cast the activity, so the host
 * must be a RomInstallerActivity.
 */
package com.valdaza.apps.rom.installer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.rom.installer.content.RomFragmentSwitcher;
import com.jrummyapps.rominstaller.R;

public class FragmentSwitcherFragment extends SherlockFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new RomFragmentSwitcher(getActivity(), new RomFragmentSwitcher.OnFragmentSwitchListener() {
			
			@Override
			public void onReplaceFragment(Fragment fragment) {
				RomInstallerActivity activity = (RomInstallerActivity) getActivity();
				// Popping the whole back stack inclusively first makes the new fragment the root
				// of the content frame, so Back does not step through earlier picks.
				activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				RomInstallerActivity.sSwitchedFragments = true;
				transaction.replace(R.id.content_frame, fragment);
				transaction.commit();
				// Both callbacks end with toggle(), so picking any entry, new or current, has the
				// same effect on the activity.
				activity.toggle();
			}

			@Override
			public void onClickedCurrentFragment() {
				RomInstallerActivity activity = (RomInstallerActivity) getActivity();
				activity.toggle();					
			}
		}).getRootView();
	}
}
