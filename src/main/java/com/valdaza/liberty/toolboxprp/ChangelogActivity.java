/*
 * Shows the changelog string as HTML in a scrolling TextView that is built in code, without a
 * layout resource.
 */
package com.valdaza.liberty.toolboxprp;

import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows what changed in each version of the app.
 */
public class ChangelogActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.qa_changelog);
		TextView text = new TextView(this);
		// Converts 12 dp to pixels; on a screen of density 2.0 this gives 24 px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(Html.fromHtml(getString(R.string.changelog_text)));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
