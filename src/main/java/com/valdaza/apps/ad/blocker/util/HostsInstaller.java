/*
 * Installs or restores a hosts file through a root shell, running the slow work on a worker thread
 * and reporting results back through a listener. install writes a header to a temporary file,
 * checks free space, remounts system read-write, copies the header over the target, appends each
 * block file, applies the user's lists, optionally swaps the loopback address and then sets
 * permissions and remounts read-only. disableAdBlocking follows the same mount, write and
 * permission steps with a local hosts copy, downloading that copy first if it is absent. Both
 * paths share the progress dialog in mPbarDialog and post every listener callback through
 * mHandler.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.ad.blocker.data.AdBlocker;
import com.valdaza.apps.ad.blocker.data.AdLists;
import com.valdaza.apps.ad.blocker.types.HostsInfoHolder;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Remounter;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.download.DownloadInfo;
import com.valdaza.apps.util.download.Downloader;
import com.valdaza.apps.util.file.FileUtil;
import com.jrummyapps.adblocker.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to easily install hosts files
 * 
 */
public class HostsInstaller
{
	private static final String TAG = "HostsInstaller";
	/**
	 * Root shell shared by every command in this class; each result is checked with success() and
	 * never throws on failure here.
	 */
	private Shell mShell = new Shell.RootShell();
	private OnInstallListener mOnInstallListener;
	private SharedPreferences mPrefs;
	/**
	 * Progress dialog for the current job; it is replaced on each install or disable call and
	 * dismissed on the handler's thread when that job ends or fails.
	 */
	private EasyDialog mPbarDialog;
	/**
	 * Built with no Looper argument, so it binds to the constructing thread; callbacks and dialog
	 * dismissals posted here run there and not on the worker thread.
	 */
	private Handler mHandler;
	private Context mContext;
	/**
	 * Set only by the AdBlocker constructor; when present, its hosts info is reloaded after a
	 * successful write.
	 */
	private AdBlocker mAdBlocker;
	private int mThemeId;

	/**
	 * Constructor for an HostsInstaller object
	 * 
	 * @param context The context to grab filesDir from
	 */
	public HostsInstaller(Context context)
	{
		this(context, EasyDialog.THEME_HOLO);
	}

	/**
	 * Constructor for an HostsInstaller object
	 * 
	 * @param context The context to grab filesDir from
	 * @param themeId Theme id from {@link EasyDialog}
	 */
	public HostsInstaller(Context context, int themeId)
	{
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Handler() needs a Looper on the calling thread, so the constructor must run on a thread
		// that has one, such as the UI thread.
		mHandler = new Handler();
		mContext = context;
		mThemeId = themeId;
	}

