package com.valdaza.apps.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.liberty.toolboxprp.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Lists a directory through the root-aware FileInfo listing, in the views of the
 * dialog_file_picker layout: a breadcrumb bar of the path's folders above the list. Tapping a
 * folder opens it, tapping a file reports it through FilePickListener.
 */
public class FileBrowser extends AndroidView implements AdapterView.OnItemClickListener {

	public interface FilePickListener {
		public void onPicked(FileBrowser fileBrowser, View view, FileInfo fileInfo);
	}

	public interface CloseListener {
		public void onClose();
	}

	public FilePickListener mFilePickListener;
	public CloseListener mCloseListener;

	private FileListAdapter mAdapter;
	private ListView mListView;
	private boolean mShowDirectoryButtons = true;
	private String mBaseDirectory, mCurrentDirectory;
	private int mListRequest;

	/**
	 * Shows a browser at startDirectory in a dialog. Back goes up one folder and closes the dialog
	 * at startDirectory; the listener's mCloseListener closes it too.
	 */
	public static AlertDialog pick(Context context, String startDirectory,
			FilePickListener filePickListener) {
		final FileBrowser browser = new FileBrowser(context, (ViewGroup) LayoutInflater
				.from(context).inflate(R.layout.dialog_file_picker, null, false));
		browser.setFilePickListener(filePickListener);
		browser.listFiles(startDirectory);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(browser.getRootView())
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) return false;
						if (!browser.onBackPressed()) dialog.dismiss();
						return true;
					}
				}).show();
		browser.setCloseListener(new CloseListener() {
			@Override
			public void onClose() {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	public FileBrowser(Context context, ViewGroup rootView) {
		super(context, rootView);
		mAdapter = new FileListAdapter(context);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	public void setCloseListener(CloseListener closeListener) {
		mCloseListener = closeListener;
	}

	public void setFilePickListener(FilePickListener filePickListener) {
		mFilePickListener = filePickListener;
	}

	public void setShowDirectoryButtons(boolean show) {
		mShowDirectoryButtons = show;
		findViewById(R.id.navigation_bar_hsv).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** Lists path on a worker thread, folders first, then shows it. */
	public void listFiles(final String path) {
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		final int request = ++mListRequest;
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final List<FileInfo> files = FileInfo.listFiles(path);
				Collections.sort(files, new FileInfo.FileNameComparator());
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						if (request == mListRequest) updateListView(files, path, false);
					}
				});
			}
		}.start();
	}

	/** Shows the given files as the content of path. The first path shown is the base folder. */
	public void updateListView(List<FileInfo> files, String path, boolean scrollToTop) {
		mCurrentDirectory = path;
		if (mBaseDirectory == null) mBaseDirectory = path;
		mAdapter.setFiles(files);
		if (scrollToTop) mListView.setSelection(0);
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.icon_empty).setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
		if (mShowDirectoryButtons) setDirectoryButtons(path);
	}

	private void setDirectoryButtons(String path) {
		ViewGroup bar = (ViewGroup) findViewById(R.id.navigation_bar);
		bar.removeAllViews();
		String pathSoFar = "";
		for (String folder : path.split(File.separator)) {
			if (TextUtils.isEmpty(folder)) continue;
			pathSoFar += File.separator + folder;
			View item = LayoutInflater.from(mContext).inflate(R.layout.file_navigation_item, bar, false);
			item.findViewById(R.id.fb_home).setVisibility(View.GONE);
			((TextView) item.findViewById(R.id.folder_name)).setText(folder);
			final String target = pathSoFar;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listFiles(target);
				}
			});
			bar.addView(item);
		}
	}

	/** Goes up one folder; false at the base folder or the filesystem root. */
	public boolean onBackPressed() {
		if (mCurrentDirectory == null || mCurrentDirectory.equals(mBaseDirectory)) return false;
		String parent = new File(mCurrentDirectory).getParent();
		if (parent == null) return false;
		listFiles(parent);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfo file = mAdapter.getItem(position);
		if (file.isDirectory) listFiles(file.path);
		else if (mFilePickListener != null) mFilePickListener.onPicked(this, view, file);
	}
}
