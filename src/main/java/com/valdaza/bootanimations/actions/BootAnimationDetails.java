package com.valdaza.bootanimations.actions;

import android.content.Context;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.bootanimations.types.BootAnimation;
import com.jrummyapps.bootanimations.R;

/**
 * Shows the fields of a boot animation that the list does not: creator, website, summary, size,
 * resolution, frame rate and the number of parts and images. Unknown fields are left out.
 */
public class BootAnimationDetails {

	private Context mContext;
	private int mThemeId;

	public BootAnimationDetails(Context context, int themeId) {
		mContext = context;
		mThemeId = themeId;
	}

	private static void add(StringBuilder sb, String label, Object value) {
		if (value == null || value.toString().length() == 0 || value.equals(0))
			return;
		sb.append(label).append(": ").append(value).append('\n');
	}

	public void show(BootAnimation ba) {
		StringBuilder sb = new StringBuilder();
		add(sb, "Creator", ba.getCreator());
		add(sb, "Website", ba.getWebsite());
		add(sb, "Description", ba.getSummary());
		add(sb, "Size", ba.getSizeStr());
		if (ba.getWidth() > 0 && ba.getHeight() > 0)
			add(sb, "Resolution", ba.getWidth() + "x" + ba.getHeight());
		add(sb, "Frame rate", ba.getFramerate());
		add(sb, "Parts", ba.getNumFolders());
		add(sb, "Images", ba.getNumImages());
		new EasyDialog.Builder(mContext, mThemeId)
				.setIcon(ba.getIcon())
				.setTitle(ba.getName())
				.setMessage(sb.toString().trim())
				.setPositiveButton(R.string.db_ok, EasyDialog.DIALOG_DISMISS_LISTENER)
				.show();
	}
}
