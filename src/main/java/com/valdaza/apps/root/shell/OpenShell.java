/*
 * Keeps one shell process open and feeds it commands over stdin. Two daemon reader threads each
 * hold a FIFO queue of pending commands, one for stdout and one for stderr. add() writes a
 * command's lines, followed by an echo of MARKER to each stream. Each reader gives lines to the
 * command at the head of its queue until that command's marker arrives. It then dequeues the
 * command and counts down its latch once. The stdout marker also carries $? as the exit value.
 * When a stream ends, the shell is marked closed and any waiting commands are released.
 */
package com.valdaza.apps.root.shell;

import com.jrummyapps.android.shell.BaseShell;
import com.valdaza.apps.root.exceptions.RootAccessDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

/**
 * A shell process ("sh" or "su") that stays open and runs the commands added to it in order. After
 * each {@link SimpleCommand} the shell echoes a marker with the exit value on stdout and a marker
 * on stderr, which end the command's output.
 */
public class OpenShell extends BaseShell {

    private static final String MARKER = "-OpenShell-end-";

    private final Process process;
    private final Writer stdin;
    /**
     * Commands enter both queues in the order they are written to stdin, and the shell answers in
     * that order, so the head of each queue is the command whose output is being read.
     */
    private final Queue<SimpleCommand> stdoutQueue = new ConcurrentLinkedQueue<SimpleCommand>();
    private final Queue<SimpleCommand> stderrQueue = new ConcurrentLinkedQueue<SimpleCommand>();
    private boolean closed;

    private OpenShell(String shell) throws IOException {
        super(shell);
        process = runWithEnv(shell, null);
        stdin = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
        // The readers start in the constructor, before any command can be added.
        read(process.getInputStream(), stdoutQueue, true);
        read(process.getErrorStream(), stderrQueue, false);
    }

    public static OpenShell startShell() throws IOException {
        return new OpenShell("sh");
    }

    /**
     * @throws RootAccessDeniedException if su refuses to run "id"
     */
    public static OpenShell startRootShell() throws IOException {
        OpenShell shell = new OpenShell("su");
        // "id" is the probe: the shell is kept only if it exits 0 within the command's timeout.
        SimpleCommand id = shell.add(new SimpleCommand("id"));
        try {
            id.waitForFinish();
            if (id.exitValue == 0) {
                return shell;
            }
        } catch (TimeoutException ignored) {
            // On timeout the process is destroyed, then stdin is closed and the denial is thrown
            // with whatever stderr was collected.
            shell.kill();
        }
        shell.close();
        throw new RootAccessDeniedException("Root access denied: " + id.stderr());
    }

    public static boolean canSu() {
        try {
            // Each call starts and closes a fresh root shell; any IOException, including a denial,
            // counts as no root.
            startRootShell().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @throws IOException if the shell has exited or been closed
     */
    public synchronized SimpleCommand add(SimpleCommand command) throws IOException {
        if (closed) {
            throw new IOException("The shell is closed");
        }
        // Set so that waitForFinish can kill this shell on timeout.
        command.shell = this;
        StringBuilder script = new StringBuilder();
        for (String line : command.commands) {
            script.append(line).append('\n');
        }
        // For the command "ls" the script is ls, then echo "-OpenShell-end- $?", then echo
        // -OpenShell-end- >&2; $? is the exit value of the command's last line.
        script.append("echo \"" + MARKER + " $?\"\necho " + MARKER + " >&2\n");
        // Queued before writing, so a fast reply finds the command at the head; if the write
        // fails, it is taken out again so no reader waits on it.
        stdoutQueue.add(command);
        stderrQueue.add(command);
        try {
            stdin.write(script.toString());
            stdin.flush();
        } catch (IOException e) {
            stdoutQueue.remove(command);
            stderrQueue.remove(command);
            throw e;
        }
        return command;
    }

    /** The shell exits once the commands already added have run. */
    public synchronized void close() throws IOException {
        closed = true;
        // Closing stdin gives the shell end of input, and it exits after running what is already
        // queued.
        stdin.close();
    }

    synchronized void kill() {
        closed = true;
        process.destroy();
    }

    private void read(final InputStream in, final Queue<SimpleCommand> queue, final boolean isStdout) {
        Thread thread = new Thread() {
            @Override public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; ) {
                        SimpleCommand command = queue.peek();
                        // Output without a trailing newline puts the marker mid-line:
                        // "abc-OpenShell-end- 0" gives "abc" to the command and still ends it,
                        // while a marker at position 0 appends nothing.
                        int marker = line.indexOf(MARKER);
                        // Lines read while the queue is empty are dropped.
                        if (command != null && marker != 0) {
                            append(command, marker < 0 ? line : line.substring(0, marker), isStdout);
                        }
                        if (command != null && marker >= 0) {
                            if (isStdout) {
                                // "-OpenShell-end- 1" gives 1; text that is not a number gives -1.
                                command.exitValue = parseInt(line.substring(marker + MARKER.length()).trim());
                            }
                            queue.poll();
                            command.done.countDown();
                        }
                    }
                } catch (IOException ignored) {
                }
                // The stream ended because the process exited or was killed; under the shell's
                // lock, add() cannot queue a command after this drain, and released commands keep
                // exitValue -1 unless their stdout marker was read.
                synchronized (OpenShell.this) {
                    closed = true;
                    for (SimpleCommand command; (command = queue.poll()) != null; ) {
                        command.done.countDown();
                    }
                }
            }
        };
        // Daemon threads do not keep the VM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static int parseInt(String exitValue) {
        try {
            return Integer.parseInt(exitValue);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void append(SimpleCommand command, String text, boolean isStdout) {
        // Locked because a reader thread appends while stdout() or stderr() may be reading the
        // same builder.
        StringBuilder sb = isStdout ? command.out : command.err;
        synchronized (sb) {
            sb.append(text).append('\n');
        }
    }
}
