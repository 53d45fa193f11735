/*
 * Compares stored block-list versions in shared preferences with a JSON versions file fetched over
 * HTTP. init seeds the four stored versions once, either from the remote file or with 1 when
 * parsing fails. isUpdateAvailable fetches again, and for each list whose local file exists and
 * whose remote version is higher, it stores the new version, deletes the file and collects its
 * name. runCheck calls init and then runs the check on a worker thread, and the collected names
 * are posted to the listener on the handler's thread.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.util.download.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker
{
	private static final String VERSIONS_URL = "http://downloads.example/adblock/hosts/hosts_versions.js";
	private OnUpdateCheckListener mOnUpdateCheckListener;
	private SharedPreferences mPrefs;
	/**
	 * Binds to the constructing thread's Looper; onUpdate is posted through it from the worker
	 * thread.
	 */
	private Handler mHandler;
	private Context mContext;

	public UpdateChecker(Context context)
	{
		this(context, PreferenceManager.getDefaultSharedPreferences(context));
	}

	public UpdateChecker(Context context, SharedPreferences prefs)
	{
		mHandler = new Handler();
		mContext = context;
		mPrefs = prefs;
	}

	public void init()
	{
		// -1 means never seeded; only adblock_ver is tested, and all four keys are written
		// together below.
		if (mPrefs.getInt("adblock_ver", -1) == -1)
		{
			new Thread()
			{
				@Override
				public void run()
				{
					// The defaults of 1 match the getInt defaults in isUpdateAvailable, so a
					// failed parse stores what an unseeded read would return anyway.
					int riskVer = 1;
					int casinoVer = 1;
					int pornVer = 1;
					int adVer = 1;
					try
					{
						String data = NetworkUtil.readFromUrl(VERSIONS_URL);
						JSONObject versions = new JSONObject(data);
						adVer = versions.getInt("adblock");
						pornVer = versions.getInt("pornblock");
						riskVer = versions.getInt("riskblock");
						casinoVer = versions.getInt("casinoblock");
					}
					catch (final JSONException e)
					{
						Log.e("UpdateChecker", "Failed parsing " + VERSIONS_URL, e);
					}
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putInt("adblock_ver", adVer);
					editor.putInt("pornblock_ver", pornVer);
					editor.putInt("casinoblock_ver", casinoVer);
					editor.putInt("riskblock_ver", riskVer);
					editor.commit();
				}
			}.start();
		}
	}

	public boolean isUpdateAvailable()
	{
		int localAdVer = mPrefs.getInt("adblock_ver", 1);
		int localPornVer = mPrefs.getInt("pornblock_ver", 1);
		int localCasinoVer = mPrefs.getInt("casinoblock_ver", 1);
		int localRiskVer = mPrefs.getInt("riskblock_ver", 1);
		int remoteAdVer;
		int remotePornVer;
		int remoteCasinoVer;
		int remoteRiskVer;
		try
		{
			String data = NetworkUtil.readFromUrl(VERSIONS_URL);
			JSONObject versions = new JSONObject(data);
			remoteAdVer = versions.getInt("adblock");
			remotePornVer = versions.getInt("pornblock");
			remoteRiskVer = versions.getInt("riskblock");
			remoteCasinoVer = versions.getInt("casinoblock");
		}
		catch (final JSONException e)
		{
			Log.e("UpdateChecker", "Failed parsing " + VERSIONS_URL, e);
			// On a parse failure nothing is written or deleted and no listener call is made.
			return false;
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		File filesDir = mContext.getFilesDir();
		File localAd = new File(filesDir, "hosts.adblock");
		File localPorn = new File(filesDir, "hosts.pornblock");
		File localCasino = new File(filesDir, "hosts.casinoblock");
		File localRisk = new File(filesDir, "hosts.riskblock");
		final List<String> adBlocks = new ArrayList<String>();
		boolean updateAvailable = false;
		// Check for adblock updates
		if (localAd.exists() && remoteAdVer > localAdVer)
		{
			adBlocks.add("hosts.adblock");
			editor.putInt("adblock_ver", remoteAdVer);
			localAd.delete();
			updateAvailable = true;
		}
		// Check for pornblock updates
		if (localPorn.exists() && remotePornVer > localPornVer)
		{
			adBlocks.add("hosts.pornblock");
			editor.putInt("pornblock_ver", remotePornVer);
			localPorn.delete();
			updateAvailable = true;
		}
		// Check for casinoblock updates
		if (localCasino.exists() && remoteCasinoVer > localCasinoVer)
		{
			adBlocks.add("hosts.casinoblock");
			editor.putInt("casinoblock_ver", remoteCasinoVer);
			localCasino.delete();
			updateAvailable = true;
		}
		// Check for riskblock updates
		if (localRisk.exists() && remoteRiskVer > localRiskVer)
		{
			adBlocks.add("hosts.riskblock");
			editor.putInt("riskblock_ver", remoteRiskVer);
			localRisk.delete();
			updateAvailable = true;
		}
		// Preferences are committed and the listener posted only when at least one list changed.
		if (updateAvailable)
		{
			editor.commit();
			if (mOnUpdateCheckListener != null)
			{
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mOnUpdateCheckListener.onUpdate(adBlocks);
					}
				});
			}
		}
		return updateAvailable;
	}

	public void runCheck()
	{
		init();
		new Thread()
		{
			@Override
			public void run()
			{
				// Gives the worker thread a Looper; loop() is never started.
				Looper.prepare();
				isUpdateAvailable();
			}
		}.start();
	}

	public void setOnUpdateCheckListener(OnUpdateCheckListener listener)
	{
		mOnUpdateCheckListener = listener;
	}

	public interface OnUpdateCheckListener
	{
		public void onUpdate(List<String> hostFiles);
	}

}
