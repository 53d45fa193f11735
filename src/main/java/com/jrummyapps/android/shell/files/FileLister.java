package com.jrummyapps.android.shell.files;

import android.text.TextUtils;
import android.util.Log;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.shell.tools.Box;
import com.jrummyapps.android.shell.tools.BusyBox;
import com.jrummyapps.android.shell.tools.ToolBox;
import com.jrummyapps.android.shell.tools.ToyBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to read a file listing from a shell command
 */
public class FileLister {

    private static final String TAG = "FileLister";
    /**
     * volatile makes the double-checked creation in get() publish a fully built instance to other
     * threads.
     */
    private static volatile FileLister instance;

    /**
     * The raw shell command
     */
    private final String command;

    /**
     * The timeout before the shell command is killed
     */
    private final int timeout;

    /**
     * Whether the command includes the i flag to include inode numbers
     */
    private final boolean flagI;

    /**
     * Whether the command includes the d flag to list directories line a normal file
     */
    private final boolean flagD;

    /**
     * Which box is being used
     */
    private final Box box;

    private FileLister(Builder builder, String shellCommand) {
        command = shellCommand;
        timeout = builder.timeout;
        // These flags tell the parser whether lines start with an inode number and whether the
        // entry itself is listed instead of its contents.
        flagI = !builder.inodeFlag.equals("");
        flagD = !builder.directoryFlag.equals("");
        box = builder.box;
    }

    /**
     * Gets the singleton instance of the default FileLister
     *
     * @return the default {@link com.jrummyapps.android.shell.files.FileLister FileLister} instance
     */
    public static FileLister get() {
        // Checked again under the lock so two threads racing here build only one default lister.
        if (instance == null) {
            synchronized (FileLister.class) {
                if (instance == null) {
                    instance = new Builder().build();
                }
            }
        }
        return instance;
    }

    /**
     * Gets the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo} object for a given path
     *
     * @param path the path
     * @return the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}
     */
    public static FileInfo getFileInfo(String path) {
        // A separate lister with -d is built because the shared default lists a directory's
        // contents, not its own entry.
        FileLister fileLister = new FileLister.Builder()
                .setListDirectoryEntries(true)
                .build();
        CommandResult cr = fileLister.run(path);
        if (!TextUtils.isEmpty(cr.stdout)) {
            // With -d only one entry is expected, so just the first non-empty line is parsed.
            // Empty output or a parse error gives null.
            String line = cr.stdout.split("[\n]+")[0];
            try {
                return fileLister.parseLine(path, line);
            }
            catch (Exception ex) {
                Log.e(TAG, "Error while parsing " + line, ex);
            }
        }
        return null;
    }

    /**
     * Runs the as root if required and returns a List of {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}s in the directory
     *
     * @param path the directory path
     * @return the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}s
     */
    public static List<FileInfo> ls(String path) {
        return FileLister.get().list(path);
    }

    /**
     * Runs the shell command and returns a List of {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}s in the directory
     *
     * @param path the directory path
     * @param root whether to run as root
     * @return the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}s
     */
    public static List<FileInfo> ls(boolean root, String path) {
        return FileLister.get().list(root, path);
    }

