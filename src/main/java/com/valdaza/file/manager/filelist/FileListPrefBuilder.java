package com.valdaza.file.manager.filelist;

import com.valdaza.file.manager.comparators.FileSorter;
import com.valdaza.file.manager.toolbar.FileListToolbar;

/**
 * Collects FileList settings and writes them back only when build() runs. Each instance starts
 * from a snapshot of the FileList's values taken in the constructor. Changes made to the FileList
 * after that snapshot are overwritten by build().
 */
public class FileListPrefBuilder {

	private FileList mFileList;

	private String mHomeDirectory;
	private String mDateFormat;
	private String mTimeFormat;
	private String mLastDir;
	private String mOnBackPressedBehavior;
	private FileSorter.SortTypes mSortType;
	private FileList.FileView mFileView;
	private FileListToolbar.ToolbarView mToolbarView;

	private boolean mListFoldersFirst;
	private boolean mShowHiddenFiles;
	private boolean mShowImageThumbnails;
	private boolean mEnableFastScroll;
	private boolean mShowNavigationBar;
	private boolean mNavigationBarBrowsing;
	private boolean mShowStorageBar;
	private boolean mExploreDirectories;
	private boolean mExploreFiles;
	private boolean mExploreTarFiles;
	private boolean mExploreZipFiles;
	private boolean mExploreRarFiles;
	private boolean mExploreDatabaseFiles;
	private boolean mAddParentFolder;

	private FileListToolbar.ToolbarItem[] mMainToolbarItems;
	private FileListToolbar.ToolbarItem[] mActionToolbarItems;

	/**
	 * Create a new {@link FileListPrefBuilder} to be used to set the FileList's preferences. After
	 * using the builder and setting the desired preferences, you will need to call the
	 * {@link FileListPrefBuilder#build() build()} method for the changes to take effect
	 * 
	 * @param fileList
	 *            the {@link FileList} to set the new preferences to
	 */
	public FileListPrefBuilder(FileList fileList) {
		this.mFileList = fileList;

		// fileList must not be null, since its fields are read right away.
		this.mHomeDirectory = mFileList.mHomeDirectory;
		// The date and time formats start from fixed defaults rather than the FileList's current
		// value. The FileList holds them only as one combined string, so they cannot be split back
		// out here.
		this.mDateFormat = "MMM dd, yyyy";
		this.mTimeFormat = "hh:mm:ss a";
		this.mLastDir = mFileList.mLastDir;
		this.mOnBackPressedBehavior = mFileList.mOnBackPressedBehavior;
		this.mSortType = mFileList.mSortType;
		this.mFileView = mFileList.mFileView;
		this.mToolbarView = mFileList.mToolbarView;

		this.mListFoldersFirst = mFileList.mListFoldersFirst;
		this.mShowHiddenFiles = mFileList.mShowHiddenFiles;
		this.mShowImageThumbnails = mFileList.mShowImageThumbnails;
		this.mEnableFastScroll = mFileList.mEnableFastScroll;
		this.mShowNavigationBar = mFileList.mShowNavigationBar;
		this.mNavigationBarBrowsing = mFileList.mNavigationBarBrowsing;
		this.mShowStorageBar = mFileList.mShowStorageBar;
		this.mExploreDirectories = mFileList.mExploreDirectories;
		this.mExploreFiles = mFileList.mExploreFiles;
		this.mExploreTarFiles = mFileList.mExploreTarFiles;
		this.mExploreZipFiles = mFileList.mExploreZipFiles;
		this.mExploreRarFiles = mFileList.mExploreRarFiles;
		this.mExploreDatabaseFiles = mFileList.mExploreDatabaseFiles;
		this.mAddParentFolder = mFileList.mAddParentFolder;
		this.mMainToolbarItems = mFileList.mMainToolbarItems;
		this.mActionToolbarItems = mFileList.mActionToolbarItems;
	}

	/**
	 * Build all of the preferences and apply them to the FileList
	 */
	public void build() {
		mFileList.mHomeDirectory = mHomeDirectory;
		// The stored pattern is the date and time joined by one space. With the defaults this
		// gives "MMM dd, yyyy hh:mm:ss a".
		mFileList.mDateFormat = mDateFormat + " " + mTimeFormat;
		mFileList.mLastDir = mLastDir;
		mFileList.mOnBackPressedBehavior = mOnBackPressedBehavior;
		mFileList.mSortType = mSortType;
		mFileList.mFileView = mFileView;
		mFileList.mToolbarView = mToolbarView;

		mFileList.mListFoldersFirst = mListFoldersFirst;
		mFileList.mShowHiddenFiles = mShowHiddenFiles;
		mFileList.mShowImageThumbnails = mShowImageThumbnails;
		mFileList.mEnableFastScroll = mEnableFastScroll;
		mFileList.mShowNavigationBar = mShowNavigationBar;
		mFileList.mNavigationBarBrowsing = mNavigationBarBrowsing;
		mFileList.mShowStorageBar = mShowStorageBar;
		mFileList.mExploreDirectories = mExploreDirectories;
		mFileList.mExploreFiles = mExploreFiles;
		mFileList.mExploreDatabaseFiles = mExploreDatabaseFiles;
		mFileList.mExploreRarFiles = mExploreRarFiles;
		mFileList.mExploreTarFiles = mExploreTarFiles;
		mFileList.mExploreZipFiles = mExploreZipFiles;
		mFileList.mAddParentFolder = mAddParentFolder;

		// The arrays are assigned by reference, so later changes to the caller's array also show
		// up in the FileList.
		mFileList.mMainToolbarItems = mMainToolbarItems;
		mFileList.mActionToolbarItems = mActionToolbarItems;

		// The lister and sorter are built here, after every field above has been copied. They read
		// the date format, sort type and folders-first flag from the FileList, so moving this
		// block earlier would build them with the old values.
		mFileList.mFileLister = new FileLister(mFileList.mContext, mFileList.mDateFormat);
		mFileList.mSorter = new FileSorter(mFileList.mSortType, mFileList.mListFoldersFirst);

		// This must follow the new FileLister. Setting the flag on the old lister would be lost
		// when line 102 replaces it.
		mFileList.mFileLister.setAddParent(mFileList.mAddParentFolder);
		
		// These calls come last so they act on the already-updated view and navigation settings.
		mFileList.setNavigationBar(mFileList.mShowNavigationBar);
		mFileList.setFileView(mFileList.mFileView);
	}

