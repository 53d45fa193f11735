/*
 * Builds and shows dialogs that let the user pick a reboot option or confirm a reboot, then run
 * the chosen option through Rebooter. There are two families of static factories.
 * getRebootOptionsDialog lists options and shows a toast on failure. getPromptRebootDialog asks
 * whether to reboot, either as a yes/no question or, when an options array is given, as a list.
 * The many promptReboot and getPromptRebootDialog overloads only fill in defaults (THEME_HOLO, no
 * check box, null key, null listener) and end in one of the two full-argument builders, with
 * promptReboot also showing the result. Selections and cancellations go to an optional listener,
 * which each callback checks for null.
 */
package com.valdaza.rebooter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.jrummyapps.rebooter.R;

import java.util.ArrayList;
import java.util.List;

public class RebootHelper {

	private static final String TAG = "RebootHelper";
	public static final String KEY_REBOOT_OPTION = "reboot_option";
	/**
	 * This order is the row order of the default list; it includes Special_Reboot_Recovery rather
	 * than Reboot_Recovery.
	 */
	public static final Rebooter.RebootOption[] DEFAULT_REBOOT_OPTIONS = { Rebooter.RebootOption.Reboot,
		Rebooter.RebootOption.Hot_Reboot, Rebooter.RebootOption.Special_Reboot_Recovery,
		Rebooter.RebootOption.Reboot_Bootloader, Rebooter.RebootOption.Shutdown,
		Rebooter.RebootOption.Restart_Statusbar };

	private OnRebootOptionSelectedListener mOnRebootOptionSelectedListener;
	private Context mContext;
	/**
	 * Theme handed to EasyDialog.Builder for the dialogs this instance shows. The one-argument
	 * constructor uses THEME_DEFAULT, whereas the static prompt overloads default to THEME_HOLO.
	 */
	private int mDialogTheme;

	public RebootHelper(Context context) {
		this(context, EasyDialog.THEME_DEFAULT);
	}

	public RebootHelper(Context context, int dialogTheme) {
		mContext = context;
		mDialogTheme = dialogTheme;
	}

	public void setOnRebootOptionSelectedListener(OnRebootOptionSelectedListener listener) {
		mOnRebootOptionSelectedListener = listener;
	}

	public static final EasyDialog getRebootOptionsDialog(Context context, int dialogTheme,
			final OnRebootOptionSelectedListener listener) {
		return getRebootOptionsDialog(context, dialogTheme, listener, DEFAULT_REBOOT_OPTIONS);
	}

