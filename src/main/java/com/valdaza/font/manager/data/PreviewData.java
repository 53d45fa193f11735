/*
 * Drives the preview tab. load wires up the spinner and shows the phrase from the preferences, and
 * loadSpinner rebuilds the spinner from the fonts whose typeface is loaded. The static previewFont
 * lets other tabs push a font in: it finds this instance in FontInstallerActivity.sData, adds the
 * font, reselects it and moves the pager to the preview title. mFonts keeps the same order as the
 * spinner's names, so a selected position indexes it directly.
 */
package com.valdaza.font.manager.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdaza.font.manager.actions.FontInstaller;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.font.manager.activities.FontInstallerPrefs;
import com.valdaza.font.manager.types.Font;
import com.jrummyapps.fontinstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Preview tab: the phrase from the preferences drawn in the font chosen in the spinner. The
 * spinner holds the server fonts whose typeface has loaded, plus any font previewed from elsewhere.
 */
public class PreviewData {

	private Activity mActivity;
	private ViewGroup mRootView;
	private SharedPreferences mPrefs;
	private Spinner mSpinner;
	private TextView mPhrase;
	/**
	 * Replaced on each loadSpinner call; its order always matches the adapter built from it.
	 */
	private List<Font> mFonts = new ArrayList<Font>();
	/**
	 * The font now drawn. It stays null until the first setFont, which is the moment the options
	 * menu is rebuilt.
	 */
	private Font mFont;

	public PreviewData(Activity activity, ViewGroup rootView) {
		mActivity = activity;
		mRootView = rootView;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Shows the font on the preview tab and switches the pager there.
	 */
	public static void previewFont(Activity activity, Font font) {
		String title = activity.getString(R.string.fi_title_preview);
		// The lookup key is the localized tab title. If the preview tab's view has not been
		// created yet, nothing is stored under it and the call does nothing.
		Object o = FontInstallerActivity.sData.get(title);
		if (o != null && o instanceof PreviewData) {
			if (font.getTypeface() == null) {
				// Loads the typeface on first use; fonts from the local browser arrive without
				// one.
				font.setTypeface(FontInstaller.getTypeface(new File(font.getPath())));
			}
			PreviewData data = (PreviewData) o;
			// Font does not override equals, so this compares references: a second Font object for
			// the same file is added as a new entry.
			if (!data.mFonts.contains(font)) {
				data.mFonts.add(font);
			}
			// Set before loadSpinner, so the new font is kept and selected there, even if its
			// typeface could not be loaded.
			data.mFont = font;
			data.loadSpinner(data.mFonts);
			((FontInstallerActivity) activity).mIndicator.setCurrentItem(Arrays.asList(
					activity.getResources().getStringArray(R.array.fi_titles)).indexOf(title));
		}
	}

	public Font getFont() {
		return mFont;
	}

	public void installFont() {
		new FontInstaller(mActivity).installFont(mFont);
	}

	public void load() {
		mSpinner = (Spinner) mRootView.findViewById(R.id.spinner);
		mPhrase = (TextView) mRootView.findViewById(R.id.preview);
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A position in the spinner is also a position in mFonts, because both are built
				// in the same loop order.
				setFont(mFonts.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		// load must run before loadSpinner or setFontPhrase, because both use the views found
		// here.
		setFontPhrase();
	}

	/**
	 * Fills the spinner with the loaded fonts, keeping the shown font selected (the first one if
	 * none is shown yet).
	 */
	public void loadSpinner(List<Font> fonts) {
		List<Font> loaded = new ArrayList<Font>();
		for (Font f : fonts) {
			if (f.getTypeface() != null) loaded.add(f);
		}
		// Keeps the shown font listed even when its typeface is null. For example, with fonts A
		// (loaded) and B (not loaded) and B shown, the list becomes A, B.
		if (mFont != null && !loaded.contains(mFont)) loaded.add(mFont);
		mFonts = loaded;
		// With nothing to show, the spinner keeps its previous adapter and mFont is left
		// unchanged.
		if (mFonts.isEmpty()) return;
		List<String> names = new ArrayList<String>();
		for (Font f : mFonts) {
			names.add(f.getName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		int index = mFont == null ? 0 : mFonts.indexOf(mFont);
		mSpinner.setSelection(index);
		// Applied directly rather than relying on the selection callback, so the phrase updates
		// even when the position did not change.
		setFont(mFonts.get(index));
	}

	private void setFont(Font font) {
		boolean first = mFont == null;
		mFont = font;
		// The typeface may be null, which the TextView treats as its default face.
		mPhrase.setTypeface(font.getTypeface());
		// The Install item appears once a font is shown.
		if (first) mActivity.invalidateOptionsMenu();
	}

	public void setFontPhrase() {
		// Falls back to the built-in phrase when the preference is unset.
		mPhrase.setText(mPrefs.getString(FontInstallerPrefs.KEY_FONT_PHRASE,
				mActivity.getString(R.string.tv_font_phrase)));
	}
}
