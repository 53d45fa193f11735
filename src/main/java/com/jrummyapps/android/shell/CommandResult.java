package com.jrummyapps.android.shell;

/**
 * The output and exit value of commands run by a {@link Shell}.
 */
public class CommandResult {

    /**
     * The output lines joined with '\n', without a trailing newline; {@code null} if nothing ran.
     */
    public final String stdout;
    public final String stderr;

    /**
     * The exit value of the shell, that is of its last command; -1 if it did not finish.
     */
    public final int exitValue;

    public CommandResult(String stdout, String stderr, int exitValue) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitValue = exitValue;
    }

    public boolean success() {
        return exitValue == 0;
    }

    public boolean isSuccessful() {
        return success();
    }

    public String getStdout() {
        return stdout;
    }
}
