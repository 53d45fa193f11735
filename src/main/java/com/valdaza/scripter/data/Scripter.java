/*
 * Keeps the script list of ScripterActivity. The constructor loads every script from
 * ScripterDatabase into mScripts, gives ScriptAdapter its own copy, sorts that copy and registers
 * itself as the static instance. Saves and deletions write to the database and then update both
 * lists before the adapter is redrawn. runScript executes the commands on a worker thread, records
 * the run time, and returns to the UI thread to show the output and sort again.
 * getScriptsFromServer is static and needs no instance.
 */
package com.valdaza.scripter.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.download.NetworkUtil;
import com.valdaza.apps.views.syntaxhighlight.ScriptEditor;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.scripter.actions.ExportScript;
import com.valdaza.scripter.actions.RenameScript;
import com.valdaza.scripter.db.ScripterDatabase;
import com.valdaza.scripter.types.Script;
import com.jrummyapps.scripter.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The list of scripts of ScripterActivity: loads them from ScripterDatabase and runs, edits,
 * renames, exports and deletes them. The open instance is reachable through getScripter() so that
 * the actions can update its list.
 */
public class Scripter {

	public static final String SCRIPTS_URL = "http://downloads.example/romtoolbox/scripts/scripts.js";
	/**
	 * Preference key for the list order. The value "last_run" sorts by last run; any other value,
	 * including an unset key, sorts by name.
	 */
	public static final String KEY_SORT = "scripter_sort_type";

	/**
	 * The most recently constructed Scripter, cleared by its own onDestroy; null when none is
	 * alive.
	 */
	private static Scripter sScripter;

	private Activity mActivity;
	private TextView mEmptyText;
	private SharedPreferences mPrefs;

	/**
	 * Scripts in database order. The adapter sorts a separate copy, so adding or removing a script
	 * must update both lists.
	 */
	public List<Script> mScripts;
	public ScriptAdapter mAdapter;