	/**
	 * Set the action toolbar items
	 */
	public void setActionToolbarItems(FileListToolbar.ToolbarItem[] actionToolbarItems) {
		this.mActionToolbarItems = actionToolbarItems;
	}

	/**
	 * Set whether or not the FileList should add a parent folder item to the list
	 */
	public void setAddParentFolder(boolean addParent) {
		this.mAddParentFolder = addParent;
	}

	/**
	 * Set the date format
	 */
	public void setDateFormat(String dateFormat) {
		this.mDateFormat = dateFormat;
	}

	/**
	 * Set whether or not to enable fast scroll
	 */
	public void setEnableFastScroll(boolean enableFastScroll) {
		this.mEnableFastScroll = enableFastScroll;
	}

	/**
	 * Set whether or not database files should be explorable
	 */
	public void setExploreDatabaseFiles(boolean exploreDatabaseFiles) {
		this.mExploreDatabaseFiles = exploreDatabaseFiles;
	}

	/**
	 * Set whether or not directories should be explorable
	 */
	public void setExploreDirectories(boolean exploreDirectories) {
		this.mExploreDirectories = exploreDirectories;
	}

	/**
	 * Set whether or not files should be explorable
	 */
	public void setExploreFiles(boolean exploreFiles) {
		this.mExploreFiles = exploreFiles;
	}

	/**
	 * Set whether or not rar files should be explorable
	 */
	public void setExploreRarFiles(boolean exploreRarFiles) {
		this.mExploreRarFiles = exploreRarFiles;
	}

	/**
	 * Set whether or not tar files should be explorable
	 */
	public void setExploreTarFiles(boolean exporeTarFiles) {
		this.mExploreTarFiles = exporeTarFiles;
	}

	/**
	 * Set whether or not zip files should be explorable
	 */
	public void setExploreZipFiles(boolean exploreZipFiles) {
		this.mExploreZipFiles = exploreZipFiles;
	}

	/**
	 * Set the FileView
	 */
	public void setFileView(FileList.FileView fileView) {
		this.mFileView = fileView;
	}

	/**
	 * Set the home directory
	 */
	public void setHomeDirectory(String homeDirectory) {
		this.mHomeDirectory = homeDirectory;
	}

	/**
	 * Set the last directory
	 */
	public void setLastDir(String lastDir) {
		this.mLastDir = lastDir;
	}

	/**
	 * Set whether or not folders should be listed before files
	 */
	public void setListFoldersFirst(boolean listFoldersFirst) {
		this.mListFoldersFirst = listFoldersFirst;
	}

	/**
	 * Set the main toolbar items
	 */
	public void setMainToolbarItems(FileListToolbar.ToolbarItem[] mainToolbarItems) {
		this.mMainToolbarItems = mainToolbarItems;
	}

	/**
	 * Set to true if the navigation bar should allow regular browsing. Defaults to false
	 */
	public void setNavigationBarBrowsing(boolean navigationBarBrowsing) {
		this.mNavigationBarBrowsing = navigationBarBrowsing;
	}

	/**
	 * Set the on back pressed action
	 */
	public void setOnBackPressedBehavior(String behavior) {
		this.mOnBackPressedBehavior = behavior;
	}

	/**
	 * Set whether or not hidden files should be shown
	 */
	public void setShowHiddenFiles(boolean showHiddenFiles) {
		this.mShowHiddenFiles = showHiddenFiles;
	}

	/**
	 * Set whether or not image thumbnails should appear
	 */
	public void setShowImageThumbnails(boolean showImageThumbnails) {
		this.mShowImageThumbnails = showImageThumbnails;
	}

	/**
	 * Set whether or not the navigation bar should be visible
	 */
	public void setShowNavigationBar(boolean showNavigationBar) {
		this.mShowNavigationBar = showNavigationBar;
	}

	/**
	 * Set whether or not the storage bar should be visible
	 */
	public void setShowStorageBar(boolean showStorageBar) {
		this.mShowStorageBar = showStorageBar;
	}

	/**
	 * Set the sort type
	 */
	public void setSortType(FileSorter.SortTypes sortType) {
		this.mSortType = sortType;
	}

	/**
	 * Set the time format
	 */
	public void setTimeFormat(String timeFormat) {
		this.mTimeFormat = timeFormat;
	}

	/**
	 * Set the toolbar view
	 */
	public void setToolbarView(FileListToolbar.ToolbarView toolbarView) {
		this.mToolbarView = toolbarView;
	}

}