	/**
	 * Constructor for an HostsInstaller object
	 * 
	 * @param adBlocker AdBlocker
	 */
	public HostsInstaller(AdBlocker adBlocker)
	{
		// Delegating first loads the default preferences, which the next line then replaces with
		// the AdBlocker's own.
		this(adBlocker.getContext());
		mPrefs = adBlocker.getPrefs();
		mAdBlocker = adBlocker;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into close, escaped quote,
	 * reopen; for example it's becomes 'it'\''s', so the shell sees one literal argument.
	 */
	private static String shellQuote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private static String sedEscape(String value)
	{
		// Backslash is escaped first so the later escapes are not doubled; | is the delimiter of
		// the s commands below, and & would otherwise insert the matched text. For example a|b
		// becomes a\|b.
		return value.replace("\\", "\\\\").replace("|", "\\|").replace("&", "\\&")
				.replace("\n", "\\n").replace("\r", "");
	}

	/**
	 * Non-fatal report: the dialog stays up and the calling job keeps going.
	 */
	private void sendErrorMessage(final String error)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mOnInstallListener != null)
				{
					mOnInstallListener.onError(error);
				}
			}
		});
	}

	/**
	 * Fatal report: dismisses the progress dialog before onFailed, and every caller returns right
	 * after posting it.
	 */
	private void sendFailedMessage(final String error)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mPbarDialog.dismiss();
				if (mOnInstallListener != null)
				{
					mOnInstallListener.onFailed(error);
				}
			}
		});
	}

	/**
	 * Adds the user specified white, black and redirection lists to the
	 * specified hosts file
	 * 
	 * @param hostsPath Hosts file to be modified
	 */
	public void applyUserLists(String hostsPath)
	{
		for (EasyDialog.ListItem item : AdLists.getAdLists(mContext))
		{
			// Each item's data is an Object[] holding the type at index 1, host at 2, ip at 3 and
			// an enabled flag at 4; disabled entries are skipped.
			Object[] data = (Object[]) item.data;
			if (!(Boolean) data[4])
				continue;
			String type = (String) data[1];
			String host = (String) data[2];
			String ip = (String) data[3];
			String cmd;
			if (type.equals("Black") || type.equals("Redirection"))
			{
				cmd = "echo " + shellQuote(ip + "    " + host) + " >> " + shellQuote(hostsPath);
				if (!mShell.run(cmd).success())
					Log.i(TAG, "Failed adding " + host + " to the hosts file");
			}
			else if (type.equals("White"))
			{
				// Blanks every line that contains the host text rather than deleting it, so host
				// ads.test also empties a line for myads.test. Failures are only logged and the
				// loop continues.
				cmd = RootUtils.getBusyboxUtil(mContext) + " sed -i "
						+ shellQuote("s|.*" + sedEscape(host) + ".*||g") + " " + shellQuote(hostsPath);
				if (!mShell.run(cmd).success())
					Log.i(TAG, "Failed removing " + host + " from the hosts file");
			}
		}
	}

	/**
	 * Disables ad blocking by overwriting the specified hosts file with the
	 * local hosts file, downloading it first if it is missing
	 * 
	 * @param hostsPath Hosts file to be overwritten
	 */
	public void disableAdBlocking(final String hostsPath)
	{
		final File localHosts = new File(mContext.getFilesDir(), "hosts.local");
		// When the local copy is missing it is downloaded, and onFinished calls this method again
		// so the second pass reaches the else branch.
		if (!localHosts.exists())
		{
			String path = localHosts.getAbsolutePath();
			DownloadInfo dlInfo = new DownloadInfo("http://downloads.example/adblock/hosts/hosts.local");
			dlInfo.name = "hosts.local";
			dlInfo.downloadPath = path;
			Downloader downloader = new Downloader(dlInfo).showProgressDialog(mContext);
			downloader.setDownloadListener(new Downloader.DownloadListener()
			{
				@Override
				public void onStart(DownloadInfo downloadInfo, int downloadCount, List<DownloadInfo> downloadInfos)
				{
				}

				@Override
				public void onUpdate(DownloadInfo downloadInfo, int updateType)
				{
				}

				@Override
				public void onFinished(DownloadInfo downloadInfo, boolean wasSuccessful)
				{
					disableAdBlocking(hostsPath);
				}

				@Override
				public void onErrored(DownloadInfo downloadInfo, int errorType)
				{
					// A download error only shows a dialog; no listener callback is sent and the
					// hosts file is left untouched.
					EasyDialog.Builder ed = new EasyDialog.Builder(mContext, EasyDialog.THEME_HOLO)
					.setTitle(R.string.dt_error)
					.setMessage("Error downloading hosts file. Please make sure you have a good internet connection.")
					.setPositiveButton(R.string.db_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					ed.show();
				}

				@Override
				public void onDownloadCancelled(DownloadInfo downloadInfo)
				{
				}
			});
			downloader.download();
		}
		else
		{
			// Nothing in this path adds to the list; it is passed so onInstalled gets the same
			// argument shape as in install.
			final List<String> errors = new ArrayList<String>();
			mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
			.setCanceledOnTouchOutside(false)
			.setCancelable(false)
			.setTitle(R.string.please_wait)
			.setTitleBarProgress(true)
			.setIndeterminateProgress(R.string.dm_disabling_ad_blocking)
			.show();
			new Thread()
			{
				@Override
				public void run()
				{
					// Gives the worker thread a Looper for Android calls that need one; loop() is
					// never started.
					Looper.prepare();
					long size = localHosts.length();
					// The needed space is simply the size of the local copy that will replace the
					// target.
					if (!FileUtil.hasEnoughSpaceOnPartition(hostsPath, size))
					{
						sendFailedMessage(mContext.getString(R.string.error_not_enough_space));
						return;
					}
					// From here on, every exit remounts system read-only, both after a failed copy
					// and at the end.
					if (!Remounter.mountSystemRw())
					{
						sendFailedMessage(mContext.getString(R.string.error_mounting_system));
						return;
					}
					// The root shell runs the redirection, so the write happens as root; >
					// truncates the target and writes into the existing path.
					String cmd = "cat " + shellQuote(localHosts.toString()) + " > " + shellQuote(hostsPath);
					if (!mShell.run(cmd).success())
					{
						Remounter.mountSystemRo();
						sendFailedMessage(mContext.getString(R.string.error_creating_hosts));
						return;
					}
					String perms;
					// The real system hosts file gets 0644 and any other target gets 0666; both
					// are then owned by uid 0 and gid 0. Results of chmod and chown are not
					// checked.
					if (hostsPath.equals("/system/etc/hosts"))
					{
						perms = "0644";
					}
					else
					{
						perms = "0666";
					}
					RootCommands.chmod(hostsPath, perms);
					RootCommands.chown(hostsPath, "0", "0");
					Remounter.mountSystemRo();
					// Rereads hosts info from the AdBlocker's install path on this thread, then
					// posts its mLoadHostsInfo runnable to the handler thread.
					if (mAdBlocker != null)
					{
						HostsInfoHolder hostsInfo = mAdBlocker.getHostsInfo(mAdBlocker.getInstallPath());
						mAdBlocker.setHostsInfo(hostsInfo);
						mHandler.post(mAdBlocker.mLoadHostsInfo);
					}
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							mPbarDialog.dismiss();
							if (mOnInstallListener != null)
							{
								mOnInstallListener.onInstalled(errors);
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Generates and installs hosts file from the specified hosts block files
	 * 
	 * @param hostsPath Path where hosts file should be installed to
	 * @param blockFiles List of filenames for the block files to be used for
	 *            generating the hosts file
	 * @param customIpEnabled True if a custom ip has been requested
	 * @param customIp Custom ip; only used if customIpEnabled is true
	 */
	public void install(final String hostsPath, final List<String> blockFiles, final boolean customIpEnabled, final String customIp)
	{
		// Collects the non-fatal failures, which go to both onError as they happen and onInstalled
		// at the end.
		final List<String> errors = new ArrayList<String>();
		mPbarDialog = new EasyDialog.Builder(mContext, mThemeId)
		.setCanceledOnTouchOutside(false)
		.setCancelable(false)
		.setTitle(R.string.please_wait)
		.setTitleBarProgress(true)
		.setIndeterminateProgress(R.string.dm_installing_hosts)
		.show();
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				File hostsFilesDir = mContext.getFilesDir();
				// The header goes through ordinary Java IO into the app's own files directory, and
				// the root shell then copies it into place.
				File tempHosts = new File(hostsFilesDir, "hosts.tmp");
				try
				{
					FileWriter writer = new FileWriter(tempHosts);
					BufferedWriter out = new BufferedWriter(writer);
					// Any exception while writing fails the install before system is remounted, so
					// nothing needs undoing.
					out.write(Consts.Hosts.HOSTS_HEADER);
					out.close();
				}
				catch (Exception e)
				{
					sendFailedMessage(mContext.getString(R.string.error_creating_hosts));
					return;
				}
				// Estimates header plus each block file; a missing block file has length 0. With a
				// 200-byte header and blocks of 1000 and 500 bytes, 1700 bytes are required.
				long estSize = tempHosts.length();
				for (String blockFile : blockFiles)
				{
					File localBlockFile = new File(hostsFilesDir, blockFile);
					estSize += localBlockFile.length();
				}
				if (!FileUtil.hasEnoughSpaceOnPartition(hostsPath, estSize))
				{
					sendFailedMessage(mContext.getString(R.string.error_not_enough_space));
					return;
				}
				if (!Remounter.mountSystemRw())
				{
					sendFailedMessage(mContext.getString(R.string.error_mounting_system));
					return;
				}
				// Overwrites the target with only the header, discarding its previous contents;
				// the temp file is deleted on both the failure and the success path.
				String cmd = "cat " + shellQuote(tempHosts.toString()) + " > " + shellQuote(hostsPath);
				if (!mShell.run(cmd).success())
				{
					Remounter.mountSystemRo();
					sendFailedMessage(mContext.getString(R.string.error_creating_hosts));
					tempHosts.delete();
					return;
				}
				tempHosts.delete();
				// Block files are appended in list order, and a failed append is recorded and
				// reported while the loop continues with the next file.
				for (String blockFile : blockFiles)
				{
					File localBlockFile = new File(hostsFilesDir, blockFile);
					cmd = "cat " + shellQuote(localBlockFile.toString()) + " >> " + shellQuote(hostsPath);
					if (!mShell.run(cmd).success())
					{
						String error = mContext.getString(R.string.error_appending_hosts, blockFile);
						errors.add(error);
						sendErrorMessage(error);
					}
				}
				applyUserLists(hostsPath);
				if (customIpEnabled)
				{
					// The custom IP is stored under custom_ip before the sed runs, so it is kept
					// even if the rewrite fails.
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putString("custom_ip", customIp);
					ed.commit();
					cmd = RootUtils.getBusyboxUtil(mContext) + " sed -i "
							+ shellQuote("s|127.0.0.1|" + sedEscape(customIp) + "|g") + " " + shellQuote(hostsPath);
					if (!mShell.run(cmd).success())
					{
						String error = mContext.getString(R.string.error_setting_custom_ip);
						errors.add(error);
						sendErrorMessage(error);
					}
				}
				String perms;
				if (hostsPath.equals("/system/etc/hosts"))
				{
					perms = "0644";
				}
				else
				{
					perms = "0666";
				}
				RootCommands.chmod(hostsPath, perms);
				RootCommands.chown(hostsPath, "0", "0");
				Remounter.mountSystemRo();
				if (mAdBlocker != null)
				{
					HostsInfoHolder hostsInfo = mAdBlocker.getHostsInfo(mAdBlocker.getInstallPath());
					mAdBlocker.setHostsInfo(hostsInfo);
					mHandler.post(mAdBlocker.mLoadHostsInfo);
				}
				// Final post, queued after any onError posts, so the listener sees the non-fatal
				// errors before onInstalled.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mPbarDialog.dismiss();
						if (mOnInstallListener != null)
						{
							mOnInstallListener.onInstalled(errors);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sets the listener to be notified when hosts has been installed
	 * 
	 * @param listener Listener to be notified
	 */
	public void setOnInstallListener(OnInstallListener listener)
	{
		// The field is read only when each posted callback runs, so setting it after a job starts
		// still reaches callbacks not yet run.
		mOnInstallListener = listener;
	}

	/**
	 * Basic interface for a listener
	 */
	public interface OnInstallListener
	{
		/**
		 * Called once per non-fatal failure while the job continues.
		 */
		public void onError(String error);
		/**
		 * Called once when the job stops early, after the progress dialog has been dismissed.
		 */
		public void onFailed(String error);
		/**
		 * Called once on completion with the non-fatal errors, which is an empty list if none
		 * occurred.
		 */
		public void onInstalled(List<String> errors);
	}

}
