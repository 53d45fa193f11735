/*
 * Runs recovery-mode jobs: making a backup, wiping a partition, installing zips and wiping battery
 * stats. The backup, wipe and install jobs are routed by a recovery key string: "twrp" and
 * "cwr_unofficial" build a script locally once the user confirms a dialog. "cwr" uses the bound
 * remote API service when it is connected and reports premium, and otherwise shows an error dialog
 * whose "try anyway" button reruns the same job as "cwr_unofficial". A shared instance from
 * getInstance binds that service when it is created, and destroyInstance unbinds it. Every dialog
 * is an EasyDialog built with the instance's theme id, and results come back through the two
 * listener interfaces.
 */
package com.valdaza.apps.rom.installer.installer;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Toast;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.rom.installer.activities.RomInstallerActivity;
import com.valdaza.apps.rom.installer.recovery.ExtendedCommand;
import com.valdaza.apps.rom.installer.recovery.OpenRecoveryScript;
import com.valdaza.apps.rom.installer.util.RomPrefs;
import com.valdaza.apps.rom.installer.util.RomUtils;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.shell.Shell;
import com.jrummyapps.rominstaller.R;
import com.koushikdutta.rommanager.api.IClockworkRecoveryScriptBuilder;
import com.koushikdutta.rommanager.api.IROMManagerAPIService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RomInstaller {

	private static final String TAG = "RomInstaller";
	/**
	 * Zero-padded 24-hour fields joined by hyphens, so default backup names sort by time and
	 * contain no spaces or colons.
	 */
	private static final String BACKUP_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss";
	public static final String ROM_MANAGER_PREMIUM_PNAME = "com.koushikdutta.rommanager.license";
	public static final String ROM_MANAGER_LITE_PNAME = "com.koushikdutta.rommanager";
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * reference to a half-built instance.
	 */
	public volatile static RomInstaller sRomInstaller;
	public RomPrefs mRomPrefs;
	/**
	 * Null until onServiceConnected runs, which happens asynchronously after binding. For that
	 * reason every "cwr" branch checks for null and falls back to the error dialog.
	 */
	public IROMManagerAPIService mRomManagerService;
	public Context mContext;
	/**
	 * Passed to every EasyDialog.Builder this class creates.
	 */
	private int mThemeId;
	
	/**
	 * Holds the label text of the item picked in showWipeOptions, not its index. It is reset to
	 * null each time that dialog opens.
	 */
	private String mWipeOption;

	/**
	 * Starts as a timestamp and is overwritten by the text watcher on every edit. The OK button
	 * reads it when it calls backupRom.
	 */
	private String mBackupName;

	private ServiceConnection mServerConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Wraps the binder in the generated interface, so calls on mRomManagerService become
			// remote calls that may throw RemoteException.
			mRomManagerService = IROMManagerAPIService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only logs, so mRomManagerService keeps its last reference after a disconnect.
			Log.d(TAG, "onServiceDisconnected");
		}
		
	};
	
	/**
	 * Used by confirmRebootRecovery and showRomManagerError: onCancelled follows the negative
	 * button and onConfirm follows the positive one.
	 */
	public interface OnConfirmListener {
		public void onCancelled();
		public void onConfirm();
	}
	
	/**
	 * onConfirm receives the three checkbox states of showRomPreInstallation in the order backup,
	 * wipe data and cache, wipe dalvik.
	 */
	public interface RomPreInstallationListener {
		public void onCancel();
		public void onConfirm(final boolean backup, final boolean wipe, final boolean wipeDalvik);
	}
	
	public RomInstaller(Context context) {
		this(context, EasyDialog.THEME_ICS);
	}
	
	/**
	 * Does not bind the service; only getInstance calls connectToRomManager. An instance built
	 * directly therefore never reaches the remote "cwr" path unless it binds itself.
	 */
	public RomInstaller(Context context, int themedId) {
		mRomPrefs = new RomPrefs(context);
		mContext = context;
		mThemeId = themedId;
	}
	
	/**
	 * Unbinds before clearing, so the next getInstance builds and binds a new instance with the
	 * caller's context.
	 */
	public static void destroyInstance() {
		if (sRomInstaller != null) {
			sRomInstaller.onDestroy();
			sRomInstaller = null;
		}
	}
	
	public static RomInstaller getInstance(Context context) {
		return getInstance(context, EasyDialog.THEME_ICS);
	}
	
	/**
	 * The first check skips locking once an instance exists, and the second check inside the lock
	 * stops two threads from both creating one. The context and theme only take effect on the
	 * first call; later calls get the existing instance whatever they pass.
	 */
	public static RomInstaller getInstance(Context context, int themeId) {
		if (sRomInstaller == null) {
			synchronized (RomInstaller.class) {
				if (sRomInstaller == null) {
					sRomInstaller = new RomInstaller(context, themeId);
					// bind to ROM Manager's API service
					sRomInstaller.connectToRomManager();
				}
			}
		}
		return sRomInstaller;
	}
	
	public void backupRom(final String recovery, final String name) {
		// Full path under the backup directory, used by the "cwr" and "cwr_unofficial" branches.
		// The "twrp" branch passes the bare name instead.
		final File backupFile = new File(mRomPrefs.getClockworkmodRecoveryBackupDir(), name);
		if (recovery == null) {
			// A null key asks the user to pick a recovery and then re-enters backupRom with the
			// picked key.
			mRomPrefs.pickRecovery(new RomPrefs.PickRecoveryListener() {

				@Override
				public void onPicked(String recovery) {
					backupRom(recovery, name);
				}
				
			}, -1);
		} else if (recovery.equals("twrp")) {
			// The backup script is only built and run if the user confirms; cancelling does
			// nothing.
			confirmRebootRecovery(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					OpenRecoveryScript.ScriptBuilder builder = new OpenRecoveryScript.ScriptBuilder(mContext);
					builder.backup(name);
					builder.run();
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr")) {
			try {
				// A null service, a non-premium service or any exception here falls through to the
				// error dialog below.
				if (mRomManagerService != null && mRomManagerService.isPremium()) {
					final IClockworkRecoveryScriptBuilder builder = mRomManagerService.createClockworkRecoveryScriptBuilder();
					builder.backupWithPath(backupFile.getPath());
					builder.runScript();
					// Returning skips the error dialog once the remote script has been handed off.
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The positive button retries the same backup with the "cwr_unofficial" key.
			showRomManagerError(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					backupRom("cwr_unofficial", name);
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr_unofficial")) {
			confirmRebootRecovery(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					final ExtendedCommand.ScriptBuilder builder = new ExtendedCommand.ScriptBuilder(mContext);

					builder.print_header();

					builder.backup_rom(backupFile.getPath());

					builder.run();
				}

				@Override
				public void onCancelled() {}
				
			});
		} else {
			// Reached for any other key, including an empty string.
			showRecoveryError();
		}
	}
	
	/**
	 * Turns off cancelling so the outcome reaches the listener through one of the two buttons. A
	 * null listener is allowed and just closes the dialog.
	 */
	public void confirmRebootRecovery(final OnConfirmListener listener) {
		new EasyDialog.Builder(mContext, mThemeId)
				.setCancelable(false)
				.setIcon(R.drawable.ic_action_io)
				.setTitle(R.string.dt_confirm_reboot)
				.setIconColor(mContext.getResources().getColor(R.color.holo))
				.setMessage(R.string.dm_confirm_reboot_recovery)
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onCancelled();
						}
					}
					
				})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onConfirm();
						}
					}
					
				}).show();
	}
	
	public void connectToRomManager() {
		final Intent intent = new Intent("com.koushikdutta.rommanager.api.BIND");
		
		try {
			// Any exception from binding is only logged, so mRomManagerService stays null and
			// "cwr" jobs fall back to the error dialog.
			mContext.bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.i(TAG, "Connecting to ROM Manager failed! Is it installed and 4.5.0.0+?");
		}
	}

	/**
	 * Follows the same routing as backupRom; here a null key opens the recovery picker with
	 * mThemeId.
	 */
	public void format(final String recovery, final String partition) {
		if (recovery == null) {
			mRomPrefs.pickRecovery(new RomPrefs.PickRecoveryListener() {
				
				@Override
				public void onPicked(String recovery) {
					format(recovery, partition);
				}
			}, mThemeId);
		} else if (recovery.equals("twrp")) {
			confirmRebootRecovery(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					OpenRecoveryScript.ScriptBuilder builder = new OpenRecoveryScript.ScriptBuilder(mContext);
					builder.wipe(partition);
					builder.run();
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr")) {
			try {
				if (mRomManagerService != null && mRomManagerService.isPremium()) {
					final IClockworkRecoveryScriptBuilder builder = mRomManagerService.createClockworkRecoveryScriptBuilder();
					// "dalvik" is not passed to the remote format call. Instead a wipe script file
					// is written locally and the remote builder is told to run that file as a
					// program.
					if (partition.equals("dalvik")) {
						ExtendedCommand.createWipeDalvikScript(mContext);
						builder.runProgram(ExtendedCommand.WIPE_DALVIK_SCRIPTFILE.getPath(), null);
					} else {
						builder.format(partition);
					}
					builder.runScript();
					return;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			showRomManagerError(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					format("cwr_unofficial", partition);
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr_unofficial")) {
			confirmRebootRecovery(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					final ExtendedCommand.ScriptBuilder builder = new ExtendedCommand.ScriptBuilder(mContext);

					builder.print_header();

					builder.format(partition);

					builder.run();
				}

				@Override
				public void onCancelled() {}
				
			});
		} else {
			showRecoveryError();
		}
	}
	
	/**
	 * Takes the options from the caller without any dialog. recovery is dereferenced at once, so
	 * unlike backupRom and format it needs a non-null key. Steps are queued in a fixed order:
	 * backup, wipe data and cache, wipe dalvik, then each zip in argument order, then run. For
	 * example, ("cwr_unofficial", true, true, false, "a.zip", "b.zip") queues backup_rom under the
	 * backup directory, then format_data, format_cache, install_zip for a and then for b, and
	 * finally run.
	 */
	public void installZips(final String recovery, final boolean backupRom, final boolean wipeDataAndCache, final boolean wipeDalvik, final String... zips) {
		if (recovery.equals("twrp")) {
			confirmRebootRecovery(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					OpenRecoveryScript.ScriptBuilder builder = new OpenRecoveryScript.ScriptBuilder(mContext);

					if (backupRom) {
						SimpleDateFormat format = new SimpleDateFormat(BACKUP_DATE_FORMAT);
						// The TWRP backup is named by the current timestamp alone, without a
						// directory.
						builder.backup(format.format(new Date()));
					}

					if (wipeDataAndCache) {
						builder.wipe_data();
						builder.wipe_cache();
					}

					if (wipeDalvik) {
						builder.wipe_dalvik();
					}

					for (String zip : zips)
						builder.install(RomUtils.getInstallPath(zip));

					builder.run();
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr")) {
			try {
				if (mRomManagerService != null) {
					// Premium runs a full remote script. Without premium the service only takes a
					// single zip through installZip, with no backup or wipe steps, and two or more
					// zips fall through to the error dialog.
					boolean isPremium = mRomManagerService.isPremium();
					if (isPremium) {
						try {
							final IClockworkRecoveryScriptBuilder builder = mRomManagerService.createClockworkRecoveryScriptBuilder();

							if (backupRom) {
								builder.backup();
							}
							if (wipeDataAndCache) {
								builder.format("/data");
								builder.format("/cache");
							}
							if (wipeDalvik) {
								ExtendedCommand.createWipeDalvikScript(mContext);
								builder.runProgram(ExtendedCommand.WIPE_DALVIK_SCRIPTFILE.getPath(), null);
							}
							for (String zip : zips)
								builder.installZip(RomUtils.getInstallPath(zip));

							builder.runScript();

						} catch (RemoteException e) {
							e.printStackTrace();
							// A remote failure while building the script shows a toast and then
							// returns, so the fallback dialog is not offered in this case.
							Toast.makeText(mContext, "Failed connecting with ROM Manager", Toast.LENGTH_LONG).show();
						}
						return;
					} else {
						if (zips.length == 1) {
							final String zip = RomUtils.getInstallPath(zips[0]);
							mRomManagerService.installZip(zip);
							return;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			showRomManagerError(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					// The retry keeps the same flags and zips.
					installZips("cwr_unofficial", backupRom, wipeDataAndCache, wipeDalvik, zips);
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr_unofficial")) {
			confirmRebootRecovery(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					final ExtendedCommand.ScriptBuilder builder = new ExtendedCommand.ScriptBuilder(mContext);

					if (backupRom) {
						SimpleDateFormat format = new SimpleDateFormat(BACKUP_DATE_FORMAT);
						String rom_name = format.format(new Date());
						// Unlike the TWRP branch, the timestamp name is joined onto the backup
						// directory to give a full path.
						builder.backup_rom(new File(mRomPrefs.getClockworkmodRecoveryBackupDir(), rom_name).getPath());
					}

					if (wipeDataAndCache) {
						builder.format_data();
						builder.format_cache();
					}

					if (wipeDalvik)
						builder.wipe_dalvik_cache();
					
					for (String zip : zips)
						builder.install_zip(RomUtils.getInstallPath(zip));

					builder.run();
				}

				@Override
				public void onCancelled() {}
				
			});
		} else {
			showRecoveryError();
		}
	}

	
	/**
	 * Install these zips, asking the user for the pre-installation options first.
	 */
	public void installZips(String recovery, final String... zips) {
		if (recovery.equals("twrp")) {
			showRomPreInstallation(new RomPreInstallationListener() {

				@Override
				public void onConfirm(final boolean backupRom, final boolean wipeDataAndCache, final boolean wipeDalvik) {
					confirmRebootRecovery(new OnConfirmListener() {

						@Override
						public void onConfirm() {
							OpenRecoveryScript.ScriptBuilder builder = new OpenRecoveryScript.ScriptBuilder(mContext);

							if (backupRom) {
								SimpleDateFormat format = new SimpleDateFormat(BACKUP_DATE_FORMAT);
								builder.backup(format.format(new Date()));
							}

							if (wipeDataAndCache) {
								builder.wipe_data();
								builder.wipe_cache();
							}

							if (wipeDalvik) {
								builder.wipe_dalvik();
							}

							for (String zip : zips)
								builder.install(RomUtils.getInstallPath(zip));

							builder.run();
						}

						@Override
						public void onCancelled() {}
						
					});
				}
				
				@Override
				public void onCancel() {}
			});
		} else if (recovery.equals("cwr")) {
			try {
				if (mRomManagerService != null) {
					// Only the premium check happens before the dialog. The remote builder is
					// created later, inside onConfirm, so a remote failure there only shows a
					// toast.
					if (mRomManagerService.isPremium()) {
						showRomPreInstallation(new RomPreInstallationListener() {

							@Override
							public void onConfirm(final boolean backupRom, final boolean wipeDataAndCache, final boolean wipeDalvik) {
								try {
									final IClockworkRecoveryScriptBuilder builder = mRomManagerService.createClockworkRecoveryScriptBuilder();

									if (backupRom) {
										builder.backup();
									}
									if (wipeDataAndCache) {
										builder.format("/data");
										builder.format("/cache");
									}
									if (wipeDalvik) {
										ExtendedCommand.createWipeDalvikScript(mContext);
										builder.runProgram(ExtendedCommand.WIPE_DALVIK_SCRIPTFILE.getPath(), null);
									}
									for (String zip : zips)
										builder.installZip(RomUtils.getInstallPath(zip));

									builder.runScript();

								} catch (RemoteException e) {
									e.printStackTrace();
									Toast.makeText(mContext, "Failed connecting with ROM Manager", Toast.LENGTH_LONG).show();
								}
							}
							
							@Override
							public void onCancel() {}
						});

						return;
					} else {
						if (zips.length == 1) {
							final String zip = RomUtils.getInstallPath(zips[0]);
							mRomManagerService.installZip(zip);
							return;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			showRomManagerError(new OnConfirmListener() {

				@Override
				public void onConfirm() {
					// The retry goes back through this overload, so the user is asked for the
					// options again.
					installZips("cwr_unofficial", zips);
				}

				@Override
				public void onCancelled() {}
				
			});
		} else if (recovery.equals("cwr_unofficial")) {
			showRomPreInstallation(new RomPreInstallationListener() {

				@Override
				public void onConfirm(final boolean backupRom, final boolean wipeDataAndCache, final boolean wipeDalvik) {
					confirmRebootRecovery(new OnConfirmListener() {

						@Override
						public void onConfirm() {
							final ExtendedCommand.ScriptBuilder builder = new ExtendedCommand.ScriptBuilder(mContext);

							if (backupRom) {
								SimpleDateFormat format = new SimpleDateFormat(BACKUP_DATE_FORMAT);
								String rom_name = format.format(new Date());
								builder.backup_rom(new File(mRomPrefs.getClockworkmodRecoveryBackupDir(), rom_name).getPath());
							}

							if (wipeDataAndCache) {
								builder.format_data();
								builder.format_cache();
							}

							if (wipeDalvik)
								builder.wipe_dalvik_cache();
							
							for (String zip : zips)
								builder.install_zip(RomUtils.getInstallPath(zip));

							builder.run();
						}

						@Override
						public void onCancelled() {}
						
					});
				}
				
				@Override
				public void onCancel() {}
			});
		} else {
			showRecoveryError();
		}
	}

	public void onDestroy() {
		try {
			// Exceptions are swallowed, for example the IllegalArgumentException Android throws
			// when this connection was never registered.
			mContext.unbindService(mServerConn);
		} catch (Exception e) {}	
	}
	
	/**
	 * Shown when the recovery key matches none of the known strings.
	 */
	public void showRecoveryError() {
		new EasyDialog.Builder(mContext, mThemeId)
				.setCancelable(false)
				.setIcon(R.drawable.ic_action_info_blue)
				.setTitle(R.string.dt_error)
				.setMessage(R.string.dm_recovery_error)
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				}).show();
	}
	
	/**
	 * Prompt user for the name of the backup to create.
	 */
	public void showRomBackupDialog() {
		SimpleDateFormat format = new SimpleDateFormat(BACKUP_DATE_FORMAT);
		// The default backup name is the current timestamp, and the user may edit it in the text
		// field.
		mBackupName = format.format(new Date());
		new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(true)
				.setCancelable(false)
				.setIcon(R.drawable.ic_action_backup_folder)
				.setIconColor(mContext.getResources().getColor(R.color.holo))
				.setTitle(R.string.btn_create_backup)
				.setMessage(R.string.dm_create_backup)
				.setEditText(mBackupName, mBackupName, new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Captures every edit. Clearing the field leaves an empty name, which is
						// passed on unchanged.
						mBackupName = s.toString();
					}
					
				})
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
						// Uses the recovery stored in preferences; if that is null, backupRom
						// first opens the recovery picker.
						backupRom(mRomPrefs.getCurrentRecovery(), mBackupName);
					}
					
				}).show();
	}

	/**
	 * Cannot be dismissed by touching outside or with back, so one of the two buttons decides
	 * whether the caller's fallback runs.
	 */
	public void showRomManagerError(final OnConfirmListener listener) {
		new EasyDialog.Builder(mContext, mThemeId)
			// don't allow user to cancel this
			.setCanceledOnTouchOutside(false)
			.setCancelable(false)
			.setIcon(R.drawable.ic_launcher_rom_installer)
			.setTitle(R.string.dt_error)
			.setMessage(R.string.dm_rom_manager_error)
			.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.onCancelled();
					}
				}
				
			})
			.setPositiveButton(R.string.db_try_anyway, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (listener != null) {
						listener.onConfirm();
					}
				}
				
			}).show();
	}
	
	public void showRomPreInstallation(final RomPreInstallationListener listener) {
		// Defaults are backup off, wipe data and cache off, wipe dalvik on. The indices match the
		// order of items and the parameters of onConfirm.
		final boolean[] checkedItems = {false, false, true};
		final String[] items = {
			mContext.getString(R.string.db_backup_existing_rom),
			mContext.getString(R.string.db_wipe_data_and_cache),
			mContext.getString(R.string.db_wipe_dalvik_cache)
		};
		// When the context is RomInstallerActivity and it is not displayed, the method returns
		// without a dialog and without calling either listener method.
		if (mContext instanceof RomInstallerActivity) {
			if (!((RomInstallerActivity)mContext).isDisplayed()) {
				return;
			}
		}
		
		new EasyDialog.Builder(mContext, mThemeId)
				.setCancelable(false)
				.setIcon(R.drawable.ic_action_add)
				.setIconColor(mContext.getResources().getColor(R.color.holo))
				.setTitle(R.string.dt_rom_preinstall)
				.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// which is the item index, so it maps straight onto checkedItems.
						checkedItems[which] = isChecked;
					}
					
				})
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onCancel();
						}
					}
					
				})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							// Passes the checkbox states as they stand when OK is pressed, for
							// example {false, false, true} if the user changed nothing.
							listener.onConfirm(checkedItems[0], checkedItems[1], checkedItems[2]);
						}
					}
					
				}).show();
	}

	/**
	 * Prompt the user with a single choice list of a few options for wiping.
	 */
	public void showWipeOptions() {
		// Cleared so that a choice from an earlier opening cannot carry over.
		mWipeOption = null;
		final String[] items = {
			mContext.getString(R.string.btn_wipe_data),
			mContext.getString(R.string.btn_wipe_cache),
			mContext.getString(R.string.btn_wipe_dalvik),
			mContext.getString(R.string.btn_wipe_battery_stats)
		};
    	new EasyDialog.Builder(mContext, mThemeId)
				.setCanceledOnTouchOutside(true)
				.setCancelable(true)
				.setIcon(R.drawable.ic_action_trash_blue)
				.setTitle(R.string.btn_wipe_options)
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mWipeOption = items[which];
					}
					
				})
				.setNegativeButton(R.string.db_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
					
				})
				.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// dismiss is only called after an option has been picked; with nothing
						// selected, OK does nothing.
						if (mWipeOption != null) {
							dialog.dismiss();
							// Matches by label text against items. For example, picking the third
							// item calls format with the current recovery and "dalvik", which in
							// the premium "cwr" path runs the generated wipe script.
							if (mWipeOption.equals(items[0])) {
								format(mRomPrefs.getCurrentRecovery(), "data");
							} else if (mWipeOption.equals(items[1])) {
								format(mRomPrefs.getCurrentRecovery(), "cache");
							} else if (mWipeOption.equals(items[2])) {
								format(mRomPrefs.getCurrentRecovery(), "dalvik");
							} else if (mWipeOption.equals(items[3])) {
								wipeBatteryStats();
							}
						}
					}
				}).show();
	}
    
	/**
	 * Wipes the battery stats.
	 */
	public void wipeBatteryStats() {
		// Created on the calling thread, so that thread needs a Looper; the results are posted
		// back to it to show the dialog or toast.
		final Handler handler = new Handler();
		final Thread wipeBatteryStatsThread = new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				// The root shell call runs on the worker thread so the calling thread is not
				// blocked while it runs.
				final Shell.CommandResult result = Shell.RootShell.execute("rm /data/system/batterystats.bin");
				handler.post(new Runnable() {

					@Override
					public void run() {
						// On success the user gets a choice to close or reboot. A false result
						// from Rebooter.reboot shows a failure toast.
						if (result.success()) {
							new EasyDialog.Builder(mContext, mThemeId)
									.setCancelable(true)
									.setIcon(R.drawable.ic_action_tick)
									.setTitle(R.string.dt_reboot_required)
									.setMessage(R.string.tst_wiped_battery_stats)
									.setNegativeButton(R.string.db_close, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
										
									}).setPositiveButton(R.string.db_reboot, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											if (!Rebooter.reboot(Rebooter.RebootOption.Reboot))
												Toast.makeText(mContext, R.string.tst_reboot_failed, Toast.LENGTH_LONG).show();
										}
										
									}).show();
						} else {
							Toast.makeText(mContext, R.string.tst_failed_to_wipe_battery_stats, Toast.LENGTH_LONG).show();
						}
					}
					
				});
			}
			
		};
		// Returns at once; the outcome only shows up later through the posted Runnable.
		wipeBatteryStatsThread.start();
	}
	
}
