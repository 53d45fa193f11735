/*
 * Holds the folder or archive folder being shown and turns it into ListView rows. FileLister
 * produces a listing, setFiles keeps it whole in mAllFiles, and updateList filters and sorts it
 * into mFiles, which the adapter, clicks and selection all read. Device folders are entered with
 * listFiles, which records back history. Archives are entered with openArchive and walked with
 * openPath until back or show leaves them. Actions on files end in done(), which leaves
 * multi-select, relists and toasts the outcome.
 */
package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.RootBrowserPrefs;
import com.valdaza.file.manager.actions.CopyFile;
import com.valdaza.file.manager.actions.ShareFile;
import com.valdaza.file.manager.archives.Archive;
import com.valdaza.file.manager.archives.util.ArchiveUtil;
import com.valdaza.file.manager.bookmarks.BookmarkList;
import com.valdaza.file.manager.bookmarks.OnBookmarkClickListener;
import com.valdaza.file.manager.bookmarks.OnBookmarkLongClickListener;
import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.toolbar.FileListToolbar;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * The browser core: lists a folder (or a folder inside a zip, rar or tar archive) into the views of
 * the given group, keeps the history, the navigation bar and the toolbar, and hands clicks on files
 * to its listeners. The group holds the views of fb_filelist: the ListView listview and, where
 * shown, navigation_bar_hsv with navigation_bar, and hsv_top_toolbar and hsv_btm_toolbar (each
 * with one ViewGroup in it). Its settings start from RootBrowserPrefs and Constants, and
 * FileListPrefBuilder can change them.
 */
public class FileList implements FileListToolbar.OnToolbarItemClickListener {

	public enum FileView {
		SIMPLE_LISTVIEW, DETAILED_LISTVIEW
	}

	public interface OnTextEnteredListener {
		public void onTextEntered(String text);
	}

	public Context mContext;
	/**
	 * The device folder shown, or the folder holding mZipFile while an archive is browsed; null
	 * until the first listFiles.
	 */
	public String mPath;
	public String mHomeDirectory;
	/**
	 * These start from Constants and loadPreferences does not reread them.
	 */
	public String mDateFormat = Constants.DATE_FORMAT;
	public String mLastDir = Constants.LAST_DIRECTORY;
	public String mOnBackPressedBehavior;
	public FileSorter.SortTypes mSortType;
	public FileView mFileView;
	public FileListToolbar.ToolbarView mToolbarView = Constants.TOOLBAR_VIEW;
	public boolean mListFoldersFirst;
	public boolean mShowHiddenFiles;
	public boolean mShowImageThumbnails;
	public boolean mEnableFastScroll = Constants.ENABLE_FAST_SCROLL;
	public boolean mShowNavigationBar;
	public boolean mNavigationBarBrowsing = Constants.NAVIGATION_BAR_BROWSING;
	public boolean mShowStorageBar = Constants.SHOW_STORAGE_BAR;
	public boolean mExploreDirectories = Constants.EXPLORE_DIRECTORIES;
	public boolean mExploreFiles = Constants.EXPLORE_FILES;
	public boolean mExploreTarFiles = Constants.EXPLORE_TAR_FILES;
	public boolean mExploreZipFiles = Constants.EXPLORE_ZIP_FILES;
	public boolean mExploreRarFiles = Constants.EXPLORE_RAR_FILES;
	public boolean mExploreDatabaseFiles = Constants.EXPLORE_DATABASE_FILES;
	public boolean mAddParentFolder = Constants.ADD_PARENT_FOLDER;
	public ToolbarItem[] mMainToolbarItems = Constants.MAIN_TOOLBAR_ITEMS;
	public ToolbarItem[] mActionToolbarItems = Constants.ACTION_TOOLBAR_ITEMS;
	public FileLister mFileLister;
	public FileSorter mSorter;
	/** The archive being browsed while mIsViewingZipArchive; mPath is then the folder holding it. */
	public String mZipFile;
	public boolean mIsViewingZipArchive;

