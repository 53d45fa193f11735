/*
 * Fragment for one browser tab, each showing its own FileList. newInstance puts the start path and
 * tab position into fields, and onCreate replaces them from a saved bundle when one exists.
 * onCreateView builds the FileList, opens that path, wires click, long-click and exit handling,
 * and registers the list in RootBrowser.sFileLists under the position. onSaveInstanceState writes
 * path and position back, so a recreated fragment reopens where the user was.
 */
package com.valdaza.file.manager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.file.manager.actions.open_actions.APKhandler;
import com.valdaza.file.manager.actions.open_actions.LongClickDialog;
import com.valdaza.file.manager.actions.open_actions.OpenFileActions;
import com.valdaza.file.manager.actions.open_actions.ScriptHandler;
import com.valdaza.file.manager.filelist.FileInfo;
import com.valdaza.file.manager.filelist.FileList;
import com.valdaza.file.manager.filelist.OnFileClickListener;
import com.valdaza.file.manager.filelist.OnFileListExitListener;
import com.valdaza.file.manager.filelist.OnFileLongClickListener;
import com.valdaza.file.manager.util.FileType;
import com.jrummyapps.rootbrowser.R;

public class FileListFragment extends Fragment {
	
	private static final String TAG = "FileListFragment";
	
	private static final String KEY_PATH = "path";
	private static final String KEY_POSITION = "position";
	
	private String mPath;
	private int mPosition;
	
	private FileList mFileList;
	
	/**
	 * Values go into plain fields, not fragment arguments, so after the system recreates the
	 * fragment they return only through the bundle written in onSaveInstanceState.
	 */
	public static FileListFragment newInstance(String startPath, int position) {
		FileListFragment listFragment = new FileListFragment();
		listFragment.mPath = startPath;
		listFragment.mPosition = position;
		return listFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_PATH)) {
				mPath = savedInstanceState.getString(KEY_PATH);
			}
			if (savedInstanceState.containsKey(KEY_POSITION)) {
				mPosition = savedInstanceState.getInt(KEY_POSITION);
			}
		}
	}
	
	/**
	 * Inflates the file list layout and creates a new FileList with all the needed
	 * parameters to run the file browser. Also sets the exit, click and long-click
	 * listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView()");
		// Inflate content layout
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fb_filelist, null);
		// Store activity
		final Activity activity = getActivity();
		
		// Create instance of FileList
		mFileList = new FileList(getActivity(), rootView);
		mFileList.setIsUsingOutsideToolbar(true);
		mFileList.setIsTabbedView(true);
		mFileList.listFiles(mPath);
		mFileList.setToolbar(mFileList.mToolbarView, mFileList.mMainToolbarItems);
		mFileList.setOnFileListExitListener(new OnFileListExitListener() {
			@Override
			public void onFileListExit() {
				// The activity was captured when the view was created; the null check keeps exit
				// from failing if there was none.
				if (activity != null) {
					activity.finish();
				}
			}
		});
		mFileList.setOnFileClickListener(new OnFileClickListener() {
			@Override
			public void onFileClicked(View clickView, FileInfo fileInfo) {
				// Clicks are routed by file type: APKs and scripts get their own dialogs, with the
				// APK handler also receiving the FileList, and every other file goes to
				// OpenFileActions.openFile.
				if (fileInfo.getFileType() == FileType.FileTypes.APK) {
		    		APKhandler apkHandler = new APKhandler(mFileList, fileInfo);
		    		// create and show dialog
		    		apkHandler.showDialog();
		    	}
		    	else if (fileInfo.getFileType() == FileType.FileTypes.SCRIPT) {
		    		new ScriptHandler(getActivity(), fileInfo).showDialog();
		    	}
		    	else {
		    		new OpenFileActions(getActivity()).openFile(fileInfo);
		    	}
			}
		});
		mFileList.setOnFileLongClickListener(new OnFileLongClickListener() {
			@Override
			public void onFileLongClick(View longClickView, FileInfo fileInfo) {
				LongClickDialog longClickDialog = new LongClickDialog(mFileList, fileInfo);
				longClickDialog.create().show();
			}
		});
		// The key is the tab position, so a view recreated for the same tab puts its new FileList
		// under the same key.
		RootBrowser.sFileLists.put(mPosition, mFileList);
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once the view exists, the FileList's current path is saved instead of the start path, so
		// navigation within the tab survives recreation. Before that, the fields from newInstance
		// or onCreate are kept.
		if (mFileList != null) {
			outState.putString(KEY_PATH, mFileList.mPath);
			outState.putInt(KEY_POSITION, mPosition);
		}
		else {
			outState.putString(KEY_PATH, mPath);
			outState.putInt(KEY_POSITION, mPosition);
		}
	}
}
