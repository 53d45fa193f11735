package com.jrummyapps.android.shell.chainfire;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * SELinux state for the su checks.
 */
public class Shell {

    public static class SU {

        /**
         * Reads /sys/fs/selinux/enforce ("1" is enforcing). Without that file SELinux is off;
         * if it cannot be read, it is taken as enforcing from Android 4.4 on.
         */
        public static boolean isSELinuxEnforcing() {
            File enforce = new File("/sys/fs/selinux/enforce");
            if (!enforce.exists()) {
                return false;
            }
            try {
                InputStream in = new FileInputStream(enforce);
                boolean enforcing = in.read() == '1';
                in.close();
                return enforcing;
            } catch (Exception e) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
            }
        }
    }
}
