package com.jrummyapps.android.shell;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The {@link com.jrummyapps.android.shell.BaseShell BaseShell} class represents
 * the superclass of the different types of shells used in Android.
 * The requirement for a BaseShell object is that is has a path to the shell program.
 */
public abstract class BaseShell {

    /**
     * The BaseShell object's shell path.
     */
    public final String shell;

    public BaseShell(String shell) {
        this.shell = shell;
    }

    /**
     * The shell name is the last path segment, so "/system/xbin/su" counts as su. A non-null env
     * replaces the whole process environment in Runtime.exec, so the current environment is copied
     * first and env entries override it.
     */
    protected static Process runWithEnv(final String cmd, String[] env) throws IOException {
        String shell = cmd.substring(cmd.lastIndexOf("/") + 1);
        if (shell.equals("su") && env == null) {
            String lib = "LD_LIBRARY_PATH=" + System.getenv("LD_LIBRARY_PATH");
            env = new String[]{lib};
        }
        if (env != null) {
            Map<String, String> newEnvMap = new HashMap<>();
            newEnvMap.putAll(System.getenv());

            // Add overwrite environment variable values
            for (String keyValueString : env) {
                // Splits at the first '=', so "A=b=c" sets A to "b=c"; entries without '=' are
                // dropped.
                int delimIndex = keyValueString.indexOf("=");
                if (delimIndex >= 0) {
                    String key = keyValueString.substring(0, delimIndex);
                    String value = keyValueString.substring(delimIndex + 1);
                    newEnvMap.put(key, value);
                }
            }

            // Build the environment array from the new environment map
            env = new String[newEnvMap.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : newEnvMap.entrySet()) {
                env[i++] = entry.getKey() + "=" + entry.getValue();
            }
        }
        return Runtime.getRuntime().exec(cmd, env);
    }
}
