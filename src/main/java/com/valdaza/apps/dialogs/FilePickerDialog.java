/*
 * Shows a modal file browser and hands the file the user taps to a callback. pick() builds the
 * view and configures hidden-file and extension filtering. It starts the first listing, then shows
 * an EasyDialog whose back key climbs directories through onBackPressed. listFiles reads a
 * directory on a worker thread, filters and sorts it into FileInfo snapshots, and posts the result
 * back through sHandler. A request counter there drops stale results before mFileList, the
 * breadcrumb bar and the list are refreshed. Entering a folder saves the list's scroll position
 * under the folder's path, and going back restores it.
 */
package com.valdaza.apps.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdaza.apps.quickaction.ActionItem;
import com.valdaza.apps.quickaction.QuickAction;
import com.valdaza.apps.quickaction.QuickAction3D;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.util.file.FileIcon;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.rominstaller.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Uses the inherited mContext, mRootView and findViewById, and acts as its own list click listener
 * so row taps reach onItemClick.
 */
public class FilePickerDialog extends AndroidView implements AdapterView.OnItemClickListener {

	/**
	 * Called only for a tapped row that is not a directory, with the row's view and a new File
	 * built from the row's absolute path.
	 */
	public interface FilePickListener {
		public void onPicked(FilePickerDialog filePickerDialog, View view,
				File file);
	}

	/**
	 * Fired by the quick action's exit item (id 5); pick() installs one that dismisses its dialog.
	 */
	public interface CloseListener {
		public void onClose();
	}

	/**
	 * Shared by every row to format lastModified; the KK pattern counts hours 0 to 11, so half
	 * past twelve noon shows as 00:30:00 PM.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"MMM dd, yyyy KK:mm:ss a");

	private LayoutInflater mInflater;
    private LinearLayout mNavigatorBar;
    private HorizontalScrollView mNavBarScroller;
    public ListAdapter mAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;

    /**
     * Defaults to true, but the three-argument pick() overload passes false.
     */
    private boolean mShowHiddenFiles = true;
    /**
     * When null, every file is kept; when empty, every file is kept too. Otherwise a file's
     * extension must equal one entry exactly. Directories are never filtered. A varargs call with
     * no extensions stores an empty array, not null.
     */
    private String[] mExtensionFilter;
    /**
     * Key is a directory's absolute path, value is {first visible position, top pixel offset of
     * the first child}. It is written when a subdirectory is entered and read when listFiles is
     * called with setSelection true.
     */
    private HashMap<String, Integer[]> mScrollPositionsMap;
    public File mBaseDirectory;
    public File mCurrentDirectory;
    /**
     * Incremented by every listFiles call; each worker keeps its own number, so only the newest
     * request can publish.
     */
    private int mListRequest;
    public List<FileInfo> mFileList;

	public FilePickListener mFilePickListener;
	public CloseListener mCloseListener;

	/**
	 * Hides hidden files and passes no extensions, which reaches setExtensionsToFilter as an empty
	 * array and so keeps every file.
	 */
	public static EasyDialog pick(final Context context,
			final String startDirectory,
			final FilePickListener filePickListener) {
		return pick(context, startDirectory, filePickListener, false);
	}

