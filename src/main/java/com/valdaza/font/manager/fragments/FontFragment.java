/*
 * Creates one tab of the font installer, chosen by its title. onCreateView compares the title with
 * the three localized tab titles, inflates the matching layout, and registers the tab's LocalData,
 * ServerData or PreviewData object in FontInstallerActivity.sData before loading it. The title is
 * stored in a field and carried across recreation through the saved instance state.
 */
package com.valdaza.font.manager.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.font.manager.data.LocalData;
import com.valdaza.font.manager.data.PreviewData;
import com.valdaza.font.manager.data.ServerData;
import com.jrummyapps.fontinstaller.R;

/**
 * One tab of the font installer. The tab's object goes into FontInstallerActivity.sData under
 * the tab's title, where the activity and the other tabs look it up.
 */
public class FontFragment extends Fragment {

	private static final String KEY_TITLE = "FontFragment:TITLE";

	/**
	 * The title is set on the field rather than passed as arguments, so after recreation it comes
	 * back only through onSaveInstanceState and onCreate.
	 */
	public static FontFragment newInstance(String title) {
		FontFragment newFragment = new FontFragment();
		newFragment.mTitle = title;
		return newFragment;
	}

	private String mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_TITLE))
			mTitle = savedInstanceState.getString(KEY_TITLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = null;
		// Any title that matches none of the three strings leaves view null, and the fragment then
		// has no UI.
		if (mTitle.equals(getString(R.string.fi_title_local))) {
			view = (ViewGroup) inflater.inflate(R.layout.fb_filelist, null);
			LocalData l = new LocalData(getActivity(), view);
			// Registering replaces any earlier object under the same title, so lookups always
			// reach the latest view.
			FontInstallerActivity.sData.put(mTitle, l);
			l.load();
		} else if (mTitle.equals(getString(R.string.fi_title_server))) {
			view = (ViewGroup) inflater.inflate(R.layout.fi_server, null);
			ServerData l = new ServerData(getActivity(), view);
			FontInstallerActivity.sData.put(mTitle, l);
			l.load();
		} else if (mTitle.equals(getString(R.string.fi_title_preview))) {
			view = (ViewGroup) inflater.inflate(R.layout.fi_preview, null);
			PreviewData l = new PreviewData(getActivity(), view);
			FontInstallerActivity.sData.put(mTitle, l);
			l.load();
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, mTitle);
	}
}
