package com.valdaza.apps.sdboost;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.sdbooster.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android Sd Boost<br/>
 * This is a class which can be used in an Activity or in a Fragment.
 * 
 */
public class SdBooster extends AndroidView
{
	/**
	 * Preference keys. KEY_SDBOOST_VALUE is written only with digit strings, by applyBoost and by
	 * the at-boot checkbox.
	 */
	public static final String	KEY_SDBOOST_VALUE		= "sdboost_value";
	public static final String	KEY_SET_AT_BOOT			= "apply_sd_boost_at_boot";
	public static final String	KEY_CUSTOM_SDBOOST		= "custom_sdboost_value";
	
	/** The read-ahead kernel value location. */
	public static final String READ_AHEAD_KB = "/sys/devices/virtual/bdi/179:0/read_ahead_kb";
	
	private static final int MENU_APPLY_BOOST	= Menu.FIRST;
	
	private int mCurrentValue;
	
	private EditText mEditCustom;
	private TextView mTextCurrent, mTextCustom;
	private Spinner mSpinPresets;
	private List<String> mPresets = new ArrayList<String>();

	private SharedPreferences mPrefs;

	/**
	 * Binds to the root of the activity's content view, so the sd_boost widgets must be in the
	 * activity's own layout.
	 */
	public SdBooster(Activity activity)
	{
		this(activity,
				(ViewGroup)activity.findViewById(android.R.id.content).getRootView());
	}
	
	public SdBooster(Context context, ViewGroup rootView)
	{
		super(context, rootView);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		findViews();
		load();
	}
	
	/*+----------------------------------------------------------------------+*
	 *|                            Action Methods                            |*
	 *+----------------------------------------------------------------------+*/
	
