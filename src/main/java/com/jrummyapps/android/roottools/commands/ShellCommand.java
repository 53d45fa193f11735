package com.jrummyapps.android.roottools.commands;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.shell.files.FileInfo;
import com.jrummyapps.android.shell.files.FileLister;
import com.jrummyapps.android.shell.tools.RootTools;
import com.jrummyapps.android.io.storage.MountPoint;
import com.jrummyapps.android.io.storage.Storage;
import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides methods for running commands on a shell.
 */
public class ShellCommand {

    private ShellCommand() {
        throw new AssertionError("no instances");
    }

    /**
     * Escapes a value for use inside double quotes in a shell command. Backslash is replaced first
     * so the backslashes added for ", $ and ` are not doubled again; for example a"b$c becomes
     * a\"b\$c.
     */
    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Returns the contents of a {@link File}
     *
     * @param files the {@link File}s to read
     * @return the file contents otherwise null
     */
    @Nullable
    public static String cat(@NonNull File... files) {
        String tool = RootTools.getTool("cat");
        if (tool == null) return null;
        for (File file : files) {
            tool += " \"" + escape(RootTools.getPathForRootShell(file)) + "\"";
        }
        CommandResult result = Shell.SU.run(tool);
        return result.isSuccessful() ? result.getStdout() : null;
    }

    /**
     * Change the mode of a {@link File}
     *
     * @param mode  file mode
     * @param files the {@link File}s to chmod
     * @return true if the commands exited with return code 0
     */
    public static boolean chmod(@NonNull String mode, boolean recursive, @NonNull File... files) {
        String tool = RootTools.getTool("chmod");
        // With no files there is nothing to change, so the command is never run.
        if (tool == null || files.length == 0) return false;
        String command = recursive ? tool + " -R" : tool;
        command += " \"" + escape(mode) + "\"";
        for (File file : files) {
            command += " \"" + escape(file.getAbsolutePath()) + "\"";
        }
        return RootTools.remountThenRun(files, command).isSuccessful();
    }

    /**
     * Change the mode of a {@link File}
     *
     * @param mode  file mode
     * @param files the {@link File}s to chmod
     * @return true if the commands exited with return code 0
     */
    public static boolean chmod(@NonNull String mode, @NonNull File... files) {
        return chmod(mode, false, files);
    }

    /**
     * Change the owner of a {@link File}
     *
     * @param uid       user id
     * @param gid       optional group id
     * @param recursive true to set owner recursive
     * @param files     the {@link File}s to chown
     * @return true if the commands exited with return code 0
     */
    public static boolean chown(int uid, int gid, boolean recursive, @NonNull File... files) {
        // Integer.toString never gives an empty string, so the group is always included here.
        return chown(Integer.toString(uid), Integer.toString(gid), recursive, files);
    }

    /**
     * Change the owner of a {@link File}
     *
     * @param uid   user id
     * @param gid   optional group id
     * @param files the {@link File}s to chown
     * @return true if the commands exited with return code 0
     */
    public static boolean chown(int uid, int gid, @NonNull File... files) {
        return chown(Integer.toString(uid), Integer.toString(gid), false, files);
    }

    /**
     * Change the owner of a {@link File}
     *
     * @param user          the username
     * @param group         optional group id
     * @param recursive     true to set owner recursive
     * @param followSymlink true to follow symlink
     * @param files         the {@link File}s to chown
     * @return true if the commands exited with return code 0
     */
    public static boolean chown(@NonNull String user, @Nullable String group, boolean recursive, boolean followSymlink, @NonNull File... files) {
        String tool = RootTools.getTool("chown");
        if (tool == null || files.length == 0) return false;
        String args = " ";
        if (recursive) args += "-R ";
        if (followSymlink) args += "-L ";
        // A null or empty group gives just the user, such as "1000"; otherwise "1000:2000".
        String userString = !TextUtils.isEmpty(group) ? user + ":" + group : user;
        String command = tool + args + "\"" + escape(userString) + "\"";
        for (File file : files) {
            command += " \"" + escape(file.getAbsolutePath()) + "\"";
        }
        return RootTools.remountThenRun(files, command).isSuccessful();
    }

    /**
     * Change the owner of a {@link File}
     *
     * @param user      the username
     * @param group     optional group id
     * @param recursive true to set owner recursive
     * @param files     the {@link File}s to chown
     * @return true if the commands exited with return code 0
     */
    public static boolean chown(@NonNull String user, @Nullable String group, boolean recursive, @NonNull File... files) {
        // Argument order differs from the five-argument overload: followSymlink is always false
        // and recursive is passed through.
        return chown(user, group, recursive, false, files);
    }

