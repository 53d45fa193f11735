/*
 * Bookmarks live as one newline-joined string in the default SharedPreferences. Each static call
 * reads it fresh with getBookmarks, changes the list and writes it back whole through save. The
 * constructor snapshots that list into a ListView adapter and forwards taps and long presses, with
 * the tapped path, to listeners set afterwards. Later add or remove calls do not show in a list
 * already built.
 */
package com.valdaza.file.manager.bookmarks;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valdaza.file.manager.Constants;
import com.jrummyapps.rootbrowser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarked folders, kept one path a line in the "bookmarks" preference, listed in the
 * fb_bookmarks layout. Until one is added or removed, the list holds the root, the external
 * storage, /system and /data.
 */
public class BookmarkList {

	private static final String KEY_BOOKMARKS = "bookmarks";

	private OnBookmarkClickListener mOnBookmarkClickListener;
	private OnBookmarkLongClickListener mOnBookmarkLongClickListener;

	public BookmarkList(Context context, ViewGroup rootView) {
		// final because the item listeners look paths up by position in this same list that backs
		// the adapter.
		final List<String> bookmarks = getBookmarks(context);
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, bookmarks));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnBookmarkClickListener != null)
					mOnBookmarkClickListener.onBookmarkClick(view, bookmarks.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnBookmarkLongClickListener != null)
					mOnBookmarkLongClickListener.onBookmarkLongClick(view, bookmarks.get(position));
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
	}

	public static List<String> getBookmarks(Context context) {
		// With nothing saved, the four defaults are joined and parsed like a stored value; after
		// the first save, the stored string replaces them.
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_BOOKMARKS,
				TextUtils.join("\n", new String[] { "/", Constants.EXTERNAL_STORAGE,
						Constants.ANDROID_SYSTEM_DIRECTORY, Constants.DATA_DIRECTORY }));
		List<String> bookmarks = new ArrayList<String>();
		// Empty pieces are skipped, so a stored empty string gives an empty list rather than one
		// empty path.
		for (String path : saved.split("\n")) {
			if (path.length() > 0)
				bookmarks.add(path);
		}
		return bookmarks;
	}

	public static void addBookmark(Context context, String path) {
		List<String> bookmarks = getBookmarks(context);
		// Exact string match: "/sdcard" and "/sdcard/" count as different bookmarks.
		if (!bookmarks.contains(path))
			bookmarks.add(path);
		save(context, bookmarks);
	}

	public static void removeBookmark(Context context, String path) {
		List<String> bookmarks = getBookmarks(context);
		// Removes the first equal entry; an unknown path changes nothing, though the list is still
		// saved.
		bookmarks.remove(path);
		save(context, bookmarks);
	}

	private static void save(Context context, List<String> bookmarks) {
		// commit() writes before returning, so a getBookmarks right after sees the change.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(KEY_BOOKMARKS, TextUtils.join("\n", bookmarks)).commit();
	}

	public void setOnBookmarkClickListener(OnBookmarkClickListener listener) {
		mOnBookmarkClickListener = listener;
	}

	public void setOnBookmarkLongClickListener(OnBookmarkLongClickListener listener) {
		mOnBookmarkLongClickListener = listener;
	}
}
