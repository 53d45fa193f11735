package com.jrummyapps.android.io;

import android.content.Context;

/**
 * Gives the io and shell classes the application's context.
 */
public class IOHelper {

    /**
     * The running application, read by reflection from the hidden ActivityThread (as
     * SystemProperties is read elsewhere); null if there is none.
     */
    public static Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