	/**
	 * Each row carries its RebootOption in data, so a click reads the option back from the clicked
	 * row rather than from the options array. A tap outside does not dismiss the dialog. Pressing
	 * back or the cancel button both report OnCancelled.
	 */
	public static final EasyDialog getRebootOptionsDialog(final Context context, int dialogTheme,
			final OnRebootOptionSelectedListener listener, final Rebooter.RebootOption[] options) {
		final List<EasyDialog.ListItem> items = getRebootOptions(context, options);
		EasyDialog dialog = new EasyDialog.Builder(context, dialogTheme)
		.setCanceledOnTouchOutside(false)
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.OnCancelled();
			}
		})
		.setIcon(R.drawable.ic_launcher_rebooter)
		.setTitle(R.string.title_rebooter)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Object data = ((EasyDialog) dialog).getListItem(which).data;
				boolean success = false;
				// Only a row whose data is a RebootOption triggers a reboot. For any other row,
				// success stays false, so the error toast appears and the listener is never
				// called.
				if (data != null && data instanceof Rebooter.RebootOption) {
					Rebooter.RebootOption option = (Rebooter.RebootOption) data;
					Log.i(TAG, "Performing reboot option: " + option);
					success = Rebooter.reboot(option);
					if (listener != null)
						listener.OnOptionSelected(option, success);
				}
				// The toast appears whenever Rebooter.reboot reports failure, in addition to the
				// listener's callback.
				if (!success)
					Toast.makeText(context, R.string.tst_error_with_command, Toast.LENGTH_LONG).show();
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.OnCancelled();
			}
		})
		.create();
		return dialog;
	}

	public static final EasyDialog getPromptRebootDialog(Context context) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, false, null, null);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int dialogTheme) {
		return getPromptRebootDialog(context, dialogTheme, false, null, null);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int dialogTheme,
			Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, dialogTheme, false, null, null, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context,
			final OnRebootOptionSelectedListener listener) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, false, null, listener);
	}

	public static final EasyDialog getPromptRebootDialog(Context context,
			final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, listener, options);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int dialogTheme,
			final OnRebootOptionSelectedListener listener) {
		return getPromptRebootDialog(context, dialogTheme, false, null, listener);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, int dialogTheme,
			final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, dialogTheme, false, null, listener, options);
	}

	public static final EasyDialog getPromptRebootDialog(final Context context, int dialogTheme,
			boolean showCheckBox, final String checkBoxKey) {
		return getPromptRebootDialog(context, dialogTheme, showCheckBox, checkBoxKey, null);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, boolean showCheckBox,
			String checkBoxKey) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, showCheckBox, checkBoxKey, null);
	}

	public static final EasyDialog getPromptRebootDialog(Context context, boolean showCheckBox,
			String checkBoxKey, Rebooter.RebootOption[] options) {
		return getPromptRebootDialog(context, EasyDialog.THEME_HOLO, showCheckBox, checkBoxKey, null, options);
	}

	/**
	 * Yes/no form of the prompt. The positive slot carries the "no" label and cancels, while the
	 * negative slot carries "yes" and always performs a plain Reboot. For example,
	 * promptReboot(context) reaches here through THEME_HOLO, false, null and a null listener, then
	 * shows the dialog.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, int dialogTheme,
			boolean showCheckBox, final String checkBoxKey, final OnRebootOptionSelectedListener listener) {
		EasyDialog.Builder builder = new EasyDialog.Builder(context, dialogTheme)
		.setCanceledOnTouchOutside(false)
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.OnCancelled();
			}
		})
		.setIcon(R.drawable.ic_launcher_rebooter)
		.setTitle(R.string.dt_reboot_required)
		.setMessage(R.string.dm_prompt_reboot)
		.setPositiveButton(R.string.db_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.OnCancelled();
			}
		})
		.setNegativeButton(R.string.db_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				boolean success = Rebooter.reboot(Rebooter.RebootOption.Reboot);
				if (listener != null)
					listener.OnOptionSelected(Rebooter.RebootOption.Reboot, success);
			}
		});
		// The check box is added only when requested. Each toggle writes its state to the default
		// shared preferences under checkBoxKey, using commit so the value is stored before the
		// callback returns.
		if (showCheckBox) {
			builder.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(checkBoxKey, isChecked);
					editor.commit();
				}
			});
		}
		return builder.create();
	}

	/**
	 * List form of the prompt: same title and message, but the rows come from options and a click
	 * reboots with that row's option. Unlike getRebootOptionsDialog, it shows no toast on failure
	 * and reports the outcome only to the listener.
	 */
	public static final EasyDialog getPromptRebootDialog(final Context context, int dialogTheme,
			boolean showCheckBox, final String checkBoxKey, final OnRebootOptionSelectedListener listener,
			Rebooter.RebootOption[] options) {
		final List<EasyDialog.ListItem> items = getRebootOptions(context, options);
		EasyDialog.Builder builder = new EasyDialog.Builder(context, dialogTheme)
		.setCanceledOnTouchOutside(false)
		.setCancelable(true)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.OnCancelled();
			}
		})
		.setIcon(R.drawable.ic_launcher_rebooter)
		.setTitle(R.string.dt_reboot_required)
		.setMessage(R.string.dm_prompt_reboot)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Row data is cast directly; every row built by getRebootOptions holds a
				// RebootOption in data.
				Rebooter.RebootOption option = (Rebooter.RebootOption) ((EasyDialog) dialog).getListItem(which).data;
				boolean success = Rebooter.reboot(option);
				if (listener != null)
					listener.OnOptionSelected(option, success);
			}
		})
		.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (listener != null)
					listener.OnCancelled();
			}
		});
		if (showCheckBox) {
			builder.setCheckBox(R.string.cb_never_show_again, false, new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(checkBoxKey, isChecked);
					editor.commit();
				}
			});
		}
		return builder.create();
	}

	/**
	 * Passes the listener held at the time of the call; calling setOnRebootOptionSelectedListener
	 * later does not change a dialog already shown.
	 */
	public void showOptions() {
		getRebootOptionsDialog(mContext, mDialogTheme, mOnRebootOptionSelectedListener).show();
	}

	public void showOptions(Rebooter.RebootOption[] options) {
		getRebootOptionsDialog(mContext, mDialogTheme, mOnRebootOptionSelectedListener, options).show();
	}

	/**
	 * Asks for confirmation, then reboots with Special_Reboot_Recovery; failure shows a toast, and
	 * no listener is notified. Unlike the other dialogs here, a touch outside dismisses it.
	 */
	public void rebootRecovery() {
		new EasyDialog.Builder(mContext, mDialogTheme)
		.setCanceledOnTouchOutside(true)
		.setCancelable(true)
		.setIcon(R.drawable.ic_launcher_rebooter)
		.setTitle(R.string.db_reboot_recovery)
		.setMessage(R.string.dm_confirm_reboot_recovery)
		.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (!Rebooter.reboot(Rebooter.RebootOption.Special_Reboot_Recovery)) {
					Toast.makeText(mContext, R.string.tst_reboot_failed, Toast.LENGTH_LONG).show();
				}
			}
		}).show();
	}

	/**
	 * Maps an option to its button label. Reboot_Recovery and Special_Reboot_Recovery share one
	 * label, and any option not listed falls back to the reboot label.
	 */
	public static int getRebootOptionStringResourceId(Rebooter.RebootOption option) {
		switch (option) {
			case Reboot:
				return R.string.db_reboot;
			case Hot_Reboot:
				return R.string.db_fast_reboot;
			case Reboot_Recovery:
			case Special_Reboot_Recovery:
				return R.string.db_reboot_recovery;
			case Reboot_Bootloader:
				return R.string.db_reboot_bootloader;
			case Shutdown:
				return R.string.db_power_off;
			case Restart_Statusbar:
				return R.string.db_restart_systemui;
			default:
				return R.string.db_reboot;
		}
	}

	public static final List<EasyDialog.ListItem> getDefaultRebootOptions(Context context) {
		return getRebootOptions(context, DEFAULT_REBOOT_OPTIONS);
	}

	/**
	 * Builds one row per option in array order, labelled through getRebootOptionStringResourceId
	 * with the option itself as data. Duplicate options give duplicate rows, and an empty array
	 * gives an empty list.
	 */
	public static final List<EasyDialog.ListItem> getRebootOptions(Context context, Rebooter.RebootOption[] options) {
		List<EasyDialog.ListItem> items = new ArrayList<EasyDialog.ListItem>();
		for (Rebooter.RebootOption option : options) {
			int name = getRebootOptionStringResourceId(option);
			EasyDialog.ListItem item = new EasyDialog.ListItem();
			item.label = context.getString(name);
			item.data = option;
			items.add(item);
		}
		return items;
	}

	/**
	 * OnOptionSelected receives the option together with Rebooter's success result. OnCancelled
	 * fires on back, on the cancel button, or on the "no" button of the yes/no prompt.
	 */
	public interface OnRebootOptionSelectedListener {
		public void OnOptionSelected(Rebooter.RebootOption option, boolean success);
		public void OnCancelled();
	}

	public static final void promptReboot(Context context) {
		promptReboot(context, EasyDialog.THEME_HOLO);
	}

	public static final void promptReboot(Context context, int dialogTheme) {
		promptReboot(context, dialogTheme, false, null);
	}

	/**
	 * Overloads that take an options array end in the list form of the prompt; those without one
	 * end in the yes/no form.
	 */
	public static final void promptReboot(Context context, int dialogTheme,
			Rebooter.RebootOption[] options) {
		promptReboot(context, dialogTheme, false, null, null, options);
	}

	public static final void promptReboot(Context context, Rebooter.RebootOption[] options) {
		promptReboot(context, EasyDialog.THEME_HOLO, options);
	}

	public static final void promptReboot(Context context, final OnRebootOptionSelectedListener listener) {
		promptReboot(context, EasyDialog.THEME_HOLO, false, null, listener);
	}

	public static final void promptReboot(Context context, final OnRebootOptionSelectedListener listener,
			Rebooter.RebootOption[] options) {
		promptReboot(context, EasyDialog.THEME_HOLO, listener, options);
	}

	public static final void promptReboot(Context context, int dialogTheme,
			final OnRebootOptionSelectedListener listener) {
		promptReboot(context, dialogTheme, false, null, listener);
	}

	public static final void promptReboot(Context context, int dialogTheme,
			final OnRebootOptionSelectedListener listener, Rebooter.RebootOption[] options) {
		promptReboot(context, dialogTheme, false, null, listener, options);
	}

	public static final void promptReboot(Context context, int dialogTheme,
			boolean showCheckBox, final String checkBoxKey) {
		promptReboot(context, dialogTheme, showCheckBox, checkBoxKey, null);
	}

	/**
	 * Full-argument yes/no variant that builds the dialog and shows it straight away.
	 */
	public static final void promptReboot(Context context, int dialogTheme,
			boolean showCheckBox, String checkBoxKey, OnRebootOptionSelectedListener listener) {
		getPromptRebootDialog(context, dialogTheme, showCheckBox, checkBoxKey, listener).show();
	}

	public static final void promptReboot(Context context, int dialogTheme,
			boolean showCheckBox, String checkBoxKey, OnRebootOptionSelectedListener listener,
			Rebooter.RebootOption[] options) {
		getPromptRebootDialog(context, dialogTheme, showCheckBox, checkBoxKey, listener, options).show();
	}

	public static final void promptReboot(Context context, boolean showCheckBox, String checkBoxKey) {
		promptReboot(context, EasyDialog.THEME_HOLO, showCheckBox, checkBoxKey);
	}

	public static final void promptReboot(Context context, boolean showCheckBox, String checkBoxKey,
			Rebooter.RebootOption[] options) {
		promptReboot(context, EasyDialog.THEME_HOLO, showCheckBox, checkBoxKey, null, options);
	}
}