    /**
     * Change the owner of a {@link File}
     *
     * @param user   the username
     * @param group  optional group id
     * @param files  the {@link File}s to chown
     * @return true if the commands exited with return code 0
     */
    public static boolean chown(@NonNull String user, @NonNull String group, @NonNull File... files) {
        return chown(user, group, false, files);
    }

    /**
     * Change the owner of a {@link File}
     *
     * @param user  the username
     * @param files the {@link File}s to chown
     * @return true if the commands exited with return code 0
     */
    public static boolean chown(@NonNull String user, @NonNull File... files) {
        return chown(user, null, false, files);
    }

    /**
     * Copies a file
     * <p/>
     * File attributes may not be preserved.
     * The owner, group, and mode bits of the destination file may be set to defaults.
     *
     * @param source the source {@link File}
     * @param dest   the destination {@link File}
     * @return true if the command exited with return code 0
     */
    public static boolean cp(@NonNull File source, @NonNull File dest) {
        return cp(source, dest, false);
    }

    /**
     * Copies a file
     *
     * @param source        the source {@link File}
     * @param dest          the destination {@link File}
     * @param preservePaths true to preserve file mode and ownership
     * @return true if the command exited with return code 0
     */
    public static boolean cp(@NonNull File source, @NonNull File dest, boolean preservePaths) {
        // The ending of the returned tool path decides which of the cp, cat or dd branches below
        // builds the command.
        String tool = RootTools.getTool("cp", "cat", "dd");
        if (tool == null) return false;
        // Only cp copies directories; cat and dd read a single file stream.
        if (source.isDirectory() && !tool.endsWith("cp")) return false; // can't copy directories without cp

        String command;
        if (tool.endsWith("cp")) {
            // use cp
            String args = " ";
            if (source.isDirectory()) {
                // copy directories recursively
                args += "-R ";
            }
            if (preservePaths) {
                // maintain the file mode, ownership, and timestamps
                args += "-p ";
            }
            // -f lets cp replace an existing destination it could not open for writing.
            args += "-f ";
            command = tool + args + "\"" + escape(RootTools.getPathForRootShell(source)) + "\" \"" + escape(RootTools.getPathForRootShell(dest)) + "\"";
            // cp -p has already kept mode and ownership when asked, so the chmod/chown step below
            // is skipped for cp. It still runs for cat and dd.
            preservePaths = false;
        }
        else if (tool.endsWith("cat")) {
            // use cat
            command = tool + " \"" + escape(RootTools.getPathForRootShell(source)) + "\" > \"" + escape(RootTools.getPathForRootShell(dest)) + "\"";
        }
        else {
            // use dd
            command = tool + " if=\"" + escape(RootTools.getPathForRootShell(source)) + "\" of=\"" + escape(RootTools.getPathForRootShell(dest)) + "\"";
        }

        // The destination's mount is made writable only if it is read-only, and set back to
        // read-only only if this remount succeeded. When no mount point is found, the copy is
        // still tried.
        MountPoint mountPoint = null;
        boolean remountAsRw = false;
        try {
            mountPoint = MountPoint.findMountPoint(dest.getAbsolutePath());
            if (mountPoint.isReadOnly()) {
                remountAsRw = mountPoint.remount("rw");
            }
        }
        catch (MountPoint.MountPointNotFoundException ignored) {}

        CommandResult result = Shell.SU.run(command);
        // Mode and owner are copied from the source after the data. A failure here is only logged
        // and does not change the return value.
        if (result.isSuccessful() && preservePaths) {
            try {
                FilePermission permission = FilePermission.from(source.getAbsolutePath());
                chmod(permission.numericNotation, dest);
                chown(permission.uid, permission.gid, false, dest);
            }
            catch (Exception e) {
                Log.d("ShellCommand", "Failed to set permission on " + dest.getPath());
            }
        }

        // Runs after chmod and chown so those still see a writable mount.
        if (remountAsRw) {
            mountPoint.remount("ro");
        }
        return result.isSuccessful();
    }