	/**
	 * listFiles runs before the dialog is shown, so the scan overlaps dialog creation. The close
	 * listener can only be set after show(), because it needs the dialog that show() returns.
	 */
	public static EasyDialog pick(final Context context,
			final String startDirectory,
			final FilePickListener filePickListener,
			final boolean showHiddenFiles, final String... extensionFilter) {
		final ViewGroup view = (ViewGroup) LayoutInflater.from(context)
				.inflate(R.layout.dialog_file_picker, null, false);
		final FilePickerDialog filePicker = new FilePickerDialog(context, view);
		filePicker.setFilePickListener(filePickListener);
		filePicker.setShowHiddenFiles(showHiddenFiles);
		filePicker.setExtensionsToFilter(extensionFilter);
		filePicker.listFiles(startDirectory);
		final EasyDialog dialog = new EasyDialog.Builder(context)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Only the release of an uncancelled back press is handled, and it is
						// always consumed. Each press is therefore handled once, and the dialog
						// closes only when onBackPressed cannot go further up.
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_UP
								&& !event.isCanceled()) {
							if (!filePicker.onBackPressed()) {
								dialog.dismiss();
							}
							return true;
						}
						return false;
					}
				}).setView(view).show();
		filePicker.setCloseListener(new CloseListener() {
			@Override
			public void onClose() {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * The inflated view must contain android.R.id.list, R.id.progress, R.id.navigation_bar_hsv,
	 * R.id.navigation_bar and, for listings, R.id.icon_empty.
	 */
	public FilePickerDialog(Context context, ViewGroup view) {
		super(context, view);

		mInflater = LayoutInflater.from(context);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mFileList = new ArrayList<FileInfo>();
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mScrollPositionsMap = new HashMap<String, Integer[]>();

        mNavBarScroller = (HorizontalScrollView) mRootView.findViewById(R.id.navigation_bar_hsv);
        mNavigatorBar = (LinearLayout) mRootView.findViewById(R.id.navigation_bar);
	}

	public FilePickerDialog setCloseListener(
			CloseListener closeListener) {
		mCloseListener = closeListener;
		return this;
	}

	public FilePickerDialog setExtensionsToFilter(final String... extensions) {
		mExtensionFilter = extensions;
		return this;
	}

	public FilePickerDialog setFilePickListener(
			FilePickListener filePickListener) {
		mFilePickListener = filePickListener;
		return this;
	}

	public FilePickerDialog setShowHiddenFiles(boolean show) {
		mShowHiddenFiles = show;
		return this;
	}

	/**
	 * Rebuilds the breadcrumb bar from a path. For "/sdcard/Download", split yields "", "sdcard"
	 * and "Download", giving a home button, then crumbs tagged "/sdcard/" and "/sdcard/Download/".
	 * For "/", split returns an empty array, which is replaced so that a single home button still
	 * appears.
	 */
	private void setDirectoryButtons(final String directoryAbsPath) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mNavigatorBar.removeAllViews();

		String[] directoryElements = directoryAbsPath.split(File.separator);
		if (directoryElements.length == 0) directoryElements = new String[] {
			""
		};

		int length = directoryElements.length;
		String pathSoFar = "";
		for (int i = 0; i < length; i++) {
			final String folderName = directoryElements[i];
			View v = inflater.inflate(R.layout.file_navigation_item,
					mNavigatorBar, false);
			TextView folderNameTV = (TextView) v.findViewById(R.id.folder_name);
			ImageView homeIV = (ImageView) v.findViewById(R.id.fb_home);

			// Grows by one element and a separator per crumb, so the leading "" contributes "/"
			// and each tag is a full path ending in a separator.
			pathSoFar += folderName + File.separator;
			// Any empty element, including one produced by a doubled separator, becomes a home
			// button that opens the quick action menu.
			if (TextUtils.isEmpty(folderName)) {
				homeIV.setImageResource(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
				homeIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// If the quick action menu throws, the click falls back to listing the
						// filesystem root.
						try {
							showHomeQuickAction(view);
						} catch (Exception e) {
							Log.e(FilePickerDialog.class.getName(),
									"Failed showing quick action view", e);
							if (view.isSoundEffectsEnabled())
								view.playSoundEffect(SoundEffectConstants.CLICK);

							String sep = File.separator;
							if (sep == null) sep = File.separator;
							listFiles(sep);
						}
					}
				});
				folderNameTV.setVisibility(View.GONE);
			} else {
				folderNameTV.setText(folderName);
				homeIV.setVisibility(View.GONE);

				final String path = pathSoFar;
				v.setTag(path);
				v.setClickable(true);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						if (view.isSoundEffectsEnabled())
							view.playSoundEffect(SoundEffectConstants.CLICK);
						String fullPath = (String) view.getTag();

						if (fullPath == null) fullPath = File.separator;
						// Tapping the current directory's crumb does nothing. Tags end in a
						// separator, but java.io.File drops a trailing separator, so "/sdcard/"
						// compares equal to "/sdcard".
						if (new File(fullPath).getAbsolutePath().equals(
								mCurrentDirectory.getAbsolutePath())) return;

						listFiles(fullPath);
					}
				});
			}
			mNavigatorBar.addView(v);
		}
		// The 100 ms delay gives the new crumbs time to be laid out before scrolling to the right
		// end, which keeps the deepest folder visible.
		mNavBarScroller.postDelayed(new Runnable() {
			@Override
			public void run() {
				mNavBarScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		}, 100);
	}

	/**
	 * Builds a vertical menu whose item ids 1 to 5 are matched by the switch below. Root, internal
	 * storage and exit are always added. Downloads and the secondary storage item are added only
	 * when those directories exist. The item matching the current directory is tinted with
	 * R.color.holo.
	 */
	private void showHomeQuickAction(View anchorView) {
		QuickAction quickAction = new QuickAction3D(mContext, QuickAction3D.VERTICAL);

		Resources r = getResources();
		ActionItem home = new ActionItem(1,
				getString(R.string.home).toUpperCase(),
				r.getDrawable(R.drawable.ic_action_folder_closed));
		ActionItem downloadsDirectory = new ActionItem(2,
				getString(R.string.downloads).toUpperCase(),
				r.getDrawable(R.drawable.ic_action_download));
		ActionItem internalStorageDirectory = new ActionItem(3,
				getString(R.string.internal_storage).toUpperCase(),
				r.getDrawable(R.drawable.ic_action_folder_closed));
		ActionItem externalSdcardDirectory = new ActionItem(4,
				getString(R.string.external_sdcard).toUpperCase(),
				r.getDrawable(R.drawable.ic_action_folder_closed));
		ActionItem exit = new ActionItem(5,
				getString(R.string.db_exit).toUpperCase(),
				r.getDrawable(R.drawable.ic_action_cancel));

		// The checks run in order and stop at the first match, so at most one item's text is
		// highlighted.
		if (mCurrentDirectory.getAbsolutePath().equals(File.separator))
			home.setTextColor(getColor(R.color.holo));
		else if (mCurrentDirectory.getAbsolutePath().equals(
				Paths.getInternalStorageSubDirectory(
						Paths.DIRECTORY_DOWNLOADS).getAbsolutePath()))
			downloadsDirectory.setTextColor(getColor(R.color.holo));
		else if (mCurrentDirectory.getAbsolutePath().equals(
				Root.getSdcardPath()))
			internalStorageDirectory.setTextColor(getColor(R.color.holo));
		else if (Paths.getSecondaryStorageDirectory() != null
				&& mCurrentDirectory.getAbsolutePath().equals(
						Paths.getSecondaryStorageDirectory().getAbsolutePath()))
			externalSdcardDirectory.setTextColor(getColor(R.color.holo));

		quickAction.setImageSize(convertDpToPx(30f));
		quickAction.setTypeface(Font.getRobotoLight(getAssets()));
		exit.setTextColor(Color.RED);

		quickAction.addActionItem(home);
		File downloadsDir = Paths
				.getInternalStorageSubDirectory(Paths.DIRECTORY_DOWNLOADS);
		if (downloadsDir.exists()) quickAction.addActionItem(downloadsDirectory);
		quickAction.addActionItem(internalStorageDirectory);
		if (Paths.getSecondaryStorageDirectory() != null
				&& Paths.getSecondaryStorageDirectory().exists()) quickAction
				.addActionItem(externalSdcardDirectory);
		quickAction.addActionItem(exit);

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						switch (actionId) {
							case 1:
								listFiles(File.separator);
								break;
							case 2:
								listFiles(Paths.getInternalStorageSubDirectory(
										Paths.DIRECTORY_DOWNLOADS)
										.getAbsolutePath());
								break;
							case 3:
								listFiles(Root.getSdcardPath());
								break;
							case 4:
								// Item 4 is only added when getSecondaryStorageDirectory()
								// returned a non-null, existing directory.
								listFiles(Paths.getSecondaryStorageDirectory()
										.getAbsolutePath());
								break;
							case 5:
								if (mCloseListener != null) mCloseListener
										.onClose();
								break;
						}
					}
				});

		// Icon tinting is limited to FROYO and later. It repeats the text-highlight checks in the
		// same order, so the tinted icon matches the highlighted label.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			((ImageView) exit.getView().findViewById(R.id.iv_icon))
					.setColorFilter(Color.RED);
			if (mCurrentDirectory.getAbsolutePath().equals(File.separator))
				((ImageView) home.getView().findViewById(R.id.iv_icon))
						.setColorFilter(getColor(R.color.holo));
			else if (mCurrentDirectory.getAbsolutePath().equals(
					Paths.getInternalStorageSubDirectory(
							Paths.DIRECTORY_DOWNLOADS).getAbsolutePath()))
				((ImageView) downloadsDirectory.getView().findViewById(
						R.id.iv_icon)).setColorFilter(getColor(R.color.holo));
			else if (mCurrentDirectory.getAbsolutePath().equals(
					Root.getSdcardPath()))
				((ImageView) internalStorageDirectory.getView().findViewById(
						R.id.iv_icon)).setColorFilter(getColor(R.color.holo));
			else if (Paths.getSecondaryStorageDirectory() != null
					&& mCurrentDirectory.getAbsolutePath().equals(
							Paths.getSecondaryStorageDirectory()
									.getAbsolutePath()))
				((ImageView) externalSdcardDirectory.getView().findViewById(
						R.id.iv_icon)).setColorFilter(getColor(R.color.holo));
		}
		quickAction.show(anchorView);
	}

	public void listFiles(String path) {
		listFiles(path, false);
	}

	/**
	 * Hides the list behind the progress bar until the result is published. setSelection true
	 * restores the scroll position saved for this path; false scrolls to the top.
	 */
	public void listFiles(final String path, final boolean setSelection) {
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		final int request = ++mListRequest;

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				// The current directory changes on the main thread, when the new listing is
				// published. The first path ever listed becomes the base directory, and back
				// navigation stops there.
				final File directory = new File(path);
				// Returns null for an unreadable path or a non-directory, which yields an empty
				// list and shows the empty icon.
				File[] files = directory.listFiles();

				final List<FileInfo> fileList = new ArrayList<FileInfo>();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (!mShowHiddenFiles && file.isHidden()) continue;

						if (mExtensionFilter != null && file.isFile()) {
							boolean extensionAdded = false;
							final String fileExtension = FileUtil
									.getExtension(file.getName());
							// An empty filter array keeps every file, matching the null case
							// above.
							if (mExtensionFilter.length == 0)
								extensionAdded = true;
							else for (String extension : mExtensionFilter) {
								if (TextUtils.equals(extension, fileExtension)) {
									extensionAdded = true;
									break;
								}
							}
							if (!extensionAdded) continue;
						}
						fileList.add(new FileInfo(file));
					}
				}
				// Folders come first, then names in case-insensitive order.
				Collections.sort(fileList, new FileNameComparator(true));

				sHandler.post(new Runnable() {
					@Override
					public void run() {
						// mFileList is replaced only inside this posted runnable, never directly
						// from the worker thread, and only by the listing asked for last.
						if (request != mListRequest) return;
						mCurrentDirectory = directory;
						if (mBaseDirectory == null) mBaseDirectory = directory;
						mFileList.clear();
						mFileList.addAll(fileList);
						mAdapter.notifyDataSetChanged();

						// Uses the requested path string rather than directory, so the crumbs
						// follow exactly what the caller passed.
						setDirectoryButtons(path);
						if (mFileList.isEmpty()) findViewById(R.id.icon_empty)
								.setVisibility(View.VISIBLE);
						else findViewById(R.id.icon_empty).setVisibility(
								View.GONE);
						// Runs 50 ms later, after the adapter change has reached the list. With
						// setSelection true and no saved entry, the scroll is left unchanged.
						mListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (setSelection) {
									Integer[] position = mScrollPositionsMap.get(path);
									if (position != null)
										mListView.setSelectionFromTop(
												position[0], position[1]);
								} else mListView.setSelectionFromTop(0, 0);
								mProgressBar.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);
							}
						}, 50);
					}
				});
			}
		}.start();
	}

	public boolean onBackPressed() {
		// Returning false before the first listing, at the base directory or at the filesystem
		// root lets the dialog's key listener dismiss the dialog.
		if (mCurrentDirectory == null) return false;
		if (mCurrentDirectory.getAbsolutePath().equals(
				mBaseDirectory.getAbsolutePath())) return false;
		// Going back from "/sdcard/Download" lists "/sdcard". That string matches the key
		// onItemClick stored when Download was tapped, so the earlier scroll position returns.
		final String parent = mCurrentDirectory.getParent();
		if (parent == null) return false;
		listFiles(parent, true);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The row position indexes mFileList directly, since the adapter maps positions one to
		// one.
		FileInfo file = mFileList.get(pos);
		if (file.isDirectory) {
			// The top offset of the first visible child lets the list return to the same pixel
			// position, not just the same row. It falls back to 0 when no child is attached.
			int listViewPos = mListView.getFirstVisiblePosition();
			View firstItem = mListView.getChildAt(0);
			int topOffset = (firstItem == null) ? 0 : firstItem.getTop();
			mScrollPositionsMap.put(mCurrentDirectory.getAbsolutePath(),
					new Integer[] {
							listViewPos, topOffset
					});
			listFiles(file.path);
		} else {
			if (mFilePickListener != null) {
				mFilePickListener.onPicked(this, view, new File(file.path));
			}
		}
	}

	/**
	 * Snapshot of one file, taken on the worker thread while listing. fileList is kept only for
	 * the child count shown in the row, and is null for a plain file or an unreadable directory.
	 */
	final class FileInfo {
		public boolean isDirectory;
		public File[] fileList;
		public String path, filename;
		public long length, lastModified;

		public FileInfo(File file) {
			isDirectory = file.isDirectory();
			fileList = file.listFiles();
			path = file.getAbsolutePath();
			filename = file.getName();
			length = file.length();
			lastModified = file.lastModified();
		}
	}

	/**
	 * Orders directories before files when the flag is set, then by lowercased name. For example,
	 * a folder "z" and files "b" and "A" sort as z, A, b. An entry named ".." compares equal to
	 * everything.
	 */
	final class FileNameComparator implements Comparator<FileInfo> {
		private boolean mListFoldersFirst;

		FileNameComparator(boolean listFoldersFirst) {
			this.mListFoldersFirst = listFoldersFirst;
		}

		@Override
		public int compare(FileInfo f1, FileInfo f2) {
			if (f1.filename.equals("..") || f2.filename.equals("..")) return 0;
			if (mListFoldersFirst) {
				if (f2.isDirectory && !f1.isDirectory) return 1;
				else if (f1.isDirectory && !f2.isDirectory) return -1;
			}

			String name1 = f1.filename.toLowerCase();
			String name2 = f2.filename.toLowerCase();

			if (name1.equals("..") || name2.equals("..")) return 0;

			return name1.compareTo(name2);
		}
	}

	/**
	 * Reads mFileList directly, so counts and rows reflect only what the posted runnable last
	 * published. Item ids are the FileInfo objects' hash codes.
	 */
	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFileList.size();
		}
		@Override
		public Object getItem(int pos) {
			return mFileList.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return mFileList.get(pos).hashCode();
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_file_detailed, null);
				viewHolder = new ViewHolder();
				viewHolder.mFileIcon = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.mFileName = (TextView) convertView
						.findViewById(R.id.file_name);
				viewHolder.mFileInfo = (TextView) convertView
						.findViewById(R.id.file_info);
				viewHolder.mFileDate = (TextView) convertView
						.findViewById(R.id.file_date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FileInfo file = mFileList.get(pos);

			// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
			// name is used. For example, "song.mp3" gives "mp3".
			String ext = file.filename.substring(file.filename
					.lastIndexOf(".") + 1);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					ext);
			boolean image = type != null && type.startsWith("image/");
			// A recycled row may still have a pending Picasso load. Cancelling it stops a late
			// image from the previous file replacing this row's icon.
			Picasso.with(mContext).cancelRequest(viewHolder.mFileIcon);
			if (image) {
				Picasso.with(mContext)
						.load(new File(file.path))
						.placeholder(R.drawable.ic_file_regular)
						.resize(150, 150)
						.centerCrop()
						.into(viewHolder.mFileIcon);
			} else if (type != null && type.startsWith("video/")
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// Decoded synchronously while the row is bound. A null result clears the icon.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.path,
						MediaStore.Images.Thumbnails.MICRO_KIND);
				viewHolder.mFileIcon.setImageBitmap(bitmap);
			} else if (file.isDirectory) {
				// Folder icons come from a URL chosen by FileIcon; the default folder_normal.png
				// uses the bundled drawable instead of a Picasso load.
				String url = FileIcon.RemoteIcon.getUrl(new File(file.path));
				if (url.endsWith("folder_normal.png")) {
					viewHolder.mFileIcon
							.setImageResource(R.drawable.ic_folder_normal);
				} else {
					try {
						Picasso.with(mContext)
								.load(url)
								.placeholder(R.drawable.ic_folder_normal)
								.resize(150, 150)
								.centerCrop()
								.into(viewHolder.mFileIcon);
					} catch (Exception e) {
						viewHolder.mFileIcon
								.setImageResource(R.drawable.ic_folder_normal);
					}
				}
			} else if (file.filename.toLowerCase().endsWith(".zip")) {
				viewHolder.mFileIcon.setImageResource(R.drawable.ic_file_zip);
			} else if (file.filename.toLowerCase().endsWith(".apk")) {
				PackageManager packageManager = getContext()
						.getPackageManager();
				PackageInfo packageInfo = packageManager
						.getPackageArchiveInfo(file.path, 0);
				if (packageInfo != null) {
					final ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Pointing both source paths at the archive lets loadIcon read the icon from
					// an APK that is not installed.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						appInfo.sourceDir = file.path;
						appInfo.publicSourceDir = file.path;
					}
					try {
						viewHolder.mFileIcon.setImageDrawable(appInfo
								.loadIcon(packageManager));
					} catch (OutOfMemoryError e) {
						viewHolder.mFileIcon.setImageResource(R.drawable.ic_file_regular);
					}
				} else {
					viewHolder.mFileIcon.setImageResource(R.drawable.ic_file_regular);
				}
			} else {
				String url = FileIcon.RemoteIcon.getUrl(new File(file.path));
				try {
					Picasso.with(mContext)
							.load(url)
							.placeholder(R.drawable.ic_file_regular)
							.resize(150, 150)
							.centerCrop()
							.into(viewHolder.mFileIcon);
				} catch (Exception e) {
					viewHolder.mFileIcon.setImageResource(R.drawable.ic_file_regular);
				}
			}

			if (file.isDirectory) {
				// A directory whose listing was null shows "Empty Folder"; a readable empty one
				// shows "0 Files".
				if (file.fileList != null) {
					int numFiles = file.fileList.length;
					// For example, 1 gives "1 File" and 3 gives "3 Files".
					String s = numFiles + " File" + (numFiles == 1 ? "" : "s");
					viewHolder.mFileInfo.setText(s);
				} else {
					viewHolder.mFileInfo.setText("Empty Folder");
				}
			} else {
				String s = FileUtil.formatFileSize(file.length);
				viewHolder.mFileInfo.setText(s);
			}
			viewHolder.mFileName.setText(file.filename);
			viewHolder.mFileDate.setText(DATE_FORMAT.format(file.lastModified));

			return convertView;
		}

		/**
		 * Stored as the row view's tag on inflation, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			ImageView mFileIcon;
			TextView mFileName;
			TextView mFileInfo;
			TextView mFileDate;
		}
	}
}
