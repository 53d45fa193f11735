/*
 * Pushes the user's saved DNS servers onto the device when a network becomes available. onReceive
 * stores the default preferences in the static mPrefs field and checks the Wi-Fi and mobile
 * NetworkInfo. For each one that is available and whose auto preference is on, it calls setDns.
 * That starts a background thread that compares the saved dns1/dns2 with the current
 * net.dns1/net.dns2 properties and calls DnsHelper.setDns only when they differ.
 */
package com.valdaza.apps.ad.blocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.apps.ad.blocker.util.DnsHelper;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";

    /**
     * Shared across instances and assigned in onReceive before setDns starts its thread, so setDns
     * depends on onReceive having run first.
     */
    private static SharedPreferences mPrefs;

    private void setDns() {
        Thread t = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                String orig_dns1 = DnsHelper.getprop("net.dns1");
                String orig_dns2 = DnsHelper.getprop("net.dns2");
                String new_dns1 = mPrefs.getString("dns1", "");
                String new_dns2 = mPrefs.getString("dns2", "");
                // If either server differs, both are written: for example, a matching dns1 with a
                // changed dns2 still sends both values.
                if (!new_dns1.equals(orig_dns1) || !new_dns2.equals(orig_dns2)) {
                    Log.i(TAG, "Set dns1 to " + new_dns1);
                    Log.i(TAG, "Set dns2 to " + new_dns2);
                    DnsHelper.setDns(new_dns1, new_dns2);
                }
            }
        };
        t.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo netMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netWifi != null && netWifi.isAvailable()) {
            if (mPrefs.getBoolean("auto_wifi", false)) {
                setDns();
            }
        }
        // With Wi-Fi and mobile both available and both options on, setDns runs twice and starts
        // two threads.
        if (netMobile != null && netMobile.isAvailable()) {
            if (mPrefs.getBoolean("auto_mobile", false)) {
                setDns();
            }
        }
    }

}