	/**
	 * Folder inside the archive being shown, "" at its top; navigation buttons pass folders ending
	 * in "/", such as "res/raw/".
	 */
	private String mArchivePath = "";
	/**
	 * Lower-cased text a name must contain to be shown; null shows everything, and setFiles clears
	 * it on each new listing.
	 */
	private String mFilter;
	private boolean mIsTabbedView;
	private boolean mIsUsingOutsideToolbar;
	private boolean mMultiSelect;
	/**
	 * uptimeMillis of the last back press at the top folder, for the press-twice-to-exit check.
	 */
	private long mLastBackPress;
	private ToolbarItem[] mToolbarItems;
	/**
	 * The toolbar items to put back when multi-select ends.
	 */
	private ToolbarItem[] mItemsBeforeMultiSelect;
	/**
	 * Everything listed for the current place, including a ".." row and hidden files; setFiles
	 * swaps in the lister's list, so it is not final.
	 */
	private List<FileInfo> mAllFiles = new ArrayList<FileInfo>();
	/**
	 * The rows shown, in order; ListView positions index this list.
	 */
	private final List<FileInfo> mFiles = new ArrayList<FileInfo>();
	/**
	 * Places for GO_BACK; listFiles pushes here and clears the forward stack, and GO_BACK and
	 * GO_FRWD move paths between the two. Only device folders are pushed.
	 */
	private final Stack<String> mBackHistory = new Stack<String>();
	private final Stack<String> mForwardHistory = new Stack<String>();
	private final FileAdapter mAdapter = new FileAdapter();
	private final ListView mListView;
	private final ViewGroup mRootView;
	private final ViewGroup mNavigationBar;

	private OnFileClickListener mOnFileClickListener;
	private OnFileLongClickListener mOnFileLongClickListener;
	private OnFileListExitListener mOnFileListExitListener;

