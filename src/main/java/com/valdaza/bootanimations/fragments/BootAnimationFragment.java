/*
 * Builds one page of the boot animation screen, choosing its content by its title string.
 * newInstance sets the title, onSaveInstanceState and onCreate carry it across recreation, and
 * onCreateView matches it against three string resources, inflates the matching layout, loads the
 * matching data object and stores it in a static field of BootAnimationActivity.
 */
package com.valdaza.bootanimations.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.bootanimations.activities.BootAnimationActivity;
import com.valdaza.bootanimations.data.LocalData;
import com.valdaza.bootanimations.data.RandomizerData;
import com.valdaza.bootanimations.data.ServerData;
import com.jrummyapps.bootanimations.R;

public class BootAnimationFragment extends Fragment {
	
	private static final String KEY_TITLE = "BootAnimationFragment:TITLE";
	
	public static BootAnimationFragment newInstance(String title) {
		BootAnimationFragment newFragment = new BootAnimationFragment();
	    newFragment.mTitle = title;
	    return newFragment;
	}
	
	private String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The system recreates fragments with the no-argument constructor, which leaves mTitle
		// null, so the saved title is restored here.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_TITLE))
			mTitle = savedInstanceState.getString(KEY_TITLE);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = null;
		// A title matching none of the three strings inflates nothing, and null is returned.
		if (mTitle.equals(getString(R.string.ba_title_local))) {
			view = (ViewGroup) inflater.inflate(R.layout.fb_filelist, null);
			LocalData l = new LocalData(getActivity(), view);
			l.load();
			BootAnimationActivity.sLocalData = l;
		} else if (mTitle.equals(getString(R.string.ba_title_server))) {
			view = (ViewGroup) inflater.inflate(R.layout.ba_server, null);
			ServerData l = new ServerData(getActivity(), view);
			l.load();
			BootAnimationActivity.sServerData = l;
		} else if (mTitle.equals(getString(R.string.ba_title_randomize))) {
			// The randomizer page reuses the server page's layout.
			view = (ViewGroup) inflater.inflate(R.layout.ba_server, null);
			RandomizerData l = new RandomizerData(getActivity(), view);
			l.load();
			BootAnimationActivity.sRandomizer = l;
		}
		return view;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, mTitle);
    }

}
