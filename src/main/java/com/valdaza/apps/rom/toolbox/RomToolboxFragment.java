/*
 * Fragment that shows one toolbox tab. newInstance supplies the title, a position and an optional
 * listener. onCreateView inflates the tab layout and lets RomToolboxTab fill it for that title. It
 * then reports the created view and its position to the listener.
 */
package com.valdaza.apps.rom.toolbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.liberty.toolboxprp.R;

public final class RomToolboxFragment extends Fragment {
	
	/**
	 * Bundle key for the title. Only the title is saved and restored; the position and the
	 * listener exist only as set by newInstance.
	 */
	private static final String KEY_TITLE = "RomToolbox:Title";

	private int mPosition;
	private String mTitle;
	private OnCreateViewListener mOnCreateViewListener;
	
	public interface OnCreateViewListener {
		public void onCreated(View view, int position);
	}
	
	public static RomToolboxFragment newInstance(OnCreateViewListener onCreateViewListener, String title, int position) {
		RomToolboxFragment fragment = new RomToolboxFragment();
		fragment.mOnCreateViewListener = onCreateViewListener;
		fragment.mTitle = title;
		fragment.mPosition = position;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a recreated fragment, the saved title replaces the one from newInstance, so
		// RomToolboxTab still picks the same sections.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_TITLE)) {
				mTitle = savedInstanceState.getString(KEY_TITLE);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.toolbox_tab, null);
		// The tab object is not kept. Its constructor fills root with sections and attaches itself
		// as click listener to their buttons, which keeps it alive.
		new RomToolboxTab(getActivity(), root, mTitle);
		// The listener is optional. Position is passed so the caller can tell which tab's view was
		// created.
		if (mOnCreateViewListener != null) {
			mOnCreateViewListener.onCreated(root, mPosition);
		}
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, mTitle);
	}

}