	/**
	 * Settings are loaded before the views are wired because setNavigationBar and setFileView read
	 * them; nothing is listed until a caller calls listFiles.
	 */
	public FileList(Context context, ViewGroup rootView) {
		mContext = context;
		mRootView = rootView;
		mFileLister = new FileLister(context, mDateFormat);
		mFileLister.setAddParent(mAddParentFolder);
		loadPreferences();
		mNavigationBar = (ViewGroup) rootView.findViewById(R.id.navigation_bar);
		mListView = (ListView) rootView.findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onFileClicked(view, mFiles.get(position));
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				FileInfo file = mFiles.get(position);
				// The file menu opens only outside archives and never for the ".." row; the press
				// is consumed either way.
				if (mOnFileLongClickListener != null && !mIsViewingZipArchive && !isParentRow(file))
					mOnFileLongClickListener.onFileLongClick(view, file);
				return true;
			}
		});
		setNavigationBar(mShowNavigationBar);
		setFileView(mFileView);
	}

	/**
	 * Reads the settings of RootBrowserPrefs; unset ones take the defaults of Constants.
	 */
	private void loadPreferences() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
		mHomeDirectory = p.getString("home_directory", Constants.DEFAULT_HOME_DIRECTORY);
		mOnBackPressedBehavior = p.getString("back_pressed_behavior", Constants.BACK_PRESSED_BEHAVIOR);
		// "s_name_asc" names SortTypes.NAME_ASC, "detailed_listview" FileView.DETAILED_LISTVIEW
		mSortType = FileSorter.SortTypes.valueOf(p.getString("sort_type", Constants.DEFAULT_SORT_TYPE)
				.substring(2).toUpperCase(Locale.ENGLISH));
		mFileView = FileView.valueOf(p.getString("file_view", Constants.DEFAULT_FILE_LIST_VIEW)
				.toUpperCase(Locale.ENGLISH));
		mListFoldersFirst = p.getBoolean("list_folders_first", Constants.LIST_FOLDERS_FIRST);
		mShowHiddenFiles = p.getBoolean("show_hidden_files", Constants.SHOW_HIDDEN_FILES);
		mShowImageThumbnails = p.getBoolean("show_image_thumbnails", Constants.SHOW_IMAGE_THUMBNAILS);
		mShowNavigationBar = p.getBoolean("show_navigation_bar", Constants.SHOW_NAVIGATION_BAR);
		mSorter = new FileSorter(mSortType, mListFoldersFirst);
	}

	/**
	 * Opens a folder of the device. A path that is not a folder shows an error and keeps the
	 * current listing.
	 */
	public void listFiles(String path) {
		// When nothing is shown yet, a bad path still goes on to show after the toast, so the list
		// gets a first listing.
		if (!new LocalFile(path).isDirectory()) {
			toast(mContext.getString(R.string.tst_folder_not_found, path));
			if (mPath != null)
				return;
		}
		// History gains the current folder only when the place changes: a different path, or
		// leaving an archive for any folder. Relisting "/sdcard" while at "/sdcard" adds nothing.
		if (mPath != null && (mIsViewingZipArchive || !path.equals(mPath))) {
			mBackHistory.push(mPath);
			mForwardHistory.clear();
		}
		show(path);
	}

	/**
	 * Shows a device folder without touching history; back, forward, refresh and leaving an
	 * archive use it.
	 */
	private void show(String path) {
		mIsViewingZipArchive = false;
		mPath = path;
		setFiles(mFileLister.listFiles(path));
	}

	/**
	 * Lists a folder of the archive mZipFile ("" is its top, "dir/" a folder) while
	 * mIsViewingZipArchive; otherwise the same as listFiles.
	 */
	public void openPath(String path) {
		if (!mIsViewingZipArchive) {
			listFiles(path);
			return;
		}
		// Kept so refresh and back can relist or climb this archive folder.
		mArchivePath = path;
		// The kind comes from mZipFile's extension; anything not RAR or TAR, such as apk or jar,
		// is listed as a zip.
		switch (FileType.getFileType(FileUtils.getExtension(mZipFile))) {
			case RAR:
				setFiles(mFileLister.getRarFiles(mZipFile, path));
				break;
			case TAR:
				setFiles(mFileLister.getTarFiles(mZipFile, path));
				break;
			default:
				setFiles(mFileLister.getZipFiles(mZipFile, path));
		}
	}

	/**
	 * Browses an archive file (zip, apk, jar, rar or tar) as a folder.
	 */
	public void openArchive(String archive) {
		// Opening an archive records no history; back from its top returns to mPath through show.
		mZipFile = archive;
		mIsViewingZipArchive = true;
		openPath("");
	}

	public void refresh() {
		if (mIsViewingZipArchive)
			openPath(mArchivePath);
		else
			show(mPath);
	}

	/**
	 * Adds a file to the shown list (used by tools that create a file in the listed folder).
	 */
	public void addFileToList(String path) {
		// Added to mAllFiles so later filtering and sorting keep it; the current filter applies to
		// it too.
		mAllFiles.add(new FileInfo(mContext, new File(path)));
		updateList();
	}

	private void setFiles(List<FileInfo> files) {
		// Replaces the listing, drops the filter, rebuilds rows and breadcrumbs, and scrolls to
		// the top.
		mAllFiles = files;
		mFilter = null;
		updateList();
		updateNavigationBar();
		mListView.setSelection(0);
	}

	/**
	 * Shows mAllFiles less hidden files and filtered-out names, sorted, with ".." kept on top.
	 */
	private void updateList() {
		mFiles.clear();
		FileInfo parent = null;
		// The ".." row is set aside so it skips the hidden-file test (its name starts with a dot)
		// and the filter, then goes back in at position 0 after sorting.
		for (FileInfo file : mAllFiles) {
			String name = file.getFilename();
			if (isParentRow(file))
				parent = file;
			else if ((mShowHiddenFiles || !name.startsWith("."))
					&& (mFilter == null || name.toLowerCase(Locale.ENGLISH).contains(mFilter)))
				mFiles.add(file);
		}
		mSorter.sort(mFiles);
		if (parent != null)
			mFiles.add(0, parent);
		mAdapter.notifyDataSetChanged();
	}

	private static boolean isParentRow(FileInfo file) {
		return "..".equals(file.getFilename());
	}

	private void onFileClicked(View view, FileInfo file) {
		// Order matters: multi-select takes every tap; in an archive ".." goes up; folders open
		// only with mExploreDirectories; other archive entries are extracted to TEMP_STORAGE and
		// the copy goes to the listener; allowed archives open as folders; the rest go to the
		// listener.
		if (mMultiSelect) {
			// Toggles the row, but ".." can never become selected.
			file.setSelected(!file.isSelected() && !isParentRow(file));
			mAdapter.notifyDataSetChanged();
		} else if (mIsViewingZipArchive && isParentRow(file)) {
			onBackPressed();
		} else if (file.isDirectory() && mExploreDirectories) {
			openPath(file.getPath());
		} else if (mIsViewingZipArchive) {
			File out = ArchiveUtil.extract(mZipFile, file.getPath(), Constants.TEMP_STORAGE);
			if (out == null)
				toast(mContext.getString(R.string.tst_failed_extracting, file.getFilename()));
			else if (mOnFileClickListener != null)
				mOnFileClickListener.onFileClicked(view, new FileInfo(mContext, out));
		} else if (mExploreFiles && isExplorable(file)) {
			openArchive(file.getPath());
		} else if (mOnFileClickListener != null) {
			mOnFileClickListener.onFileClicked(view, file);
		}
	}

	/**
	 * Only zip, rar and tar types can be walked, each behind its own setting.
	 */
	private boolean isExplorable(FileInfo file) {
		switch (file.getFileType()) {
			case ZIP:
				return mExploreZipFiles;
			case RAR:
				return mExploreRarFiles;
			case TAR:
				return mExploreTarFiles;
			default:
				return false;
		}
	}

	/**
	 * Leaves multi-select, then goes up a folder (of the archive, then out of it). At the top,
	 * mOnBackPressedBehavior decides: exit at once, exit on a second press within 2 seconds, or
	 * never.
	 */
	public void onBackPressed() {
		if (mMultiSelect) {
			setMultiSelect(false);
		} else if (mIsViewingZipArchive) {
			// At the archive's top, back leaves it by reshowing the folder that holds it.
			if (mArchivePath.length() == 0)
				show(mPath);
			else
				openPath(archiveParent(mArchivePath));
		} else if (new File(mPath).getParent() != null) {
			listFiles(new File(mPath).getParent());
		} else if (Constants.EXIT_ON_FIRST_ATTEMPT.equals(mOnBackPressedBehavior)) {
			exit();
		} else if (Constants.EXIT_ON_SECOND_ATTEMPT.equals(mOnBackPressedBehavior)) {
			// Two presses under 2000 ms apart exit: presses at 10000 and 11500 exit, at 10000 and
			// 12500 toast again. The time is stored either way; any other behaviour value does
			// nothing.
			long now = SystemClock.uptimeMillis();
			if (now - mLastBackPress < 2000)
				exit();
			else
				toast(mContext.getString(R.string.tst_press_back_again_to_exit));
			mLastBackPress = now;
		}
	}

	/**
	 * "a/b/" gives "a/", "a/" gives "".
	 */
	private static String archiveParent(String path) {
		// Drops one trailing slash, then keeps everything up to and including the last slash left;
		// with none, lastIndexOf gives -1 and the result is empty.
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return p.substring(0, p.lastIndexOf('/') + 1);
	}

	private void exit() {
		if (mOnFileListExitListener != null)
			mOnFileListExitListener.onFileListExit();
	}

	/**
	 * Removes the files extracted from archives for opening.
	 */
	public void onDestroy() {
		// onFileClicked extracts archive entries into this folder before handing them on.
		FileUtils.deleteDirectory(new File(Constants.TEMP_STORAGE));
	}

	/**
	 * Picks up changes made in RootBrowserPrefs while the list was hidden.
	 */
	public void onRestart() {
		// sReloadPreferences rereads settings and reapplies the views before relisting;
		// sReloadFiles alone only relists.
		if (RootBrowserPrefs.sReloadPreferences) {
			loadPreferences();
			setNavigationBar(mShowNavigationBar);
			setFileView(mFileView);
		}
		if (RootBrowserPrefs.sReloadPreferences || RootBrowserPrefs.sReloadFiles)
			refresh();
	}

	public void setFileView(FileView fileView) {
		mFileView = fileView;
		mListView.setFastScrollEnabled(mEnableFastScroll);
		// getView reads mFileView for each row, so redrawing is enough to switch modes.
		mAdapter.notifyDataSetChanged();
	}

	public void setNavigationBar(boolean show) {
		mShowNavigationBar = show;
		// The bar may be missing from the layout; then only the flag changes.
		View bar = mRootView.findViewById(R.id.navigation_bar_hsv);
		if (bar != null)
			bar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void updateNavigationBar() {
		// Without a navigation bar in the layout, no breadcrumbs are built.
		if (mNavigationBar == null)
			return;
		mNavigationBar.removeAllViews();
		// Buttons: root, each folder of mPath, then in an archive its name and each archive
		// folder. /sdcard/a.zip at "res/raw/" gives /, sdcard, a.zip, res, raw, with targets /,
		// /sdcard, "", res/, res/raw/.
		addNavigationButton("/", "/", false);
		String target = "";
		for (String part : mPath.split("/")) {
			if (part.length() > 0)
				addNavigationButton(part, target += "/" + part, false);
		}
		if (mIsViewingZipArchive) {
			addNavigationButton(new File(mZipFile).getName(), target = "", true);
			for (String part : mArchivePath.split("/")) {
				if (part.length() > 0)
					addNavigationButton(part, target += part + "/", true);
			}
		}
		// Scrolling is posted to run after layout so the newest button at the right end is
		// visible.
		final View hsv = mRootView.findViewById(R.id.navigation_bar_hsv);
		hsv.post(new Runnable() {
			public void run() {
				((HorizontalScrollView) hsv).fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	private void addNavigationButton(String label, final String target, final boolean inArchive) {
		Button button = new Button(mContext);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Buttons are always built but do nothing unless navigation-bar browsing is on.
				if (!mNavigationBarBrowsing)
					return;
				if (inArchive)
					openPath(target);
				else
					listFiles(target);
			}
		});
		mNavigationBar.addView(button);
	}

	/**
	 * Shows the items on the top or bottom bar of the layout (or neither). With an outside
	 * toolbar, the hosting activity shows getToolbarItems() in its action bar instead.
	 */
	public void setToolbar(FileListToolbar.ToolbarView toolbarView, ToolbarItem[] items) {
		mToolbarView = toolbarView;
		mToolbarItems = items;
		// bars[i] pairs with ToolbarView.values()[i], so the first two constants pick the top and
		// bottom bar and any other value hides both; a shown bar's first child is refilled with
		// the items.
		int[] bars = { R.id.hsv_top_toolbar, R.id.hsv_btm_toolbar };
		for (int i = 0; i < bars.length; i++) {
			ViewGroup bar = (ViewGroup) mRootView.findViewById(bars[i]);
			if (bar == null)
				continue;
			boolean shown = toolbarView == FileListToolbar.ToolbarView.values()[i];
			bar.setVisibility(shown ? View.VISIBLE : View.GONE);
			if (shown)
				FileListToolbar.fill((ViewGroup) bar.getChildAt(0), items, this);
		}
		if (mIsUsingOutsideToolbar && mContext instanceof SherlockFragmentActivity)
			((SherlockFragmentActivity) mContext).supportInvalidateOptionsMenu();
	}

	public ToolbarItem[] getToolbarItems() {
		return mToolbarItems;
	}

	public void setIsTabbedView(boolean isTabbedView) {
		mIsTabbedView = isTabbedView;
	}

	public void setIsUsingOutsideToolbar(boolean isUsingOutsideToolbar) {
		mIsUsingOutsideToolbar = isUsingOutsideToolbar;
	}

	public void setOnFileClickListener(OnFileClickListener listener) {
		mOnFileClickListener = listener;
	}

	public void setOnFileLongClickListener(OnFileLongClickListener listener) {
		mOnFileLongClickListener = listener;
	}

	public void setOnFileListExitListener(OnFileListExitListener listener) {
		mOnFileListExitListener = listener;
	}

	private void setMultiSelect(boolean multiSelect) {
		// A repeat call is ignored so mItemsBeforeMultiSelect is not overwritten by the action
		// items.
		if (multiSelect == mMultiSelect)
			return;
		mMultiSelect = multiSelect;
		// Clears all selections both on entering and on leaving, rows hidden by the filter
		// included.
		for (FileInfo file : mAllFiles)
			file.setSelected(false);
		if (multiSelect)
			mItemsBeforeMultiSelect = mToolbarItems;
		setToolbar(mToolbarView, multiSelect ? mActionToolbarItems : mItemsBeforeMultiSelect);
		mAdapter.notifyDataSetChanged();
	}

	private File[] getSelectedFiles() {
		List<File> files = new ArrayList<File>();
		// Only shown rows count, so a file hidden by the filter is never acted on.
		for (FileInfo file : mFiles) {
			if (file.isSelected())
				files.add(file.getFile());
		}
		return files.toArray(new File[files.size()]);
	}

	@Override
	public void onToolbarItemClick(ToolbarItem item) {
		final File[] selected = getSelectedFiles();
		// Enum compareTo follows declaration order, so COPY_FILES and every item declared after it
		// need at least one selected file; earlier items run with none.
		if (selected.length == 0 && item.compareTo(ToolbarItem.COPY_FILES) >= 0) {
			toast(mContext.getString(R.string.tst_none_selected));
			return;
		}
		switch (item) {
			case GO_HOME:
				listFiles(mHomeDirectory);
				break;
			case UP_DIR:
				// Calls back only when there is a level to climb, so UP_DIR at "/" never reaches
				// the exit behaviour.
				if (mIsViewingZipArchive || new File(mPath).getParent() != null)
					onBackPressed();
				break;
			case MULTI_SEL:
				setMultiSelect(true);
				break;
			case JUMP_TO_DIR:
				prompt(R.string.tb_jump_to_dir, mPath, null, new OnTextEnteredListener() {
					public void onTextEntered(String text) {
						listFiles(text);
					}
				});
				break;
			case NEW_FILE:
				newFile();
				break;
			case FILE_VIEW:
				setFileView(mFileView == FileView.SIMPLE_LISTVIEW ? FileView.DETAILED_LISTVIEW
						: FileView.SIMPLE_LISTVIEW);
				break;
			case GO_BACK:
				if (!mBackHistory.isEmpty()) {
					// History uses show rather than listFiles, so stepping through it pushes no
					// more history and keeps the other stack.
					mForwardHistory.push(mPath);
					show(mBackHistory.pop());
				}
				break;
			case GO_FRWD:
				if (!mForwardHistory.isEmpty()) {
					mBackHistory.push(mPath);
					show(mForwardHistory.pop());
				}
				break;
			case SORT_TYPE:
				sortType();
				break;
			case SEARCH:
				prompt(R.string.tb_search, "", null, new OnTextEnteredListener() {
					public void onTextEntered(String text) {
						List<FileInfo> found = new ArrayList<FileInfo>();
						// find runs through busybox from mPath with the pattern *text*, single
						// quotes stripped from the text; the hits replace the listing while mPath
						// stays, so refresh returns to the folder.
						for (File file : RootCommands.find(RootUtils.getBusyboxUtil(mContext), true, mPath,
								"'*" + text.replace("'", "") + "*'"))
							found.add(new FileInfo(mContext, file));
						setFiles(found);
					}
				});
				break;
			case FILTER:
				prompt(R.string.tb_filter, "", null, new OnTextEnteredListener() {
					public void onTextEntered(String text) {
						// An empty entry clears the filter; the text is lower-cased to match
						// updateList's check.
						mFilter = text.length() == 0 ? null : text.toLowerCase(Locale.ENGLISH);
						updateList();
					}
				});
				break;
			case BOOKMARKS:
				bookmarks();
				break;
			case REFRESH:
				refresh();
				break;
			case PREFERENCES:
				mContext.startActivity(new Intent(mContext, RootBrowserPrefs.class));
				break;
			case EXIT:
				exit();
				break;
			case CANCEL_MULTI_SEL:
				setMultiSelect(false);
				break;
			case SELECT_ALL:
			case UNSELECT_ALL:
				for (FileInfo file : mFiles)
					file.setSelected(item == ToolbarItem.SELECT_ALL && !isParentRow(file));
				mAdapter.notifyDataSetChanged();
				break;
			case COPY_FILES:
			case MOVE_FILES:
				copyOrMove(selected, item == ToolbarItem.MOVE_FILES);
				break;
			case DELETE_FILES:
				confirmDelete(selected);
				break;
			case COMPRESS_FILES:
				prompt(R.string.tb_compress_files, "archive.zip", null, new OnTextEnteredListener() {
					public void onTextEntered(String text) {
						// Written into the current folder under the name as typed, with no
						// extension added; selected was captured before the prompt opened.
						Archive archive = new Archive(mContext, new File(mPath, text), selected, Archive.ArchiveType.Zip);
						archive.setOnArchiveCreatedListener(new Archive.OnArchiveCreatedListener() {
							public void OnArchiveCreated(boolean success, File file) {
								done(success);
							}
						});
						archive.create();
					}
				});
				break;
			case SHARE_FILES:
				new ShareFile(mContext, selected).share();
				setMultiSelect(false);
				break;
		}
	}

	/**
	 * Ends an action on files: leaves multi-select, relists and tells how it went.
	 */
	public void done(boolean success) {
		// Multi-select ends first so the relisted rows show no checkboxes.
		setMultiSelect(false);
		refresh();
		toast(mContext.getString(success ? R.string.tst_done : R.string.tst_failed));
	}

	/**
	 * Asks for a folder, then copies the files into it, or moves them there (a rename where it
	 * works, else mv as root).
	 */
	public void copyOrMove(final File[] files, final boolean move) {
		FileDialogs dialogs = new FileDialogs(mContext).setPath(mPath);
		dialogs.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {
			public void OnFolderSelected(File folder) {
				if (move) {
					boolean success = true;
					// success &= carries on after a failure and reports false if any file failed;
					// each file tries renameTo, then mv through RootCommands.
					for (File file : files) {
						File dest = new File(folder, file.getName());
						success &= file.renameTo(dest) || RootCommands.mv(file, dest);
					}
					done(success);
					return;
				}
				CopyFile copy = new CopyFile(mContext, files, folder);
				copy.setOnFinishedListener(new CopyFile.OnFinishedListener() {
					public void OnFinished(boolean success) {
						done(success);
					}
				});
				copy.copy();
			}
		});
		dialogs.getDialog(FileDialogs.D_PICK_FOLDER).show();
	}

	public void confirmDelete(final File... files) {
		new EasyDialog.Builder(mContext).setTitle(R.string.dt_warning)
				.setMessage(mContext.getString(R.string.dm_confirm_delete, files.length == 1 ? files[0].getName()
						: String.valueOf(files.length)))
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						boolean success = true;
						// Each file tries FileUtils.deleteDirectory, then rm through RootCommands;
						// a failure makes the result false but the rest are still tried.
						for (File file : files)
							success &= FileUtils.deleteDirectory(file) || RootCommands.rm(file);
						done(success);
					}
				}).show();
	}

	/**
	 * Asks for a name, then makes a folder (positive button) or an empty file (neutral button),
	 * as root where the app can't.
	 */
	private void newFile() {
		DialogInterface.OnClickListener create = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// One listener serves both buttons and tells them apart by which; the name is read
				// from the dialog's edit text.
				File file = new File(mPath, ((EasyDialog) dialog).getEditText().getText().toString());
				boolean success;
				if (which == DialogInterface.BUTTON_POSITIVE)
					success = file.mkdirs() || RootCommands.mkdir(file);
				else
					success = FileUtils.createNewFile(file, "")
							|| Root.executeAsRoot("touch '" + file.getPath().replace("'", "'\\''") + "'").success();
				done(success);
			}
		};
		new EasyDialog.Builder(mContext).setTitle(R.string.tb_new_file).setEditText("", null)
				.setPositiveButton(R.string.db_folder, create).setNeutralButton(R.string.db_file, create).show();
	}

	private void sortType() {
		// Dialog positions map to SortTypes by ordinal, so rb_sort_type_names must list names in
		// the enum's order.
		final FileSorter.SortTypes[] types = FileSorter.SortTypes.values();
		String[] names = mContext.getResources().getStringArray(R.array.rb_sort_type_names);
		new EasyDialog.Builder(mContext).setTitle(R.string.tb_sort_type)
				.setSingleChoiceItems(names, mSortType.ordinal(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mSortType = types[which];
						mSorter = new FileSorter(mSortType, mListFoldersFirst);
						updateList();
					}
				}).show();
	}

	private void bookmarks() {
		final FileDialogs dialogs = new FileDialogs(mContext);
		// A one-element holder lets the listeners, made before the dialog exists, dismiss it
		// later.
		final Object[] dialog = new Object[1];
		dialogs.setOnBookmarkClickListener(new OnBookmarkClickListener() {
			public void onBookmarkClick(View view, String path) {
				((DialogInterface) dialog[0]).dismiss();
				listFiles(path);
			}
		});
		dialogs.setOnBookmarkLongClickListener(new OnBookmarkLongClickListener() {
			public void onBookmarkLongClick(View view, String path) {
				((DialogInterface) dialog[0]).dismiss();
				// The dialog is already closed, so the removal shows the next time bookmarks are
				// opened.
				BookmarkList.removeBookmark(mContext, path);
				toast(mContext.getString(R.string.tst_bookmark_removed, path));
			}
		});
		dialog[0] = dialogs.getDialog(FileDialogs.D_BOOKMARKS);
		((android.app.Dialog) dialog[0]).show();
	}

	/**
	 * Asks for a line of text, starting from the given text (the hint shows while it is empty).
	 */
	public void prompt(int title, String text, String hint, final OnTextEnteredListener listener) {
		new EasyDialog.Builder(mContext).setTitle(title).setEditText(text, hint, null)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The listener gets the raw text, possibly empty; each caller decides what
						// empty means.
						listener.onTextEntered(((EasyDialog) dialog).getEditText().getText().toString());
					}
				}).show();
	}

	private void toast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	}

	private class FileAdapter extends BaseAdapter {

		public int getCount() {
			return mFiles.size();
		}

		public FileInfo getItem(int position) {
			return mFiles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so every part is set on each call, including hiding the info and
			// checkbox.
			if (view == null)
				view = LayoutInflater.from(mContext).inflate(R.layout.fb_list_item, parent, false);
			FileInfo file = mFiles.get(position);
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(getIcon(file));
			((TextView) view.findViewById(R.id.file_name)).setText(file.getDisplayName());
			TextView info = (TextView) view.findViewById(R.id.file_info);
			// Detailed mode adds the date, the size for files and the permissions when known; ".."
			// never gets details or a checkbox.
			boolean detailed = mFileView == FileView.DETAILED_LISTVIEW && !isParentRow(file);
			info.setVisibility(detailed ? View.VISIBLE : View.GONE);
			if (detailed)
				info.setText(file.getDate() + (file.isDirectory() ? "" : "   " + file.getSizeStr())
						+ (file.getPermissions() == null ? "" : "   " + file.getPermissions()));
			CheckBox check = (CheckBox) view.findViewById(R.id.checkbox);
			check.setVisibility(mMultiSelect && !isParentRow(file) ? View.VISIBLE : View.GONE);
			check.setChecked(file.isSelected());
			return view;
		}

		/**
		 * Image thumbnails, APK icons and app-folder icons, worked out once per file.
		 */
		private Drawable getIcon(FileInfo file) {
			// Worked out only while no thumbnail is set; the result, or the type icon when none
			// applies, is stored with setThumbnail so scrolling does not decode again.
			if (file.getThumbnail() == null && file.getFile() != null && Constants.SHOW_SPECIAL_FILE_ICONS) {
				Drawable icon = null;
				if (file.isDirectory())
					icon = ThumbnailUtil.getSpecialIcon(mContext, mContext.getPackageManager(), file);
				else if (file.getFileType() == FileType.FileTypes.IMAGE && mShowImageThumbnails)
					icon = ThumbnailUtil.decodeToDrawable(file.getPath());
				else if (file.getFileType() == FileType.FileTypes.APK)
					icon = ThumbnailUtil.getAppIcon(mContext.getPackageManager(), file.getPath());
				file.setThumbnail(icon == null ? file.getFileIcon() : icon);
			}
			// A file never worked out, one with no File or with special icons off, falls back to
			// its type icon.
			return file.getThumbnail() == null ? file.getFileIcon() : file.getThumbnail();
		}
	}
}