    /**
     * Replaces the argument placeholder in the shell command with the given directory path
     *
     * @param path the directory path
     * @return the shell command string
     */
    public String getShellCommand(String path) {
        // The command holds one %s inside double quotes. The path is escaped as in ShellCommand so
        // that ", $, ` and \ stay literal there.
        return String.format(command, path.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`"));
    }

    /**
     * Runs the command on the shell and returns the parsed listing
     * Whether to run as root will be determined automatically
     *
     * @param path the path of the directory
     * @return the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}s
     * @see #getShellCommand(String)
     */
    public List<FileInfo> list(String path) {
        // Root is used only when the app itself cannot read the path.
        return list(!new File(path).canRead(), path);
    }

    /**
     * Runs the command on the shell and returns the parsed listing
     *
     * @param path the path of the directory
     * @param root whether to run as root
     * @return the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}s
     * @see #getShellCommand(String)
     */
    public List<FileInfo> list(boolean root, String path) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        CommandResult cr = run(root, path);
        if (!TextUtils.isEmpty(cr.stdout)) {
            String[] lines = cr.stdout.split("[\n]+");
            for (String line : lines) {
                // ls -l prints a "total" block count line before the entries; it is not a file.
                if (line.startsWith("total ")) continue;
                try {
                    files.add(parseLine(path, line));
                }
                catch (Exception ex) {
                    Log.e(TAG, "Error while parsing " + line, ex);
                }
            }
        }
        return files;
    }

    /**
     * Parse a line of shell output into a {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}
     *
     * @param path the directory path
     * @param line the line to parse
     * @return the {@link com.jrummyapps.android.shell.files.FileInfo FileInfo}
     * @throws Exception if anything fails
     */
    public FileInfo parseLine(String path, String line) throws Exception {
        Parser parser = new Parser(path, line, flagI, flagD, box);
        return parser.parse();
    }

    /**
     * Runs the command on the shell and returns the result
     * Whether to run as root will be determined automatically
     *
     * @param path the path of the directory
     * @return the {@link CommandResult}
     * @see #getShellCommand(String)
     */
    public CommandResult run(String path) {
        File file = new File(path);
        boolean root = !file.canRead();
        return run(root, path);
    }

    /**
     * Runs the command on the shell and returns the result
     *
     * @param path the path of the directory
     * @param root whether to run as root
     * @return the {@link CommandResult}
     * @see #getShellCommand(String)
     */
    public CommandResult run(boolean root, String path) {
        if (root) {
            return Shell.SU.run(timeout, getShellCommand(path));
        }
        else {
            return Shell.SH.run(timeout, getShellCommand(path));
        }
    }

    public static final class Builder {
        private Box box;
        private String hidden;
        private String directoryFlag;
        private String numericFlag;
        private String inodeFlag;
        private int timeout;

        /**
         * Creates a new default {@link com.jrummyapps.android.shell.files.FileLister.Builder Builder}
         */
        public Builder() {
            box = Box.getBox();
            // BusyBox and ToyBox take -A, which leaves out . and ..; otherwise -a is used.
            boolean busyOrToyBox = (box instanceof BusyBox || box instanceof ToyBox);
            hidden = busyOrToyBox ? "A" : "a"; // list all hidden files
            directoryFlag = ""; // list folder contents, not directory entries
            inodeFlag = "i"; // include inode number
            numericFlag = "n"; // display uid and gid numbers instead of names
            // Passed unchanged to Shell.SU.run or Shell.SH.run.
            timeout = 30000; // default timeout
        }

        /**
         * Builds the shell command string based on the {@link com.jrummyapps.android.shell.files.FileLister.Builder Builder}arguments
         *
         * @return the {@link com.jrummyapps.android.shell.files.FileLister FileLister}
         */
        public FileLister build() {
            // With the defaults this is "<box path> ls -lAin \"%s\"" for BusyBox or ToyBox, and
            // -lain otherwise.
            String shellCommand = box.getAbsolutePath() + " ls -l"
                                  + hidden
                                  + directoryFlag
                                  + inodeFlag
                                  + numericFlag
                                  + " \"%s\"";
            return new FileLister(this, shellCommand);
        }

        /**
         * Use a custom shell command generator
         *
         * @param box the {@link com.jrummyapps.android.shell.tools.Box Box}
         * @return the {@code Builder}
         */
        public Builder setBox(Box box) {
            this.box = box;
            // ToolBox gets -a in place of -A; switching to BusyBox or ToyBox leaves "a" as it is.
            if (this.box instanceof ToolBox && hidden.equals("A")) {
                hidden = "a";
            }
            return this;
        }

        /**
         * Whether to list the files inside a directory or the directory entry
         *
         * @param enable true to list directory entries
         * @return the {@code Builder}
         */
        public Builder setListDirectoryEntries(boolean enable) {
            // "d" makes ls print the directory entry itself, as getFileInfo needs.
            directoryFlag = enable ? "d" : "";
            return this;
        }

        /**
         * Whether to include hidden files in the listing
         *
         * @param enable true to list hidden files
         * @return the {@code Builder}
         */
        public Builder setListHiddenFiles(boolean enable) {
            // Reads the current box, so call setBox before this to get the matching flag.
            boolean busyOrToyBox = (box instanceof BusyBox || box instanceof ToyBox);
            hidden = enable ? (busyOrToyBox ? "A" : "a") : "";
            return this;
        }

        /**
         * Whether to include inode numbers
         *
         * @param enable true to display inode numbers
         * @return the {@code Builder}
         */
        public Builder setListInodeNumbers(boolean enable) {
            // Also sets flagI, so the parser expects or skips the inode column.
            inodeFlag = enable ? "i" : "";
            return this;
        }

        /**
         * Whether to display uid/gid as numbers or names
         *
         * @param enable true to display uid/gid as numbers
         * @return the {@code Builder}
         */
        public Builder setListNumericIds(boolean enable) {
            numericFlag = enable ? "n" : "";
            return this;
        }

        /**
         * The timeout before Shell commands are killed
         *
         * @param timeout the timeout
         * @return the {@code Builder}
         */
        public Builder setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }
    }

}
