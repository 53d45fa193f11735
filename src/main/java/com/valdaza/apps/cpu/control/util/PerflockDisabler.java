/*
 * Turns off the kernel's perflock on supported kernels by loading a matching kernel module as
 * root. askDisablePerflock shows a confirm dialog. Its checkbox stores the apply-at-boot
 * preference and updates the boot receiver. On yes it runs disablePerflock on a worker thread and
 * reports failure back through a Handler. disablePerflock maps the kernel version to a module name
 * and reads the perflock_notifier_call address through a root script. It downloads the module into
 * the files directory if it is missing, then runs insmod with that address as a parameter.
 */
package com.valdaza.apps.cpu.control.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.valdaza.apps.cpu.control.receivers.BootReceiver;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.download.NetworkUtil;
import com.jrummyapps.cpucontrol.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class PerflockDisabler {
	
	public static final String KEY_DISABLE_PERFLOCK_ON_BOOT = "disalbe_perflock_on_boot";
	
	/**
	 * Each module name pairs by index with the entry at the same position in
	 * PERFLOCK_KERNEL_VERSIONS, so both arrays must keep the same length and order.
	 */
	public static final String[] PERFLOCK_MODULE_VERSIONS = {
		"perflock_disable29.ko",
		"perflock_disable3215.ko",
		"perflock_disable3217.ko",
		"perflock_disable3221.ko",
		"perflock_disable359.ko",
		"perflock_disable3510.ko"
	};
	private static final String PERFLOCK_BASE_URL = "https://downloads.example/modules/perflock/";
	private static final String[] PERFLOCK_KERNEL_VERSIONS = {
		"2.6.29",
		"2.6.32.15",
		"2.6.32.17",
		"2.6.32.21",
		"2.6.35.9",
		"2.6.35.10"
	};
	
	/**
	 * Ask user whether or not to disable perflock.
	 * 
	 * @param context application context
	 */
	public static void askDisablePerflock(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean disable_perflock_on_boot = prefs.getBoolean(KEY_DISABLE_PERFLOCK_ON_BOOT, false);
		new EasyDialog.Builder(context)
		.setTitle(R.string.menu_disable_perflock)
		.setCheckBox(R.string.cb_apply_at_boot, disable_perflock_on_boot, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit(); 
				editor.putBoolean(KEY_DISABLE_PERFLOCK_ON_BOOT, isChecked);
				// Commits synchronously before asking BootReceiver whether any boot tweak is still
				// enabled, so that check sees the new value.
				editor.commit();
				boolean enableBootReceiver = BootReceiver.enableKernelTweaksBootReceiver(prefs);
				BootReceiver.setBootReceiverState(context, enableBootReceiver);
			}
		})
		.setMessage(R.string.dm_disable_perflock)
		.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Bound to the thread running this click handler, so the Runnable posted from the
				// worker runs there to dismiss the progress dialog and show the Toast.
				final Handler handler = new Handler();
				final EasyDialog pbarDialog = new EasyDialog.Builder(context)
					.setCanceledOnTouchOutside(false)
					.setCancelable(false)
					.setTitle(R.string.please_wait)
					.setIndeterminateProgress(R.string.prg_disabling_perflock)
					.show();
				// The download and root commands block, so they run off the dialog's thread.
				new Thread() {
					@Override
					public void run() {
						Looper.prepare();
						final boolean disabledPerflock = disablePerflock(context);
						handler.post(new Runnable() {
							@Override
							public void run() {
								pbarDialog.dismiss();
								if (!disabledPerflock) {
									Toast.makeText(context, R.string.tst_perflock_failed, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}.start();
			}
		}).show();
	}

	/**
	 * Disables perflock if the device's kernel version is supported.
	 * 
	 * @param context application context
	 * @return true if perflock module was inserted into kernel
	 */
	public static boolean disablePerflock(Context context) {
		// Returns false with nothing done when the kernel version matches no known entry.
		String module = getPerflockModuleName(CpuUtil.getFormattedKernelVersion());
		if (module == null) {
			return false;
		} else {
			String notifierCall = perflock_notifier_call(context);
			// A null or empty address means the symbol lookup failed or printed nothing, so insmod
			// would get no usable parameter.
			if (notifierCall == null || notifierCall.equals(""))
				return false;
			File moduleTarget = new File(context.getFilesDir(), module);
			// An already downloaded module is reused; only a missing file triggers a download, and
			// a failed download aborts.
			if (!moduleTarget.exists()) {
				moduleTarget.getParentFile().mkdirs();
				if(!NetworkUtil.downloadFromUrl(PERFLOCK_BASE_URL+module, moduleTarget.getPath())) {
					return false;
				}
			}
			Shell.BourneShell.execute("chmod 0755 " + moduleTarget);
			// The address text is passed as a module parameter with a 0x prefix; the result is the
			// root command's success flag.
			return Shell.RootShell.execute("insmod " + moduleTarget + " perflock_notifier_call_addr=0x" + notifierCall).success();
		}
	}

	/**
	 * @param kernelVersion the kernel version of device
	 * @return the perflock module name if found, else null
	 */
	public static String getPerflockModuleName(String kernelVersion) {
		for (int i = 0; i < PERFLOCK_KERNEL_VERSIONS.length; i++) {
			if (kernelVersion.contains(PERFLOCK_KERNEL_VERSIONS[i]))
				return PERFLOCK_MODULE_VERSIONS[i];
		}
		return null;
	}

	/**
	 * @param kernelVersion the kernel version of device
	 * @return true if disabling perflock is supported else false
	 */
	public static boolean isDisablePerflockSupported(String kernelVersion) {
		return getPerflockModuleName(kernelVersion) != null;
	}

	/**
	 * @param context application context
	 * @return perflock notifier memory address
	 */
	public static String perflock_notifier_call(Context context) {
		StringBuilder cmd = new StringBuilder();
		String busybox = RootUtils.getBusyboxUtil(context);
		// Builds a pipeline that finds the symbol's line in /proc/kallsyms and keeps only its
		// first eight characters.
		cmd.append(busybox + " grep perflock_notifier_call /proc/kallsyms | ");
		cmd.append(busybox + " cut -c1-8");
		File script = new File(context.getFilesDir(), "tmp.sh");
		script.getParentFile().mkdirs();
		if (script.exists())
			script.delete();
		try {
			FileWriter fstream = new FileWriter(script);
			BufferedWriter out = new BufferedWriter(fstream);
			try {
				out.write(cmd.toString());
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure writing the script returns null, which disablePerflock treats as
			// failure.
			return null;
		}
		Shell.CommandResult result = Root.executeAsRoot(new String[] { "sh " + script });
		// Returns the script's stdout only when the root command succeeded, otherwise null.
		if (result.success())
			return result.stdout;
		else
			return null;
	}

}
