/*
 * Turns a numeric Android user or group id into a name: fixed ids from a table, app and "i" range
 * ids in a per-user form, and anything else as its decimal string.
 */
package com.jrummyapps.android.io.permissions;

import java.util.Locale;

/**
 * Names of Android's fixed user and group ids (android_filesystem_config.h) and of app ids.
 */
public class AndroidFilesystemConfig {

    /**
     * Flattened pairs: each even index holds an id as a decimal string, and the next index holds
     * its name.
     */
    private static final String[] NAMES = {
            "0", "root", "1000", "system", "1001", "radio", "1002", "bluetooth", "1003", "graphics",
            "1004", "input", "1005", "audio", "1006", "camera", "1007", "log", "1008", "compass",
            "1009", "mount", "1010", "wifi", "1011", "adb", "1012", "install", "1013", "media",
            "1014", "dhcp", "1015", "sdcard_rw", "1016", "vpn", "1017", "keystore", "1018", "usb",
            "1019", "drm", "1020", "mdnsr", "1021", "gps", "1023", "media_rw", "1024", "mtp",
            "1026", "drmrpc", "1027", "nfc", "1028", "sdcard_r", "1037", "sdcard_pics",
            "1038", "sdcard_av", "1039", "sdcard_all", "2000", "shell", "2001", "cache",
            "2002", "diag", "3001", "net_bt_admin", "3002", "net_bt", "3003", "inet",
            "3004", "net_raw", "3005", "net_admin", "3006", "net_bw_stats", "3007", "net_bw_acct",
            "9997", "everybody", "9998", "misc", "9999", "nobody",
    };

    /**
     * @return the name of a fixed id, "u0_a12" for app uid 10012 (user 0), or the number itself
     */
    public static String getNameForId(int id) {
        for (int i = 0; i < NAMES.length; i += 2) {
            if (NAMES[i].equals(Integer.toString(id))) {
                return NAMES[i + 1];
            }
        }
        // Ids come in blocks of 100000 per user; for example, 1010045 splits into user 10 and
        // appId 10045, which gives "u10_a45".
        int user = id / 100000, appId = id % 100000;
        if (appId >= 10000 && appId < 20000) {
            return String.format(Locale.ENGLISH, "u%d_a%d", user, appId - 10000);
        } else if (appId >= 99000 && appId < 100000) {
            // appId 99000 to 99999 takes the "i" form, so 99003 under user 0 gives "u0_i3".
            return String.format(Locale.ENGLISH, "u%d_i%d", user, appId - 99000);
        }
        return Integer.toString(id);
    }
}
