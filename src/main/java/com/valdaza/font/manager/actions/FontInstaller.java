/*
 * Installs a font by copying it with root over chosen files in the system font directory, and
 * manages which files those are. installFont may first offer a backup, maps the font's path to the
 * device's storage path, downloads the file if it is missing, and hands it to installExistingFont.
 * That method checks that the file is a font, shows a progress dialog and copies on a worker
 * thread. The worker thread reports to mHandler, whose messages update the dialog, close it and
 * then offer a reboot. The target file names are kept as one semicolon-joined preference, read by
 * getSystemFontsToOverwrite and written by setSystemFontsToOverwrite.
 */
package com.valdaza.font.manager.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Rebooter;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.util.file.Paths;
import com.valdaza.font.manager.activities.FontInstallerActivity;
import com.valdaza.font.manager.data.ServerData;
import com.valdaza.font.manager.types.Font;
import com.jrummyapps.fontinstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontInstaller {
	
    private static final String TAG = "FontInstaller";

    /**
     * These are the targets used when no list is stored: before Ice Cream Sandwich the two
     * DroidSans files are added to the three names used on later versions.
     */
    private static final String[] DEFAULT_SYSTEM_FONTS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 
    		new String[] { 	"Arial.ttf", 
							"Clockopia.ttf", 
							"Roboto-Regular.ttf" } :
			new String[] {  "Arial.ttf", 
							"Clockopia.ttf", 
							"Roboto-Regular.ttf", 
							"DroidSans.ttf",
							"DroidSans-Bold.ttf" };

	/**
	 * Preference holding the target names joined by ';'.
	 */
	private static final String KEY_SYSTEM_FONTS = "fi_system_fonts_to_overwrite";
    /**
     * Preference that stays true until either button of the backup prompt is pressed.
     */
    private static final String KEY_PROMPT_BACKUP = "fi_prompt_backup";

    private Context mContext;
    private SharedPreferences mPrefs;
	private EasyDialog mPbarDialog;
    /**
     * Set by the progress dialog's Cancel button and read by the worker thread before each file.
     */
    private boolean isCancelled;
    private String[] mSystemFonts, mFontsToOverwrite;
    private boolean[] mCheckedItems;
    
    /**
     * Created without a Looper argument, so it runs on the thread that constructs FontInstaller;
     * the worker thread reaches the dialogs only through it. Message 0 advances the progress bar
     * with the font name stored under key "msg", 1 closes the dialog and 2 shows the reboot
     * prompt.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 0:
    			mPbarDialog.incrementProgress(msg.getData().getString("msg"));
    			break;
    		case 1:
    			if (mPbarDialog != null) mPbarDialog.dismiss();
    			break;
    		case 2:
    			promptReboot(mContext);
    			break;
    		}
    	}
    };

    public FontInstaller(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * Logs and returns null when the file cannot be loaded as a typeface.
     */
    public static Typeface getTypeface(File font) {
        try {
            return Typeface.createFromFile(font);
        } catch (RuntimeException re) {
            Log.e(TAG, "Failed getting typeface: " + font, re);
        } catch (Exception e) {
            Log.e(TAG, "Failed getting typeface: " + font, e);
        }
        return null;
    }

    private void installExistingFont(Font font, final File file) {
        // A file that fails isFont gets a corrupt-font dialog, and nothing is copied.
        if (!isFont(file)) {
            new EasyDialog.Builder(mContext)
                    .setIcon(R.drawable.fb_font)
                    .setTitle(font.getName())
                    .setMessage(mContext.getString(R.string.dm_font_corrupt))
                    .setPositiveButton(R.string.db_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                }
                            }).show();
            return;
        }

        // Targets are read once here, and the progress bar's maximum is their count.
        mFontsToOverwrite = getSystemFontsToOverwrite();
        isCancelled = false;

        mPbarDialog = new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.fb_font)
                .setTitle(R.string.please_wait)
                .setTitleBarProgress(true)
                .setHorizontalProgress(mFontsToOverwrite.length, 0, "")
                .setPositiveButton(R.string.db_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Cancelling stops further copies, but the thread still remounts,
                                // closes the dialog and offers the reboot.
                                isCancelled = true;
                                dialog.dismiss();
                            }
                        }).show();

        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // mountSystemRw is paired with mountSystemRo after the loop, which runs even when
                // every name is skipped.
                Remounter.mountSystemRw();
                for (String systemFont : mFontsToOverwrite) {
                    File systemFile = new File(FontInstallerActivity.SYSTEM_FONTS, systemFont);
                    // Names are skipped after a cancel, when empty (an empty stored list splits
                    // into one empty name), or when no such file exists in SYSTEM_FONTS, so fonts
                    // are only replaced and never added. Skipped names do not advance the bar.
                    if (isCancelled || systemFont.equals("")
                            || !systemFile.exists())
                        continue;
                    // The copy and chmod results are only logged, and the bar advances whether or
                    // not they succeed.
                    boolean success = RootCommands.cp(file, systemFile);
                    boolean chmod = RootCommands.chmod(systemFile, "0644");
                    RootCommands.chown(systemFile.getAbsolutePath(), "1000",
                            "1000");
                    Log.i(TAG, "Copied " + file + " to " + systemFile + " ("
                            + success + "|" + chmod + ")");
                    Message msg = mHandler.obtainMessage(0);
                    Bundle b = new Bundle();
                    b.putString("msg", systemFont);
                    msg.setData(b);
                    msg.setTarget(mHandler);
                    msg.sendToTarget();
                }
                Remounter.mountSystemRo();
                mHandler.sendEmptyMessage(1);
                // Message 1 is queued before the delayed message 2, so the progress dialog closes
                // about 500 ms before the reboot prompt appears.
                mHandler.sendEmptyMessageDelayed(2, 500);
            }
        }.start();
    }
    
    public static boolean isFont(File file) {
        try {
        	// Since API 26 a file that is no font gives the default typeface instead of throwing.
        	return Typeface.createFromFile(file) != Typeface.DEFAULT;
        } catch (RuntimeException re) {
        	// Any exception while loading counts as not a font.
        	return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Either button clears KEY_PROMPT_BACKUP, so the prompt is not shown again. Backup runs
     * backupFonts without going on to install the font. Continue calls installFont again, which
     * now passes the prompt check because the flag is false.
     */
    private void promptBackup(final Font font) {
        new EasyDialog.Builder(mContext)
                .setIcon(R.drawable.ic_launcher_fontfix)
                .setTitle(R.string.db_backup)
                .setMessage(R.string.dm_no_backup_found)
                .setNegativeButton(R.string.db_backup,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                // don't prompt next time
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putBoolean(KEY_PROMPT_BACKUP, false);
                                editor.commit();

                                // backup
                                FontBackup backup = new FontBackup(mContext);
                                backup.backupFonts();
                            }
                        })
                .setPositiveButton(R.string.db_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();

                                // don't prompt next time
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putBoolean(KEY_PROMPT_BACKUP, false);
                                editor.commit();

                                // continue execution
                                if (font != null)
                                    installFont(font);
                            }
                        }).show();
    }

    /**
     * Static, and also called from FontBackup after a restore; the dialog is made not cancelable,
     * so one of its two buttons decides.
     */
    public static void promptReboot(Context context) {
        new EasyDialog.Builder(context)
        .setCanceledOnTouchOutside(false)
        .setCancelable(false)
        .setTitle(context.getString(R.string.db_reboot))
        .setMessage(context.getString(R.string.dm_prompt_reboot))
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
                // Yes reboots at once through Rebooter; No only closes the prompt.
                Rebooter.reboot(Rebooter.RebootOption.Reboot);
            }
        }).show();
    }

    /**
     * Gets the system fonts to overwrite.
     * 
     * @return String[] of the system fonts to overwrite
     */
    public String[] getSystemFontsToOverwrite() {
        // Builds the default by joining DEFAULT_SYSTEM_FONTS with ';', e.g.
        // "Arial.ttf;Clockopia.ttf;Roboto-Regular.ttf" on Ice Cream Sandwich or later. When no
        // preference is stored, this splits back into the same three names.
        StringBuilder strBuilder = new StringBuilder();
        int numFonts = DEFAULT_SYSTEM_FONTS.length;
        for (int i = 0; i < numFonts; i++) {
            strBuilder.append(DEFAULT_SYSTEM_FONTS[i]);
            if (i < numFonts - 1)
                strBuilder.append(";");
        }

        // A stored empty string splits into an array holding one empty name, not an empty array;
        // installExistingFont skips that name.
        return mPrefs.getString(KEY_SYSTEM_FONTS, strBuilder.toString()).split(
                ";");
    }

    /**
     * Installs <params>font</params>
     * 
     * @param font to install
     */
    public void installFont(final Font font) {
        // list() is null when BACKUP_DIR is missing or cannot be listed, so the backup prompt
        // appears only then, and only while KEY_PROMPT_BACKUP is still true.
        if (FontInstallerActivity.BACKUP_DIR.list() == null
                && mPrefs.getBoolean(KEY_PROMPT_BACKUP, true)) {
            promptBackup(font);
            return;
        }

        String local = font.getPath();
        try {
            // replaceFirst treats EXTERNAL_STORAGE_PATH as a regular expression; if it or
            // getSdcardPath throws, the original path is kept.
            local = local.replaceFirst(Paths.EXTERNAL_STORAGE_PATH,
                    Root.getSdcardPath());
        } catch (Exception exc) {
        }
        final File file = new File(local);

        if (!file.exists()) {
            // The download, the existence check and the install all use the remapped local path.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    ServerData.downloadFromUrl(font.getUrl(), file.getPath());
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    installExistingFont(font, file);
                }
            }.execute();
        } else {
            installExistingFont(font, file);
        }
    }
    
    /**
     * Shows a dialog with multiple choice list of the system fonts to choose which ones to overwrite.
     */
    public void setSystemFontsToOverwrite() {
    	// Offers every name in SYSTEM_FONTS and pre-ticks those in the stored list; if list()
    	// returns null, no dialog is shown.
    	mSystemFonts = FontInstallerActivity.SYSTEM_FONTS.list();
		if (mSystemFonts == null) return;
		
		int len = mSystemFonts.length;
		mCheckedItems = new boolean[len];
		String[] systemFonts = getSystemFontsToOverwrite();
		for (int i=0; i<len; i++) {
			// Names must match exactly. A stored name with no file in the directory has no row, so
			// it is dropped when OK saves the ticked rows; for example, a default DroidSans.ttf
			// that is absent is removed.
			for (String s : systemFonts) {
				if (s.equals(mSystemFonts[i])) {
					mCheckedItems[i] = true;
					break;
				}
			}
		}
    	
    	new EasyDialog.Builder(mContext)
		.setTitle(mContext.getString(R.string.pt_which_fonts))
		.setIcon(R.drawable.fb_font)
		.setMultiChoiceItems(mSystemFonts, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mCheckedItems[which] = isChecked;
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
				List<String> systemFonts = new ArrayList<String>();
				for (int i=0; i<mCheckedItems.length; i++) {
					if (mCheckedItems[i])
						systemFonts.add(mSystemFonts[i]);
				}
				
				// Calls the String[] overload, which stores the ticked names; with none ticked it
				// stores an empty string.
				FontInstaller.this.setSystemFontsToOverwrite(systemFonts.toArray(new String[] {}));
			}
		})
		.show();
    }
    
    /**
     * Set the system fonts to overwrite.
     * 
     * @param systemFonts to overwrite
     */
    public void setSystemFontsToOverwrite(final String[] systemFonts) {
        // Joins with ';' and adds no trailing separator, e.g. {"Arial.ttf","Roboto-Regular.ttf"}
        // becomes "Arial.ttf;Roboto-Regular.ttf", the form that getSystemFontsToOverwrite splits.
        StringBuilder strBuilder = new StringBuilder();
        int numFonts = systemFonts.length;
        for (int i = 0; i < numFonts; i++) {
            strBuilder.append(systemFonts[i]);
            if (i < numFonts - 1)
                strBuilder.append(";");
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_SYSTEM_FONTS, strBuilder.toString());
        editor.commit();
    }

}
