package com.jrummyapps.android.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Runs commands in a new shell process: the commands are written to the shell's standard input,
 * one a line, then "exit". A refused su exits non-zero, so its result is not a success.
 */
public class Shell extends BaseShell {

    public static final Shell SH = new Shell("sh");
    public static final Shell SU = new Shell("su");

    public Shell(String shell) {
        super(shell);
    }

    public CommandResult run(String... commands) {
        return run(0, commands);
    }

    /**
     * @param timeout milliseconds before the shell is killed, 0 for none
     */
    public CommandResult run(int timeout, String... commands) {
        Process process;
        try {
            process = runWithEnv(shell, null);
        } catch (IOException e) {
            return new CommandResult("", e.getMessage(), -1);
        }
        StringBuilder stdout = new StringBuilder(), stderr = new StringBuilder();
        Thread out = read(process.getInputStream(), stdout), err = read(process.getErrorStream(), stderr);
        try {
            Writer stdin = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            for (String command : commands) {
                stdin.write(command + "\n");
            }
            stdin.write("exit\n");
            stdin.close();
        } catch (IOException ignored) {
            // the shell has already exited, e.g. su refused
        }
        int exitValue = -1;
        try {
            exitValue = timeout > 0 ? waitFor(process, timeout) : process.waitFor();
            out.join(1000);
            err.join(1000);
        } catch (InterruptedException e) {
            process.destroy();
        }
        synchronized (stdout) {
            synchronized (stderr) {
                return new CommandResult(stdout.toString(), stderr.toString(), exitValue);
            }
        }
    }

    /**
     * @return the exit value, or -1 after killing the process when the timeout has passed
     */
    private static int waitFor(Process process, int timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            try {
                return process.exitValue();
            } catch (IllegalThreadStateException running) {
                if (System.currentTimeMillis() > end) {
                    process.destroy();
                    return -1;
                }
                Thread.sleep(10);
            }
        }
    }

    /**
     * Reads lines on a daemon thread into {@code sb}, joined with '\n'.
     */
    protected static Thread read(final InputStream in, final StringBuilder sb) {
        Thread thread = new Thread() {
            @Override public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line, sep = ""; (line = reader.readLine()) != null; sep = "\n") {
                        synchronized (sb) {
                            sb.append(sep).append(line);
                        }
                    }
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
