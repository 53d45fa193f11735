/*
 * Renames a script through a dialog whose text field starts with the current name. Each edit is
 * copied into mName, and OK writes a non-empty, changed name to the database row and to the Script
 * object. It then refreshes the Scripter list if that screen is active.
 */
package com.valdaza.scripter.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.file.manager.util.MainUtil;
import com.valdaza.scripter.data.Scripter;
import com.valdaza.scripter.db.ScripterDatabase;
import com.valdaza.scripter.types.Script;
import com.jrummyapps.scripter.R;

public class RenameScript {

	private Context mContext;
	private Script mScript;
	private int mThemeId;
	/**
	 * Starts as the current name, so pressing OK without editing changes nothing.
	 */
	private String mName;

	public RenameScript(Context context, Script script) {
		this(context, script, MainUtil.getDialogTheme());
	}

	public RenameScript(Context context, Script script, int themeId) {
		mContext = context;
		mScript = script;
		mThemeId = themeId;
		mName = script.getName();
	}

	public void rename() {
		new EasyDialog.Builder(mContext, mThemeId)
		.setCanceledOnTouchOutside(true)
		.setCancelable(true)
		.setIcon(R.drawable.tb_rename)
		.setTitle(R.string.tb_rename)
		.setEditText(mScript.getName(), new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				mName = s.toString();
			}
		}).setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty or unchanged name writes nothing, and dismiss is not called here.
				if (!mName.equals("") && !mName.equals(mScript.getName())) {
					dialog.dismiss();
					ScripterDatabase database = new ScripterDatabase(mContext);
					database.open(false);
					// The database row is updated by row id first, then the in-memory Script, then
					// the list is redrawn.
					database.updateField(mScript.getRowId(), "name", mName);
					mScript.setName(mName);
					Scripter scripter = Scripter.getScripter();
					if (scripter != null && scripter.mAdapter != null) {
						scripter.mAdapter.notifyDataSetChanged();
					}
					database.close();
				}
			}
		}).show();
	}
}
