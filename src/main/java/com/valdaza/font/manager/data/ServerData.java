/*
 * Fetches a JSON font catalogue from a fixed URL, downloads each listed font file into a preview
 * folder, and shows the fonts in a list with search, favourite filtering and per-font actions.
 * load() must run first, because it builds the adapter and looks up the views that every later
 * method uses. It then calls loadList(), whose worker thread parses the catalogue and posts
 * MSG_LOAD_LIST to mHandler. That handler binds the list and starts loadFonts(), whose second
 * worker thread fills in typefaces and posts update messages back to the handler. Favourites
 * persist in SharedPreferences as one semicolon-joined string of font names.
 */
package com.valdaza.font.manager.data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.root.Root;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.font.manager.actions.FontInstaller;
import com.valdaza.font.manager.actions.FontOptions;
import com.valdaza.font.manager.actions.FontOptions.FontAction;
import com.valdaza.font.manager.actions.FontOptions.OnActionClickedListener;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.font.manager.adapters.FontListAdapter;
import com.valdaza.font.manager.types.Font;
import com.jrummyapps.fontinstaller.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerData {
	
	private static final String TAG = "ServerData";
	
	/**
	 * Ends with a slash, so a bare file name can be appended directly to build a font's local
	 * path.
	 */
	public static final String PREVIEWS_DIR = Root.getSdcardPath() + "/romtoolbox/fonts/previews/";
	
	private static final String KEY_FAVS = "fi_favorites";
	
	private static final String FONTLIST_URL = "https://fonts.example/romtoolbox/goodies/fonts/fonts.js";
	
	private static final int MSG_LOAD_LIST = 0, MSG_UPDATE_LIST = 1, MSG_SET_PREVIEW_SPINNER = 2;
	
    private Activity mActivity;
    private FontListAdapter mAdapter;
    /**
     * Volatile because loadList() replaces the list on a worker thread while handler code and
     * loadFonts() read it.
     */
    private volatile List<Font> mFonts;
    private LinearLayout mEmptyListLayout;
    private ListView mListView;
    private ProgressBar mListViewProgress;
    private TextView mListViewText;
    private ViewGroup mRootView;
    private SharedPreferences mPrefs;
    /**
     * Set by onDestroy() and checked once per font by the loadFonts() loop; the catalogue download
     * in loadList() never reads it.
     */
    private boolean stopped;
    
	public boolean isFiltered;
	
    public ServerData(Activity activity, ViewGroup rootView) {
    	mActivity = activity;
    	mRootView = rootView;
    	mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }
    
    /**
     * A fresh empty list keeps hasFavorites() and the filter methods from failing before the
     * catalogue arrives.
     */
    public void load() {
		mFonts = new ArrayList<Font>();
		mAdapter = new FontListAdapter(mActivity);		
		mListView = (ListView) mRootView.findViewById(R.id.listview);
		mEmptyListLayout = (LinearLayout) mRootView.findViewById(R.id.empty_listview_layout);
		mListViewProgress = (ProgressBar) mRootView.findViewById(R.id.listview_progress);
		mListViewText = (TextView) mRootView.findViewById(R.id.listview_emptytext);	
		mListView.setFastScrollEnabled(true);
		loadList();
    }
    
	public void loadFonts() {
		new Thread() {
			@Override
			public void run() {
				// For each font this marks favourites, downloads the file if it is missing, builds
				// a Typeface, then asks the handler to refresh the list and the preview spinner.
				Looper.prepare();
				String url, path;
				Font font;
				File file = new File(PREVIEWS_DIR);
				if(!file.exists()) file.mkdirs();
				String[] favs = getFavorites();
				for(int i=0; i<mFonts.size(); i++) {
					if(stopped) break;
					font = mFonts.get(i);
					url = font.getUrl();
					path = font.getPath();
					file = new File(path);
					Typeface tf = Typeface.DEFAULT;
					for(String fav : favs) {
						if(font.getName().equals(fav)) {
							font.setFavorite(true);
						}
					}
					if(!file.exists()) {
						// On a failed download the font keeps no typeface and no update is posted;
						// the loop moves on to the next font.
						if(!downloadFromUrl(url, path)) {
							Log.i(TAG, "Failed downloading " + url);
							continue;
						}
					}
					try {
						tf = Typeface.createFromFile(path);
					} catch (RuntimeException e) {
						Log.e(TAG, "Failed getting typeface " + path, e);
					} catch (Exception e) {
						Log.e(TAG, "Failed getting typeface " + path, e);
					}
					// Falls back to Typeface.DEFAULT when the file cannot be turned into a
					// typeface, so the font still gets a value.
					font.setTypeface(tf);
					mHandler.sendEmptyMessage(MSG_UPDATE_LIST);
					mHandler.sendEmptyMessage(MSG_SET_PREVIEW_SPINNER);
				}
			}
		}.start();
	}
    
	public boolean hasFavorites() {
		for(Font f : mFonts) {
			if(f.isFavorite()) {
				return true;
			}
		}
		return false;
	}
	
	
	public void filterFavorites() {
		isFiltered = true;
		// The adapter holds its own copy of the fonts, so clearing it here leaves mFonts
		// untouched.
		mAdapter.getListItems().clear();
		for(Font f : mFonts) {
			if(f.isFavorite()) {
				mAdapter.getListItems().add(f);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public void clearFilter() {
		isFiltered = false;
		mAdapter.getListItems().clear();
		mAdapter.getListItems().addAll(mFonts);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Matches a case-insensitive substring of the name, so an empty query lists every font;
	 * isFiltered is left as it was.
	 */
	public void searchFonts(String query) {
		mAdapter.getListItems().clear();
		query = query.toLowerCase();
		for(Font f : mFonts) {
			if(f.getName().toLowerCase().contains(query)) {
				mAdapter.getListItems().add(f);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public String[] getFavorites() {
		String favs = mPrefs.getString(KEY_FAVS, "");
		// With nothing stored this returns a single empty string, which matches no font name.
		return favs.split(";");
	}

	public void saveToFavorites(Font f) {
		String name = f.getName();
		String favs = mPrefs.getString(KEY_FAVS, "");
		String[] favorites = getFavorites();
		for(String s : favorites) {
			if(s.equals(name)) return;
		}
		String append = "";
		// A separator is added only after existing content, so the first favourite "A" is stored
		// as "A" and a second one "B" gives "A;B".
		if(favs.length() > 0) {
			append = ";";
		}
		appendToFavsNoExistsCheck(name, append);
		f.setFavorite(true);
		mAdapter.notifyDataSetChanged();
	}
	
	private void appendToFavsNoExistsCheck(String name, String append) {
		String favs = mPrefs.getString(KEY_FAVS, "");
		favs += append + name;
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(KEY_FAVS, favs);
		editor.commit();
	}

	public void removeFromFavorites(Font f) {
		String name = f.getName();
		String favs = mPrefs.getString(KEY_FAVS, "");
		String[] favorites = favs.split(";");
		StringBuilder sb = new StringBuilder();
		// Rebuilds the string with a semicolon after each kept name, e.g. "A;B;C" minus "B" gives
		// "A;C;"; split(";") drops the trailing empty piece, so it still reads as A and C.
		for(String s : favorites) {		
			if(!s.equals(name)) {
				sb.append(s + ";");
			}
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(KEY_FAVS, sb.toString());
		editor.commit();
		f.setFavorite(false);
		// Under the favourites filter the font must also leave the visible list, because it no
		// longer qualifies.
		if(isFiltered) {
			mAdapter.getListItems().remove(f);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public void setEmptyList(boolean empty) {
		if(empty) {
			mListViewText.setText(mActivity.getString(R.string.tv_no_fonts));
			// Each view is animated only when its visibility actually changes, so repeated calls
			// do not replay the animations.
			if(mListView.getVisibility() != View.GONE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.disappear));
				mListView.setVisibility(View.GONE);
			}
			if(mListViewProgress.getVisibility() != View.GONE) {
				mListViewProgress.setVisibility(View.GONE);
			}
			if(mEmptyListLayout.getVisibility() != View.VISIBLE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.appear));
				mEmptyListLayout.setVisibility(View.VISIBLE);
			}
			
		} else {
			if(mEmptyListLayout.getVisibility() != View.GONE) {
				mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.disappear));
				mEmptyListLayout.setVisibility(View.GONE);
			}
			if(mListView.getVisibility() != View.VISIBLE) {
				mListView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.appear));
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}
    
	public void showProgress() {
		if(mListViewProgress.getVisibility() != View.VISIBLE) {
			mListViewProgress.setVisibility(View.VISIBLE);
		}
		if(mEmptyListLayout.getVisibility() != View.VISIBLE) {
			mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.appear));
			mEmptyListLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void loadList() {		
		showProgress();
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// readFromUrl returns an empty string on failure, which makes new JSONObject
				// throw; the list then stays empty and the handler shows the no-fonts view.
				String json = readFromUrl(FONTLIST_URL);
				List<Font> fonts = new ArrayList<Font>();
				try {
					JSONObject jObj = new JSONObject(json);
					JSONArray jArray = jObj.getJSONArray("fonts");
					int size = jArray.length();
					for(int i=0; i<size; i++) {
						JSONObject obj = jArray.getJSONObject(i);
						String name = obj.getString("name");
						// Each URL is forced to HTTPS. The file name is the part after the last
						// slash, e.g. ".../fonts/Foo.ttf" gives PREVIEWS_DIR + "Foo.ttf".
						String url = obj.getString("url").replaceFirst("^http:", "https:");
						int index = url.lastIndexOf("/") + 1;
						String file = url.substring(index);
						String path = PREVIEWS_DIR + file;
						Font font = new Font();
						font.setName(name);
						font.setUrl(url);
						font.setPath(path);
						fonts.add(font);
					}
				
				} catch (JSONException e) {
					Log.e(TAG, "Failed parsing " + FONTLIST_URL, e);
				}
				Collections.sort(fonts, new FontComparator());
				// The list is sorted and fully built before it is published, so readers never see
				// it while it is being filled.
				mFonts = fonts;
				mHandler.sendEmptyMessage(MSG_LOAD_LIST);
			}
			
		}.start();
	}
	
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Font font = mAdapter.getListItems().get(position);
			List<FontAction> actions = new ArrayList<FontOptions.FontAction>();
			// Preview and Send need the local file, so fonts that are not yet downloaded offer
			// only Install and Favorite.
			if(new File(font.getPath()).exists()) {
				actions.add(FontAction.Preview);
				actions.add(FontAction.Install);
				actions.add(FontAction.Send);				
				actions.add(FontAction.Favorite);
			} else {
				actions.add(FontAction.Install);
				actions.add(FontAction.Favorite);
			}	
			FontOptions dialog = new FontOptions(mActivity, font, actions.toArray(new FontAction[0]));			
			dialog.show();
			dialog.setOnActionClickedListener(new OnActionClickedListener() {
				@Override
				public void OnActionClicked(FontAction action, Font font) {
					switch(action) {
					case Preview:
						PreviewData.previewFont(mActivity, font);
						break;
					case Install:
						new FontInstaller(mActivity).installFont(font);
						break;
					case Send:
						new ShareFile(mActivity, new File(font.getPath())).share();
						break;
					case Favorite:
						if(font.isFavorite()) {
							removeFromFavorites(font);
						} else {
							saveToFavorites(font);
						}
						break;
					}
				}
			});
		}
	};
	
	/**
	 * Built without an explicit Looper, so messages run on the looper of the thread that
	 * constructs this object; the views are touched here, not on the worker threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_LOAD_LIST:
				// Gives the adapter a copy, so later filtering and searching never change mFonts.
				List<Font> fonts = new ArrayList<Font>();
				fonts.addAll(mFonts);
				mAdapter.setListItems(fonts);				
				mListView.setAdapter(mAdapter);				
				mListView.setOnItemClickListener(mOnItemClickListener);				
				setEmptyList(mFonts.isEmpty());				
				loadFonts();
				break;
			case MSG_UPDATE_LIST:
				mAdapter.notifyDataSetChanged();
				break;
			
			case MSG_SET_PREVIEW_SPINNER:
				// The preview screen is looked up by its title string in the activity's shared map
				// and is refreshed only if it exists and is a PreviewData.
				Object o = FontInstallerActivity.sData.get(mActivity.getString(R.string.fi_title_preview));
				if(o != null && o instanceof PreviewData) {
					((PreviewData) o).loadSpinner(mFonts);
				}
				break;
			}
		}
	};

	public static boolean downloadFromUrl(String DownloadUrl, String fileName) {
		boolean newFile = false;
		boolean exists = false;
		try {
			URL url = new URL(DownloadUrl);
			File file = new File(fileName);
			URLConnection uConn = url.openConnection();
			HttpURLConnection httpConn = ((HttpURLConnection) uConn);			
			if(httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Compares the server's reported length with the local size to decide whether to
				// download again. An unknown length (-1) never equals a local size, so it always
				// triggers a download.
				int serverFileSize = httpConn.getContentLength();
				int localFileSize = 0;
				if(file.exists()) {
					exists = true;					
					localFileSize = (int) file.length();
				}			
				if(localFileSize != serverFileSize) {
					newFile = true;
					Log.i(TAG, "New file!");
				} else {
					newFile = false;
					Log.i(TAG, "Same file, no need to update");
				}
					
				if(newFile) {
					String PATH = file.getAbsolutePath();
					if(file.exists()) {
						file.delete();
					} 
					file = new File(PATH);
					InputStream is = uConn.getInputStream();
					try {
					// The whole body is buffered in memory and then written in one go, after any
					// old file has been deleted.
					BufferedInputStream bis = new BufferedInputStream(is);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[50];
					int read = 0;
					while ((read = bis.read(buffer, 0, buffer.length)) != -1) {
						baos.write(buffer, 0, read);
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(baos.toByteArray());
					} finally {
						fos.close();
					}
					} finally {
						is.close();
						httpConn.disconnect();
					}
					Log.i(TAG, "Downloading complete!");
				} 			
				// HTTP 200 counts as success whether or not a new copy was written.
				return true;
			}
			// Any other response code succeeds only if a local copy already exists; an IOException
			// always returns false.
			exists = file.exists();
		} catch (IOException e) {
			Log.e(TAG, "Error Downloading " + DownloadUrl, e);
			return false;
		}
		if(exists) return true;
		return false;
	}

	public static String readFromUrl(String url) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = new URL(url).openStream();
			try {
				// Decodes as UTF-8 one character at a time. On an error it logs and returns
				// whatever text was read so far, which may be empty.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				int c;
				while((c= reader.read()) != -1) {
					sb.append((char)c);
				}
			} finally {
				is.close();
			}
		} catch (MalformedURLException e) {
			Log.d(TAG, "Failed reading url " + url, e);		
		} catch (IOException e) {
			Log.d(TAG, "Failed reading url " + url, e);
		}
		return sb.toString();
	}
	
	/**
	 * Orders fonts by name, ignoring case.
	 */
	class FontComparator implements Comparator<Font> {

		@Override
		public int compare(Font f1, Font f2) {
			return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
		}
	}

	public void onDestroy() {
		stopped = true;
	}

	/**
	 * Delegates to the adapter; like the other list methods it needs load() to have run first.
	 */
	public void togglePreview() {
		mAdapter.togglePreview();
	}
}
