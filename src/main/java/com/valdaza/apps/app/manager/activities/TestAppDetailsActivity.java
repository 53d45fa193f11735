/*
 * Shows installed packages in a dark grid of app icons and labels, sorted by label without regard
 * to case. onCreate shows a progress dialog that cannot be cancelled. It then fetches and sorts
 * the packages on a worker thread and posts back through mHandler to create ListAdapter, attach it
 * and dismiss the dialog. Labels found while sorting are stored in mAppCache under "name::" plus
 * the package name, and icons are loaded lazily per cell under "icon::" plus the package name. A
 * tap opens AppInfoActivity and a long press opens MarketDetailsActivity, each given the package
 * as "package_name".
 */
package com.valdaza.apps.app.manager.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.details.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TestAppDetailsActivity extends SherlockActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	
	/**
	 * Assigned on the worker thread; the adapter that reads it is created only afterwards, inside
	 * the posted runnable.
	 */
	private List<PackageInfo> mPackages;
	private ProgressDialog pbarDialog;
	private LayoutInflater mInflater;
	private PackageManager mPackageManager;
	private GridView mGridView;
	/**
	 * The key prefix tells the value type: "name::" keys hold label Strings and "icon::" keys hold
	 * Drawables, and getView casts on that basis.
	 */
	private HashMap<String, Object> mAppCache;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that loads
	 * this class; the runnables posted here update views and dismiss the dialog.
	 */
	private static final Handler mHandler = new Handler();
	private Drawable defaultIcon;
	private ListAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in place before any view is built.
		setTheme(R.style.ValdaZaAppsTheme_Holo);
		super.onCreate(savedInstanceState);
        mGridView = new GridView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(params);
        mGridView.setFastScrollEnabled(true);
        mGridView.setCacheColorHint(0);
        mGridView.setNumColumns(GridView.AUTO_FIT);
        mGridView.setBackgroundColor(0xff191919);
        // With AUTO_FIT the grid fits as many 80dp columns as the width allows, e.g. a 360dp-wide
        // screen gets 4 columns (4 × 80 = 320).
        final int gridWidth = (int) AndroidView.convertDpToPixel(80, TestAppDetailsActivity.this);
        mGridView.setColumnWidth(gridWidth);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        setContentView(mGridView);
		defaultIcon = getResources().getDrawable(R.drawable.sym_def_app_icon);
		mInflater = LayoutInflater.from(TestAppDetailsActivity.this);
		mPackageManager = getPackageManager();
		mAppCache = new HashMap<String, Object>();
		pbarDialog = new ProgressDialog(TestAppDetailsActivity.this);
		pbarDialog.setCancelable(false);
		pbarDialog.setMessage("Loading...");
		pbarDialog.show();
		new Thread() {
			public void run() {
				Looper.prepare();
				mPackages = mPackageManager.getInstalledPackages(0);
				// Each comparison loads both labels and caches them. After sorting, every package
				// that took part in a comparison has its name cached. A single-package list makes
				// no comparison, so that one label is loaded later in getView.
				Collections.sort(mPackages, new Comparator<PackageInfo>() {
					@Override
					public int compare(PackageInfo p1, PackageInfo p2) {
						String name1 = p1.applicationInfo.loadLabel(mPackageManager).toString();
						String name2 = p2.applicationInfo.loadLabel(mPackageManager).toString();
						String n1 = "name::" + p1.packageName;
						String n2 = "name::" + p2.packageName;
						mAppCache.put(n1, name1);
						mAppCache.put(n2, name2);
						return name1.compareToIgnoreCase(name2);
					}
				});
				// The adapter is built only after mPackages is set, so getCount never sees a null
				// list.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter = new ListAdapter();
						mGridView.setAdapter(mAdapter);
						pbarDialog.dismiss();
					}
				});
			}
		}.start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, AppInfoActivity.class);
		// Positions index the sorted mPackages, which matches the order shown in the grid.
		intent.putExtra("package_name", mAdapter.getItem(position).packageName);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, MarketDetailsActivity.class);
		intent.putExtra("package_name", mAdapter.getItem(position).packageName);
		startActivity(intent);
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}
	
	private class ListAdapter extends BaseAdapter {
		
		/**
		 * Loads the icon on a new thread and caches it under "icon::". It then posts the drawable
		 * to the ImageView passed in at call time, if that view still shows the package.
		 */
		private void loadIcon(final PackageInfo packageInfo, final ImageView iconView) {
			new Thread() {
				public void run() {
					Looper.prepare();
					String ICON_KEY = "icon::" + packageInfo.packageName;
					final Drawable icon = packageInfo.applicationInfo.loadIcon(mPackageManager);
					// Locked because getView reads the cache on the main thread while this thread
					// writes to it.
					synchronized (mAppCache) { mAppCache.put(ICON_KEY, icon); }
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (packageInfo.packageName.equals(iconView.getTag())) {
								iconView.setImageDrawable(icon);
							}
						}
					});
				}
			}.start();
		}
		
		@Override
		public int getCount() {
			return mPackages.size();
		}

		@Override
		public PackageInfo getItem(int position) {
			return mPackages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the PackageInfo object's hash rather than from the position.
			return getItem(position).hashCode();
		}

		/**
		 * Stored as the cell's tag, so a recycled cell reuses its looked-up views instead of
		 * calling findViewById again.
		 */
		class ViewHolder {
			private ImageView icon;
			private TextView name;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder vh;
			View v = convertView;
			if (v == null) {
				vh = new ViewHolder();
				v = mInflater.inflate(R.layout.small_app, null);
				// A clickable or focusable cell would take the touch itself, and the grid's item
				// click listeners would not fire.
				v.setClickable(false);
				v.setFocusable(false);
				vh.icon = (ImageView) v.findViewById(R.id.icon);
				vh.name = (TextView) v.findViewById(R.id.app_name);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			
			PackageInfo pInfo = getItem(position);
			// The tag is set before any icon load starts, so loadIcon's posted result can check
			// whether this view still shows the package.
			vh.icon.setTag(pInfo.packageName);
			String ICON_KEY = "icon::" + pInfo.packageName;
			String NAME_KEY = "name::" + pInfo.packageName;
			Object o1, o2;
			synchronized (mAppCache) { o1 = mAppCache.get(ICON_KEY); o2 = mAppCache.get(NAME_KEY); }
			Drawable d = null;
			String appName = null;
			
			// Cache miss: the default icon shows at once, and loadIcon swaps in the real one when
			// it arrives.
			if (o1 == null) {
				d = defaultIcon;
				loadIcon(pInfo, vh.icon);
			} else {
				d = (Drawable) o1;
			}
			
			// Label miss: the label is loaded on the calling thread and cached, so later binds of
			// this package skip the lookup.
			if (o2 == null) {
				appName = pInfo.applicationInfo.loadLabel(mPackageManager).toString();
				synchronized (mAppCache) { mAppCache.put(NAME_KEY, appName); }
			} else {
				appName = (String) o2;
			}
			
			vh.icon.setImageDrawable(d);
			vh.name.setText(appName);
			
			return v;
		}
	}

}
