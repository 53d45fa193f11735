package com.valdaza.apps.root.shell;

import com.valdaza.apps.root.Root;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Commands run one after another in an {@link OpenShell}, with their output and the exit value of
 * the last one.
 */
public class SimpleCommand {

    final String[] commands;
    final int timeout;
    final StringBuilder out = new StringBuilder(), err = new StringBuilder();
    /** Counted down once the ends of both stdout and stderr are read. */
    final CountDownLatch done = new CountDownLatch(2);
    volatile int exitValue = -1;
    OpenShell shell;

    /** Uses {@link Root#DEFAULT_TIMEOUT}. */
    public SimpleCommand(String... commands) {
        this(Root.DEFAULT_TIMEOUT, commands);
    }

    /**
     * @param timeout milliseconds to wait in {@link #waitForFinish()}, 0 for no limit
     */
    public SimpleCommand(int timeout, String... commands) {
        this.timeout = timeout;
        this.commands = commands;
    }

    /**
     * Waits for the commands to finish. When the timeout passes, the shell is killed.
     */
    public void waitForFinish() throws TimeoutException {
        try {
            if (timeout <= 0) {
                done.await();
            } else if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
                shell.kill();
                throw new TimeoutException("Commands did not finish in " + timeout + " ms");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TimeoutException("Interrupted");
        }
    }

    String stdout() {
        return trim(out);
    }

    String stderr() {
        return trim(err);
    }

    /** Lines are kept with a '\n' each; the last one is dropped. */
    private static String trim(StringBuilder sb) {
        synchronized (sb) {
            int length = sb.length();
            return length == 0 ? "" : sb.substring(0, length - 1);
        }
    }
}
