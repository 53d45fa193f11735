/*
 * Shows the property dialog for a new entry and saves it through PropEditor.save with no old line.
 * That call appends name=value to the prop file, or runs setprop when propFile is null. On success
 * it builds a Property, copies the info, range and choices of any predefined property with the
 * same name, and hands it to the listener.
 */
package com.valdaza.build.prop.editor.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.build.prop.editor.types.Property;
import com.jrummyapps.buildpropeditor.R;

import java.io.File;
import java.util.List;

/**
 * Adds a property: appended to the prop file as root, or set with setprop when no file is loaded
 * (the getprop list). The known properties are offered as names to pick.
 */
public class AddProp {

	/**
	 * Called only after the save has succeeded.
	 */
	public interface OnPropAddedListener {
		public void OnAdded(Property prop);
	}

	private Context mContext;
	private OnPropAddedListener mOnPropAddedListener;

	public AddProp(Context context) {
		mContext = context;
	}

	public void setOnPropAddedListener(OnPropAddedListener listener) {
		mOnPropAddedListener = listener;
	}

	public void add(final List<Property> predefined, final File propFile) {
		View view = View.inflate(mContext, R.layout.bp_prop_editor, null);
		final EditText name = (EditText) view.findViewById(R.id.prop_name);
		final EditText value = (EditText) view.findViewById(R.id.prop_value);
		// Here the predefined names are offered as choices for the name field, not the value
		// field, so a tap fills in the name.
		String[] names = new String[predefined.size()];
		for (int i = 0; i < names.length; i++) names[i] = predefined.get(i).getName();
		PropEditor.setValues(view, name, names);
		new EasyDialog.Builder(mContext)
				.setTitle(R.string.m_add)
				.setView(view)
				.setNegativeButton(R.string.db_cancel, EasyDialog.DIALOG_DISMISS_LISTENER)
				.setPositiveButton(R.string.db_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Only the name is trimmed; the value keeps its spaces. An empty name
						// fails before anything is written.
						String n = name.getText().toString().trim(), v = value.getText().toString();
						// New lines always use "=" as the separator, while edits reuse the
						// property's own separator.
						if (n.length() == 0 || !PropEditor.save(mContext, propFile, null, n + "=" + v, n, v)) {
							Toast.makeText(mContext, R.string.bp_failed_saving, Toast.LENGTH_LONG).show();
							return;
						}
						Property prop = new Property(n, v);
						prop.setPropFile(propFile);
						// There is no break, so if the list held the same name twice, the later
						// entry's data wins.
						for (Property def : predefined) {
							if (def.getName().equals(n)) {
								prop.setInfo(def.getInfo());
								prop.setStartValue(def.getStartValue());
								prop.setEndValue(def.getEndValue());
								prop.setIncrement(def.getIncrement());
								prop.setValues(def.getValues());
							}
						}
						if (mOnPropAddedListener != null) mOnPropAddedListener.OnAdded(prop);
					}
				}).show();
	}
}
