package com.valdaza.apps.ad.blocker.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.ad.blocker.data.AdBlocker;
import com.valdaza.apps.ad.blocker.data.AdDetector;
import com.valdaza.apps.ad.blocker.data.DnsChanger;
import com.jrummyapps.adblocker.R;

/**
 * One fragment class serves the three pages of {@link AdBlockerActivity}, picked by title. Each
 * page's helper goes into a static field for the activity, and the most recently created one
 * replaces any earlier one.
 */
public final class AdBlockerFragment extends Fragment {
	private static final String KEY_TITLE = "AdBlockerFragment:Title";

	private static AdBlocker mAdBlocker;
	private static DnsChanger mDnsChanger;
	private static AdDetector mAdDetector;

	private String mTitle;

	public static AdBlocker getAdBlocker() {
		return mAdBlocker;
	}

	public static DnsChanger getDnsChanger() {
		return mDnsChanger;
	}

	public static AdDetector getAdDetector() {
		return mAdDetector;
	}

	/**
	 * @param title A title to identify what view to inflate
	 * @return a new instance of {@link AdBlockerFragment}
	 */
	public static AdBlockerFragment newInstance(String title) {
		AdBlockerFragment fragment = new AdBlockerFragment();
		fragment.mTitle = title;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TITLE)) {
			mTitle = savedInstanceState.getString(KEY_TITLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = null;
		if (mTitle.equals(getString(R.string.title_ad_blocker))) {
			v = (ViewGroup) inflater.inflate(R.layout.ad_blocker, null);
			mAdBlocker = new AdBlocker(getActivity(), v);
		} else if (mTitle.equals(getString(R.string.title_dns_changer))) {
			v = (ViewGroup) inflater.inflate(R.layout.dns_changer, null);
			mDnsChanger = new DnsChanger(getActivity(), v);
		} else if (mTitle.equals(getString(R.string.title_ad_detector))) {
			v = (ViewGroup) inflater.inflate(R.layout.ad_detector, null);
			mAdDetector = new AdDetector(getActivity(), v);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, mTitle);
	}
}
