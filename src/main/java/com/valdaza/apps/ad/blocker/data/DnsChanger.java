/*
 * Drives a DNS settings screen. On a background thread it reads the network type, the Wi-Fi IP and
 * the net.dns1/net.dns2 system properties through DnsHelper, then posts runnables to a Handler
 * that fill the labels and build the preset spinner. Picking a preset fills two rows of four octet
 * fields, which can be edited only for the custom entry. Apply, directly or after a PIN result,
 * joins the octets, saves them with the spinner position in default SharedPreferences and calls
 * DnsHelper.setDns. Two auto-override controls store flags and enable the manifest
 * NetworkChangeReceiver while either is on. The host activity must forward its result, menu,
 * pause, resume and restart callbacks.
 */
package com.valdaza.apps.ad.blocker.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.ad.blocker.activities.AdBlockerPrefs;
import com.valdaza.apps.ad.blocker.pin.PinActivity;
import com.valdaza.apps.ad.blocker.receivers.NetworkChangeReceiver;
import com.valdaza.apps.ad.blocker.util.DnsHelper;
import com.valdaza.apps.dialogs.EasyDialog;
import com.jrummyapps.adblocker.R;

public class DnsChanger {
	
	/**
	 * Preference keys for the spinner position, the Wi-Fi and mobile auto-override flags, and the
	 * last applied addresses.
	 */
	public static final String KEY_WHICH_DNS = "which_dns";
	public static final String KEY_AUTO_WIFI = "auto_wifi";
	public static final String KEY_AUTO_MOBILE = "auto_mobile";
	public static final String KEY_SAVED_DNS1 = "dns1";
	public static final String KEY_SAVED_DNS2 = "dns2";
	
	private static final String TAG = "DnsChanger";	
	
	/**
	 * Spinner position of the custom entry; only at this index are the octet fields cleared and
	 * made editable.
	 */
	private static final int CUSTOM_DNS_INDEX = 3;
	private static final int MENU_PREFS = Menu.FIRST;
	/**
	 * Request codes sent with PinActivity; onActivityResult maps each back to the action that was
	 * waiting on the PIN.
	 */
	private static final int REQUEST_APPLY_DNS = 130;
	private static final int REQUEST_ENABLE_OVERRIDE_WIFI = 131;
	private static final int REQUEST_DISABLE_OVERRIDE_WIFI = 132;
	private static final int REQUEST_ENABLE_OVERRIDE_MOBILE = 133;
	private static final int REQUEST_DISABLE_OVERRIDE_MOBILE = 134;
	
	
	/**
	 * Filled by loadDnsInfo on worker threads and shown by setDnsInfo through mHandler.
	 */
	private String mNetwork;
	private String mIpAddress;
	private String mDns1;	
	private String mDns2;
	
	/**
	 * Static and built with the no-argument constructor, so it is tied to the looper of the thread
	 * that initializes this class; the runnables posted to it update views.
	 */
	private final static Handler mHandler = new Handler();
		