	public Scripter(Activity activity, ViewGroup rootView) {
		mActivity = activity;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		mEmptyText = (TextView) rootView.findViewById(R.id.empty);
		ListView listView = (ListView) rootView.findViewById(R.id.list);
		ScripterDatabase database = new ScripterDatabase(activity).open(false);
		mScripts = database.getScripts();
		database.close();
		// A copy, so that sorting the adapter's list leaves mScripts in load order.
		mAdapter = new ScriptAdapter(new ArrayList<Script>(mScripts));
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the adapter because list positions follow the sorted copy, not
				// mScripts.
				showOptions(mAdapter.getItem(position));
			}
		});
		sortScripts();
		setEmptyList(mScripts.isEmpty());
		// Registered last, after the list is fully set up.
		sScripter = this;
	}

	public static Scripter getScripter() {
		return sScripter;
	}

	/**
	 * Reads the server's script list, {"scripts":[{"name":..,"url":..}]}. Empty when the server
	 * cannot be read.
	 */
	public static List<HashMap<String, Object>> getScriptsFromServer() {
		List<HashMap<String, Object>> scripts = new ArrayList<HashMap<String, Object>>();
		try {
			// Any network or JSON error, or a missing name or url in any entry, ends up in the
			// catch below. Entries parsed before the error are kept.
			JSONArray array = new JSONObject(NetworkUtil.readFromUrl(SCRIPTS_URL)).getJSONArray("scripts");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, Object> script = new HashMap<String, Object>();
				script.put("name", array.getJSONObject(i).getString("name"));
				script.put("url", array.getJSONObject(i).getString("url"));
				scripts.add(script);
			}
		} catch (Exception e) {
			// no list: nothing to import
		}
		return scripts;
	}

	public void onDestroy() {
		// Clears the reference only if it still points here, so a newer Scripter created before
		// this one is destroyed stays registered.
		if (sScripter == this)
			sScripter = null;
	}

	public void setEmptyList(boolean isEmpty) {
		mEmptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sorts by name, or by the last run (latest first) when the preference asks for it.
	 */
	public void sortScripts() {
		final boolean byLastRun = "last_run".equals(mPrefs.getString(KEY_SORT, "name"));
		Collections.sort(mAdapter.getListItems(), new Comparator<Script>() {
			@Override
			public int compare(Script a, Script b) {
				// Newer runs come first. For example, times 5000 and 3000 sort as 5000, 3000, and
				// never-run scripts (-1) come after any script that has run. Equal times fall back
				// to a case-insensitive name order.
				if (byLastRun && a.getLastRunTime() != b.getLastRunTime())
					return a.getLastRunTime() > b.getLastRunTime() ? -1 : 1;
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// Collections.sort only reorders the list, so the ListView is redrawn explicitly.
		mAdapter.notifyDataSetChanged();
	}

	private void showOptions(final Script script) {
		// The order of this array defines the switch indexes below: 0 to 4 map in order, and index
		// 5 reaches the default case, which deletes.
		final int[] options = { R.string.scripter_run, R.string.scripter_run_as_root, R.string.db_edit,
				R.string.tb_rename, R.string.scripter_export, R.string.db_delete };
		String[] items = new String[options.length];
		for (int i = 0; i < options.length; i++)
			items[i] = mActivity.getString(options[i]);
		new EasyDialog.Builder(mActivity, MainUtil.getDialogTheme()).setTitle(script.getName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							runScript(script, false);
							break;
						case 1:
							runScript(script, true);
							break;
						case 2:
							editScript(script);
							break;
						case 3:
							new RenameScript(mActivity, script).rename();
							break;
						case 4:
							new ExportScript(mActivity, script).show();
							break;
						default:
							deleteScript(script);
						}
					}
				}).show();
	}

	/**
	 * Runs the commands in sh, or in su, off the UI thread and shows what they printed.
	 */
	public void runScript(final Script script, final boolean asRoot) {
		final EasyDialog progress = new EasyDialog.Builder(mActivity, MainUtil.getDialogTheme())
				.setTitle(script.getName()).setIndeterminateProgress(R.string.scripter_running).show();
		// Runs the shell off the UI thread, because shell.run waits for the commands to finish.
		new Thread() {
			@Override
			public void run() {
				Shell shell = asRoot ? new Shell.RootShell() : new Shell.BourneShell();
				final Shell.CommandResult result = shell.run(script.getCommands());
				// The run time is taken after the commands finish and is set on the object before
				// the database row is updated.
				script.setLastRunTime(System.currentTimeMillis());
				ScripterDatabase database = new ScripterDatabase(mActivity).open(true);
				database.updateField(script.getRowId(), ScripterDatabase.KEY_LAST_RUN, script.getLastRunTime());
				database.close();
				// Dialogs and adapter changes must happen on the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();
						String output = joinOutput(result.stdout, result.stderr);
						new EasyDialog.Builder(mActivity, MainUtil.getDialogTheme()).setTitle(script.getName())
								.setMessage(output.length() == 0 ? mActivity.getString(R.string.scripter_no_output) : output)
								.setPositiveButton(R.string.db_close, EasyDialog.DIALOG_DISMISS_LISTENER).show();
						// Sorts again so that the last-run order, if chosen, reflects this run.
						sortScripts();
					}
				});
			}
		}.start();
	}

	private static String joinOutput(String stdout, String stderr) {
		// Puts stderr after stdout, separated by a newline only when both are present. For
		// example, "ok" and "err" give "ok\nerr", null and "err" give "err", and null and "" give
		// "".
		String out = stdout == null ? "" : stdout;
		if (stderr != null && stderr.length() > 0)
			out += (out.length() > 0 ? "\n" : "") + stderr;
		return out;
	}

	/**
	 * Opens the editor on a script, or on a new one when script is null; Save stores it.
	 */
	public void editScript(final Script script) {
		View layout = View.inflate(mActivity, R.layout.scripter_editor, null);
		final EditText name = (EditText) layout.findViewById(R.id.name);
		final ScriptEditor editor = new ScriptEditor(mActivity);
		editor.setHint(R.string.scripter_commands);
		editor.setMinLines(6);
		((LinearLayout) layout).addView(editor);
		if (script != null) {
			name.setText(script.getName());
			editor.setText(script.getCommands());
		}
		new EasyDialog.Builder(mActivity, MainUtil.getDialogTheme())
				.setTitle(script == null ? R.string.scripter_new : R.string.db_edit).setView(layout)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String n = name.getText().toString().trim();
						// A blank name returns before dismiss, so nothing is saved.
						if (n.length() == 0)
							return;
						dialog.dismiss();
						saveScript(script, n, editor.getText().toString());
					}
				}).show();
	}

	private void saveScript(Script script, String name, String commands) {
		ScripterDatabase database = new ScripterDatabase(mActivity).open(true);
		if (script == null) {
			script = new Script();
			// A new row starts with last run -1L, which getView shows as never run. Its row id is
			// then read back through getLastID.
			database.createScript(name, commands, -1L, 0);
			script.setRowId(database.getLastID());
			mScripts.add(script);
			// Added to both lists; sortScripts below places it and redraws the adapter.
			mAdapter.getListItems().add(script);
		} else {
			database.updateField(script.getRowId(), ScripterDatabase.KEY_NAME, name);
			database.updateField(script.getRowId(), ScripterDatabase.KEY_COMMANDS, commands);
		}
		database.close();
		// Applied to the object after the database write, for both a new and an existing script.
		script.setName(name);
		script.setCommands(commands);
		setEmptyList(false);
		sortScripts();
	}

	public void deleteScript(Script script) {
		ScripterDatabase database = new ScripterDatabase(mActivity).open(true);
		database.deleteScript(script.getRowId());
		database.close();
		// Removed from both lists, so mScripts and the adapter's copy stay in step.
		mScripts.remove(script);
		mAdapter.getListItems().remove(script);
		mAdapter.notifyDataSetChanged();
		setEmptyList(mAdapter.getListItems().isEmpty());
	}

	/**
	 * Item ids are database row ids, and getView formats the last run or shows never run.
	 */
	public class ScriptAdapter extends BaseAdapter {

		private List<Script> mItems;

		ScriptAdapter(List<Script> items) {
			mItems = items;
		}

		public List<Script> getListItems() {
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Script getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).getRowId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(mActivity, R.layout.scripter_list_item, null);
			Script script = mItems.get(position);
			((TextView) convertView.findViewById(R.id.name)).setText(script.getName());
			// -1L means never run; any other value is shown as a date and time in the device's
			// formats.
			long lastRun = script.getLastRunTime();
			((TextView) convertView.findViewById(R.id.summary)).setText(lastRun == -1L
					? mActivity.getString(R.string.scripter_never_run)
					: mActivity.getString(R.string.scripter_last_run,
							DateFormat.getDateFormat(mActivity).format(lastRun) + " "
									+ DateFormat.getTimeFormat(mActivity).format(lastRun)));
			return convertView;
		}
	}
}
