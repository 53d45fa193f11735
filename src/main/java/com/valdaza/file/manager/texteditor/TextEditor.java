package com.valdaza.file.manager.texteditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.file.manager.Constants;
import com.valdaza.file.manager.util.FileUtils;
import com.jrummyapps.rootbrowser.R;

import java.io.File;

/**
 * Edits the text file given as the intent's file:// data and saves it back, as root where the app
 * can't write it.
 */
public class TextEditor extends Activity {

	private static final int MAX_BYTES = 1024 * 1024;
	private static final int TIMEOUT = 15000;

	private File mFile;
	private EditText mEditText;

	/**
	 * The first maxBytes of the file (all of it if shorter), read as the app or, where it can't,
	 * with cat as root within the timeout. Null if the file can't be read.
	 */
	public static String openFile(File file, int maxBytes, int timeout) {
		String text = file.canRead() ? FileUtils.readFile(file) : null;
		if (text == null) {
			Shell.CommandResult result = Root.executeAsRoot(timeout, "cat '" + file.getPath().replace("'", "'\\''") + "'");
			text = result.success() ? result.stdout : null;
		}
		return text != null && text.length() > maxBytes ? text.substring(0, maxBytes) : text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFile = new File(getIntent().getData().getPath());
		setTitle(mFile.getName());
		String text = mFile.length() > MAX_BYTES ? null : openFile(mFile, MAX_BYTES, TIMEOUT);
		if (text == null) {
			Toast.makeText(this, getString(R.string.tst_cannot_open, mFile.getPath()), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mEditText = new EditText(this);
		mEditText.setGravity(Gravity.TOP);
		mEditText.setText(text);
		setContentView(mEditText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.db_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Toast.makeText(this, getString(save() ? R.string.tst_saved : R.string.tst_save_failed, mFile.getName()),
				Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * Writes the text to the file directly, or to a cache file copied over it as root.
	 */
	private boolean save() {
		String text = mEditText.getText().toString();
		if (Constants.SAVE_BACKUP_ON_FILE_EDIT)
			FileUtils.copy(mFile, new File(mFile.getPath() + ".bak"));
		if (mFile.canWrite() && FileUtils.createNewFile(mFile, text))
			return true;
		File tmp = new File(getCacheDir(), mFile.getName());
		return FileUtils.createNewFile(tmp, text) && Root.copy(tmp, mFile);
	}
}
