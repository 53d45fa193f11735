/*
 * Shows a dialog for choosing where the boot animation is installed. It pre-selects the preset
 * that matches the saved location and pre-fills folder and file name from that location. The
 * spinner's entries and values are parallel string arrays. Picking a preset splits its value into
 * the two fields, and the folder button can replace the folder. Save writes the joined absolute
 * path to the "ba_install_location" preference.
 */
package com.valdaza.bootanimations.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.bootanimations.util.BootLocationUtil;
import com.valdaza.file.manager.filelist.FileDialogs;
import com.valdaza.file.manager.util.MainUtil;
import com.jrummyapps.bootanimations.R;

import java.io.File;

public class InstallLocationPicker {
	
	private Context mContext;
	private int mThemeId;
	private String mLocation;
	private boolean mFromUser;
	
	public InstallLocationPicker(Context context) {
		this(context, MainUtil.getDialogTheme());
	}
	
	public InstallLocationPicker(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}

	public void pick() {
		final View v = View.inflate(mContext, R.layout.ba_dialog_location, null);
		Spinner spinLocations = (Spinner) v.findViewById(R.id.spin_locations);
		Button folder = (Button) v.findViewById(R.id.pick_folder);
		final EditText etLocation = (EditText) v.findViewById(R.id.et_location);
		final EditText etFilename = (EditText) v.findViewById(R.id.et_filename);
		
		Resources res = mContext.getResources();
		String[] entries = res.getStringArray(R.array.ba_install_location_entries);
		final String[] values = res.getStringArray(R.array.ba_install_location_values);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLocation = BootLocationUtil.getBootAnimationLocation(prefs);
		// Fallback index used when the saved location matches no preset; setSelection(def) then
		// needs at least six entries.
		int def = 5;
		
		// Indexes values while looping over entries, so values must have at least as many items as
		// entries.
		for (int i = 0; i < entries.length; i++) {
			if (values[i].equals(mLocation)) {
				def = i;
				break;
			}
		}
		
		spinLocations.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, entries));
		spinLocations.setSelection(def);
		// The first onItemSelected call comes from the initial selection rather than the user. It
		// is swallowed so that the fields pre-filled from the saved location are not replaced.
		mFromUser = false;
		spinLocations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mFromUser) {
					// A value such as a/b.zip fills the folder field with "a/" and the file name
					// field with "b.zip".
					File bfile = new File(values[position]);
					etLocation.setText(bfile.getParent() + "/");
					etFilename.setText(bfile.getName());
				} else {
					mFromUser = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// A bare file name has no parent, which gives "/" in the folder field.
		String parent = new File(mLocation).getParent();
		if (parent == null)
			parent = "";
		etLocation.setText(parent + "/");
		etFilename.setText(new File(mLocation).getName());
		
		folder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				FileDialogs dialogs = new FileDialogs(mContext);
				dialogs.setOnFolderSelectedListener(new FileDialogs.OnFolderSelectedListener() {
					
					@Override
					public void OnFolderSelected(File folder) {
						etLocation.setText(folder.getAbsolutePath() + "/");
					}
				});
				dialogs.getDialog(FileDialogs.D_PICK_FOLDER).show();
			}
			
		});
		
		new EasyDialog.Builder(mContext)
			.setIcon(R.drawable.fb_folder)
			.setTitle(R.string.dt_install_location)
			.setView(v)
			.setNegativeButton(R.string.db_cancel, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.db_save, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Joins the folder and name fields and saves the absolute path. commit()
					// writes synchronously before the dialog closes.
					String Location = etLocation.getText().toString();
					String Filename = etFilename.getText().toString();
					File file = new File(Location, Filename);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("ba_install_location", file.getAbsolutePath());
					editor.commit();
					dialog.dismiss();
				}
			})
			.show();
	}
}
