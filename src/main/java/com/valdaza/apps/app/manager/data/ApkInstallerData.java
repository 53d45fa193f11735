/*
 * Scans a directory tree for APK files on a background thread and shows each readable one as a
 * multi-choice list item, so the user can check items and install the checked apps in one batch.
 * loadApks clears the shared mListItems through sHandler, walks the files with findApps, and posts
 * every app it finds back through sHandler, so the list is only cleared and extended from that
 * handler's thread. A click toggles an item's check mark and a long click opens app details.
 * installSelected hands the checked apps to ApkInstaller and then unchecks everything. An optional
 * OnLoadListener hears when a scan starts and when all its results have been posted.
 */
package com.valdaza.apps.app.manager.data;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valdaza.apps.app.manager.actions.ApkInstaller;
import com.valdaza.apps.app.manager.info.AppDetails;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppLoader;
import com.valdaza.apps.app.manager.util.InvalidApkException;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialogListAdapter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.views.BaseListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApkInstallerData extends BaseListView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	// Array of directories that are not scanned for APK files
	private static final String[] INVALID_DIRECTORIES = { Root.getSdcardPath() + File.separator + "Android",
			Root.getSdcardPath() + File.separator + "DCIM", Root.getSdcardPath() + File.separator + "media" };
	
	private List<EasyDialog.ListItem> mListItems = new ArrayList<EasyDialog.ListItem>();
	private EasyDialogListAdapter mAdapter;
	private OnLoadListener mOnLoadListener;

	public static interface OnLoadListener {
		void onStart();

		void onFinished();
	}

	private static interface OnApkFileFoundListener {
		void onFound(AppInfo app);
	}
	
	public ApkInstallerData(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}

	public ApkInstallerData(Context context, ViewGroup rootView) {
		super(context, rootView);

		mAdapter = new EasyDialogListAdapter(context, mListItems, EasyDialogListAdapter.TYPE_MULTI_CHOICE);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Depth-first walk that reports each APK through listener.onFound on the calling thread as
	 * soon as it is parsed; with recursive false only the top level of directory is examined.
	 */
	private List<AppInfo> findApps(final boolean recursive, File directory, OnApkFileFoundListener listener) {
		List<AppInfo> list = new ArrayList<AppInfo>();

		// end point if the directory is invalid
		for (String path : INVALID_DIRECTORIES) {
			// This is a plain prefix test on the path, so a sibling folder whose name merely
			// starts the same way, such as DCIM2 next to DCIM, is skipped along with everything
			// below it.
			if (directory.getPath().startsWith(path)) {
				return list;
			}
		}

		// listFiles gives null when the directory can't be read or isn't a directory, which ends
		// this branch with nothing found.
		File[] files = directory.listFiles();
		if (files == null) {
			return list;
		}

		// iterate through each file
		for (File file : files) {
			// if it's a directory
			if (file.isDirectory() && recursive) {
				// recurse level DOWN
				list.addAll(findApps(true, file, listener));
			}

			// if the file is an APK
			if (file.isFile() && file.getName().toUpperCase().endsWith(".APK")) {
				// Uppercasing the name makes the extension test case-insensitive, so Game.apk and
				// GAME.APK both match; a file the loader rejects with InvalidApkException is
				// skipped.
				try {
					AppInfo info = AppLoader.getAppArchiveInfo(getPackageManager(), file);
					listener.onFound(info);
				} catch (InvalidApkException e) {
					continue;
				}
			}
		}
		return list;
	}

	public void checkAll(boolean flag) {
		for (EasyDialog.ListItem item : mListItems) {
			item.checked = flag;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Walks the list in display order, so the result follows the sorted labels; only checked items
	 * whose data is an AppInfo are returned.
	 */
	public List<AppInfo> getSelectedApps() {
		List<AppInfo> result = new ArrayList<AppInfo>();
		for (EasyDialog.ListItem item : mListItems) {
			if (!item.checked) {
				continue;
			}
			Object data = item.data;
			if (data instanceof AppInfo) {
				result.add((AppInfo) data);
			}
		}
		return result;
	}

	public void installSelected() {
		List<AppInfo> appsToInstall = getSelectedApps();
		if (!appsToInstall.isEmpty()) {
			new ApkInstaller(mContext).install(appsToInstall.toArray(new AppInfo[0]));
		}

		// Runs even when nothing was selected, so every item is unchecked after each call.
		checkAll(false);
	}
	
	public void loadApks() {
		loadApks(true, new File(Root.getSdcardPath()));
	}
	
	public void loadApks(File directory) {
		loadApks(true, directory);
	}

	/**
	 * onStart fires on the caller's thread before anything is queued; the clear is posted rather
	 * than done inline so it sits on sHandler's queue ahead of the items this scan will post.
	 */
	public void loadApks(final boolean recursive, final File directory) {
		if (mOnLoadListener != null) {
			mOnLoadListener.onStart();
		}

		// drop the results of any previous scan before new ones are added
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
			}
		});

		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				findApps(recursive, directory, new OnApkFileFoundListener() {
					@Override
					public void onFound(final AppInfo app) {
						// Icon and name loading is done here, on the worker thread, before the
						// item is posted.
						app.loadAppIcon(getResources(), getPackageManager());
						app.loadAppName(getPackageManager());

						// add the application to the list
						sHandler.post(new Runnable() {
							@Override
							public void run() {
								EasyDialog.ListItem item = new EasyDialog.ListItem();
								item.icon = app.getAppIcon(getResources(), getPackageManager());
								item.label = app.getAppName(getPackageManager());
								// The subLabel is the path relative to the scanned root: scanning
								// /sdcard, /sdcard/Download/a.apk shows as /Download/a.apk.
								// replace removes every occurrence of the root text, not just the
								// leading one.
								item.subLabel = app.apkPath.replace(directory.toString(), "");
								item.checked = false;
								item.data = app;
								// Re-sorting after every insertion keeps the list ordered by
								// LIST_ITEM_COMPARATOR while items arrive one at a time.
								mListItems.add(item);

								// Sort the list
								Collections.sort(mListItems, EasyDialog.LIST_ITEM_COMPARATOR);
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				});

				// Posted after every item post made by this thread, so onFinished and the empty
				// check run once all found items have been queued; the empty message appears only
				// when the scan added nothing.
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mOnLoadListener != null) {
							mOnLoadListener.onFinished();
						}
						if (mListItems.isEmpty()) {
							showEmptyList("No APK files found on your SD card.");
						}
					}
				});
			}
		};
		thread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		EasyDialog.ListItem listItem = mAdapter.getItem(position);
		listItem.checked = !listItem.checked;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		EasyDialog.ListItem listItem = mAdapter.getItem(position);
		// Every item this class creates carries an AppInfo as data, which this cast relies on.
		AppInfo app = (AppInfo) listItem.data;
		AppDetails.startAppDetailsActivity(mContext, app);
		return true;
	}

	/**
	 * Returns this so the call can be chained; a listener set while a scan runs is the one that
	 * scan's finishing post calls.
	 */
	public ApkInstallerData setOnLoadListener(OnLoadListener onLoadListener) {
		mOnLoadListener = onLoadListener;
		return this;
	}
}
