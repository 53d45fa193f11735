/*
 * Opens the property dialog prefilled with a property's name and value, plus a Delete button for
 * properties that come from a file. Both buttons go through save(). save() rewrites the file
 * through a copy in the app cache and a root copy back, or runs setprop when there is no file;
 * AddProp also uses setValues and save. Edits are reported to the listener with the new name and
 * value. A delete instead reloads the shared BuildPropData when it holds the same file.
 */
package com.valdaza.build.prop.editor.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.build.prop.editor.BuildProperties;
import com.valdaza.build.prop.editor.data.BuildPropData;
import com.valdaza.build.prop.editor.types.Property;
import com.jrummyapps.buildpropeditor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits or deletes one property. A property of a prop file is changed by rewriting its line in
 * that file as root; a property listed by getprop (no file) is changed with setprop.
 */
public class PropEditor {

	/**
	 * Receives the original Property together with the saved name and value; updating the Property
	 * or the list is left to the listener.
	 */
	public interface OnPropChangedListener {
		public void OnChanged(Property prop, String name, String value);
	}

	private Context mContext;
	private OnPropChangedListener mOnPropChangedListener;

	public PropEditor(Context context) {
		mContext = context;
	}

	public void setOnPropChangedListener(OnPropChangedListener listener) {
		mOnPropChangedListener = listener;
	}

	public void edit(final Property prop) {
		View view = View.inflate(mContext, R.layout.bp_prop_editor, null);
		final EditText name = (EditText) view.findViewById(R.id.prop_name);
		final EditText value = (EditText) view.findViewById(R.id.prop_value);
		name.setText(prop.getName());
		value.setText(prop.getValue());
		// The value choices come from the property's own predefined values; having none hides the
		// list.
		setValues(view, value, prop.getValues());
		EasyDialog.Builder builder = new EasyDialog.Builder(mContext)
				.setTitle(prop.getName())
				.setView(view)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String n = name.getText().toString().trim(), v = value.getText().toString();
						// The old line is rebuilt from the stored name, separator and value, so it
						// must match the file line exactly. For example, "ro.a" "=" "1" matches
						// "ro.a=1" but not "ro.a = 1". On a mismatch save returns false.
						if (n.length() == 0 || !save(mContext, prop.getPropFile(), line(prop), n + prop.getSeperator() + v, n, v)) {
							Toast.makeText(mContext, R.string.bp_failed_saving, Toast.LENGTH_LONG).show();
						} else if (mOnPropChangedListener != null) {
							mOnPropChangedListener.OnChanged(prop, n, v);
						}
					}
				});
		// Only file-backed properties get Delete; the setprop path has no removal.
		if (prop.getPropFile() != null) {
			builder.setNeutralButton(R.string.db_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					BuildPropData data = BuildProperties.getBuildPropData();
					// A null newLine makes save drop the matching line.
					if (!save(mContext, prop.getPropFile(), line(prop), null, null, null)) {
						Toast.makeText(mContext, R.string.bp_failed_saving, Toast.LENGTH_LONG).show();
					} else if (data != null && prop.getPropFile().equals(data.getPropFile())) {
						data.loadPropFile(prop.getPropFile().getAbsolutePath());
					}
				}
			});
		}
		builder.show();
	}

	private static String line(Property prop) {
		return prop.getName() + prop.getSeperator() + prop.getValue();
	}

	/**
	 * Single-quotes a word for the shell, closing and reopening around each embedded quote: it's
	 * becomes 'it'\''s'.
	 */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** Lists the choices under the value field; a tap puts one in the field. */
	static void setValues(View view, final EditText field, final String[] values) {
		ListView list = (ListView) view.findViewById(R.id.listview);
		if (values == null || values.length == 0) {
			list.setVisibility(View.GONE);
			return;
		}
		list.setAdapter(new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, values));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				field.setText(values[position]);
			}
		});
	}

	/**
	 * Replaces the first line equal to oldLine with newLine (null deletes it), or appends newLine
	 * when oldLine is null. The file is rewritten as root, its mount made writable for the copy.
	 * Without a file, the property is set with setprop.
	 */
	static boolean save(Context context, File propFile, String oldLine, String newLine, String name, String value) {
		if (propFile == null) {
			// Success comes from the shell result. Quoting keeps a name or value with spaces or
			// quotes as one argument.
			return Root.executeAsRoot("setprop " + quote(name) + " " + quote(value)).success();
		}
		List<String> lines = new ArrayList<String>();
		// An append counts as found from the start, so it never fails for lack of a matching line.
		boolean found = oldLine == null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(propFile));
			for (String line; (line = reader.readLine()) != null;) {
				// Only the first match is replaced or dropped; later identical lines are kept.
				if (!found && line.equals(oldLine)) {
					found = true;
					if (newLine != null) lines.add(newLine);
				} else {
					lines.add(line);
				}
			}
			reader.close();
			if (oldLine == null) lines.add(newLine);
			// The new text goes to a same-named file in the app's cache, which the app can write,
			// and is then copied over the original as root.
			File tmp = new File(context.getCacheDir(), propFile.getName());
			FileWriter writer = new FileWriter(tmp);
			// Each line is written with "\n", so the result always ends in a newline.
			for (String line : lines) writer.write(line + "\n");
			writer.close();
			// When the old line was not found, the copy is skipped, the file stays unchanged and
			// false is returned. The temp file is deleted after either outcome.
			boolean copied = found && Root.copy(tmp, propFile);
			tmp.delete();
			return copied;
		} catch (IOException e) {
			return false;
		}
	}
}
