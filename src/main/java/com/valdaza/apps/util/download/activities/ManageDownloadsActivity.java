/*
 * Reads the downloads once in onCreate and shows each as a two-line text row; the list does not
 * refresh while the activity stays open.
 */
package com.valdaza.apps.util.download.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.valdaza.apps.util.download.DownloadDatabase;
import com.valdaza.apps.util.download.DownloadDatabase.DownloadDatabaseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the downloads kept in the {@link DownloadDatabase}, newest first: name, status and path.
 */
public class ManageDownloadsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<DownloadDatabaseInfo> downloads = DownloadDatabase.getDownloads(new DownloadDatabase(this), null);
		Collections.sort(downloads, new DownloadDatabase.DateComparator());
		List<String> items = new ArrayList<String>();
		for (DownloadDatabaseInfo download : downloads) {
			// The first line is the name with the status in brackets, the second the download
			// path.
			items.add(download.name + " (" + download.status + ")\n" + download.dlPath);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}
}
