/*
 * Shows one app's actions as a dialog fragment, titled with the app's name and icon. newInstance
 * stores the AppInfo as a Parcelable argument, so onCreateDialog can read it again when the
 * fragment is recreated. Building the list and running the chosen action are both left to
 * AppActionsSlider.getActions and runAction.
 */
package com.valdaza.apps.app.manager.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.valdaza.apps.app.manager.info.AppActionsSlider;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.dialogs.EasyDialog.ListItem;

import java.util.List;

/**
 * The actions for one app as a dialog: the same list as the app details screen's slider.
 */
public class AppActionsDialog extends DialogFragment {

	private static final String KEY_APP_INFO = "app_info";

	public static AppActionsDialog newInstance(AppInfo appInfo) {
		AppActionsDialog dialog = new AppActionsDialog();
		Bundle args = new Bundle();
		args.putParcelable(KEY_APP_INFO, appInfo);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AppInfo app = getArguments().getParcelable(KEY_APP_INFO);
		final List<ListItem> actions = AppActionsSlider.getActions(getActivity(), app);
		return new EasyDialog.Builder(getActivity())
				.setTitle(app.getAppName(getActivity().getPackageManager()))
				.setIcon(app.getAppIcon(getResources(), getActivity().getPackageManager()))
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The row's data is the string resource id of its label, and runAction
						// uses that id to pick the action; the dialog is dismissed before the
						// action starts.
						AppActionsSlider.runAction(getActivity(), app, (Integer) actions.get(which).data);
					}
				}).create();
	}

}