	/**
	 * Applys the SD Booster, and saves the value to the default shared preference.
	 */
	private void applyBoost()
	{
		// Only Sherlock hosts get a progress indicator. Any other Context runs the boost with no
		// visible progress.
		if (mContext instanceof SherlockActivity)
		{
			((SherlockActivity) mContext).setSupportProgressBarVisibility(true);
		}
		else if (mContext instanceof SherlockFragmentActivity)
		{
			((SherlockFragmentActivity) mContext).setSupportProgressBarVisibility(true);
		}
		// The root shell write and the file re-read run off the main thread. The posted runnable
		// hides the progress bar whether or not a value was written.
		final String selected = getSelectedValue().trim();
		new Thread()
		{
			public void run()
			{
				// Each call starts a fresh thread, so prepare() runs once per thread, as Looper
				// requires.
				Looper.prepare();
				
				// The value is spliced into a root shell command, so only digit strings get
				// through. Empty or non-numeric input skips both the write and the save.
				if (isNumeric(selected))
				{
					// Similar to echo ... > ...; Also loads as root
					Root.executeAsRoot(new String[] { "echo " + selected + " > "
							+ READ_AHEAD_KB });
					
					// Save the SD Boost value to preferences
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString(KEY_SDBOOST_VALUE, selected);
					editor.commit();
				}
				
				// Update UI on main thread
				sHandler.post(new Runnable()
				{
					public void run()
					{
						if (mContext instanceof SherlockActivity)
						{
							((SherlockActivity) mContext).setSupportProgressBarVisibility(false);
						}
						else if (mContext instanceof SherlockFragmentActivity)
						{
							((SherlockFragmentActivity) mContext).setSupportProgressBarVisibility(false);
						}
						// Re-reads the kernel file, so the label shows what the kernel holds
						// rather than what was requested.
						setCurrentValue();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Checks that a read-ahead value consists of decimal digits only.
	 */
	private static boolean isNumeric(String value)
	{
		// A null value gives false. The empty string fails because \d+ needs at least one digit.
		// Signs, spaces and decimals are rejected, so callers trim first.
		return value != null && value.matches("\\d+");
	}
	
	/**
	 * Finds the Views for all the components used in this class.
	 */
	private void findViews()
	{
		mTextCurrent = (TextView) mRootView.findViewById(R.id.sdboost_current);
		mSpinPresets = (Spinner)  mRootView.findViewById(R.id.sdboost_spinner);
		mEditCustom  = (EditText) mRootView.findViewById(R.id.custom_size);
		mTextCustom  = (TextView) mRootView.findViewById(R.id.custom_text);
	}
	
	/**
	 * Reads the current read-ahead in kb value.
	 * 
	 * @return The current read-ahead_kb value.
	 */
	public static int getCurrentValue()
	{
		File f = new File(READ_AHEAD_KB);
		
		// Set permission to read the file
		if (f.exists() && !f.canRead())
			RootCommands.chmod(READ_AHEAD_KB, "0644");
		
		String value = null;
		
		// Attempt to read the value non-root first
		if (f.exists() && f.canRead())
		{
			try
			{
				BufferedReader buff = new BufferedReader(new FileReader(f), 256);
				value = buff.readLine();
				buff.close();
			}
			catch (Exception e)
			{}
		}
		
		// Only as root if failed non-root
		if ((value == null || value.equals("")) && f.exists())
		{
			Shell.CommandResult cmd = Shell.RootShell.execute("cat \"" + READ_AHEAD_KB
					+ "\"");
			if (cmd.success())
				value = cmd.stdout;
		}
		
		// Try to convert "value" to an integer, but return 128 on fail
		try
		{
			// trim() drops the newline cat appends, so "2048\n" gives 2048. A null value throws
			// here and ends in the fallback.
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			// 128 is also the lowest preset, so the fallback always has a matching spinner entry.
			return 128;
		}
	}
	
	/**
	 * The current value selected by the user in the spinner.
	 * 
	 * @return The current value.
	 */
	private String getSelectedValue()
	{
		// Get the selected value
		String boost = mPresets.get(mSpinPresets.getSelectedItemPosition())
				.replaceAll("KB", "");
		
		// If "Custom" set, set the custom value
		if (boost.equals(mContext.getString(R.string.custom)))
		{
			// The custom text is returned untrimmed and unchecked, and callers validate it.
			// Presets lose their suffix, so "1024KB" gives "1024".
			boost = mEditCustom.getText().toString();
			
			// Save the custom value in prefs
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(KEY_CUSTOM_SDBOOST, boost);
			editor.commit();
		}
		
		// Return the boost value
		return boost;
	}
	
	/**
	 * Loads the Spinner values and the edit text.
	 */
	private void load()
	{
		// Current read-ahead value
		mCurrentValue = getCurrentValue();
		
		// Text value for the current SD Boost
		String current = String.format("%dKB", mCurrentValue);
		
		// Update the current value text
		mTextCurrent.setText("Current Value: " + current);
		
		// Preset values
		List<Integer> values = new ArrayList<Integer>();
		// Presets. The current value is added if missing, then the list is sorted, so 256 would
		// land between 128 and 512.
		values.add(128);
		values.add(512);
		values.add(1024);
		values.add(2048);
		values.add(3072);
		values.add(4096);
		
		// Add current value if not already in list
		if (!values.contains(mCurrentValue))
			values.add(mCurrentValue);
		
		// Sort the preset values
		Collections.sort(values);
		
		// Add the presets
		for (int value : values)
			mPresets.add(String.format("%dKB", value));
		
		// Add "Custom"
		mPresets.add(mContext.getString(R.string.custom));
		
		// Set the Adapter
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, mPresets);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinPresets.setAdapter(adapter);
		
		// Set the selection
		for (int i = 0; i < mPresets.size(); i++)
		{
			// Labels and current share the "%dKB" format, and current is always in the list, so a
			// match is always found.
			if (mPresets.get(i).equals(current))
			{
				mSpinPresets.setSelection(i);
				break;
			}
		}
		
		// Set the listener to hide/show custom components when "Custom" is
		// selected
		mSpinPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				// If "Custom", show the editor
				if (mPresets.get(position).equals(mContext.getString(R.string.custom)))
				{
					mEditCustom.setVisibility(View.VISIBLE);
					mTextCustom.setVisibility(View.VISIBLE);
				}
				else
				{
					mEditCustom.setVisibility(View.GONE);
					mTextCustom.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});
		
		// Previously saved custom value
		String custom = mPrefs.getString(KEY_CUSTOM_SDBOOST, "");
		
		// Set the custom value text
		mEditCustom.setText(custom);
	}

	/**
	 * Updates the current SD Boost value when it was changed.
	 */
	private void setCurrentValue()
	{
		// Only the label is refreshed. The spinner entries built in load() are left unchanged.
		mCurrentValue = getCurrentValue();
		String current = String.format("%dKB", mCurrentValue);
		mTextCurrent.setText("Current Value: " + current);
	}
	
	/*+----------------------------------------------------------------------+*
	 *|                              Menu Methods                            |*
	 *+----------------------------------------------------------------------+*/
	
	public void onCreateOptionsMenu(Menu menu)
	{
		boolean set = mPrefs.getBoolean(KEY_SET_AT_BOOT, false);
		
		ActionBar mActionBar = null;
		
		if (mContext instanceof SherlockActivity)
		{
			mActionBar = ((SherlockActivity) mContext).getSupportActionBar();
		}
		else if (mContext instanceof SherlockFragmentActivity)
		{
			mActionBar = ((SherlockFragmentActivity) mContext).getSupportActionBar();
		}
		if (mActionBar != null)
		{
			// The boot checkbox exists only when an ActionBar was found. The apply menu item is
			// added in every case.
			final CheckBox mAtBoot = new CheckBox(mContext);
			mAtBoot.setText(mContext.getString(R.string.apply_on_boot));
			mAtBoot.setChecked(set);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			lp.setMargins(0, 0, 5, 0);
			mAtBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					String boost = getSelectedValue().trim();
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putBoolean(KEY_SET_AT_BOOT, isChecked);
					// A value is stored only when enabling with a numeric selection. Unchecking
					// keeps the last stored value and only changes the flag and the receiver
					// state.
					if (isChecked && isNumeric(boost))
						editor.putString(KEY_SDBOOST_VALUE, boost);
					editor.commit();
					
					BootReceiver.setBootReceiverEnabledState(mContext, isChecked);
				}
			});
			// Passing the flag as both value and mask turns on custom views and leaves the other
			// display options unchanged.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
					ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.setCustomView(mAtBoot, lp);
		}
		
		menu.add(0, MENU_APPLY_BOOST, 0, mContext.getString(R.string.btn_apply_boost))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Unknown items return false so the host can handle them.
			case MENU_APPLY_BOOST:
				applyBoost();
				return true;
		}
		return false;
	}

}
