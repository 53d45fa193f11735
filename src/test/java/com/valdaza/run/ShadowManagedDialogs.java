package com.valdaza.run;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Part of the host, not of the app: Robolectric's removeDialog only forgets the dialog, while
 * Android's also dismisses it. Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) dialog.dismiss();
		super.removeDialog(id);
	}
}
