package com.valdaza.apps.root.shell;

/**
 * A shell that runs each batch of commands in a new process: {@link BourneShell} ("sh") or
 * {@link RootShell} ("su"). The process is run by {@link com.jrummyapps.android.shell.Shell}.
 */
public class Shell extends com.jrummyapps.android.shell.Shell {

    /** The shared root shell. */
    public static final Shell su = new RootShell();

    private static Boolean sCanSu;

    public Shell(String shell) {
        super(shell);
    }

    /**
     * Whether su runs commands; a refused su exits non-zero and counts as no root.
     *
     * @param recheck run su again instead of using the last answer
     */
    public static boolean canSu(boolean recheck) {
        if (recheck || sCanSu == null) {
            sCanSu = su.run("id").success();
        }
        return sCanSu;
    }

    @Override
    public CommandResult run(String... commands) {
        return new CommandResult(run(0, commands));
    }

    public static class BourneShell extends Shell {

        public BourneShell() {
            super("sh");
        }

        public static CommandResult execute(String... commands) {
            return new BourneShell().run(commands);
        }
    }

    public static class RootShell extends Shell {

        public RootShell() {
            super("su");
        }

        public static CommandResult execute(String... commands) {
            return new RootShell().run(commands);
        }
    }

    public static class CommandResult extends com.jrummyapps.android.shell.CommandResult {

        /** A result of nothing run: not a success. */
        public CommandResult() {
            super(null, null, -1);
        }

        public CommandResult(SimpleCommand command) {
            super(command.stdout(), command.stderr(), command.exitValue);
        }

        CommandResult(com.jrummyapps.android.shell.CommandResult result) {
            super(result.stdout, result.stderr, result.exitValue);
        }
    }
}