	public Runnable mSetDnsInfo = new Runnable() {
		@Override
		public void run() {
			setDnsInfo();
		}		
	};
	/**
	 * Dynamic receiver for Wi-Fi state and connectivity broadcasts while this screen is
	 * registered. It is separate from the manifest NetworkChangeReceiver that
	 * enableNetworkChangeReceiver switches on and off.
	 */
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshDnsInfo();
		}		
	};
	
	private TextView mNetworkTextView;
	private TextView mIpAddressTextView;
	private TextView mDns1TextView;	
	private TextView mDns2TextView;
	private Spinner mDnsSpinner;
	private EditText mDns1Et1;
	private EditText mDns1Et2;
	private EditText mDns1Et3;
	private EditText mDns1Et4;
	private EditText mDns2Et1;
	private EditText mDns2Et2;
	private EditText mDns2Et3;
	private EditText mDns2Et4;
	private Button mBtnApplyDns;
	/**
	 * Only one pair is ever set: Switch from Android 4.0 on, ToggleButton before that. The other
	 * pair stays null, and the override setters check for that.
	 */
	private Switch mSwitchOverrideWifi, mSwitchOverrideMobile;
	private ToggleButton mToggleOverrideWifi, mToggleOverrideMobile;
	
	/**
	 * The four octet fields of each address, in order; getSelectedDnsStr joins them and
	 * setDnsFields fills them.
	 */
	private EditText[] mDns1Fields;
	private EditText[] mDns2Fields;
	
	/**
	 * Parallel resource arrays indexed by spinner position: label, first address and second
	 * address.
	 */
	private String[] mDnsChoices;
	private String[] mDns1Values;
	private String[] mDns2Values;
	
	private SharedPreferences mPrefs;
	private Resources resources;
	
	private Context mContext;

	/**
	 * Searches the root view of the activity's content, so every widget id is looked up in the
	 * whole window.
	 */
	public DnsChanger(Activity activity) {
		this(activity, (ViewGroup) activity.findViewById(android.R.id.content).getRootView());
	}
	
	public DnsChanger(Context c, ViewGroup v) {
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		resources = c.getResources();
		mContext = c;
		
		mNetworkTextView = (TextView) v.findViewById(R.id.network);
		mIpAddressTextView = (TextView) v.findViewById(R.id.ip_address);
		mDns1TextView = (TextView) v.findViewById(R.id.dns1);
		mDns2TextView = (TextView) v.findViewById(R.id.dns2);
		mDnsSpinner = (Spinner) v.findViewById(R.id.spin_dns);
		mDns1Et1 = (EditText) v.findViewById(R.id.et1_dns1);
		mDns1Et2 = (EditText) v.findViewById(R.id.et2_dns1);
		mDns1Et3 = (EditText) v.findViewById(R.id.et3_dns1);
		mDns1Et4 = (EditText) v.findViewById(R.id.et4_dns1);
		mDns2Et1 = (EditText) v.findViewById(R.id.et1_dns2);
		mDns2Et2 = (EditText) v.findViewById(R.id.et2_dns2);
		mDns2Et3 = (EditText) v.findViewById(R.id.et3_dns2);
		mDns2Et4 = (EditText) v.findViewById(R.id.et4_dns2);
		mBtnApplyDns = (Button) v.findViewById(R.id.btn_apply);
		// Both branches look up the same ids and cast them to Switch or ToggleButton by platform
		// level. Each control is preset from its saved flag and routed to mOnClickListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mSwitchOverrideWifi = (Switch) v.findViewById(R.id.toggle_wifi);
			mSwitchOverrideMobile = (Switch) v.findViewById(R.id.toggle_mobile);
			mSwitchOverrideWifi.setChecked(mPrefs.getBoolean(KEY_AUTO_WIFI, false));
			mSwitchOverrideWifi.setOnClickListener(mOnClickListener);
			mSwitchOverrideMobile.setChecked(mPrefs.getBoolean(KEY_AUTO_MOBILE, false));
			mSwitchOverrideMobile.setOnClickListener(mOnClickListener);
		} else {
			mToggleOverrideWifi = (ToggleButton) v.findViewById(R.id.toggle_wifi);
			mToggleOverrideMobile = (ToggleButton) v.findViewById(R.id.toggle_mobile);
			mToggleOverrideWifi.setChecked(mPrefs.getBoolean(KEY_AUTO_WIFI, false));
			mToggleOverrideWifi.setOnClickListener(mOnClickListener);
			mToggleOverrideMobile.setChecked(mPrefs.getBoolean(KEY_AUTO_MOBILE, false));
			mToggleOverrideMobile.setOnClickListener(mOnClickListener);
		}
		
		mDns1Fields = new EditText[] {
				mDns1Et1,
				mDns1Et2,
				mDns1Et3,
				mDns1Et4
		};		
		mDns2Fields = new EditText[] {
				mDns2Et1,
				mDns2Et2,
				mDns2Et3,
				mDns2Et4
		};		
		
		mDnsChoices = resources.getStringArray(R.array.dns_choices);
		mDns1Values = resources.getStringArray(R.array.dns1_values);
		mDns2Values = resources.getStringArray(R.array.dns2_values);
		
		// The flag is cleared and committed before the dialog is shown, so the notice appears at
		// most once for the stored preferences.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			if(settings.getBoolean("show_dns_changer_warning_ics", true)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_dns_changer_warning_ics", false);
				editor.commit();
				
				new EasyDialog.Builder(mContext)
						.setTitle("Warning")
						.setIcon(R.drawable.ic_stat_alert)
						.setMessage("DNS has changed on Android 4.0+. This app may currently not work on those version of Android.\n\n" +
								"We are currently looking into a way to fix this ASAP. Thanks for your understanding.")
						.setPositiveButton(R.string.db_okay, EasyDialog.DIALOG_DISMISS_LISTENER)
						.show();
			}
		}
		
		// Starts the background load and registers the broadcast receiver only after all views and
		// arrays are set up.
		loadDnsLayout();
		registerReceiver();
	}
	
	/**
	 * Runs off the main thread. It reads the octet fields, commits the position and both
	 * addresses, and applies them with DnsHelper.setDns. It then re-reads the properties and posts
	 * mSetDnsInfo so the labels show the result.
	 */
	private void applyValues() {
		
		Thread applyValues = new Thread() {
			public void run() {
				
				String dns1 = getSelectedDnsStr(mDns1Fields);
				String dns2 = getSelectedDnsStr(mDns2Fields);
				
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putInt(KEY_WHICH_DNS, mDnsSpinner.getSelectedItemPosition());
				editor.putString(KEY_SAVED_DNS1, dns1);
				editor.putString(KEY_SAVED_DNS2, dns2);
				editor.commit();
				
				DnsHelper.setDns(dns1, dns2);
				loadDnsInfo();
				mHandler.post(mSetDnsInfo);
				
			}			
		};
		applyValues.start();
		
	}
	
	/**
	 * Changes the component state only when it differs from the request; DONT_KILL_APP keeps the
	 * process alive. Any state other than COMPONENT_ENABLED_STATE_ENABLED, including the default,
	 * counts as disabled here.
	 */
	private void enableNetworkChangeReceiver(boolean enable) {
		PackageManager pm = mContext.getPackageManager();
		ComponentName componentName = new ComponentName(mContext, NetworkChangeReceiver.class);
		
		boolean isEnabled = pm.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? true : false;
		if ((isEnabled == false) && (enable == true)) {
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			Log.i(TAG, "Enabled the network change receiver");
		} else if ((isEnabled == true) && (enable == false)) {
			pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			Log.i(TAG, "Disabled the network change receiver");
		}
	}
	
	/**
	 * Compares the live DNS1 with each preset's first address and returns the first match. With no
	 * match it falls back to the saved position, or 0. Example: if mDns1 equals mDns1Values[2],
	 * the result is 2 whatever was saved.
	 */
	private int getDnsSpinnerIndex() {
		
		for (int i = 0; i < mDns1Values.length; i++) {
			if (mDns1.equals(mDns1Values[i]))
				return i;
		}
		return mPrefs.getInt(KEY_WHICH_DNS, 0);		
	}
	
	private String getSelectedDnsStr(EditText[] dnsFields) {
		
		String selectedDns = "";
		for (int i = 0; i < dnsFields.length; i++) {
			selectedDns += dnsFields[i].getText().toString();
			if (i < 3) selectedDns += ".";
		}
		return selectedDns;
	}

	/**
	 * Full load: reads DNS info off the main thread, then posts the label update and the spinner
	 * setup. The spinner runnable needs mDns1 for getDnsSpinnerIndex, and this order loads it
	 * first.
	 */
	private void loadDnsLayout() {
		Thread loadDns = new Thread() {
			@Override
			public void run() {				
				loadDnsInfo();	
				mHandler.post(mSetDnsInfo);
				mHandler.post(mSetSpinner);
			}
		};
		loadDns.start();
	}
	
	/**
	 * Does the same as loadDnsLayout, but without reloading the dns spinner.
	 */
	private void refreshDnsInfo() {
		Thread refreshDnsInfo = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				loadDnsInfo();	
				mHandler.post(mSetDnsInfo);				
			}
		};
		refreshDnsInfo.start();
	}
	
	/**
	 * Listens for Wi-Fi network state changes and for connectivity changes; each broadcast
	 * triggers refreshDnsInfo.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetworkChangeReceiver, filter);
	}
	
	/**
	 * The manifest receiver stays enabled if the mobile override is turned on or the Wi-Fi control
	 * is still checked; a missing control counts as off. Example: turning mobile off while Wi-Fi
	 * is checked passes true, so the receiver keeps running.
	 */
	private void setAutoOverrideOnMobile(boolean enable) {
		
		enableNetworkChangeReceiver(enable ? 
				true : (mSwitchOverrideWifi != null ? mSwitchOverrideWifi.isChecked() :
					(mToggleOverrideWifi != null ? mToggleOverrideWifi.isChecked() 
							: false)) 
				);		
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(KEY_AUTO_MOBILE, enable);
		editor.commit();
		
	}

	/**
	 * Mirrors setAutoOverrideOnMobile. The receiver is disabled only when Wi-Fi is turned off and
	 * the mobile control is unchecked or absent.
	 */
	private void setAutoOverrideOnWifi(boolean enable) {
		
		enableNetworkChangeReceiver(enable ? 
				true : (mSwitchOverrideMobile != null ? mSwitchOverrideMobile.isChecked() : 
					(mToggleOverrideMobile != null ? mToggleOverrideMobile.isChecked() 
							: false)) 
				);
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean(KEY_AUTO_WIFI, enable);
		editor.commit();
		
	}

	/**
	 * Blanks the four fields instead when the entry is custom (enabled true) or the value does not
	 * split into exactly four parts. In every case the loop writes one value per field and sets
	 * whether the field can be edited.
	 */
	private void setDnsFields(EditText[] dnsFields, String[] dnsValues, boolean enabled) {
		
		if(dnsValues.length != 4 || enabled) {
			dnsValues = new String[] { "", "", "", "" };
		}
		
		for(int i = 0; i < dnsFields.length; i++) {
			dnsFields[i].setText(dnsValues[i]);
			dnsFields[i].setEnabled(enabled);
		}

	}

	/**
	 * Only stores fields and leaves views alone, so worker threads can call it; setDnsInfo shows
	 * the values afterwards.
	 */
	public void loadDnsInfo() {
		this.mNetwork = DnsHelper.getNetworkType(mContext);
		this.mIpAddress = DnsHelper.getWifiIp(mContext);
		this.mDns1 = DnsHelper.getprop("net.dns1");
		this.mDns2 = DnsHelper.getprop("net.dns2");
	}

	/**
	 * A cancelled PIN resets the control to its state before the click and saves the matching flag
	 * with that state, so a toggle keeps no change without the PIN. A cancelled apply request
	 * changes nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == Activity.RESULT_CANCELED) {
			Log.i(TAG, "Failed entering PIN to set DNS");
			
			switch (requestCode) {
			
				case REQUEST_ENABLE_OVERRIDE_WIFI:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideWifi.setChecked(false);
						setAutoOverrideOnWifi(false);
					} else {
						mToggleOverrideWifi.setChecked(false);
						setAutoOverrideOnWifi(false);
					}
					break;
				case REQUEST_DISABLE_OVERRIDE_WIFI:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideWifi.setChecked(true);
						setAutoOverrideOnWifi(true);
					} else {
						mToggleOverrideWifi.setChecked(true);
						setAutoOverrideOnWifi(true);
					}
					break;
				case REQUEST_ENABLE_OVERRIDE_MOBILE:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideMobile.setChecked(false);
						setAutoOverrideOnMobile(false);
					} else {
						mToggleOverrideMobile.setChecked(false);
						setAutoOverrideOnMobile(false);
					}
					break;
				case REQUEST_DISABLE_OVERRIDE_MOBILE:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mSwitchOverrideMobile.setChecked(true);
						setAutoOverrideOnMobile(true);
					} else {
						mToggleOverrideMobile.setChecked(true);
						setAutoOverrideOnMobile(true);
					}
					break;
			}
			return;
		}
		
		// PIN accepted: carries out the action that the request code stands for.
		switch (requestCode) {		
			case REQUEST_APPLY_DNS:
				applyValues();
				break;
			case REQUEST_ENABLE_OVERRIDE_WIFI:
				setAutoOverrideOnWifi(true);
				break;
			case REQUEST_DISABLE_OVERRIDE_WIFI:
				setAutoOverrideOnWifi(false);
				break;
			case REQUEST_ENABLE_OVERRIDE_MOBILE:
				setAutoOverrideOnMobile(true);
				break;
			case REQUEST_DISABLE_OVERRIDE_MOBILE:
				setAutoOverrideOnMobile(false);
				break;
		}

	}
	
	/**
	 * Adds a single preferences item; onOptionsItemSelected handles its id.
	 */
	public void onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_PREFS, 0, mContext.getString(R.string.preferences));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	}
	
	/**
	 * Opens the preferences screen for the item added in onCreateOptionsMenu and reports any other
	 * item as unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
			case MENU_PREFS:
				Intent intent = new Intent(mContext, AdBlockerPrefs.class);
				mContext.startActivity(intent);
				return true;
		}
		return false;
	}
	
	/**
	 * Pairs with the registration in onResume, so the broadcast receiver is registered only while
	 * the screen is in the foreground.
	 */
	public void onPause() {
		mContext.unregisterReceiver(mNetworkChangeReceiver);
	}
	
	/**
	 * Re-reads DNS info without rebuilding the spinner, so the current spinner choice stays.
	 */
	public void onRestart() {
		refreshDnsInfo();
	}
	
	public void onResume() {
		registerReceiver();
	}
	
	/**
	 * Touches views, so it runs through mHandler after loadDnsInfo has stored the values.
	 */
	public void setDnsInfo() {
		mNetworkTextView.setText(mNetwork);
		mIpAddressTextView.setText(mIpAddress);
		mDns1TextView.setText(mDns1);	
		mDns2TextView.setText(mDns2);
	}
	
	/**
	 * Builds the spinner from mDnsChoices and selects the entry that matches the live DNS. That
	 * selection fires mOnItemSelectedListener, which fills the octet fields. The Apply click
	 * listener is attached only here, once the spinner is ready.
	 */
	public Runnable mSetSpinner = new Runnable() {
		
		@Override
		public void run() {
			ArrayAdapter<String> dnsAdapter = new ArrayAdapter<String>(
					mContext,
					android.R.layout.simple_spinner_item, mDnsChoices);
			dnsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mDnsSpinner.setAdapter(dnsAdapter);
			mDnsSpinner.setSelection(getDnsSpinnerIndex());
			mDnsSpinner.setOnItemSelectedListener(mOnItemSelectedListener);			
			mBtnApplyDns.setOnClickListener(mOnClickListener);
		}
		
	};
	
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// Preset addresses are split into octets on an escaped dot, because split takes a
			// regex and a bare dot matches any character.
			boolean customDns = position == CUSTOM_DNS_INDEX;
			
			setDnsFields(mDns1Fields, mDns1Values[position].split("\\."),
					customDns);
			setDnsFields(mDns2Fields, mDns2Values[position].split("\\."),
					customDns);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With the PIN lock on, applying waits for PinActivity and resumes in onActivityResult
			// with REQUEST_APPLY_DNS; otherwise it applies at once. The context must be an
			// Activity for the cast.
			if(v == mBtnApplyDns) {
				if(mPrefs.getBoolean("lock_adblock_with_pin", false)) {
					Intent applyDns = new Intent(mContext, PinActivity.class);
					applyDns.putExtra("mode", 3);
					((Activity) mContext).startActivityForResult(applyDns, REQUEST_APPLY_DNS);
				} else {
					applyValues();
				}
			} else {
				
				boolean isChecked = true;

				if(v == mSwitchOverrideWifi || v == mToggleOverrideWifi
						|| v == mSwitchOverrideMobile || v == mToggleOverrideMobile) {
					// The clicked view is matched against both control kinds. The state is read
					// from whichever kind the platform level created, because the other reference
					// is null.
					if ((v == mSwitchOverrideWifi || v == mToggleOverrideWifi) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
						isChecked = mSwitchOverrideWifi.isChecked();
					} else if ((v == mSwitchOverrideWifi || v == mToggleOverrideWifi) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
						isChecked = mToggleOverrideWifi.isChecked();
					} else if ((v == mSwitchOverrideMobile || v == mToggleOverrideMobile) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
						isChecked = mSwitchOverrideMobile.isChecked();
					} else if ((v == mSwitchOverrideMobile || v == mToggleOverrideMobile) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
						isChecked = mToggleOverrideMobile.isChecked();
					}
					
					// With the PIN lock on, the new checked state selects an enable or disable
					// request code. onActivityResult then applies that change, or reverts the
					// control if the PIN is cancelled.
					if(mPrefs.getBoolean("lock_adblock_with_pin", false)) {
						
						int requestCode = -1;
						
						if(v == mSwitchOverrideWifi || v == mToggleOverrideWifi) {
							requestCode = isChecked ?
									REQUEST_ENABLE_OVERRIDE_WIFI : REQUEST_DISABLE_OVERRIDE_WIFI;
						} else if(v == mSwitchOverrideMobile || v == mToggleOverrideMobile) {
							requestCode = isChecked ?
									REQUEST_ENABLE_OVERRIDE_MOBILE : REQUEST_DISABLE_OVERRIDE_MOBILE;
						}
						
						Intent override = new Intent(mContext, PinActivity.class);
						override.putExtra("mode", 3);
						((Activity)mContext).startActivityForResult(override, requestCode);
						
					} else {
						
						if(v == mSwitchOverrideWifi || v == mToggleOverrideWifi) {
							setAutoOverrideOnWifi(isChecked);
						} else if(v == mSwitchOverrideMobile || v == mToggleOverrideMobile) {
							setAutoOverrideOnMobile(isChecked);
						}
						
					}
				}
			}
		}
		
	};

}