    /**
     * Deletes a directory tree as the app user, depth first. Failures on children are not checked,
     * and the final delete of dir fails while anything remains in it. When listFiles returns null,
     * only dir itself is deleted.
     */
    private static boolean deleteDirectory(@NonNull File dir) {
        if (dir.isDirectory()) {
            File[] contents = dir.listFiles();
            if (contents == null) {
                return dir.delete();
            }
            for (File file : contents) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                }
                else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Estimates the disk usage of a {@link File}
     *
     * @param file the {@link File} to check
     * @return the disk usage in bytes
     */
    public static long du(@NonNull File file) {
        // Without du, or when the output cannot be parsed, file.length() is used, which does not
        // sum a directory's contents.
        String tool = RootTools.getTool("du");
        if (tool == null) {
            // estimate disk usage with length
            return file.length();
        }
        // -s gives one total line, -k reports 1024-byte blocks and -H follows a symlink named on
        // the command line.
        CommandResult result = Shell.SU.run(tool + " -Hsk \"" + escape(RootTools.getPathForRootShell(file)) + "\"");
        if (result.isSuccessful()) {
            try {
                String stdout = result.getStdout();
                // Takes the number before a path starting with / or . ; for example
                // "12\t/data/app" gives 12, returned as 12 * 1024 = 12288 bytes.
                Pattern pattern = Pattern.compile("(\\d+)\\s+[\\/.].*");
                Matcher matcher = pattern.matcher(stdout);
                if (matcher.find()) {
                    // convert kb to bytes
                    return Long.parseLong(matcher.group(1)) * 1024;
                }
            }
            catch (NumberFormatException e) {
                // fall through and return file length
            }
        }
        // estimate disk usage with length
        return file.length();
    }

    /**
     * Kills processes by name
     *
     * @param processName the name of the process to kill
     * @return true of the command exited with 0
     */
    public static boolean killall(@NonNull String processName) {
        String tool = RootTools.getTool("killall");
        if (tool != null) {
            // try killall first
            if (Shell.SU.run(tool + " \"" + escape(processName) + "\"").isSuccessful()) {
                return true;
            }
        }

        tool = RootTools.getTool("kill");
        if (tool != null) {
            String pidof = RootTools.getTool("pidof");
            int pid = -1;
            if (pidof != null) {
                CommandResult result = Shell.SU.run(pidof + " \"" + escape(processName) + "\"");
                if (result.isSuccessful()) {
                    try {
                        // Parsing only succeeds when pidof prints a single number. Several pids or
                        // any other output leave pid at -1, and the method returns false.
                        pid = Integer.parseInt(result.getStdout());
                    }
                    catch (NumberFormatException ignored) {}
                }
            }
            if (pid != -1) {
                // try killing using the pid
                return Shell.SU.run(tool + " -9 " + pid).isSuccessful();
            }
        }
        return false;
    }

    /**
     * Creates a symbolic link to a file
     *
     * @param source the source file to link at
     * @param link   the symlink file to create
     * @return true if the symbolic link was successfully created
     */
    public static boolean ln(@NonNull File source, @NonNull File link) {
        String tool = RootTools.getTool("ln");
        if (tool == null) return false;
        // The link target is source.toString() as given, so a relative source stays relative to
        // the link's directory.
        return RootTools.remountThenRun(link, tool + " -s \"" + escape(source.toString()) + "\" \"" + escape(link.toString()) + "\"").isSuccessful();
    }

    /**
     * Lists the contents of a {@link File}
     *
     * @param file the {@link File} to ls
     * @return a list of {@link FileInfo}s in the {@link File}
     */
    public static List<FileInfo> ls(@NonNull File file) {
        // The trailing slash makes ls list the contents when the path is a symlink to a directory.
        return FileLister.ls(file.getAbsolutePath() + "/");
    }

    /**
     * Return the MD5 checksum of a {@link File}
     *
     * @param file the file to checksum
     * @return the 32-digit integrity check value of the file otherwise null
     */
    @Nullable
    public static String md5sum(@NonNull File file) {
        String tool = RootTools.getTool("md5sum", "md5");
        if (tool == null) return null;
        CommandResult result = Shell.SU.run(tool + " \"" + escape(RootTools.getPathForRootShell(file)) + "\"");
        if (result.isSuccessful()) {
            // Takes the leading 32 hex digits, so output like "<hash>  /path" yields just the
            // hash; otherwise null is returned.
            Pattern pattern = Pattern.compile("^([A-Fa-f0-9]{32})");
            Matcher matcher = pattern.matcher(result.getStdout());
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Makes a directory and all parents
     *
     * @param dir the directory to create
     * @return true if the command exited with return code 0
     */
    public static boolean mkdir(@NonNull File dir) {
        String tool = RootTools.getTool("mkdir");
        if (tool == null) {
            // Without mkdir the directory is created as the app user, and mkdirs returns false
            // also when it already exists.
            return dir.mkdirs();
        }
        // -p creates missing parents and does not fail if the directory already exists.
        return RootTools.remountThenRun(dir, tool + " -p \"" + escape(RootTools.getPathForRootShell(dir)) + "\"").isSuccessful();
    }

    /**
     * Makes a directory with a mode and all parents
     *
     * @param dir  the directory to create
     * @param mode file mode
     * @return true if the command exited with return code 0
     */
    public static boolean mkdir(@NonNull File dir, @NonNull String mode) {
        String tool = RootTools.getTool("mkdir");
        if (tool == null) {
            return dir.mkdirs();
        }
        // -m applies the mode to the last directory only; parents get default permissions.
        return RootTools.remountThenRun(dir, tool + " -p -m \"" + escape(mode) + "\" \"" + escape(RootTools.getPathForRootShell(dir)) + "\"").isSuccessful();
    }

    /**
     * Moves a {@link File} or directory to another path
     *
     * @param source the source {@link File}
     * @param dest   the destination {@link File}
     * @return true if the command returned with 0
     */
    public static boolean mv(@NonNull File source, @NonNull File dest) {
        String tool = RootTools.getTool("mv");
        if (tool == null) {
            // Without mv, renameTo runs as the app user and may not move across file systems.
            return source.renameTo(dest);
        }
        String command = tool + " -f \"" + escape(RootTools.getPathForRootShell(source)) + "\" \"" + escape(RootTools.getPathForRootShell(dest)) + "\"";
        return RootTools.remountThenRun(dest, command).isSuccessful();
    }

    /**
     * Gets the target of a symbolic link
     * <p/>
     * This will follow symbolic links until a terminal target is found
     *
     * @param file the symbolic link file
     * @return the absolute file path the link points to if the command succeds, otherwise
     * a best guess will be made and returned
     */
    public static String readlink(@NonNull File file) {
        String tool = RootTools.getTool("readlink");
        if (tool != null) {
            // -f resolves every link in the chain to a final absolute path.
            CommandResult result = Shell.SU.run(tool + " -f \"" + escape(RootTools.getPathForRootShell(file)) + "\"");
            if (result.isSuccessful()) {
                return result.getStdout();
            }
        }
        // Used when readlink is missing or fails.
        return Storage.readlink(file).getAbsolutePath();
    }

    /**
     * Removes a file
     *
     * @param file the {@link File} to remove
     * @return true if the command exited with return code 0
     */
    public static boolean rm(@NonNull File file) {
        String tool = RootTools.getTool("rm");
        if (tool == null) {
            if (file.isDirectory()) {
                return deleteDirectory(file);
            }
            return file.delete();
        }

        String args = " ";
        // -R is needed for directories, and -f keeps a missing file from being an error.
        if (file.isDirectory()) {
            args += "-R ";
        }
        args += "-f ";

        String command = tool + args + "\"" + escape(RootTools.getPathForRootShell(file)) + "\"";
        return RootTools.remountThenRun(file, command).isSuccessful();
    }

    /**
     * Set the value of an Android system property
     *
     * @param key   the name of the property
     * @param value the value of the property
     * @return true if the value was set successfully
     */
    public static boolean setprop(@NonNull String key, @NonNull String value) {
        // setprop is called by name, not through getTool, so it must be on the root shell's path.
        return Shell.SU.run("setprop \"" + escape(key) + "\" \"" + escape(value) + "\"").isSuccessful();
    }

    /**
     * Return the SHA1 checksum of a {@link File}
     *
     * @param file the file to checksum
     * @return the 40-digit integrity check value of the file otherwise null
     */
    @Nullable
    public static String sha1sum(@NonNull File file) {
        String tool = RootTools.getTool("sha1sum");
        if (tool == null) return null;
        CommandResult result = Shell.SU.run(tool + " \"" + escape(RootTools.getPathForRootShell(file)) + "\"");
        if (result.isSuccessful()) {
            Pattern pattern = Pattern.compile("^([A-Fa-f0-9]{40})");
            Matcher matcher = pattern.matcher(result.getStdout());
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Updates the access and modified times of a {@link File} to the current system time
     * <p/>
     * If the {@link File} doesn't exist a new empty file will be created
     *
     * @param file the {@link File}
     * @return true if the command exited with return code 0
     */
    public static boolean touch(File file) {
        String tool = RootTools.getTool("touch");
        // There is no non-root fallback: without touch nothing is created and false is returned.
        if (tool == null) return false;
        return RootTools.remountThenRun(file, tool + " \"" + escape(RootTools.getPathForRootShell(file)) + "\"").isSuccessful();
    }
}
